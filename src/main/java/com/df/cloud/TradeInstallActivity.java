/*
 * Shows the order-picking settings screen, where each row reads one value from PreferenceUtils at
 * start to set its icon, label or check state, and writes the new value back when tapped. Boolean
 * rows flip the stored flag and swap icon_open and icon_close; the pick mode row opens showDialog
 * with two choices. The box number format and text size rows share one picker dialog and the list
 * field, switched by the type field (17 or 38): getList refills list for the current type, and the
 * picker's item handler reads that same list by position. Tapping the order splitting row also
 * deletes all stored TradeGoods records.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 按单拣货设置
 */
public class TradeInstallActivity extends BaseActivity {
	private ImageView iv_scaned_picking;
	private ImageView iv_box_print;//箱号是否打印
	private ImageView iv_order_split;//是否开启订单拆分
	private LinearLayout ll_order_split_choose;//订单拆分拆分条件未启用时写成隐藏
	private CheckBox cb_simple_split;//整单拆分
	private CheckBox cb_complex_split;//补货拆分

	private GoodsPickerAdapter adapter;
	private ImageView iv_to_boxbussiness;//是否开启装箱业务
	private LinearLayout ll_to_boxbussiness;//装箱业务
	/**
	 * Options for the box number format picker (type 17); the chosen text itself is stored under
	 * box_barcode_format, whose default is the third entry.
	 */
	private String[] formats = { "为空",
			"订单号-序号（自动生成）",
	"订单号-x（x为用户自己输入）" };

	private List<GoodsPicker> list = new ArrayList<GoodsPicker>();

	private Context mContext;
	private ImageView iv_trade_post_by_finish;
	private boolean trade_post_by_finish;
	/**
	 * Options for the goods detail text size picker (type 38), stored as strings under
	 * goods_by_trade_text_size with default "12".
	 */
	private String[] textSizes = {"12", "16", "20", "24"};
	private TextView tv_goods_info_size;
	private ImageView iv_first_scan_barcode;
	private ImageView iv_show_goods_alias;
	private Dialog boxDialog;
	private ListView lv_pick;
	/**
	 * Chooses which option array getList loads and which preference the picker's item handler
	 * writes; starting at 17 means the first getList call in initView loads the box formats.
	 */
	private int type = 17;//17为箱号格式，38为商品详情展示字体大小
	private TextView tv_box_format;
	private LinearLayout ll_box_format;
	private LinearLayout ll_seach_type;
	private TextView tv_picktype;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_install);
		mContext = this;
		initView();
		initTitle();
	}

	private void initView() {
		// getList fills the list field and returns it; the picker's item handler later reads
		// options from that same field by position.
		adapter = new GoodsPickerAdapter(this, getList());
		ll_seach_type = (LinearLayout) findViewById(R.id.ll_seach_type);
		ll_order_split_choose = (LinearLayout) findViewById(R.id.ll_order_split_choose);
		cb_simple_split = (CheckBox) findViewById(R.id.cb_simple_split);
		cb_complex_split = (CheckBox) findViewById(R.id.cb_complex_split);
	    tv_picktype = (TextView) findViewById(R.id.tv_picktype);
		//1、 启用扫描商品直接进行拣货
		if(PreferenceUtils.getPrefBoolean(mContext, "trade_scaned_goods_picking", true)){
			// trade_scaned_goods_picking defaults to true here and in showDialog, so with no
			// stored value the mode shows as picking by goods.
			tv_picktype.setText("按货品拣货");
		} else {
			tv_picktype.setText("按列表拣货");
		}
		 ll_seach_type.setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) {
				 showDialog();
			}
		});
		iv_scaned_picking = (ImageView) findViewById(R.id.iv_scaned_picking);
		if(PreferenceUtils.getPrefBoolean(mContext, "trade_scaned_picking", false)){
			//已启用的情况
			iv_scaned_picking.setImageResource(R.drawable.icon_open);
		}else{
			iv_scaned_picking.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_scaned_picking).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PreferenceUtils.getPrefBoolean(mContext, "trade_scaned_picking", false)){
					//已启用的情况
					iv_scaned_picking.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "trade_scaned_picking", false);
				}else{
					iv_scaned_picking.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "trade_scaned_picking", true);
				}
			}
		});
		//2、箱号是否打印
		iv_box_print = (ImageView) findViewById(R.id.iv_box_print);
		ll_box_format = (LinearLayout) findViewById(R.id.ll_box_format);
		tv_box_format = (TextView) findViewById(R.id.tv_box_format);
		
		ll_to_boxbussiness = (LinearLayout) findViewById(R.id.ll_to_boxbussiness);
		iv_to_boxbussiness = (ImageView) findViewById(R.id.iv_to_boxbussiness);
		
		iv_trade_post_by_finish = (ImageView) findViewById(R.id.iv_trade_post_by_finish);
		if(PreferenceUtils.getPrefBoolean(mContext, "tobox_bussiness", false)){
			//已启用的情况
			iv_to_boxbussiness.setImageResource(R.drawable.icon_open);
		}else{
			iv_to_boxbussiness.setImageResource(R.drawable.icon_close);
		}
		ll_to_boxbussiness.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PreferenceUtils.getPrefBoolean(mContext, "tobox_bussiness", false)){
					//已启用的情况
					iv_to_boxbussiness.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "tobox_bussiness", false);
					// Turning box business off or on also sets whether the format row takes
					// clicks.
					ll_box_format.setClickable(false);
					
				}else{
					iv_to_boxbussiness.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "tobox_bussiness", true);
					ll_box_format.setClickable(true);
				}
			}
		});
		
		// The default string equals formats[2], so with nothing stored the row shows the
		// user-entered suffix format.
		tv_box_format.setText(PreferenceUtils.getPrefString(mContext, "box_barcode_format", "订单号-x（x为用户自己输入）"));
		ll_box_format.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// type is set before the dialog can be used so the shared item handler writes the
				// box format; setType and setList then hand the adapter the three format strings.
				type = 17;
				showMyDialog();
				adapter.setType(17);
				adapter.setList(getList());
			}
		});
		
		//设置箱号是否加打印
		findViewById(R.id.ll_box_print).setVisibility(View.VISIBLE);
		if(PreferenceUtils.getPrefBoolean(mContext, "trade_box_print", false)){
			//已启用的情况
			iv_box_print.setImageResource(R.drawable.icon_open);
		}else{
			iv_box_print.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_box_print).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PreferenceUtils.getPrefBoolean(mContext, "trade_box_print", false)){
					//已启用的情况
					iv_box_print.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "trade_box_print", false);
				}else{
					iv_box_print.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "trade_box_print", true);
				}
			}
		});
		
		//3.是否开启订单拆分(未启用条件时隐藏拆分条件)
		iv_order_split = (ImageView) findViewById(R.id.iv_order_split);
		if(PreferenceUtils.getPrefBoolean(mContext, "order_split", false)){
			//已启用的情况
			iv_order_split.setImageResource(R.drawable.icon_open);
			ll_order_split_choose.setVisibility(View.VISIBLE);
		}else{
			iv_order_split.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_order_split).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every tap on this row, whether it turns splitting on or off, first deletes all
				// locally stored TradeGoods rows through LitePal.
				DataSupport.deleteAll(TradeGoods.class);
				if(PreferenceUtils.getPrefBoolean(mContext, "order_split", false)){
					//已启用的情况
					iv_order_split.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "order_split", false);
					ll_order_split_choose.setVisibility(View.GONE);
				}else{
					iv_order_split.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "order_split", true);
					ll_order_split_choose.setVisibility(View.VISIBLE);
				}
			}
		});

		//7 执行过账
		trade_post_by_finish = PreferenceUtils.getPrefBoolean(mContext, "TRADE_POST_BY_FINISH", false);
		if(trade_post_by_finish){
			//已启用的情况
			iv_trade_post_by_finish.setImageResource(R.drawable.icon_open);
		}else{
			iv_trade_post_by_finish.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_trade_post_by_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PreferenceUtils.getPrefBoolean(mContext, "TRADE_POST_BY_FINISH", false)){
					//已启用的情况
					iv_trade_post_by_finish.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "TRADE_POST_BY_FINISH", false);
				}else{
					iv_trade_post_by_finish.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "TRADE_POST_BY_FINISH", true);
				}
			}
		});
		
		// These checkboxes store their checked state only on click; the setChecked calls below
		// restore it from preferences without firing click listeners, so loading writes nothing.
		cb_simple_split.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cb_simple_split.isChecked()){
					PreferenceUtils.setPrefBoolean(mContext, "order_simple_split", true);
				}else{
					PreferenceUtils.setPrefBoolean(mContext, "order_simple_split", false);
				}
			}
		});
		
		cb_complex_split.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(cb_complex_split.isChecked()){
					PreferenceUtils.setPrefBoolean(mContext, "order_complet_split", true);
				}else{
					PreferenceUtils.setPrefBoolean(mContext, "order_complet_split", false);
				}
			}
		});
		if(PreferenceUtils.getPrefBoolean(mContext, "order_simple_split", false)){
			cb_simple_split.setChecked(true);
		}
		if(PreferenceUtils.getPrefBoolean(mContext, "order_complet_split", false)){
			cb_complex_split.setChecked(true);
		}
		//8展示订单信息
		findViewById(R.id.ll_show_order_info).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TradeInfoShowSettingActivity.class);
				// Opens the shared display settings in picking mode, so the remark switch there
				// uses SHOW_TRADE_REMARK and no processing-time row is shown.
				intent.putExtra("start_activity_source", TradeInfoShowSettingActivity.TRADEPICKING);
				startActivity(intent);
			}
		});
		
		//9商品详情展示字体大小
		tv_goods_info_size = (TextView) findViewById(R.id.tv_goods_info_size);
		tv_goods_info_size.setText(PreferenceUtils.getPrefString(mContext, "goods_by_trade_text_size", "12"));
		findViewById(R.id.ll_goods_info_size).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Same picker as the box format row, but type 38 makes getList load textSizes and
				// the item handler save to goods_by_trade_text_size.
				type = 38;
				showMyDialog();
				adapter.setType(38);
				adapter.setList(getList());
			}
		});

		//10扫描货品直接进入验货
		iv_first_scan_barcode = (ImageView) findViewById(R.id.iv_first_scan_barcode);
		if(PreferenceUtils.getPrefBoolean(mContext, "TRADE_SCANED_BARCODE_FIRST", false)){
			iv_first_scan_barcode.setImageResource(R.drawable.icon_open);
		}else{
			iv_first_scan_barcode.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_first_scan_barcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PreferenceUtils.getPrefBoolean(mContext, "TRADE_SCANED_BARCODE_FIRST", false)){
					iv_first_scan_barcode.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "TRADE_SCANED_BARCODE_FIRST", false);
				}else{
					iv_first_scan_barcode.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "TRADE_SCANED_BARCODE_FIRST", true);
				}
			}
		});
		//11订单详情货品是否按照商品别名展示
		iv_show_goods_alias = (ImageView) findViewById(R.id.iv_show_goods_alias);
		if(PreferenceUtils.getPrefBoolean(mContext, "TRADE_SHOW_GOODS_ALIAS", false)){
			iv_show_goods_alias.setImageResource(R.drawable.icon_open);
		}else{
			iv_show_goods_alias.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_show_goods_alias).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PreferenceUtils.getPrefBoolean(mContext, "TRADE_SHOW_GOODS_ALIAS", false)){
					iv_show_goods_alias.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "TRADE_SHOW_GOODS_ALIAS", false);
				}else{
					iv_show_goods_alias.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "TRADE_SHOW_GOODS_ALIAS", true);
				}
			}
		});
	}

	private void showDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_searchtype);

		// The dialog's check mark follows the stored mode: exactly one of the two icons is
		// visible.
		boolean scaned_goods_picking = PreferenceUtils.getPrefBoolean(mContext, "trade_scaned_goods_picking", true);
		
		LinearLayout ll_barcode = (LinearLayout) window.findViewById(R.id.ll_barcode);
		LinearLayout ll_goodsno = (LinearLayout) window.findViewById(R.id.ll_goodsno);
		ImageView iv_barcode = (ImageView) window.findViewById(R.id.iv_barcode);
		ImageView iv_goodsno = (ImageView) window.findViewById(R.id.iv_goodsno);
		TextView tv_barcode = (TextView) window.findViewById(R.id.tv_barcode);
		TextView tv_goodsno = (TextView) window.findViewById(R.id.tv_goodsno);
		
		tv_barcode.setText("按货品拣货");
		tv_goodsno.setText("按列表拣货");
		
		if(scaned_goods_picking){
			iv_barcode.setVisibility(View.VISIBLE);
			iv_goodsno.setVisibility(View.INVISIBLE);
		}else{
			iv_barcode.setVisibility(View.INVISIBLE);
			iv_goodsno.setVisibility(View.VISIBLE);
		}

		ll_barcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice closes the dialog, stores the mode and updates the row label; this
				// dialog is built anew on each call rather than kept.
				dlg.cancel();
				PreferenceUtils.setPrefBoolean(mContext, "trade_scaned_goods_picking", true);
				tv_picktype.setText("按货品拣货");
			}
		});
		ll_goodsno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				PreferenceUtils.setPrefBoolean(mContext, "trade_scaned_goods_picking", false);
				tv_picktype.setText("按列表拣货");
			}
		});
	}

	private void initTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("按单拣货设置");
		top_btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the title back button through onKeyDown with a synthetic back key event,
				// so both ways out share one path.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first back press (repeat count 0) calls finish; the event is still passed to the
		// base class either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 弹出对话框
	 */
	private void showMyDialog() {
		// The picker dialog and its item listener are created once and reused; type is read when
		// an item is clicked, not when the dialog is built, so one listener serves both pickers.
		if (boxDialog == null) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			View v = getLayoutInflater().inflate(R.layout.dialog_picker, null);
			b.setView(v);
			lv_pick = (ListView) v.findViewById(R.id.lv_pick);
			lv_pick.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the list field as filled for the current type; e.g. tapping
					// row 1 with type 38 shows and stores "16".
					if(type == 17){
						tv_box_format.setText(list.get(position).getName());
						PreferenceUtils.setPrefString(mContext, "box_barcode_format", list.get(position).getName());
					}else{
						tv_goods_info_size.setText(list.get(position).getName());
						PreferenceUtils.setPrefString(mContext, "goods_by_trade_text_size", list.get(position).getName());
					}
					boxDialog.dismiss();
				}
			});
			boxDialog = b.create();
		}
		lv_pick.setAdapter(adapter);
		boxDialog.show();
	}
	
	/**
	 * 获取选项内容
	 */
	private List getList() {
		// The list field is cleared and refilled in place, because the picker's item handler reads
		// options from this same field.
		list.clear();
		String[] str = null;
		// type is only ever set to 17 or 38 in this class, each mapping to one option array.
		switch (type) {
		case 17:
			//17为箱号格式
			str = formats;
			break;
		case 38:
			//38为商品详情展示字体大小
			str = textSizes;
			break;
		}
		// Wraps each option string in a GoodsPicker in array order, so position 0 holds the first
		// option.
		for (int i = 0; i < str.length; i++) {
			GoodsPicker gp = new GoodsPicker(str[i]);
			list.add(gp);
		}
		return list;
	}
}
