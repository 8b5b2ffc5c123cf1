/*
 * Binds each WaveContent record to a row of a ListView-style wave list. bindView inflates
 * item_wave_manage only when no recycled view is passed, caches its text views in a Viewholder
 * stored as the view tag, and fills them from the record at that position. The wave status string
 * drives three things: the status label through getWaveStauts, the label colour, and the third
 * argument of every Util.getWaveStringByPDASetting call, which also gets a setting key for each
 * field. Each optional line is set shown or hidden on every bind, so a reused view never keeps an
 * earlier row's visibility.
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

public class WaveContentAdapter extends BaseListAdapter<WaveContent> {

	private Context context;
	public WaveContentAdapter(Context context, List<WaveContent> list) {
		super(context, list);
		this.context=context;
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder = null;
		// A null convertView means no recycled row is available, so the lookups run only then; a
		// reused row fetches its holder from the tag instead.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_wave_manage, null);
			viewholder = new Viewholder();
			viewholder.tv_wave_code = (TextView) convertView.findViewById(R.id.tv_wave_code);
			viewholder.tv_ordernum = (TextView) convertView.findViewById(R.id.tv_ordernum);
			viewholder.tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
			viewholder.tv_wave_stauts = (TextView) convertView.findViewById(R.id.tv_wave_stauts);
			viewholder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			viewholder.tv_pickcar = (TextView) convertView.findViewById(R.id.tv_pickcar);
			viewholder.tv_logstic_name = (TextView) convertView.findViewById(R.id.tv_logstic_name);
			viewholder.tv_prepackaging = (TextView) convertView.findViewById(R.id.tv_prepackaging);
			viewholder.tv_wave_shop = (TextView) convertView.findViewById(R.id.tv_wave_shop);
			viewholder.tv_wave_flag = (TextView) convertView.findViewById(R.id.tv_wave_flag);
			viewholder.tv_out_of_stock = (TextView)convertView.findViewById(R.id.tv_out_of_stock);
			convertView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) convertView.getTag();
		}

		// The position indexes the list kept by BaseListAdapter. Wave status and wave type must be
		// non-null, because equals is called on both below.
		WaveContent waveContent = getList().get(position);

		// This line is hidden first because the block further down can only make it visible.
		// Without this reset, a reused row would keep an earlier record's logistic line.
		viewholder.tv_logstic_name.setVisibility(View.GONE);

		// getWaveStauts parses the status as an integer, so a non-numeric status throws here.
		viewholder.tv_wave_stauts.setText(getWaveStauts(waveContent.getWavestatus()));
		if(TextUtils.isEmpty(waveContent.getPickcart())){
			viewholder.tv_pickcar.setVisibility(View.GONE);
		}else {
			viewholder.tv_pickcar.setText("拣货车:"+waveContent.getPickcart());
			viewholder.tv_pickcar.setVisibility(View.VISIBLE);
		}
		if(TextUtils.isEmpty(waveContent.getPrepackagingno())){
			viewholder.tv_prepackaging.setVisibility(View.GONE);
		}else {
			viewholder.tv_prepackaging.setVisibility(View.VISIBLE);
		}

		// The shop line is also hidden whenever the saved login name preference equals "demoacct",
		// whatever the record holds.
		if(TextUtils.isEmpty(waveContent.getShopname()) || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("demoacct")){
			viewholder.tv_wave_shop.setVisibility(View.GONE);
		}else {
			viewholder.tv_wave_shop.setVisibility(View.VISIBLE);
		}
		if(TextUtils.isEmpty(waveContent.getFlagname())){
			viewholder.tv_wave_flag.setVisibility(View.GONE);
		}else {
			viewholder.tv_wave_flag.setVisibility(View.VISIBLE);
		}
		// The text is set even when the flag view is hidden; only its visibility depends on the
		// flag name.
		viewholder.tv_wave_flag.setText("标记："+waveContent.getFlagname());

		// Status "1" is shown green, "0" blue, and any other value in the main text colour.
		if (waveContent.getWavestatus().equals("1")) {
			viewholder.tv_wave_stauts.setTextColor(MyApplication.context.getResources().getColor(R.color.green_24));
		}else if(waveContent.getWavestatus().equals("0")){
			viewholder.tv_wave_stauts.setTextColor(MyApplication.context.getResources().getColor(R.color.blue));
		}else {
			viewholder.tv_wave_stauts.setTextColor(MyApplication.context.getResources().getColor(R.color.text_main_color));
		}
		// Wave type "0" gives 多, "2" gives 同, and every other value, unknown ones included, gives
		// 单. Each one passes through the setting helper with the wave-type key and the status.
		if (waveContent.getWellentype().equals("0")) {
			viewholder.tv_type.setText(Util.getWaveStringByPDASetting("多", "PDAWaveHidden_WaveTypeDesc",waveContent.getWavestatus()));
		} else if (waveContent.getWellentype().equals("2")) {
			viewholder.tv_type.setText(Util.getWaveStringByPDASetting("同", "PDAWaveHidden_WaveTypeDesc",waveContent.getWavestatus()));
		} else {
			viewholder.tv_type.setText(Util.getWaveStringByPDASetting("单", "PDAWaveHidden_WaveTypeDesc",waveContent.getWavestatus()));
		}
		viewholder.tv_wave_shop.setText("店铺：" + Util.getWaveStringByPDASetting(waveContent.getShopname(), "PDAWaveHidden_Shop",waveContent.getWavestatus()));
		viewholder.tv_create_time.setText("创建时间：" + Util.getWaveStringByPDASetting(waveContent.getCreatetime(), "PDAWaveHidden_RegTime",waveContent.getWavestatus()));
		if (!TextUtils.isEmpty(waveContent.getLogisticname())) {
			viewholder.tv_logstic_name.setVisibility(View.VISIBLE);
			viewholder.tv_logstic_name.setText("物流类型：" + Util.getWaveStringByPDASetting(waveContent.getLogisticname(), "PDAWaveHidden_LogisticName",waveContent.getWavestatus()));
		}
		viewholder.tv_wave_code.setText("波次号：" + Util.getWaveStringByPDASetting(waveContent.getWellenno(), "PDAWaveHidden_WaveNo",waveContent.getWavestatus()));
		viewholder.tv_ordernum.setText("订单数：" + Util.getWaveStringByPDASetting(waveContent.getTradenum(), "PDAWaveHidden_TradeCount",waveContent.getWavestatus()));

		// The out-of-stock marker appears only for status "2" with postatus "1". The isEmpty check
		// sends a null postatus to the hidden branch instead of throwing.
		if(waveContent.getWavestatus().equals("2") && !TextUtils.isEmpty(waveContent.getPostatus()) && waveContent.getPostatus().equals("1") ){
			viewholder.tv_out_of_stock.setVisibility(View.VISIBLE);
		}else {
			viewholder.tv_out_of_stock.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds the row's text views so that findViewById runs once per inflated row rather than on
	 * every bind.
	 */
	static class Viewholder {
		TextView tv_wave_code;
		TextView tv_ordernum;
		TextView tv_create_time;
		TextView tv_wave_stauts;
		TextView tv_type;
		TextView tv_logstic_name;
		TextView tv_pickcar;
		TextView tv_prepackaging;
		TextView tv_wave_shop;
		TextView tv_wave_flag;
		TextView tv_out_of_stock;
	}

	/**
	 * Maps codes 0, 1, 2, 3, 6 and 7 to labels; any other integer, for example 4, returns the
	 * empty string. Integer.valueOf throws NumberFormatException for null or non-numeric input.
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
