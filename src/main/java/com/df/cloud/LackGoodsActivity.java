/*
 * Shows the out-of-stock statistics grouped by goods as a paged, pull-to-refresh list, fetched
 * from the server address saved in preferences. onCreate builds the list and the title bar, then
 * calls getLackGoodsList for page 1. Pulling down resets mPageNum to 1, and pulling up asks for
 * the next page; both go through the same request method. The reply either replaces mGoodsList
 * (page 1) or is appended to it, and mPageNum advances only after a non-empty page arrives. The
 * title bar's overflow popup switches to the per-order statistics screen, and onDestroy records
 * which statistics screen was last left.
 */
package com.df.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.LackOrderGoodsAdapter;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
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
 * 按货缺货统计
 *
 */
public class LackGoodsActivity extends BaseActivity implements View.OnClickListener {

    private Activity mContext;

    private XListView lv_goods;  //按货统计
    private LackOrderGoodsAdapter mGoodsInstockAdapter;   //缺货适配器

    private TextView tv_OrderNO;  // 单号
    private TextView tv_right;   //最右边"..."
    // 菜单弹出框
    private PopupWindow mPopupWindow;

    /**
     * Number of rows asked for per request; a page that returns this many rows or more is taken to
     * mean more rows may follow.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * 1-based page index sent as Page_No; it names the next page to fetch, not the last one shown.
     */
    private int mPageNum = 1;
    private boolean mIsRefreshing;//上啦下拉刷新中

    private List<LackTradeBean.GoodslistBean> mGoodsList = new ArrayList<>(); //商品列表

    private String picurl;  //图片url
    private String goods_name;  //商品名称
    private String picname;

    /**
     * Runs on the main thread; 100 is the code handed to LoginOutUtil.logout when the login has
     * expired, and receiving it sends the list query again for the current mPageNum.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getLackGoodsList();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lack_order_detail);

        mContext = LackGoodsActivity.this;

        initView();
        initTitle();
        getLackGoodsList();
        Util.setModuleUseNum("缺货统计");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 获取缺货商品列表
     */
    private void getLackGoodsList() {
        // Starts from the shared base parameters and adds the query method and the paging values;
        // the server address comes from the "address" preference and is empty if none was saved.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.traderemark.query");
        map.put("Page_No", mPageNum + "");
        map.put("Page_Size", PAGE_SIZE + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (mPageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
                // Both spinners are stopped before the error code is checked, so whatever the
                // result, the list does not stay in a loading state.
                lv_goods.stopLoadMore();
                lv_goods.stopRefresh();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {//登录过期
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) { // 成功获取数据
                    String goodslist = response.optString("goodslist");
                    if (!TextUtils.isEmpty(goodslist)) {  // 有数据
                        List<LackTradeBean.GoodslistBean> list = JSONArray.parseArray(goodslist, LackTradeBean.GoodslistBean.class);
                        // Page 1 swaps in the parsed list as the new backing list and hands it to
                        // the adapter, so a refresh drops every row from earlier pages; later
                        // pages append to that same list object.
                        if (mPageNum == 1) {
                            // 首页数据
                            mGoodsList = list;
                            mGoodsInstockAdapter.setList(mGoodsList);
                        } else {
                            // 加载数据
                            mGoodsList.addAll(list);
                        }
                        mGoodsInstockAdapter.notifyDataSetChanged();

                        // For example, with PAGE_SIZE 50, a page of 50 rows keeps pull-up enabled,
                        // while a page of 37 rows turns it off.
                        if (list.size() >= PAGE_SIZE) {
                            // 说明可能还有更多数据
                            lv_goods.setPullLoadEnable(true);
                        } else {
                            // 说明一定没有更多数据了
                            lv_goods.setPullLoadEnable(false);
                        }

                        // Advanced only here, so an error code or an empty page leaves mPageNum
                        // unchanged for the next pull.
                        mPageNum++;
                    } else {
                        // 已加载完全部数据
                        if (mPageNum == 1) {
                            mGoodsList = new ArrayList<>();
                            mGoodsInstockAdapter.setList(mGoodsList);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                        }
                        lv_goods.setPullLoadEnable(false);
                        CustomToast.showToast(mContext, "已加载全部");
                        speak(2);
                    }

                } else { // 显示错误信息
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                lv_goods.stopLoadMore();
                lv_goods.stopRefresh();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                lv_goods.stopLoadMore();
                lv_goods.stopRefresh();
            }

        });
    }

    private void initView() {
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_OrderNO.setVisibility(View.GONE);
        lv_goods = (XListView) findViewById(R.id.lv_goods);
        // The adapter starts with the same list object held in mGoodsList; a page-1 reply replaces
        // that list, which is why setList is called there.
        mGoodsInstockAdapter = new LackOrderGoodsAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);
        lv_goods.setPullLoadEnable(false);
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

        lv_goods.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting the page makes the next successful reply replace the whole list
                // instead of appending to it.
                mPageNum = 1;
                getLackGoodsList();
            }

            @Override
            public void onLoadMore() {
                getLackGoodsList();
            }

        });
        // Returning true consumes the touch, so scrolling is blocked while mIsRefreshing is set;
        // returning false lets the list handle the touch normally.
        lv_goods.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //禁止上啦下拉刷新中滑动listview
                return mIsRefreshing;
            }
        });

    }

    private void initTitle() {
        ((TextView) findViewById(R.id.top_title)).setText("按货缺货统计");
        findViewById(R.id.top_btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("• • •");
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
    }

    /**
     * 弹出更多菜单
     */
    private void popUpMyOverflow() {
        // The top edge of the visible display frame plus the button height places the popup just
        // below the title bar's right button.
        Rect frame = new Rect();
        LackGoodsActivity.this.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        int xOffset = 0;
        int yOffset = frame.top + tv_right.getHeight();

        // Built once on first use and reused after that; the ll_sort row is relabelled to switch
        // to per-order statistics, and the other menu rows are hidden.
        if (mPopupWindow == null) {
            View contentView = getLayoutInflater().inflate(
                    R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(contentView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, true);
            // A background drawable is set so that, with outside touches enabled, a tap outside
            // the popup dismisses it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            contentView.findViewById(R.id.ll_sort).setOnClickListener(this);
            contentView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            contentView.findViewById(R.id.ll_picking_car).setVisibility(View.GONE);
            contentView.findViewById(R.id.tv_line).setVisibility(View.GONE);
            ((TextView)contentView.findViewById(R.id.tv_sort)).setText("按单统计");
        }
        mPopupWindow.showAtLocation(tv_right, Gravity.RIGHT | Gravity.TOP,
                xOffset, yOffset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sort://按单统计
                // The popup is dismissed before finish so its window does not stay open while this
                // activity closes; finishing means the per-order screen replaces this one rather
                // than stacking on top of it.
                startActivity(new Intent(mContext,LackStatisticsByOrderActivity.class));
                mPopupWindow.dismiss();
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stores this screen's title under "Last_Lack_Statistics"; the per-order detail screen
        // writes its own label under the same key, so the value reflects whichever of the two was
        // destroyed last.
        PreferenceUtils.setPrefString(mContext,"Last_Lack_Statistics","按货缺货统计");
    }
}
