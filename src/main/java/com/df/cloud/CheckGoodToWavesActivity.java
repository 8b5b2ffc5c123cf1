/*
 * Lets a user sort the goods of one wave by scanning barcodes, counting one unit per scan.
 * onCreate starts the wave goods query (initData) with the "WaveId" intent extra, which fills
 * goodinfoList, and then binds the views. Each scan runs verify, which counts a unit against a
 * matching line that still lacks units, shows that line, and posts the wave status through
 * updateStatus once every line is complete. The shared isOver flag decides whether "结束分拣" just
 * closes the screen or asks to drop unsorted orders; delNotSortingOrder groups those orders by
 * wave and sends one delOrder request per group. Every request posts to the stored "address"
 * preference, and error_code -2 hands a handler code to LoginOutUtil.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.bean.WaveGoodsInfoBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 一件商品分拣到波次
 */
public class CheckGoodToWavesActivity extends BaseActivity implements ScanEditText.OnScanListener, View.OnClickListener {
    private Context mContext;
    private ProgressDialog mDialog;
    private TextView top_btn_left, top_btn_right, top_title;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    /**
     * Scanned text after Util filtering and interception; verify matches it against each line's
     * barcode and fzbarcode list.
     */
    private String barcode;
    /**
     * Filled only when sorting is ended early. It is cleared at the start of each attempt and
     * dedupes by trade number.
     */
    private List<WaveGoodsInfoBean> rejectList = new ArrayList<>();//还未分拣完成的波次数据


    // 需要显示的view
    private LinearLayout fl_gooddetail_content;
    private TextView tv_goods_name, tv_goods_sku, tv_barcode, tv_goodcount, tv_unit;
    private TextView tv_goods_describe;
    private TextView tv_verify;
    private TextView tv_check_pic;
    /**
     * Stays null until the wave query succeeds, and verify ignores scans until then. Entries are
     * changed in place as units are counted, so the counts live only in this list.
     */
    private List<WaveGoodsInfoBean> goodinfoList;

    /**
     * Index of the line verify last matched, or -1 after a scan with no match. It starts at 0, so
     * an empty list makes verify return at its size check.
     */
    private int mSelectPosition;

    /**
     * LoginOutUtil gets this handler and a code. After re-login, 100 repeats the wave query,
     * 200 re-sends the status update and 300 repeats the picture query.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100://获取波次信息
                    initData();
                    break;
                case 200://更新波次信息
                    updateStatus();
                    break;
                case 300://获取商品图片
                    getGoodspic();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Both come from the first line matching the last scan; getGoodspic shows picurl directly when
     * it is set and otherwise queries the server by picname.
     */
    private String picname;
    private String picurl;
    /**
     * Title passed to the picture dialog.
     */
    private String goods_name;
    private int sound_type;
    /**
     * Read again from the intent in initData and updateStatus, so a repeated call after re-login
     * uses the same wave.
     */
    private String waveId;
    /**
     * Starts true, so before any scan has been checked the end-sorting button closes the screen
     * without asking. Only verify changes it afterwards.
     */
    private boolean isOver=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_goodtowaves);
        mContext = this;
        // The request is asynchronous and its callback only touches goodinfoList and the dialog,
        // so starting it before the views are bound does not reach unbound views.
        initData();
        initView();
    }

    //获取传入的数据，请求网络
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initData() {
        waveId = getIntent().getStringExtra("WaveId");
        mDialog = DialogUtil.showProgressDialog(this, "数据加载中", true);
        HashMap<String, String> hashMap = HttpUtil.getBasicMap(this);
        hashMap.put("method", "wdgj.com.wavegoods.query");
        hashMap.put("id", waveId);
        RequestParams params = HttpUtil.getMapToRequestParams(hashMap);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // isDestroyed needs API 17, which is why these methods carry the JELLY_BEAN_MR1
                // target annotation. The check keeps a callback that arrives after the screen is
                // gone from cancelling its dialog.
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
                // optInt returns 0 when the key is missing, so a response without error_code is
                // handled as a success.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(CheckGoodToWavesActivity.this, mHandler, 100, mDialog);
                } else if (error_code == 0) {
                    // Replaces the whole list, so a repeat of the query after re-login discards
                    // any counts made in memory.
                    goodinfoList = JSON.parseArray(response.optString("goods_list"), WaveGoodsInfoBean.class);
                } else {
                    String erro_info = response.optString("error_info");
                    CustomToast.showToast(CheckGoodToWavesActivity.this, erro_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }
        });
    }


    //控件初始化
    private void initView() {
        getView();
        initTitle();
        initScan();
    }

    private void getView() {
        top_btn_left = (TextView) findViewById(R.id.top_btn_left);//标题
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);//标题 结束分拣
        top_title = (TextView) findViewById(R.id.top_title);//标题栏
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);//输入框
        iv_camera = (ImageView) findViewById(R.id.iv_camera);//拍照
        //具体货品信息
        fl_gooddetail_content = (LinearLayout) findViewById(R.id.fl_gooddetail_content);//商品信息
        tv_goods_name = findViewById(R.id.tv_goods_name);//商品名:
        tv_goods_sku = findViewById(R.id.tv_goods_sku);//商品sku
        tv_barcode = findViewById(R.id.tv_barcode);//商品条码
        tv_goodcount = findViewById(R.id.tv_goodcount);///商品数量
        tv_unit = (TextView) findViewById(R.id.tv_unit);//单位
        tv_goods_describe = (TextView) findViewById(R.id.tv_goods_describe);////商品位置
        tv_verify = (TextView) findViewById(R.id.tv_verify);///校验量
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);///查看图片
        // The picture link starts getGoodspic for the goods of the last matched scan.
        tv_check_pic.setOnClickListener(this);
    }

    // 初始化标题
    private void initTitle() {
        // With the left button hidden, the right button ("结束分拣") is the only title action.
        top_btn_left.setVisibility(View.GONE);
        top_title.setText("分拣货品到波次");
        top_btn_right.setText("结束分拣");
        top_btn_right.setOnClickListener(this);
        top_btn_right.setVisibility(View.VISIBLE);
    }

    private void initScan() {
        et_barcode.setOnScanListener(this);
        iv_camera.setOnClickListener(this);
    }

    private void verify() {
        String scannerBarcode = et_barcode.getText().toString();
        // clear empties the field, so the text has to be read first.
        clear();
        Util.hideInput(mContext, et_barcode);
        scannerBarcode = Util.getFiltrationBarcode(scannerBarcode);
        barcode = Util.barcodeIntercept(scannerBarcode);
        // An empty result plays sound 2, as the other rejected scans do, and stops before any
        // count.
        if (TextUtils.isEmpty(barcode)) {
            et_barcode.setText("");
            speak(2);
            return;
        }
        if(goodinfoList==null){
            return;
        }
        if(mSelectPosition >=goodinfoList.size()){
            return;
        }

        // A line is complete when goods_count, parsed as a double, is not greater than
        // goods_downcount. For example, count "2" with downcount 2 is complete, while count "2"
        // with downcount 1 is not. If every line is complete, the scan is rejected.
        isOver = true;
        for (int i = 0; i < goodinfoList.size(); i++) {
            WaveGoodsInfoBean waveGoodsBean = goodinfoList.get(i);
            if (Double.valueOf(waveGoodsBean.getGoods_count()) > waveGoodsBean.getGoods_downcount()) {
                isOver = false;
                break;
            }
        }
        if (isOver) {
            CustomToast.showToast(this, "该批波次已分拣");
            speak(2);
            return;
        }
        // First pass: finds the first line whose main barcode equals the scan, ignoring case, or
        // whose comma-separated fzbarcode list contains it exactly. A null fzbarcode is set to ""
        // so split works; "".split(",") gives [""], which a non-empty barcode never matches.
        int position = -1;
        for (int i = 0; i < goodinfoList.size(); i++) {
            if (goodinfoList.get(i).getFzbarcode()==null){
                goodinfoList.get(i).setFzbarcode("");
            }
            List fzBarcodeList = Arrays.asList(goodinfoList.get(i).getFzbarcode().split(","));
            if (goodinfoList.get(i).getBarcode().equalsIgnoreCase(barcode) || fzBarcodeList.contains(barcode)) {
                position = i;
                break;
            }
        }

        // Second pass over every line with the same barcode. A line that still needs units sets
        // clearFlag and stops the loop. A full line clears it but keeps looking. For example, A
        // (count 2, down 2) then B (count 1, down 0): A clears the flag, and B sets it and breaks,
        // so B gets the unit.
        boolean clearFlag = true;
        mSelectPosition=-1;
        WaveGoodsInfoBean item=null;
        if (position > -1) {//判断条码集合中是否包含
            // Name and picture come from the first matching line found in the first pass, which
            // may differ from the line that gets the unit.
            goods_name = goodinfoList.get(position).getGoods_name();
            picname = goodinfoList.get(position).getPicname();
            picurl=goodinfoList.get(position).getPicurl();
            if(TextUtils.isEmpty(picname)&&TextUtils.isEmpty(picurl)){
                tv_check_pic.setVisibility(View.GONE);
            }else{
                tv_check_pic.setVisibility(View.VISIBLE);
            }
            for (int j = 0; j < goodinfoList.size(); j++) {
                 item = goodinfoList.get(j);
                if (goodinfoList.get(j).getFzbarcode()==null){
                    goodinfoList.get(j).setFzbarcode("");
                }
                if (barcode.equalsIgnoreCase(item.getBarcode()) || Arrays.asList(goodinfoList.get(j).getFzbarcode().split(",")).contains(barcode)) {
                    if (Double.valueOf(item.getGoods_count()) <= item.getGoods_downcount()) {
                        clearFlag = false;
                        mSelectPosition=j;
                    } else {
                        clearFlag = true;
                        mSelectPosition=j;
                        break;
                    }
                }
            }
            // Here item is the line that ended the loop. It is updated in place, and set writes
            // the same object back to its index.
            if (clearFlag) {//货品数量正确的情况下 ++;
                speak(sound_type);
                item.setGoods_downcount(item.getGoods_downcount()+1);
                goodinfoList.set(mSelectPosition,item);
                data2View(item);//显示具体刚分拣的商品
                // Checks completeness again after the increment, so the scan that counts the last
                // unit sends the status update at once.
                isOver = true;//使波次能否结束为true
                for (int i = 0; i < goodinfoList.size(); i++) {
                    WaveGoodsInfoBean waveGoodsBean = goodinfoList.get(i);
                    if (Double.valueOf(waveGoodsBean.getGoods_count()) > waveGoodsBean.getGoods_downcount()) {
                        isOver = false;
                        break;
                    }
                }
                if (isOver) {
                    CustomToast.showToast(this, "该批波次已分拣完成");
                    updateStatus();
                }
            } else {
                // Every line with this barcode is already full. The unit is not counted and sound
                // 2 plays.
                CustomToast.showToast(mContext, "当前货品已拣货完成");
                speak(2);
            }
        } else {
            speak(2);
            CustomToast.showToast(mContext, R.string.no_match);
        }

        // Refocused so the next scan lands in the field.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Delegates to the base dialog with the last matched goods name as title. The type is 2 for a
     * stored picurl and 1 for a URL returned by the query.
     */
    protected void showPicDialog(String picurl, int type) {
        super.showPicDialog(picurl,goods_name,type);
    }

    //获取商品图片 根据picname
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl,2);
            return;
        }
        // Reached only when no picurl is stored, so the picture is looked up by picname.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
        hashMap.put("method", "wdgj.pda.picture.query");
        hashMap.put("picname", picname);
        // picflag is "2" for one specific stored login name and "1" for every other account.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_account01")) {
            hashMap.put("picflag", "2");
        } else {
            hashMap.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(hashMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // A re-login from the picture query posts 300, which repeats the picture query.
                    LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                } else if (error_code == 0) {
                    // On success, the picture URL comes back in the error_info field.
                    String picUrl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picUrl,1);
                }else {
                    speak(2);
                    String erro_info = response.optString("error_info");
                    CustomToast.showToast(mContext, erro_info);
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

    //具体货品信息 刚分拣完成的货品信息
    private void data2View(WaveGoodsInfoBean item) {
        // Called only for a successful count; it fills the detail panel with that line, including
        // its new downcount.
        if (item == null) return;
        fl_gooddetail_content.setVisibility(View.VISIBLE);
        tv_goods_name.setText(item.getGoods_name());
        tv_goods_sku.setText("规格："+item. getSpec_name());
        tv_barcode.setText("条码:"+item.getBarcode());
        tv_goodcount.setText("数量:"+item.getGoods_count());
        tv_unit.setText("单位："+item.getUnit());
        tv_verify.setText("校验量："+item.getGoods_downcount());
        // The layout value is both spoken and shown with the suffix "号位", so the user hears where
        // the goods go.
        speak(item.getGoodslayout()+"号位");
        tv_goods_describe.setText(item.getGoodslayout()+" 号位");
    }

    //上传波次id和对应状态值
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateStatus() {
        // Marks the whole wave with fixed SearchType "1" and trade_status "2". It is called when
        // the last unit is counted, and again through handler code 200 after re-login.
        waveId = getIntent().getStringExtra("WaveId");
        HashMap<String, String> hashMap = HttpUtil.getBasicMap(this);
        hashMap.put("method", "wdgj.com.updata.wavestatus");
        hashMap.put("SearchType", "1");
        hashMap.put("id", waveId);
        hashMap.put("trade_status", "2");
        // Reassigns the shared mDialog, which the callbacks below cancel.
        mDialog = DialogUtil.showProgressDialog(this, "保存中...", true);
        RequestParams params = HttpUtil.getMapToRequestParams(hashMap);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(CheckGoodToWavesActivity.this, mHandler, 200, mDialog);
                } else if (error_code == 0) {
                    // Success shows a toast and plays sound 0 but leaves the screen open; the user
                    // closes it with the end-sorting button.
                    CustomToast.showToast(mContext, "状态更新成功");
                    speak(0);
                } else {
                    String erro_info = response.optString("error_info");
                    CustomToast.showToast(CheckGoodToWavesActivity.this, erro_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }
        });
    }


    //清空输入框
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @Override
    public boolean onScan() {
        //扫码操作
        verify();
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn_right://结束分拣
                  // isOver reflects the last checked scan. If lines still lack units, the user
                  // must confirm removing their orders; otherwise the screen just closes.
                  if (isOver){//所有都分拣完成
                      finish();
                  }else{//部分分拣完成
                      showDialog();
                  }
                break;
            // The camera icon runs the same check on whatever text is in the field.
            case R.id.iv_camera://拍照
                verify();
                break;
            case R.id.tv_check_pic:
                getGoodspic();

                break;
            default:
                break;
        }
    }

    /**
     * Only "继续" goes on to delete unsorted orders; "取消" just closes the dialog and keeps the
     * current counts.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("结束分拣将会从波次中剔除未拣货的订单，是否继续？").setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                delNotSortingOrder();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // 删除波次中未完成分拣的订单
    private void delNotSortingOrder() {
        // Step 1: collects every incomplete line, keeping only the first line seen for each trade
        // number. Its goods_id and spec_id are the ones sent later.
        rejectList.clear();
        Iterator<WaveGoodsInfoBean> iterator = goodinfoList.iterator();
        while (iterator.hasNext()) {
            WaveGoodsInfoBean item = iterator.next();
            if (Double.valueOf(item.getGoods_count()) > item.getGoods_downcount()) {
                if(rejectList.size() > 0) {
                    boolean isAdd = true;
                    for (WaveGoodsInfoBean orderBean : rejectList) {
                        if (orderBean.getTradeno().equals(item.getTradeno())) {
                            isAdd = false;
                            break;
                        }
                    }
                    if (isAdd) {
                        rejectList.add(item);
                    }
                } else {
                    rejectList.add(item);
                }
            }
        }
        // Step 2: groups the collected lines by wave id, joining trade ids with commas. For
        // example, T1 and T2 in wave W1 and T3 in wave W2 give DelOrder(W1, "T1,T2") and
        // DelOrder(W2, "T3"). The inner loop leaves j at the matching group, or at the list size
        // when there is no match, so flag picks between append and new group.
        List<DelOrder> delOrders=new ArrayList<>();
        delOrders.add(new DelOrder(rejectList.get(0).getWaveid(),rejectList.get(0).getTradeid(),rejectList.get(0).getGoods_id()+"",rejectList.get(0).getSpec_id()+""));
        for(int i=1;i<rejectList.size();i++){
            boolean flag=true;
            int j=0;
            for (j=0;j<delOrders.size();j++){
                if(delOrders.get(j).getWaveID().equals(rejectList.get(i).getWaveid())){
                    flag=false;
                    break;
                }
            }
            if (flag){
                delOrders.add(new DelOrder(rejectList.get(i).getWaveid(),rejectList.get(i).getTradeid(),rejectList.get(i).getGoods_id()+"",rejectList.get(i).getSpec_id()+""));
            }else{
                DelOrder delOrder=delOrders.get(j);
                // Goods and spec ids stay those of the group's first order; only the trade ids
                // grow.
                delOrder.setOrderID(delOrder.getOrderID()+","+rejectList.get(i).getTradeid());
                delOrders.set(j,delOrder);
            }
        }

        // Sends one delete request per wave group; each request opens its own progress dialog.
        for (DelOrder delOrder:delOrders){
            delOrder(delOrder);
        }

    }

    /**
     * Parameters of one delete request: a wave id, comma-joined trade ids sent as "tradeno", and
     * the goods and spec ids of the group's first order.
     */
    class DelOrder{
        public DelOrder(String waveID, String orderID, String goods_ID, String specID) {
            this.waveID = waveID;
            this.orderID = orderID;
            this.goods_ID = goods_ID;
            this.specId = specID;
        }
        private String waveID;
        private String orderID;
        private String goods_ID;
        private String specId;

        public String getWaveID() {
            return waveID;
        }

        public void setWaveID(String waveID) {
            this.waveID = waveID;
        }

        public String getOrderID() {
            return orderID;
        }

        public void setOrderID(String orderID) {
            this.orderID = orderID;
        }

        public String getGoods_ID() {
            return goods_ID;
        }

        public void setGoods_ID(String goods_ID) {
            this.goods_ID = goods_ID;
        }

        public String getSpecId() {
            return specId;
        }

        public void setSpecId(String specId) {
            this.specId = specId;
        }

    }

    //从波次中删除订单
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void delOrder(DelOrder delOrder) {

        // Each call replaces mDialog, so with several groups the callbacks cancel whichever dialog
        // was opened last.
        mDialog = DialogUtil.showProgressDialog(this, "订单删除中...", true);
        HashMap<String, String> hashMap = HttpUtil.getBasicMap(this);
        hashMap.put("method", "wdgj.com.delete.wavesorder");
        hashMap.put("id", delOrder.getWaveID());
        hashMap.put("tradeno", delOrder.getOrderID());
        hashMap.put("OperationType", "1");
        // The Content note is sent only for one specific stored login name.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_trader02")) {
            hashMap.put("Content", "波次分拣结束分拣");
        }
        hashMap.put("Goods_ID", delOrder.getGoods_ID());
        hashMap.put("Spec_ID", delOrder.getSpecId());
        // The operator is the stored "loginname" preference, or "" if none is stored.
        hashMap.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams params = HttpUtil.getMapToRequestParams(hashMap);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(CheckGoodToWavesActivity.this, mHandler, 400, mDialog);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "删除成功");
                    // A success response closes the screen.
                    finish();

                } else {
                    String erro_info = response.optString("error_info");
                    CustomToast.showToast(CheckGoodToWavesActivity.this, erro_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }
        });
    }


}
