/*
 * Builds the home screen's grid of warehouse modules, grouped by category, with a "recent" group
 * on top. Each onResume fires four independent requests: module permissions, the fine-location
 * setting, PDA settings, and a check that the speech component is installed. The permission reply
 * is turned into category groups and stored as JSON in preferences ("id_list", "lable_error_code",
 * "all_lable_list"). getModules then reads those keys back, puts the recent group first and
 * rebinds the outer listAdapter. Each row's LableAdapter shows module icons, and a tap starts the
 * screen chosen by the icon's drawable id.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.AllLableBean;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.model.LableItemBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LogUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.UpdateManager;
import com.df.cloud.util.Util;
import com.df.cloud.view.MyGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FullFunctionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Rows of the outer list. Index 0 is always the recent group once getModules has run.
     * getModules replaces the whole list with a newly parsed one rather than editing it in place.
     */
    private List<AllLableBean> lableList = new ArrayList<>();
    /**
     * The single "recent" group instance. getModules mutates it and reinserts it at the front on
     * every call, so it is never recreated.
     */
    AllLableBean allLableBean = new AllLableBean();
    private Context mContext;
    private UpdateManager manager;
    /**
     * Parallel to allLableIcons and R.array.lable_id. getModules matches a recent module name here
     * and uses the same index in the other two arrays, so all three must keep the same order and
     * length.
     */
    private String[] lableNames;
    private int[] allLableIcons;
    private ListView listView;
    private boolean precise;
    private TextView tv_new_version;
    private listAdapter listAdapter;
    /**
     * Latch used by getReleaseHw. It only ever goes from false to true, so once set it stays true
     * for this activity instance.
     */
    private boolean flag = false;
    /**
     * Non-null only after the missing-speech-component prompt has been built. checkVoice uses it
     * to avoid building the dialog twice and to know whether to dismiss it.
     */
    private Dialog tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full);
        mContext = FullFunctionActivity.this;
        initTitle();
        // Resets "main_page_big" to false every time this screen is created.
        PreferenceUtils.setPrefBoolean(mContext, "main_page_big", false);

        // Icons and names are loaded here, before any onResume request can complete, because
        // getModules indexes into both arrays.
        allLableIcons = Util.getDrawableArrayResId(mContext, R.array.all_label_icons);
        lableNames = mContext.getResources().getStringArray(R.array.query_labels);
        precise = PreferenceUtils.getPrefBoolean(FullFunctionActivity.this, "Precise_open", false);

        // Shows the upgrade notice whenever the installed versionCode differs from the stored
        // "updatefalg". With the default 0, the notice appears unless a matching value has been
        // saved; nothing in this class writes that key.
        int updatefalg = PreferenceUtils.getPrefInt(mContext, "updatefalg", 0);
        if (getVersionCode(mContext) != updatefalg) {
            showUpdatecontent();
        }

        // Must run after initTitle, because checkUpdate receives tv_new_version, which initTitle
        // assigns.
        manager = new UpdateManager(FullFunctionActivity.this, false);
        manager.checkUpdate(0, tv_new_version);
        Util.getSubBarcode();
        Util.getCheckOutCodeSub();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the views and sets the click handlers for the two title-bar icons. listView must be
     * found here before getModules can call setAdapter on it.
     */
    private void initTitle() {
        listView = findViewById(R.id.listview);
        TextView top_title = findViewById(R.id.top_title);
        top_title.setText("云端版PDA");
        findViewById(R.id.iv_all).setOnClickListener(this);
        findViewById(R.id.iv_setting).setOnClickListener(this);
        tv_new_version = findViewById(R.id.tv_version_new);
    }

    @Override
    protected void onResume() {
        // All four calls run every time the screen returns to the foreground. The three requests
        // complete in no fixed order. The grid is rebuilt only from getJurisdiction's success
        // callback, so it reflects the latest permission reply.
        super.onResume();
        getPreciseHW();
        getPDASetting();
        getJurisdiction();
        checkVoice();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 获取模块：最近使用的模块和全部模块
     */
    private void getModules() {
        //最近使用的模块名称
        String prefString = PreferenceUtils.getPrefString(MyApplication.context, "MODULE_USED_NUM", "");
        // Builds the recent group from the comma-separated names in "MODULE_USED_NUM", keeping
        // that stored order. An empty preference splits into a single "" element, which matches no
        // label, so the recent group is then empty.
        lableList.clear();
        List<LableItemBean> recentLableList = new ArrayList<>();
        List<LableItemBean> recentLables = new ArrayList<>();
        recentLableList.clear();
        List<String> recentModule = Arrays.asList(prefString.split(","));
        List<String> lableStringId = Arrays.asList(PreferenceUtils.getPrefString(mContext, "id_list", "").split(","));

        int[] lable_id = mContext.getResources().getIntArray(R.array.lable_id);
        // If no permission reply has been stored, the default 1 takes the unfiltered branch, so
        // every recognised recent module is shown.
        int lable_error_code = PreferenceUtils.getPrefInt(mContext, "lable_error_code", 1);
        allLableBean.setClassName("最近应用");
        //根据最近模块循环查询   模块名称  图片   代号
        for (int j = 0; j < recentModule.size(); j++) {
            LableItemBean lableItemBean = new LableItemBean();
            for (int i = 0; i < lableNames.length; i++) {
                if (recentModule.get(j).equals(lableNames[i])) {
                    lableItemBean.setResId(allLableIcons[i]);
                    lableItemBean.setLablel(recentModule.get(j));
                    lableItemBean.setLableId(lable_id[i]);
                    recentLableList.add(lableItemBean);
                }
            }
        }
        // With error_code 0, only recent modules whose id appears in id_list are kept. Empty
        // entries are skipped so parseInt is never handed "". Any other non-numeric entry would
        // throw NumberFormatException. Example: id_list 12,204,1 keeps a recent module with id 204
        // and drops one with id 30.
        if (lable_error_code == 0) {   //有权限
            for (int i = 0; i < recentLableList.size(); i++) {
                for (int a = 0; a < lableStringId.size(); a++) {
                    if (!TextUtils.isEmpty(lableStringId.get(a).replace("\"", "")) && recentLableList.get(i).getLableId() == Integer.parseInt(lableStringId.get(a).replace("\"", ""))) {
                        recentLables.add(recentLableList.get(i));
                    }
                }
            }
            // The group stores its items as a JSON string. listAdapter parses it back whenever a
            // row is bound.
            allLableBean.setLableList(JSON.toJSONString(recentLables));
        } else {
            allLableBean.setLableList(JSON.toJSONString(recentLableList));
        }
        // Reads back the category groups that getJurisdiction just saved. It then inserts the
        // recent group at position 0 so it is drawn above every category.
        lableList = JSON.parseArray(PreferenceUtils.getPrefString(mContext, "all_lable_list", ""), AllLableBean.class);  //全部模块(所有的)
        lableList.add(0, allLableBean);
        // A new adapter is attached on every call. It reads the field lableList, which was just
        // reassigned, so the old adapter is discarded rather than refreshed.
        listAdapter = new listAdapter();
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_setting:
                startActivity(new Intent(mContext, SystemSettingActivity.class));
                break;
            // Opens MainActivity and finishes this one, so Back does not return to this grid.
            case R.id.iv_all:
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
                break;
            case R.id.ll_wave_manager:
                Intent intent = new Intent(mContext, WaveManageActivity.class);
                startActivity(intent);
                break;
            default:
        }
    }

    /**
     * 获取模块权限
     */
    private void getJurisdiction() {
        // Requests the list of module ids the user may use. The success callback persists the
        // result and rebuilds the grid. Both failure callbacks only call super, so the grid keeps
        // its previous content.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.authorization .list");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                LogUtil.i("--->权限：" + response.toString());
                // The code is saved before branching, even on the error path. getModules uses it
                // to decide whether to filter the recent group: 0 filters, and any other value
                // keeps everything.
                int error_code = response.optInt("error_code");
                PreferenceUtils.setPrefInt(mActivity, "lable_error_code", error_code);
                // The local name all_label_icons actually holds R.array.query_label_icons. Those
                // icons go only into the stored "lable_list". allLabelIcons
                // (R.array.all_label_icons) supplies the icons shown in the grid. All four arrays
                // are indexed together with lable_id and query_labels.
                int[] all_label_icons = Util.getDrawableArrayResId(mContext, R.array.query_label_icons);
                int[] allLabelIcons = Util.getDrawableArrayResId(mContext, R.array.all_label_icons);
                int[] lable_id = mContext.getResources().getIntArray(R.array.lable_id);
                String[] queryLabels = mContext.getResources().getStringArray(R.array.query_labels);
                String error_info;
                List<Integer> lable_icons = new ArrayList<>();
                List<Integer> lable_ids = new ArrayList<>();
                List<String> lable_names = new ArrayList<>();
                List<LableItemBean> lableList = new ArrayList<>(all_label_icons.length);
                List<LableItemBean> dbList = new ArrayList<>(all_label_icons.length);
                if (error_code == 0) {
                    error_info = response.optString("error_info");
                    List<String> lableStringId;

                    // error_info is a comma-separated id list. The stored id_list always ends up
                    // containing 204 and 1. The list used to build dbList gains 204 but not 1.
                    // Example: "12,30" stores "\"12,30,204,1\"" and parses "[12,30,204]" into
                    // "12", "30", "204".
                    if (Arrays.asList(error_info.split(",")).contains("204")) {
                        error_info += ",1";
                        PreferenceUtils.setPrefString(mActivity, "id_list", JSON.toJSONString(error_info));
                        lableStringId = JSON.parseArray("[" + response.optString("error_info") + "]", String.class);
                    } else {
                        error_info += ",204,1";
                        PreferenceUtils.setPrefString(mActivity, "id_list", JSON.toJSONString(error_info));
                        lableStringId = JSON.parseArray("[" + response.optString("error_info") + ",204" + "]", String.class);
                    }

                    // Collects icon, id and name for every permitted id, in the server's order,
                    // into three parallel lists. Ids that match no lable_id entry are ignored. A
                    // non-numeric id throws NumberFormatException inside the callback.
                    for (int j = 0; j < lableStringId.size(); j++) {
                        for (int a = 0; a < lable_id.length; a++) {
                            if (Integer.parseInt(lableStringId.get(j)) == lable_id[a]) {
                                lable_ids.add(lable_id[a]);
                                lable_icons.add(allLabelIcons[a]);
                                lable_names.add(queryLabels[a]);
                            }
                        }
                    }

                    for (int a = 0; a < lable_names.size(); a++) {
                        dbList.add(new LableItemBean(lable_icons.get(a), lable_ids.get(a), lable_names.get(a)));
                    }
                } else if (error_code == 1) {//没有权限相当于全选
                    for (int j = 0; j < all_label_icons.length; j++) {
                        dbList.add(new LableItemBean(allLabelIcons[j], lable_id[j], queryLabels[j]));
                    }
                } else {
                    // Any other code shows the server message and returns. Nothing further is
                    // saved and getModules is not called, so the visible grid stays as it was.
                    error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    return;
                }


                // This full catalogue with query icons is saved under "lable_list" regardless of
                // permissions. It shadows the field of the same name, which this callback does not
                // touch.
                for (int j = 0; j < all_label_icons.length; j++) {
                    lableList.add(new LableItemBean(all_label_icons[j], lable_id[j], queryLabels[j]));
                }

                //初始化全部模块
                List<AllLableBean> allLable = new ArrayList<>(all_label_icons.length);
                //设置查看货品
                AllLableBean hpAndHw = new AllLableBean();
                // Each category block filters dbList by fixed label texts and keeps dbList order.
                // A permitted module whose text appears in no block is never shown. Categories
                // with no matches are still added, so they appear as a header over an empty grid.
                List<LableItemBean> hpAndHwList = new ArrayList<>();
                for (int a = 0; a < dbList.size(); a++) {
                    if (dbList.get(a).getLablel().equals("查看货品") || dbList.get(a).getLablel().equals("查看货位") || dbList.get(a).getLablel().equals("绑定/释放货位") || dbList.get(a).getLablel().equals("货品称重")) {
                        // The bind/release location module is added only if getReleaseHw allows
                        // it. That method reads the id_list written a few lines earlier on the
                        // error_code 0 path.
                        if (dbList.get(a).getLablel().equals("绑定/释放货位")) {
                            if (getReleaseHw()) {
                                hpAndHwList.add(dbList.get(a));
                            }
                        } else {
                            hpAndHwList.add(dbList.get(a));
                        }
                    }
                }
                hpAndHw.setClassName("货品/货位");
                hpAndHw.setLableList(JSON.toJSONString(hpAndHwList));
                // Categories are appended in a fixed order: goods/location, stock-in, counting,
                // picking, shipping/stock-out, then stock management. The grid rows follow this
                // order after the recent row.
                allLable.add(hpAndHw);

                //设置入库
                AllLableBean add_stockin = new AllLableBean();
                List<LableItemBean> add_stock = new ArrayList<>();
                for (int a = 0; a < dbList.size(); a++) {
                    if (dbList.get(a).getLablel().equals("到库验货") || dbList.get(a).getLablel().equals("采购入库") || dbList.get(a).getLablel().equals("直接入库") || dbList.get(a).getLablel().equals("调拨入库") || dbList.get(a).getLablel().equals("快速退货") || dbList.get(a).getLablel().equals("完工入库") || dbList.get(a).getLablel().equals("退货入库") || dbList.get(a).getLablel().equals("退货预入库") || dbList.get(a).getLablel().equals("包裹登记")) {
                        add_stock.add(dbList.get(a));
                    }
                }
                add_stockin.setClassName("入库");
                add_stockin.setLableList(JSON.toJSONString(add_stock));
                allLable.add(add_stockin);

                //设置盘点
                AllLableBean stockcheck = new AllLableBean();
                List<LableItemBean> stock = new ArrayList<>();
                for (int a = 0; a < dbList.size(); a++) {
                    if (dbList.get(a).getLablel().equals("货品盘点") || dbList.get(a).getLablel().equals("直接盘点") || dbList.get(a).getLablel().equals("货位盘点")) {
                        stock.add(dbList.get(a));
                    }
                }
                stockcheck.setClassName("盘点");
                stockcheck.setLableList(JSON.toJSONString(stock));
                allLable.add(stockcheck);

                //设置配货
                AllLableBean PickGoods = new AllLableBean();
                List<LableItemBean> PickGoodsList = new ArrayList<>();
                for (int a = 0; a < dbList.size(); a++) {
                    if (dbList.get(a).getLablel().equals("波次配货") || dbList.get(a).getLablel().equals("波次汇总配货") || dbList.get(a).getLablel().equals("按单拣货") || dbList.get(a).getLablel().equals("配货汇总") || dbList.get(a).getLablel().equals("二次分拣") || dbList.get(a).getLablel().equals("分单汇总") || dbList.get(a).getLablel().equals("预包核对")
                            || dbList.get(a).getLablel().equals("拣货归还") || dbList.get(a).getLablel().equals("订单查询") || dbList.get(a).getLablel().equals("缺货统计")) {
                        PickGoodsList.add(dbList.get(a));
                    }
                }
                PickGoods.setClassName("配货");
                PickGoods.setLableList(JSON.toJSONString(PickGoodsList));
                allLable.add(PickGoods);
                //设置发货
                AllLableBean SendGoots = new AllLableBean();
                List<LableItemBean> SendGootsList = new ArrayList<>();
                for (int a = 0; a < dbList.size(); a++) {
                    if (dbList.get(a).getLablel().equals("出库验货") || dbList.get(a).getLablel().equals("后置打单") || dbList.get(a).getLablel().equals("发货确认") || dbList.get(a).getLablel().equals("直接出库") || dbList.get(a).getLablel().equals("调拨出库") || dbList.get(a).getLablel().equals("采购退货") || dbList.get(a).getLablel().equals("一键调拨") || dbList.get(a).getLablel().equals("生产领料") || dbList.get(a).getLablel().equals("标记/冻结") || dbList.get(a).getLablel().equals("岗位登记") || dbList.get(a).getLablel().equals("包裹称重") || dbList.get(a).getLablel().equals("扫描装箱")) {
                        SendGootsList.add(dbList.get(a));
                    }
                }
                SendGoots.setClassName("发货/出库");
                SendGoots.setLableList(JSON.toJSONString(SendGootsList));
                allLable.add(SendGoots);
                //设置库存管理
                AllLableBean StockManage = new AllLableBean();
                List<LableItemBean> StockManageList = new ArrayList<>();
                for (int a = 0; a < dbList.size(); a++) {
                    if (dbList.get(a).getLablel().equals("货位调拨") || dbList.get(a).getLablel().equals("快速组装") || dbList.get(a).getLablel().equals("快速拆卸") || dbList.get(a).getLablel().equals("货位调换") || dbList.get(a).getLablel().equals("序列号出入库") || dbList.get(a).getLablel().equals("查看序列号") || dbList.get(a).getLablel().equals("查看批次") || dbList.get(a).getLablel().equals("组装拆卸")) {
                        StockManageList.add(dbList.get(a));
                    }
                }
                StockManage.setClassName("库存管理");
                StockManage.setLableList(JSON.toJSONString(StockManageList));
                allLable.add(StockManage);
                // Both keys must be written before getModules runs, because getModules reads
                // "all_lable_list" back from preferences rather than taking allLable directly.
                PreferenceUtils.setPrefString(mActivity, "lable_list", JSON.toJSONString(lableList));
                PreferenceUtils.setPrefString(mActivity, "all_lable_list", JSON.toJSONString(allLable));
                getModules();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * 获取精细化
     */
    private void getPreciseHW() {
        // Asks whether fine-grained location stock is enabled for the stored warehouse, sending 0
        // if none is stored. It records the answer in "Precise_open" without navigating.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.bforcepositionstock.query");
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                // Only an error_info of exactly "1" turns the setting on. Any other value,
                // including empty, turns it off. A non-zero error_code shows the message and
                // leaves the stored setting unchanged.
                if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    if (!TextUtils.isEmpty(error_info) && error_info.equals("1")) {
                        PreferenceUtils.setPrefBoolean(mContext, "Precise_open", true);
                    } else {
                        PreferenceUtils.setPrefBoolean(mContext, "Precise_open", false);
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * 获取版本号
     */
    private int getVersionCode(Context context) {
        // Stays 0 if the package lookup fails. Callers then compare or send 0 as the version.
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 检查版本
     */
    private void VersionExplane() {
        // Sends the installed version code. The reply only toggles the new-version badge: shown
        // when error_info is non-empty, hidden otherwise. Every branch first closes mPD_dialog if
        // it is showing.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.version.get");
        map.put("edition", getVersionCode(mContext) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                    String error_info = response.optString("error_info");
                    if (TextUtils.isEmpty(error_info)) {
                        tv_new_version.setVisibility(View.GONE);
                    } else {
                        tv_new_version.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                    tv_new_version.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                CustomToast.showToast(mContext, "网络连接异常，请检查网络配置");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // When the body is not JSON, the badge is shown if any text came back and hidden
                // if the body was empty.
                if (TextUtils.isEmpty(responseString)) {
                    tv_new_version.setVisibility(View.GONE);
                } else {
                    tv_new_version.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //获取PDA系统设置
    private void getPDASetting() {
        // Fetches the PDA system configuration (searchType 0) and passes the parsed list to
        // Util.setPDASetting.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.getsysconfig");
        map.put("searchType", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    List<PreciseInfo> data = JSONArray.parseArray(response.optString("datalist"), PreciseInfo.class);
                    // A null or empty datalist leaves the previously applied settings untouched.
                    if (data != null && data.size() > 0) {
                        Util.setPDASetting(data);
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    //获取绑定/释放货位权限
    private boolean getReleaseHw() {
        // Allows the bind/release location module when id_list contains 527 or 206, or when no
        // id_list is stored at all. Quotes are stripped before splitting. Example:
        // "\"12,527,204,1\"" gives 12, 527, 204, 1, which contains 527, so the result is true.
        // Once true, the latch keeps returning true even if a later id_list omits both ids.
        if (!flag) {
            String lableStringId = PreferenceUtils.getPrefString(mContext, "id_list", "");
            List<String> ids = Arrays.asList(lableStringId.replace("\"", "").split(","));
            if (ids.contains("527") || ids.contains("206") || TextUtils.isEmpty(lableStringId)) {
                flag = true;
            }
        }
        return flag;
    }

    //弹出升级公告
    private void showUpdatecontent() {
        // The dialog is shown before its window content is replaced, because the layout is applied
        // to the window that show() creates. Dismissing it does not write "updatefalg".
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.update_content);
        TextView tv_ok = window.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    //type==1 直接盘点   type==2 货位盘点
    private void getPreciseHW(int type) {
        // Same request as getPreciseHW() but also navigates. Type 1 opens InventoryHWActivity when
        // precise is on and InventoryHPActivity when it is off. Type 2 opens
        // InventoryHWListActivity when on and InventoryHWActivity when off. Nothing starts on an
        // error code or a failed request.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.bforcepositionstock.query");
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    if (!TextUtils.isEmpty(error_info) && error_info.equals("1")) {
                        PreferenceUtils.setPrefBoolean(mContext, "Precise_open", true);
                        if (type == 1) {
                            startActivity(new Intent(mContext, InventoryHWActivity.class));
                        } else {
                            startActivity(new Intent(mContext, InventoryHWListActivity.class));
                        }
                    } else {
                        PreferenceUtils.setPrefBoolean(mContext, "Precise_open", false);
                        if (type == 1) {
                            startActivity(new Intent(mContext, InventoryHPActivity.class));
                        } else {
                            startActivity(new Intent(mContext, InventoryHWActivity.class));
                        }
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Outer list adapter with one row per category. Its count follows the field lableList, which
     * getModules replaces before attaching a new instance.
     */
    private class listAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lableList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row view through its ViewHolder. The group's JSON string is parsed into a new
         * LableAdapter on every bind, so each recycled row always shows its current group's items.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder views;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_all_lable, null, false);
                views = new ViewHolder(view);
                view.setTag(views);
            } else {
                views = (ViewHolder) view.getTag();
            }
            AllLableBean allLableBean = lableList.get(position);
            views.tv_class_name.setText(allLableBean.getClassName());
            LableAdapter lableAdapter = new LableAdapter(mContext, JSON.parseArray(allLableBean.getLableList(), LableItemBean.class));
            views.gv_all_lable.setAdapter(lableAdapter);
            lableAdapter.notifyDataSetChanged();
            return view;
        }

        class ViewHolder {
            TextView tv_class_name;
            MyGridView gv_all_lable;

            ViewHolder(View v) {
                tv_class_name = v.findViewById(R.id.tv_class_name);
                gv_all_lable = v.findViewById(R.id.gv_all);
            }
        }
    }


    /**
     * Grid adapter for the modules in one category. The context argument is not kept; inflation
     * uses the activity's mContext.
     */
    private class LableAdapter extends BaseAdapter {
        private List<LableItemBean> list;

        public LableAdapter(Context context, List<LableItemBean> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            ViewHolder vh;
            if (convertview == null) {
                convertview = LayoutInflater.from(mContext).
                        inflate(R.layout.item_full, null, false);
                vh = new ViewHolder(convertview);
                convertview.setTag(vh);
            } else {
                vh = (ViewHolder) convertview.getTag();
            }
            // The icon resource id is stored as the name view's tag because the click handler uses
            // it to pick the target screen.
            String name = list.get(position).getLablel();
            int resId = list.get(position).getResId();
            vh.iv_image.setImageResource(resId);
            vh.tv_name.setText(name);
            vh.tv_name.setTag(resId);
            return convertview;
        }

        class ViewHolder {
            ImageView iv_image;
            TextView tv_name;
            LinearLayout ll_layout;

            ViewHolder(View view) {
                iv_image = view.findViewById(R.id.iv_image);
                tv_name = view.findViewById(R.id.tv_name);
                ll_layout = view.findViewById(R.id.ll_item_module);
                // The listener is attached once, when the holder is created. It reads the tag at
                // click time, so a recycled cell opens the module it currently shows rather than
                // the one it was created for.
                ll_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
                        // 图标资源ID决定打开的页面
                        switch (Integer.parseInt(tv_name.getTag().toString())) {
                            case R.drawable.icon_query_goods_blue:
                                intent = new Intent(mContext, HPQueryActivity.class);
                                break;
                            case R.drawable.icon_bind_good_location_blue:
                                intent = new Intent(mContext, HWBindActivity.class);
                                break;
                            case R.drawable.icon_query_good_location_blue:
                                intent = new Intent(mContext, HWQueryActivity.class);
                                break;
                            case R.drawable.icon_hp_weight_blue:
                                intent = new Intent(mContext, HPWeightActivity.class);
                                break;
                            case R.drawable.icon_purchase_blue:
                                intent = new Intent(mContext, InstockPurchaseActivity.class);
                                break;
                            case R.drawable.icon_instock_blue:
                                intent = new Intent(mContext, InstockExamineActivity.class);
                                break;
                            case R.drawable.icon_otherstockin:
                                intent = new Intent(mContext, OtherStockActivity.class);
                                intent.putExtra("stocktype", "1");
                                break;
                            case R.drawable.icon_stockdb_in_blue:
                                intent = new Intent(mContext, StockDB_Orders.class);
                                intent.putExtra("stockdb_type_main", "1");
                                break;
                            case R.drawable.icon_fast_return:
                                intent = new Intent(mContext, OrderQuickReturnActivity.class);
                                break;
                            case R.drawable.icon_goods_return:
                                // The stored return mode picks between return-by-order and
                                // return-by-goods. It defaults to the by-order screen.
                                String return_mode = PreferenceUtils.getPrefString(mContext, "GOODS_RETURN_MODE", "按单归还");
                                if (return_mode.equals("按单归还")) {
                                    intent = new Intent(mContext, GoodsReturnByTradeActivity.class);
                                } else {
                                    intent = new Intent(mContext, GoodsReturnByGoodsActivity.class);
                                }
                                break;
                            case R.drawable.icon_pucharse_return:
                                intent = new Intent(mContext, PurchaseReturnActivity.class);
                                break;
                            case R.drawable.icon_return_storage_blue:
                                intent = new Intent(mContext, ReturnStorageActivity.class);
                                break;
                            case R.drawable.icon_package_regsit_blue:
                                intent = new Intent(mContext, PackageRegsitionActivity.class);
                                break;
                            case R.drawable.icon_package_weight:
                                intent = new Intent(mContext, PackageWeightActivity.class);
                                break;
                            case R.drawable.icon_complete_stockin:
                                intent = new Intent(mContext, StockInCompleteActivity.class);
                                break;
                            case R.drawable.icon_more_wave_pick_blue:
                                intent = new Intent(mContext, WaveListPickActivity.class);
                                break;
                            case R.drawable.icon_sorting_blue:
                                intent = new Intent(mContext, SortingActivity.class);
                                break;
                            case R.drawable.icon_single_blue:
                                intent = new Intent(mContext, SingleActivity.class);
                                break;
                            case R.drawable.icon_picktask_blue:
                                intent = new Intent(mContext, PickingActivity.class);
                                break;
                            case R.drawable.icon_tradeoperator_reg_blue:
                                intent = new Intent(mContext, TradePackageReg.class);
                                break;
                            case R.drawable.icon_order_query_blue:
                                intent = new Intent(mContext, TradeQueryActivity.class);
                                break;
                            case R.drawable.icon_inventory_hp_blue:
                                intent = new Intent(mContext, InventoryListActivity.class);
                                break;
                            case R.drawable.icon_inventory_hw_blue:
                                // Both inventory entries leave intent null here. getPreciseHW(int)
                                // starts the right screen only after the server replies with the
                                // current precise setting.
                                getPreciseHW(2);
                                break;
                            case R.drawable.icon_inventory_direct_blue:
                                getPreciseHW(1);
                                break;
                            case R.drawable.icon_batch_query_blue:
                                intent = new Intent(mContext, HpBatchQueryActivity.class);
                                break;
                            case R.drawable.icon_otherstockout_blue:
                                intent = new Intent(mContext, OtherStockActivity.class);
                                intent.putExtra("stocktype", "0");
                                break;
                            case R.drawable.icon_stockdb_out_blue:
                                intent = new Intent(mContext, StockDB_Orders.class);
                                intent.putExtra("stockdb_type_main", "0");
                                break;
                            case R.drawable.icon_hwpost_blue:
                                intent = new Intent(mContext, NewHPSendSureActivity.class);
                                break;
                            case R.drawable.icon_post_order_print_blue:
                                intent = new Intent(mContext, PostOrderPrintActivity.class);
                                break;
                            case R.drawable.icon_stockoutchk_blue:
                                intent = new Intent(mContext, StockoutCheckActivity.class);
                                break;
                            case R.drawable.icon_order_freeze:
                                intent = new Intent(mContext, OrderfreezeActivity.class);
                                break;
                            case R.drawable.icon_wave_manager_blue:
                                intent = new Intent(mContext, WaveManageActivity.class);
                                break;
                            case R.drawable.icon_wave_add_blue:
                                intent = new Intent(mContext, WaveCreatActivity.class);
                                break;
                            case R.drawable.icon_lack_statistics_query_blue:
                                // The last chosen lack-statistics view picks the screen. It
                                // defaults to the by-order statistics.
                                String Last_Lack_Statistics = PreferenceUtils.getPrefString(mContext, "Last_Lack_Statistics", "按单缺货统计");
                                if (Last_Lack_Statistics.equals("按单缺货统计")) {
                                    intent = new Intent(mContext, LackStatisticsByOrderActivity.class);
                                } else {
                                    intent = new Intent(mContext, LackGoodsActivity.class);
                                }
                                break;
                            case R.drawable.icon_allot_blue:
                                intent = new Intent(mContext, HWAllotActivity.class);
                                break;
                            case R.drawable.icon_hw_allot_in_blue:
                                intent = new Intent(mContext, HWExchangeInActivity.class);
                                break;
                            case R.drawable.icon_hw_allot_out_blue:
                                intent = new Intent(mContext, HWExchangeOutActivity.class);
                                break;
                            case R.drawable.icon_production_blue:
                                intent = new Intent(mContext, StockOutProductionOrders.class);
                                break;
                            case R.drawable.icon_setting_blue:
                                intent = new Intent(mContext, SystemSettingActivity.class);
                                break;
                            case R.drawable.icon_teardown_blue:
                                // Disassembly and assembly share one activity and are told apart
                                // by the "sourceType" extra: 2 for disassembly, 1 for assembly.
                                intent = new Intent(mContext, PackageAndTeardownActivity.class).putExtra("sourceType", 2);
                                break;
                            case R.drawable.icon_assemble_blue:
                                intent = new Intent(mContext, PackageAndTeardownActivity.class).putExtra("sourceType", 1);
                                break;
                            case R.drawable.icon_query_sn_blue:
                                intent = new Intent(mContext, HpSnQueryActivity.class);
                                break;     //查看序列号
                            case R.drawable.icon_assembly_disassembly_blue:
                                intent = new Intent(mContext, AssemblyAndDisassemblyActivity.class);
                                break;
                            case R.drawable.icon_prepackaged_blue:
                                // The stored check type picks the location-based or order-based
                                // prepackaged check. It defaults to the location-based one.
                                String PrepackagedCheckType = PreferenceUtils.getPrefString(mContext, "PrepackagedCheckType", "预包装货位核对");
                                if (PrepackagedCheckType.equals("预包装货位核对")) {
                                    intent = new Intent(mContext, PrepackagedHwCheckActivity.class);
                                } else {
                                    intent = new Intent(mContext, PrepackagedOrderCheckActivity.class);
                                }
                                break;
                            case R.drawable.icon_serialt_in_out_blue:
                                intent = new Intent(mContext, SerialNumberInOrOutActivity.class);
                                break;
                            case R.drawable.icon_onekey_allot_blue:
                                intent = new Intent(mContext, OneKeyAllotActivity.class);
                                break;
                            case R.drawable.icon_return_list_blue:
                                intent = new Intent(mContext, InstockGoodsReturnActivity.class);
                                break;
                            case R.drawable.icon_adjh_blue:
                                intent = new Intent(mContext, TradeActivity.class);
                                break;
                            case R.drawable.icon_scan_box_up_blue:
                                intent = new Intent(mContext, JitTradeBoxUpActivity.class);
                                break;
                        }
                        if (intent != null) {
                            // If the activity cannot be started, this screen finishes instead of
                            // propagating the exception.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                finish();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 检查是否安装语音
     */
    private void checkVoice() {
        // Runs on every resume, so after the user installs the component and comes back, the else
        // branch can close the prompt.
        boolean installed = DeviceUtil.checkAppInstalled(mContext, "com.iflytek.speechcloud");
        if (!installed) {
            // The prompt and spoken alert are created only once per activity instance. Later
            // resumes just reshow the existing dialog if it is hidden.
            if (tipDialog == null) {
                speak(2);
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(mContext);
                normalDialog.setMessage("您还没有安装语音组件，语音将无法播报，请先安装！");
                // The only button closes the prompt and starts downloading the speech engine
                // through UpdateManager. The dialog is made non-cancelable, so this button is the
                // sole way to close it.
                normalDialog.setPositiveButton("现在安装",
                        (DialogInterface dialog, int which) -> {
                            dialog.dismiss();
                            UpdateManager manager = new UpdateManager(FullFunctionActivity.this, false);
                            String url = "https://files.example/system/pda/normal/pda-speech/SpeechEngine.apk?OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=2508985849&Signature=YOUR_SIGNATURE";
                            manager.downSpeechEngine(url);
                        }
                );
                tipDialog = normalDialog.create();
                if (tipDialog != null) {
                    tipDialog.setCancelable(false);
                }
            }
            if (!tipDialog.isShowing()) {
                tipDialog.show();
            }
        } else {
            // Local TTS is initialised here only when a prompt had been built earlier, meaning the
            // component was installed while this activity existed. If it was present from the
            // start, tipDialog is null and this branch does nothing.
            if (tipDialog != null) {
                MyApplication.initLocalTts();
                tipDialog.dismiss();
                tipDialog = null;
            }
        }
    }
}
