/*
 * Shows a list of goods handed in by the launching screen, lets the user toggle rows as selected,
 * and turns the selection into a replenishment order on the server. goodsConfirm sends one entry
 * per distinct selected barcode, and the server's answer sets the next step. A conflict answer
 * lists goods already in other unfinished orders and offers to drop them and retry. A success
 * either confirms the new order at once (quick mode, extra "fast_replenishment" equal to "1") or
 * asks the user first, and confirming opens the details screen for that order. Tapping an item
 * picture shows its stored URL or fetches a picture path. mGoodsList, delList and the progress
 * dialogs are shared between the click handlers and the network callbacks, and callbacks close the
 * dialogs only while the activity is not destroyed.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.JZHWGoodsAdapter;
import com.df.cloud.bean.ExistGoods;
import com.df.cloud.bean.HwGoods;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 登记记录
 */
public class ReplenishmentRegisterRecordActivity extends BaseActivity {

    /**
     * Right-hand title button; its label depends on the mode, but a tap always runs goodsConfirm.
     */
    private TextView tv_releaseHW;
    /**
     * Progress dialog of the picture request; held here so onDestroy can cancel it if the request
     * is still running.
     */
    private ProgressDialog dialog;
    private ListView lv_hw_goods;
    private JZHWGoodsAdapter adapter;
    /**
     * Replaced in onCreate by the list from the intent extras; the item and picture click handlers
     * index this field with the adapter position.
     */
    private List<HwGoods> mGoodsList = new ArrayList<>();
    private Context mContext;
    private TextView tv_list;
    /**
     * picname, picurl and goods_name are filled by the picture click just before getGoodspic reads
     * them.
     */
    private String picname;
    private String picurl;
    private String goods_name;
    /**
     * The value "1" selects quick mode, which changes the title texts and skips the confirm prompt
     * after an order is created.
     */
    private String fast_replenishment;
    /**
     * The launching intent, reused with setClass to start the next screens, so its extras travel
     * along.
     */
    private Intent intent;
    private int sound_type;
    /**
     * Rows matched by getDelGodods; removed from mGoodsList when the user accepts the removal, and
     * cleared on every rebuild.
     */
    List<HwGoods> delList =new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_query);
        mContext = this;
        // getExtras() returns null when the launcher sent no extras, so this screen must always be
        // started with a bundle.
        fast_replenishment = getIntent().getExtras().getString("fast_replenishment");
        // initView builds the adapter over the initial empty list; the real list is given to it
        // with setList once it is read from the intent.
        initView();
        initTitle();
        intent = getIntent();
        // The key "checkorder_no" carries the parcelable list of goods rows.
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        adapter.setList(mGoodsList);
    }

    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        tv_list.setTextColor(getResources().getColor(R.color.blue));
        tv_list.setVisibility(View.GONE);
        // The barcode input row is hidden; this screen only works on the list it was given.
        findViewById(R.id.ll_barcode).setVisibility(View.GONE);
        findViewById(R.id.tv_margin).setVisibility(View.VISIBLE);
        lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);
        adapter = new JZHWGoodsAdapter(mContext, mGoodsList);
        lv_hw_goods.setAdapter(adapter);
        adapter.setType(2);
        lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter position indexes mGoodsList directly, so both must hold the same
                // rows.
                HwGoods goods = mGoodsList.get(position);
                ImageView iv_choose = (ImageView) view.findViewById(R.id.iv_choose);
                LinearLayout ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
                // A select flag of 0 means unselected and 1 means selected; each tap flips it and
                // restyles the tapped row view right away before the adapter is notified.
                if (goods.getSelectFlag() == 0) {
                    iv_choose.setVisibility(View.VISIBLE);
                    ll_item.setBackground(getResources().getDrawable(R.drawable.blue_stroke));
                    goods.setSelectFlag(1);
                } else {
                    iv_choose.setVisibility(View.GONE);
                    ll_item.setBackground(getResources().getDrawable(R.color.white));
                    goods.setSelectFlag(0);
                }
                adapter.notifyDataSetChanged();

            }
        });
        // The picture tap copies the row's picture name, goods name and URL into fields, which
        // getGoodspic then uses.
        adapter.setItemPicClick(new JZHWGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                HwGoods goods = mGoodsList.get(position);
                picname = goods.getPicname();
                goods_name = goods.getGoodsname();
                picurl = goods.getPicurl();
                getGoodspic();
            }
        });
    }

    /**
     * 获取商品图片
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a picture URL is shown with mode 2 and no request; otherwise the
        // picture path is queried by picname and shown with mode 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        // This local dialog hides the field of the same name. It is the one the callbacks close
        // and the one passed to logout. It is also kept in the field so onDestroy can close it.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        this.dialog = dialog;
        // The request map starts from the basic parameters supplied by HttpUtil and adds the
        // method name and picture name.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);

        String warehousecode = PreferenceUtils.getPrefString(mContext, "name", "");
        // picflag is "2" only when the stored "name" preference equals "sample001"; an empty or
        // other value sends "1".
        if (warehousecode.equals("sample001")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The dialog is cancelled only while the activity is alive, so a late response
                // after leaving the screen does not touch a dead window.
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // error_code -2 logs out with code 200 and this dialog; 0 means error_info holds
                // the picture path; any other code shows error_info as a toast.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    String picpath = response.optString("error_info");
                    // speak(0) accompanies success here and speak(2) accompanies every failure
                    // branch of the network calls in getGoodspic and goodsConfirm.
                    speak(0);
                    showPicDialog(picpath, goods_name, 1);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                super.onFailure(statusCode, headers, t, e);
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    private void initTitle() {
        TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
        tv_releaseHW = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_releaseHW.setText("生成补货单");
        tv_releaseHW.setVisibility(View.VISIBLE);
        //两种功能合在一起，名称及按钮名字有变
        if (!TextUtils.isEmpty(fast_replenishment) && fast_replenishment.equals("1")) {
            tv_title.setText("快捷登记记录");
            tv_releaseHW.setText("开始补货");
        } else {
            tv_title.setText("登记记录");
            tv_releaseHW.setText("生成补货单");
        }
        tv_back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        tv_releaseHW.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goodsConfirm();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showDialogs(final String tradeID) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setMessage("即时补货").setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        startReplenishment(tradeID);
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        intent.setClass(mContext, ReplenishmentRegisterActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        // The prompt is shown only while the activity is alive, because a response can arrive
        // after the screen has been destroyed.
        if (!this.isDestroyed()) {
            dialog.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the picture dialog field is cleaned up here; mPD_dialog is closed by the callbacks
        // themselves.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * @param list 返回的多余重复商品
     * @param info 返回的多余重复商品消息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPromoteDialog(final List<ExistGoods> list, final String info) {
        // The server list names goods already held by other unfinished orders; the info text is
        // received but the message is built from local rows.
        AlertDialog.Builder builder = new AlertDialog.Builder(ReplenishmentRegisterRecordActivity.this);
        builder.setTitle("该次登记有货品在其他未完成补货单中，确认剔除？");
        // getDelGodods both builds this message and refills delList, so it must run before the
        // remove button can be pressed.
        builder.setMessage(getDelGodods(list));

        builder.setPositiveButton("剔除", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Removing the conflicting rows and calling goodsConfirm again resubmits the
                // remaining selected rows; for example, if A and B are selected and A conflicts,
                // the retry sends only B.
                mGoodsList.removeAll(delList);
                adapter.notifyDataSetChanged();
                goodsConfirm();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (!this.isDestroyed()) {
            builder.show();
        }
    }

    /**
     * Distinct barcodes of the selected rows, rebuilt on each call; as a HashSet it iterates in no
     * fixed order, so payload order may differ from list order.
     */
    private Set<String> GoodsSet = new HashSet<>();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // This dialog cannot be cancelled by the user; the empty selection path and every callback
        // close it.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.replenishment.create");
        // The warehouse id defaults to 0 and the login name to an empty string when the
        // preferences are not set.
        int warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        List<InnerInstockGoods> listInnerInStockGoods = new ArrayList<>();
        GoodsSet.clear();
        // Example: rows A selected, B selected, a second A selected, C unselected give the set {A,
        // B}, so two entries are sent and A's ids come from the first A row.
        for (int k = 0; k < mGoodsList.size(); k++) {
            int type = mGoodsList.get(k).getSelectFlag();
            if (type == 1) {
                String filterGoods = mGoodsList.get(k).getBarcode();//获取筛选后的货品条码
                GoodsSet.add(filterGoods);
            }
        }
        for (String filterBarcode : GoodsSet) {
            for (HwGoods goods : mGoodsList) {
                // The first selected row whose barcode matches exactly supplies the ids and
                // position. Later rows with the same barcode are skipped by the break.
                if (goods.getSelectFlag() == 1 && filterBarcode.equals(goods.getBarcode())) {
                    InnerInstockGoods innerinstock = new InnerInstockGoods();
                    innerinstock.setGoodsid(goods.getGoods_id());
                    innerinstock.setSpecid(goods.getSpec_id());
                    innerinstock.setGoodsname(goods.getGoodsname());
                    innerinstock.setOutpostionid(goods.getPositionsid());
                    innerinstock.setBarcode(goods.getBarcode());
                    listInnerInStockGoods.add(innerinstock);
                    break;
                }
            }
        }
        // With no selected rows no request is sent; the user gets a sound and a toast, and the
        // dialog is closed here.
        if (listInnerInStockGoods.size() < 1) {
            speak(2);
            CustomToast.showToast(mContext, "当前不存在登记的货品,请尽快完成之前的补货单！");
            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                mPD_dialog.cancel();
            }
            return;
        }
        // The content parameter is a JSON object built by concatenation: warehouseid and operater
        // as quoted strings, and goods as a fastjson array of the entries.
        map.put("content", "{\"warehouseid\":\"" + warehouseid + "\",\"operater\":\"" + loginname + "\",\"goods\":" + JSONArray.toJSONString(listInnerInStockGoods) + "}");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // Codes: -2 only warns about a clock mismatch (unlike the other calls it does not
                // log out), 0 puts the new order id in error_info, 1 means nothing needs
                // replenishing, 2 means conflicting goods arrive in "list", and any other code
                // shows error_info.
                int error_code = response.optInt("error_code");
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                String error_info = response.optString("error_info");
                if (error_code == -2) {
                    CustomToast.showToast(mContext, "本地时间与服务器时间不一致");
                } else if (error_code == 0) {
                    speak(0);
                    CustomToast.showToast(mContext, "补货单生成成功");
                    // Quick mode confirms the new order at once; otherwise the user is asked first
                    // through showDialogs.
                    if (!TextUtils.isEmpty(fast_replenishment) && fast_replenishment.equals("1")) {
                        startReplenishment(error_info);
                    } else {
                        showDialogs(error_info);
                    }
                } else if (error_code == 1) {
                    CustomToast.showToast(mContext, "登记货位无需补货！");
                    speak(2);
                } else if (error_code == 2) {
                    // fastjson maps each element of the "list" string onto ExistGoods before the
                    // removal prompt is shown.
                    List<ExistGoods> list = JSONArray.parseArray(response.optString("list"), ExistGoods.class);
                    String info = response.optString("error_info");
                    showPromoteDialog(list,info);
                } else {
                    String error = response.optString("error_info");
                    CustomToast.showToast(mContext, error);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                super.onFailure(statusCode, headers, t, e);
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * Matches every row, selected or not, whose goods id and spec id both equal a conflict entry,
     * and joins the matches as "barcode【spec name】" separated by commas. Example: rows (g1, s1,
     * 111, Red) and (g2, s2, 222, Blue) against the entry (g1, s1) give "111【Red】" and delList
     * holds the first row.
     */
    private String getDelGodods(List<ExistGoods> list) {
        StringBuilder sd = new StringBuilder();
        delList.clear();
        for (HwGoods goods : mGoodsList) {
            for (ExistGoods exist : list) {
                if (goods.getGoods_id().equals(exist.getGoodsid()) && goods.getSpec_id().equals(exist.getSpecid())) {
                    // The comma is added only before the second and later matches, so the text
                    // never starts with one.
                    if (TextUtils.isEmpty(sd.toString())) {
                        sd.append(goods.getBarcode());
                        sd.append("【" + goods.getSpec_name() + "】");
                    } else {
                        sd.append(",");
                        sd.append(goods.getBarcode());
                        sd.append("【" + goods.getSpec_name() + "】");
                    }
                    // A row that matches two entries is added twice; removeAll still removes it
                    // from the list.
                    delList.add(goods);
                }
            }
        }
        return sd.toString();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void startReplenishment(final String tradeID) {
        // Unlike goodsConfirm, this progress dialog can be cancelled by the user; the request
        // carries on either way.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        // The confirm call sends the order id as ID, OperationType "1" and the operator login
        // name.
        map.put("method", "wdgj.pda.replenishment.confirm");
        map.put("ID", tradeID);
        map.put("OperationType", "1");
        map.put("content", null);

        String loginName = PreferenceUtils.getPrefString(mContext, "loginname", "");
        map.put("operater", loginName);

        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // error_code -2 logs out with code 100 and the progress dialog.
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    // On success the same order id goes into both stockdb_id and stockdb_no before
                    // the details screen opens and this one finishes.
                    intent.setClass(mContext, ReplenishmentDetailsActivity.class);
                    intent.putExtra("stockdb_id", tradeID);
                    intent.putExtra("stockdb_no", tradeID);
                    startActivity(intent);
                    finish();
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                super.onFailure(statusCode, headers, t, e);
                if (!ReplenishmentRegisterRecordActivity.this.isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }


    /**
     * One entry of the goods array sent to the create call; fastjson serialises it through its
     * getters, so the keys are goodsid, specid, outpostionid, goodsname and barcode.
     */
    class InnerInstockGoods {
        private String goodsid;
        private String specid;
        private String outpostionid;
        private String goodsname;
        private String barcode;

        public InnerInstockGoods() {
        }

        public String getGoodsid() {
            return goodsid;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public String getOutpostionid() {
            return outpostionid;
        }

        /**
         * Filled from the row's positionsid in goodsConfirm.
         */
        public void setOutpostionid(String outpostionid) {
            this.outpostionid = outpostionid;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }
    }

    /**
     * Main-looper handler passed to LoginOutUtil.logout; the picture query passes code 200 and the
     * confirm call passes code 100.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };
}
