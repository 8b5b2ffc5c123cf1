/*
 * Looks up the batches held for one goods item by barcode and lists them page by page. A scanned
 * or typed barcode is trimmed by Util helpers, compared with the previous one, and sent to the
 * server's batch query together with the warehouse id and the current page. The reply's first
 * goods entry fills the header views, and its batch list fills the RecyclerView adapter. Page_No
 * is shared state: a new barcode resets it to 1, the adapter's load-more callback raises it, and
 * failed requests lower it again. On error code -2 a logout helper receives mHandler, whose
 * messages re-run the goods or picture request.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.adapter.GoodsBatchRecycAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.XLinearLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acting as the adapter's load-more listener means reaching the end of the list calls
 * onLoadMoreRequested on this activity.
 */
public class HpBatchQueryActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener {
    private Context mContext;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private TextView tv_goods_barcode;
    private TextView tv_goods_no;
    private TextView tv_goods_spec;
    private TextView tv_goods_name;
    private RecyclerView batchRecycleview;
    private GoodsBatchRecycAdapter batchRecycAdapter;
    private LinearLayout ll_goods_info;
    private String mBarCode;
    private String mLastBarCode = "";
    private String picname;
    /**
     * The adapter starts with this empty list. initData hands the adapter the lists it receives
     * rather than filling this field.
     */
    private List<BatchinfoBean> batchList = new ArrayList<>();
    /**
     * These hold the first goods entry of the last successful reply and are shown by initData.
     * goods_name is also passed as the caption when the picture dialog opens.
     */
    private String spec_name;
    private String goods_code;
    private String goods_barcode;
    private String goods_name;
    private String picurl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run after setContentView, because every listener that starts a query is
        // installed there.
        setContentView(R.layout.activity_hp_sn_query);
        mContext = this;
        initView();
        initTitle();
        Util.setModuleUseNum("查看批次");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * mLastBarCode holds the previous barcode, so every later scan is compared with the one
     * scanned before it on this screen.
     */
    private int sound_type;//扫码类型 0：与上次扫描的条码相同，1：与上次扫描的条码不同

    /**
     * Binds the views, ties adapter paging to this activity, and installs two input paths that use
     * the same barcode-to-query logic: the icon click and the scanner callback.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        // Focus starts in the barcode field so that scanner input lands there.
        et_barcode.requestFocus();
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
        tv_goods_no = (TextView) findViewById(R.id.tv_goods_no);
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
        batchRecycleview = (RecyclerView) findViewById(R.id.recycleview_goods_sn);
        ll_goods_info = (LinearLayout) findViewById(R.id.ll_goods_info);

        batchRecycAdapter = new GoodsBatchRecycAdapter(batchList);

        batchRecycleview.setLayoutManager(new XLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        batchRecycAdapter.openLoadAnimation();
        // Passing the RecyclerView lets the adapter detect the end of the list and call
        // onLoadMoreRequested, which advances Page_No.
        batchRecycAdapter.setOnLoadMoreListener(this, batchRecycleview);
        batchRecycleview.setAdapter(batchRecycAdapter);

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon path skips the getFiltrationBarcode step that the scan path applies and
                // runs only barcodeIntercept on the raw text.
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                // If interception leaves nothing, the input is rejected: the field is cleared,
                // speak(2) plays the cue used on every failure path, and no query is sent.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                } else {
                    // Example: the first scan A gives sound_type 0 and stores A, a second A gives
                    // 0 again, and then B gives 1 and stores B.
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarCode;
                        sound_type = 0;
                    } else {
                        if (mLastBarCode.equals(mBarCode)) {
                            sound_type = 0;
                        } else {
                            sound_type = 1;
                            mLastBarCode = mBarCode;
                        }
                    }
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    // Resetting to page 1 makes initData replace the list instead of appending to
                    // it.
                    Page_No = 1;
                    getGoodsInfo();
                }
            }
        });
        et_barcode.setHint("扫描货品条码");
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // Scanner input is filtered first and then intercepted, so only the cleaned code
                // is compared and sent.
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                } else {
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarCode;
                        sound_type = 0;
                    } else {
                        if (mLastBarCode.equals(mBarCode)) {
                            sound_type = 0;
                        } else {
                            sound_type = 1;
                            mLastBarCode = mBarCode;
                        }
                    }
                }

                if (!TextUtils.isEmpty(mBarCode)) {
                    Page_No = 1;
                    getGoodsInfo();
                }
                return false;
            }
        });
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the barcode currently shown in the header, which is the server's barcode
                // from the last reply and not the typed text.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

    }

    private void initTitle() {
        TextView back = (TextView) findViewById(R.id.top_btn_left);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText("查看批次");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Adds the current goods name to the base dialog call, so callers pass only the URL and the
     * type.
     */
    protected void showPicDialog(String url, int type) {
        super.showPicDialog(url, goods_name, type);
    }

    /**
     * This is the page index sent to the server, starting at 1. onLoadMoreRequested adds one, and
     * a failed request on a later page takes one back so the same page is asked for again.
     */
    private int Page_No = 1;
    /**
     * This value is sent as the page size. initData reads a page holding at least this many
     * batches as a sign that more may follow.
     */
    private int Page_Size = 10;

    /**
     * 扫描条码查询货品信息
     */
    private void getGoodsInfo() {
        // The field is emptied before the request so the next scan starts fresh. mBarCode keeps
        // the code, so load-more pages reuse it.
        clear();
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.batchgoods.get");
        // If no warehouse is stored, the id is sent as "0".
        String warehousid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
        params.put("WareHouse_ID", warehousid + "");
        params.put("BarCode", mBarCode);
        params.put("Page_No", String.valueOf(Page_No));
        params.put("Page_Size", String.valueOf(Page_Size));
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        // The request goes to the server address kept in preferences under "address".
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                // isDestroyed needs API 17, hence the TargetApi annotations. The dialog is
                // cancelled only while the activity is still alive.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clear();
                int errorcode = response.optInt("error_code");
                // For -2, the logout helper gets mHandler and code 100. mHandler maps 100 back to
                // getGoodsInfo, which re-sends the same barcode and page.
                if (errorcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorcode == 0) {
                    String goodslistdata = response.optString("goodslist");
                    // Only the first goods entry is used. A null or empty parse result falls
                    // through to the not-found branch.
                    List<StockInOutGoods> goodsList = JSONArray.parseArray(goodslistdata, StockInOutGoods.class);
                    if (null != goodsList && goodsList.size() > 0) {
                        final List<BatchinfoBean> batchinfoList = goodsList.get(0).getBatchlist();
                        goods_name = goodsList.get(0).getGoodsname();
                        spec_name = goodsList.get(0).getSpec_name();
                        goods_code = goodsList.get(0).getGoodsno();
                        goods_barcode = goodsList.get(0).getBarcode();
                        // A missing batch list is treated as empty. initData then ends load-more
                        // and shows the all-loaded toast.
                        if (null == batchinfoList) {
                            initData(new ArrayList<BatchinfoBean>());
                        } else {
                            initData(batchinfoList);
                        }
                    } else {
                        // Not found: the adapter is emptied, paging is switched off, and the
                        // header and list are hidden until a later success shows them again.
                        batchRecycAdapter.getData().clear();
                        batchRecycAdapter.notifyDataSetChanged();
                        batchRecycAdapter.setEnableLoadMore(false);
                        CustomToast.showToast(mContext, "当前仓库不存在该货品");
                        speak(2);
                        ll_goods_info.setVisibility(View.GONE);
                        batchRecycleview.setVisibility(View.GONE);
                    }
                } else {
                    speak(2);
                    String errorMsg = response.optString("error_info");
                    CustomToast.showToast(mContext, errorMsg);
                    // Any other error code stops further page requests but leaves the views as
                    // they were.
                    batchRecycAdapter.loadMoreEnd();
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (dialog != null && dialog.isShowing()) {
                    if (!isDestroyed()) {
                        dialog.cancel();
                    }
                }
                clear();
                speak(2);
                // Example: if page 3 fails, Page_No drops to 2, so the next load-more asks for 3
                // again. A failure on page 1 leaves Page_No at 1.
                batchRecycAdapter.loadMoreFail();
                if (Page_No > 1) {
                    Page_No--;
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null && dialog.isShowing()) {
                    if (!isDestroyed()) {
                        dialog.cancel();
                    }
                }
                clear();
                speak(2);
                batchRecycAdapter.loadMoreFail();
                if (Page_No > 1) {
                    Page_No--;
                }
            }
        });
    }

    /**
     * Shows the goods picture. A stored picurl is shown directly with type 2. Otherwise the
     * server's picture query is asked for picname, and the URL it returns is shown with type 1.
     */
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, 2);
        } else {
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
            params.put("method", "wdgj.pda.picture.query");
            params.put("picname", picname);
            // A picflag of 2 is sent only for one particular stored user name, and 1 for every
            // other user.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user01")) {
                params.put("picflag", "2");
            } else {
                params.put("picflag", "1");
            }
            RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
            RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), requestParams, new JsonHttpResponseHandler() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    if (!isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }

                    int errorcode = response.optInt("error_code");
                    if (errorcode == -2) {
                        // For -2, the logout helper gets code 200, which mHandler maps back to
                        // getGoodspic.
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (errorcode == 0) {
                        // On success the picture URL arrives in the error_info field, the same
                        // field that carries the message on failure.
                        String url = response.optString("error_info");
                        speak(0);
                        showPicDialog(url, 1);
                    } else {
                        speak(2);
                        String errorMsg = response.optString("error_info");
                        CustomToast.showToast(mContext, errorMsg);

                    }
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (!isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                    speak(2);
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (!isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                    speak(2);
                }
            });
        }
    }

    /**
     * Empties and refocuses the input. It runs both before a request is sent and when its reply
     * arrives, so a scan made mid-request is also cleared.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Bound to the main looper, so the re-run requests start on the UI thread. Code 100 repeats
     * the goods query and code 200 repeats the picture query.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getGoodsInfo();
                    break;
                case 200:
                    getGoodspic();
                    break;
            }
        }

    };

    /**
     * The parameter hides the batchList field; the list passed in is what gets shown.
     */
    private void initData(List<BatchinfoBean> batchList) {
        // The header is refreshed on every page, using the goods fields that the success handler
        // set just before this call.
        tv_goods_name.setText(goods_name);
        tv_goods_spec.setText(spec_name);
        tv_goods_no.setText(goods_code);
        tv_goods_barcode.setText(goods_barcode);

        speak(0);
        // Page 1 replaces the adapter data, and later pages append. Example: after pages 1 and 2
        // of 10 batches each, the list holds 20.
        if (Page_No == 1) {
            batchRecycAdapter.getData().clear();
            batchRecycAdapter.notifyDataSetChanged();
            batchRecycAdapter.setNewData(batchList);
        } else if (Page_No > 1) {
            batchRecycAdapter.addData(batchList);
        }

        // Example with a Page_Size of 10: 10 batches keep load-more on, while 7 end it and show
        // the all-loaded toast. If the last page holds exactly 10, one more request is made, and
        // its short reply ends paging.
        if (batchList.size() >= Page_Size) {
            batchRecycAdapter.setEnableLoadMore(true);
            batchRecycAdapter.loadMoreComplete();
        } else {
            batchRecycAdapter.setEnableLoadMore(false);
            batchRecycAdapter.loadMoreEnd();
            CustomToast.showToast(mContext, "已加载全部");
        }

        // A not-found reply may have hidden these views, so a successful page shows them again.
        if (ll_goods_info.getVisibility() == View.GONE) {
            ll_goods_info.setVisibility(View.VISIBLE);
            batchRecycleview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        Page_No++;
        getGoodsInfo();
    }
}
