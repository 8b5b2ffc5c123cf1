/*
 * Shows the goods that lack stock for one order, named by the "order_no" extra, in a single list
 * with no paging. onCreate reads the extras and builds the list with both pull-to-refresh and
 * load-more turned off. It then calls getOrderDetail once. A successful reply replaces the rows
 * shown. An expired login goes through LoginOutUtil.logout, whose message 100 back to mHandler
 * sends the same request again.
 */
package com.df.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.LackOrderGoodsAdapter;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.util.CustomToast;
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

/**
 * 按单缺货统计详情
 */
public class LackOrderDetailActivity extends BaseActivity {
    private Activity mContext;
    private String mOrderId = "";
    /**
     * Order number taken from the "order_no" extra; it is sent as TradeNO and shown in the header
     * row.
     */
    private String mOrderno = "";

    private XListView lv_goods;  //按单统计
    private LackOrderGoodsAdapter mGoodsInstockAdapter;   //缺货适配器

    private TextView tv_OrderNO;  // 单号


    private List<LackTradeBean.GoodslistBean> mGoodsList = new ArrayList<>(); //商品列表

    private String picurl;  //图片url
    private String goods_name;  //商品名称
    private String picname;

    /**
     * 100 is the code passed to LoginOutUtil.logout when the login has expired; receiving it on
     * the main thread runs getOrderDetail again with the same order number.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getOrderDetail();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lack_order_detail);

        mContext = LackOrderDetailActivity.this;
        mOrderId = getIntent().getStringExtra("order_id");
        mOrderno = getIntent().getStringExtra("order_no");

        initView();
        initTitle();
        getOrderDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getOrderDetail() {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.traderemarklist.detail");
        // The lookup is scoped by the order number and by the warehouse id saved under
        // "warehouseid", which is sent as "0" when none is stored.
        map.put("TradeNO", mOrderno);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                int error_code = response.optInt("error_code");
                if (error_code == -2) {//登录过期
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) { // 成功获取数据
                    String goodslist = response.optString("goodslist");
                    // The parsed rows become the new backing list and are handed to the adapter;
                    // an empty or missing goodslist leaves the rows already shown in place.
                    if (!TextUtils.isEmpty(goodslist)) {  // 有数据
                        List<LackTradeBean.GoodslistBean> list = JSONArray.parseArray(goodslist, LackTradeBean.GoodslistBean.class);
                        mGoodsList = list;
                        mGoodsInstockAdapter.setList(mGoodsList);
                    }

                } else { // 显示错误信息
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            // Failures defer to the base handler and a message is shown to the user.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CustomToast.showToast(mContext, "获取详情失败，请检查网络后重试");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                CustomToast.showToast(mContext, "获取详情失败，请检查网络后重试");
            }

        });
    }

    private void initView() {


        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        // The header row is shown with the order number, whereas the per-goods screen hides it.
        tv_OrderNO.setText("单号：" + mOrderno);
        lv_goods = (XListView) findViewById(R.id.lv_goods);
        mGoodsInstockAdapter = new LackOrderGoodsAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);
        // Both pull gestures are off, so the only requests are the one from onCreate and the
        // retries after a re-login.
        lv_goods.setPullLoadEnable(false);
        lv_goods.setPullRefreshEnable(false);
        mGoodsInstockAdapter.setItemPicClick(new LackOrderGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                //当前商品的图片
                picurl = mGoodsList.get(position).getPicurl();
                if (!TextUtils.isEmpty(picurl)) {
                    goods_name = mGoodsList.get(position).getGoodsname();
                    showPicDialog(picurl, goods_name, 2);
                }
            }
        });
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.top_title)).setText("按单缺货详情");
        findViewById(R.id.top_btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Records this statistics mode under "Last_Lack_Statistics", the same key the per-goods
        // screen writes, so the stored value names whichever screen was destroyed last.
        PreferenceUtils.setPrefString(mContext,"Last_Lack_Statistics","按单缺货统计");
    }
}
