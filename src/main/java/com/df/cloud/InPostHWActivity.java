/*
 * Builds a grid of tiles from the label list cached in preferences and opens the screen tied to
 * whichever tile is tapped. setListAdapter parses that list and keeps the thirteen label texts
 * this screen handles. When lable_error_code is 0 it filters them by the comma-separated id_list,
 * and it may add one extra tile for listed account names. The result goes into shownLablelist. The
 * inner adapter and the click listener both index shownLablelist by grid position, so they must
 * see the same list in the same order. onCreate builds the list once, and onResume runs
 * setListAdapter again only under its size check.
 */
package com.df.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.model.LableItemBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InPostHWActivity extends BaseActivity {

    private GridView gv_gridview;
    private listAdapter adapter;
    /**
     * Raw labels parsed from preferences. Each setListAdapter call replaces this list.
     */
    private List<LableItemBean> datalist;
    /**
     * Labels whose text this screen recognises, kept in the order they appear in the stored JSON.
     */
    private List<LableItemBean> lablelist = new ArrayList<>();
    /**
     * Backs the grid and the click dispatch. After the else branch in setListAdapter it is the
     * same object as lablelist.
     */
    private List<LableItemBean> shownLablelist = new ArrayList<>();
    /**
     * Set in onCreate before setListAdapter runs, because the preference reads and the adapter's
     * inflater need it.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_poststock);
        mContext = this;
        gv_gridview = (GridView) findViewById(R.id.gv_gridview);
        // The adapter must be attached before setListAdapter, which calls notifyDataSetChanged on
        // it.
        adapter = new listAdapter();
        gv_gridview.setAdapter(adapter);
        // Fills shownLablelist, which the adapter reads, and installs the click listener.
        setListAdapter();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // adapter.getCount() returns shownLablelist.size(), so this compares the list with its own
        // size.
        if (adapter!= null && adapter.getCount() != shownLablelist.size()){
            shownLablelist.clear();
            setListAdapter();
        }
    }
    /**
     * Builds shownLablelist from the "lable_list" JSON in preferences. lablelist is appended to, never
     * cleared, so each call adds the matching labels again.
     */
    public void setListAdapter() {
        // When parsing yields null the screen shows a no-permission toast and closes. The return
        // skips everything below, so the grid stays empty.
        datalist = JSON.parseArray(PreferenceUtils.getPrefString(mContext, "lable_list", ""), LableItemBean.class);
        if (datalist == null) {
            CustomToast.showToast(mContext, "您没有当前模块的权限");
            mActivity.finish();
            return;
        }
        String gn_list = PreferenceUtils.getPrefString(mContext, "id_list", "");
        //以逗号分隔的权限
        List<String> feature = Arrays.asList(gn_list.split(","));
        // Only labels whose text matches one of the listed strings are copied. Any other label is
        // dropped, and the JSON order is kept.
        for (int i = 0; i < datalist.size(); i++) {
            if (datalist.get(i).getLablel().equals("出库验货")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("后置打单")){
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("发货确认")){
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("直接出库")){
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("调拨出库")){
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("采购退货")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("返回")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("一键调拨")) {
                lablelist.add(datalist.get(i));
            } else if (datalist.get(i).getLablel().equals("生产领料")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("标记/冻结")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("岗位登记")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("包裹称重")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("扫描装箱")) {
                lablelist.add(datalist.get(i));
            }
        }
        // A missing key gives 1, so the else branch shows every recognised label without id
        // filtering.
        int lableErrorCode = PreferenceUtils.getPrefInt(mContext, "lable_error_code", 1);
        if (lableErrorCode == 0) {
            if (feature.size() > 0) {
                // The outer loop runs over labels, so output follows lablelist order, not id_list
                // order. A label is added once per matching id, so a repeated id shows that tile
                // twice. Example: ids 7 and 3 with lablelist [id 3, id 7] give [id 3, id 7].
                for (LableItemBean item : lablelist) {
                    for (int i = 0; i < feature.size(); i++) {
                        // This skips empty entries, such as the single "" from an empty id_list,
                        // which would otherwise make parseInt throw.
                        if (!TextUtils.isEmpty(feature.get(i).replace("\"", ""))) {
                            // A non-empty entry that is not an integer makes Integer.parseInt
                            // throw NumberFormatException.
                            if (Integer.parseInt(feature.get(i).replace("\"", "")) == item.getLableId()) {
                                shownLablelist.add(item);
                            }
                        }
                    }
                }
            }
        } else {
            // Assigns the same list object rather than a copy, so later inserts into shownLablelist
            // also appear in lablelist.
            shownLablelist = lablelist;
        }
        // Exactly one remaining tile counts as no permission. finish() does not end this method,
        // so the name check, notify and listener setup below still run.
        if (shownLablelist.size() == 1) {
            //如果没有权限
            shownLablelist.clear();
            CustomToast.showToast(mContext, "您没有当前模块的权限");
            finish();
        }
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        // Only these three stored account names get the extra tile, whatever id filtering did.
        if (name.equals("tenant_alpha")||name.equals("user_beta")||name.equals("test_gamma")){
            // The tile goes in before the current last entry. Example: [A, B, C, D] has size 4, so
            // it is inserted at index 3, giving [A, B, C, new, D]. An empty list inserts at 0.
            shownLablelist.add(shownLablelist.size()<1?0:(shownLablelist.size() - 1),new LableItemBean(R.drawable.icon_query, 0,"委外单据打印"));
        }
        adapter.notifyDataSetChanged();
        // This installs a new listener on every call, replacing the previous one.
        gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch is by label text at the clicked position in shownLablelist. A label with no
                // case does nothing.
                switch (shownLablelist.get(position).getLablel()) {
                    case "出库验货":
                        startActivity(new Intent(mContext, StockoutCheckActivity.class));
                        break;
                    case "后置打单":
                        startActivity(new Intent(mContext, PostOrderPrintActivity.class));
                        break;
                    case "发货确认":
                        startActivity(new Intent(mContext, NewHPSendSureActivity.class));
                        break;
                    case "直接出库":
                        // The same activity is opened from the other grid with "1". Here the extra
                        // is "0".
                        startActivity(new Intent(mContext, OtherStockActivity.class).putExtra("stocktype", "0"));
                        break;
                    case "调拨出库":
                        // The other grid passes "1" for this key. This one passes "0".
                        startActivity(new Intent(mContext, StockDB_Orders.class).putExtra("stockdb_type_main","0"));
                        break;
                    case "采购退货":
                        startActivity(new Intent(mContext, PurchaseReturnActivity.class));//采购退货
                        break;
                    case "生产领料":
                        startActivity(new Intent(mContext, StockOutProductionOrders.class));
                        break;
                    case "一键调拨":
                        startActivity(new Intent(mContext, OneKeyAllotActivity.class));
                        break;
                    case "标记/冻结":
                        startActivity(new Intent(mContext, OrderfreezeActivity.class));
                        break;
                    case "岗位登记":
                        startActivity(new Intent(mContext, TradePackageReg.class));
                        break;
                    case "包裹称重":
                        startActivity(new Intent(mContext, PackageWeightActivity.class));
                        break;
                    case "委外单据打印":
                        startActivity(new Intent(mContext, OutSourcingActivity.class));
                        break;
                    case "扫描装箱":
                        startActivity(new Intent(mContext, JitTradeBoxUpActivity.class));
                        break;
                    // The back tile just closes this screen rather than opening another.
                    case "返回":
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Grid adapter over shownLablelist, so any change to that list needs notifyDataSetChanged.
     */
    private class listAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownLablelist.size();
        }

        @Override
        public Object getItem(int position) {
            // This returns the position, not the bean. Item data is read straight from
            // shownLablelist.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row when one is given, and inflates a new one only when view is
            // null. The holder stored as the tag avoids repeated findViewById calls.
            ViewHolder holder = null;
            if (view == null) {
                // Inflating with a null parent and false means the layout's root params are not
                // applied from the GridView.
                view = LayoutInflater.from(mContext).inflate(R.layout.item_query_lable, null, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            LableItemBean item = shownLablelist.get(position);
            holder.iv_locan.setImageResource(item.getResId());
            holder.tv_name.setText(item.getLablel());
            // Picks the tile background by label text. A label with no case sets no background, so
            // a recycled row keeps whatever background it last had.
            switch (item.getLablel()){
                case "出库验货": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_stockoutchk);
                }
                break;
                case "后置打单": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_instock);
                }
                break;
                case "发货确认": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_adjh);
                }
                break;
                case "直接出库": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_single);
                }
                break;
                case "调拨出库": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_stockdb_out);
                }
                break;
                case "采购退货": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_blue);
                }
                break;
                case "生产领料": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_inventory_goods);
                }
                break;
                case "返回": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_back);
                }
                break;
                case "一键调拨": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_instock);
                }
                break;
                case "标记/冻结": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_blue);
                }
                break;
                case "岗位登记": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_tradepackagereg);
                }
                break;
                case "包裹称重": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_inventory_direct);
                }
                break;
                case "委外单据打印": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_single);
                }
                break;
                case "扫描装箱": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_adjh);
                }
                break;
            }
            return view;
        }

        /**
         * Holds the icon, name and background container found once per inflated row.
         */
        class ViewHolder {
            ImageView iv_locan;
            TextView tv_name;
            LinearLayout ll_goods_query;

            public ViewHolder(View view) {
                iv_locan = (ImageView) view.findViewById(R.id.iv_locan);
                tv_name = (TextView) view.findViewById(R.id.tv_name);
                ll_goods_query = (LinearLayout) view.findViewById(R.id.ll_goods_query);
            }
        }
    }

}
