/*
 * Shows inspection orders from the server for one date range and optional operators, lets the user
 * tick orders, and returns their merged goods lines to the calling screen. onResume and the search
 * button fetch page 1 through getOrders, and pull-to-load asks for more pages of ten. The operator
 * list is fetched once, on the first tap, by getOperatorInfo; showSpinWindow then lets the user
 * tick several names and writes them, comma-joined, into tv_operator, which getOrders sends as a
 * filter. On confirm, getOrderInfos parses each ticked order's order_infos JSON and merges the
 * lines by goods and spec ID into sOrders, which is returned under "checkorder_no" with RESULT_OK.
 * mHandler repeats a request after the logout path.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.CheckOrderAdapter;
import com.df.cloud.adapter.CommonAdapter;
import com.df.cloud.bean.Checkorder;
import com.df.cloud.bean.CommonInfo;
import com.df.cloud.bean.OrderInfos;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.widget.CustomDatePicker;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
* Description: 采购单--验货页面
*/
public class CheckOrderSelectActivity extends BaseActivity{
	private Context mContext;

	private XListView lv_CheckOrders;
	public CheckOrderAdapter mCheckOrderAdapter;
	private Button btn_confirm;
	private ImageView iv_search;
	private LinearLayout ll_operator, ll_time;

	private ProgressDialog mPD_dialog;
	/**
	 * Only getOrders reads this flag, and each response or failure resets it to false.
	 */
	private boolean mIsNeedFind;// 是否需要扫描查询
	private int mPageNum = 1;
	/**
	 * Holds only the rows from the latest response; the adapter keeps every page loaded so far.
	 */
	private List<Checkorder> mOrders = new ArrayList<Checkorder>();

	private TextView top_btn_right;
	/** 用作标志键 0为全选 ，1为反选 */
	private int type;
	/**
	 * Adapter index of the last tapped row, which is the list position minus one.
	 */
	private int mSelectPosition = -1;


	/**
	 * Operator choices for the popup; listtype "1" marks a ticked name and "0" an unticked one.
	 */
	private List<CommonInfo> mComminInfos = new ArrayList<CommonInfo>();
	private TextView tv_operator;
	private TextView tv_StartTime;
	private TextView tv_EndTime;
	private CustomDatePicker StartTime;
	private CustomDatePicker EndTime;

	private SpinerPopWindow mSpinerPopWindow;

	/**
	 * Merged goods lines built by getOrderInfos; it is a field, so it keeps its contents after
	 * each call.
	 */
	private List<OrderInfos>sOrders;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_checkorder);
		mContext = this;
		initView();
		initTitle();
		initDatePicker();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The list is requested again every time the screen comes back to the front, using the
		// current filters and starting again from page 1.
		mPageNum = 1;
		getOrders();
	}

	private void initView(){
		lv_CheckOrders = (XListView) findViewById(R.id.lv_purchase_order);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		iv_search = (ImageView) findViewById(R.id.search);
		mCheckOrderAdapter = new CheckOrderAdapter(mContext, mOrders);
		ll_operator = (LinearLayout) findViewById(R.id.ll_operator);
		ll_time = (LinearLayout) findViewById(R.id.ll_time);
		lv_CheckOrders.setAdapter(mCheckOrderAdapter);
		tv_operator = (TextView) findViewById(R.id.tv_operator);
		tv_StartTime = (TextView) findViewById(R.id.start_time);
		tv_EndTime = (TextView) findViewById(R.id.end_time);
		//不显示刷新和加载头部
		lv_CheckOrders.setPullLoadEnable(false);
		lv_CheckOrders.setPullRefreshEnable(false);
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
			mPageNum = 1;
			getOrders();
			}
		});
		ll_operator.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v){
				if(mComminInfos==null||mComminInfos.size()==0){
					getOperatorInfo();
				}else {
					showSpinWindow();
				}
			}
		});
		tv_StartTime.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v){
				StartTime.show(tv_StartTime.getText().toString());
			}
		});
		tv_EndTime.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v){
				EndTime.show(tv_EndTime.getText().toString());
			}
		});
		lv_CheckOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Position 1 maps to index 0, the first order, so a tap at position 0 would give
				// -1.
				mSelectPosition = position - 1;
				Checkorder wdgj_Orders = mCheckOrderAdapter.getList().get(mSelectPosition);
				// The tick icon is shown or hidden directly on the tapped row view, without
				// notifyDataSetChanged, so the rest of the list is not redrawn.
				if(wdgj_Orders.getSelectFlag() == 0){
					view.findViewById(R.id.iv_checked).setVisibility(View.VISIBLE);
					wdgj_Orders.setSelectFlag(1);
				}else{
					view.findViewById(R.id.iv_checked).setVisibility(View.GONE);
					wdgj_Orders.setSelectFlag(0);
					mCheckOrderAdapter.getList().set(mSelectPosition, wdgj_Orders);
				}
			}
		});
		lv_CheckOrders.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh(){
				mPageNum = 1;
				getOrders();
			}

			@Override
			public void onLoadMore(){
				// The failure handlers in getOrders lower this again, so a failed load-more asks
				// for the same page next time.
				mPageNum++;
				getOrders();
			}
		});
		/** 确认选择 */
		btn_confirm.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v){
				List<OrderInfos>orders = getOrderInfos();
				// A null or empty result means no ticked order had any goods lines, so the screen
				// stays open.
				if(orders == null || orders.size() < 1){
					CustomToast.showToast(mContext, "请先选择验货单");
					return;
				}
				Intent intent = new Intent(mContext,WaveCreatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("checkorder_no",(ArrayList<? extends Parcelable>) orders);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();


			}
		});
	}

	/**
	 * 构建商品列表
	 */
	private List<OrderInfos>getOrderInfos(){

		List<Checkorder>checkorders = mCheckOrderAdapter.getList();
		for (Checkorder checkorder : checkorders){
			if(checkorder.getSelectFlag()==1){
				// Each order carries its goods lines as a JSON array string, which fastjson turns
				// into OrderInfos objects.
				List<OrderInfos>orderInfos =JSONArray.parseArray(checkorder.getOrder_infos(),OrderInfos.class);
				// The first ticked order's lines become the merged list as they are, with no check
				// for duplicates among them.
				if(sOrders==null||sOrders.size()<1){
					sOrders = orderInfos;
					continue;
				}
				//去重
				for (OrderInfos 	orderInfo : orderInfos){

					// isNew stays true only when no match is found, and only then is the item
					// added.
					boolean isNew =true;
					for(OrderInfos merged : sOrders){

						// A line counts as already present when both goods ID and spec ID match.
						// For example, goods 5 spec 2 from a second order is skipped if goods 5
						// spec 2 is already merged, but goods 5 spec 3 is added.
						if(merged.getGoodsID()==orderInfo.getGoodsID()&&merged.getSpecID()==orderInfo.getSpecID()){
							isNew=false;
							break;
						}
					}
					if(isNew){
						sOrders.add(orderInfo);
					}
				}


			}

		}
		return sOrders;

	}


	private void initDatePicker(){

		// The start field defaults to midnight today and the end field to the current minute; at
		// 14:35 the fields show today's date with 00:00 and with 14:35. Both pickers let the user
		// choose from 2010-01-01 00:00 up to the time of creation.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		SimpleDateFormat dateFormatOnlyDay = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String now = dateFormat.format(new Date());
		String beginDay = dateFormatOnlyDay.format(new Date()) + " 00:00";
		tv_StartTime.setText(beginDay);
		tv_EndTime.setText(now);
		StartTime = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time){
				tv_StartTime.setText(time);
			}
		}, "2010-01-01 00:00", now);
		StartTime.showSpecificTime(true);
		StartTime.setIsLoop(true);


		EndTime = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
			@Override
			public void handle(String time){
				tv_EndTime.setText(time);
			}
		}, "2010-01-01 00:00", now);
		EndTime.showSpecificTime(true);
		EndTime.setIsLoop(true);
	}
	/**
	 * isDestroyed was added to Activity in API 17 (JELLY_BEAN_MR1), which is why this and the
	 * other request methods carry this annotation.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOperatorInfo(){
		final ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setMessage("加载中...");
		dialog.show();
		String login_name = PreferenceUtils.getPrefString(mContext, "loginname", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.inspection.operater");
		map.put("login_name", login_name);
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response){
			super.onSuccess(statusCode, headers, response);
				if(!isDestroyed()){
				if(dialog != null && dialog.isShowing()){
				dialog.cancel();
				}
				}
			int error_code = response.optInt("error_code");
			if(error_code == -2){
				// Code 200 tells mHandler to run getOperatorInfo again.
				LoginOutUtil.logout(mContext, mHandler, 200, dialog);
			}else if(error_code == 0){
				// The operator names arrive comma-joined in error_info when error_code is 0.
				String operator = response.optString("error_info");
				if(!TextUtils.isEmpty(operator)){
				String[] purchaseOperator = operator.split(",");
					for(int i = 0; i < purchaseOperator.length; i++){
						CommonInfo commonInfo = new CommonInfo();
						// The first split entry is shown as the "请选择" placeholder, not as its own
						// text: "a,b,c" gives the entries 请选择, b and c. Every entry starts
						// unticked.
						if(i == 0){
							commonInfo.setListvalue("请选择");
							commonInfo.setListtype("0");
						}else{
						commonInfo.setListvalue(purchaseOperator[i]);
						commonInfo.setListtype("0");
						}
						mComminInfos.add(commonInfo);
					}
                 // The popup opens as soon as the list is filled, so the first tap both loads the
                 // names and shows them.
                 showSpinWindow();
					}
				}else{
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
			super.onFailure(statusCode, headers, throwable, errorResponse);
				if(!isDestroyed()){
				if(dialog != null && dialog.isShowing()){
				dialog.cancel();
				}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
			super.onFailure(statusCode, headers, responseString, throwable);
				if(!isDestroyed()){
				if(dialog != null && dialog.isShowing()){
				dialog.cancel();
				}
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showSpinWindow(){
		// A new popup is built on each call, reusing the same mComminInfos, so ticks made earlier
		// stay ticked.
		mSpinerPopWindow = new SpinerPopWindow(mContext);

		mSpinerPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss(){

				// On dismiss, the ticked names are joined with commas and the trailing comma is
				// cut: ticking b and c gives "b,c". If nothing is ticked, tv_operator is cleared.
				StringBuilder sb = new StringBuilder();
				for(CommonInfo commonInfo : mComminInfos){
					String listtype = commonInfo.getListtype();
					if(listtype.equals("1")){
					sb.append(commonInfo.getListvalue() + ",");
					}
				}
				if(!TextUtils.isEmpty(sb.toString())){
				int index = sb.toString().lastIndexOf(",");
				String operators = sb.toString().substring(0, index);
					tv_operator.setText(operators);
				}else{
					tv_operator.setText("");
				}
			}
		});
		CommonAdapter commonAdapter = new CommonAdapter(mContext, mComminInfos);
		mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				CommonInfo commonInfo = mComminInfos.get(position);
				ImageView iv_operater = (ImageView) view.findViewById(R.id.iv_operater);
				// Tapping a name flips its listtype between "0" and "1" and shows or hides its
				// tick icon to match.
				if(commonInfo.getListtype().equals("1")){
					iv_operater.setVisibility(View.INVISIBLE);
					commonInfo.setListtype("0");
				}else{
					iv_operater.setVisibility(View.VISIBLE);
					commonInfo.setListtype("1");
				}
				mComminInfos.set(position, commonInfo);
			}
		});
		mSpinerPopWindow.setAdapter(commonAdapter);
		mSpinerPopWindow.setWidth(ll_operator.getWidth());
		if(!isDestroyed()){
			// On API 24 and above, the popup height runs from the bottom of the operator row's
			// visible rect to the bottom of the screen. It is pushed down by the height of the
			// title's right button plus the time row.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			Rect rect = new Rect();
			ll_operator.getGlobalVisibleRect(rect);
			int h = ll_operator.getResources().getDisplayMetrics().heightPixels - rect.bottom;
			mSpinerPopWindow.setHeight(h);
			int offy = top_btn_right.getHeight() + ll_time.getHeight();
			mSpinerPopWindow.showAsDropDown(ll_operator, 0, offy);
			}else{
				mSpinerPopWindow.showAsDropDown(ll_operator);
			}
		}
	}

	/** 获取验货单列表 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrders(){
		String page_no;
		String begintime = tv_StartTime.getText().toString();
		String endTime = tv_EndTime.getText().toString();
		String operator = tv_operator.getText().toString();
		// In find mode, page 1 is always requested, with a progress dialog the user cannot cancel.
		// Otherwise a cancelable dialog appears only for page 1, so loading more pages shows none.
		if(mIsNeedFind){
		page_no = "1";
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
		}else{
		page_no = "" + mPageNum;
		if(mPageNum == 1){
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
			}

		}
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.inspection.get");
		map.put("Page_No", page_no);
		// Pages hold ten rows, which is the count checked below to decide whether more pages can
		// exist.
		map.put("Page_Size", "10");
		// If no warehouse has been stored, the request sends 0.
		map.put("WareHouse_ID", "" +PreferenceUtils.getPrefInt(mContext,"warehouseid",0));
		map.put("Begin_Time", begintime);
		map.put("End_Time", endTime);
		// The operator filter is left out when it is empty or equals the placeholder text.
		if(!operator.equals("") && !operator.equals("请选择")){
		map.put("operater", operator);
		}
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response){
			super.onSuccess(statusCode, headers, response);
			lv_CheckOrders.stopLoadMore();
			lv_CheckOrders.stopRefresh();
				if(!isDestroyed()){
				if(mPD_dialog != null && mPD_dialog.isShowing()){
				mPD_dialog.cancel();
				}
				}
			int error_code = response.optInt("error_code");
			if(error_code == -2){
				// Code 100 tells mHandler to run getOrders again.
				LoginOutUtil.logout(mContext,mHandler,100,mPD_dialog);
			}else if(error_code == 0){
				String orders = response.optString("orders");
				if(!TextUtils.isEmpty(orders)){
				mOrders = JSONArray.parseArray(orders, Checkorder.class);
				}else{
				mOrders = new ArrayList<Checkorder>();
				}

				if(mIsNeedFind){
					if(mOrders.size() > 0){
						Checkorder wdgj_Order = mOrders.get(0);
					}

				}else{
					// Load-more is allowed only after a full page of ten; a shorter page means the
					// last page has arrived.
					if(mOrders.size() >= 10){
					lv_CheckOrders.setPullLoadEnable(true);
					}else{
					lv_CheckOrders.setPullLoadEnable(false);
					}

					// Page 1 replaces the adapter's rows, and later pages are appended to them.
					if(mPageNum == 1){
					mCheckOrderAdapter.setList(mOrders);
					}else if(mPageNum > 1){
					mCheckOrderAdapter.addAll(mOrders);
					}
				}
			}else{
				lv_CheckOrders.setPullLoadEnable(false);
				// Any other error code on page 1 empties the list, so old rows stay hidden under
				// the new filters.
				if(mPageNum == 1){
					if(mCheckOrderAdapter != null){
					mOrders = new ArrayList<Checkorder>();
					mCheckOrderAdapter.setList(mOrders);
					}
				}
				String error_info = response.optString("error_info");
				CustomToast.showToast(mContext, error_info);
			}
			mIsNeedFind = false;
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
			super.onFailure(statusCode, headers, responseString, throwable);
				if(!isDestroyed()){
				if(mPD_dialog != null && mPD_dialog.isShowing()){
				mPD_dialog.cancel();
				}
				}
			mIsNeedFind = false;
			lv_CheckOrders.setPullLoadEnable(false);
			lv_CheckOrders.stopLoadMore();
			lv_CheckOrders.stopRefresh();
				// Lowering the page number on failure undoes the increment from onLoadMore: a
				// failed page 3 leaves mPageNum at 2, and the next load-more asks for 3 again.
				if(mPageNum > 1){
				mPageNum--;
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
			super.onFailure(statusCode, headers, throwable, errorResponse);
				if(!isDestroyed()){
				if(mPD_dialog != null && mPD_dialog.isShowing()){
				mPD_dialog.cancel();
				}
				}
			mIsNeedFind = false;
			lv_CheckOrders.setPullLoadEnable(false);
			lv_CheckOrders.stopLoadMore();
			lv_CheckOrders.stopRefresh();
				if(mPageNum > 1){
				mPageNum--;
				}
			}
		});
	}

	private void initTitle(){
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		top_btn_right = (TextView) findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("引用验货单");
		top_btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
			finish();
			}
		});
		top_btn_right.setVisibility(View.VISIBLE);
		top_btn_right.setText("全选");
		// The button toggles between 全选 and 反选. Pressing 全选 ticks every order, and pressing 反选
		// inverts each one: flags 1,0,0 become 1,1,1, then 0,0,0.
		top_btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				String text = top_btn_right.getText().toString();
				if(text.equals("全选")){
				top_btn_right.setText("反选");
				type = 0;
				}else{
				top_btn_right.setText("全选");
				type = 1;
				}
				setOrderSelect(type);
			}
		});
	}

	/**
	 * Type 0 sets every flag to 1, and any other value flips each flag between 0 and 1. The
	 * adapter is then told to redraw.
	 */
	private void setOrderSelect(int type){
		if(type == 0){
			for(Checkorder wdgj_Orders : mCheckOrderAdapter.getList()){
				wdgj_Orders.setSelectFlag(1);
			}
		}else{
			for(Checkorder wdgj_Orders : mCheckOrderAdapter.getList()){
				if(wdgj_Orders.getSelectFlag() == 0){
				wdgj_Orders.setSelectFlag(1);
				}else{
				wdgj_Orders.setSelectFlag(0);
				}
			}
		}
		mCheckOrderAdapter.notifyDataSetChanged();
	}
	/**
	 * Runs on the main looper. Codes 100 and 200, which the success handlers pass to
	 * LoginOutUtil.logout along with this handler, run getOrders or getOperatorInfo again; other
	 * codes are ignored.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 100:
					getOrders();
					break;
				case 200:
                  getOperatorInfo();
					break;
			}
		}
	};
}
