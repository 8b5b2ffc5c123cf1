package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import com.df.cloud.adapter.GoodsLayoutWindowAdapter;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.SignGoods;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Picking screen for wave waveid. It works on one current goods (mGoods) at a time. It can mark
 * layouts as out of stock and delete orders from the wave.
 */
public class WaveSingleActivity extends BaseActivity implements
        View.OnClickListener {

    private SingleWindowAdapter windowAdapter;
    private GoodsLayoutWindowAdapter layoutWindowAdapter;

    private TextView  tv_goods_needs_num;
    private TextView tv_goods_layout;
    private TextView tv_lack_goods;
    private GridView gv_goods;
    private TextView et_goods_downnum;
    private Context mContext;

    private Handler mHandler;
    private int mSelectPosition;
    private List<SingleGoods> mGoodsList = new ArrayList<SingleGoods>();
    private SingleGoods mGoods;
    private boolean windowFlag,picking_next;

    private String waveid;
    private List<String> tradeNoList = new ArrayList<String>();
    private List<TradeBean> tradeBeanList = new ArrayList<>();
    private boolean layoutCircleShow;
    private ProgressDialog mDialog;
    private Dialog signGoodsLayoutDialog;
    private List<SingleGoods> goodsLayoutList;
    private List<SignGoods> signGoodsList;
    private List<SignGoods> pickedEnableList;
    private List<String> pickedEnableLayoutList;
    private List<String> lackLayout;
    private List<String> lackOrderId;
    private Map<String, List<SignGoods>> lackGoodsMap;
    private Map<String, List<String>> pickedGoodsLayoutMap;

    /**
     * 展示所以货位的复选dialog
     */
    private void showSignGoodsLayout() {
        goodsLayoutList.clear();
        signGoodsList.clear();
        // This is a new list rather than clear(), because signConfirm stores the list object
        // itself in pickedGoodsLayoutMap. Clearing it would empty the entry kept for the previous
        // goods.
        pickedEnableLayoutList = new ArrayList<String>();
        pickedEnableList.clear();
        String[] goodslayouts = mGoods.getGoodslayout().split(",");
        for (String goodslayout : goodslayouts) {
            // Each entry reads "(layout)×count", e.g. "(A3)×2" gives layout "A3" and count 2. The
            // ")" index is taken from the whole entry but applied to the part before "×". Both
            // agree because ")" comes before "×". An entry without "×" fails on [1].
            String layout = goodslayout.split("×")[0].substring(1,
                    goodslayout.lastIndexOf(")"));
            String num = goodslayout.split("×")[1];
            goodsLayoutList.add(new SingleGoods(layout, Double
                    .parseDouble(num)));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View gvView = getLayoutInflater().inflate(
                R.layout.dialog_lack_goods_layout, null);
        final Button btn_confirm = (Button) gvView
                .findViewById(R.id.btn_confirm);
        final GridView gv_goods = (GridView) gvView.findViewById(R.id.gv_goods);
        TextView tv_lack_goods= (TextView) gvView
                .findViewById(R.id.tv_lack_goods);
        tv_lack_goods.setVisibility(View.GONE);
        layoutWindowAdapter = new GoodsLayoutWindowAdapter(mContext,
                goodsLayoutList);
        gv_goods.setAdapter(layoutWindowAdapter);
        layoutWindowAdapter.notifyDataSetChanged();
        Util.setGridViewHeightBasedOnChildren(gv_goods);

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trade id entries are separated by ";" and read "orderId:quantity". Only the part
                // before ":" is used as the order id.
                String[] tradeids = mGoods.getTradeid().split(";");
                String[] tradenos = mGoods.getTradeno().split(",");

                // Index j is also used on tradeids and tradenos. So the layout, trade id and trade
                // number strings must list their entries in the same order and number. A shorter
                // trade string throws ArrayIndexOutOfBoundsException here.
                for (int j = 0; j < goodsLayoutList.size(); j++) {

                    SingleGoods singleGoods = goodsLayoutList.get(j);
                    if (singleGoods.getHasSign() == 1) {

                        signGoodsList.add(new SignGoods(mGoods.getGoodsno(),
                                singleGoods.getGoodslayout(), Util.removeZero(""
                                + singleGoods.getGoods_count()), mGoods
                                .getPosition_name(), mGoods.getGoods_id(), mGoods
                                .getSpec_id(),tradeids[j].split(":")[0]));

                        // Keeps each order id once, even when several layouts of the same order
                        // are marked.
                        if (!lackOrderId.contains(tradeids[j].split(":")[0])){
                            lackOrderId.add(tradeids[j].split(":")[0]);
                        }

                        // SignLayout collects "layout×count" pieces joined by commas. SignTradeId
                        // collects the matching order ids in the same order, so the two stay
                        // parallel.
                        if (TextUtils.isEmpty(mGoods.getSignLayout())) {
                            mGoods.setSignLayout(singleGoods.getGoodslayout()
                                    + "×"
                                    + Util.removeZero("" + singleGoods.getGoods_count()));

                            mGoods.setSignTradeId(tradeids[j].split(":")[0]);
                        } else {
                            mGoods.setSignLayout(mGoods.getSignLayout() + ","
                                    + singleGoods.getGoodslayout() + "×"
                                    + Util.removeZero("" +singleGoods.getGoods_count()));
                            mGoods.setSignTradeId(mGoods.getSignTradeId()+","+tradeids[j].split(":")[0]);
                        }

                        // Trade number entries read "(orderNo)×...". When that number is still
                        // listed, it is dropped from tradeNoList, and its TradeBean is dropped
                        // from tradeBeanList, matched ignoring case. Without a ")" after the first
                        // character nothing is removed.
                        String t=tradenos[j].split("×")[0];
                        if (t.lastIndexOf(")") > 0) {
                            String replace = t.substring(
                                    1, t.lastIndexOf(")"));
                            if (tradeNoList.contains(replace)){
                                tradeNoList.remove(replace);
                                TradeBean tradebean=null;
                                for (TradeBean bean:tradeBeanList){
                                    if (bean.getTradeno().equalsIgnoreCase(replace)){
                                        tradebean=bean;
                                        break;
                                    }
                                }

                                if (tradebean!=null) {
                                    tradeBeanList.remove(tradebean);
                                }
                            }
                        }

                    } else {
                        pickedEnableLayoutList.add(singleGoods
                                .getGoodslayout());
                        pickedEnableList
                                .add(new SignGoods(mGoods.getGoodsno(),
                                        singleGoods.getGoodslayout(), Util.removeZero(""
                                                + singleGoods.getGoods_count()),
                                        mGoods.getPosition_name(), mGoods
                                        .getGoods_id(), mGoods.getSpec_id(),tradeids[j].split(":")[0]));
                        if (TextUtils.isEmpty(mGoods.getPickedLayout())) {
                            mGoods.setPickedLayout(singleGoods.getGoodslayout());
                        } else {
                            mGoods.setPickedLayout(mGoods.getPickedLayout()
                                    + ","
                                    + singleGoods.getGoodslayout());
                        }
                    }
                }

                setHistoryPickedGoods();

                // signConfirm runs only when at least one layout was marked; the dialog is closed
                // either way.
                if (signGoodsList.size() > 0) {
                    signConfirm();
                }
                signGoodsLayoutDialog.cancel();

            }
        });

        layoutWindowAdapter.setOnItemClick(new GoodsLayoutWindowAdapter.ItemClick() {

            @Override
            public void setOnClick(int position) {
                // Toggles the mark. 0 becomes 1, and any other value, including 1, becomes 0.
                int hasSign = -1;
                if (goodsLayoutList.get(position).getHasSign() == 0) {
                    hasSign = 1;
                } else {
                    hasSign = 0;
                }
                goodsLayoutList.get(position).setHasSign(hasSign);
                layoutWindowAdapter.notifyDataSetChanged();
            }
        });

        builder.setView(gvView);
        signGoodsLayoutDialog = builder.create();
        signGoodsLayoutDialog.show();

    }

    /**
     * 标记缺货商品之后
     */
    private void signConfirm() {

        // 缺货提醒
        speak(0);

        SignGoods signgoods;
        String layout;
        List<SignGoods> list;
        for (int i = 0; i < signGoodsList.size(); i++) {
            signgoods = signGoodsList.get(i);
            layout = signgoods.getLayout();
            // Marked entries are grouped by layout. lackLayout keeps each layout once, in the
            // order first marked.
            if (lackGoodsMap.get(layout) == null) {
                list = new ArrayList<SignGoods>();
            } else {
                list = lackGoodsMap.get(layout);
            }
            list.add(signgoods);
            lackGoodsMap.put(layout, list);
            if (!lackLayout.contains(layout)) {
                lackLayout.add(layout);
            }
        }

        mGoods.setHasSign(1);

        // The quantity still pickable is the sum over unmarked layouts. For example, unmarked
        // layouts holding 2 and 3 give a down count of 5.
        double downcount = 0;
        for (SignGoods goods : pickedEnableList) {
            downcount = Util.doubleAdd(downcount, NumberUtil.parseDouble(goods.getLackCount()));
        }

        mGoods.setGoods_downcount(downcount);

        // 有缺货最后可配位置为"-1"
        if(pickedEnableLayoutList.size()==0){
            pickedEnableLayoutList.add("-1");
        }

        // The key is goods id and unit concatenated with no separator.
        pickedGoodsLayoutMap.put(mGoods.getGoods_id()+mGoods.getUnit(),
                pickedEnableLayoutList);

        // 标记后可配的位置
        // 直接进行本次最后一个
        if (picking_next) {
            // In picking-next mode the display update and isWaveAllPicked are skipped; the goods
            // is saved and the next one loaded.
            saveGoods(mGoods);
            getNext();
        } else {
            if (!windowFlag) {
                StringBuilder layouts = new StringBuilder();
                String lackCount;
                for (SignGoods goods : pickedEnableList) {
                    // A count of exactly 1 is shown without "×". For example, A3 with 1 and B5
                    // with 2 give "(A3),(B5)×2". With layoutCircleShow the brackets are left out
                    // and the layout goes through Util.verifyNumber.
                    if (Double.parseDouble(goods.getLackCount()) == 1) {
                        lackCount = "";
                    } else {
                        lackCount = "×" + Util.removeZero(goods.getLackCount());
                    }

                    if (TextUtils.isEmpty(layouts.toString())) {
                        layouts.append(
                                layoutCircleShow ? "" : "(").append(
                                layoutCircleShow ? Util.verifyNumber(goods
                                        .getLayout()) : goods.getLayout())
                                .append(
                                        layoutCircleShow ? "" : ")").append(
                                lackCount);
                    } else {
                        layouts.append(",").append(
                                layoutCircleShow ? "" : "(").append(
                                layoutCircleShow ? Util.verifyNumber(goods
                                        .getLayout()) : goods.getLayout())
                                .append(
                                        layoutCircleShow ? "" : ")").append(
                                lackCount);
                    }
                }

                tv_goods_layout.setText(layouts.toString());
                tv_goods_layout.setTextColor(getResources().getColor(
                        R.color.yellow));

                mGoods.setEnablePickingLayout(layouts.toString());

                // When every layout was marked nothing is pickable. The full original layout
                // string is then shown in red, while EnablePickingLayout stays empty.
                if (layouts.toString().equals("")) {
                    tv_goods_layout.setText(mGoods.getGoodslayout());
                    tv_goods_layout.setTextColor(getResources().getColor(
                            R.color.red));
                }
            } else {
                // The grid adapter gets the pickable layouts, which may be only the "-1"
                // placeholder.
                windowAdapter.setPickedGoodsLayout(pickedEnableLayoutList);
                windowAdapter.notifyDataSetChanged();
            }

            saveGoods(mGoods);
            isWaveAllPicked();
        }
    }

    /**
     * 删除订单
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void deleOrderRequst(final List<String> deleOrders,String goodsid,String specid) {
        // Order numbers are sent as one comma-separated string, e.g. ["T1","T2"] gives "T1,T2".
        String tradeno = "";
        for (String delOrder : deleOrders) {
            if (TextUtils.isEmpty(tradeno)) {
                tradeno = delOrder;
            } else {
                tradeno += "," + delOrder;
            }
        }

        mDialog = DialogUtil.showProgressDialog(mContext, "订单删除中", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(this);
        basicMap.put("method", "wdgj.com.delete.wavesorder");
        basicMap.put("id", waveid);
        basicMap.put("tradeno", tradeno);
        basicMap.put("OperationType", "0");
        basicMap.put("Goods_ID",goodsid);
        basicMap.put("Spec_ID", specid);
        basicMap.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));

        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), mapToRequestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // isDestroyed needs API 17, hence the TargetApi annotation. The dialog is
                        // only cancelled while the activity is alive.
                        if (!isDestroyed() && mDialog != null && mDialog.isShowing())
                            mDialog.cancel();
                        int error_code = response.optInt("error_code");
                        // -2 logs out and 0 updates the local lists. Any other code only shows
                        // error_info. The failure callbacks only close the progress dialog.
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mDialog);
                        } else {
                            if (error_code == 0) {
                                CustomToast.showToast(mContext, "删除成功");

                                modulList(deleOrders);

                            } else {
                                String error_info = response
                                        .optString("error_info");
                                CustomToast.showToast(mContext, error_info);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        if (!isDestroyed() && mDialog != null && mDialog.isShowing())
                            mDialog.cancel();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (!isDestroyed() && mDialog != null && mDialog.isShowing())
                            mDialog.cancel();
                    }

                });
    }

    // 订单删除之后刷新显示
    private void modulList(List<String> tradeno) {

        List<SingleGoods> deleteGoodsList = new ArrayList<SingleGoods>();

        for (String tradeid : tradeno) {

            for (int j = 0; j < mGoodsList.size(); j++) {

                SingleGoods singleGoods = mGoodsList.get(j);

                // Goods with a down count of -1 were removed earlier and are skipped. So are goods
                // missing trade ids, trade numbers or layouts.
                if (singleGoods.getGoods_downcount() > -1
                        && !TextUtils.isEmpty(singleGoods.getTradeno())
                        && !TextUtils.isEmpty(singleGoods.getTradeid())
                        && !TextUtils.isEmpty(singleGoods.getGoodslayout())) {

                    List<String> gradeids = new ArrayList<String>(Arrays
                            .asList(singleGoods.getTradeid().split(";")));
                    String[] tradenos = singleGoods.getTradeno().split(",");
                    List<String> gradelayouts = new ArrayList<String>(Arrays
                            .asList(singleGoods.getGoodslayout().split(",")));

                    // 判断该商品是否是删除的订单上的

                    int index = -1;

                    for (int i = 0; i < gradeids.size(); i++) {

                        String gradeid = gradeids.get(i);
                        if (gradeid.split(":")[0].equals(tradeid)) {
                            index = i;
                            break;
                        }
                    }

                    // 不是该订单上的商品，处理下一个商品
                    if (index == -1) {
                        continue;
                    } else {
                        // Indexes tradenos with the position found in the trade ids, so both
                        // strings must keep the same entry order.
                        String t=tradenos[index].split("×")[0];
                        if (t.lastIndexOf(")") > 0) {
                            String replace = t.substring(
                                    1, t.lastIndexOf(")"));

                            if (tradeNoList.contains(replace)){
                                tradeNoList.remove(replace);

                                TradeBean tradebean=null;
                                for (TradeBean bean:tradeBeanList){
                                    if (bean.getTradeno().equalsIgnoreCase(replace)){
                                        tradebean=bean;
                                        break;
                                    }
                                }

                                if (tradebean!=null) {
                                    tradeBeanList.remove(tradebean);
                                }
                            }
                        }
                    }

                    // 如果只有一个订单，那么就可以直接删除该商品
                    if (gradeids.size() <= 1) {
                        // A goods that belongs to a single order is dropped whole, and -1 marks it
                        // as removed. Removing it from mGoodsList waits until after the loops, so
                        // index j stays valid while iterating.
                        deleteGoodsList.add(singleGoods);
                        singleGoods.setGoods_downcount(-1);
                        saveGoods(singleGoods);
                        continue;
                    }

                    // 找出订单所对应的位置,减去订单在该位置的配货数量
                    if (gradeids.get(index).split(":").length > 1) {
                        // Subtracts that order's quantity, e.g. goods_count 5 with entry "T1:2"
                        // leaves 3. An entry without ":" leaves count, ids and layouts unchanged.
                        singleGoods.setGoods_count(singleGoods.getGoods_count()
                                - Double.parseDouble(gradeids.get(index).split(
                                ":")[1]));

                        // 删除订单id
                        gradeids.remove(index);
                        // The same index is removed from ids and layouts so the two stay parallel.
                        gradelayouts.remove(index);

                        String tradeids = null;

                        for (String grade : gradeids) {
                            if (TextUtils.isEmpty(tradeids)) {
                                tradeids = grade;
                            } else {
                                tradeids += ";" + grade;
                            }
                        }

                        String gradeinfos = null;

                        for (String grade : gradelayouts) {
                            if (TextUtils.isEmpty(gradeinfos)) {
                                gradeinfos = grade;
                            } else {
                                gradeinfos += "," + grade;
                            }
                        }

                        singleGoods.setTradeid(tradeids);
                        singleGoods.setGoodslayout(gradeinfos);
                        mGoodsList.set(j, singleGoods);

                        saveGoods(singleGoods);
                    }
                }
            }
        }

        if (deleteGoodsList.size() > 0) {
            mGoodsList.removeAll(deleteGoodsList);
        }

        mSelectPosition -= 2;
        getNext();
    }


    /**
     * Shared by the plus and minus handlers of the count dialog. It holds the whole-number part of
     * the prefilled value, e.g. "2.5" gives 2.
     */
    private int count;

    /**
     * 输入数量对话框
     */
    private void showDialog(final boolean isGetAll) {

        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        //下面这个可以让dialog获得焦点,否则无法弹出软键盘
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        final Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);

        String str = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);

        // With isGetAll the field is prefilled with the full pending quantity instead of the down
        // count already entered.
        if (isGetAll)
            str = Util.removeZero(mGoods.getGoods_count() + "");

        et_count.setText(str);

        if (TextUtils.isEmpty(str) || "0".equals(str)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(str);
        }

        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        tv_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Minus stops at 1. Plus has no upper bound here; the limit is checked on confirm.
                if (count <= 1) {
                    return;
                }

                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String str = et_count.getText().toString().trim();

                if (TextUtils.isEmpty(str) || !Util.isNumeric(str)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }

                // This local count shadows the field and keeps any decimals typed.
                double count = Double.parseDouble(str);

                double count_has = mGoods.getGoods_count();

                //配货数量填写不能大于待配货量，如果一样视为直接点标记已配货
                if (count > count_has) {
                    CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                    return;
                }

                // Entering exactly the pending quantity counts as fully picked.
                if (count == count_has) {

                    if (isGetAll) {
                        String[] goodslayout = mGoods.getGoodslayout().split(",");
                        List<String> gradelayouts = new ArrayList<String>();
                        if (goodslayout.length > 0) {
                            StringBuffer buffer = new StringBuffer();
                            for (String layout : goodslayout) {
                                if (layout.contains("×")) {
                                    if (layout.split("×").length > 1) {
                                        // Builds one spoken phrase per layout, e.g. "(A3)×2" with
                                        // an empty unit gives "A3号，2". Entries without a value
                                        // after "×" are skipped.
                                        String string = layout.split("×")[0].substring(1, layout.lastIndexOf(")"))
                                                + "号，"
                                                + layout.split("×")[1]
                                                + (TextUtils.isEmpty(mGoods.getUnit()) ? "" : mGoods.getUnit());
                                        gradelayouts.add(string);
                                        if (TextUtils.isEmpty(buffer.toString()))
                                            buffer.append(string);
                                        else {
                                            buffer.append("，");
                                            buffer.append(string);
                                        }
                                    }
                                }
                            }
                            speak(buffer.toString());
                        }
                        showGoodsLayoutDialog(gradelayouts);
                        Util.hideInput(mContext, et_count);
                        dlg.cancel();
                        // Returns before the windowFlag update; the layout dialog handles the
                        // rest.
                        return;
                    } else {

                        mGoods.setGoods_downcount(mGoods.getGoods_count());
                        saveGoods(mGoods);

                        setHistoryPickedGoods();

                        if (picking_next) {
                            getNext();
                        } else {
                            et_goods_downnum.setText(Util.removeZero(""+count));
                            tv_goods_needs_num
                                    .setText(Util.removeZero(mGoods.getGoods_count() - count + ""));
                            setNextPosition(false);
                        }

                    }

                } else {
                    et_goods_downnum.setText(Util.removeZero(""+count));
                    tv_goods_needs_num
                            .setText(Util.removeZero(mGoods.getGoods_count() - count + ""));
                    mGoods.setGoods_downcount(count);
                    saveGoods(mGoods);
                    setHistoryPickedGoods();

                }
                // In window mode the grid is refreshed with the updated goods after any accepted
                // count.
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        et_count.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    btn_ok.performClick();
                }

                // Returning false lets the editor's default action run after the confirm click.
                return false;
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

}
