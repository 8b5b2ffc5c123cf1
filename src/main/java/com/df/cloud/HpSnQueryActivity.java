/*
 * Looks up the serial numbers of an item in the current warehouse by a scanned or typed barcode
 * and pages them into a list under the item's details. A scan, or a tap on the camera icon, resets
 * to page 1 and calls getGoodsInfo, whose reply handler fills the item fields and hands the page
 * to initData. Scrolling to the end of the list calls onLoadMoreRequested, which advances Page_No
 * and repeats the same request. When the server reports an expired login, LoginOutUtil.logout is
 * given mHandler and a code, and the handler later reruns the matching request.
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

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.adapter.GoodsSnRecycAdapter;
import com.df.cloud.bean.SnInfoBean;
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
 * 查看序列号
 */
public class HpSnQueryActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener {


    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private Context mContext;

    private String mBarCode;
    /**
     * The previous non-empty scan. Later scans are compared with it to choose sound_type, and a
     * different one takes its place.
     */
    private String mLastBarCode = "";
    private String goods_name;

    private LinearLayout ll_goods_info;
    private TextView tv_goods_barcode;
    private TextView tv_goods_no;
    private TextView tv_goods_spec;
    private TextView tv_goods_name;
    private RecyclerView recycleview_goods_sn;

    private List<SnInfoBean> goodsSnList = new ArrayList<>();//序列号列表
    private GoodsSnRecycAdapter snRecycAdapter;
    private String spec_name;
    //重新登录后按消息重发对应请求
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
                default:
                    break;
            }
        }
    };
    /**
     * Chosen on each accepted scan: 1 when the barcode differs from the previous one, otherwise 0.
     */
    private int sound_type;
    private String goods_code;
    private TextView tv_position;
    private String positionSname;
    private TextView tv_warehouse_name;
    private String picurl;
    private String picname;
    /**
     * One-based page index sent with every query. It is raised before a load-more request and
     * lowered again if that request fails.
     */
    private int Page_No = 1;
    /**
     * Page length the list compares against to decide whether more pages may exist. It is not sent
     * to the server.
     */
    private int Page_Size = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hp_sn_query);
        mContext = this;
        initView();
        initTitle();
        Util.setModuleUseNum("查看序列号");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    private void initView() {

        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        et_barcode.requestFocus();
        iv_camera = (ImageView) findViewById(R.id.iv_camera);


        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
        tv_goods_no = (TextView) findViewById(R.id.tv_goods_no);
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
        recycleview_goods_sn = (RecyclerView) findViewById(R.id.recycleview_goods_sn);
        ll_goods_info = (LinearLayout) findViewById(R.id.ll_goods_info);

        tv_warehouse_name = (TextView) findViewById(R.id.tv_warehouse_name);
        tv_position = (TextView) findViewById(R.id.tv_position);
        // Both rows are forced visible here, and the warehouse row shows the name saved in
        // preferences rather than anything from the query.
        findViewById(R.id.layoutPosition).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutWarehouse).setVisibility(View.VISIBLE);
        tv_warehouse_name.setText(
                PreferenceUtils.getPrefString(mContext, "warehousename", "")
        );
        snRecycAdapter = new GoodsSnRecycAdapter(goodsSnList);
        recycleview_goods_sn.setLayoutManager(new XLinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false));
        //开启动画
        snRecycAdapter.openLoadAnimation();
        //设置加载更多监听
        snRecycAdapter.setOnLoadMoreListener(this, recycleview_goods_sn);
        recycleview_goods_sn.setAdapter(snRecycAdapter);


        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);

                // The camera icon only runs the typed text through barcodeIntercept, while the
                // scan listener also applies getFiltrationBarcode first.
                mBarCode = Util.barcodeIntercept(barcode);

                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }

                // Example: the first scan "A" stores A and gives 0; a following "B" gives 1 and
                // stores B; "B" again gives 0.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    //这里是初始化操作
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (!mLastBarCode.equals(mBarCode)) {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                } else {
                    sound_type = 0;
                }

                if (!TextUtils.isEmpty(mBarCode)) {
                    // Resetting to page 1 makes initData replace the list instead of appending to
                    // the previous item's serials.
                    Page_No = 1;
                    getGoodsInfo();
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);

                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }

                if (TextUtils.isEmpty(mLastBarCode)) {
                    //这里是初始化操作
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (!mLastBarCode.equals(mBarCode)) {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                } else {
                    sound_type = 0;
                }

                if (!TextUtils.isEmpty(mBarCode)) {
                    Page_No = 1;
                    getGoodsInfo();
                }
                // Returns false on both paths, the empty one and the queried one.
                return false;
            }
        });

        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) getSystemService(Context
                        .CLIPBOARD_SERVICE);
                // Copies the barcode as displayed, which after a query is the barcode returned by
                // the server.
                cm.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

    }

    private void initTitle() {
        TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("查看序列号");
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 查看商品图片
     *
     * @param addr
     */
    protected void showPicDialog(String addr, int type) {
        // The picture dialog is titled with goods_name from the most recent successful query.
        super.showPicDialog(addr, goods_name, type);
    }


    /**
     * 查询所有商品信息的接口
     */
    private void getGoodsInfo() {
        //查询前先清空条码输入框
        clear();
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...",
                true);
        // The request carries the stored warehouse id (0 when none is stored), the current barcode
        // and Page_No. Page_No must already be set by the caller: 1 for a new scan, or incremented
        // for load-more.
        HashMap<String, String> reqMap = HttpUtil.getBasicMap(mContext);
        reqMap.put("method", "wdgj.pda.snlist.get");
        reqMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        reqMap.put("BarCode", mBarCode);
        reqMap.put("Page_No", String.valueOf(Page_No));

        RequestParams params = HttpUtil.getMapToRequestParams(reqMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    //请求成功返回
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Util.hideInput(mContext, et_barcode);
                        // isDestroyed needs API 17, which is why the handlers carry the TargetApi
                        // annotation. The dialog is only cancelled while the activity is still
                        // alive.
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        clear();
                        int error_code = response.optInt("error_code");
                        //用户凭证失效处理
                        if (error_code == -2) {
                            //重新登录并回调此接口
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code == 0) {
                            String snlist = response.optString("snlist");
                            if (!TextUtils.isEmpty(snlist)) {
                                List<SnInfoBean> sn_list = JSON.parseArray(snlist,
                                        SnInfoBean.class);
                                goods_name = response.optString("goods_name");
                                spec_name = response.optString("spec_name");
                                goods_code = response.optString("goods_code");
                                // mBarCode is replaced by the server's barcode, so later load-more
                                // pages query with that value and not the raw scan.
                                mBarCode = response.optString("barcode");
                                positionSname = response.optString("positionsname");
                                //成功后显示页面
                                initData(sn_list);
                            } else if (Page_No > 1) {
                                snRecycAdapter.setEnableLoadMore(false);
                                snRecycAdapter.loadMoreEnd();
                                CustomToast.showToast(mContext, "已加载全部");
                            } else {
                                // An empty first page means the item has no serials here. The old
                                // list is cleared and the info and list views are hidden until a
                                // later hit shows them again.
                                snRecycAdapter.getData().clear();
                                snRecycAdapter.notifyDataSetChanged();
                                snRecycAdapter.setEnableLoadMore(false);
                                CustomToast.showToast(mContext, "当前仓库不存在该货品");
                                speak(2);
                                ll_goods_info.setVisibility(View.GONE);
                                recycleview_goods_sn.setVisibility(View.GONE);
                            }

                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                            // A server-side error ends load-more, so the list will not request
                            // further pages for this barcode.
                            snRecycAdapter.loadMoreEnd();
                        }
                    }

                    //网络请求失败时
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String
                            responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (dialog != null && dialog.isShowing() && !isDestroyed()) {
                            dialog.cancel();
                        }
                        clear();
                        speak(2);
                        // Marks the load-more footer as failed so the user can retry.
                        snRecycAdapter.loadMoreFail();
                        if (Page_No > 1) {
                            // Undoes the increment from onLoadMoreRequested. Example: a failed
                            // request for page 3 leaves Page_No at 2, so the retry asks for page 3
                            // again.
                            Page_No--;
                        }

                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (dialog != null && dialog.isShowing() && !isDestroyed()) {
                            dialog.cancel();
                        }
                        clear();
                        speak(2);
                        snRecycAdapter.loadMoreFail();
                        if (Page_No > 1) {
                            Page_No--;
                        }
                    }
                });

    }

    /**
     * 下载商品图像  并弹出对话框
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {

        // A non-empty picurl is shown directly with type 2 and no request is made.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, 2);
            return;
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...",
                true);
        HashMap<String, String> reqMap = HttpUtil.getBasicMap(mContext);
        reqMap.put("method", "wdgj.pda.picture.query");
        reqMap.put("picname", picname);

        //特定账号使用另一种图片标识
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user01")) {
            reqMap.put("picflag", "2");
        } else {
            reqMap.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(reqMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    //请求成功返回
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }

                        int error_code = response.optInt("error_code");

                        //用户凭证失效处理
                        if (error_code == -2) {
                            //重新登录并回调此接口
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                        } else if (error_code == 0) {
                            // On success, the reply's error_info field is passed to the dialog as
                            // the picture address, with type 1.
                            String error_info = response.optString("error_info");
                            speak(0);
                            showPicDialog(error_info, 1);
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    //网络请求失败时
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String
                            responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }
                    //请求失败的响应

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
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


    /**
     * 清空条码输入框
     */
    private void clear() {
        et_barcode.setText("");
        // Focus goes back to the input so the next scan lands in it.
        et_barcode.requestFocus();
    }


    /**
     * 初始化数据
     */
    private void initData(List<SnInfoBean> sn_list) {
        tv_goods_name.setText(goods_name);
        tv_goods_spec.setText(spec_name);
        tv_goods_no.setText(goods_code);
        tv_goods_barcode.setText(mBarCode);
        // The position text goes through Util.stringVal, while the other fields are set as
        // received.
        tv_position.setText(Util.stringVal(positionSname));
        speak(0);

        // Only the first page replaces the list; later pages append. Clearing goodsSnList works
        // because the adapter was built on that same list.
        if (Page_No == 1) {
            goodsSnList.clear();
            snRecycAdapter.notifyDataSetChanged();
        }

        snRecycAdapter.addData(sn_list);
        // A full page of 20 or more keeps load-more on. Example: 20 rows allow a request for the
        // next page, while 13 rows end paging and show the "all loaded" toast.
        if (sn_list.size() >= Page_Size) {
            snRecycAdapter.setEnableLoadMore(true);
            snRecycAdapter.loadMoreComplete();
        } else {
            snRecycAdapter.setEnableLoadMore(false);
            snRecycAdapter.loadMoreEnd();
            CustomToast.showToast(mContext, "已加载全部");
        }

        // Restores the views that an empty first page hid.
        if (ll_goods_info.getVisibility() == View.GONE) {
            ll_goods_info.setVisibility(View.VISIBLE);
            recycleview_goods_sn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // A failure in getGoodsInfo decrements this again, so a failed page can be retried.
        Page_No++;
        getGoodsInfo();
    }
}
