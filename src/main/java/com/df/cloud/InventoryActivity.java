/*
 * Builds the stock-count menu as a grid of labeled tiles, taken from the JSON stored under
 * lable_list. setListAdapter keeps the four labels it knows and, when lable_error_code is 0,
 * narrows them to the ids in id_list. The result goes into shownLablelist, which the inner adapter
 * renders with a fixed background color per label. Tapping a tile opens the goods count screen,
 * finishes, or calls getPreciseHW, which posts a query to the stored address and chooses the next
 * screen from the reply, saving the Precise_open flag.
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
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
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
 * 盘点界面
 */
public class InventoryActivity extends BaseActivity {

    private Context mContext;
    private GridView gv_gridview;
    private listAdapter adapter;
    private boolean preciseFlag;
    private List<LableItemBean> datalist;
    /**
     * Holds the known labels in datalist order, before any id filtering.
     */
    private List<LableItemBean> lablelist = new ArrayList<>();
    /**
     * Starts empty, so the grid shows nothing until setListAdapter fills it and calls
     * notifyDataSetChanged.
     */
    private List<LableItemBean> shownLablelist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**去除title栏**/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_inventory_new);
        mContext = this;
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        gv_gridview = (GridView) findViewById(R.id.gv_gridview);
        adapter = new listAdapter();
        // The adapter is attached before setListAdapter so that its notifyDataSetChanged call
        // reaches the grid.
        gv_gridview.setAdapter(adapter);
        setListAdapter();
    }

    public void setListAdapter() {
        String configList = PreferenceUtils.getPrefString(mContext, "lable_list", "");
        // fastjson returns null for empty text, which is what the default gives when lable_list
        // was never stored; that case shows a no-permission toast and ends the screen.
        datalist = JSON.parseArray(configList, LableItemBean.class);
        if (datalist == null) {
            CustomToast.showToast(mContext, "您没有当前模块的权限");
            mActivity.finish();
            return;
        }
        String idlist = PreferenceUtils.getPrefString(mContext, "id_list", "");
        // An empty id_list splits into a single empty string, so ids.size() is never 0; the
        // isEmpty check further down is what skips such blanks.
        List<String> ids = Arrays.asList(idlist.split(","));
        // The default of 1 means no id filtering: every known label that was found is shown.
        int lableErrorCode = PreferenceUtils.getPrefInt(mContext, "lable_error_code", 1);
        for (int i = 0; i < datalist.size(); i++) {
            // Each entry needs a non-null label, because equals is called on it directly.
            if (datalist.get(i).getLablel().equals("货品盘点") ||
                    datalist.get(i).getLablel().equals("直接盘点") ||
                    datalist.get(i).getLablel().equals("货位盘点") ||
                    datalist.get(i).getLablel().equals("返回")) {

                lablelist.add(datalist.get(i));
            }
        }

        if (lableErrorCode == 0) {
            if (ids.size() > 0) {
                for (LableItemBean itemBean : lablelist) {

                    for (int i = 0; i < ids.size(); i++) {
                        // Quotes are stripped before parsing, so an entry written as "5" matches
                        // lable id 5. A non-numeric entry makes parseInt throw, and an id listed
                        // twice adds the same tile twice.
                        if (!TextUtils.isEmpty(ids.get(i).replace("\"", "")) &&
                                (Integer.parseInt(ids.get(i).replace("\"", "")) == itemBean.getLableId())) {

                            shownLablelist.add(itemBean);

                        }
                    }
                }
            }
        } else {
            // Both fields then refer to the same list object; no copy is made.
            shownLablelist = lablelist;
        }

        // A single remaining tile counts as having no permission: the list is cleared, which
        // leaves the grid empty, and the screen is finished.
        if (shownLablelist.size() == 1) {
            shownLablelist.clear();
            CustomToast.showToast(mContext, "您没有当前模块的权限");
            mActivity.finish();
        }
        adapter.notifyDataSetChanged();
        gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Dispatch is by label text, so the labels must match these exact strings; any
                // other label does nothing on tap.
                switch (shownLablelist.get(position).getLablel()) {

                    case "货品盘点":
                        intent = new Intent(mContext, InventoryListActivity.class);
                        startActivity(intent);
                        break;

                    case "直接盘点":
                        // The values 1 and 2 only choose which pair of screens getPreciseHW can
                        // open.
                        getPreciseHW(1);
                        break;

                    case "货位盘点":
                        getPreciseHW(2);
                        break;

                    case "返回":
                        finish();
                        break;
                }
            }
        });
    }

    private class listAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // The adapter reads the shownLablelist field on every call, so notifyDataSetChanged()
            // picks up the reassignment in setListAdapter.
            return shownLablelist.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a fresh inflate creates and tags a ViewHolder, while a reused
            // view supplies its holder through getTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_query_lable, null, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LableItemBean itemBean = shownLablelist.get(position);
            holder.iv_locan.setImageResource(itemBean.getResId());
            holder.tv_name.setText(itemBean.getLablel());
            String goods_label = itemBean.getLablel();
            // Each of the four labels gets its own background color; a label outside this set
            // keeps whatever background the recycled view already had.
            switch (goods_label) {
                case "货品盘点":
                    holder.ll_goods_query.setBackgroundResource(R.color.color_inventory_goods);
                    break;
                case "直接盘点":
                    holder.ll_goods_query.setBackgroundResource(R.color.color_inventory_direct);
                    break;
                case "货位盘点":
                    holder.ll_goods_query.setBackgroundResource(R.color.color_inventory_location);
                    break;
                case "返回":
                    holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods_back);
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            TextView tv_name;
            ImageView iv_locan;
            LinearLayout ll_goods_query;

            ViewHolder(View view) {
                iv_locan = (ImageView) view.findViewById(R.id.iv_locan);
                tv_name = (TextView) view.findViewById(R.id.tv_name);
                ll_goods_query = (LinearLayout) view.findViewById(R.id.ll_goods_query);
            }
        }
    }

    /**
     * Posts the wdgj.pda.bforcepositionstock.query method, together with the stored warehouse id,
     * to the stored address. The warehouse id is sent as "0" when unset.
     */
    private void getPreciseHW(final int type) {
        HashMap map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.bforcepositionstock.query");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // optInt gives 0 when error_code is missing, so a reply without that field is
                // treated as a success.
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    String errorInfo = response.optString("error_info");
                    // Worked mapping: if error_info is "1", type 1 opens InventoryHWActivity and
                    // type 2 opens InventoryHWListActivity; any other value makes type 1 open
                    // InventoryHPActivity and type 2 open InventoryHWActivity.
                    if (!TextUtils.isEmpty(errorInfo)&&errorInfo.equals("1")) {
                        // Precise_open is written before the next screen is started, in both
                        // branches.
                        PreferenceUtils.setPrefBoolean(mContext, "Precise_open", true);
                        if(type==1){
                            startActivity(new Intent(mContext, InventoryHWActivity.class));
                        }else{
                            startActivity(new Intent(mContext, InventoryHWListActivity.class));
                        }
                    } else {
                        PreferenceUtils.setPrefBoolean(mContext, "Precise_open", false);
                        if(type==1){
                            startActivity(new Intent(mContext, InventoryHPActivity.class));
                        }else{
                            startActivity(new Intent(mContext, InventoryHWActivity.class));
                        }

                    }

                } else {
                    // On a non-zero code, the server's error_info text is shown and no screen is
                    // opened.
                    String ErrorInfo_Str = response.optString("error_info");
                    CustomToast.showToast(mContext, ErrorInfo_Str);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The async HTTP library calls this overload when the failure body is not a JSON
                // object; the overload below handles JSON error bodies. Both show the same toast.
                super.onFailure(statusCode, headers, responseString, throwable);
                CustomToast.showToast(mContext, "网络请求失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                CustomToast.showToast(mContext, "网络请求失败");
            }
        });
    }


}
