/*
 * Lets a warehouse user scan goods barcodes into a list of items to return, adjust each row's
 * quantity and position, and then submit the whole list in one request. Each scan from the scan
 * listener or the iv_camera click goes to verifyBarcode. That method either bumps the count of a
 * row already in the list or calls getGoodsInfo, which fetches the item from the server and
 * inserts it at the top. mList is shared by the adapter, the quantity dialog, the position dialog
 * and goodsConfirm, and a successful confirm clears it. A -2 error code passes control to
 * LoginOutUtil with mHandler, and message 100 re-runs the goods lookup after login.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.ReturnGoodsByGoodsAdapter;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The single onClick below handles the overflow popup entries and the position dialog's buttons,
 * all registered with this activity as listener.
 */
public class GoodsReturnByGoodsActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private ScanEditText et_goodsbarcode;
    private LinearLayout ll_hpcx_barcode_panel;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private ListView lv_goods;
    private TextView top_btn_right;
    /**
     * Starts empty, so the very first scan takes the same-code branch and gets sound_type 0.
     */
    private String mLastBarCode = "";
    private String mBarCode;
    private PopupWindow mPopupWindow;
    private List<GoodsWarehouse> mList = new ArrayList<>();
    private ReturnGoodsByGoodsAdapter mAdapter;
    private Button btn_confirm; // 确认归还按钮
    private int sound_type; // 声音 0代表成功 1代表不重复 2代表错误
    /**
     * Set at the start of goodsConfirm and cleared in each of its three response callbacks, so
     * taps while a request is pending return at once.
     */
    private boolean saveClick; // 防止重复提交
    /**
     * Shared by the +/- listeners of the quantity dialog; each click first reseeds it from the
     * typed text when that text is numeric.
     */
    private int count;// 当前显示的数量
    private GoodsWarehouse mSelectGoods; // 当前选择的商品
    private Dialog hwDialog;
    // 仓位查询
    private SpinerPopWindow mSpinerPopWindow;
    private HwAdapter hwAdapter;
    /**
     * Replaced from the row's positionlist JSON each time a row's position change is opened;
     * readers check it for null or empty before matching.
     */
    private List<PositionInfo> pList = new ArrayList<>(); // 仓位列表

    /**
     * Stays -1 until a row's position-change callback runs; showSpinWindow writes the chosen row
     * back to mList at this index.
     */
    private int itemPosiiton = -1; // 第几项进行的仓位变更
    /**
     * Same object as the mList entry at itemPosiiton, so setting its position updates the list row
     * directly.
     */
    private GoodsWarehouse itemGoods; // 当前变更的商品
    private String picurl;// 图片地址
    private String picname; // 图片名称
    private String goods_name;

    // 重新登录后重新获取商品信息
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getGoodsInfo();
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_by_goods);
        mContext = this;
        // Read once at creation. getGoodsInfo filters server rows by this value, while
        // goodsConfirm reads the preference again itself.
        mWarehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        initTitle();
        InitView();
        Util.setModuleUseNum("拣货归还");
    }

    /**
     * Last goods object added by getGoodsInfo; it is also the head of mList right after the
     * insert.
     */
    private GoodsWarehouse mGoods;

    /** Find the Views in the layout<br /> */
    private void InitView() {
        // The activity's scan field; the dialog field et_barcode uses the same id but is looked up
        // inside the dialog view, so the two are separate.
        et_goodsbarcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_confirm = (Button) findViewById(R.id.btn_handin);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        mAdapter = new ReturnGoodsByGoodsAdapter(mContext, mList);
        lv_goods.setAdapter(mAdapter);
        // A row's position button records the row index and goods, parses that row's position list
        // into pList and opens the shared position dialog.
        mAdapter.setOnItemHwChangeClick(new ReturnGoodsByGoodsAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                itemPosiiton = position;
                itemGoods = mList.get(position);
                // Reparsed per row because hwDialog is built once and reused, so its matching must
                // use the current row's positions.
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });

        et_goodsbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Reads the field, strips \r\n with getFiltrationBarcode, then trims it with
                // barcodeIntercept; the result is kept in mBarCode for verifyBarcode and
                // getGoodsInfo.
                String barcode = et_goodsbarcode.getText().toString();
                Util.hideInput(mContext, et_goodsbarcode);
                // 过滤掉特殊字符\r\n
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                // Nothing usable is left after filtering: clear the field, play the error sound
                // and skip the lookup.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_goodsbarcode.setText("");
                    speak(2);
                    return false;
                }
                // mLastBarCode holds the previous barcode, emptied by a failed lookup. Each scan is
                // therefore compared with the one just before it.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    // 正确的声音
                    sound_type = 0;
                } else {
                    // Same code again gives sound 0; a new code gives sound 1 and becomes the
                    // remembered one. For example, scanning A, A, B gives 0, 0, 1 and leaves
                    // mLastBarCode as B.
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                verifyBarcode();
                return false;
            }
        });
        // Repeats the onScan steps on whatever text is in the scan field, for use without a
        // hardware scan.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_goodsbarcode.getText().toString();
                Util.hideInput(mContext, et_goodsbarcode);
                // 过滤掉特殊字符\r\n
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_goodsbarcode.setText("");
                    speak(2);
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    // 正确的声音
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                verifyBarcode();
            }
        });
        // Tapping a row opens the quantity dialog, seeded from the count shown in that row's
        // et_goods_ChkNum.
        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                // 当商品数量条目被点击的时候
                showDialog(position, et_goods_ChkNum);
            }
        });
        // Copies the tapped row's picture name, goods name and picture URL into fields that
        // getGoodspic reads.
        mAdapter.setItemPicClick(new ReturnGoodsByGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                picname = mAdapter.getList().get(position).getPicname();
                goods_name = mAdapter.getList().get(position).getGoods_name();
                picurl = mAdapter.getList().get(position).getPicurl();
                // 获取商品图片
                getGoodspic();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确认归还
                if (mList.size() < 1) {
                    speak(2);
                    CustomToast.showToast(mContext, "请扫描货品");
                    return;
                }
                // Reached only with at least one row; goodsConfirm still leaves out rows whose
                // count is 0 or less.
                goodsConfirm();
            }
        });
    }

    /**
     * verify the barcode of the edittext
     */
    private void verifyBarcode() {
        // Empties and refocuses the scan field first; the code itself is already held in mBarCode.
        clear();
        // An empty list cannot hold a match, so go straight to the server lookup.
        if (mList.size() == 0) {
            // 请求条码信息
            getGoodsInfo();
        } else {
            for (GoodsWarehouse goods : mList) {
                // Case-insensitive match. Only the first matching row is raised by 1 (a count of 2
                // becomes 3) and no request is made; the warehouse check in getGoodsInfo is not
                // repeated here.
                if (goods.getBarcode().equalsIgnoreCase(mBarCode)) {
                    goods.setDownCount("" + Util.doubleAdd(Double.parseDouble(goods.getDownCount()), 1));
                    mAdapter.notifyDataSetChanged();
                    return;
                }
            }
            // 请求条码信息
            getGoodsInfo();
        }
    }

    /** 获取商品图片 **/
    private void getGoodspic() {
        // A row that already carries a picture URL is shown at once with mode 2, and no request is
        // made; the server result below is shown with mode 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        // 显示加载的圈圈
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        // 组装数据
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.picture.query");
        params.put("picname", picname);
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        // 特定账号使用单独的图片标识
        if (name.equals("demo_store01")) {
            params.put("picflag", String.valueOf(2));
        } else {
            params.put("picflag", String.valueOf(1));
        }
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(params);

        // 发起网络请求
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        // Session expired: logout is given message 200, which mHandler ignores, so
                        // the picture is not fetched again after login.
                        if (error_code == -2) {
                            LoginOutUtil.logout(GoodsReturnByGoodsActivity.this.mContext,
                                    GoodsReturnByGoodsActivity.this.mHandler, 200, dialog);
                        } else if (error_code == 0) {
                            String error_info = response.optString("error_info");
                            // 显示一个对话框
                            speak(0);
                            // On success the picture address arrives in error_info, which is
                            // passed where picurl is passed above.
                            showPicDialog(error_info, goods_name, 1);
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(GoodsReturnByGoodsActivity.this.mContext, error_info);
                        }
                    }

                    // Handles a failure whose body is not JSON; it only closes the spinner and
                    // plays the error sound.
                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final String responseString,
                            final Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        // 声音通知
                        speak(2);
                    }

                    // Handles a failure with a JSON error body, with the same handling as the
                    // overload above.
                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable,
                            final JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        // 声音通知
                        speak(2);
                    }
                });
    }

    /**
     * 数量修改
     */
    private void showDialog(final int position, final TextView et_goods_ChkNum) {
        // The dialog is shown before its window content is set, so the dialog_count views can only
        // be looked up after show().
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for et_count inside an
        // AlertDialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        final TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        final String text = et_goods_ChkNum.getText().toString().trim();
        final EditText et_count = ((EditText) window.findViewById(R.id.et_count));
        et_count.setText(text);
        // Seeds count from the row text, truncating decimals: "2.5" gives 2, and empty or "0"
        // gives 0.
        if (TextUtils.isEmpty(text) || "0".equals(text)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(text);
        }
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value the user typed by hand is picked up before incrementing: typed 7 becomes
                // 8. Non-numeric text keeps the previous count.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // Stops at 0, so the minus button never produces a negative count.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local count shadows the field. It must be numeric, and it is stored as a
                // double string passed through Util.removeZero, so decimals typed by hand are
                // kept, unlike with the +/- buttons.
                String count = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(count) || !Util.isNumeric(count)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // If the list emptied while the dialog was open, close it without writing
                // anything.
                if (mList.size() < 1) {
                    dlg.cancel();
                    return;
                }
                // position is the row index from when the dialog opened; mSelectGoods keeps a
                // reference to that row.
                mSelectGoods = mList.get(position);
                mSelectGoods.setDownCount(Util.removeZero(Double.parseDouble(count) + ""));
                mAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });

    }

    /**
     * Default only; onCreate overwrites it from the "warehouseid" preference.
     */
    private int mWarehouseID = 0;

    /**
     * 条码扫描获取商品信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        // 显示加载的圈圈
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        // 组装数据
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        // Looks up goods by barcode with ID "0"; the response's warehouselist may hold rows for
        // several warehouses.
        params.put("method", "wdgj.pda.goods.list");
        params.put("BarCode", mBarCode);
        params.put("ID", "0");
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(params);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // isDestroyed needs API 17, hence the TargetApi annotation; the spinner is
                        // only cancelled while the activity is alive.
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int error_code = response.optInt("error_code");
                        // Session expired: logout gets message 100, so mHandler calls this method
                        // again with the same mBarCode once login succeeds.
                        if (error_code == -2) {
                            LoginOutUtil.logout(GoodsReturnByGoodsActivity.this.mContext,
                                    GoodsReturnByGoodsActivity.this.mHandler, 100, dialog);
                        } else if (error_code == 0) {
                            List<GoodsWarehouse> list = JSONArray.parseArray(response.optString("warehouselist"),
                                    GoodsWarehouse.class);
                            String goods_flag = response.optString("goods_flag");
                            // A success with a null or empty warehouselist changes nothing and
                            // plays no sound.
                            if (list != null && list.size() > 0) {
                                boolean added = false;
                                for (GoodsWarehouse goods : list) {
                                    // 可能有多个仓库，只有当前选中的仓库才加入列表
                                    if (goods.getWarehouseid().equalsIgnoreCase(mWarehouseID + "")) {
                                        mGoods = goods;
                                        // 将下架数量设置为1
                                        mGoods.setDownCount("1");
                                        mGoods.setGoods_flag(goods_flag);
                                        mList.add(0, mGoods);
                                        mAdapter.notifyDataSetChanged();
                                        added = true;
                                        break;
                                    }
                                }
                                // No row belongs to the current warehouse: error sound, list
                                // unchanged, and mLastBarCode keeps this code.
                                if (!added) {
                                    speak(2);
                                    return;
                                }
                                // The confirm button appears with the first added item; reset and
                                // a successful confirm hide it again.
                                if (btn_confirm.getVisibility() == View.GONE) {
                                    btn_confirm.setVisibility(View.VISIBLE);
                                }
                                speak(0);
                            }
                        } else {
                            // A server-side error clears the field, shows the server's message and
                            // forgets the last code, so the next scan gets sound 0.
                            speak(2);
                            clear();
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(GoodsReturnByGoodsActivity.this.mContext, error_info);
                            mLastBarCode = "";
                        }
                    }

                    // Transport failure without a JSON body: same cleanup as a server error, but
                    // without a toast.
                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final String responseString,
                            final Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        // 声音通知
                        speak(2);
                        clear();
                        mLastBarCode = "";
                    }

                    // Failure with a JSON body, handled the same way as the overload above.
                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable,
                            final JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        // 声音通知
                        speak(2);
                        clear();
                        mLastBarCode = "";
                    }
                });
    }

    /**
     * Empties the scan field and gives it focus so the next scan goes there.
     */
    public void clear() {
        et_goodsbarcode.setText("");
        et_goodsbarcode.requestFocus();
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left); // 返回按钮
        top_btn_right = (TextView) findViewById(R.id.top_btn_right); // 菜单按钮
        TextView top_title = (TextView) findViewById(R.id.top_title); // 标题
        top_title.setText("按货归还");
        // The back arrow sends a synthetic KEYCODE_BACK to onKeyDown, so it gets the same exit
        // confirmation as the hardware key.
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        top_btn_right.setText("• • •");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
    }

    /**
     * Popup window
     */
    private void popUpMyOverflow() {
        // Places the popup just under the title bar: the y offset is the visible frame's top plus
        // the right button's height, for example 24 + 48 = 72 px.
        final Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;
        int contentViewTop = statusBarHeight + top_btn_right.getHeight();
        // The popup is built once and reused. It reuses the pw_wave_select layout, with tv_car
        // relabelled as the switch to order mode and tv_finish_replenishment as reset, both routed
        // to onClick.
        if (mPopupWindow == null) {
            View view = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background drawable together with outside-touchable lets a tap outside the popup
            // dismiss it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            view.findViewById(R.id.ll_sort).setVisibility(View.GONE);
            TextView tv_car = (TextView) view.findViewById(R.id.tv_car);
            view.findViewById(R.id.iv_car).setVisibility(View.GONE);
            TextView tv_finish_replenishment = (TextView) view.findViewById(R.id.tv_finish_replenishment);
            tv_car.setText("按单归还");
            view.setBackgroundColor(getResources().getColor(R.color.LightBlue));
            tv_finish_replenishment.setText("重置");
            tv_finish_replenishment.setOnClickListener(this);
            tv_finish_replenishment.setVisibility(View.VISIBLE);
            tv_car.setOnClickListener(this);
        }
        mPopupWindow.showAtLocation(top_btn_right, Gravity.TOP | Gravity.RIGHT, 0, contentViewTop);
    }

    /**
     * 重写onKeyDown
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled: with rows it asks for confirmation, and with none
        // it finishes. Repeats and other keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // 判断列表是否存在数据
            if (mAdapter.getList().size() != 0) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 退出对话框 **/
    private void showExitDialog() {
        // Confirmation before leaving with unsubmitted rows; confirming finishes the activity and
        // drops the list.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在归还中，请确认是否退出");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showUpdatePosition() {
        // The dialog and its listeners are created once. They read pList and itemGoods only when
        // used, so each reopening matches against the row chosen last.
        if (hwDialog == null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            et_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            view.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String barcode = et_barcode.getText().toString();
                    // The field is cleared before matching, so a failed scan leaves it empty for
                    // the next attempt.
                    et_barcode.setText("");
                    if (!TextUtils.isEmpty(barcode)) {
                        if (pList != null && pList.size() > 0) {
                            for (PositionInfo positionInfo : pList) {
                                // Matching is exact and case-sensitive against the row's own
                                // position names; a match sets the row's recommended position and
                                // closes the dialog.
                                if (positionInfo.getPosition_name().equals(barcode)) {
                                    itemGoods.setRecommendpostion(barcode);
                                    mAdapter.notifyDataSetChanged();
                                    hwDialog.cancel();
                                    return false;
                                }
                            }
                        }
                        // Reached when no position name matches, or when pList is null or empty;
                        // an empty scan skips this silently.
                        speak(2);
                        CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                    }

                    return false;
                }
            });
            ad.setView(view);
            hwDialog = ad.create();
        }
        hwDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Shared click dispatcher for the overflow popup (tv_car, tv_finish_replenishment) and the
        // position dialog (iv_pull_down, tv_cancle, tv_sure).
        switch (v.getId()) {
            case R.id.iv_pull_down:
                setPosition();
                break;
            case R.id.tv_cancle:
                hwDialog.cancel();
                break;
            case R.id.tv_car:
                // Switches to return-by-order mode and finishes this screen without asking,
                // dropping any scanned rows.
                startActivity(new Intent(mContext, GoodsReturnByTradeActivity.class));
                mPopupWindow.dismiss();
                finish();
                break;
            case R.id.tv_finish_replenishment:
                // Reset empties the list and hides confirm, but leaves mLastBarCode, so the next
                // scan of the same code still counts as a repeat.
                mList.clear();
                mAdapter.notifyDataSetChanged();
                btn_confirm.setVisibility(View.GONE);
                mPopupWindow.dismiss();
                break;
            case R.id.tv_sure:
                // Same matching as the dialog's scan listener, except that an empty entry shows a
                // toast instead of being ignored.
                String barcode = et_barcode.getText().toString();
                et_barcode.setText("");
                if (TextUtils.isEmpty(barcode)) {
                    CustomToast.showToast(mContext, "货位不能为空");
                    return;
                }
                if (pList != null && pList.size() > 0) {
                    for (PositionInfo p : pList) {
                        if (p.getPosition_name().equals(barcode)) {
                            itemGoods.setRecommendpostion(barcode);
                            mAdapter.notifyDataSetChanged();
                            hwDialog.cancel();
                            return;
                        }
                    }
                }
                speak(2);
                CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                break;
        }
    }

    /*
     * 弹出仓位选择框
     */
    private void showSpinWindow() {
        // A new popup is created on each call, while hwAdapter is created once and reloaded from
        // pList below with type 2.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PositionInfo p = pList.get(position);
                // Picking an entry sets the row's recommended position, writes it back at
                // itemPosiiton, closes both popup and dialog, and marks the name as selected in
                // hwAdapter.
                itemGoods.setRecommendpostion(p.getPosition_name());
                mList.set(itemPosiiton, itemGoods);
                mSpinerPopWindow.dismiss();
                hwDialog.cancel();
                hwAdapter.setPosition(p.getPosition_name());
                mAdapter.notifyDataSetChanged();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        // The drop-down matches the width of the dialog's barcode panel and opens directly beneath
        // it.
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /** 修改仓位 **/
    private void setPosition() {
        // A row without positionlist text does nothing; text that yields no entries gives a toast
        // instead of the drop-down.
        if (!TextUtils.isEmpty(itemGoods.getPositionlist())) {
            // 修改仓位
            if (pList != null && pList.size() > 0) {
                showSpinWindow();
            } else {
                CustomToast.showToast(mContext, "该货品不存在货位");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Records this screen's mode under GOODS_RETURN_MODE each time the activity is destroyed.
        PreferenceUtils.setPrefString(mContext, "GOODS_RETURN_MODE", "按货归还");
    }

    /**
     * 确认归还
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // Rejects a second submit while one is pending; saveClick is cleared only in the response
        // callbacks.
        if (saveClick) {
            return;
        } else {
            saveClick = true;
        }
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        // 组装数据
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.trade.backgoods");
        // The warehouse id is read from preferences again here rather than from mWarehouseID.
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        params.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        List<InnerInstockGoods> goodslist = new ArrayList<>();
        int goodskindcount = 0;
        double goodscount = 0;
        // Only rows with a count above 0 are sent. For example, counts 2, 0 and 1.5 give
        // goodscount 3.5, goodskindcount 2 and two goodslist entries.
        for (GoodsWarehouse goods : mList) {
            if (Double.parseDouble(goods.getDownCount()) > 0) {
                goodscount = Util.doubleAdd(goodscount, Double.parseDouble(goods.getDownCount()));
                goodskindcount++;
                InnerInstockGoods instockGoods = new InnerInstockGoods(goods.getGoods_id(), goods.getSpec_id(),
                        goods.getDownCount());
                goodslist.add(instockGoods);
            }
        }
        // The content JSON is assembled by hand: goodscount and goodskindcount are quoted strings,
        // and goodslist is the fastjson serialisation of the InnerInstockGoods entries.
        String content = "{"
                + "\"goodscount\":\""
                + Util.removeZero(goodscount + "")
                + "\",\"goodskindcount\":\""
                + goodskindcount
                + "\",\"goodslist\":"
                + JSONArray.toJSONString(goodslist) + "}";
        params.put("content", content);
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        // The flag is cleared before the result is checked, so any outcome allows
                        // another submit.
                        saveClick = false;
                        int error_code = response.optInt("error_code");
                        // Session expired: message 200 is ignored by mHandler, so the return is
                        // not resubmitted and the list stays for a manual retry.
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                        } else if (error_code == 0) {
                            // On success the list is cleared and the confirm button hidden; on a
                            // server error the rows stay so the user can retry.
                            CustomToast.showToast(mContext, "归还成功！");
                            mList.clear();
                            mAdapter.notifyDataSetChanged();
                            btn_confirm.setVisibility(View.GONE);
                        } else {
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    // On failure the rows stay as they are; only the flag and the spinner are
                    // reset, and no sound is played.
                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final String responseString,
                            final Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        saveClick = false;
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                    }

                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable,
                            final JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        saveClick = false;
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                    }
                });
    }

    /** 归还的商品 **/
    class InnerInstockGoods {
        private String goods_id; // 商品编号
        private String spec_id; // specid
        private String stock; // 归还数量

        public InnerInstockGoods(String goods_id, String spec_id, String stock) {
            super();
            this.goods_id = goods_id;
            this.spec_id = spec_id;
            this.stock = stock;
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

        public String getStock() {
            return stock;
        }

        public void setStock(String stock) {
            this.stock = stock;
        }
    }
}
