/*
 * Shows the goods and positions of one inventory count order, lets the user open a goods picture,
 * and either moves on to counting or closes the order on the server. onCreate reads the order id
 * and number from the intent, builds the title bar and list, then calls getOrderInfo, whose
 * success callback fills the shared fields positions and mOrders and hands the goods to the
 * adapter. startOperation depends on that load having finished, because it only proceeds when
 * positions holds at least one entry. All three server calls post to the address saved in
 * preferences and close their progress dialog before acting on error_code, where 0 means success
 * and -2 is handled separately.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.JZHWAdapter;
import com.df.cloud.bean.Position;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

public class InventoryJZHWActivity extends BaseActivity {

    private Context mContext;
    private TextView tv_list;
    private Button btn_pick;
    private XListView lv_instock_order;
    private ProgressDialog mPD_dialog;

    /**
     * Starts as an empty list and is replaced by each successful load, so the adapter is given the
     * new list through setList rather than seeing changes to this one.
     */
    private List<SingleGoods> mOrders = new ArrayList<SingleGoods>();
    /**
     * Starts empty, so pressing start before any load succeeds only shows the empty-positions
     * toast.
     */
    private List<Position> positions = new ArrayList<Position>();
    private JZHWAdapter mInstockOrderAdapter;

    /**
     * Chooses between replacing the list (1) and appending to it (above 1); the failure callbacks
     * step it back by one so a failed page can be requested again.
     */
    private int mPageNum = 1;// 当前第几页
    private String picname;
    private String goods_name;
    private String picurl;
    private String tradeId, tradeNo;

    /**
     * Runs on the main looper so the reload touches views on the UI thread; it acts only on what
     * 100, the code getOrderInfo passes to LoginOutUtil.logout, and ignores the 200 used by the
     * picture request.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getOrderInfo();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_singlepicking);
        mContext = this;
        tradeId = getIntent().getStringExtra("order_id");
        tradeNo = getIntent().getStringExtra("order_no");
        InitTitle();
        InitView();
        tv_list.setText("盘点单号：" + tradeNo);
        // The first load starts here, after InitView, because the callbacks use the list view,
        // adapter and button that InitView assigns.
        getOrderInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void InitView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        btn_pick = (Button) findViewById(R.id.btn_confirm);
        lv_instock_order = (XListView) findViewById(R.id.lv_order);
        btn_pick.setText("开始盘点");
        // Paging and pull-to-refresh are both off, so the list shows only what one getOrderInfo
        // call returns.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new JZHWAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        //item点击事件
        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        //设置图片点击监听
        mInstockOrderAdapter.setItemPicClick(new JZHWAdapter.ItemPicClick() {

            @Override
            public void setItemPicClick(int i) {
                // The index comes from the adapter's own list, which is the list last passed to
                // setList and not necessarily the mOrders field.
                picname = mInstockOrderAdapter.getList().get(i).getPicname();
                goods_name = mInstockOrderAdapter.getList().get(i).getGoods_name();
                picurl = mInstockOrderAdapter.getList().get(i).getPicurl();
                getGoodspic();
            }
        });
        //开始盘点
        btn_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOperation();
            }
        });
    }

    //显示图片的Dialog
    protected void showPicDialog(String goods_sn) {
        // Forwards the server's answer with mode 1 and the goods name saved by the picture click;
        // a picture that already has a URL uses mode 2 in getGoodspic instead.
        super.showPicDialog(goods_sn, goods_name, 1);
    }

    /**
     * 通过图片编号获取图片信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A goods item that already carries a URL is shown at once; only items without one trigger
        // a server lookup by picture name.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
        } else {
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            //请求集合
            HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
            params.put("method", "wdgj.pda.picture.query");
            params.put("picname", picname);
            // The logged-in name from preferences decides the flag: "sample_user" sends 2 and
            // every other name sends 1.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_user")) {
                params.put("picflag", "2");
            } else {
                params.put("picflag", "1");
            }
            //声明RequestParams
            RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
            //发起post请求
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.json(response.toString());
                    // A response can arrive after the screen has closed, so the dialog is only
                    // cancelled while the activity is alive.
                    if (!isDestroyed()) {
                        if (dialog != null && dialog.isShowing())
                            dialog.cancel();
                    }
                    int errorCode = response.optInt("error_code");
                    if (errorCode == -2) {
                        // Uses message code 200, which mHandler ignores, so a picture request is
                        // not retried after this path.
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (errorCode == 0) {
                        String info = response.optString("error_info");
                        speak(0);
                        showPicDialog(info);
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
                        if (dialog != null && dialog.isShowing())
                            dialog.cancel();
                    }
                    speak(2);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (!isDestroyed()) {
                        if (dialog != null && dialog.isShowing())
                            dialog.cancel();
                    }
                    speak(2);
                }
            });
        }
    }

    //开始盘点
    private void startOperation() {
        // positions is reassigned from the parse result in getOrderInfo, so it is checked for null
        // as well as for being empty.
        if (positions != null && positions.size() >= 1) {
            Intent intent = new Intent(mContext, InventoryJZHWGoodsActivity.class);
            intent.putExtra("order_no", tradeNo);
            intent.putExtra("order_id", tradeId);
            Bundle bundle = new Bundle();
            // Passes the parsed positions to the counting screen; Position objects must be
            // Parcelable for the bundle to carry them.
            bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) positions);
            intent.putExtras(bundle);
            startActivity(intent);
            // Closing this screen means that going back from the counting screen does not return
            // to this list.
            finish();


        } else {
            CustomToast.showToast(mContext, "货位数据为空");
        }

    }

    /**
     * 获取订单详情信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // The dialog is kept in a field, not a local, because both this load and
        // hwInventoryConfirm cancel it from their callbacks.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        //请求集合
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.pdpositions.detail");
        params.put("inventory_id", tradeId);
        // The warehouse id is stored as an int preference and sent as text, with 0 when none is
        // saved.
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        //声明RequestParams
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        //发起post请求
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Stops the list's load-more indicator.
                lv_instock_order.stopLoadMore();
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing())
                        mPD_dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    //本地时间与服务器时间不一致
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 0) {
                    String goods_list = response.optString("goods_list");
                    String position = response.optString("positions");
                    // Positions and goods are parsed separately from the two string fields, so
                    // positions is set even when the goods list turns out empty.
                    positions = JSONArray.parseArray(position, Position.class);
                    mOrders = JSONArray.parseArray(goods_list, SingleGoods.class);
                    // Both the start button and the order label depend on goods being present;
                    // with no goods the button is hidden and a "no data" toast is shown.
                    if (mOrders != null && mOrders.size() > 0) {
                        btn_pick.setVisibility(View.VISIBLE);
                        tv_list.setVisibility(View.VISIBLE);
                        tv_list.setText("盘点单号：" + tradeNo);
                        // With mPageNum at 1 the adapter list is replaced; a value above 1 would
                        // add the goods after the ones already shown.
                        if (mPageNum == 1) {
                            mInstockOrderAdapter.setList(mOrders);
                        } else if (mPageNum > 1) {
                            mInstockOrderAdapter.addAll(mOrders);
                        }

                    } else {
                        btn_pick.setVisibility(View.GONE);
                        CustomToast.showToast(mContext, "没有数据");

                    }

                } else {
                    speak(2);
                    btn_pick.setVisibility(View.GONE);
                    lv_instock_order.setPullLoadEnable(false);
                    // On a server-reported error for the first page, the list is cleared so goods
                    // from an earlier load are not shown.
                    if (mPageNum == 1 && mInstockOrderAdapter != null) {
                        mOrders = new ArrayList<>();
                        mInstockOrderAdapter.setList(mOrders);
                    }
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing())
                        mPD_dialog.cancel();
                }
                speak(2);
                btn_pick.setVisibility(View.GONE);
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                // Undoes the page step on transport failure; with mPageNum at 1 it stays 1, so the
                // next load still replaces the list.
                if (mPageNum > 1) mPageNum--;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing())
                        mPD_dialog.cancel();
                }
                speak(2);
                btn_pick.setVisibility(View.GONE);
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                if (mPageNum > 1) mPageNum--;
            }
        });
    }

    //存储
    private void save() {
        DataSupport.saveAll(mOrders);
        for (int i = 0; i < mOrders.size(); i++) {
            SingleGoods singleGoods = mOrders.get(i);
            singleGoods.setSingle_no(tradeNo);
            singleGoods.save();
        }
    }

    //查询本地保存的所有单号
    private List<String> getAllOrderid() {
        List<String> ids = new ArrayList<>();
        try {
            Cursor cursor = Connector.getDatabase().rawQuery(
                    "select single_no from singlegoods", null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("single_no")));
            }
            cursor.close();
        } catch (SQLException e) {
        }
        return ids;
    }

    //初始化title
    private void InitTitle() {
        TextView mTVleft = (TextView) findViewById(R.id.top_btn_left);
        mTVleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView mTvTitle = (TextView) findViewById(R.id.top_title);
        mTvTitle.setText("盘点明细");
        TextView mTVright = (TextView) findViewById(R.id.top_btn_right);
        mTVright.setText("结束盘点");
        mTVright.setVisibility(View.VISIBLE);
        mTVright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFinishInventoryDialog();
            }
        });
    }

    //结束盘点
    private void showFinishInventoryDialog() {
        // The message warns that the order status is set to completed at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该操作将直接把盘点单状态改为已完成，确认结束盘点单？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hwInventoryConfirm();
            }
        });

        // Cancelling both closes the dialog and leaves this screen; it does not return to the
        // list.
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press finishes the screen; the event is still passed
        // to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void hwInventoryConfirm() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.pdpositions.confirm");
        params.put("inventory_id", tradeId);
        params.put("OperationType", "1");
        //声明RequestParams
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        //发起post请求
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing())
                        mPD_dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                // Unlike the detail load, error_code -2 here only shows a toast about the local
                // time not matching the server time; no logout or retry follows.
                if (errorCode == -2) {
                    CustomToast.showToast(mContext, "本地时间与服务器时间不一致");
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "已结束盘点单");
                    finish();
                } else {
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                }
            }

            // Transport failures only close the progress dialog, leaving the screen open so the
            // user can try again from the title button.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing())
                        mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing())
                        mPD_dialog.cancel();
                }
            }
        });
    }
}
