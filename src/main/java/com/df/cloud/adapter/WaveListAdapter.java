/*
 * Fills the rows of the wave list, reusing each row view and its cached child views through a
 * Viewholder stored as the view's tag. A wave's status code is turned into a label and a color,
 * and its type code into a short type word. Most text fields go through
 * Util.getWaveStringByPDASetting with a preference key and the wave status. Shop, flag,
 * prepackaging and logistics lines are hidden when their data is empty.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.WaveContent;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class WaveListAdapter extends BaseListAdapter<WaveContent> {

    public WaveListAdapter(Context context, List<WaveContent> mList) {
        super(context, mList);
        this.context = context;
    }

    private Context context;
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        Viewholder holder = null;
        if (convertView == null) {
            // Inflated only for a new row; reused rows take their holder from the tag.
            convertView = mInflater.inflate(R.layout.item_wave_manage, null);
            holder = new Viewholder();
            holder.tv_wave_code = (TextView) convertView.findViewById(R.id.tv_wave_code);
            holder.tv_ordernum = (TextView) convertView.findViewById(R.id.tv_ordernum);
            holder.tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
            holder.tv_wave_stauts = (TextView) convertView.findViewById(R.id.tv_wave_stauts);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            holder.tv_pickcar = (TextView) convertView.findViewById(R.id.tv_pickcar);
            holder.tv_logstic_name = (TextView) convertView.findViewById(R.id.tv_logstic_name);
            holder.tv_prepackaging = (TextView) convertView.findViewById(R.id.tv_prepackaging);
            holder.tv_wave_shop = (TextView) convertView.findViewById(R.id.tv_wave_shop);
            holder.tv_wave_flag = (TextView) convertView.findViewById(R.id.tv_wave_flag);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }
        WaveContent mdata = getList().get(position);
        // Hidden first, and shown again further down only when the wave has a logistics name, so a
        // reused row doesn't keep an earlier wave's line.
        holder.tv_logstic_name.setVisibility(View.GONE);
        holder.tv_wave_stauts.setText(getWaveStauts(mdata.getWavestatus()));
        holder.tv_pickcar.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(mdata.getPickcart())) {
            // Without a pick cart only the wave layout is shown; otherwise the cart is added after
            // it.
            holder.tv_pickcar.setText(mdata.getWaveLayout());
        } else {
            holder.tv_pickcar.setText(mdata.getWaveLayout() + "   拣货车:" + mdata.getPickcart());
        }
        holder.tv_prepackaging.setVisibility(TextUtils.isEmpty(mdata.getPrepackagingno()) ? View.GONE : View.VISIBLE);
        // The shop line is also hidden for one particular account name saved in preferences.
        holder.tv_wave_shop.setVisibility(TextUtils.isEmpty(mdata.getShopname()) || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("examplecorp") ? View.GONE : View.VISIBLE);
        holder.tv_wave_flag.setVisibility(TextUtils.isEmpty(mdata.getFlagname()) ? View.GONE : View.VISIBLE);
        holder.tv_wave_flag.setText("标记："+mdata.getFlagname());
        // Status "1" is green and "0" is blue; every other status uses the main text color.
        if (mdata.getWavestatus().equals("1")) {
            holder.tv_wave_stauts.setTextColor(MyApplication.context.getResources().getColor(R.color.green_24));
        } else if (mdata.getWavestatus().equals("0")) {
            holder.tv_wave_stauts.setTextColor(MyApplication.context.getResources().getColor(R.color.blue));
        } else {
            holder.tv_wave_stauts.setTextColor(MyApplication.context.getResources().getColor(R.color.text_main_color));
        }
        // Type code "0" maps to "多" and "2" to "同"; any other code falls through to "单".
        if(mdata.getWellentype().equals("0")){
            holder.tv_type.setText(Util.getWaveStringByPDASetting("多","PDAWaveHidden_WaveTypeDesc",mdata.getWavestatus()));
        }else if(mdata.getWellentype().equals("2")){
            holder.tv_type.setText(Util.getWaveStringByPDASetting("同","PDAWaveHidden_WaveTypeDesc",mdata.getWavestatus()));
        }else {
            holder.tv_type.setText(Util.getWaveStringByPDASetting("单","PDAWaveHidden_WaveTypeDesc",mdata.getWavestatus()));
        }
        holder.tv_wave_shop.setText("店铺："+Util.getWaveStringByPDASetting(mdata.getShopname(),"PDAWaveHidden_Shop",mdata.getWavestatus()));
        holder.tv_create_time.setText("创建时间："+Util.getWaveStringByPDASetting(mdata.getCreatetime(),"PDAWaveHidden_RegTime",mdata.getWavestatus()));
        if (!TextUtils.isEmpty(mdata.getLogisticname())){
            holder.tv_logstic_name.setVisibility(View.VISIBLE);
            holder.tv_logstic_name.setText("物流类型："+Util.getWaveStringByPDASetting(mdata.getLogisticname(),"PDAWaveHidden_LogisticName",mdata.getWavestatus()));
        }
        holder.tv_wave_code.setText("波次号："+Util.getWaveStringByPDASetting(mdata.getWellenno(),"PDAWaveHidden_WaveNo",mdata.getWavestatus()));
        holder.tv_ordernum.setText("订单数："+Util.getWaveStringByPDASetting(mdata.getTradenum(),"PDAWaveHidden_TradeCount",mdata.getWavestatus()));

        return convertView;
    }

    /**
     * Integer.valueOf throws on a status that is not a number. Codes 4, 5 and any code not listed
     * give an empty label; "6", for example, gives "已完成".
     */
    private String getWaveStauts(String waveStatus) {
        String status = "";
        switch (Integer.valueOf(waveStatus)){
            case 0:
                status="拣货中";
                break;
            case 1:
                status="待拣货";
                break;
            case 2:
                status="已拣货";
                break;
            case 3:
                status="分拣中";
                break;
            case 6:
                status="已完成";
                break;
            case 7:
                status="已撤销";
                break;
        }
        return status;
    }

    /**
     * Holds the ten child views found once per inflated row, so later binds skip findViewById.
     */
    static class Viewholder {
        TextView tv_wave_code;
        TextView tv_ordernum;
        TextView tv_wave_stauts;
        TextView tv_create_time;
        TextView tv_type;
        TextView tv_pickcar;
        TextView tv_logstic_name;
        TextView tv_prepackaging;
        TextView tv_wave_shop;
        TextView tv_wave_flag;
    }
}
