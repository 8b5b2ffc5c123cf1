/*
 * Runs the first half of a location swap: the user binds a transfer cart (a temporary location),
 * scans an outgoing location, picks goods from its list and releases them onto the cart. The cart
 * dialog opens in onCreate and cannot be cancelled, so transferCartCode is set before any release
 * is sent. Scanning fills mBarcode and getGoodsPosition loads that location's goods. Row taps mark
 * goods, getReleaseHP gathers them for ReleaseHW, and each successful release adds those goods to
 * allReleaseGoods. The title's right button passes that accumulated list and the cart code to
 * HWExchangeInActivity; the field dialog is shared by three of the four requests.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HWAllotGoodsAdapter;
import com.df.cloud.bean.HwGoods;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 货位调换释放
 */

public class HWExchangeOutActivity extends BaseActivity {
	/**
	 * Set in onCreate before any view or request uses it; every dialog, toast and preference call
	 * goes through it.
	 */
	private Context mContext;
	/**
	 * et_barcode takes the outgoing location code. et_carbarcode lives in the cart dialog and
	 * stays null until showTransferCartDialog inflates it.
	 */
	private ScanEditText et_barcode, et_carbarcode;
	/**
	 * mBarcode is the location currently shown. It is sent as BarCode in the query, becomes
	 * positions_name in every ReleaseGoods, and is reset to "" after a successful release.
	 * mLastBarCode only feeds the sound choice.
	 */
	private String mBarcode, mLastBarCode = "";
	private ImageView iv_camera;
	private Button btn_release_hw;
	/**
	 * 0 or 1, set by the scan and camera listeners and played by speak on a successful query or
	 * cart check. Error paths play 2 instead.
	 */
	private int sound_type;
	/**
	 * Shared progress dialog, overwritten by getGoodsPosition, ReleaseHW and checkTransferCart and
	 * cancelled in onDestroy. getGoodspic uses its own local dialog instead.
	 */
	private ProgressDialog dialog;
	private ListView lv_hw_goods;
	private HWAllotGoodsAdapter adapter;
	/**
	 * Goods of the location last queried. The reference is replaced on every query and cleared in
	 * place after a release, and the adapter is handed the same list each time.
	 */
	private List<HwGoods> mGoodsList = new ArrayList<>();
	/**
	 * Goods picked in the latest release attempt, rebuilt by each getReleaseHP call. Their
	 * contents reach allReleaseGoods only when the server accepts the release.
	 */
	private List<HwGoods> releaseGoods = new ArrayList<>();
	/**
	 * Grows across successive releases and is never cleared here, so goods released twice appear
	 * twice. This list is what the swap-in screen receives.
	 */
	private List<HwGoods> allReleaseGoods = new ArrayList<>();
	/**
	 * Filled by the row picture click just before getGoodspic reads them.
	 */
	private String picname, picurl, goods_name;
	private Dialog transferCartDialog;
	/**
	 * Set only when checkTransferCart accepts a cart. It is sent as temp_position with each
	 * released item and passed on to the swap-in screen.
	 */
	private String transferCartCode;
	/**
	 * tv_releaseHW is the title's right button that starts the swap-in step; tv_list shows the
	 * current location.
	 */
	private TextView tv_releaseHW, tv_list;
	//重新登录后再次查询货位商品
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what == 100 re-runs the position query (getGoodsPosition), 101 the release
			// (ReleaseHW); getGoodspic logs out with 200, which this handler ignores.
			if (msg.what == 100) {
				getGoodsPosition();
			} else if (msg.what == 101) {
				getReleaseHP();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hw_query);
		mContext = this;
		initView();
		initTitle();
		Util.setModuleUseNum("货位调换");//统计模块名称
		// Opened last, after the views exist. The dialog cannot be cancelled and its cancel button
		// closes the activity, so no location work happens without a cart.
		showTransferCartDialog();
	}

	/**
	 * 初始化所有控件
	 */
	private void initView(){
		tv_list = (TextView)findViewById(R.id.tv_list);
		et_barcode = (ScanEditText)findViewById(R.id.et_barcode);
		et_barcode.setHint("扫描调出货位条码");
		iv_camera = (ImageView)findViewById(R.id.iv_camera) ;
		btn_release_hw = (Button)findViewById(R.id.btn_release_hw);
		lv_hw_goods = (ListView)findViewById(R.id.lv_hw_goods);
		//创建适配器
		adapter = new HWAllotGoodsAdapter(mContext,mGoodsList);
		//将适配器放入ListView
		lv_hw_goods.setAdapter(adapter);
		adapter.setType(1);
		//条码扫描控件的监听
		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				// sound_type is worked out from the raw text before filtering. mLastBarCode holds
				// the previous code, so each scan is compared with the one before it. Same code
				// gives 0, a different one gives 1.
				mBarcode = et_barcode.getText().toString();
				if(TextUtils.isEmpty(mLastBarCode)){
					mLastBarCode = mBarcode;
					sound_type = 0;
				}else{
					if(mLastBarCode.equals(mBarcode)){
						sound_type = 0;
					}else{
						sound_type = 1;
						mLastBarCode = mBarcode;
					}
				}
				// Filtering happens after the sound comparison. If the filtered code is empty, no
				// query is sent, but mLastBarCode has still moved on.
				mBarcode = Util.getFiltrationBarcode(mBarcode);//过滤条码信息
				if(!TextUtils.isEmpty(mBarcode)) {
					//扫描查询货位商品
					getGoodsPosition();
				}
				// Always returns false; the result goes back to ScanEditText.
				return false;
			}
		});
		//点击按钮查询输入的货位商品
		iv_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same sound bookkeeping as a scan, but the typed text is sent without
				// Util.getFiltrationBarcode. An empty field sends nothing.
				mBarcode = et_barcode.getText().toString();
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarcode;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarcode)) {
						sound_type = 0;
					} else {
						sound_type = 1;
						mLastBarCode = mBarcode;
					}
				}
				if (!TextUtils.isEmpty(mBarcode)) {
					getGoodsPosition();
				}
			}
		});
		//选择商品
		lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HwGoods goods = adapter.getList().get(position);
				// Same as chkcount > 0. Such rows ignore taps and can never be picked for release.
				if(goods.getChkcount()!=0&&goods.getChkcount()>0){
					return;
				}
				ImageView iv_choose = (ImageView)view.findViewById(R.id.iv_choose);
				LinearLayout ll_item = (LinearLayout)view.findViewById(R.id.ll_item);
				// Selection lives on the HwGoods object as selectFlag (1 picked, 0 not), which is
				// what getReleaseHP reads. The row view is restyled directly rather than through
				// the adapter.
				if(goods.getSelectFlag()==0){
					iv_choose.setVisibility(View.VISIBLE);
					ll_item.setBackground(mContext.getResources().getDrawable(R.drawable.blue_stroke));
					goods.setSelectFlag(1);
				}else{
					iv_choose.setVisibility(View.GONE);
					ll_item.setBackground(mContext.getResources().getDrawable(R.color.white));
					goods.setSelectFlag(0);
				}
				// Puts the same object back at its index; the flag was already changed on it.
				adapter.getList().set(position,goods);
			}
		});
		//点击查看图片
		adapter.setItemPicClick(new HWAllotGoodsAdapter.ItemPicClick() {
			@Override
			public void setItemPicClick(int position) {
				// The fields are set before the call because getGoodspic reads them instead of
				// taking parameters.
				HwGoods goods = adapter.getList().get(position);
				picname = goods.getPicname();
				picurl = goods.getPicurl();
				goods_name = goods.getGoodsname();
				getGoodspic();
			}
		});
		btn_release_hw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断是否选择要释放的货位商品
				getReleaseHP();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request 1001 carries the code in its "barcode" extra. It is queried at once
		// without filtering, and sound_type keeps its previous value.
		if(resultCode == Activity.RESULT_OK && requestCode == 1001) {
			mBarcode = data.getStringExtra("barcode");
			et_barcode.setText(mBarcode);
			et_barcode.setSelection(et_barcode.length());
			getGoodsPosition();
		}
	}

	/**
	 * 根据条码扫描查询货位商品
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodsPosition(){
		// The field is cleared first; mBarcode already holds the code to send.
		et_barcode.setText("");
		dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.postion.stock");
		map.put("BarCode", mBarcode);
		// A missing warehouseid preference is sent as "0".
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,"warehouseid",0)+"");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext,"address",""), params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext,et_barcode);
				// Activity.isDestroyed needs API 17, which is why these request methods carry the
				// JELLY_BEAN_MR1 target.
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				int error_code = response.optInt("error_code");
				if(error_code == -2){//TOKEN过期需要重新登录
					// Code 100 tells mHandler to query again once the user has logged back in.
					LoginOutUtil.logout(mContext,mHandler,100,dialog);
				}else if(error_code == 0){
					// The list is emptied and the release button hidden before parsing. So a
					// location with no goods shows an empty list with no sound and no button.
					tv_list.setText("当前货位："+mBarcode);
					clear();//清空输入框
					mGoodsList = new ArrayList<>();
					adapter.setList(mGoodsList);
					btn_release_hw.setVisibility(View.GONE);
					String goodlist = response.optString("goodlist");
					if(!TextUtils.isEmpty(goodlist)) {
						// Replaces the list reference, so the adapter gets the new list through
						// setList. When goodlist is empty or parses to nothing, the adapter stays
						// empty.
						mGoodsList = JSONArray.parseArray(goodlist, HwGoods.class);
						if (mGoodsList != null && mGoodsList.size() > 0) {
							speak(sound_type);//播放提示声音
							adapter.setList(mGoodsList);
							btn_release_hw.setVisibility(View.VISIBLE);
						}
					}
				}else{
					// Any other error code drops the previous location's goods, so nothing stale
					// can be released.
					mGoodsList = new ArrayList<>();
					adapter.setList(mGoodsList);
					btn_release_hw.setVisibility(View.GONE);
					speak(2);//播放错误提示声音
					String err_info = response.optString("error_info");
					CustomToast.showToast(mContext,err_info);
					clear();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
			}
		});
	}

	/**
	 * 根据图片名称获取图片信息
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic(){
		// With a ready picture URL, the image is shown in mode 2 and no request is made. Otherwise
		// the server is asked by picname, and the answer is shown in mode 1.
		if(!TextUtils.isEmpty(picurl)){
			showPicDialog(picurl,goods_name,2);
			return;
		}
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
		// The flag depends on the saved login name: "2" for demo_user, "1" for any other.
		if(PreferenceUtils.getPrefString(mContext,"name","").equals("demo_user")){
			map.put("picflag", "2");
		}else{
			map.put("picflag", "1");
		}
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext,"address",""), params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				int error_code = response.optInt("error_code");
				if(error_code == -2){//TOKEN过期需要重新登录
					LoginOutUtil.logout(mContext, mHandler, 200,dialog);
				}else if(error_code == 0){
					// On success the picture address comes back in error_info, not in a separate
					// field.
					String error_info = response.optString("error_info");
					speak(0);//播放提示声音
					showPicDialog(error_info,goods_name,1);
				}else{
					speak(2);//播放错误声音
					String err_info = response.optString("error_info");
					CustomToast.showToast(mContext,err_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
			}
		});

	}

	/**
	 * 清空数据
	 */
	private void clear(){
		// Clears the location field and moves focus back to it so the next scan lands there.
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	/**
	 * 初始化标题
	 */
	private void initTitle(){
		TextView btn_left = (TextView)findViewById(R.id.top_btn_left);
		tv_releaseHW = (TextView)findViewById(R.id.top_btn_right);
		TextView top_title = (TextView)findViewById(R.id.top_title);
		tv_releaseHW.setText("开始调换");
		tv_releaseHW.setVisibility(View.VISIBLE);
		top_title.setText("货位调换");
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_releaseHW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At least one release must have succeeded. Selecting goods without releasing them
				// is not enough.
				if(allReleaseGoods.size()==0){
					CustomToast.showToast(mContext,"请先释放货位货品，以确定需要调换的货品！");
					speak(2);
					return;
				}
				Intent intent = new Intent(mContext,HWExchangeInActivity.class);
				Bundle bundle= new Bundle();
				// allReleaseGoods is created as an ArrayList, so the cast holds; the receiver
				// reads it under the key "checkorder_no".
				bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) allReleaseGoods);
				bundle.putString("transferCartCode",transferCartCode);
				intent.putExtras(bundle);
				startActivity(intent);
				// This activity closes as the swap-in one opens, so back does not return to a
				// half-finished release.
				finish();
			}
		});
	}

	/**
	 * 判断是否选择要释放的货位商品
	 */
	private void getReleaseHP(){
		// Each HwGoods with selectFlag 1 becomes one ReleaseGoods built from the current mBarcode
		// and transferCartCode. For example, three rows with two picked yield two entries in
		// rgList and in releaseGoods. An empty list returns silently, and a list with nothing
		// picked shows a toast.
		List<ReleaseGoods> rgList = new ArrayList<>();
		releaseGoods.clear();
		if(adapter.getList().size()>0){
			boolean flag = false;
			for (int i = 0; i < adapter.getList().size(); i++) {
				HwGoods goods = adapter.getList().get(i);
				if(goods.getSelectFlag()==1){
					flag = true;
					releaseGoods.add(goods);
					ReleaseGoods rg = new ReleaseGoods(goods.getGoodsname(),mBarcode,transferCartCode,goods.getGoods_id(),goods.getSpec_id());
					rgList.add(rg);
				}
			}
			if(!flag){
				CustomToast.showToast(mContext,"请先选择要调换的货品");
				return;
			}
			ReleaseHW(rgList);
		}
	}

	/**
	 * 释放货位
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void ReleaseHW(List<ReleaseGoods> rgList){
		// The content parameter is the picked items as a JSON array wrapped under "goodlist", e.g.
		// {"goodlist":[{...},{...}]}. fastjson serializes each ReleaseGoods through its getters.
		dialog = DialogUtil.showProgressDialog(mContext, "释放中...", true);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.release.binding");
		map.put("OperationType","1");
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,"warehouseid",0)+"");
		String goodlist = JSONArray.toJSONString(rgList);
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"goodlist\":");
		sb.append(goodlist);
		sb.append("}");
		Logger.d(sb.toString());
		map.put("content", sb.toString());
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext,"address",""), params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext,et_barcode);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				int error_code = response.optInt("error_code");
				if(error_code == -2){//TOKEN过期需要重新登录
					// After a re-login, handler code 101 repeats the release.
					LoginOutUtil.logout(mContext,mHandler,101,dialog);
				}else if(error_code == 0){
					// Clears the same list the adapter holds and resets the header and mBarcode. A
					// further release then needs a new location scan.
					mGoodsList.clear();
					adapter.setList(mGoodsList);
					tv_list.setText("");
					tv_list.setBackgroundColor(getResources().getColor(R.color.gray_f5));
					mBarcode = "";
					btn_release_hw.setVisibility(View.GONE);
					CustomToast.showToast(mContext,"释放货位成功");
					// Only at this point do the picked goods count toward the swap; error codes
					// and transport failures leave allReleaseGoods unchanged.
					allReleaseGoods.addAll(releaseGoods);
				}else{
					speak(2);//播放错误提示声音
					String err_info = response.optString("error_info");
					CustomToast.showToast(mContext,err_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
			}
		});
	}

	/**
	 * One entry in the release payload. Its getter names set the JSON keys goodsname,
	 * positions_name, temp_position, goods_id and spec_id.
	 */
	private class ReleaseGoods{
		private String goodsname;
		private String positions_name;
		private String temp_position;
		private String goods_id;
		private String spec_id;

		public ReleaseGoods(String goodsname,String positions_name,String temp_position,String goods_id,String spec_id){
			this.goodsname = goodsname;
			this.positions_name = positions_name;
			this.temp_position = temp_position;
			this.goods_id = goods_id;
			this.spec_id = spec_id;
		}

		public String getGoodsname() {
			return goodsname;
		}

		public void setGoodsname(String goodsname) {
			this.goodsname = goodsname;
		}

		public String getPositions_name() {
			return positions_name;
		}

		public void setPositions_name(String positions_name) {
			this.positions_name = positions_name;
		}

		public String getTemp_position() {
			return temp_position;
		}

		public void setTemp_position(String temp_position) {
			this.temp_position = temp_position;
		}

		public String getGoods_id() {
			return goods_id;
		}

		public void setGoods_id(String goods_id) {
			this.goods_id = goods_id;
		}

		public String getSpec_id() {
			return spec_id;
		}

		public void setSpec_id(String spec_id) {
			this.spec_id = spec_id;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the shared dialog field is cancelled here.
		if(dialog!=null&&dialog.isShowing()){
			dialog.cancel();
			dialog = null;
		}
	}

	/**
	 * 显示绑定暂存货位的弹框
	 */
	private void showTransferCartDialog(){
		// The dialog is built once and reused; building it also assigns et_carbarcode, which
		// checkTransferCart needs.
		if(transferCartDialog==null){
			AlertDialog.Builder transferCartDialogBuilder = new AlertDialog.Builder(this);
			View transferCartView = getLayoutInflater().inflate(R.layout.dialog_bind_van,null);
			et_carbarcode = (ScanEditText)transferCartView.findViewById(R.id.et_barcode);
			TextView tv_cancle = (TextView)transferCartView.findViewById(R.id.tv_cancle);
			TextView tv_sure = (TextView)transferCartView.findViewById(R.id.tv_sure);
			TextView tv_wave_code = (TextView)transferCartView.findViewById(R.id.tv_wave_code);
			tv_wave_code.setText("绑定推车（暂存货位）");
			et_carbarcode.setHint("扫描推车条码");
			//点击取消
			tv_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					transferCartDialog.dismiss();
					finish();
				}
			});
			//点击确定
			tv_sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String barCode = et_carbarcode.getText().toString();
					// Typing an empty code only shows a toast; a scan with empty text is ignored
					// without a message.
					if(TextUtils.isEmpty(barCode)){
						CustomToast.showToast(mContext,"条码不能为空");
						return;
					}
					checkTransferCart(barCode);
				}
			});
			//条码扫描控件的监听
			et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
				@Override
				public boolean onScan() {
					String barCode = et_carbarcode.getText().toString();
					if(!TextUtils.isEmpty(barCode)) {
						checkTransferCart(barCode);
					}
					return false;
				}
			});

			transferCartDialogBuilder.setView(transferCartView);
			transferCartDialog = transferCartDialogBuilder.create();
		}
		// Back and outside touches cannot close the dialog. Only the cancel button, which finishes
		// the activity, or an accepted cart can.
		transferCartDialog.setCancelable(false);
		transferCartDialog.show();
	}

	/**
	 * 扫描推车条码，查询货位，校验是否为暂存货位
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void checkTransferCart(final String barCode){
		// The field is cleared before the request; barCode keeps the value to check and store.
		et_carbarcode.setText("");//清空数据
		dialog = DialogUtil.showProgressDialog(mContext, "查询中...", true);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.positions.query");
		map.put("PostionName", barCode);
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,"warehouseid",0)+"");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext,"address",""), params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext,et_barcode);
				int error_code = response.optInt("error_code");
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				// Here -2 is reported as a clock mismatch and does not log out, unlike the other
				// requests.
				if(error_code == -2){
					CustomToast.showToast(mContext,"服务器时间与本地时间不一致");
				}else if(error_code == 0){
					String positionlist = response.optString("positionlist");
					if(!TextUtils.isEmpty(positionlist)) {
						List<PositionInfo> positionList = JSONArray.parseArray(positionlist, PositionInfo.class);
						// A list that parses to nothing does nothing: no sound, no message, and
						// the dialog stays open.
						if(positionList!=null && positionList.size()>0){
							PositionInfo info = positionList.get(0);
							// Only the first position returned is checked. Status "2" is accepted
							// as a temporary location, and any other value keeps the dialog open
							// with an error.
							if(info.getPosition_status().equals("2")) {
								speak(sound_type);//播放提示声音
								transferCartCode = barCode;
								transferCartDialog.dismiss();
							}else{
								et_carbarcode.requestFocus();
								speak(2);
								CustomToast.showToast(mContext,"推车类型必须为暂存货位！");
							}
						}
					}else{
						et_carbarcode.requestFocus();
						speak(2);
						CustomToast.showToast(mContext,"货位列表为空！");
					}
				}else{
					speak(2);//播放错误提示声音
					String err_info = response.optString("error_info");
					CustomToast.showToast(mContext,err_info);
					clear();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(!HWExchangeOutActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
			}
		});
	}
}
