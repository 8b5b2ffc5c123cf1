/*
 * Collects serial numbers for one goods barcode and checks each against the server before listing
 * it. Scans from the ScanEditText or the camera icon go through verify, which splits multi-line
 * input on carriage returns, rejects codes already listed and queues the rest in qCodeList.
 * VerifySerialCorrect snapshots that queue, and verifySerialAt posts the codes one at a time,
 * sending the next only after the previous one succeeds. serialList is shared with the adapter and
 * gets the codes only when the whole batch passes. Back or save returns the list to the caller as
 * "serialArray".
 */
package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.adapter.SerialNumberAdapter;
import com.df.cloud.util.CustomToast;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 序列号录入 <br />
 * 处理扫描的序列号
 */

public class InspectionInputSerialActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_save;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private ListView lv_goods;
    private TextView tv_OrderNO;

    /**
     * Comes from the "barcode" intent extra and is only shown in the header text.
     */
    private String skuBarcode = "";
    /**
     * Raw text of the latest scan, which may hold several codes separated by "\r".
     */
    private String mBarCode;
    private int sound_type;
    private Activity mContext;
    /**
     * Built on the same serialList object, so additions and removals show once
     * notifyDataSetChanged is called.
     */
    private SerialNumberAdapter mAdapter;
    private List<String> serialList = new ArrayList<>();  //保存所有的序列号
    private List<String> newAddSerialList = new ArrayList<>();
    /**
     * Deduplicated codes from the latest scan that are waiting for the server check; verify
     * rebuilds it on every scan.
     */
    private List<String> qCodeList = new ArrayList<>();
    private String mLastBarCode = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;
        skuBarcode = getIntent().getStringExtra("barcode");
        // getStringArrayListExtra returns null when the extra is absent, so an empty list replaces
        // it and the size and contains calls below stay valid.
        serialList = getIntent().getStringArrayListExtra("serialList");
        if (serialList == null) {
            serialList = new ArrayList<>();
        }
        // initView must run after serialList is set, because it builds the adapter on that list.
        initView();
        initTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Message 100 is the code handed to LoginOutUtil.logout on error -2, so after a re-login the
     * whole pending batch is checked again.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                VerifySerialCorrect();
            }
        }
    };


    /**
     * 验证序列号是否正确
     */
    private void VerifySerialCorrect() {
        newAddSerialList.clear();
        // A copy is passed so the request chain walks a fixed list even if a new scan clears
        // qCodeList while requests are in flight.
        verifySerialAt(new ArrayList<>(qCodeList), 0);
    }

    /**
     * 按顺序逐条验证序列号，全部通过后加入列表
     */
    private void verifySerialAt(final List<String> codes, final int index) {
        // Expects index to be inside codes, and verify only starts the chain with a non-empty
        // queue.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.stockinsn.check");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        // The serial number is sent in the "TradeNO" field.
        map.put("TradeNO", codes.get(index));
        RequestParams rp = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), rp,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // optInt gives 0 when error_code is missing, so such a reply counts as
                        // success.
                        int errorCode = response.optInt("error_code");
                        if (errorCode == -2) { // -2：重新登录后再次校验
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        } else if (errorCode == 0) {
                            // For codes [A, B, C], A's success sends B at index 1, then C, and
                            // only C's success reaches the loop below. Any failure ends the chain
                            // and adds nothing.
                            if (index + 1 < codes.size()) {
                                verifySerialAt(codes, index + 1);
                                return;
                            }
                            // The contains check keeps serialList free of duplicates, even if the
                            // same code was added while the batch was being checked.
                            for (String code : codes) {
                                if (!serialList.contains(code)) {
                                    serialList.add(code);
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            // The save button may have been hidden when the screen opened with an
                            // empty list.
                            btn_save.setVisibility(View.VISIBLE);
                            speak(0);
                        } else {
                            // The server's error_info text is shown, and the batch is dropped.
                            String msg = response.optString("error_info");
                            speak(2);
                            CustomToast.showToast(mContext, msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Network or non-JSON failures only play the error sound, with no toast.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        speak(2);
                    }
                }
        );

    }


    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        // The adapter holds serialList itself, so later edits to that list show up without a new
        // adapter.
        mAdapter = new SerialNumberAdapter(mContext, serialList);
        lv_goods.setAdapter(mAdapter);

        btn_save.setOnClickListener(this);

        et_barcode.setHint("扫描序列号");
        tv_OrderNO.setText("货品条码：" + skuBarcode);
        // With nothing passed in, save stays hidden until the first batch passes.
        if (serialList.size() <= 0) {
            btn_save.setVisibility(View.GONE);
        }
        // The layout carries a total and a return view that this screen does not use.
        findViewById(R.id.tv_goods_total).setVisibility(View.GONE);
        findViewById(R.id.tv_return).setVisibility(View.GONE);

        // Tapping the camera icon runs the same path as a hardware scan, using whatever text is in
        // the field.
        iv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBarCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // mLastBarCode holds the previous scan, so each scan is compared with the one
                // before it. The same code gives sound_type 0 and a different one gives 1.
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
                verify();
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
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
                verify();
                return false;
            }
        });

        // Deletion from a row always goes through a confirmation dialog.
        mAdapter.setSerialDel(new SerialNumberAdapter.SerialDel() {
            @Override
            public void del(int position) {
                showDelDialog(position);
            }
        });
    }


    private void verify() {
        //判断是否有结束符，有的话多条处理
        Util.hideInput(mContext, et_barcode);
        // The field is cleared before any checks, so it is ready for the next scan even when this
        // one is rejected.
        clear();
        qCodeList.clear();
        if (TextUtils.isEmpty(mBarCode)) {
            return;
        }
        // A single code that is already listed is rejected with a toast and the error sound.
        if (!mBarCode.contains("\r")) {
            if (serialList.size() > 0) {
                if (serialList.contains(mBarCode)) {
                    CustomToast.showToast(mContext, "当前序列号已存在，请勿重复扫描");
                    speak(2);
                    return;
                }
            }
            qCodeList.add(mBarCode);
        } else {
            // For "A\r\rB\r", split gives [A, "", B], because Java drops trailing empty strings.
            // The empty middle entry is filtered out below.
            String[] barCodes = mBarCode.split("\r");
            for (String code : barCodes) {
                // One listed code rejects the whole batch, so none of that scan's codes are
                // queued.
                if (serialList.contains(code)) {
                    CustomToast.showToast(mContext, code + "序列号已存在");
                    return;
                }
            }
            for (String code : Arrays.asList(barCodes)) {
                // Repeated codes within one scan are queued once, so "A\rA" yields [A].
                if (!TextUtils.isEmpty(code) && !qCodeList.contains(code)) {
                    qCodeList.add(code);
                }
            }
        }

        // Codes go to the server only when something is queued. Input made only of carriage
        // returns queues nothing.
        if (qCodeList.size() > 0) {
            VerifySerialCorrect();
        }
    }

    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    private void showDelDialog(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确定要删除该序列号？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The position comes from the adapter row, and removal by index changes the shared
                // list the adapter displays.
                serialList.remove(position);
                CustomToast.showToast(mContext, "删除成功");
                mAdapter.notifyDataSetChanged();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void initTitle() {
        TextView btn_left, tv_title;
        btn_left = (TextView) findViewById(R.id.top_btn_left);
        tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("序列号录入");

        btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A synthetic back key routes the title button through onKeyDown, so both paths
                // return the list the same way.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                InspectionInputSerialActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 handles only the first press and ignores auto-repeats from a held
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // With an empty list and no list passed in, no result is set, so the caller gets the
            // default result. The
            // result intent is the launching intent, so its extras return along with serialArray.
            if (serialList.size() > 0 || getIntent().hasExtra("serialList")) {
                // The cast holds because serialList is always an ArrayList, either from the intent
                // extra or created here.
                getIntent().putStringArrayListExtra("serialArray", (ArrayList<String>) serialList);
                setResult(Activity.RESULT_OK, getIntent());
            }
            finish();
        }
        // The super call still runs after finish, so the default back handling also sees the
        // event.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // Unlike back, save sets RESULT_OK whatever the list size, including a list
                // emptied by deletions.
                getIntent().putStringArrayListExtra("serialArray", (ArrayList<String>) serialList);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
        }
    }
}
