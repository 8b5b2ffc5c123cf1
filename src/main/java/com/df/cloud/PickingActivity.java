/*
 * Loads the goods of a summary picking batch, chosen by scanning or typing its number, and hands a
 * chosen row to a picking screen. A scanned number goes to getAllOrderid(1), which fills the list
 * from the local LitePal table when the batch is cached and otherwise calls getOrderInfo; a
 * successful server load calls getAllOrderid(2), which caches the batch through save(). A row tap
 * or the pick button goes through startOperation, which may first register the operator with
 * tradeRegister, before goToPickingActivity opens the next screen and finishes this one. An
 * error_code of -2 sends a request through LoginOutUtil.logout, which replays it via mHandler.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.PickingAdapter;
import com.df.cloud.bean.PicRegister;
import com.df.cloud.bean.PickingGoods;
import com.df.cloud.bean.PickingPositionGoods;
import com.df.cloud.bean.TradePackageBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.df.cloud.view.xlistview.XListView.IXListViewListener;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

@SuppressWarnings("deprecation")
public class PickingActivity extends BaseActivity {

    private Context mContext;
    private XListView lv_instock_order;
    private PickingAdapter mInstockOrderAdapter;

    private ImageView iv_camera;
    private ScanEditText et_barcode;
    private Button btn_pick;
    /**
     * Rows of the current batch. The adapter is built around this list, and each cache load or
     * server page replaces this reference and hands the new list to the adapter.
     */
    private List<PickingGoods> mOrders = new ArrayList<PickingGoods>();
    /**
     * Progress dialog of the latest getOrderInfo call. tradeRegister also passes it to logout and
     * cancels it on a JSON failure.
     */
    private ProgressDialog mPD_dialog;
    /**
     * Batch number in use. It is sent as print_collect in the page query, used as the picking_no
     * cache key, passed as the order_no extra and sent as the barcode in operator registration.
     */
    private String mBarCode = "";
    /**
     * One-based page of the server query. Load-more raises it, and a failed load above page 1
     * lowers it again.
     */
    private int mPageNum = 1;
    /**
     * Index into the adapter list, or -1 for no selection. List positions are one higher than
     * adapter indices, because position 0 is not a goods row here.
     */
    private int mSelectPosition = -1;
    private String mLastBarCode = "";

    /**
     * 0 or 1 from the repeat check in the scan handlers. Only a successful server load plays it
     * through speak; failures play speak(2) instead.
     */
    private int sound_type;
    /**
     * Picture inputs copied from the tapped row by the picture click handler. getGoodspic reads
     * them, including when mHandler replays it after re-login.
     */
    private String goods_name, picurl, picname;
    private TextView tv_list, tv_right;
    /**
     * selectinfo and mRegisterPosition hold the item and position of the latest tradeRegister
     * call, so mHandler can replay it. The pick button also writes selectinfo.
     */
    private PickingGoods selectinfo;
    private int mRegisterPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking);
        mContext = this;
        initView();
        initTitle();
        // Records one use of this module under the screen title.
        Util.setModuleUseNum("配货汇总");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the launching intent on every resume. When isFinshed is true, it shows the
        // completion line for the order_no extra.
        if (getIntent() != null) {
            boolean isFinshed = getIntent().getBooleanExtra("isFinshed", false);
            if (isFinshed) {
                String order_no = getIntent().getStringExtra("order_no");
                tv_list.setVisibility(View.VISIBLE);
                tv_list.setText("汇总批次号 " + order_no + " 的配货已完成");
            }
        }
    }

    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_pick = (Button) findViewById(R.id.btn_confirm);

        lv_instock_order = (XListView) findViewById(R.id.lv_order);
        // Both pull gestures start disabled, so onLoadMore does not fire until load-more is
        // enabled.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new PickingAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);

        // The camera icon submits the typed text. Unlike the scan listener, this path passes the
        // raw text on without Util.getFiltrationBarcode.
        iv_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_barcode.getText().toString().equals("")) {
                    return;
                }
                mBarCode = et_barcode.getText().toString();
                // mLastBarCode holds the previous code scanned on this screen. sound_type is 0
                // when the new code matches it and 1 otherwise, e.g. scanning A, then B, then B
                // gives 0, 1, 0.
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
                    getGoodsInfos();
                }
            }
        });

        // The repeat check runs on the unfiltered text, so mLastBarCode stores the raw scan. The
        // filtered value becomes mBarCode.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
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
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                // If filtering leaves nothing, no lookup runs and the keyboard stays as it is.
                if (!TextUtils.isEmpty(mBarCode)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
                    getGoodsInfos();
                }
                return false;
            }
        });

        et_barcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-blank input clears the row highlight. Clearing the box to empty leaves
                // the highlight unchanged.
                if (s.toString().trim().length() > 0) {
                    mSelectPosition = -1;
                    mInstockOrderAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });

        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is not a goods row, so it is ignored. Position 3, for example,
                // selects adapter index 2.
                if (position <= 0) {
                    return;
                }
                mSelectPosition = position - 1;
                final PickingGoods info = mInstockOrderAdapter.getList().get(mSelectPosition);
                // A row with goods_count 5 and goods_downcount 5 or more counts as fully picked
                // and is refused with a toast.
                if (info.getGoods_count() <= info.getGoods_downcount()) {
                    CustomToast.showToast(mContext, "当前货品已经配货完成");
                } else {
                    startOperation(info, mSelectPosition);
                }
            }
        });

        mInstockOrderAdapter.setItemPicClick(new PickingAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The adapter reports an index into its own list here, so no offset of one is
                // removed.
                picname = mInstockOrderAdapter.getList().get(position).getPicname();
                goods_name = mInstockOrderAdapter.getList().get(position).getGoods_name();
                picurl = mInstockOrderAdapter.getList().get(position).getPicurl();
                getGoodspic();

            }
        });

        lv_instock_order.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns true so the long press is consumed and the short-click handler does not
                // also start an operation.
                if (position > 0) {
                    mSelectPosition = position - 1;
                    showMyDialog();
                }
                return true;
            }
        });

        lv_instock_order.setXListViewListener(new IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Requests the next page of the same batch. getOrderInfo appends it, because
                // mPageNum is now above 1.
                mPageNum++;
                getOrderInfo();
            }
        });
        btn_pick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always starts with adapter row 0, so the list must not be empty. The button is
                // only made visible after a load that returned rows, and it is hidden when a load
                // fails.
                selectinfo = mInstockOrderAdapter.getList().get(0);
                startOperation(selectinfo, 0);
            }
        });
    }

    /**
     * The what codes match the ones given to LoginOutUtil.logout: 99 reloads the batch, 100
     * repeats the last registration for its item and position, 200 reloads the picture.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Each case repeats one request after LoginOutUtil.logout re-logs in. Each request picks
        // its own code when it gets error_code -2.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 99:
                    getOrderInfo();
                    break;
                case 100:
                    // This replay uses the item and position of the last registration request.
                    tradeRegister(PreferenceUtils.getPrefString(mContext, "loginname", ""), selectinfo, mRegisterPosition);
                    break;
                case 200:
                    getGoodspic();
                    break;
                default:
                    break;
            }
        }
    };

    private void getGoodsInfos() {
        // Type 1 is the lookup mode of getAllOrderid: use cached rows for mBarCode, or query the
        // server.
        getAllOrderid(1);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already carries a picture URL is shown at once in mode 2 without a request.
        // Otherwise the picture is fetched by picname and shown in mode 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.picture.query");
        params.put("picname", picname);
        String tag = PreferenceUtils.getPrefString(mContext, "name", "");
        // picflag is "2" only when the saved name preference equals that literal; every other
        // value, including an empty one, sends "1".
        if (tag.equals("sample01")) {
            params.put("picflag", "2");
        } else {
            params.put("picflag", "1");
        }
        RequestParams map = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), map, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed needs API 17, which is what the TargetApi annotation covers. The
                // check keeps a callback that arrives late from touching the dialog of a closed
                // screen.
                if (!isDestroyed()) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int code = response.optInt("error_code");
                // Session expiry replays this picture query through mHandler code 200, with the
                // same picurl, picname and goods_name fields.
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    return;
                }
                if (code == 0) {
                    // On success, the picture payload is read from the error_info field and handed
                    // to showPicDialog.
                    String response_json = response.optString("error_info");
                    speak(0);
                    showPicDialog(response_json, goods_name, 1);
                } else {
                    speak(2);
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    private void showMyDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_mark);
        TextView tv_mark = (TextView) window.findViewById(R.id.tv_mark);
        final PickingGoods info = mInstockOrderAdapter.getList().get(mSelectPosition);
        final boolean isOver ;
        // Builds a two-way toggle. A fully picked row (count 4, downcount 4) is reset to downcount
        // 0, and any other row (count 4, downcount 1) is set to downcount 4.
        if (info.getGoods_count() <= info.getGoods_downcount()) {
            isOver = true ;
        }else{
            isOver = false ;
        }
          if(isOver){
                  tv_mark.setText("取消拣货标记");
          }else{
                  tv_mark.setText("标记为已拣货");

          }

        tv_mark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();

                if (isOver){
                    info.setGoods_downcount(0);
                    // save() writes the mark to the local table, so a later cache hit for this
                    // batch in getAllOrderid(1) shows the same marks.
                    info.save();
                }else{
                    info.setGoods_downcount(info.getGoods_count());
                    info.save();
                }
                // Writes the row back at its adapter index. setSelectPosition then highlights it
                // and redraws the list.
                mOrders.set(mSelectPosition, info);
                mInstockOrderAdapter.setSelectPosition(mSelectPosition);
            }
        });
    }

    private void startOperation(PickingGoods info, int position) {
        // When the autorelatedeliverier preference is on, the operator is registered on the server
        // before the picking screen opens. A failed registration keeps the user here.
        boolean isAutoRadio = PreferenceUtils.getPrefBoolean(mContext, "autorelatedeliverier", false);
        if (isAutoRadio) {
            String login_name = PreferenceUtils.getPrefString(mContext, "loginname", "");
            tradeRegister(login_name, info, position);
        } else {
            goToPickingActivity(info, position);
        }
    }

    private void tradeRegister(String operator_id, final PickingGoods info, final int position) {
        // Stored before the request so mHandler code 100 can replay exactly this call after
        // re-login.
        selectinfo = info;
        mRegisterPosition = position;
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.operator.upload");
        List<PicRegister> operators = new ArrayList<PicRegister>();
        // Sends one PicRegister entry for mBarCode and the operator. The content field ends up as
        // {"packageoperators":[...]} with that single entry.
        operators.add(new PicRegister(mBarCode, operator_id, "", "1"));
        String operatorsJson = JSONArray.toJSONString(operators);
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"packageoperators\":");
        sb.append(operatorsJson);
        sb.append("}");
        Logger.d(sb.toString());
        params.put("content", sb.toString());
        RequestParams rp = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                    return;
                }
                if (code == 0) {
                    // clear() empties only the input box. mBarCode keeps the batch number, so
                    // goToPickingActivity can still pass it as order_no.
                    clear();
                    speak(0);
                    CustomToast.showToast(mContext, "登记成功");
                    goToPickingActivity(info, position);
                } else {
                    clear();
                    // This info holds the server message and hides the item parameter only inside
                    // this branch.
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // A non-JSON body is parsed as XML into TradePackageBean. A success on this path
                // opens the picking screen as in onSuccess.
                if (!TextUtils.isEmpty(responseString)) {
                    TradePackageBean mTradePackageBean = null;
                    try {
                        mTradePackageBean = HttpUtil.xml2obj(responseString, new TypeToken<TradePackageBean>() {
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mTradePackageBean != null) {
                        // The XML body uses the same error codes as the JSON one: -2 re-logs in
                        // and replays through code 100, and 0 counts as success.
                        int status = mTradePackageBean.getResponse().getError_code();
                        if (status == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                            return;
                        }
                        if (status == 0) {
                            clear();
                            speak(0);
                            CustomToast.showToast(mContext, "登记成功");
                            goToPickingActivity(info, position);
                        } else {
                            clear();
                            String info = mTradePackageBean.getResponse().getError_info();
                            speak(2);
                            CustomToast.showToast(mContext, info);
                        }
                    }
                } else {
                    clear();
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Cancels the dialog left by the last getOrderInfo call, if any, then resets the
                // box.
                if (mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                clear();
                speak(2);
            }
        });
    }

    /**
     * 跳转到汇总拣货详情界面
     */
    private void goToPickingActivity(PickingGoods info, int position) {
        // With no picking_type saved, the default value selects the per-goods screen.
        String picking_type = PreferenceUtils.getPrefString(mContext, "picking_type", "按货品拣货");
        List<PickingGoods> mBeans = mInstockOrderAdapter.getList();
        // An empty list opens nothing and leaves this screen open.
        if (mBeans.size() == 0) {
            return;
        }
        Intent intent;
        Bundle bundle = new Bundle();
        if ("按货品拣货".equals(picking_type)) {
            intent = new Intent(mContext, PickingOperationActivity.class);
            // The key "postion" is spelled this way, and the receiving screen must read the same
            // key.
            intent.putExtra("postion", info.getPosition_name());
            intent.putExtra("order_no", mBarCode);
            intent.putExtra("selectposition", position);
            // The cast requires getList to return an ArrayList. The whole list goes along with the
            // chosen index, so the next screen starts at that row.
            bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) mBeans);
        } else {
            // In the per-position mode, info and position are not used: all rows are grouped by
            // position name and the next screen gets the groups.
            Set<String> positionKeySet = new HashSet<String>();
            List<PickingPositionGoods> goodsList = new ArrayList<PickingPositionGoods>();
            intent = new Intent(mContext, PickingOperationAsPositionActivity.class);
            intent.putExtra("order_no", mBarCode);
            for (PickingGoods bean : mBeans) {
                // Null or empty position names become "" so those rows form one group and equals()
                // on the key never meets null.
                if (TextUtils.isEmpty(bean.getPosition_name())) {
                    bean.setPosition_name("");
                }
                positionKeySet.add(bean.getPosition_name());
            }
            // Collects rows per key by scanning all rows for each key. Rows A("B2"), B(null) and
            // C("A1") give the groups "" [B], "A1" [C] and "B2" [A].
            for (String key : positionKeySet) {
                List<PickingGoods> posGoods = new ArrayList<PickingGoods>();
                for (PickingGoods bean : mBeans) {
                    if (key.equals(bean.getPosition_name())) {
                        posGoods.add(bean);
                    }
                }
                PickingPositionGoods p = new PickingPositionGoods();
                p.setPositionName(key);
                p.setGoodsList(posGoods);
                goodsList.add(p);
            }
            // 库位名称升序排序
            PickingPositionGoods[] lists = goodsList.toArray(new PickingPositionGoods[goodsList.size()]);
            // The HashSet gives the groups in no fixed order, so they are sorted here. The ""
            // group always sorts first.
            Arrays.sort(lists, new PositionNameComparator());
            goodsList = new ArrayList<PickingPositionGoods>();
            goodsList.addAll(Arrays.asList(lists));
            // 库位中货品的商家编码升序排序
            for (PickingPositionGoods goodsInfo : goodsList) {
                // Groups with one row are already in order and are left as they are.
                if (goodsInfo.getGoodsList().size() > 1) {
                    List<PickingGoods> innerGoods = goodsInfo.getGoodsList();
                    PickingGoods[] goodsArray = innerGoods.toArray(new PickingGoods[innerGoods.size()]);
                    Arrays.sort(goodsArray, new GoodsCodeComparator());
                    innerGoods = new ArrayList<PickingGoods>();
                    innerGoods.addAll(Arrays.asList(goodsArray));
                    goodsInfo.setGoodsList(innerGoods);
                }
            }
            bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) goodsList);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        // This screen closes after starting the next one, so going back does not return to it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A barcode returned for request 1001 is loaded from the server at once, without
                // the cache check that scans go through.
                case 1001:
                    mBarCode = data.getStringExtra("barcode");
                    et_barcode.setText(mBarCode);
                    et_barcode.setSelection(et_barcode.length());
                    getOrderInfo();
                    break;
            }
        }
    }

    private void initTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("配货汇总");
        tv_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label cycles from "排序" to "排序↑", then alternates between "排序↓" and "排序↑".
                // Every press, including the first, reverses the current row order.
                if (tv_right.getText().equals("排序")) {
                    tv_right.setText("排序↑");
                } else if (tv_right.getText().equals("排序↓")) {
                    tv_right.setText("排序↑");
                } else if (tv_right.getText().equals("排序↑")) {
                    tv_right.setText("排序↓");
                }
                if (mOrders.size() > 0) {
                    // Reverses mOrders in place. notifyDataSetChanged then redraws the list.
                    Collections.reverse(mOrders);
                    mInstockOrderAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void clear() {
        // Refocuses the box for the next scan. mBarCode and the list stay as they are.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // Queries one page of ten rows of mBarCode for the saved warehouse id, which defaults to
        // 0. The page number is taken from mPageNum when the request is built.
        String pageNo = mPageNum + "";
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.collect.picking");
        params.put("Page_No", pageNo);
        params.put("Page_Size", 10 + "");
        params.put("print_collect", mBarCode);
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams map = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), map, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                lv_instock_order.stopLoadMore();
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int code = response.optInt("error_code");
                if (code == -2) {
                    // Session expiry replays the whole page query through mHandler code 99.
                    LoginOutUtil.logout(mContext, mHandler, 99, mPD_dialog);
                    return;
                }
                if (code == 0) {
                    tv_list.setText("汇总单批次：" + mBarCode);
                    clear();
                    String goods_list = response.optString("goods_list");
                    // parseArray may yield null, so the row check below tests for null before the
                    // size.
                    mOrders = JSONArray.parseArray(goods_list, PickingGoods.class);
                    speak(sound_type);
                    if (mOrders != null && mOrders.size() > 0) {
                        btn_pick.setVisibility(View.VISIBLE);
                        tv_right.setText("排序");
                        tv_right.setVisibility(View.VISIBLE);
                        // Page 1 replaces the adapter contents. Later pages are appended, so page
                        // 2 adds rows 11 to 20 below the first ten.
                        if (mPageNum == 1) {
                            mInstockOrderAdapter.setList(mOrders);
                        } else if (mPageNum > 1) {
                            mInstockOrderAdapter.addAll(mOrders);
                        }
                        // Type 2 caches the loaded rows under mBarCode unless that batch is
                        // already in the table.
                        getAllOrderid(2);
                    } else {
                        btn_pick.setVisibility(View.GONE);
                    }
                } else {
                    speak(2);
                    clear();
                    btn_pick.setVisibility(View.GONE);
                    lv_instock_order.setPullLoadEnable(false);
                    // Only a failed first page empties the list. A failed later page keeps the
                    // rows already shown.
                    if (mPageNum == 1) {
                        if (mInstockOrderAdapter != null) {
                            mOrders = new ArrayList<PickingGoods>();
                            mInstockOrderAdapter.setList(mOrders);
                        }
                    }
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
                btn_pick.setVisibility(View.GONE);
                clear();
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                // Steps back a failed page so the next load-more asks for it again: if page 3
                // fails, mPageNum returns to 2, and the next attempt requests 3.
                if (mPageNum > 1) {
                    mPageNum--;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
                btn_pick.setVisibility(View.GONE);
                clear();
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                if (mPageNum > 1) {
                    mPageNum--;
                }
            }
        });
    }

    /* 保存汇总信息 */
    private void save() {
        // The rows are written on a background thread from a copy of mOrders and mBarCode taken
        // when save() is called. picking_no is set after saveAll, so each row is saved a
        // second time to store it.
        final List<PickingGoods> orders = new ArrayList<PickingGoods>(mOrders);
        final String barCode = mBarCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSupport.saveAll(orders);
                PickingGoods goods = null;
                for (int i = 0; i < orders.size(); i++) {
                    goods = orders.get(i);
                    goods.setPicking_no(barCode);
                    goods.save();
                }
            }
        }).start();

    }

    /**
     * 查询本地数据库已缓存所有配货汇总单号
     */
    private void getAllOrderid(int type) {
        // Reads the picking_no of every cached row. Type 1 serves a scan from the cache or the
        // server, and any other type saves a freshly loaded batch. Any exception is caught and
        // ignored, and the method then returns without touching the screen or sending a request.
        try {
            String table_name = "pickinggoods";
            Cursor cursor = Connector.getDatabase().rawQuery("select picking_no from " + table_name, null);
            List<String> pickingNos = new ArrayList<String>();
            while (cursor.moveToNext()) {
                pickingNos.add(cursor.getString(cursor.getColumnIndex("picking_no")));
            }
            cursor.close();
            // pickingNos holds one entry per cached goods row, so batch numbers repeat; only
            // membership matters.
            if (type == 1) {
                if (pickingNos.size() > 0 && pickingNos.contains(mBarCode)) {
                    clear();
                    // Cached rows include marks made in showMyDialog. This path plays no sound and
                    // leaves mPageNum unchanged.
                    mOrders = DataSupport.where("picking_no = ? ", mBarCode).find(PickingGoods.class);
                    tv_list.setText("汇总单批次：" + mBarCode);
                    mInstockOrderAdapter.setList(mOrders);
                    btn_pick.setVisibility(View.VISIBLE);
                    tv_right.setVisibility(View.VISIBLE);
                    tv_right.setText("排序");
                } else {
                    getOrderInfo();
                }
            } else {
                // An empty table or a batch not yet stored triggers save(), so a batch already
                // cached is not written again after a later server load.
                if (pickingNos.size() == 0) {
                    save();
                } else {
                    if (!pickingNos.contains(mBarCode)) {
                        save();
                    }
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * 根据库位名称自然排序（库位名称升序）
     */
    private class PositionNameComparator implements Comparator<PickingPositionGoods> {

        @Override
        public int compare(PickingPositionGoods a, PickingPositionGoods b) {
            // Plain String order is case-sensitive and goes by character codes, so "A10" sorts
            // before "A2", and "" sorts before every other name.
            return a.getPositionName().compareTo(b.getPositionName());
        }
    }
    /**
     * 根据商家编码自然排序（商家编码升序）
     */
    private class GoodsCodeComparator implements Comparator<PickingGoods> {

        @Override
        public int compare(PickingGoods a, PickingGoods b) {
            // Orders rows within one position by goodsno in the same character-code order, so
            // "G100" sorts before "G20".
            return a.getGoodsno().compareTo(b.getGoodsno());
        }
    }

}
