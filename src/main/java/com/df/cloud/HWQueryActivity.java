/*
 * Runs a warehouse storage-position lookup screen. A barcode that is scanned, typed or returned
 * from another screen is kept in mBarcode and sent to the server as a position name. The returned
 * goods fill the list, and the first good sets the warehouse, status and type panel. The same
 * mBarcode then keys every follow-up request: releasing the whole position or chosen goods, saving
 * one good's lower and upper capacity, and fetching a good's picture. Every request is posted to
 * the address saved in preferences and branches on error_code: -2 goes to LoginOutUtil.logout, 0
 * updates the screen, and anything else toasts error_info.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HWGoodsAdapter;
import com.df.cloud.adapter.HwListAdapter;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.model.Goods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.widget.SwipeMenuLayout;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 货位查询界面
 */
public class HWQueryActivity extends BaseActivity {

    private TextView tv_releaseHW, tv_list;//标题栏释放货位按钮和中部文字
    /**
     * Starts empty so that the first scan counts as new; each later scan is compared with it to
     * choose sound_type.
     */
    private String mLastBarCode="";//上一次输入的条码
    private ScanEditText et_barcode;//条形码输入框
    private ImageView iv_camera;//拍照图标
    private LinearLayout ll_goods_position_panel;//显示条码信息的父布局
    private TextView tv_warehouse_name;//所属仓库
    private TextView tv_goods_curstatus;//货位状态
    private TextView tv_goods_goodstype;//货位类型
    /**
     * Keeps the last queried barcode after the input box is cleared, because the release, capacity
     * and position-list steps all send it or match against it.
     */
    private String mBarcode;//当前扫描或输入的条码
    private ListView lv_hw_goods;//货位上的商品列表视图
    private List<Goods> mGoodsList = new ArrayList<>();//货位上的商品集合
    private HWGoodsAdapter adapter;//货位上的商品适配器
    /**
     * Set true only by the title release button, and reset to false whenever the list holds more
     * than one good. A one-good position is therefore released outright only on a direct button
     * press, not during the chained releases started from ReleaseHW.
     */
    private boolean firstFlag = false;//是否为第一次清空货位占用的判断标识
    /**
     * Shared by getGoodsPosition and ReleaseHW. getGoodspic and setGoodsCapacity use their own
     * local dialogs, which onDestroy does not reach.
     */
    private ProgressDialog dialog;//用来控制所有网络访问后的进度对话框dialog
    //接收子线程Message的Handler
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 100 is handled, and it reruns the position query. getGoodsPosition and
            // ReleaseHW pass 100 to LoginOutUtil.logout, while the picture and capacity requests
            // pass 200, for which this handler has no branch.
            if (msg.what == 100) {
                getGoodsPosition();
            }
        }
    };
    /**
     * 0 for a first or repeated barcode and 1 for a changed one. It is passed to speak after a
     * successful query that returns goods, while error paths use 2.
     */
    private int sound_type;//声音类型
    private String goods_name, picurl, picname;
    /**
     * Replaced by a fresh parse on each position-list click. The dialog adapter receives the new
     * list through setList, not the list it was built with.
     */
    private List<PositionInfo> hwList = new ArrayList<>();
    private Dialog hwDialog;
    private HwListAdapter hwListAdapter;
    private EditText et_down_count, et_up_count;//下限和上限
    /**
     * Working values for the capacity dialog's stepper buttons, seeded from the stored capacities
     * of the current position.
     */
    private Double downStock, upStock;
    /**
     * Grouping is turned off in showSetDialog so that 1234 shows as 1234 and not 1,234.
     * Double.parseDouble could not read the grouped form back on confirm.
     */
    private NumberFormat nf;
    private LinearLayout ll_swipe_background;//左滑图标父布局
    private LinearLayout ll_know_click;//知道了按钮
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_query);
        // Must be set before initView, which builds both adapters with mContext.
        mContext = this;
        initView();//访问控件
        initTitle();//初始化标题
        Util.setModuleUseNum(getResources().getString(R.string.query_good_location));
    }

    /**
     * 访问控件
     */
    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        ll_goods_position_panel = (LinearLayout) findViewById(R.id.ll_goods_position_panel);
        tv_warehouse_name = (TextView) findViewById(R.id.tv_warehouse_name);
        tv_goods_curstatus = (TextView) findViewById(R.id.tv_goods_curstatus);
        tv_goods_goodstype = (TextView) findViewById(R.id.tv_goods_goodstype);
        ll_swipe_background = (LinearLayout) findViewById(R.id.ll_swipe_background);
        ll_know_click = (LinearLayout) findViewById(R.id.ll_know_click);
        lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);//货位商品列表

        //商品列表适配器并设置
        adapter = new HWGoodsAdapter(mContext, mGoodsList);
        lv_hw_goods.setAdapter(adapter);

        // Built once with the initial empty hwList. showHwListDialog later swaps its data through
        // setList.
        hwListAdapter = new HwListAdapter(mContext, hwList);

        //监听扫描输入框的回车事件，请求条码数据，并设置音效条件
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // The filtered barcode, not the raw text, becomes mBarcode and is compared with
                // mLastBarCode.
                mBarcode = et_barcode.getText().toString();
                mBarcode = Util.getFiltrationBarcode(mBarcode);
                //与上次输入的条码比较设置声音类型：上次为空或相同为0，不同为1
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    mLastBarCode = mBarcode;
                    sound_type = 1;
                }
                //不为空才请求数据
                if (!TextUtils.isEmpty(mBarcode)) {
                    getGoodsPosition();
                }
                return false;
            }
        });
        //点击摄像头图标后按输入框内容查询，同上
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the raw text without getFiltrationBarcode, then applies the same sound rule
                // as a scan.
                mBarcode = et_barcode.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    mLastBarCode = mBarcode;
                    sound_type = 1;
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    getGoodsPosition();
                }
            }
        });

        //货位商品列表点击切换选中与未选中状态及背景
        adapter.setItemClick(new HWGoodsAdapter.ItemClick() {
            @Override
            public void setItemClick(final View item, int position) {
                // Selection is kept on the Goods object as selectFlag 0 or 1, and getReleaseHP
                // later reads it. The row view is restyled directly here rather than through the
                // adapter.
                Goods goods = adapter.getList().get(position);
                final ImageView iv_choose = (ImageView) item.findViewById(R.id.iv_choose);
                final LinearLayout ll_item = (LinearLayout) item.findViewById(R.id.ll_item);
                //如果这条没被点击，显示选中，并设置选中状态背景，再设置为已点击；反之，隐藏选中，恢复背景，再设置为未点击
                if (goods.getSelectFlag() == 0) {
                    iv_choose.setVisibility(View.VISIBLE);
                    // Blocked-up goods keep a yellow look whether selected or not, so that flag
                    // stays visible.
                    if (goods.getBblockup()) {
                        ll_item.setBackground(getResources().getDrawable(R.drawable.blue_yellow_stroke));
                    } else {
                        ll_item.setBackground(getResources().getDrawable(R.drawable.blue_stroke));
                    }
                    goods.setSelectFlag(1);
                } else {
                    iv_choose.setVisibility(View.GONE);
                    if (goods.getBblockup()) {
                        ll_item.setBackgroundColor(getResources().getColor(R.color.yellow));
                    } else {
                        ll_item.setBackground(getResources().getDrawable(R.color.white));
                    }
                    goods.setSelectFlag(0);
                }
            }
        });

        //商品货位信息查询
        adapter.setOnItemHwClick(new HWGoodsAdapter.ItemHwClick() {
            @Override
            public void setOnHwClick(int position) {
                // Each good carries its positions as a JSON string. Parsing it replaces hwList
                // before the dialog shows it.
                hwList = JSONArray.parseArray(mGoodsList.get(position).getPositionlist(), PositionInfo.class);
                showHwListDialog(hwList);
            }
        });

        //查看图片处理
        adapter.setItemPicClick(new HWGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The picture name, URL and goods name are copied into fields because getGoodspic
                // takes no arguments and reads them from there.
                Goods goods = adapter.getList().get(position);
                picname = goods.getPicname();
                picurl = goods.getPicurl();
                goods_name = goods.getGoods_name();
                getGoodspic();
            }
        });

        //库存设置
        adapter.setItemSetClick(new HWGoodsAdapter.ItemStockSetClick() {
            @Override
            public void setItemSetClick(Goods goods, SwipeMenuLayout swipeLayout) {
                // The swipe layout is passed along so the dialog can close that row's swipe menu
                // on confirm or cancel.
                showSetDialog(goods, swipeLayout);
            }
        });

        //知道了按钮点击后隐藏蒙层
        ll_know_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_swipe_background.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Opens the capacity dialog for one good at the current position. It pre-fills the lower
     * (warningcapacity) and upper (maxcapacity) limits from that good's entry for mBarcode and
     * lets the user step or type them. On confirm it checks the input and hands the typed text to
     * setGoodsCapacity.
     */
    private void showSetDialog(final Goods goods, final SwipeMenuLayout layout) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_hw_goods_stock_set);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the two count fields
        // inside this dialog window.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_down_add = (TextView) window.findViewById(R.id.tv_down_add);
        TextView tv_down_minus = (TextView) window.findViewById(R.id.tv_down_minus);
        TextView tv_up_add = (TextView) window.findViewById(R.id.tv_up_add);
        TextView tv_up_minus = (TextView) window.findViewById(R.id.tv_up_minus);
        et_down_count = (EditText) window.findViewById(R.id.et_down_count);
        et_up_count = (EditText) window.findViewById(R.id.et_up_count);

        //获取当前货位信息
        List<PositionInfo> hwList = JSONArray.parseArray(goods.getPositionlist(), PositionInfo.class);
        // Both stay null until an entry matches. The name match ignores case, and if several
        // entries match, the last one wins.
        String warningcapacity = null;
        String maxcapacity = null;
        // A null parse result leaves both limits null, which the checks below turn into 0.
        if (hwList != null) {
            for (PositionInfo info : hwList) {
                if (info.getPosition_name().equalsIgnoreCase(mBarcode)) {
                    warningcapacity = info.getWarningcapacity();
                    maxcapacity = info.getMaxcapacity();
                }
            }
        }
        nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);

        //如果原库容下限与上限为空设为0
        if (TextUtils.isEmpty(warningcapacity)) {
            downStock = 0.0;
        } else {
            // Stored capacities are read as plain numbers; for example, "20" becomes 20.0.
            downStock = Double.parseDouble(warningcapacity);
        }
        if (TextUtils.isEmpty(maxcapacity)) {
            upStock = 0.0;
        } else {
            upStock = Double.parseDouble(maxcapacity);
        }
        // nf.format(20.0) yields 20, so a whole-number limit shows without a decimal part.
        et_down_count.setText(Util.removeZero(nf.format(downStock)));
        et_up_count.setText(Util.removeZero(nf.format(upStock)));

        //下限加
        tv_down_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps by exactly 1 from the value held in downStock, not from text typed into
                // et_down_count. Typing 7 and then pressing plus on a stored 3 shows 4.
                downStock = ++downStock;
                et_down_count.setText(Util.removeZero(nf.format(downStock)));
            }
        });
        //下限减
        tv_down_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at zero: from 1, one press gives 0, and further presses do nothing.
                if (downStock <= 0) {
                    return;
                }
                downStock = --downStock;
                et_down_count.setText(Util.removeZero(nf.format(downStock)));
            }
        });
        //上限加
        tv_up_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upStock = ++upStock;
                et_up_count.setText(Util.removeZero(nf.format(upStock)));
            }
        });
        //上限减
        tv_up_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same floor as the lower limit: the upper limit is never stepped down from 0 or
                // below.
                if (upStock <= 0) {
                    return;
                }
                upStock = --upStock;
                et_up_count.setText(Util.removeZero(nf.format(upStock)));
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty and parse as numbers. Otherwise a toast and the
                // error sound end the click, and the dialog stays open.
                if (!TextUtils.isEmpty(et_down_count.getText().toString())
                        && !TextUtils.isEmpty(et_up_count.getText().toString())) {
                    try {
                        downStock = Double.parseDouble(et_down_count.getText().toString());
                        upStock = Double.parseDouble(et_up_count.getText().toString());
                    } catch (NumberFormatException e) {
                        CustomToast.showToast(mContext, "请设置库容数量！");
                        speak(2);
                        return;
                    }
                } else {
                    CustomToast.showToast(mContext, "请设置库容数量！");
                    speak(2);
                    return;
                }
                //判断上限和下限大小
                if (downStock > upStock) {
                    CustomToast.showToast(mContext, "库容下限不能大于上限！");
                    speak(2);
                    return;
                }
                // The dialog closes right after the request is posted, without waiting for the
                // server. The outcome shows later as a toast and a refreshed list.
                setGoodsCapacity(goods, et_down_count.getText().toString(), et_up_count.getText().toString());

                layout.smoothClose();
                Util.hideInput(mContext, et_down_count);
                dlg.cancel();
            }
        });
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also closes the swipe row and hides the keyboard, so the row is not left
                // open.
                layout.smoothClose();
                Util.hideInput(mContext, et_down_count);
                dlg.cancel();
            }
        });
    }

    /**
     * 显示请求到的货位列表弹框
     */
    private void showHwListDialog(List<PositionInfo> hwList) {
        // The dialog, its list view and its header labels are built only once. Later calls only
        // swap the adapter's data and show the same dialog again.
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_order_collecting, null);//获取视图对象
            builder.setView(view);
            final XListView lv_collecting = (XListView) view.findViewById(R.id.lv_collecting);
            TextView tv_hw = (TextView) view.findViewById(R.id.tv_hw);
            TextView tv_hw_type = (TextView) view.findViewById(R.id.tv_hw_type);
            TextView tv_hw_stock = (TextView) view.findViewById(R.id.tv_hw_stock);
            tv_hw.setText("货位名");
            tv_hw_type.setText("货位类型");
            tv_hw_stock.setText("货位库存");
            hwDialog = builder.create();
            lv_collecting.setAdapter(hwListAdapter);
            // Pull-to-load and pull-to-refresh are off because the whole position list is supplied
            // at once.
            lv_collecting.setPullLoadEnable(false);
            lv_collecting.setPullRefreshEnable(false);
        }
        hwListAdapter.setList(hwList);
        hwDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1001 returns a barcode in the barcode extra. Unlike a scan, this path does
        // not update mLastBarCode or sound_type, so the previous sound choice is used again.
        if (RESULT_OK == resultCode && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");//获取条码数据
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            getGoodsPosition();
        }
    }

    /**
     * 请求货位信息条码数据
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        // Activity.isDestroyed, used in the callbacks, needs API 17, as the TargetApi annotation
        // declares. The box is cleared first while mBarcode keeps the value to send.
        et_barcode.setText("");//清空还在获取数据中的编辑框内容
        // Kept in the shared dialog field so the callbacks and onDestroy can cancel it.
        dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        //根据输入条码查询货位信息
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", mBarcode);
        // The warehouse id comes from preferences and is 0 when none is saved.
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams params = HttpUtil.getMapToRequestParams(map);// 获取接口上传参数RequestParams

        // The server address is read from preferences on every call.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        // The isDestroyed check avoids touching a dialog whose activity has
                        // already finished.
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        // optInt gives 0 when error_code is absent, so a response without it is
                        // handled as a success.
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {//-2 用户凭证无效
                            // Passes mHandler with 100, the one code the handler answers by
                            // rerunning this query.
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code == 0) {// 返回数据无异常，解析数据
                            // The title shows the queried position even when it holds no goods.
                            tv_list.setText("当前货位：" + mBarcode);
                            //清空展示数据
                            clear();
                            // A new empty list is installed before parsing, so a missing or empty
                            // goods_list leaves the list empty and the panel hidden.
                            mGoodsList = new ArrayList<>();
                            adapter.setList(mGoodsList);
                            ll_goods_position_panel.setVisibility(View.GONE);
                            // 解析 data 获取扫描对应数据
                            String goodlist_json = response.optString("goods_list");
                            // The adapter and the info panel are filled only when at least one
                            // item is returned; the first item decides the panel's status and
                            // type.
                            if (!TextUtils.isEmpty(goodlist_json)) {
                                mGoodsList = JSONArray.parseArray(goodlist_json, Goods.class);
                                if (mGoodsList != null && mGoodsList.size() > 0) {
                                    // The sound plays only when at least one good comes back; an
                                    // empty position stays silent.
                                    speak(sound_type);
                                    Goods goods = mGoodsList.get(0);
                                    ll_goods_position_panel.setVisibility(View.VISIBLE);
                                    initGoodsView(goods);//根据商品详细信息显示控件信息
                                    adapter.setList(mGoodsList);
                                }
                                //判断是否使用过本模块，首次使用显示蒙层，否则隐藏蒙层
                                if (PreferenceUtils.getPrefBoolean(mContext, "FIRST_LOGIN", true)) {
                                    ll_swipe_background.setVisibility(View.VISIBLE);
                                    ll_know_click.setVisibility(View.VISIBLE);
                                    PreferenceUtils.setPrefBoolean(mContext, "FIRST_LOGIN", false);
                                } else {
                                    ll_swipe_background.setVisibility(View.GONE);
                                    ll_know_click.setVisibility(View.GONE);
                                }
                            }
                        } else {//非0为有误
                            // On a server error the list and panel are reset too, so goods from an
                            // earlier position do not stay on screen.
                            mGoodsList = new ArrayList<>();
                            adapter.setList(mGoodsList);
                            ll_goods_position_panel.setVisibility(View.GONE);
                            speak(2);
                            // 解析 data 获取错误信息内容
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                            clear();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // A network or parse failure only closes the dialog and plays the error
                        // sound; the list from the previous query stays.
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }

                    // This overload receives failures that arrive with a JSON body and handles
                    // them the same way.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }
                });
    }

    /**
     * 查看商品图片，已有图片地址直接显示，否则请求图片
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A good that already has a URL is shown at once in mode 2 with no request. Mode 1 is used
        // for URLs fetched from the server.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        // A local dialog, so onDestroy does not cancel it.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // picflag depends only on whether the saved login name equals sampleuser.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }

        RequestParams params = HttpUtil.getMapToRequestParams(map);// 获取接口上传参数RequestParams

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {//-2 用户凭证无效
                            // mHandler has no branch for 200, so this logout call leads to no
                            // rerun of the picture request.
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                        } else if (error_code == 0) {// 返回数据无异常，解析数据
                            // 解析 data 获取扫描对应数据
                            String url = response.optString("error_info");
                            // On success the picture address is read from the error_info field on
                            // the line above.
                            speak(0);
                            showPicDialog(url, goods_name, 1);
                        } else {//非0为有误
                            speak(2);
                            // 解析 data 获取错误信息内容
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }
                });
    }

    /**
     * Posts one good's new lower and upper capacity for the current position, keyed by goods id,
     * spec id and mBarcode. On success it reruns the position query so the list shows the values
     * stored on the server.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setGoodsCapacity(final Goods goods, final String down, final String up) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        //根据商品id和商品规格id更改货位库容
        map.put("method", "wdgj.pda.setpositionwarningstock");
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        // Content is a JSON object serialized from GoodsCapacityBean through its getters, with
        // keys goods_id, spec_id, position_name, warningcapacity and maxcapacity. down and up are
        // the strings exactly as typed.
        map.put("Content", JSONArray.toJSONString(new GoodsCapacityBean(goods.getGoods_id(), goods.getSpec_id(), mBarcode, down, up)));
        RequestParams params = HttpUtil.getMapToRequestParams(map);// 获取接口上传参数RequestParams

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {//-2 用户凭证无效
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                        } else if (error_code == 0) {// 返回数据无异常，解析数据
                            CustomToast.showToast(mContext, "库容设置成功！");
                            // Reloading the position replaces every good in the list with fresh
                            // server data.
                            getGoodsPosition();//重新请求数据显示数据
                            speak(0);
                        } else {//非0为有误
                            speak(2);
                            // 解析 data 获取错误信息内容
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }
                });
    }

    /**
     * Holds the five values sent in the capacity request. Its getters give the JSON serializer the
     * key names.
     */
    private class GoodsCapacityBean {//库容设置的bean类
        private String goods_id;
        private String spec_id;
        private String position_name;
        private String warningcapacity;
        private String maxcapacity;

        public GoodsCapacityBean(String goods_id, String spec_id, String position_name, String warningcapacity, String maxcapacity) {
            this.goods_id = goods_id;
            this.spec_id = spec_id;
            this.position_name = position_name;
            this.warningcapacity = warningcapacity;
            this.maxcapacity = maxcapacity;
        }

        public String getGoods_id() {
            return goods_id;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public String getSpec_id() {
            return spec_id;
        }

        public void setSpec_id(String spec_id) {
            this.spec_id = spec_id;
        }

        public String getPosition_name() {
            return position_name;
        }

        public void setPosition_name(String position_name) {
            this.position_name = position_name;
        }

        public String getWarningcapacity() {
            return warningcapacity;
        }

        public void setWarningcapacity(String warningcapacity) {
            this.warningcapacity = warningcapacity;
        }

        public String getMaxcapacity() {
            return maxcapacity;
        }

        public void setMaxcapacity(String maxcapacity) {
            this.maxcapacity = maxcapacity;
        }
    }

    /**
     * 清空扫描内容编辑框、焦点请求内容编辑框
     */
    private void clear() {
        et_barcode.setText("");
        // Focus returns to the barcode box so the next scan lands there.
        et_barcode.requestFocus();
    }

    /**
     * 根据请求回来的商品信息显示控件内容
     *
     * @param goods 商品信息
     */
    private void initGoodsView(Goods goods) {
        // Only the first returned good is passed in, so the panel reflects that item's warehouse
        // and status.
        tv_warehouse_name.setText(goods.getWarehouse_name());
        int curStatus = goods.getCurstatus();
        String goosType = "";
        if (curStatus == 0) {//状态0为空闲
            goosType = "空闲";
            tv_list.setBackgroundColor(getResources().getColor(R.color.green_24));
            tv_goods_curstatus.setTextColor(getResources().getColor(R.color.green_24));
        } else if (curStatus == 1) {//状态1为拣货货位
            // setReleaseHw only ever shows the button. It is hidden again only in initTitle and
            // after a full release in ReleaseHW.
            setReleaseHw();
            goosType = "拣货货位";
            tv_list.setBackgroundColor(getResources().getColor(R.color.red_DD));
            tv_goods_curstatus.setTextColor(getResources().getColor(R.color.red_DD));
        } else if (curStatus == 2) {//状态2为暂存货位
            setReleaseHw();
            goosType = "暂存货位";
            tv_list.setBackgroundColor(getResources().getColor(R.color.red_DD));
            tv_goods_curstatus.setTextColor(getResources().getColor(R.color.red_DD));
        }
        // Any status but 0 reads as occupied. For codes other than 1 or 2, the type text stays
        // empty and the colors are left as they were.
        tv_goods_curstatus.setText(curStatus == 0 ? "空闲" : "占用");
        tv_goods_goodstype.setText(goosType);
    }

    /**
     * 初始化Title
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        // The right title button is used as the release button and stays hidden until an occupied
        // position is shown.
        tv_releaseHW = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        tv_releaseHW.setText("释放货位");
        tv_releaseHW.setVisibility(View.GONE);
        top_title.setText(R.string.query_good_location);//标题文字
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_releaseHW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks a direct press, so a position holding a single good can be released
                // without selecting that good first.
                firstFlag = true;
                getReleaseHP();
            }
        });
    }

    /**
     * 释放货位请求或清空货位上的选定商品数据
     */
    private void getReleaseHP() {
        //货位上有多件商品时释放选中的商品，只有一件时直接释放货位
        if (adapter.getList().size() > 1) {
            // Clearing firstFlag here means that once chained releases shrink the list to one
            // good, that last good is released only if it is itself selected.
            firstFlag = false;
            boolean select = false;
            // Every selected index is visited and the last one wins, so one good goes per request,
            // and ReleaseHW calls back here for the rest. For example, three goods with 0 and 2
            // selected release 2 first, then 0, and stop with the unselected former item 1 left.
            int whichPosition = 0;
            for (int i = 0; i < adapter.getList().size(); i++) {
                if (adapter.getList().get(i).getSelectFlag() == 1) {
                    select = true;
                    whichPosition = i;
                }
            }
            if (!select) {
                CustomToast.showToast(mContext, "请先选择要释放的货品");
            } else {
                ReleaseHW(adapter.getList().get(whichPosition).getGoods_id(),
                        adapter.getList().get(whichPosition).getSpec_id(), whichPosition);
            }
        } else {
            if (firstFlag) {
                // Null ids make ReleaseHW send only the position name and the warehouse id.
                ReleaseHW(null, null, 0);
            } else if (adapter.getList().get(0).getSelectFlag() == 1) {
                ReleaseHW(null, null, 0);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReleaseHW(String goods_id, String spec_id, final int position) {
        // Uses the shared dialog field, as getGoodsPosition does.
        dialog = DialogUtil.showProgressDialog(mContext, "释放中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.release");
        map.put("PostionName", mBarcode);
        // Goods_ID and Spec_ID are added only for a per-good release; TextUtils.isEmpty treats
        // null as empty.
        if (!TextUtils.isEmpty(goods_id)) {
            map.put("Goods_ID", goods_id);
            map.put("Spec_ID", spec_id);
        }
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams params = HttpUtil.getMapToRequestParams(map);// 获取接口上传参数RequestParams

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {//-2 用户凭证无效
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code == 0) {// 返回数据无异常，解析数据
                            // One good or none means the whole position was released. The list,
                            // panel, title text and color, and the release button are all reset to
                            // the empty look.
                            if (adapter.getList().size() <= 1) {
                                mGoodsList.clear();
                                adapter.setList(mGoodsList);
                                tv_releaseHW.setVisibility(View.GONE);
                                ll_goods_position_panel.setVisibility(View.GONE);
                                tv_list.setText("");
                                tv_list.setBackgroundColor(getResources().getColor(R.color.gray_f5));
                            } else {
                                // The index check skips the removal if the list has shrunk since
                                // the request was sent. After removal, calling getReleaseHP again
                                // releases the next selected good.
                                if (position < mGoodsList.size()) {
                                    mGoodsList.remove(position);
                                    adapter.setList(mGoodsList);
                                    getReleaseHP();
                                }
                            }

                            // The toast follows both branches, so it appears once for each step of
                            // a chained release.
                            CustomToast.showToast(mContext, "释放货位成功");
                        } else {//非0为有误
                            speak(2);
                            // 解析 data 获取错误信息内容
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    // Release failures close the dialog without the error sound that the other
                    // requests play.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the shared dialog is cancelled. Setting it to null lets late callbacks skip it
        // through their null check.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * 根据权限列表显示释放货位按钮
     */
    private void setReleaseHw() {
        String id_list = PreferenceUtils.getPrefString(mContext, "id_list", "");
        // id_list is read as comma-separated ids, possibly quoted. A saved value of "206","300"
        // becomes [206, 300] once the quotes are stripped, which shows the button.
        List<String> idList = Arrays.asList(id_list.replace("\"", "").split(","));
        //权限列表包含527或206，或列表为空时显示
        if (idList.contains("527") || idList.contains("206") || TextUtils.isEmpty(id_list)) {
            tv_releaseHW.setVisibility(View.VISIBLE);
        }
    }
}
