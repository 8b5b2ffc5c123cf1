/*
 * Builds a grid of tiles from the label list cached in preferences and launches the screen
 * matching a tapped tile. setListAdapter keeps the ten label texts this screen handles, and
 * filters them by id_list when lable_error_code is 0. It then inserts two shelving tiles, "上架" and
 * "便捷上架", when the Precise_open flag is set or the stored name is in a fixed list. The adapter and
 * the click listener both index shownLablelist by position, so both rely on the same list and
 * order. onCreate calls setListAdapter once.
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
import com.df.cloud.util.LogUtil;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InStockActivity extends BaseActivity {

    private GridView gv_gridview;
    private listAdapter adapter;
    /**
     * The latest labels parsed from the "lable_list" preference.
     */
    private List<LableItemBean> datalist;
    private Context mContext;
    /**
     * Recognised labels in stored JSON order. Repeated setListAdapter calls keep adding to it.
     */
    private List<LableItemBean> lablelist = new ArrayList<>();
    /**
     * What the grid shows and what clicks index into. It may become the same object as lablelist.
     */
    private List<LableItemBean> shownLablelist = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_instock);
        mContext = this;
        gv_gridview = (GridView) findViewById(R.id.gv_gridview);
        adapter = new listAdapter();
        // Attached first because setListAdapter ends with notifyDataSetChanged on this adapter.
        gv_gridview.setAdapter(adapter);
        setListAdapter();
    }

    /**
     * Builds shownLablelist for the grid. lablelist is appended to, never cleared, so repeated calls
     * add duplicates.
     */
    public void setListAdapter() {
        // If parsing yields null, the screen shows a toast, closes and returns early with an empty
        // grid.
        datalist = JSON.parseArray(PreferenceUtils.getPrefString(mContext, "lable_list", ""), LableItemBean.class);
        if (datalist == null) {
            CustomToast.showToast(mContext, "您没有当前模块的权限");
            mActivity.finish();
            return;
        }
        String gn_list = PreferenceUtils.getPrefString(mContext, "id_list", "");
        //以逗号分隔的权限
        List<String> feature = Arrays.asList(gn_list.split(","));
        // Logs the parsed label list as JSON text.
        LogUtil.i("---->datalist:"+JSON.toJSONString(datalist));
        // Any label text outside these ten is dropped. Matching labels keep their JSON order.
        for (int i = 0; i < datalist.size(); i++) {
            if (datalist.get(i).getLablel().equals("到库验货")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("采购入库")){
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("直接入库")){
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("调拨入库")){
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("快速退货")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("完工入库")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("退货入库")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("退货预入库")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("包裹登记")) {
                lablelist.add(datalist.get(i));
            }else if (datalist.get(i).getLablel().equals("返回")) {
                lablelist.add(datalist.get(i));
            }
        }
        // A missing key yields 1, so every recognised label is shown without id filtering.
        int lableErrorCode = PreferenceUtils.getPrefInt(mContext, "lable_error_code", 1);
        if (lableErrorCode == 0) {
            if (feature != null || feature.size() > 0) {
                // Output order follows lablelist. Each id equal to a label's lableId adds that
                // label once more. Example: id_list "9","4" with lablelist [id 4, id 9] gives [id
                // 4, id 9]. An empty entry is skipped, and a non-numeric one makes parseInt throw
                // NumberFormatException.
                for (LableItemBean item : lablelist) {
                    for (int i = 0; i < feature.size(); i++) {
                        if (!TextUtils.isEmpty(feature.get(i).replace("\"", ""))) {
                            if (Integer.parseInt(feature.get(i).replace("\"", "")) == item.getLableId()){
                                shownLablelist.add(item);
                            }
                        }
                    }
                }
            }
        } else {
            // This shares the list object rather than copying it, so the tile insertions below
            // also land in lablelist.
            shownLablelist = lablelist;
        }
        // Absent flag means false, and the account-name list below then decides.
        boolean Precise_open = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        // First insert index: example size 5 gives index 2, so it becomes third. Size 1 or 0 gives
        // index 0. The second insert then goes before the last entry: size 6 inserts at 5.
        if (Precise_open) {
            //开启精细管理
            shownLablelist.add( shownLablelist.size() < 2 ? Math.max(shownLablelist.size() - 1, 0) :2,new LableItemBean(R.drawable.icon_stockdb_out, 0,"上架"));
            shownLablelist.add(shownLablelist.size() - 1,new LableItemBean(R.drawable.icon_stockdb_in,0, "便捷上架"));
        }else if (name.equals("tenant_delta") || name.equals("tenant_epsilon") ||name.equals("user_zeta")||name.equals("user_eta")
                ||name.equals("user_theta")||name.equals("user_beta")||name.equals("test_iota")|| name.equals("10000000001")
                ||name.equals("tenant_kappa")){
            // Same placement as the Precise_open branch. Example: an empty list gets "上架" at 0,
            // then "便捷上架" at 0, ending as [便捷上架, 上架].
            shownLablelist.add( shownLablelist.size() < 2 ? Math.max(shownLablelist.size() - 1, 0) :2,new LableItemBean(R.drawable.icon_stockdb_out, 0,"上架"));
            shownLablelist.add(shownLablelist.size() - 1,new LableItemBean(R.drawable.icon_stockdb_in,0, "便捷上架"));
        }
        // Both branches leave at least two tiles, so this only fires when neither branch ran.
        // finish() does not return, so the notify and listener setup still execute.
        if (shownLablelist.size() == 1) {
            //如果没有权限
            shownLablelist.clear();
            CustomToast.showToast(mContext, "您没有当前模块的权限");
            mActivity.finish();
        }
        adapter.notifyDataSetChanged();
        // Each call installs a fresh listener in place of the previous one.
        gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch is by label text at the clicked position in shownLablelist. Unmatched
                // labels do nothing.
                switch (shownLablelist.get(position).getLablel()) {
                    case "到库验货":
                        startActivity(new Intent(mContext, InstockExamineActivity.class));//到库验货
                        break;
                    case "采购入库":
                        startActivity(new Intent(mContext, InstockPurchaseActivity.class));//采购入库
                        break;
                    case "直接入库":
                        // "1" is passed here where the other grid passes "0" for the same key.
                        startActivity(new Intent(mContext, OtherStockActivity.class).putExtra("stocktype", "1"));//直接入库
                        break;
                    case "调拨入库":
                        // The other grid opens this activity with "0" for stockdb_type_main. This
                        // one passes "1".
                        startActivity(new Intent(mContext, StockDB_Orders.class).putExtra("stockdb_type_main","1"));//调拨入库
                        break;
                    case "快速退货":
                        startActivity(new Intent(mContext, OrderQuickReturnActivity.class));//快速退货
                        break;
                    case "完工入库":
                        startActivity(new Intent(mContext, StockInCompleteActivity.class));//完工入库
                        break;
                    case "退货预入库":
                        startActivity(new Intent(mContext, ReturnStorageActivity.class));//退货预入库
                        break;
                    case "退货入库":
                        startActivity(new Intent(mContext, InstockGoodsReturnActivity.class));//退货入库
                        break;
                    // These two tiles exist only through the insertions above, not from the stored
                    // JSON.
                    case "上架":
                        startActivity(new Intent(mContext, TransferPutShelvesActivity.class));//上架
                        break;
                    case "便捷上架":
                        startActivity(new Intent(mContext, FastUpShelvesActivity.class));
                        break;
                    case "包裹登记":
                        startActivity(new Intent(mContext, PackageRegsitionActivity.class));
                        break;
                    // The back tile only closes this screen.
                    case "返回":
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Adapter over shownLablelist. Its count and rows follow that list directly.
     */
    private class listAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownLablelist.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the bean. Callers index shownLablelist themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row when available, and otherwise inflates one and stores its
            // holder as the tag for later reuse.
            ViewHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_query_lable, null, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            LableItemBean item = shownLablelist.get(position);
            holder.iv_locan.setImageResource(item.getResId());
            holder.tv_name.setText(item.getLablel());
            // Sets the tile colour by label. Labels without a case leave a recycled row's previous
            // background in place.
            switch (item.getLablel()){
                case "到库验货": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods);
                }
                break;
                case "采购入库": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_location);
                }
                break;
                case "直接入库": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_bind_goods_location);
                }
                break;
                case "调拨入库": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_stockdb_in);
                }
                break;
                case "快速退货": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_sorting);
                }
                break;
                case "完工入库": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_picking);
                }
                break;
                case "退货入库": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods);
                }
                break;
                case "退货预入库": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_location);
                }
                break;
                case "上架": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_single);
                }
                break;
                case "便捷上架": {
                    holder.ll_goods_query.setBackgroundResource(R.color.text_num_color_green);
                }
                break;
                case "包裹登记": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_single);
                }
                break;
                case "返回": {
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_back);
                }
                break;
            }
            return view;
        }

        /**
         * Caches the icon, name and background container for one inflated row.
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
