/*
 * Shows the shelves of the current warehouse with their goods counts in a three-column grid, lets
 * the user toggle shelves, and returns the selected ones to the caller. getHWInfo posts the query
 * with orderType as the sort key and replaces the goods list. onItemClick flips an item's
 * selectFlag and background. btn_sure packs the flagged items into a Parcelable list under
 * "waveAllocations" and finishes with RESULT_OK. The sort popup from popUpMyOverflow sets
 * orderType and fetches again; on error code -2, mHandler repeats the fetch on message 100.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.WaveAlloRecyclerAdapter;
import com.df.cloud.bean.WaveStorageGoods;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WaveAllocationMapActivity extends BaseActivity implements WaveAlloRecyclerAdapter.OnItemClickLitener, View.OnClickListener {

    private ProgressDialog mPD_dialog;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private Button btn_sure;
    private List<WaveStorageGoods> goods = new ArrayList<>();
    private WaveAlloRecyclerAdapter mAdapter;
    private TextView tv_orderby_type;
    private LinearLayout ll_goods_position_panel;
    private TextView top_title;
    private PopupWindow mPopupWindow;

    /**
     * Sent as the "ID" parameter. Per the labels set in onClick, "0" is the default order, "1" is
     * by shelf name and "2" is by pending quantity.
     */
    private String orderType = "0";

    /**
     * Main-thread handler given to LoginOutUtil with code 100; receiving 100 repeats getHWInfo.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getHWInfo();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allocation_map);
        mContext = this;
        initView();
        initTitle();
        getHWInfo();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        TextView left = (TextView) findViewById(R.id.top_btn_left);
        TextView right = (TextView) findViewById(R.id.top_btn_right);
        top_title = (TextView) findViewById(R.id.top_title);

        right.setVisibility(View.GONE);
        top_title.setText("引用配货热度图");
        right.setText("全选");
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WaveAllocationMapActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        tv_orderby_type = (TextView) findViewById(R.id.tv_orderby_type);
        mRecyclerView = (RecyclerView) findViewById(R.id.rel_recyclerview);
        btn_sure = (Button) findViewById(R.id.btn_sure);

        // Three shelves per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter starts with the empty list and is attached to the RecyclerView only after
        // the first non-empty response.
        mAdapter = new WaveAlloRecyclerAdapter(goods, mContext);

        /*
         * 排序
         */
        tv_orderby_type.setOnClickListener(this);
        mAdapter.setOnItemClickLitener(this);
        btn_sure.setOnClickListener(this);

        ll_goods_position_panel = (LinearLayout) findViewById(R.id.ll_goods_position_panel);
        ll_goods_position_panel.setClickable(true);
        ll_goods_position_panel.setOnClickListener(this);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position indexes goods, which works because getHWInfo hands the same list to the
        // adapter.
        WaveStorageGoods item = goods.get(position);
        if (item.getSelectFlag() == 0) {
            item.setSelectFlag(1);
            // Recolours the clicked view directly instead of notifying the adapter: yellow means
            // selected and gray means not selected.
            view.findViewById(R.id.ll_item_module).setBackgroundColor(getResources().getColor(R.color.yellow));
        } else {
            item.setSelectFlag(0);
            view.findViewById(R.id.ll_item_module).setBackgroundColor(getResources().getColor(R.color.gray));
        }
        goods.set(position, item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sure:
                // Collects flagged shelves in list order; an empty result only shows a toast and
                // keeps the screen open.
                List<WaveStorageGoods> targItems = new ArrayList<>();
                for (WaveStorageGoods item : goods) {
                    if (item.getSelectFlag() == 1) {
                        targItems.add(item);
                    }
                }
                if (targItems.size() < 1) {
                    CustomToast.showToast(mContext, "请先选择货架");
                    return;
                }
                Intent intent = new Intent(mContext, WaveCreatActivity.class);
                Bundle bundle = new Bundle();
                // The cast holds because targItems was created as an ArrayList.
                bundle.putParcelableArrayList("waveAllocations", (ArrayList<WaveStorageGoods>) targItems);
                intent.putExtras(bundle);
                // The intent only carries the bundle back to the caller; WaveCreatActivity is not
                // started from here.
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_goods_position_panel:
                popUpMyOverflow();
                break;
            case R.id.tv_allocation:
                tv_orderby_type.setText("按货架名称排序");
                orderType = "1";
                getHWInfo();
                mPopupWindow.dismiss();
                break;
            case R.id.top_btn_right:
                // Marks every shelf as selected and hands the list to the adapter again so the
                // grid can redraw.
                for (WaveStorageGoods item : goods) {
                    item.setSelectFlag(1);
                }
                mAdapter.setList(goods);
                break;
            case R.id.tv_reset:
                // Each sort option updates the label, sets orderType, fetches again and closes the
                // popup. The fetch replaces goods, so selections on the old items are not carried
                // over.
                tv_orderby_type.setText("按待配货量排序");
                orderType = "2";
                getHWInfo();
                mPopupWindow.dismiss();
                break;
            case R.id.tv_default:
                tv_orderby_type.setText("按默认排序");
                orderType = "0";
                getHWInfo();
                mPopupWindow.dismiss();
                break;
        }
    }


    /*
        获取现有货位的商品接口
         */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getHWInfo() {
        // The dialog is built once and shown again on later fetches.
        if (mPD_dialog == null) {
            mPD_dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        } else {
            mPD_dialog.show();
        }
        HashMap<String, String> params;
        RequestParams paras;
        params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.shelf.goodscount");
        params.put("WareHouse_ID", String.valueOf(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)));
        params.put("positionsname", null);
        params.put("OperationType", "0");
        params.put("ID", orderType);

        paras = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), paras,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                        int errorCode = response.optInt("error_code");
                        //呼叫重新登陆
                        if (errorCode == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                            return;
                        }
                        if (errorCode == 0) {
                            String goodsListJson = response.optString("goods_list");
                            if (!TextUtils.isEmpty(goodsListJson)) {
                                // A null parse result becomes an empty list, so later size checks
                                // and loops are safe to run.
                                goods = JSON.parseArray(goodsListJson, WaveStorageGoods.class);
                                if (goods == null) {
                                    goods = new ArrayList<>();
                                }
                                // Only a non-empty result attaches the adapter and shows the
                                // confirm button. The button is never hidden again after later
                                // empty results.
                                if (goods.size() > 0) {
                                    mRecyclerView.setAdapter(mAdapter);
                                    mAdapter.setList(goods);
                                    btn_sure.setVisibility(View.VISIBLE);
                                } else {
                                    // An empty result still goes to the adapter; if the adapter
                                    // was never attached, nothing is drawn.
                                    mAdapter.setList(goods);
                                }
                            }
                        } else {
                            //失败
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                        speak(2);
                    }
                });
    }

    /**
     * The popup is inflated and its three options are wired to this activity's onClick on the
     * first call only; later calls show the same window again.
     */
    public void popUpMyOverflow() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusHeight = rect.top;
        // Vertical offset from the top: status bar height plus panel height plus 49 and 45.
        // Example: a 50 px status bar and a 60 px panel give 50 + 60 + 49 + 45 = 204.
        int offsetX = statusHeight + ll_goods_position_panel.getHeight() + 49 + 45;
        if (mPopupWindow == null) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.pw_waveallacation, null);
            // The popup is as wide as the panel and takes focus. The background drawable and
            // outside-touch setting below let a tap outside close it.
            mPopupWindow = new PopupWindow(view, ll_goods_position_panel.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // 需要设置一下此参数，点击外边可消失
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            //设置点击窗口外边窗口消失
            mPopupWindow.setOutsideTouchable(true);
            // 进入退出的动画
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mPopupWindow.showAtLocation(ll_goods_position_panel, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offsetX);
            TextView tv_allocation = (TextView) view.findViewById(R.id.tv_allocation);
            TextView tv_reset = (TextView) view.findViewById(R.id.tv_reset);
            TextView tv_default = (TextView) view.findViewById(R.id.tv_default);
            tv_allocation.setOnClickListener(this);
            tv_reset.setOnClickListener(this);
            tv_default.setOnClickListener(this);
        } else {
            mPopupWindow.showAtLocation(ll_goods_position_panel, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offsetX);
        }
    }
}
