/*
 * Runs a two-step prepackaging check: a scanned order or logistics number is posted to the
 * wdgj.pda.package.check method, then a scanned location is checked against the prepackaging
 * number of the returned order. The camera icon, the scanner listener and the check button all put
 * a code into mBarCode and call getOrderInfo, which posts it together with scanType as
 * OperationType. In step one the response fills the list, keeps the first order's prepackaging
 * number and switches scanType to 2. In step two the response must contain an order with that same
 * number; a match calls reset, which returns to step one.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.PrepackagedAdapter;
import com.df.cloud.bean.PrepackagedOrder;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PrepackagedHwCheckActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private List<PrepackagedOrder> mOrders = new ArrayList<PrepackagedOrder>();
    private TextView tv_right;
    /**
     * Code sent as TradeNO by getOrderInfo; reset sets it to null, so a new scan or button press
     * must fill it before the next request.
     */
    private String mBarCode = "";
    private int mPageNum = 1;

    /**
     * The previous scan; every scan is compared with it.
     */
    private String mLastBarCode="";
    private ScanEditText et_barcode;
    private TextView tv_list;
    private ImageView iv_camera;
    private Button btn_pick;
    private ProgressDialog mPD_dialog;
    private XListView lv_instock_order;
    private PrepackagedAdapter mInstockOrderAdapter;

    /**
     * 0 for the first code or a repeat of the previous one, 1 for a code that differs from it;
     * only step one speaks it, while failures speak 2.
     */
    private int sound_type;

    // Retries the request once the session has been renewed after a logout
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 100 is the what value handed to LoginOutUtil.logout, so the retry reuses the current
            // mBarCode and scanType.
            if (msg.what == 100) {
                getOrderInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking);
        mContext = this;
        initView();
        initTitle();
        Util.setModuleUseNum("预包核对");
        // Records under PrepackagedCheckType which check screen was last used.
        PreferenceUtils.setPrefString(mContext,"PrepackagedCheckType","预包装货位核对");
    }

    private void initView() {
        tv_list= (TextView) findViewById(R.id.tv_list);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        et_barcode.setHint("扫描订单号/物流单号");
        iv_camera= (ImageView) findViewById(R.id.iv_camera);
        btn_pick= (Button) findViewById(R.id.btn_confirm);
        lv_instock_order = (XListView) findViewById(R.id.lv_order);

        // Paging and pull-to-refresh stay off; each response replaces the whole list.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new PrepackagedAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);

        tv_list.setVisibility(View.GONE);

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored and leaves mLastBarCode and sound_type unchanged.
                if (et_barcode.getText().toString().equals("")){
                    return;
                }
                mBarCode = et_barcode.getText().toString();

                // Example: scanning A first gives 0 and stores A, A again gives 0, then B gives 1
                // and B becomes the last code.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode=mBarCode;
                    sound_type=0;
                }else if (mLastBarCode.equals(mBarCode)){
                    sound_type=0;
                }else {
                    sound_type=1;
                    mLastBarCode=mBarCode;
                }

                if (!TextUtils.isEmpty(mBarCode)) {
                    //收回键盘
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                            (et_barcode.getWindowToken(), 0);
                    // The camera path sends the raw text, unlike the scan listener, which filters
                    // it first.
                    getOrderInfo();
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                if (et_barcode.getText().toString().equals("")){
                    return true;
                }
                mBarCode = et_barcode.getText().toString();

                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode=mBarCode;
                    sound_type=0;
                }else if (mLastBarCode.equals(mBarCode)){
                    sound_type=0;
                }else {
                    sound_type=1;
                    mLastBarCode=mBarCode;
                }


                if (!TextUtils.isEmpty(mBarCode)) {
                    // Filtering happens after the repeat comparison, so mLastBarCode keeps the
                    // unfiltered text.
                    mBarCode = Util.getFiltrationBarcode(mBarCode);
                    //收回键盘
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                            (et_barcode.getWindowToken(), 0);
                    getOrderInfo();
                }
                return false;
            }
        });

        btn_pick.setText("核对");
        btn_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode=et_barcode.getText().toString();
                // Acts only in step two and skips the sound_type comparison, sending the typed
                // location as it stands.
                if (scanType==2 &&!TextUtils.isEmpty(barcode)){
                    //核验库位号
                    mBarCode=barcode;
                    getOrderInfo();
                }
            }
        });
    }

    private void initTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_right.setText("切换");
        tv_title.setText("预包核对");
        tv_right.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opens the order-check screen and closes this one, so the two screens replace each other
        // rather than stack.
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext,PrepackagedOrderCheckActivity.class));
                finish();
            }
        });
    }

    private void clear(){
        et_barcode.setText("");
        et_barcode.requestFocus();
    }
    /**
     * isDestroyed needs API 17, hence the annotation. The input is cleared first, so the code to
     * send must already be in mBarCode; the warehouse id falls back to 0 and the server address
     * comes from preferences.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        et_barcode.setText("");
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> picking_order_param = HttpUtil.getBasicMap(mContext);
        picking_order_param.put("method", "wdgj.pda.package.check");
        picking_order_param.put("TradeNO", mBarCode);
        picking_order_param.put("OperationType",scanType+"");
        picking_order_param.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)+"");
        RequestParams params = HttpUtil.getMapToRequestParams(picking_order_param);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(PrepackagedHwCheckActivity.this,et_barcode);
                lv_instock_order.stopLoadMore();
                Logger.json(response.toString());
                clear();
                // The dialog is cancelled only while the activity is alive and the dialog is still
                // showing.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // Hands control to LoginOutUtil with mHandler and 100; handleMessage then repeats
                // this request.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String orders = response.optString("orders");
                    // mOrders now refers to the new list; in step two the adapter keeps showing
                    // the step-one list while mOrders holds the check result.
                    mOrders = JSONArray.parseArray(orders, PrepackagedOrder.class);
                    if (mOrders != null && mOrders.size() > 0) {
                        if (scanType == 1) {
                            //扫描订单
                            btn_pick.setVisibility(View.VISIBLE);
                            // Only the first order's prepackaging number becomes the reference for
                            // step two.
                            prepackagingno = mOrders.get(0).getPrepackagingno();

                            for (PrepackagedOrder mOrder : mOrders) {
                                List<TradeGoods> goods_list = mOrder.getGoods_list();
                                for (TradeGoods tradeGoods : goods_list) {
                                    // Each goods line takes its goods code as its barcode before
                                    // the list is shown.
                                    tradeGoods.setBarcode(tradeGoods.getGoods_code());
                                }
                            }
                            mInstockOrderAdapter.setList(mOrders);

                            // Moves to step two; the next request is sent with OperationType 2.
                            scanType = 2;
                            et_barcode.setHint("扫描要校验的货位");
                            speak(sound_type);
                        } else {
                            // Passes if any returned order carries the reference number. Example:
                            // reference P1 and returned P2, P1 gives a match on the second order.
                            boolean isOK=false;
                            for (PrepackagedOrder mOrder : mOrders) {
                                if (prepackagingno != null && prepackagingno.equals(mOrder.getPrepackagingno())){
                                    isOK=true;
                                    break;
                                }
                            }

                            if (isOK){
                                speak("预包核对正确");
                                // A match restarts the cycle at the order scan.
                                reset();
                            }else {
                                // On a mismatch scanType stays 2, so another location can be
                                // checked against the same reference.
                                speak(2);
                                CustomToast.showToast(mContext,"预包核对错误");
                            }
                        }
                    } else {
                        // An empty or missing order list shows no message; step one hides the
                        // button and step two stays waiting.
                        if (scanType == 1) {
                            btn_pick.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Any other error code speaks the error sound and shows the server's
                    // error_info.
                    speak(2);
                    if (scanType == 1) {
                        btn_pick.setVisibility(View.GONE);
                    }
                    clear();
                    lv_instock_order.setPullLoadEnable(false);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
                if (scanType == 1) {
                    btn_pick.setVisibility(View.GONE);
                }
                et_barcode.setText("");
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                if (mPageNum > 1) {
                    mPageNum--;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
                if (scanType == 1) {
                    btn_pick.setVisibility(View.GONE);
                }
                et_barcode.setText("");
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                if (mPageNum > 1) {
                    mPageNum--;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Reference prepackaging number from step one; while it is null, no step-two check can pass.
     */
    private String prepackagingno;
    /**
     * 1 means an order scan and 2 means a location check; it is sent as OperationType and chooses
     * which branch handles the response.
     */
    private int scanType=1;

    /**
     * Empties the list, restores the order-scan hint, hides the button and returns to step one;
     * mLastBarCode is kept, so a repeat of the same code still gives sound type 0.
     */
    private void reset() {
        mOrders.clear();
        mInstockOrderAdapter.setList(mOrders);
        et_barcode.setText("");
        et_barcode.requestFocus();
        mBarCode = null;
        prepackagingno=null;
        btn_pick.setVisibility(View.GONE);
        et_barcode.setHint("扫描订单号/物流单号");
        scanType = 1;
    }

}
