/*
 * Shows a set of on/off switches that decide which details the wave picking screen displays, each
 * stored as a boolean preference. Every switch pairs a row, an icon and a key. InitView reads
 * every key to set the icons and registers the activity as click listener for every row. onClick
 * maps the clicked row's id to its key, reads the stored value again, swaps the icon and writes
 * the negated value. The boolean fields only cache the last value read, while the preferences hold
 * the real state.
 */
package com.df.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

/**
 * The single click listener for all thirteen rows, which onClick tells apart by view id.
 */
public class WaveSingleSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private Context mContext;
	/**
	 * Each row is a click target, and the ImageView that goes with it shows the state as icon_open
	 * or icon_close.
	 */
	private LinearLayout ll_goods_show;
	private LinearLayout ll_spec_show;
	private LinearLayout ll_pic_show;
	private LinearLayout ll_barcode_show;
	private LinearLayout ll_unit_show;
	private LinearLayout ll_position_remark_show;
	private LinearLayout ll_next_position;
	private ImageView iv_goods;
	private ImageView iv_pic;
	private ImageView iv_spec;
	private ImageView iv_barcode;
	private ImageView iv_unit;
	private ImageView iv_remark;
	private ImageView iv_next_position;
	private LinearLayout ll_goods_code;
	private ImageView iv_goods_code;
	private LinearLayout ll_picked;
	private ImageView iv_picked;
	private LinearLayout ll_tem_position;
	private ImageView iv_tem_position;
	private LinearLayout ll_batch;
	private ImageView iv_batch;
	private LinearLayout ll_goods_flag;
	private ImageView iv_goods_flag;
	private LinearLayout ll_goods_stock;
	private ImageView iv_goods_stock;
	/**
	 * Each flag caches the value last read from its preference key and is read again from storage
	 * before every use, both in InitView and in onClick.
	 */
	private boolean goods_isshow;
	private boolean spec_isshow;
	private boolean pic_isshow;
	private boolean barcode_isshow;
	private boolean unit_isshow;
	private boolean remark_isshow;
	private boolean next_position;
	private boolean goods_code;
	private boolean picked_isshow;
	private boolean tem_position_isshow;
	private boolean batch_isshow;
	private boolean goods_flag_isshow;
	private boolean goods_stock_isshow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wave_single_setting);
		// mContext has to be set before InitView, which passes it to nearly every preference call.
		mContext = this;
		InitTitle();
		InitView();
	}
	private void InitView() {
		ll_goods_show = (LinearLayout)findViewById(R.id.ll_goods_show);
		ll_spec_show = (LinearLayout)findViewById(R.id.ll_spec_show);
		ll_barcode_show = (LinearLayout)findViewById(R.id.ll_barcode_show);
		ll_unit_show = (LinearLayout)findViewById(R.id.ll_unit_show);
		ll_position_remark_show = (LinearLayout)findViewById(R.id.ll_position_remark_show);
		ll_next_position = (LinearLayout)findViewById(R.id.ll_next_position);
		ll_goods_code = (LinearLayout)findViewById(R.id.ll_goods_code);
		ll_picked = (LinearLayout)findViewById(R.id.ll_picked);
		ll_tem_position = (LinearLayout)findViewById(R.id.ll_tem_position);
		ll_batch = (LinearLayout)findViewById(R.id.ll_batch);
		ll_goods_flag = (LinearLayout)findViewById(R.id.ll_goods_flag);
		ll_goods_stock = (LinearLayout)findViewById(R.id.ll_goods_stock);
		ll_pic_show = (LinearLayout)findViewById(R.id.ll_pic_show);
		
		iv_goods = (ImageView)findViewById(R.id.iv_goods);
		iv_spec = (ImageView)findViewById(R.id.iv_spec);
		iv_barcode = (ImageView)findViewById(R.id.iv_barcode);
		iv_unit = (ImageView)findViewById(R.id.iv_unit);
		iv_remark = (ImageView)findViewById(R.id.iv_remark);
		iv_next_position = (ImageView)findViewById(R.id.iv_next_position);
		iv_goods_code = (ImageView)findViewById(R.id.iv_goods_code);
		iv_picked = (ImageView)findViewById(R.id.iv_picked);
		iv_tem_position = (ImageView)findViewById(R.id.iv_tem_position);
		iv_batch = (ImageView)findViewById(R.id.iv_batch);
		iv_goods_flag = (ImageView)findViewById(R.id.iv_goods_flag);
		iv_goods_stock = (ImageView)findViewById(R.id.iv_goods_stock);
		iv_pic = (ImageView)findViewById(R.id.iv_pic);
		ll_goods_show.setOnClickListener(this);
		ll_spec_show.setOnClickListener(this);
		ll_barcode_show.setOnClickListener(this);
		ll_unit_show.setOnClickListener(this);
		ll_position_remark_show.setOnClickListener(this);
		ll_next_position.setOnClickListener(this);
		ll_goods_code.setOnClickListener(this);
		ll_picked.setOnClickListener(this);
		ll_tem_position.setOnClickListener(this);
		ll_batch.setOnClickListener(this);
		ll_goods_flag.setOnClickListener(this);
		ll_goods_stock.setOnClickListener(this);
		ll_pic_show.setOnClickListener(this);
		// Defaults here must match the ones used in onClick. Goods code, temporary position,
		// batch, flag and stock default to off and the rest to on. A mismatch would make the first
		// click flip from a state the icon did not show.
		goods_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true);
		pic_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_pic_is_show", true);
		spec_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true);
		barcode_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true);
		unit_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true);
		remark_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true);
		// The key is spelled wave_next_positon_is_show both here and in onClick, and the two
		// spellings have to stay identical.
		next_position = PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true);
		goods_code = PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false);
		picked_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true);
		tem_position_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_tem_position_is_show", false);
		batch_isshow = PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false);
		goods_flag_isshow = PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false);
		goods_stock_isshow = PreferenceUtils.getPrefBoolean(mContext, "goods_stock", false);
		
		// Each icon is set in both branches, so the image the layout starts with never stays on
		// screen.
		if (goods_isshow) {
			iv_goods.setImageResource(R.drawable.icon_open);
		}else{
			iv_goods.setImageResource(R.drawable.icon_close);
		}
		if (pic_isshow) {
			iv_pic.setImageResource(R.drawable.icon_open);
		}else{
			iv_pic.setImageResource(R.drawable.icon_close);
		}
		if(spec_isshow){
			iv_spec.setImageResource(R.drawable.icon_open);			
		}else{
			iv_spec.setImageResource(R.drawable.icon_close);
		}
		if(barcode_isshow) {
			iv_barcode.setImageResource(R.drawable.icon_open);
		}else{
			iv_barcode.setImageResource(R.drawable.icon_close);
		}
		if(unit_isshow) {
			iv_unit.setImageResource(R.drawable.icon_open);
		}else{
			iv_unit.setImageResource(R.drawable.icon_close);
		}
		if(remark_isshow) {
			iv_remark.setImageResource(R.drawable.icon_open);
		}else{
			iv_remark.setImageResource(R.drawable.icon_close);
		}
		if(next_position) {
			iv_next_position.setImageResource(R.drawable.icon_open);	
		}else{
			iv_next_position.setImageResource(R.drawable.icon_close);
		}
		if(goods_code) {
			iv_goods_code.setImageResource(R.drawable.icon_open);	
		}else{
			iv_goods_code.setImageResource(R.drawable.icon_close);
		}
		if(picked_isshow) {
			iv_picked.setImageResource(R.drawable.icon_open);	
		}else{
			iv_picked.setImageResource(R.drawable.icon_close);
		}
		if (tem_position_isshow) {
			iv_tem_position.setImageResource(R.drawable.icon_open);
		}else{
			iv_tem_position.setImageResource(R.drawable.icon_close);
		}
		if (batch_isshow) {
			iv_batch.setImageResource(R.drawable.icon_open);
		}else{
			iv_batch.setImageResource(R.drawable.icon_close);
		}
		if (goods_flag_isshow) {
			iv_goods_flag.setImageResource(R.drawable.icon_open);
		}else{
			iv_goods_flag.setImageResource(R.drawable.icon_close);
		}
		if(goods_stock_isshow) {
			iv_goods_stock.setImageResource(R.drawable.icon_open);	
		}else{
			iv_goods_stock.setImageResource(R.drawable.icon_close);
		}
		// the spec toggle is shown only for certain accounts
		if (PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_alpha") || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_beta") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_gamma")|| PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_delta")) {
			ll_spec_show.setVisibility(View.VISIBLE);
		}
	}
	
	private void InitTitle() {
		// The left title button serves as back, and the right one is hidden.
		TextView top_name = (TextView) findViewById(R.id.top_btn_left);
		TextView top_user = (TextView) findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_user.setVisibility(View.GONE);
		top_title.setText("配货页面展示设置");
		top_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the title button through onKeyDown as a fresh back press that is not a
				// repeat.
				KeyEvent event=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK,event);
			}
		});

	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Finishes without calling setResult, so the caller gets the platform's default
			// RESULT_CANCELED.
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_goods_show:
			// Reads the preference again instead of trusting the field. Worked case: key absent,
			// default true, so the icon turns to closed and false is stored.
			goods_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true);
			if (goods_isshow) {
				iv_goods.setImageResource(R.drawable.icon_close);
			}else{
				iv_goods.setImageResource(R.drawable.icon_open);
			}
			// The icon swap and the negated write happen together on each click, which keeps the
			// icon and the stored value in step.
			PreferenceUtils.setPrefBoolean(mContext, "wave_goods_is_show", !goods_isshow);
			break;
		case R.id.ll_spec_show:
			spec_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true);
			if(spec_isshow){
				iv_spec.setImageResource(R.drawable.icon_close);		
			}else{
				iv_spec.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_spec_is_show", !spec_isshow);
			break;
	
		case R.id.ll_barcode_show:
			barcode_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true);
			if(barcode_isshow) {
				iv_barcode.setImageResource(R.drawable.icon_close);	
			}else{
				iv_barcode.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_barcode_is_show", !barcode_isshow);
			break;
		case R.id.ll_unit_show:
			unit_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true);
			if(unit_isshow) {
				iv_unit.setImageResource(R.drawable.icon_close);
			}else{
				iv_unit.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_unit_is_show", !unit_isshow);
			break;
		case R.id.ll_position_remark_show:
			remark_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true);
			if(remark_isshow) {
				iv_remark.setImageResource(R.drawable.icon_close);
			}else{
				iv_remark.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_remark_is_show", !remark_isshow);
			break;
		case R.id.ll_next_position:
			next_position = PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true);
			if(next_position) {
				iv_next_position.setImageResource(R.drawable.icon_close);	
			}else{
				iv_next_position.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_next_positon_is_show", !next_position);
			break;
		case R.id.ll_goods_code:
			// Unlike the rows above, this one defaults to false. With no key stored, the first
			// click shows icon_open and stores true.
			goods_code = PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false);
			if(goods_code) {
				iv_goods_code.setImageResource(R.drawable.icon_close);	
			}else{
				iv_goods_code.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_goods_code", !goods_code);
			break;
		case R.id.ll_picked:
			picked_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true);
			if(picked_isshow) {
				iv_picked.setImageResource(R.drawable.icon_close);	
			}else{
				iv_picked.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_picked_is_show", !picked_isshow);
			break;
		case R.id.ll_tem_position:
			tem_position_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_tem_position_is_show", false);
			if (tem_position_isshow) {
				iv_tem_position.setImageResource(R.drawable.icon_close);	
			}else{
				iv_tem_position.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_tem_position_is_show", !tem_position_isshow);
			break;
		// The batch, flag and stock keys have no wave_ prefix; each is used exactly as spelled in
		// InitView and has to stay that way.
		case R.id.ll_batch:
			batch_isshow = PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false);
			if (batch_isshow) {
				iv_batch.setImageResource(R.drawable.icon_close);	
			}else{
				iv_batch.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "goods_batch_is_show", !batch_isshow);
			break;
		case R.id.ll_goods_flag:
			goods_flag_isshow = PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false);
			if (goods_flag_isshow) {
				iv_goods_flag.setImageResource(R.drawable.icon_close);	
			}else{
				iv_goods_flag.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "goods_flag", !goods_flag_isshow);
			break;
		case R.id.ll_goods_stock:
			goods_stock_isshow = PreferenceUtils.getPrefBoolean(mContext, "goods_stock", false);
			if(goods_stock_isshow) {
				iv_goods_stock.setImageResource(R.drawable.icon_close);	
			}else{
				iv_goods_stock.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "goods_stock", !goods_stock_isshow);
			break;
		case R.id.ll_pic_show:
			pic_isshow = PreferenceUtils.getPrefBoolean(mContext, "wave_pic_is_show", true);
			if(pic_isshow){
				iv_pic.setImageResource(R.drawable.icon_close);	
			}else{
				iv_pic.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_pic_is_show", !pic_isshow);
			break;
		// Unknown ids are ignored. A new row needs both a setOnClickListener call in InitView and
		// its own case here.
		default:
			break;
		}
	}
}
