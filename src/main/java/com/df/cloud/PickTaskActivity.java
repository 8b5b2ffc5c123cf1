/*
 * Builds the picking-module menu, a grid of entries taken from the label list stored as JSON in
 * preferences. The labels are narrowed to a fixed set of picking entries and, when
 * lable_error_code is 0, further narrowed to the ids in id_list. The inner adapter reads
 * shownLablelist for every row, so setListAdapter finishes filtering before notifyDataSetChanged.
 * The click listener dispatches on the same list's label text to the matching screen, and several
 * labels choose their screen from a stored mode preference. A missing label list, or a single
 * remaining entry, shows a no-permission toast and finishes.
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

public class PickTaskActivity extends BaseActivity {
    private GridView gv_gridview;
    private Context mContext;
    private listAdapter adapter;
    /**
     * Every stored label whose text is one of the picking entries, kept in stored order.
     */
    private List<LableItemBean> lablelist=new ArrayList<>();
    /**
     * The list the grid displays and clicks index into; in the unfiltered branch it becomes
     * lablelist itself.
     */
    private List<LableItemBean> shownLablelist=new ArrayList<>();
    /**
     * Parsed from the lable_list preference and checked for null right after parsing.
     */
    private List<LableItemBean> datalist;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_picktask);
        mContext = this;
        gv_gridview = (GridView) findViewById(R.id.gv_gridview);
        adapter = new listAdapter();
        gv_gridview.setAdapter(adapter);
        setListAdapter();
    }
    public void setListAdapter(){
        datalist = JSON.parseArray(PreferenceUtils.getPrefString(mContext,"lable_list",""),LableItemBean.class);
        if (datalist==null){
            CustomToast.showToast(mContext,"您没有当前模块的权限");
            mActivity.finish();
            return;
        }
        // id_list is a comma-separated string whose items may carry double quotes. An empty
        // preference splits into one empty item, which the isEmpty check below skips.
        List<String> list = Arrays.asList(PreferenceUtils.getPrefString(mContext,"id_list","").split(","));
        // Defaults to 1, so when no code is stored, every matching label is shown without id
        // filtering.
        int error_code = PreferenceUtils.getPrefInt(mContext,"lable_error_code",1);
        // Keeps only the eleven picking labels that the click and colour switches below handle;
        // any other stored label is dropped.
        for (int i = 0;i<datalist.size();i++){
            if (datalist.get(i).getLablel().equals("波次配货")||datalist.get(i).getLablel().equals("波次汇总配货")||datalist.get(i).getLablel().equals("按单拣货")||
                    datalist.get(i).getLablel().equals("配货汇总")||datalist.get(i).getLablel().equals("二次分拣")||
                    datalist.get(i).getLablel().equals("分单汇总")||datalist.get(i).getLablel().equals("预包核对")||
                    datalist.get(i).getLablel().equals("拣货归还")||datalist.get(i).getLablel().equals("订单查询")||
                    datalist.get(i).getLablel().equals("缺货统计")||datalist.get(i).getLablel().equals("返回")
                    ){
                lablelist.add(datalist.get(i));
            }
        }
        if(error_code==0){
            if(list.size()>0){
                // Looping over labels on the outside keeps lablelist order in the result. Each id
                // is stripped of quotes and compared as a number, so the item "12" matches a label
                // whose id is 12. An id listed twice adds its label twice.
                for(LableItemBean bean :lablelist){
                    for(int i = 0;i<list.size();i++){
                        if(!TextUtils.isEmpty(list.get(i).replace("\"",""))){
                            if(Integer.parseInt(list.get(i).replace("\"",""))==bean.getLableId()){
                                shownLablelist.add(bean);
                            }
                        }
                    }
                }
            }
        }else{
            // Shares the same list object rather than copying it, so the clear below also empties
            // lablelist in this branch.
            shownLablelist = lablelist;
        }
        // 只剩一个入口时视为没有权限
        if(shownLablelist.size()==1){
            // Clearing makes getCount return 0, so the grid shows nothing while finish takes
            // effect.
            shownLablelist.clear();
            CustomToast.showToast(mContext,"您没有当前模块的权限");
            mActivity.finish();
        }
        // Runs after shownLablelist is final, so the grid shows only the filtered entries.
        adapter.notifyDataSetChanged();
        gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Dispatch keys on the label text, not the id; a label matching no case makes the
                // tap do nothing.
                switch (shownLablelist.get(position).getLablel()){
                    case "波次配货":
                        intent = new Intent(mContext,WaveManageActivity.class);
                        startActivity(intent);
                        break;
                    case "波次汇总配货":
                        intent = new Intent(mContext,WaveListPickActivity.class);
                        startActivity(intent);
                        break;
                    case "按单拣货":
                        intent = new Intent(mContext,TradeActivity.class);
                        startActivity(intent);
                        break;
                    case "订单查询":
                        intent = new Intent(mContext,TradeQueryActivity.class);
                        startActivity(intent);
                        break;
                    case "配货汇总":
                        intent = new Intent(mContext,PickingActivity.class);
                        startActivity(intent);
                        break;
                    case "二次分拣":
                        intent = new Intent(mContext,SortingActivity.class);
                        startActivity(intent);
                        break;
                    case "分单汇总":
                        intent = new Intent(mContext,SingleActivity.class);
                        startActivity(intent);
                        break;
                    case "拣货归还":
                        // Defaults to returning by order; any other stored value opens the
                        // by-goods screen.
                        String goods_return = PreferenceUtils.getPrefString(mContext,"GOODS_RETURN_MODE","按单归还");
                        if(goods_return.equals("按单归还")){
                            intent = new Intent(mContext,GoodsReturnByTradeActivity.class);
                            startActivity(intent);
                        }else {
                            intent = new Intent(mContext,GoodsReturnByGoodsActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case "预包核对":
                        // Defaults to the location check; any other stored value opens the order
                        // check.
                        String prepackaged_check =  PreferenceUtils.getPrefString(mContext,"PrepackagedCheckType","预包装货位核对");
                        if(prepackaged_check.equals("预包装货位核对")){
                            intent = new Intent(mContext,PrepackagedHwCheckActivity.class);
                            startActivity(intent);
                        }else {
                            intent = new Intent(mContext,PrepackagedOrderCheckActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case "缺货统计":
                        // Defaults to per-order statistics; any other stored value opens the
                        // goods-based screen.
                        String last_lack_statistics = PreferenceUtils.getPrefString(mContext,"Last_Lack_Statistics","按单缺货统计");
                        if(last_lack_statistics.equals("按单缺货统计")){
                            intent = new Intent(mContext,LackStatisticsByOrderActivity.class);
                            startActivity(intent);
                        }else {
                            intent = new Intent(mContext,LackGoodsActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case "返回":
                            // 返回 closes this menu instead of opening another screen.
                            finish();
                        break;
                }
            }
        });
    }
    /**
     * Count and row contents are read from shownLablelist on every call, so replacing or clearing
     * that field shows up at the next notifyDataSetChanged or layout pass.
     */
    private class listAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return shownLablelist.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the bean. The click handler reads shownLablelist by
            // position directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A view is inflated and its ViewHolder stored as the tag only when
            // convertView is null; otherwise the cached holder is reused.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.item_query_lable, null ,false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LableItemBean bean = shownLablelist.get(position);
            holder.iv_locan.setImageResource(bean.getResId());
            holder.tv_name.setText(bean.getLablel());
            // Maps the label to an index from 0 to 10 and then to a background colour. Some
            // entries share a colour: 波次配货 and 拣货归还 both use color_instock. An unknown label keeps
            // -1 and sets no background, so a recycled row keeps its previous colour.
            int index = -1;
            switch (bean.getLablel()){
                case "波次配货":
                    index=0;
                    break;
                case "波次汇总配货":
                    index=1;
                    break;
                case "按单拣货":
                    index=2;
                    break;
                case "订单查询":
                    index=3;
                    break;
                case "配货汇总":
                    index=4;
                    break;
                case "二次分拣":
                    index=5;
                    break;
                case "分单汇总":
                    index=6;
                    break;
                case "拣货归还":
                    index=7;
                    break;
                case "预包核对":
                    index=8;
                    break;
                case "缺货统计" :
                    index=9;
                    break;
                case "返回":
                    index=10;
                    break;
            }
            switch (index) {
                case 0:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_instock);
                    break;
                case 1:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_back);
                    break;
                case 2:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_adjh);
                    break;
                case 3:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_setting);
                    break;
                case 4:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_picking);
                    break;
                case 5:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_sorting);
                    break;
                case 6:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_single);
                    break;
                case 7:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_instock);
                    break;
                case 8:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_inventory_location);
                    break;
                case 9:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_adjh);
                    break;
                case 10:
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_back);
                    break;
            }
            return convertView;
        }
        /**
         * Caches the three child views so findViewById runs only once per inflated row.
         */
        class ViewHolder {
            ImageView iv_locan;
            TextView tv_name;
            LinearLayout ll_goods_query;
            ViewHolder(View view) {
                iv_locan = (ImageView) view.findViewById(R.id.iv_locan);
                tv_name = (TextView) view.findViewById(R.id.tv_name);
                ll_goods_query = (LinearLayout) view.findViewById(R.id.ll_goods_query);
            }
        }
    }
}
