/*
 * Serves as the home screen: it wires the tiles to other screens, and each time it resumes it
 * posts requests to the server address held in preferences, writing the results back to
 * preferences for other screens to read. onCreate shows an update-notes dialog when the stored
 * "updatefalg" value differs from the installed version code, then starts an update check and two
 * Util lookups. getJurisdiction turns the permission response into label lists grouped by category
 * and stores them as JSON under "lable_list", "all_lable_list" and "id_list", and getReleaseHw
 * reads "id_list" back during that same pass. checkVoice keeps a non-cancelable install prompt up
 * while a speech package is missing. Leaving by the back key needs two presses within two seconds.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends BaseActivity, from which it uses mActivity, mPD_dialog and speak; all network callbacks
 * here run through RestClient with JsonHttpResponseHandler.
 */
public class MainActivity extends BaseActivity {
    private LinearLayout ll_instock;
    private LinearLayout ll_outstock;
    private LinearLayout ll_stock_control;
    private LinearLayout ll_query;
    private LinearLayout ll_post_Goods;
    private ImageView iv_setting, iv_all;
    private TextView tv_new_version;
    private UpdateManager manager;
    private Context mContext;
    private LinearLayout ll_wave_manager;
    /**
     * Holds the error_code of the latest permission response; getJurisdiction also copies it to
     * preferences under "lable_error_code".
     */
    private int error_code;
    /**
     * Caches a true result of getReleaseHw; nothing here resets it, so once true it stays true for
     * the life of this activity instance.
     */
    private boolean flag = false;
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; a second press
     * while it is true leaves the app.
     */
    private boolean isExit = false;
    /**
     * Non-null from the time the install prompt is built until checkVoice finds the speech package
     * installed, so one dialog is reused across resumes.
     */
    private Dialog tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        initView();
        // Written on every creation, so the "main_page_big" preference reads true whenever this
        // screen has been opened.
        PreferenceUtils.setPrefBoolean(mContext, "main_page_big", true);
        // Defaults to 0, so with nothing stored and an installed version code of, say, 12, the
        // comparison 12 != 0 shows the update notes.
        int versionCode = PreferenceUtils.getPrefInt(mContext, "updatefalg", 0);
        if (getVersionCode(mContext) != versionCode) {
            showUpdatecontent();
        }
        // 请求新版本更新
        manager = new UpdateManager(this, false);
        // The version label is handed to the update manager together with 0; the second
        // constructor argument is false here, as it is for the speech download below.
        manager.checkUpdate(0, tv_new_version);
        Util.getSubBarcode();
        Util.getCheckOutCodeSub();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Asks the server whether the warehouse stored under "warehouseid" runs in precise stock mode;
     * with no stored id the request sends "0".
     */
    private void getPreciseHW() {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.bforcepositionstock.query");
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // Only error_code 0 touches "Precise_open"; an error code shows the
                        // server's error_info, and both failure callbacks do nothing, so the
                        // stored flag keeps its previous value.
                        if (response.optInt("error_code") == 0) {
                            String info = response.optString("error_info");
                            // Only the exact text "1" turns the mode on; an empty string, "0" or
                            // any other value turns it off.
                            if (!TextUtils.isEmpty(info) && info.equals("1")) {
                                // 开启精准库存模式
                                PreferenceUtils.setPrefBoolean(mContext, "Precise_open", true);
                                CustomToast.showToast(mContext, "当前已处于精准库存模式");
                            } else {
                                // 关闭精准库存模式
                                PreferenceUtils.setPrefBoolean(mContext, "Precise_open", false);
                            }
                        } else {
                            String errormsg = response.optString("error_info");
                            CustomToast.showToast(mContext, errormsg);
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
     * 获取当前版本号
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 版本说明
     **/
    private void VersionExplane() {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.version.get");
        params.put("edition", getVersionCode(mContext) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (response.optInt("error_code") == 0) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                            String info = response.optString("error_info");
                            // A non-empty error_info with error_code 0 means there is something to
                            // show, so the label appears; an error code hides it.
                            if (TextUtils.isEmpty(info)) {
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
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        // On a plain-text failure the label follows whether the body is empty,
                        // just as error_info does on success.
                        if (TextUtils.isEmpty(responseString)) {
                            tv_new_version.setVisibility(View.GONE);
                        } else {
                            tv_new_version.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        // A JSON failure body is treated as a connection problem, and the label's
                        // visibility is left as it was.
                        CustomToast.showToast(mContext, "网络连接异常，请检查网络配置");
                    }
                });
    }

    /**
     * 获取配置信息
     **/
    private void getPDASetting() {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.getsysconfig");
        params.put("searchType", "0");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (response.optInt("error_code") == 0) {
                            // fastjson maps each element of the "datalist" string onto
                            // PreciseInfo.
                            List<PreciseInfo> infoList = JSONArray.parseArray(
                                    response.optString("datalist"), PreciseInfo.class);
                            // A null or empty list is not passed on, so settings applied earlier
                            // stay in force; failures are likewise ignored.
                            if (infoList != null && infoList.size() > 0) {
                                Util.setPDASetting(infoList);
                            }
                        } else {
                            String errormsg = response.optString("error_info");
                            CustomToast.showToast(mContext, errormsg);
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
     * 更新内容提示
     */
    private void showUpdatecontent() {
        // 对话框
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own layout when first shown and would otherwise overwrite the custom one.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.update_content);
        TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    /**
     * Runs on every return to this screen, so precise mode, settings and permissions are
     * refetched, for example after coming back from the settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The three requests are asynchronous and independent, so their callbacks may finish in
        // any order; none of them waits for another.
        getPreciseHW();
        getPDASetting();
        getJurisdiction();
        checkVoice();
    }

    /**
     * Looks up the tiles and icons and gives each one a click handler that opens its screen.
     */
    private void initView() {
        ll_query = (LinearLayout) findViewById(R.id.ll_query);
        ll_instock = (LinearLayout) findViewById(R.id.ll_instock);
        ll_stock_control = (LinearLayout) findViewById(R.id.ll_stock_control);
        ll_outstock = (LinearLayout) findViewById(R.id.ll_outstock);
        ll_post_Goods = (LinearLayout) findViewById(R.id.ll_post_Goods);
        tv_new_version = (TextView) findViewById(R.id.tv_version_new);
        ll_wave_manager = (LinearLayout) findViewById(R.id.ll_wave_manager);
        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        iv_all = (ImageView) findViewById(R.id.iv_all);
        ll_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tile starts its screen on top of this one, so the back key from there
                // returns here.
                Intent intent = new Intent(mContext, SynthesizeQueryActivity.class);
                startActivity(intent);
            }
        });
        ll_instock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, InStockActivity.class);
                startActivity(intent);
            }
        });
        ll_stock_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, InventoryActivity.class);
                startActivity(intent);
            }
        });
        ll_outstock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PickTaskActivity.class);
                startActivity(intent);
            }
        });
        ll_post_Goods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, InPostHWActivity.class);
                startActivity(intent);
            }
        });
        iv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SystemSettingActivity.class);
                startActivity(intent);
            }
        });
        iv_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FullFunctionActivity.class);
                startActivity(intent);
                // Only this entry finishes the home screen, so backing out of the full-function
                // screen does not return here.
                finish();
            }
        });
        ll_wave_manager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, StockManageActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the permitted and grouped label lists from the authorization reply. Every branch,
     * including an error code, ends by overwriting "lable_list" and "all_lable_list".
     */
    private void getJurisdiction() {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        // The method name is sent exactly as written, including its internal space.
        params.put("method", "wdgj.pda.authorization .list");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        LogUtil.i("--->权限：" + response.toString());
                        // Stored before any branching, so "lable_error_code" records the reply's
                        // code even when the reply carries an error.
                        error_code = response.optInt("error_code");
                        PreferenceUtils.setPrefInt(mActivity, "lable_error_code", error_code);
                        // 固定标签资源
                        int[] locallableicon = Util.getDrawableArrayResId(mContext, R.array.query_label_icons);
                        int[] alllableicon = Util.getDrawableArrayResId(mContext, R.array.all_label_icons);
                        int[] lableid = mContext.getResources().getIntArray(R.array.lable_id);
                        String[] locallabel = mContext.getResources().getStringArray(R.array.query_labels);
                        List<Integer> icons = new ArrayList<>();
                        List<Integer> id = new ArrayList<>();
                        List<String> label = new ArrayList<>();
                        // 固定标签集合
                        List<LableItemBean> allTagTaleList = new ArrayList<>(locallableicon.length);
                        List<LableItemBean> tagList = new ArrayList<>(locallableicon.length);
                        // Code 0 means error_info is a comma-separated list of permitted label
                        // ids.
                        if (error_code == 0) {
                            // 从服务器获取权限接口返回的标签
                            List<String> iconList = null;
                            // The "204" id is always made part of the permitted ids. For example,
                            // "101,205" is stored in "id_list" as the JSON string "101,205,204,1"
                            // and parsed into ["101","205","204"]; "1" is added to the stored list
                            // only.
                            if (Arrays.asList(response.optString("error_info").split(",")).contains("204")) {
                                String dis_id = response.optString("error_info") + ",1";
                                // JSON.toJSONString on a String yields a quoted JSON string, which
                                // is why getReleaseHw strips double quotes before splitting.
                                PreferenceUtils.setPrefString(mActivity, "id_list", JSON.toJSONString(dis_id));
                                iconList = JSON.parseArray("[" + response.optString("error_info") + "]", String.class);
                            } else {
                                String dis_id = response.optString("error_info") + ",204,1";
                                PreferenceUtils.setPrefString(mActivity, "id_list", JSON.toJSONString(dis_id));
                                iconList = JSON.parseArray("[" + response.optString("error_info") + ",204]", String.class);
                            }
                            // Walks the server's ids in order and collects every resource entry
                            // with the same id, so tagList follows server order, an unknown id
                            // adds nothing, and a repeated id adds the label twice. A non-numeric
                            // id makes Integer.parseInt throw, and the rest of this handler,
                            // including the preference writes, does not run.
                            for (int i = 0; i < iconList.size(); i++) {
                                for (int j = 0; j < lableid.length; j++) {
                                    if (Integer.parseInt(iconList.get(i)) == lableid[j]) {
                                        id.add(lableid[j]);
                                        icons.add(alllableicon[j]);
                                        label.add(locallabel[j]);
                                    }
                                }
                            }
                            // The three parallel lists have the same length because each match
                            // adds one item to each of them.
                            for (int n = 0; n < label.size(); n++) {
                                LableItemBean tagBean = new LableItemBean(icons.get(n), id.get(n), label.get(n));
                                tagList.add(tagBean);
                            }
                        } else if (error_code == 1) {
                            for (int n = 0; n < locallableicon.length; n++) {
                                LableItemBean tagBean = new LableItemBean(alllableicon[n], lableid[n], locallabel[n]);
                                tagList.add(tagBean);
                            }
                        } else {
                            String errormsg = response.optString("error_info");
                            CustomToast.showToast(mContext, errormsg);
                        }
                        // 首页显示的标签合集
                        for (int n = 0; n < locallableicon.length; n++) {
                            LableItemBean tagBean = new LableItemBean(locallableicon[n], lableid[n], locallabel[n]);
                            allTagTaleList.add(tagBean);
                        }
                        // 所有标签合集
                        List<AllLableBean> tagAllList = new ArrayList<>(locallableicon.length);
                        //货品/货位集合
                        AllLableBean goodsbean = new AllLableBean();
                        List<LableItemBean> goodsList = new ArrayList<LableItemBean>();
                        for (int i = 0; i < tagList.size(); i++) {
                            if (tagList.get(i).getLablel().equals("查看货品") || tagList.get(i).getLablel().equals("查看货位") ||
                                    tagList.get(i).getLablel().equals("绑定/释放货位") || tagList.get(i).getLablel().equals("货品称重")) {
                                // The bind/release entry is only offered when getReleaseHw allows
                                // it; the other three goods labels pass straight through.
                                if (tagList.get(i).getLablel().equals("绑定/释放货位")) {
                                    if (getReleaseHw()) {
                                        goodsList.add(tagList.get(i));
                                    }
                                } else {
                                    goodsList.add(tagList.get(i));
                                }
                            }
                        }
                        goodsbean.setClassName("货品/货位");
                        // Each group stores its items as a JSON string nested inside the bean, so
                        // readers must parse it a second time.
                        goodsbean.setLableList(JSON.toJSONString(goodsList));
                        tagAllList.add(goodsbean);
                        //入库集合
                        AllLableBean indbean = new AllLableBean();
                        List<LableItemBean> inList = new ArrayList<LableItemBean>();
                        for (int i = 0; i < tagList.size(); i++) {
                            if (tagList.get(i).getLablel().equals("到库验货") || tagList.get(i).getLablel().equals("采购入库") ||
                                    tagList.get(i).getLablel().equals("直接入库") || tagList.get(i).getLablel().equals("调拨入库") ||
                                    tagList.get(i).getLablel().equals("快速退货") || tagList.get(i).getLablel().equals("完工入库") ||
                                    tagList.get(i).getLablel().equals("退货入库") || tagList.get(i).getLablel().equals("退货预入库") ||
                                    tagList.get(i).getLablel().equals("包裹登记")) {
                                inList.add(tagList.get(i));
                            }
                        }
                        indbean.setClassName("入库");
                        indbean.setLableList(JSON.toJSONString(inList));
                        tagAllList.add(indbean);
                        //盘点集合
                        AllLableBean inventorybean = new AllLableBean();
                        List<LableItemBean> inventoryList = new ArrayList<LableItemBean>();
                        for (int i = 0; i < tagList.size(); i++) {
                            if (tagList.get(i).getLablel().equals("货品盘点") || tagList.get(i).getLablel().equals("直接盘点") ||
                                    tagList.get(i).getLablel().equals("货位盘点")) {
                                inventoryList.add(tagList.get(i));
                            }
                        }
                        inventorybean.setClassName("盘点");
                        inventorybean.setLableList(JSON.toJSONString(inventoryList));
                        tagAllList.add(inventorybean);
                        //配货集合
                        AllLableBean equipmentbean = new AllLableBean();
                        List<LableItemBean> equipmentList = new ArrayList<LableItemBean>();
                        for (int i = 0; i < tagList.size(); i++) {
                            if (tagList.get(i).getLablel().equals("波次配货") || tagList.get(i).getLablel().equals("波次汇总配货") ||
                                    tagList.get(i).getLablel().equals("按单拣货") || tagList.get(i).getLablel().equals("配货汇总") ||
                                    tagList.get(i).getLablel().equals("二次分拣") || tagList.get(i).getLablel().equals("分单汇总") ||
                                    tagList.get(i).getLablel().equals("预包核对") || tagList.get(i).getLablel().equals("拣货归还") ||
                                    tagList.get(i).getLablel().equals("订单查询") || tagList.get(i).getLablel().equals("缺货统计")) {
                                equipmentList.add(tagList.get(i));
                            }
                        }
                        equipmentbean.setClassName("配货");
                        equipmentbean.setLableList(JSON.toJSONString(equipmentList));
                        tagAllList.add(equipmentbean);
                        //发货/出库集合
                        AllLableBean outdsbean = new AllLableBean();
                        List<LableItemBean> outdsList = new ArrayList<LableItemBean>();
                        for (int i = 0; i < tagList.size(); i++) {
                            if (tagList.get(i).getLablel().equals("出库验货") || tagList.get(i).getLablel().equals("后置打单") ||
                                    tagList.get(i).getLablel().equals("发货确认") || tagList.get(i).getLablel().equals("直接出库") ||
                                    tagList.get(i).getLablel().equals("调拨出库") || tagList.get(i).getLablel().equals("采购退货") ||
                                    tagList.get(i).getLablel().equals("一键调拨") || tagList.get(i).getLablel().equals("生产领料") ||
                                    tagList.get(i).getLablel().equals("标记/冻结") || tagList.get(i).getLablel().equals("岗位登记") ||
                                    tagList.get(i).getLablel().equals("包裹称重") || tagList.get(i).getLablel().equals("扫描装箱")) {
                                outdsList.add(tagList.get(i));
                            }
                        }
                        outdsbean.setClassName("发货/出库");
                        outdsbean.setLableList(JSON.toJSONString(outdsList));
                        tagAllList.add(outdsbean);
                        //库存管理集合
                        AllLableBean managebean = new AllLableBean();
                        List<LableItemBean> manageList = new ArrayList<LableItemBean>();
                        for (int i = 0; i < tagList.size(); i++) {
                            if (tagList.get(i).getLablel().equals("货位调拨") || tagList.get(i).getLablel().equals("快速组装") ||
                                    tagList.get(i).getLablel().equals("快速拆卸") || tagList.get(i).getLablel().equals("货位调换") ||
                                    tagList.get(i).getLablel().equals("序列号出入库") || tagList.get(i).getLablel().equals("查看序列号")) {
                                manageList.add(tagList.get(i));
                            }
                        }
                        managebean.setClassName("库存管理");
                        managebean.setLableList(JSON.toJSONString(manageList));
                        tagAllList.add(managebean);

                        // Both lists are written only after all the groups are built, so readers
                        // never see a half-finished grouping from this reply.
                        PreferenceUtils.setPrefString(mActivity, "lable_list", JSON.toJSONString(allTagTaleList));
                        PreferenceUtils.setPrefString(mActivity, "all_lable_list", JSON.toJSONString(tagAllList));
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
     * Reads the stored "id_list", removes its JSON quotes and splits on commas, returning true
     * when id 527 or 206 is present or when nothing is stored. For example, "101,206,204,1" gives
     * true, and "101,204,1" gives false unless an earlier call already set the flag.
     */
    private boolean getReleaseHw() {
        // Skips the lookup once flag is true, so later permission changes cannot turn the result
        // back to false within this activity instance.
        if (!flag) {
            String list = PreferenceUtils.getPrefString(mContext, "id_list", "").replace("\"", "");
            List<String> iconList = Arrays.asList(list.split(","));
            if (iconList.contains("527") || iconList.contains("206") || TextUtils.isEmpty(list)) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores the key auto-repeat caused by holding the back key down;
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isExit) {
                // Sends the user to the launcher rather than calling finish, so this activity
                // stays alive in the background.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } else {
                isExit = true;
                CustomToast.showToast(mContext, "再按一次,退出应用");
                // The Handler is created on the UI thread, so the reset runs there 2000 ms later,
                // closing the double-press window.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            }
            // Consuming the event stops the default back handling from finishing the screen.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Checks on every resume whether the speech package is installed and, while it is missing,
     * keeps a blocking install prompt on screen.
     */
    private void checkVoice() {
        boolean exist = DeviceUtil.checkAppInstalled(mContext, "com.iflytek.speechcloud");
        if (!exist) {
            // The prompt is built only once per activity instance; speak(2) runs only when it is
            // first built.
            if (tipDialog == null) {
                speak(2);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("您还没有安装语音组件，语音将无法播报，请先安装！");
                // Dismissing here does not clear tipDialog, so if the package is still missing at
                // the next resume, the same dialog is shown again.
                builder.setPositiveButton("现在安装", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The download runs through a new UpdateManager rather than the manager
                        // field.
                        new UpdateManager(MainActivity.this, false).downSpeechEngine(
                                "https://downloads.example/system/pda/normal/pda-speech/SpeechEngine.apk?OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=2508985849&Signature=YOUR_SIGNATURE");
                    }
                });
                tipDialog = builder.create();
                if (tipDialog != null) {
                    // Not cancelable, so the back key and outside touches cannot close it; only
                    // the install button does.
                    tipDialog.setCancelable(false);
                }
            }
            // Avoids calling show on a dialog that is already visible when onResume runs again.
            if (!tipDialog.isShowing()) {
                tipDialog.show();
            }
        } else {
            // Text-to-speech is initialised and the dialog released only if the prompt was built
            // earlier in this instance, which means the package was installed while this screen
            // existed.
            if (tipDialog != null) {
                MyApplication.initLocalTts();
                tipDialog.dismiss();
                tipDialog = null;
            }
        }
    }
}
