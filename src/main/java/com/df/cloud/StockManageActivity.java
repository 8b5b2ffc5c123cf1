/*
 * Builds a grid of stock-management tiles from label data saved in preferences and opens a
 * matching screen when a tile is tapped. onCreate attaches the adapter, then setListAdapter parses
 * the stored labels and keeps a fixed set of label texts. It filters them by stored ids when the
 * stored error code is 0, inserts extra tiles depending on a flag and the stored user name, and
 * then refreshes the grid. The adapter and the click listener both read shownLablelist, and both
 * pick colors and target activities by comparing the tile's label text.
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

public class StockManageActivity extends BaseActivity {
    private Context mContext;
    private GridView gv_gridview;
    /**
     * lablelist holds the whitelisted entries from preferences. shownLablelist is the filtered list
     * the grid actually shows.
     */
    private ArrayList<LableItemBean> lablelist = new ArrayList();
    private ArrayList<LableItemBean> shownLablelist = new ArrayList();
    /**
     * Parsed from the "lable_list" preference; null when parsing yields nothing, which ends the
     * activity.
     */
    private List<LableItemBean> datalist;
    /**
     * Read from "lable_error_code", defaulting to 1 when absent. Only 0 turns on id filtering; any
     * other value shows every kept label.
     */
    private int juris_code;
    /**
     * Permission ids from "id_list", read both by the filter and by the click check for the
     * replenishment-register tile.
     */
    private List<String> idlist;
    /**
     * From "Precise_open" (default false). When true, four extra tiles are added whatever the user
     * name.
     */
    private boolean preciseFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_query);
        mContext = this;
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        gv_gridview = findViewById(R.id.gv_gridview);
        // The adapter is attached while shownLablelist is still empty. setListAdapter fills the list
        // and then calls notifyDataSetChanged.
        adapter = new listAdapter();
        gv_gridview.setAdapter(adapter);
        setListAdapter();
    }

    private listAdapter adapter;

    /**
     * This method appends to lablelist and shownLablelist without clearing them first. It relies on
     * being called only once per activity instance, or tiles would repeat.
     */
    public void setListAdapter() {
        // An empty stored string makes the parse return null, which is handled just below.
        datalist = JSON.parseArray(PreferenceUtils.getPrefString(mContext, "lable_list", ""), LableItemBean.class);
        if (datalist == null) {
            CustomToast.showToast(mContext, "您没有当前模块的权限");
            mActivity.finish();
            return;
        }
        // Arrays.asList returns a fixed-size view, so idlist is only read, never added to.
        // The stored list is a JSON string, so its quotes are stripped before splitting.
        idlist = Arrays.asList(PreferenceUtils.getPrefString(mContext, "id_list", "").replace("\"", "").split(","));
        // Reading the default of 1 means a missing code shows all kept labels without id
        // filtering.
        juris_code = PreferenceUtils.getPrefInt(mContext, "lable_error_code", 1);
        // Only labels whose text matches one of the listed strings reach lablelist. Any other
        // stored label is dropped here, whatever its id.
        for (int i = 0; i < datalist.size(); i++) {
            if (datalist.get(i).getLablel().equals("货位调拨") || datalist.get(i).getLablel().equals("快速组装") ||
                    datalist.get(i).getLablel().equals("快速拆卸") || datalist.get(i).getLablel().equals("返回") ||
                    datalist.get(i).getLablel().equals("货位调换") || datalist.get(i).getLablel().equals("序列号出入库") ||
                    datalist.get(i).getLablel().equals("查看序列号") || datalist.get(i).getLablel().equals("查看批次") ||
                    datalist.get(i).getLablel().equals("组装拆卸")) {
                lablelist.add(datalist.get(i));
            }
        }


        if (juris_code == 0) {
            // Splitting an empty string still yields one empty element, so this size check passes.
            // The isEmpty test below then skips that element.
            if (idlist.size() > 0) {
                for (LableItemBean data : lablelist) {
                    for (int i = 0; i < idlist.size(); i++) {
                        // Each kept label is compared with every id. For example, a stored
                        // "\"5\",\"9\"" becomes "5,9", and a label whose lableId is 9 is added.
                        if (!TextUtils.isEmpty(idlist.get(i).replace("\"", "")) && Integer.parseInt(idlist.get(i).replace("\"", "")) == data.getLableId()) {
                            shownLablelist.add(data);
                        }
                    }
                }
            }
        } else {
            shownLablelist.addAll(lablelist);
        }
        String user_name = PreferenceUtils.getPrefString(mContext, "name", "");
        // The flag alone is enough. Otherwise the stored user name must equal one of the listed
        // account names.
        if (preciseFlag ||
                user_name.equals("account01") || user_name.equals("account02") || user_name.equals("account03") || user_name.equals("account04") ||
                user_name.equals("account05") || user_name.equals("account06") || user_name.equals("account07") || user_name.equals("account08") ||
                user_name.equals("account09") || user_name.equals("account10") || user_name.equals("account11") || user_name.equals("account12")) {
            // "补货登记" goes to the front and "补货" becomes the second tile. Inserting at index 1 is
            // valid because the list holds at least one item after the first insert.
            shownLablelist.add(0, new LableItemBean(R.drawable.icon_picking, 0, "补货登记"));
            shownLablelist.add(1, new LableItemBean(R.drawable.icon_inventory_hp, 0, "补货"));
            // Inserting at size()-1 places a tile just before the current last one. For example,
            // [A, B, C] becomes [A, B, new, C], and the next insert lands after "new" but still
            // before C.
            shownLablelist.add(shownLablelist.size() - 1, new LableItemBean(R.drawable.icon_stockdb_in, 0, "次品调拨"));
            shownLablelist.add(shownLablelist.size() - 1, new LableItemBean(R.drawable.icon_inventory, 0, "快捷补货"));
        }
        if (user_name.equals("account13") || user_name.equals("account06") || user_name.equals("account14")) {
            // On an empty list size()-1 would be -1, so index 0 is used instead to avoid an
            // IndexOutOfBoundsException.
            shownLablelist.add(shownLablelist.size() < 1 ? 0 : shownLablelist.size() - 1, new LableItemBean(R.drawable.icon_inventory_direct, 0, "货品调拨"));
        }
        // A grid left with exactly one tile is treated as having no permission. The list is
        // cleared, a toast is shown and the activity is finished.
        if (shownLablelist.size() == 1) {
            shownLablelist.clear();
            CustomToast.showToast(mContext, "您没有当前模块的权限");
            mActivity.finish();
        }
        // Required because the adapter was attached before the list was filled. Without this call
        // the grid would keep showing its initial empty state.
        adapter.notifyDataSetChanged();
        gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The switch matches on label text, so renaming a label changes both its target
                // here and its color in getView. A label with no case does nothing when tapped.
                switch (shownLablelist.get(position).getLablel()) {
                    case "返回":
                        finish();
                        break;
                    case "货品调拨":
                        startActivity(new Intent(mContext, WarehouseAllotActivity.class));
                        break;
                    case "补货":
                        startActivity(new Intent(mContext, ReplenishmentListActivity.class));
                        break;
                    case "快捷上架":
                        startActivity(new Intent(mContext, InventoryFastUpActivity.class));
                        break;
                    case "货位调换":
                        startActivity(new Intent(mContext, HWExchangeOutActivity.class));
                        break;

                    case "补货登记":
                        // A juris_code of 1 grants access regardless of the ids.
                        if ((idlist != null && idlist.contains("2108")) || juris_code == 1) {
                            // The register screen receives "fast_replenishment" as "0". The "快捷补货"
                            // tile opens the same screen with "1".
                            startActivity(new Intent(mContext, ReplenishmentRegisterActivity.class).putExtra("fast_replenishment", "0"));
                        } else {
                            CustomToast.showToast(mContext, "没有该权限，请确认管家是否赋予权限！");
                            speak(2);
                        }
                        break;
                    case "快捷补货":
                        startActivity(new Intent(mContext, ReplenishmentRegisterActivity.class).putExtra("fast_replenishment", "1"));
                        break;
                    case "快速组装":
                        // One screen serves both assembly tiles, told apart by sourceType 1 or 2.
                        startActivity(new Intent(mContext, PackageAndTeardownActivity.class).putExtra("sourceType", 1));
                        break;
                    case "快速拆卸":
                        startActivity(new Intent(mContext, PackageAndTeardownActivity.class).putExtra("sourceType", 2));
                        break;
                    case "货位调拨":
                        startActivity(new Intent(mContext, HWAllotActivity.class));
                        break;
                    case "次品调拨":
                        startActivity(new Intent(mContext, DefectiveAllotActivity.class));
                        break;

                    case "序列号出入库":
                        startActivity(new Intent(mContext, SerialNumberInOrOutActivity.class));
                        break;
                    case "查看序列号":
                        startActivity(new Intent(mContext, HpSnQueryActivity.class));
                        break;
                    case "查看批次":
                        startActivity(new Intent(mContext, HpBatchQueryActivity.class));
                        break;
                    case "组装拆卸":
                        startActivity(new Intent(mContext, AssemblyAndDisassemblyActivity.class));
                        break;
                    default:

                        break;
                }
            }
        });
    }

    /**
     * Adapter whose item count and contents come straight from shownLablelist. Every change to
     * that list must be followed by notifyDataSetChanged.
     */
    private class listAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownLablelist.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the bean. The click listener reads
            // shownLablelist directly instead of calling this.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row is inflated only when the grid supplies no view to reuse. A reused view
            // gets its ViewHolder back from the tag, which saves repeated findViewById calls.
            if (view == null) {
                // A null parent with attachToRoot false returns the inflated row unattached,
                // leaving it to the grid to add.
                view = LayoutInflater.from(mContext).inflate(R.layout.item_query_lable, null, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            LableItemBean data = shownLablelist.get(i);
            holder.iv_locan.setImageResource(data.getResId());
            holder.tv_name.setText(data.getLablel());
            // Color is chosen in two steps: label text to a code, then code to a color resource. A
            // label with no match stays at -1, so no background is set and the view keeps whatever
            // background it already had.
            int colorType = -1;
            switch (data.getLablel()) {
                case "货位调拨":
                    colorType = 0;
                    break;
                case "返回":
                    colorType = 1;
                    break;
                case "补货":
                    colorType = 2;
                    break;
                case "补货登记":
                    colorType = 3;
                    break;
                case "快捷补货":
                    colorType = 4;
                    break;
                case "快捷上架":
                    colorType = 5;
                    break;
                case "货位调换":
                    colorType = 6;
                    break;
                case "快速组装":
                    colorType = 7;
                    break;
                case "快速拆卸":
                    colorType = 8;
                    break;
                case "次品调拨":
                    colorType = 9;
                    break;
                case "货品调拨":
                    colorType = 10;
                    break;
                case "序列号出入库":
                    colorType = 11;
                    break;
                case "查看序列号":
                    colorType = 12;
                    break;
                case "查看批次":
                    colorType = 13;
                    break;
                case "组装拆卸":
                    colorType = 14;
                    break;
            }
            // Each code from 0 to 14 maps to exactly one color resource. A new label needs an
            // entry in both switches to get its own color.
            switch (colorType) {
                case 0:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_inventory_location);
                    break;
                case 1:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_back);
                    break;
                case 2:
                    holder.ll_goods_query.setBackgroundResource(R.color.blue_00);
                    break;
                case 3:
                    holder.ll_goods_query.setBackgroundResource(R.color.asr_cursor_color);
                    break;
                case 4:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_lan);
                    break;
                case 5:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_adjh);
                    break;
                case 6:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_inventory_goods);
                    break;
                case 7:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_single);
                    break;
                case 8:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_location);
                    break;
                case 9:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_picking);
                    break;
                case 10:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_otherstockin);
                    break;
                case 11:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_picktask);
                    break;
                case 12:
                    holder.ll_goods_query.setBackgroundResource(R.color.colorAccent);
                    break;
                case 13:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_stockdb_in);
                    break;
                case 14:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_stockdb_out);
                    break;
            }
            return view;
        }

        /**
         * Holds the icon, text and background container of one row, looked up once when the row is
         * inflated.
         */
        class ViewHolder {
            ImageView iv_locan;
            TextView tv_name;
            LinearLayout ll_goods_query;

            ViewHolder(View v) {
                iv_locan = v.findViewById(R.id.iv_locan);
                tv_name = v.findViewById(R.id.tv_name);
                ll_goods_query = v.findViewById(R.id.ll_goods_query);
            }
        }
    }
}
