/*
 * Binds WaveContent records to item_wave_manage rows of a RecyclerView through BaseQuickAdapter,
 * which calls convert with a holder for each bound row. convert applies the same per-row rules as
 * WaveContentAdapter (status label and colour, type text, and visibility of pick cart,
 * prepackaging, shop, flag and out-of-stock). It also fills a goods-kinds line and an optional
 * wave-strategy line. Every displayed value passes through Util.getWaveStringByPDASetting with a
 * field-specific setting key and the wave status.
 */
package com.df.cloud.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.bean.WaveContent;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * 波次管理 列表Adapter
 */
public class WaveContentRecycAdapter extends BaseQuickAdapter<WaveContent,BaseViewHolder> {

    /**
     * The layout id goes to the base class, which inflates it for each new holder.
     */
    public WaveContentRecycAdapter(List<WaveContent> data) {
        super(R.layout.item_wave_manage, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, WaveContent waveContent) {

        // Both optional lines start hidden because later code can only turn them on. Otherwise a
        // recycled holder would keep an earlier record's logistic or strategy line.
        helper.setVisible(R.id.tv_logstic_name,false);
        helper.setVisible(R.id.tv_wave_strategy,false);

        helper.setText(R.id.tv_wave_stauts, getWaveStauts(waveContent.getWavestatus()));

        if(TextUtils.isEmpty(waveContent.getPickcart())){
            helper.setVisible(R.id.tv_pickcar,false);
        }else {
            helper.setText(R.id.tv_pickcar, "拣货车:" + waveContent.getPickcart());
            helper.setVisible(R.id.tv_pickcar,true);
        }

        helper.setVisible(R.id.tv_prepackaging,!TextUtils.isEmpty(waveContent.getPrepackagingno()));

        // Visible only when a shop name exists and the saved login name is not "demoacct".
        helper.setVisible(R.id.tv_wave_shop,!TextUtils.isEmpty(waveContent.getShopname()) && !PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("demoacct"));

        helper.setVisible(R.id.tv_wave_flag,!TextUtils.isEmpty(waveContent.getFlagname()));
        helper.setText(R.id.tv_wave_flag, "标记："+ waveContent.getFlagname());



        // "1" is shown green, "0" blue, and anything else in the main text colour. A null status
        // throws here.
        if (waveContent.getWavestatus().equals("1")) {
            helper.setTextColor(R.id.tv_wave_stauts, MyApplication.context.getResources().getColor(R.color.green_24));
        }else if(waveContent.getWavestatus().equals("0")){
            helper.setTextColor(R.id.tv_wave_stauts, MyApplication.context.getResources().getColor(R.color.blue));
        }else {
            helper.setTextColor(R.id.tv_wave_stauts, MyApplication.context.getResources().getColor(R.color.text_main_color));
        }
        // Wave type "0" picks 多, "2" picks 同, and every other value picks 单.
        if (waveContent.getWellentype().equals("0")) {
            helper.setText(R.id.tv_type, Util.getWaveStringByPDASetting("多", "PDAWaveHidden_WaveTypeDesc",waveContent.getWavestatus()));
        } else if (waveContent.getWellentype().equals("2")) {
            helper.setText(R.id.tv_type, Util.getWaveStringByPDASetting("同", "PDAWaveHidden_WaveTypeDesc",waveContent.getWavestatus()));
        } else {
            helper.setText(R.id.tv_type, Util.getWaveStringByPDASetting("单", "PDAWaveHidden_WaveTypeDesc",waveContent.getWavestatus()));
        }
        helper.setText(R.id.tv_wave_shop, "店铺：" + Util.getWaveStringByPDASetting(waveContent.getShopname(), "PDAWaveHidden_Shop",waveContent.getWavestatus()));
        helper.setText(R.id.tv_create_time, "创建时间：" + Util.getWaveStringByPDASetting(waveContent.getCreatetime(), "PDAWaveHidden_RegTime",waveContent.getWavestatus()));
        if (!TextUtils.isEmpty(waveContent.getLogisticname())) {
            helper.setVisible(R.id.tv_logstic_name,true);
            helper.setText(R.id.tv_logstic_name, "物流类型：" + Util.getWaveStringByPDASetting(waveContent.getLogisticname(), "PDAWaveHidden_LogisticName",waveContent.getWavestatus()));
        }
        helper.setText(R.id.tv_wave_code, "波次号：" + Util.getWaveStringByPDASetting(waveContent.getWellenno(), "PDAWaveHidden_WaveNo",waveContent.getWavestatus()));
        helper.setText(R.id.tv_ordernum, "订单数：" + Util.getWaveStringByPDASetting(waveContent.getTradenum(), "PDAWaveHidden_TradeCount",waveContent.getWavestatus()));
        // getGoodsKinds() + "" turns the count into a string before the helper sees it. The
        // setting key here starts with a b, unlike the keys above.
        helper.setText(R.id.tv_goods_kinds, "货品种类数：" + Util.getWaveStringByPDASetting(waveContent.getGoodsKinds() + "", "bPDAWaveHidden_GoodsClass",waveContent.getWavestatus()));

        // Shown only for status "2" with postatus "1". A null postatus is caught by isEmpty before
        // equals runs.
        if(waveContent.getWavestatus().equals("2") && !TextUtils.isEmpty(waveContent.getPostatus()) && waveContent.getPostatus().equals("1") ){
            helper.setVisible(R.id.tv_out_of_stock,true);
        }else {
            helper.setVisible(R.id.tv_out_of_stock,false);
        }
        // The goods-kinds line is set visible on every bind, with no condition.
        helper.setVisible(R.id.tv_goods_kinds,true);
        // The strategy line shows only for a non-empty schema name; the hidden case relies on the
        // reset at the top of convert.
        if(!TextUtils.isEmpty(waveContent.getWaveschemaname())){
          helper.setText(R.id.tv_wave_strategy,"波次策略："+Util.getWaveStringByPDASetting(waveContent.getWaveschemaname(),"bPDAWaveHidden_WaveStrategy",waveContent.getWavestatus()));
            helper.setVisible(R.id.tv_wave_strategy,true);
        }
    }

    /**
     * Codes 0, 1, 2, 3, 6 and 7 map to labels, and any other integer returns the empty string.
     * Null or non-numeric input throws NumberFormatException.
     */
    private String getWaveStauts(String waveStauts){
        String status = "";
        switch (Integer.valueOf(waveStauts)){
            case 0:
                status = "拣货中";
                break;
            case 1:
                status = "待拣货";
                break;
            case 2:
                status = "已拣货";
                break;
            case 3:
                status = "分拣中";
                break;
            case 6:
                status = "已完成";
                break;
            case 7:
                status = "已撤销";
                break;
        }
        return status;
    }
}
