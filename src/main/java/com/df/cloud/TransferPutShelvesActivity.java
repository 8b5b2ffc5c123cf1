/*
 * Screen where an operator scans a source-location barcode, looks up the goods stored there and
 * starts putting them away. A scan or a camera-icon tap calls getGoodsPosition, which posts the
 * barcode, the warehouse id and the chosen area to the server, fills mOrders and shows the list in
 * place of the barcode row. Tapping a row or the button calls startOperation, which passes the
 * goods with a positive count to PutOnGoodsShelvesActivity. When that screen returns,
 * onActivityResult calls reset to go back to the scan state. The area dropdown stores its choice
 * in the "reservoir_area" preference, and the next lookup reads it from there.
 */
package com.df.cloud;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.adapter.TransferPutShelvesAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.ReturnGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DataHolder;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TransferPutShelvesActivity extends BaseActivity implements View.OnClickListener {
    private XListView lv_instock_order;
    private TransferPutShelvesAdapter mAdapter;
    private TextView tv_list;
    private ImageView iv_pull_down;
    private Button btn_pick;
    private ScanEditText et_barcode;
    private TextView tv_reservoir_area;
    private LinearLayout ll_hw_barcode, ll_reservoir_area;
    /**
     * Holds the goods from the last successful lookup. getGoodsPosition replaces the whole list
     * and then hands it to mAdapter with setList, so the adapter and this field point to the same
     * list only after that call.
     */
    private List<ReturnGoods> mOrders = new ArrayList<>();
    /**
     * Index into mOrders of the tapped row, already shifted past the header. startOperation turns
     * it into an index among the goods it keeps; reset sets it back to 0.
     */
    private int mSelectPosition = 0;
    private String mBarcode;
    /**
     * Starts empty, so the first scan both stores the barcode and plays sound 0.
     */
    private String mLastBarCode = "";
    /**
     * Set on each scan and passed to speak only when a lookup returns a non-empty list. Failure
     * paths use speak(2) instead.
     */
    private int sound_type;
    private ProgressDialog dialog;
    private Context mContext;
    private ImageView iv_camera;
    private SpinerPopWindow mSpinerPopWindow;
    private GoodsPickerAdapter areaAdapter;
    /**
     * The order of these three labels matches the OperationType codes 0, 1 and 2 chosen in
     * getGoodsPosition. showSpinWindow also indexes this list by the popup position.
     */
    private List<GoodsPicker> pList = Arrays.asList(new GoodsPicker("不限"), new GoodsPicker("拣货区"), new GoodsPicker("暂存区"));
    private String code;
    /**
     * The item-picture click fills these fields just before it calls getGoodspic, which reads
     * them.
     */
    private String picurl,picname,goods_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with another screen, so initView shows or hides the rows this
        // screen needs.
        setContentView(R.layout.activity_wave_picking);
        mContext = this;
        initView();
        initTitle();
        Util.setModuleUseNum("中转上架");
        CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Starts in the scan state: the goods list is hidden and the location-barcode and area rows
     * are shown. The area label is restored from preferences, defaulting to the first label in
     * pList.
     */
    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        btn_pick = (Button) findViewById(R.id.btn_confirm);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_instock_order = (XListView) findViewById(R.id.lv_order);
        // Both pull gestures are off because the list is only filled by a barcode lookup.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        lv_instock_order.setVisibility(View.GONE);
        mAdapter = new TransferPutShelvesAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mAdapter);

        ll_hw_barcode = (LinearLayout) findViewById(R.id.ll_hw_barcode);
        ll_hw_barcode.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_right_img).setVisibility(View.GONE);
        ll_reservoir_area = (LinearLayout) findViewById(R.id.ll_reservoir_area);
        ll_reservoir_area.setVisibility(View.VISIBLE);
        tv_reservoir_area = (TextView) findViewById(R.id.tv_reservoir_area);
        iv_pull_down = (ImageView) findViewById(R.id.iv_pull_down);
        iv_pull_down.setOnClickListener(this);
        tv_reservoir_area.setText(PreferenceUtils.getPrefString(mContext, "reservoir_area", "不限"));

        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header
                if (position > 0) {
                    mSelectPosition = position - 1;
                    startOperation();
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarcode = et_barcode.getText().toString();
                // Only the scanner path passes the text through Util.getFiltrationBarcode; the
                // camera-icon path below uses the raw text.
                mBarcode = Util.getFiltrationBarcode(mBarcode);
                // mLastBarCode holds the previous barcode. A repeat of it plays sound 0 and any
                // other plays sound 1.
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
                // An empty barcode after filtering sends no request, but the sound bookkeeping
                // above has already run.
                if (!TextUtils.isEmpty(mBarcode)) {
                    getGoodsPosition();
                }

                return false;
            }
        });

        // Resubmits whatever is typed in the barcode field, using the same repeat-sound rule as a
        // scan.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        btn_pick.setText("开始上架");
        btn_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOperation();
            }
        });
        mAdapter.setItemPicClick(new TransferPutShelvesAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The position comes from the adapter, so the row is read from the adapter's own
                // list rather than from mOrders.
                ReturnGoods mReturnGoods = mAdapter.getList().get(position);
                TransferPutShelvesActivity.this.picname = mReturnGoods.getPicname();
                TransferPutShelvesActivity.this.picurl = mReturnGoods.getPicurl();
                TransferPutShelvesActivity.this.goods_name = mReturnGoods.getGoodsname();
                getGoodspic();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_pull_down:
                showSpinWindow();
                break;
        }
    }


    /**
     * Shows the picture for the row set by the item-picture click. A row that already has picurl
     * is shown at once with mode 2. Otherwise the server is asked for the URL by picname, and on
     * success the URL arrives in error_info and is shown with mode 1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)){
            showPicDialog(picurl,goods_name,2);
        }else {
            // This local dialog hides the dialog field, so the callbacks below cancel this one and
            // not the lookup dialog.
            ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.pda.picture.query");
            map.put("picname", picname);
            // picflag is 2 only when the stored "name" preference equals this one account name;
            // every other account sends 1.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_shop01")){
                map.put("picflag", "2");
            }else {
                map.put("picflag", "1");
            }
            RequestParams params = HttpUtil.getMapToRequestParams(map);
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.json(response.toString());
                    if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    int error_no = response.optInt("error_code");
                    // error_code -2 hands off to LoginOutUtil.logout with message code 200. Code 0
                    // is success; any other code shows error_info as a toast.
                    if (error_no == -2) {
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (error_no == 0) {
                        String picurl = response.optString("error_info");
                        speak(0);
                        showPicDialog(picurl,goods_name,1);
                    } else {
                        speak(2);
                        String result = response.optString("error_info");
                        CustomToast.showToast(mContext, result);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    speak(2);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    speak(2);
                }

            });
        }
    }

    /**
     * Builds the list of goods with a positive count and works out where the chosen row falls in
     * it. position counts the kept goods whose original index is below mSelectPosition. Example:
     * counts [0, 3, 5] with mSelectPosition 2 keep indexes 1 and 2, which gives position 1, the
     * third original row. If the chosen row has a zero count, position points at the next kept
     * row. If no kept row follows it, Math.min clamps position to the last row: counts [4, 0] with
     * selection 1 give min(1, 0) = 0.
     */
    private void startOperation() {
        Intent intent = new Intent(mContext, PutOnGoodsShelvesActivity.class);
        Bundle bundle = new Bundle();
        List<ReturnGoods> mtem = new ArrayList<>();
        int index = 0, position = 0;
        for (ReturnGoods mReturnGoods : mOrders) {
            if (mReturnGoods.getGoods_count() > 0.0) {
                if (index < mSelectPosition) {
                    position++;
                }
                mtem.add(mReturnGoods);
            }
            index++;
        }
        // If every row has a zero count, or no lookup has filled the list, only a toast and an
        // error sound follow.
        if (mtem.size() == 0) {
            CustomToast.showToast(mContext, "不存在可上货品！");
            speak(2);
            return;
        }
        // large lists go through DataHolder instead of the Intent extras
        if (mtem.size() > 200) {
            // Both branches use the key "checkorder_no", so the receiving screen can find the
            // goods under one name either way.
            DataHolder.getInstance().setData("checkorder_no", mtem);
        } else {
            // The cast holds because mtem was created as an ArrayList above.
            bundle.putParcelableArrayList("checkorder_no", (ArrayList<ReturnGoods>) mtem);
        }
        intent.putExtra("position", Math.min(position, mtem.size() - 1));
        intent.putExtras(bundle);
        // Request code 1; onActivityResult resets the screen whatever the request or result code.
        startActivityForResult(intent, 1);
    }

    /**
     * A new popup is built on each open and sized to the width of the area row. A choice only
     * updates the label and the preference; the list already shown is not fetched again.
     */
    private void showSpinWindow() {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                GoodsPicker mGoodsPicker = pList.get(position);
                tv_reservoir_area.setText(mGoodsPicker.getName());
                PreferenceUtils.setPrefString(mContext, "reservoir_area", mGoodsPicker.getName());
            }
        });
        areaAdapter = new GoodsPickerAdapter(mContext, pList);
        areaAdapter.setType(22);
        mSpinerPopWindow.setAdapter(areaAdapter);
        mSpinerPopWindow.setWidth(ll_reservoir_area.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_reservoir_area);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every returning activity and ignores the result, so the screen always goes back
        // to waiting for a scan.
        reset();
    }

    /**
     * The right button opens the settings screen. The left button sends a synthetic back key
     * through onKeyDown, so it takes the same path as the hardware key.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        top_btn_right.setText("配置");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PutOnGoodsSettingActivity.class));
            }
        });
        top_title.setText("中转上架");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press finishes the screen; repeat events from a held key go to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the field and stores the progress dialog in the dialog field so the callbacks can
     * cancel it. The request carries the barcode, the warehouse id (preference default 0) and an
     * area code.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        et_barcode.setText("");
        dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.transferpostion.stock");
        map.put("BarCode", mBarcode);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        String reservoir_area = PreferenceUtils.getPrefString(mContext, "reservoir_area", "不限");
        // Maps the first label to "0" and the second to "1". Any other stored text, including the
        // third label, sends "2".
        map.put("OperationType", reservoir_area.equals("不限") ? "0" : reservoir_area.equals("拣货区") ? "1" : "2");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_no = response.optInt("error_code");
                // error_code -2 hands off to logout with message code 100. Code 0 is success; any
                // other code shows error_info, plays sound 2 and clears the field.
                if (error_no == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_no == 0) {
                    // The header shows the scanned location even when the goods list that follows
                    // turns out empty.
                    tv_list.setText("来源货位：" + mBarcode);
                    clear();
                    String result = response.optString("goodlist");
                    if (!TextUtils.isEmpty(result)) {
                        // Only a non-empty parsed list switches the view to the list and shows the
                        // put-away button. An empty array leaves the views as they were and plays
                        // no sound.
                        mOrders = JSONArray.parseArray(result, ReturnGoods.class);
                        if (mOrders != null && mOrders.size() > 0) {
                            speak(sound_type);
                            lv_instock_order.setVisibility(View.VISIBLE);
                            ll_hw_barcode.setVisibility(View.GONE);
                            btn_pick.setVisibility(View.VISIBLE);
                            mAdapter.setList(mOrders);
                        }
                    } else {
                        CustomToast.showToast(mContext, "暂无数据");
                        speak(2);
                    }
                } else {
                    speak(2);
                    String result = response.optString("error_info");
                    CustomToast.showToast(mContext, result);
                    clear();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

        });
    }

    /**
     * Passed to LoginOutUtil.logout with message codes 100 and 200; handleMessage itself takes no
     * action on any code.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };

    /**
     * Leaves the focus in the barcode field so the next scan goes straight into it.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Returns to the scan state. With mSelectPosition back at 0, the next button press starts from
     * the first kept row.
     */
    private void reset() {
        lv_instock_order.setVisibility(View.GONE);
        ll_hw_barcode.setVisibility(View.VISIBLE);
        btn_pick.setVisibility(View.GONE);
        mSelectPosition = 0;
        tv_list.setText("");
    }

}
