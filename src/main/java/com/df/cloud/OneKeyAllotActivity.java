/*
 * Builds a list of goods to move from the logged-in source warehouse to a chosen target warehouse,
 * then sends them in one transfer request. A scan either raises the count of a line already listed
 * or starts two chained lookups. The first lookup queries the source warehouse for the goods, its
 * batches and its out positions; the second queries the target warehouse for in positions, and
 * then the new line is appended. mList, allOutPositionList and allInPositionList are appended and
 * cleared together, so index i in each refers to the same line. The field type tracks which lookup
 * pass comes next, and mGoods holds the goods object that the current scan, dialog or picker is
 * working on. Before allot sends every line with a positive count, counts can be edited in a
 * dialog, batches and positions picked from popups, and serial numbers entered on a separate
 * screen.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.BatchAdapter;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.OneKeyAllotAdapter;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.bean.SnAndRemarkBean;
import com.df.cloud.bean.SnAndRemarkReqBean;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.bean.Warehouse;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OneKeyAllotActivity extends BaseActivity implements OnClickListener {
    private Context mContext;
    private ScanEditText et_goodsbarcode;
    private TextView tv_causename, tv_verify_num, tv_warehousenow;
    /**
     * Holds the previous scan since the last reset.
     */
    private String mLastBarCode = "";
    /**
     * Filtered and cut scan text that verify and getGoodsInfo work on. It is set only in onScan,
     * so a handler replay of getGoodsInfo after a relogin looks up the same scan again.
     */
    private String mBarCode;
    /**
     * Set by verify when auxiliary-barcode box quantities are on and the scan matched a listed
     * line's auxiliary barcode. getGoodsInfo then adds the server's quantity to that line instead
     * of appending a new one. Only verify sets it back to false.
     */
    private boolean isContain;
    private Button btn_confirm;
    /**
     * Latest parsed lookup response; only its first entry is ever read.
     */
    private List<StockInOutGoods> mGoodsList = new ArrayList<StockInOutGoods>();
    /**
     * Row goods, that row's position list and the row index, captured by a row's position click so
     * that the popup's selection handler knows what to update.
     */
    private StockInOutGoods itemGoods;
    private List<PositionInfo> pList = new ArrayList<>();
    private SpinerPopWindow mSpinerPopWindow;
    private HwAdapter hwAdapter;
    private int itemPosiiton = -1;
    /**
     * 0 makes getGoodsInfo query the source warehouse and 1 the target warehouse. It flips to 1
     * between the two chained requests and back to 0 once the line is added.
     */
    private int type = 0;//默认是扫描条码
    private int positionType = 0; //1位入库位，0为出库位
    private ListView lv_goods;
    /**
     * Lines shown in the list and submitted by allot; the adapter is given this list, and count
     * changes appear after notifyDataSetChanged.
     */
    private List<StockInOutGoods> mList = new ArrayList<StockInOutGoods>();
    /**
     * Runs on the main thread. What 100, handed to LoginOutUtil.logout by the lookups, repeats the
     * barcode lookup, and 98, from the warehouse query, repeats that query; allot hands 200.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getGoodsInfo();
            } else if (msg.what == 98) {
                getWarehouseInfo();
            }
        }
    };
    private OneKeyAllotAdapter mAdapter;
    private LinearLayout ll_select_thecause;
    private TextView tv_cause;
    private String goods_name;
    private String picname;
    /**
     * 0 when the scan repeats the previous barcode or is the first one, 1 when it differs.
     * onActivityResult plays it again after serial entry.
     */
    private int sound_type;
    /**
     * Goods currently being acted on. It is set by a scan match, the lookup, the quantity dialog,
     * and the batch and serial handlers. Later callbacks such as onActivityResult and the batch
     * picker read it, so it must still point at the intended line when they fire.
     */
    private StockInOutGoods mGoods;
    private SpinerPopWindow batchPopWindow;
    /**
     * Batches of mGoods handed to the batch pickers; a choice is applied to mGoods.
     */
    private List<BatchinfoBean> batchList;
    private List<Warehouse> mWarehouse_infos = new ArrayList<>();
    /**
     * Stays -1 until a target warehouse is picked. Scans are refused while it is -1 or equal to
     * the source warehouse id.
     */
    private int inWareHouseId = -1;
    private SpinerPopWindow mWareHousePopWindow;
    /**
     * Entry i holds the positions for mList entry i. Both lists are appended in the inbound step
     * together with mList and cleared in reset, which keeps the indexes aligned for the row
     * position popups.
     */
    private List<List<PositionInfo>> allOutPositionList = new ArrayList<>();//所有出库位置集合
    private List<List<PositionInfo>> allInPositionList = new ArrayList<>();//所有入库位置
    /**
     * Positions from the latest target and source lookups. outList is filled on the outbound pass
     * and kept until the inbound pass stores both lists for the new line.
     */
    private List<PositionInfo> inList = new ArrayList<>();
    private List<PositionInfo> outList = new ArrayList<>();
    private BatchSelectDialog batchSelectDialog;
    private String picurl;
    /**
     * Read once in onCreate and used by verify and the count step. getGoodsInfo rereads the same
     * preference for its SearchType.
     */
    private boolean userFzBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_stock);
        mContext = this;
        userFzBarcode = PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false);
        initTitle();
        InitView();
        Util.setModuleUseNum("一键调拨");
    }

    /**
     * Wires the row callbacks, the scan box, the target-warehouse row and the submit button;
     * nothing is fetched until the user acts.
     */
    private void InitView() {
        tv_causename = (TextView) findViewById(R.id.tv_causename);
        tv_warehousenow = (TextView) findViewById(R.id.tv_warehousename);
        String warehouse = PreferenceUtils.getPrefString(mContext, "warehousename", "");
        tv_warehousenow.setText(warehouse);
        et_goodsbarcode = (ScanEditText) findViewById(R.id.et_goodsbarcode);
        ll_select_thecause = (LinearLayout) findViewById(R.id.ll_cause);
        tv_cause = (TextView) findViewById(R.id.tv_cause);
        btn_confirm = (Button) findViewById(R.id.btn_handin);
        tv_verify_num = (TextView) findViewById(R.id.tv_verify_num);
        // The layout's cause selector serves here as the target warehouse picker.
        tv_causename.setText("调入仓库");
        // The total stays hidden until setTotalCount first runs.
        tv_verify_num.setVisibility(View.GONE);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        mAdapter = new OneKeyAllotAdapter(mContext, mList);
        lv_goods.setAdapter(mAdapter);
        //出库位置
        mAdapter.setOnItemHwChangeClick(new OneKeyAllotAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(View v, int position) {
                TextView tv_allot_out = (TextView) v.findViewById(R.id.tv_allot_out);
                // Capture the row, its goods and its out positions before opening the popup, whose
                // handler writes back through these fields.
                itemPosiiton = position;
                itemGoods = mList.get(position);
                pList = allOutPositionList.get(position);
                positionType = 0;
                showSpinWindow(tv_allot_out);
            }
        });
        //入库位置显示
        mAdapter.setOnItemHwInChangeClick(new OneKeyAllotAdapter.ItemHwInChangeClick() {
            @Override
            public void setOnHwInChangeClick(View v, int position) {
                TextView tv_allot_in = (TextView) v.findViewById(R.id.tv_allot_in);
                itemPosiiton = position;
                // Same capture as for out positions, but positionType 1 makes the popup edit the
                // in position.
                positionType = 1;
                itemGoods = mList.get(position);
                pList = allInPositionList.get(position);
                showSpinWindow(tv_allot_in);
            }
        });
        et_goodsbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String bar = et_goodsbarcode.getText().toString();
                Util.hideInput(mContext, et_goodsbarcode);//隐藏软件盘
                bar = Util.getFiltrationBarcode(bar);
                // Filter then cut the raw text; an empty result counts as a failed scan and clears
                // the box.
                mBarCode = Util.barcodeIntercept(bar);// 将扫描的到进行过滤和截取
                //扫描的条码为空，提示扫码失败
                if (TextUtils.isEmpty(mBarCode)) {
                    et_goodsbarcode.setText("");
                    speak(2);
                    return false;
                }
                //判断条码是否重复
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                // The target warehouse must be picked and must differ from the source id in the
                // warehouseid preference. That key also supplies warehouseidout in allot and
                // WareHouse_ID for the outbound lookup.
                if (inWareHouseId == -1) {
                    CustomToast.showToast(mContext, "请先选择调入仓库");
                    speak(2);
                    et_goodsbarcode.setText("");
                    return false;
                }
                if (inWareHouseId == PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)) {
                    CustomToast.showToast(mContext, "调入仓库与调出仓库不能为同一个");
                    speak(2);
                    et_goodsbarcode.setText("");
                    return false;
                }
                // Every new scan starts from the outbound pass.
                type = 0;
                verify();//对扫码内容进行校验
                return false;
            }
        });

        //点击选择调入仓库
        ll_select_thecause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The warehouse list is fetched once; later taps reuse the cached list.
                if (mWarehouse_infos.size() > 0) {
                    showWareHouseWindow();
                } else {
                    getWarehouseInfo();
                }
            }
        });


        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's current count text seeds the quantity dialog.
                TextView et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_ChkNum);
            }
        });


        //显示图片
        mAdapter.setItemPicClick(new OneKeyAllotAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // Copy the row's picture fields, since getGoodspic reads them from fields rather
                // than parameters.
                picname = mList.get(position).getPicname();
                goods_name = mList.get(position).getGoods_name();
                picurl = mList.get(position).getPicurl();
                getGoodspic();
            }
        });
        //显示批次
        mAdapter.setItemBatchClick(new OneKeyAllotAdapter.ItemBatchClick() {
            @Override
            public void setItemBatchClick(View v, int position) {
                // mGoods is set before the dialog opens because the picker applies its choice to
                // this field.
                mGoods = mList.get(position);
                // A missing or empty batch list means there is nothing to choose from.
                if (mGoods.getBatchList() != null && mGoods.getBatchList().size() > 0) {
                    batchList = mGoods.getBatchList();
                    showBatchSelectDialog();
                } else {
                    CustomToast.showToast(mContext, "不存在可用的批次");
                    speak(2);
                }
            }
        });
//录入序列号
        mAdapter.setItemGoodsSnInputClick((new OneKeyAllotAdapter.ItemGoodsSnInputClick() {
            @Override
            public void setItemGoodsSnInputClick(int position) {
                mGoods = mList.get(position);
                // Wraps the row's barcode, spec id, goods id and current serials for the serial
                // screen.
                SerialNumberGoods serialNumberGoods = new SerialNumberGoods(mGoods.getBarcode(), mGoods.getSpec_id(), mGoods.getGoods_id(), mGoods.getSnBeanList());
                //为了防止录入相同的sn列号，把全部选中的集合传到另一个界面进行验证
                List<SnAndRemarkBean> snAndRemarkBeanList = new ArrayList<>();
                for (StockInOutGoods stockInOutGoods : mList) {
                    if (stockInOutGoods.getSnBeanList().size() > 0) {
                        snAndRemarkBeanList.addAll(stockInOutGoods.getSnBeanList());
                    }
                }
                // Highlight the row. Its result returns to onActivityResult with request code 11
                // and is applied to mGoods.
                mAdapter.setSelectPosition(position);
                Intent intent = new Intent(mContext, OtherStockSnDetailActivity.class);
                intent.putExtra("serialGoods", serialNumberGoods);
                // The stock goes across as text under maxCount, and the target warehouse id as
                // text under warehouseinid.
                intent.putExtra("maxCount", mGoods.getStock() + "");
                intent.putExtra("ActivityMode", "2");
                intent.putExtra("warehouseinid", inWareHouseId + "");
                intent.putParcelableArrayListExtra("allSerialList", (ArrayList<? extends Parcelable>) snAndRemarkBeanList);
                startActivityForResult(intent, 11);
            }
        }));


        //一键调拨
        btn_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards only against an empty list; allot itself rejects a list whose counts are
                // all zero.
                if (mList.size() < 1) {
                    speak(2);
                    CustomToast.showToast(mContext, "请扫描货品");
                    return;
                }
                allot();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 11 with RESULT_OK are handled; a cancelled serial screen leaves
        // the row unchanged.
        if (resultCode == RESULT_OK && requestCode == 11) {
            List<SnAndRemarkBean> list = data.getParcelableArrayListExtra("serialArray");
            // When the number of serials changed, the count follows it. For example, 3 serials
            // returned for a row that had 2 set the count to 3, even if it was 5 before. An
            // unchanged number keeps a hand-entered count.
            if (list.size() != mGoods.getSnBeanList().size()) {
                mGoods.setConversioncount(list.size());
                setTotalCount();
            }
            mGoods.setSnBeanList(list);
            mAdapter.notifyDataSetChanged();
            // Plays again the scan sound chosen by the last onScan.
            speak(sound_type);
        }
    }


    //一键调拨
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void allot() {
        // Only lines with a positive count are sent. For example, counts of 2, 0 and 1.5 produce
        // two entries.
        List<stockgoods> stockgoodsList = new ArrayList<stockgoods>();
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getConversioncount() > 0) {
                stockgoods goods = new stockgoods();
                goods.setGoodsname(mList.get(i).getGoods_name());
                goods.setGoodsid(mList.get(i).getGoods_id());
                goods.setSpecid(mList.get(i).getSpec_id());
                goods.setNum(mList.get(i).getConversioncount());
                goods.setOutpostionid(mList.get(i).getOutpostionid());
                goods.setInpostionid(mList.get(i).getInpostionid());
                // Batch fields go only with a chosen batch number, and the stock sent is the batch
                // stock text.
                if (!TextUtils.isEmpty(mList.get(i).getBatchno())) {
                    goods.setBatchNo(mList.get(i).getBatchno());
                    goods.setBatchID(mList.get(i).getBatchId());
                    goods.setStock(mList.get(i).getBatchStock());
                }
                // Serials are converted to the request bean; a line without serials leaves
                // sn_infos null.
                if (mList.get(i).getSnBeanList().size() > 0) {
                    List<SnAndRemarkReqBean> snAndRemarkReqBeanList = new ArrayList<>();
                    snAndRemarkReqBeanList.addAll(snListToSnReqList(mList.get(i).getSnBeanList()));
                    goods.setSn_infos(snAndRemarkReqBeanList);
                }
                stockgoodsList.add(goods);
            }
        }

        if (stockgoodsList.size() == 0) {
            speak(2);
            CustomToast.showToast(mContext, "一键调拨时请确认至少一个货品调拨量大于0!");
            return;
        }
        //提交数据
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.quick.dborder");
        // The button stays disabled until one of the callbacks below enables it again, which
        // blocks a second submit while this one is pending.
        btn_confirm.setClickable(false);
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_save, true);

        // fastjson serializes the goods array while the envelope is joined by hand. The source id
        // comes from the warehouseid preference, the operator from loginname, and the target from
        // inWareHouseId.
        String jsonstring = JSONArray.toJSONString(stockgoodsList);
        StringBuilder content = new StringBuilder();
        content.append("{");
        content.append("\"warehouseidout\"").append(":").append("\"").append(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "").append("\",");
        content.append("\"operater\"").append(":").append("\"").append(PreferenceUtils.getPrefString(mContext, "loginname", "")).append("\",");
        content.append("\"warehouseid\"").append(":").append("\"").append(inWareHouseId + "").append("\",");
        content.append("\"goods\"").append(":").append(jsonstring);
        content.append("}");
        Logger.d(content.toString());

        basicMap.put("content", content.toString());
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The progress dialog is only touched while the activity is alive.
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                btn_confirm.setClickable(true);
                // -2 goes to LoginOutUtil with what 200. 0 clears the screen through reset. Any
                // other code shows error_info and keeps the list for another try.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);// 非法登录
                } else if (error_code == 0) {
                    speak(0);
                    CustomToast.showToast(mContext, "调拨成功");
                    reset();
                } else {
                    String error_info = response.optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, error_info);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // A transport failure only restores the button and plays the error sound; the list
                // is kept.
                btn_confirm.setClickable(true);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                btn_confirm.setClickable(true);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

        });
    }

    /**
     * Copies just sn and remark from each bean, in order; an empty input gives an empty list.
     */
    private List<SnAndRemarkReqBean> snListToSnReqList(List<SnAndRemarkBean> snAndRemarkBeanList) {
        List<SnAndRemarkReqBean> snAndRemarkReqBeanList = new ArrayList<>();
        for (SnAndRemarkBean snAndRemarkBean : snAndRemarkBeanList) {
            snAndRemarkReqBeanList.add(new SnAndRemarkReqBean(snAndRemarkBean.getSn(), snAndRemarkBean.getRemark()));
        }
        return snAndRemarkReqBeanList;
    }

    //显示商品图片
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {//已有图片地址就直接使用
            // The last argument is 2 for a stored picurl and 1 for data returned by the lookup
            // below.
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.picture.query");
        basicMap.put("picname", picname);
        // picflag is 2 only for the account name customer_b and 1 for every other name.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_b")) {
            basicMap.put("picflag", "2");
        } else {
            basicMap.put("picflag", "1");
        }
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);// 非法登录
                } else if (error_code == 0) {
                    // 图片数据在error_info字段中返回
                    String picdata = response.optString("error_info");
                    speak(0);
                    showPicDialog(picdata, goods_name, 1);

                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

        });
    }


    /**
     * 重置信息
     */
    private void reset() {
        // Clears the lines and both position lists together so row indexes stay aligned. type,
        // mGoods, isContain and mLastBarCode keep their values.
        mList.clear();
        mAdapter.setList(mList);
        allOutPositionList.clear();
        allInPositionList.clear();
        inList.clear();
        outList.clear();
        tv_verify_num.setVisibility(View.GONE);
    }

    /**
     * Working value shared by the quantity dialog's plus and minus buttons. Each press first
     * reloads it from the edit box when that text is numeric.
     */
    private int count;

    /**
     * 显示列表商品的数量
     *
     * @param position
     */
    private void showDialog(final int position, final TextView numTv) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        // The window content is set after show(), once the dialog has built its window. Clearing
        // FLAG_ALT_FOCUSABLE_IM lets the EditText bring up the soft keyboard inside an
        // AlertDialog.
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String count_str = numTv.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(count_str);
        // Decimal text is truncated for the buttons. For example, "2.5" gives 2, and plus then
        // shows 3.
        if (TextUtils.isEmpty(count_str) || "0".equals(count_str)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(count_str);
        }
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // Minus never goes below 0.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The typed text, not count, is what gets saved, so a decimal such as 1.5 survives
                // here.
                String count = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(count) || !Util.isNumeric(count)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // Rebind mGoods to the dialog's row before checking and saving.
                mGoods = mList.get(position);
                float num = Float.parseFloat(count);
                // Only the account name customer_a caps the count at stock. For example, stock 4
                // rejects 5.
                if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a")) {
                    if (mGoods.getStock() < num) {
                        CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                        speak(2);
                        return;
                    }
                }
                // The count cannot drop below the number of serials already entered. For example,
                // 3 serials reject 2.
                if (mGoods.getSnBeanList().size() > 0) {
                    if (mGoods.getSnBeanList().size() > num) {
                        CustomToast.showToast(mContext, "数量不可小于已录序列号数量！！");
                        speak(2);
                        return;
                    }
                }
                mGoods.setConversioncount(num);

                mAdapter.notifyDataSetChanged();
                setTotalCount();
                Util.hideInput(mContext, et_count);
                dlg.cancel();

            }
        });
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }


    @SuppressWarnings("null")
    private void verify() {
        // The box is cleared first, since mBarCode already holds the scan.
        et_goodsbarcode.setText("");//重置扫描条码框
        isContain = false;
        for (int i = 0; i < mList.size(); i++) {
            // A null auxiliary list becomes "" so split works. "".split gives one empty entry,
            // which cannot match because onScan rejects empty scans.
            if (mList.get(i).getFzbarcode() == null) {
                mList.get(i).setFzbarcode("");
            }
            List<String> list = Arrays.asList(mList.get(i).getFzbarcode().split(","));
            // The main barcode matches ignoring case, but auxiliary codes match only exactly. For
            // example, auxiliary "A1,B2" matches a scan of B2 but not b2.
            if (mList.get(i).getBarcode().equalsIgnoreCase(mBarCode) || list.contains(mBarCode)) {
                mGoods = mList.get(i);
                /*如果用户设置了辅助条码采用商品箱规数量,并且扫描到的条码在辅助条码中*/
                if (userFzBarcode && list.contains(mBarCode)) {
                    // The count is left alone and control falls through to getGoodsInfo. There the
                    // isContain branch adds the server's box quantity to this mGoods.
                    isContain = true;
                    break;
                }
                // A plain match adds one without any server call. For example, 2 becomes 3, with
                // the stock limit checked first for customer_a.
                float conversioncount = mGoods.getConversioncount() + 1.0f;
                if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a")) {
                    if (mGoods.getStock() < conversioncount) {
                        CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                        speak(2);
                        return;
                    }
                }
                speak(0);
                mGoods.setConversioncount(conversioncount);
                mAdapter.setSelectPosition(i);
                lv_goods.smoothScrollToPosition(i);
                et_goodsbarcode.setText("");
                setTotalCount();
                return;
            }
        }
        // Reached when no line matched, or when an auxiliary match needs the box quantity from the
        // server.
        getGoodsInfo();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.positiongoods.list"); // 调用的接口名，无须修改
        if (type == 0) {//出库
            basicMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        } else {//入库
            basicMap.put("WareHouse_ID", inWareHouseId + "");
        }
        basicMap.put("BarCode", mBarCode);
        // Rereads the preference rather than using userFzBarcode: SearchType is 1 with it on and 0
        // with it off.
        if (PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false)) {
            basicMap.put("SearchType", "1");
        } else {
            basicMap.put("SearchType", "0");
        }

        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                // The scan box is cleared and refocused on every success, whatever the error code.
                clear();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);// 非法登录
                } else if (error_code == 0) {
                    String goods_list = response.optString("goods_list");
                    mGoodsList = JSONArray.parseArray(goods_list, StockInOutGoods.class);
                    if (mGoodsList != null && mGoodsList.size() > 0) {
                        if (type == 0) {
                            // An auxiliary-barcode scan of a listed line adds the server's num and
                            // stops without a second request. For example, count 2 and num 12 give
                            // 14.
                            if (isContain && mGoods != null) {
                                if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a")) {
                                    if (mGoods.getStock() < mGoodsList.get(0).getNum() + mGoods.getConversioncount()) {
                                        CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                                        speak(2);
                                        return;
                                    }
                                }
                                mGoods.setConversioncount(mGoods.getConversioncount() + mGoodsList.get(0).getNum());
                                mAdapter.setSelectPosition(mList.indexOf(mGoods));
                                lv_goods.smoothScrollToPosition(mList.indexOf(mGoods));
                                speak(0);
                                setTotalCount();
                                return;
                            }
                            // Not an existing line, so the first result becomes the new goods for
                            // the two-pass add.
                            mGoods = mGoodsList.get(0);
                            List<BatchinfoBean> batchinfoBeanList = new ArrayList<BatchinfoBean>();
                            // 判断是否开启了批次管理
                            if (mGoods.getBatchList() != null && mGoods.getbBatch() == 1) {
                                batchinfoBeanList.clear();
                                for (BatchinfoBean beanInfo : mGoods.getBatchList()) {
                                    // 不可用的批次的批次库存小于0时的批次不显示
                                    if (TextUtils.isEmpty(beanInfo.getBatchStock()) || Double.parseDouble(beanInfo.getBatchStock()) <= 0) {
                                        batchinfoBeanList.add(beanInfo);
                                    }
                                }
                                // Batches with empty or non-positive stock are dropped. For
                                // example, stocks "5", "0" and "" keep only the first.
                                if (batchinfoBeanList.size() > 0) {
                                    mGoods.getBatchList().removeAll(batchinfoBeanList);
                                }
                                // The first remaining batch becomes the default, and its stock
                                // replaces the goods stock for later limit checks.
                                if (mGoods.getBatchList().size() > 0) {
                                    mGoods.setBatchno(mGoods.getBatchList().get(0).getBatchNo());
                                    mGoods.setBatchId(mGoods.getBatchList().get(0).getBatchID());
                                    mGoods.setExpirationdate(mGoods.getBatchList().get(0).getExpirationDate());
                                    mGoods.setProductiondate(mGoods.getBatchList().get(0).getProductionDate());
                                    mGoods.setBatchStock(Util.removeZero(mGoods.getBatchList().get(0).getBatchStock()));
                                    mGoods.setStock(Float.parseFloat(mGoods.getBatchList().get(0).getBatchStock()));
                                }
                                // With no usable batch the scan stops here, and type stays 0.
                                if (mGoods.getBatchList().size() == 0) {
                                    CustomToast.showToast(mContext, "该批次货品没有可用库存的批次！");
                                    speak(2);
                                    return;
                                }
                            }
                        }

                    }
                    // Reached on the outbound pass, with mGoods just set. It is also reached on
                    // the inbound pass, where mGoods is still the goods from the outbound pass and
                    // the response supplies only target positions.
                    if (mGoods != null && mGoodsList != null && mGoodsList.size() > 0) {
                        // For the account name customer_c, the first response goes straight
                        // through the count step and the inbound step below, with no second
                        // request.
                        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_c")) {
                            type = 1;
                        }
                        //如果是商品扫码则是逐个加1
                        if (type == 1) {
                            if (userFzBarcode) {
                                if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a")) {
                                    if (mGoods.getStock() < mGoods.getNum()) {
                                        CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                                        speak(2);
                                        return;
                                    }
                                }
                                mGoods.setConversioncount(mGoods.getNum());//商品箱规数量
                            } else {
                                if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a")) {
                                    if (mGoods.getStock() < 1) {
                                        CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                                        speak(2);
                                        return;
                                    }
                                }
                                mGoods.setConversioncount(1);
                            }
                        }
                        //查询出库位置
                        if (type == 0) {
                            // Switch to the inbound pass before recursing, so that the next
                            // request uses inWareHouseId.
                            type = 1;
                            // Out positions come from the source response. The first one whose
                            // position_status is "1" becomes the default; if none has it, no out
                            // position is preset.
                            outList = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
                            if (outList == null) {
                                outList = new ArrayList<>();
                            }
                            for (PositionInfo hwWarehouseBean : outList) {
                                if (hwWarehouseBean.getPosition_status().equals("1")) {
                                    mGoods.setAllotOutPosition(hwWarehouseBean.getPosition_name());//默认设置为当前的默认位置
                                    mGoods.setOutpostionid(hwWarehouseBean.getPosition_id());
                                    break;
                                }
                            }
                            // Second request; its success handler finishes the add.
                            getGoodsInfo();
                            return;
                        }
                        //查询入库位置
                        if (type == 1) {
                            speak(0);//扫码成功
                            // Set back for the next scan.
                            type = 0;
                            inList = JSONArray.parseArray(mGoodsList.get(0).getPositionlist(), PositionInfo.class);
                            // The target response's position text is stored on the goods, as well
                            // as being parsed into inList.
                            mGoods.setAllotInPositionList(mGoodsList.get(0).getPositionlist());//保存当前商品对应的可用库存列表
                            if (inList == null) {
                                inList = new ArrayList<>();
                            }
                            for (PositionInfo hwWarehouseBean : inList) {
                                if (hwWarehouseBean.getPosition_status().equals("1")) {
                                    mGoods.setAllotInPosition(hwWarehouseBean.getPosition_name());//默认设置为当前的默认位置
                                    mGoods.setInpostionid(hwWarehouseBean.getPosition_id());
                                    break;
                                }
                            }
                            // Appended together so that index i of mList and of both position
                            // lists stays matched.
                            mList.add(mGoods);
                            allInPositionList.add(inList);
                            allOutPositionList.add(outList);
                            mAdapter.setList(mList);
                            mAdapter.setSelectPosition(mList.size() - 1);
                            lv_goods.smoothScrollToPosition(mList.size() - 1);
                            setTotalCount();
                        }
                    } else {
                        // An empty goods list ends the scan, and the next scan starts with the
                        // outbound pass again.
                        type = 0;
                        speak(2);
                    }
                } else {
                    speak(2);
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    // The next scan is treated as a first scan and gets sound 0.
                    mLastBarCode = "";
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }

        });
    }

    /**
     * Sums every line's count, zeros included. For example, 2 and 1.5 sum to 3.5. The float's text
     * passes through Util.removeZero before display.
     */
    private void setTotalCount() {
        float count = 0;
        for (StockInOutGoods goods : mList) {
            count += goods.getConversioncount();
        }
        tv_verify_num.setText("总数量：" + Util.removeZero(count + ""));
        tv_verify_num.setVisibility(View.VISIBLE);
    }

    /**
     * Empties and refocuses the scan box; every outcome of getGoodsInfo calls it.
     */
    public void clear() {
        et_goodsbarcode.setText("");
        et_goodsbarcode.requestFocus();
    }

    /**
     * title布局方法
     */
    private void initTitle() {
        final TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.GONE);
        top_title.setText("一键调拨");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title's back button sends a synthetic back press through onKeyDown, so both
                // take the same exit path.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //判断点击了返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only a press with repeat count 0 is handled here. With lines listed, the user must
            // confirm, since finishing drops them.
            if (mAdapter.getList().size() != 0) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 弹出确认框
     */
    private void showExitDialog() {
        Builder builder = new Builder(mContext);
        builder.setMessage("当前正在一键调拨中，请确认是否退出");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showWareHouseWindow() {
        // Also reached from a network callback, after which the activity may already be gone.
        if (isDestroyed()) {
            return;
        }
        // A new popup and adapter are built each time. A choice sets inWareHouseId and the label,
        // and marks the row in the adapter.
        mWareHousePopWindow = new SpinerPopWindow(mContext);
        final WarehouseAdapter mWarehouseAdapter = new WarehouseAdapter(mContext, mWarehouse_infos);
        mWareHousePopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mWareHousePopWindow.dismiss();
                Warehouse warehouse = mWarehouseAdapter.getList().get(position);
                inWareHouseId = warehouse.getWarehouse_id();
                String warehouseName = warehouse.getWarehouse_name();
                tv_cause.setText(warehouseName);
                mWarehouseAdapter.setPostion(position);
            }
        });
        mWareHousePopWindow.setAdapter(mWarehouseAdapter);
        mWareHousePopWindow.setWidth(tv_cause.getWidth());
        mWareHousePopWindow.showAsDropDown(tv_cause);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 显示出库入库位置列表资料
     */
    private void showSpinWindow(View view) {
        // A new popup each time, while hwAdapter is built once and refilled below with the current
        // pList.
        mSpinerPopWindow = new SpinerPopWindow(OneKeyAllotActivity.this);
        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(OneKeyAllotActivity.this, pList);
            hwAdapter.setType(2);
        }
        // positionType decides which of the row's current positions is highlighted and which
        // fields a choice updates.
        if (positionType == 0) {
            hwAdapter.setPosition(itemGoods.getAllotOutPosition());//出库仓位
        } else {
            hwAdapter.setPosition(itemGoods.getAllotInPosition());//入库仓位
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // pList is read when the item is clicked, so it is the row list captured by the
                // click that opened this popup.
                PositionInfo positionInfo = pList.get(position);
                if (positionType == 0) {//出库
                    itemGoods.setAllotOutPosition(positionInfo.getPosition_name());
                    itemGoods.setOutpostionid(positionInfo.getPosition_id());
                } else {//入库
                    itemGoods.setAllotInPosition(positionInfo.getPosition_name());
                    itemGoods.setInpostionid(positionInfo.getPosition_id());
                }
                // itemGoods is the row object itself, written back to the index captured at click
                // time.
                mList.set(itemPosiiton, itemGoods);
                mSpinerPopWindow.dismiss();
                hwAdapter.setPosition(positionInfo.getPosition_name());
                mAdapter.notifyDataSetChanged();

            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        mSpinerPopWindow.setWidth(view.getWidth());
        mSpinerPopWindow.showAsDropDown(view);

    }

    /**
     * Dropdown form of batch choice for mGoods. It copies the batch number, id and stock onto the
     * goods. If the count exceeds the chosen batch stock it drops to 1; for example, count 5 with
     * stock "3" gives 1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showBatchWindow(View view) {
        if (isDestroyed()) {
            return;
        }
        batchPopWindow = new SpinerPopWindow(mContext);
        final BatchAdapter adapter = new BatchAdapter(mContext, batchList);
        batchPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                batchPopWindow.dismiss();
                BatchinfoBean batchinfoBean = batchList.get(position);
                mGoods.setBatchno(batchinfoBean.getBatchNo());
                mGoods.setBatchId(batchinfoBean.getBatchID());
                mGoods.setBatchStock(Util.removeZero(batchinfoBean.getBatchStock()));
                mGoods.setStock(Float.parseFloat(batchinfoBean.getBatchStock()));
                //如果当前是选择的批次但是批次调拨量过大
                if (mGoods.getConversioncount() > Double.parseDouble(batchinfoBean.getBatchStock())) {
                    mGoods.setConversioncount(1);
                    setTotalCount();
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        adapter.setBatchNo(mGoods.getBatchno());
        batchPopWindow.setAdapter(adapter);

        batchPopWindow.setWidth(view.getWidth());
        batchPopWindow.showAsDropDown(view);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showBatchSelectDialog() {
        if (isDestroyed()) {
            return;
        }
        // The dialog is built once; later calls only swap in the new batchList. Its listener reads
        // the mGoods field at click time, so each reuse applies to the row that opened it.
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(batchList, this);
            batchSelectDialog.initPope();
            // The add-batch entry is hidden, so only listed batches can be chosen.
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean batchinfoBean) {
                    mGoods.setBatchno(batchinfoBean.getBatchNo());
                    mGoods.setBatchId(batchinfoBean.getBatchID());
                    mGoods.setExpirationdate(batchinfoBean.getExpirationDate());
                    mGoods.setProductiondate(batchinfoBean.getProductionDate());
                    mGoods.setBatchStock(Util.removeZero(batchinfoBean.getBatchStock()));
                    // The batch stock becomes the goods stock that the customer_a limit checks
                    // use.
                    mGoods.setStock(Float.parseFloat(batchinfoBean.getBatchStock()));
                    //如果当前是选择的批次但是批次调拨量过大
                    if (mGoods.getConversioncount() > Double.parseDouble(batchinfoBean.getBatchStock())) {
                        // For example, count 5 with batch stock "3" drops to 1, not to 3.
                        mGoods.setConversioncount(1);
                        setTotalCount();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else {
            batchSelectDialog.setBatchList(batchList);
        }
        batchSelectDialog.show();
    }

    //获取仓库列表
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWarehouseInfo() {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage("加载中...");
        dialog.show();
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.erp.warehouse.detail"); // 调用的接口名，无须修改
        basicMap.put("login_name", loginname);
        basicMap.put("SearchType", "1");
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }

                int code = response.optInt("error_code");

                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 98, dialog);// 非法登录
                } else if (code == 0) {
                    String data = response.optString("warehouse_details");
                    // An empty warehouse_details string shows nothing at all.
                    if (!TextUtils.isEmpty(data)) {

                        // Replaces the cached list, which the target warehouse row then reuses
                        // instead of querying again.
                        mWarehouse_infos = JSONArray.parseArray(data, Warehouse.class);
                        if (mWarehouse_infos.size() > 0) {
                            showWareHouseWindow();
                        } else {
                            speak(2);
                            CustomToast.showToast(mContext, "当前没有可用仓库");
                        }


                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            // A network failure only closes the dialog, with no sound or message. The next tap
            // queries again, since the cached list is filled only on success.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }


        });
    }

    /**
     * One request line of the transfer, serialized by fastjson through its getters into the goods
     * array in allot. The batch fields and sn_infos stay null when the line has no batch number or
     * no serials.
     */
    class stockgoods {
        private String goodsname;
        private String goodsid;
        private String specid;
        /**
         * The line's count, which may be fractional.
         */
        private float num;
        private String inpostionid;
        private String outpostionid;
        private String BatchNo;//批次号
        private String BatchID;//批次ID（修改用）
        /**
         * Batch stock text, set only together with a batch number.
         */
        private String Stock;
        private List<SnAndRemarkReqBean> sn_infos;

        public stockgoods() {
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getGoodsid() {
            return goodsid;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public float getNum() {
            return num;
        }

        public void setNum(float num) {
            this.num = num;
        }

        public String getInpostionid() {
            return inpostionid;
        }

        public void setInpostionid(String inpostionid) {
            this.inpostionid = inpostionid;
        }

        public String getOutpostionid() {
            return outpostionid;
        }

        public void setOutpostionid(String outpostionid) {
            this.outpostionid = outpostionid;
        }

        public String getBatchNo() {
            return BatchNo;
        }

        public void setBatchNo(String batchNo) {
            BatchNo = batchNo;
        }

        public String getBatchID() {
            return BatchID;
        }

        public void setBatchID(String batchID) {
            BatchID = batchID;
        }

        public String getStock() {
            return Stock;
        }

        public void setStock(String stock) {
            Stock = stock;
        }

        public List<SnAndRemarkReqBean> getSn_infos() {
            return sn_infos;
        }

        public void setSn_infos(List<SnAndRemarkReqBean> sn_infos) {
            this.sn_infos = sn_infos;
        }
    }

}
