/*
 * Shows the lines of one replenishment order, fetched from the server by the ID passed in the
 * intent, and hands them to the next step. onCreate reads the intent extras, builds the list and
 * title bar, then calls getOrderInfo. A successful reply replaces mOrders and feeds the adapter,
 * but any line without a source position closes the screen. The start button passes mOrders to one
 * of two carry activities and finishes this one. A re-login (handler code 100) or a child
 * returning RESULT_OK for request 1001 fetches the order again.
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
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.ReplenishmentDetailsAdapter;
import com.df.cloud.bean.AllotGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @description 补货单详情
 */
public class ReplenishmentDetailsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_list;
    private Button btn_pick;
    private TextView tv_right;
    private ListView lv_instock_order;
    private ReplenishmentDetailsAdapter mAdapter;
    private Context mContext;
    /**
     * Each successful fetch replaces this list, and the sort button reverses it in place.
     */
    private List<AllotGoods> mOrders = new ArrayList<>();
    private int mSelectPosition = 0;//选择的哪行

    private String tradeId, tradeNo;
    /**
     * mGoodsList and lastTradeIds are set only when the caller supplied
     * "ReplenishmentOrderDetails". They are forwarded only in normal mode.
     */
    private List mGoodsList;
    private String lastTradeIds;
    /**
     * The value "1" selects fast mode, which changes the button text, the title and the target
     * activity. Null or any other value means normal mode.
     */
    private String fast_replenishment;//是否快捷补货

    private ProgressDialog mPD_dialog;
    /**
     * Bound to the main looper so the reload runs on the UI thread. Code 100 is the value given to
     * LoginOutUtil.logout in getOrderInfo.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    //重新登陆后重新获取一次单据
                    getOrderInfo();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replenishment_details);
        tradeId = getIntent().getStringExtra("stockdb_id");
        tradeNo = getIntent().getStringExtra("stockdb_no");
        mContext = this;
        // Read from the extras bundle. A missing key yields null, which the later checks treat as
        // normal mode.
        fast_replenishment = getIntent().getExtras().getString("fast_replenishment");
        if (getIntent().getExtras().containsKey("ReplenishmentOrderDetails")) {
            mGoodsList = getIntent().getExtras().getParcelableArrayList("ReplenishmentOrderDetails");
            lastTradeIds = getIntent().getStringExtra("last_ReplenishmentOrder_ID");
        }

        initView();
        initTitle();
        getOrderInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not only on creation, so the header always shows the current order
        // number.
        tv_list.setText("当前单号 " + tradeNo);
    }

    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        btn_pick = (Button) findViewById(R.id.btn_confirm);
        lv_instock_order = (ListView) findViewById(R.id.lv_order);
        // The adapter starts on the empty initial list. getOrderInfo later gives it the fetched
        // list through setList.
        mAdapter = new ReplenishmentDetailsAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mAdapter);

        if (!TextUtils.isEmpty(fast_replenishment) && fast_replenishment.equals("1")) {
            btn_pick.setText("快捷上货");
        } else {
            btn_pick.setText("开始补货");
        }
        btn_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newStartReplenishment();
            }
        });

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads so changes made by the child screen show here.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            getOrderInfo();
        }
    }

    private TextView tv_btn_left, tv_title;

    private void initTitle() {
        tv_btn_left = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        tv_title = (TextView) findViewById(R.id.top_title);
        tv_right.setText("排序");
        if (!TextUtils.isEmpty(fast_replenishment) && fast_replenishment.equals("1")) {
            tv_title.setText("快捷补货明细");
        } else {
            tv_title.setText("补货明细");
        }
        tv_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a back key press so the title's back label takes the same path as the
                // hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label moves "排序" → "排序↑" → "排序↓" → "排序↑" and so on. Every tap also reverses
                // the list, so with A,B,C the first tap shows C,B,A under "排序↑" and the second
                // restores A,B,C under "排序↓".
                if (tv_right.getText().equals("排序")) {
                    tv_right.setText("排序↑");
                } else if (tv_right.getText().equals("排序↓")) {
                    tv_right.setText("排序↑");
                } else if (tv_right.getText().equals("排序↑")) {
                    tv_right.setText("排序↓");
                }
                if (mOrders.size() > 0) {
                    Collections.reverse(mOrders);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * 查询补货单详情
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // Shown before the request and cancelled in every callback. The isDestroyed check is why
        // the method needs API 17.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.replenishment.detail");
        basicMap.put("ID", tradeId);
        RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
        // The endpoint is the "address" preference, and the method name and order ID travel as
        // post parameters.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // -2 goes to logout with the handler and code 100, which the handler answers by
                // calling getOrderInfo again. 0 is success, and any other value shows error_info.
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 0) {
                    String order_infos = response.optString("order_infos");
                    // parseArray can yield null or an empty list, and the next check handles both
                    // with a "no data" toast.
                    mOrders = JSONArray.parseArray(order_infos, AllotGoods.class);
                    if (mOrders != null && mOrders.size() > 0) {
                        // One line with an empty source position rejects the whole order: a toast
                        // is shown and the screen closes.
                        boolean isSourseHw = existSourseHw();
                        if (!isSourseHw) {
                            CustomToast.showToast(mContext, "该补货单存在来源货位为空的异常");
                            finish();
                        } else {
                            btn_pick.setVisibility(View.VISIBLE);
                            String jobNumber = PreferenceUtils.getPrefString(mContext, "name", "");
                            // The sort button appears only when the stored login name equals this
                            // value. Otherwise it keeps its layout visibility.
                            if (jobNumber.equals("sample_user")) {
                                tv_right.setVisibility(View.VISIBLE);
                            }
                            mAdapter.setList(mOrders);
                        }
                    } else {
                        btn_pick.setVisibility(View.GONE);
                        CustomToast.showToast(mContext, "没有数据");
                    }
                } else {
                    btn_pick.setVisibility(View.GONE);
                    // The list is emptied so lines from an earlier load are not shown beside the
                    // error.
                    mOrders = new ArrayList<>();
                    mAdapter.setList(mOrders);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // A transport failure hides the start button but leaves the current list as it is.
                btn_pick.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Same handling as the string failure callback, for replies that arrive as JSON.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                btn_pick.setVisibility(View.GONE);
            }
        });
    }



    /**
     * Returns false at the first line whose position name is null or empty, and true otherwise. An
     * empty list returns true, but the caller only calls this when the list has lines.
     */
    private boolean existSourseHw() {
        boolean isExist = true;
        for (AllotGoods order: mOrders) {
            String postionName = order.getPostionName();
            if (TextUtils.isEmpty(postionName)) {
                isExist = false;
                return false;
            }
        }
        return isExist;
    }

    /**
     * 补货
     */
    private void newStartReplenishment() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Every line goes under "checkorder_no" for both targets. The cast relies on mOrders being
        // an ArrayList, as both the parsed and the newly created lists are here.
        bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) mOrders);
        intent.putExtra("stockdb_id", tradeId);
        if (!TextUtils.isEmpty(fast_replenishment) && fast_replenishment.equals("1")) {
            intent.setClass(mContext, ReplenishmentSimpleCarryOrdersActivity.class);
        } else {
            // In normal mode, earlier order details and the previous order ID are forwarded only
            // when this screen received them.
            if (mGoodsList != null) {
                bundle.putParcelableArrayList("ReplenishmentOrderDetails", (ArrayList<? extends Parcelable>) mGoodsList);
                intent.putExtras(bundle);
                intent.putExtra("last_ReplenishmentOrder_ID", lastTradeIds);
            }
            intent.setClass(mContext, ReplenishmentCarryOrdersActivity.class);
        }

        // Attaches the bundle in both modes. In the normal path with mGoodsList this repeats the
        // earlier call, and putExtras merges the same keys again.
        intent.putExtras(bundle);
        startActivity(intent);
        // Closing here keeps back navigation from the carry screen from returning to this list.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event closes the screen. Repeats from a held key and other keys go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
