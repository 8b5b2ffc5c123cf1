/*
 * Lets the user pick, scan or type a batch number for one goods spec during stock-in, fill in its
 * production and expiration dates, and hand all three back to the calling screen as a RESULT_OK
 * intent. On create it reads the goods, spec, shelf-life and period-management settings from the
 * launching intent, then posts a batch-list request whose parsed result fills batchList. A batch
 * number found in that list, ignoring case, takes its dates from the list entry. Otherwise the
 * user picks one date and the other is derived from the shelf life through getAnotherDate. One
 * text watcher on the three fields decides whether the confirm button is shown.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.BatchPopupWindow;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 入库添加批次
 *
 */
public class InstockBatchAddActivity extends BaseActivity implements
        View.OnClickListener, TextWatcher, ScanEditText.OnScanListener {
    private ImageView ivSelectBatch, ivSelectBatchDate;
    private TextView tvBatchCreatDate, tvBatchExpirationDate;
    private ScanEditText edtBatchNo;
    private Button btnConfirm;
    private Context mContext;
    /**
     * Replaced wholesale by the parsed server response. Every lookup by batch number walks it with
     * a case-insensitive match, and an empty list makes the select icon refetch instead of opening
     * the popup.
     */
    private List<BatchinfoBean> batchList = new ArrayList<>();
    private BatchPopupWindow batchPopupWindow;
    /**
     * Read from the launching intent. shelfLife is a numeric string and shelfLiftUnit selects how
     * getAnotherDate turns it into a span; date derivation runs only when both are non-empty.
     */
    private String goodsId, specId, shelfLife, shelfLiftUnit;
    private LinearLayout llBatchDate, llExpirationDate;
    /**
     * Created in setUpView with the yyyy-MM-dd pattern. It parses picker text and formats every
     * derived date, so it must exist before any date logic runs.
     */
    private DateFormat df;
    private BatchinfoBean mBatchBean;
    /**
     * 0 hides both date rows; 1 requires an expiration date before confirm is shown or accepted.
     */
    private int isPeriodManage;
    /**
     * Threshold for zero-padding month and day numbers below 10 to two digits in the picker
     * result.
     */
    private int ten = 10;
    /**
     * Unit names accepted by getAnotherDate, each with a Chinese and an English spelling. Matching
     * is case-sensitive except in the month/year checks, which accept the English words in any
     * case.
     */
    private String day = "天", dayEnglish = "day", week = "周", weekEnglish = "week",
            month = "月", monthEnglish = "month", year = "年", yearEnglish = "year", hour = "时", hourEnglish = "hour";
    /**
     * Hours per day, used to round hour-based shelf lives up to whole days.
     */
    private int dayHour = 24;
    private int dateSetType = 1;//判断是生产日期点击还是有效日期点击
    /**
     * Set only after a response with error_code 0, even one holding no batches. afterTextChanged
     * hides the confirm button while this is false.
     */
    private boolean isGetBatch = false;//判断是否获取批次列表成功

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_batch);
        mContext = this;
        goodsId = getIntent().getStringExtra("goodsId");
        specId = getIntent().getStringExtra("specId");
        shelfLife = getIntent().getStringExtra("shelfLife");
        shelfLiftUnit = getIntent().getStringExtra("shelfLiftUnit");
        // Defaults to 0, which hides the date rows in setUpView, so it must be read before
        // setUpView runs.
        isPeriodManage = getIntent().getIntExtra("isPeriodManage", 0);
        setUpView();
        initTitle();
        // The initial fetch shows a progress dialog; later refetches from the select icon run
        // without one.
        getBatchList(goodsId, specId, true);
    }

    private void initTitle() {
        TextView tvback = (TextView) findViewById(R.id.top_btn_left);
        TextView tvConfirm = (TextView) findViewById(R.id.top_btn_right);
        TextView tvTitle = (TextView) findViewById(R.id.top_title);
        tvConfirm.setVisibility(View.GONE);
        tvTitle.setText("新增批次");
        tvback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setUpView() {
        edtBatchNo = (ScanEditText) findViewById(R.id.edt_batch_no);
        tvBatchCreatDate = (TextView) findViewById(R.id.tv_batch_creat_date);
        ivSelectBatch = (ImageView) findViewById(R.id.iv_select_batch);
        ivSelectBatchDate = (ImageView) findViewById(R.id.iv_select_batch_date);
        btnConfirm = (Button) findViewById(R.id.bt_confirm);
        llBatchDate = (LinearLayout) findViewById(R.id.ll_batch_date);
        llExpirationDate = (LinearLayout) findViewById(R.id.ll_expiration_date);
        tvBatchExpirationDate = (TextView) findViewById(R.id.tv_expiration_date);
        ivSelectBatch.setOnClickListener(this);
        llBatchDate.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        llExpirationDate.setOnClickListener(this);
        // The same watcher listens to the batch field and both date views, so any change to them
        // re-evaluates confirm visibility.
        edtBatchNo.addTextChangedListener(this);
        tvBatchCreatDate.addTextChangedListener(this);
        tvBatchExpirationDate.addTextChangedListener(this);
        edtBatchNo.setOnScanListener(this);
        df = new SimpleDateFormat("yyyy-MM-dd");
        if (isPeriodManage == 0) {
            llBatchDate.setVisibility(View.GONE);
            llExpirationDate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_select_batch:
                // With no batches loaded, the tap only refetches quietly; the user must tap again
                // after the list arrives to see the popup.
                if (batchList.size() > 0) {
                    showPopView();
                } else {
                    getBatchList(goodsId, specId, false);
                }
                break;
            case R.id.ll_batch_date:
                boolean isContained = false;
                String batchNo = edtBatchNo.getText().toString();
                // Dates can only be set once a batch number is present, because the number decides
                // whether dates come from a stored batch or from the picker.
                if (TextUtils.isEmpty(batchNo)) {
                    CustomToast.showToast(mContext, "请先选择批次！");
                    return;
                }
                // An existing batch keeps its recorded dates: both fields are filled from the list
                // entry and no picker opens.
                for (BatchinfoBean myBatchBean : batchList) {
                    if (myBatchBean.getBatchNo().equalsIgnoreCase(batchNo)) {
                        isContained = true;
                        tvBatchCreatDate.setText(getDate(myBatchBean.getProductionDate()));
                        tvBatchExpirationDate.setText(myBatchBean.getExpirationDate());
                        mBatchBean = myBatchBean;
                        break;
                    }
                }
                // For a new batch number both dates are cleared first, so the picked production
                // date isn't checked against a stale expiration date. dateSetType 1 routes the
                // pick to the production branch.
                if (!isContained) {
                    tvBatchCreatDate.setText("");
                    tvBatchExpirationDate.setText("");
                    mBatchBean = null;
                    dateSetType = 1;
                    showDataDiaglog();
                }
                break;
            case R.id.ll_expiration_date:
                boolean isContained01 = false;
                String batchNo01 = edtBatchNo.getText().toString();
                if (TextUtils.isEmpty(batchNo01)) {
                    CustomToast.showToast(mContext, "请先选择批次！");
                    return;
                }
                for (BatchinfoBean myBatchBean : batchList) {
                    if (myBatchBean.getBatchNo().equalsIgnoreCase(batchNo01)) {
                        isContained01 = true;
                        tvBatchCreatDate.setText(getDate(myBatchBean.getProductionDate()));
                        tvBatchExpirationDate.setText(myBatchBean.getExpirationDate());
                        mBatchBean = myBatchBean;
                        break;
                    }
                }
                // Unlike the production row, current dates are kept here, so the picked expiration
                // date is checked against the shown production date.
                if (!isContained01) {
                    mBatchBean = null;
                    dateSetType = 2;
                    showDataDiaglog();
                }
                break;
            case R.id.bt_confirm:
                comfirmClick();
                break;
        }
    }

    /**
     * 确认批次
     */
    private void comfirmClick() {
        String batchNo = edtBatchNo.getText().toString();
        String creatDate = tvBatchCreatDate.getText().toString();
        String expirationDate = tvBatchExpirationDate.getText().toString();
        // Only the expiration date is required; an empty production date still passes.
        if (isPeriodManage == 1) {
            //是否启用效期管理，如果启用，则有效日期不能为空
            if (TextUtils.isEmpty(expirationDate)) {
                CustomToast.showToast(mContext, "日期不能为空");
                return;
            }
        }
        // A number matching a loaded batch returns that batch's recorded dates, overriding
        // whatever the date fields show.
        if (batchList.size() > 0) {
            for (BatchinfoBean myBatchBean : batchList) {
                if (myBatchBean.getBatchNo().equalsIgnoreCase(batchNo)) {
                    creatDate = getDate(myBatchBean.getProductionDate());
                    expirationDate = myBatchBean.getExpirationDate();
                    mBatchBean = myBatchBean;
                    break;
                }
            }
        }
        // The caller reads these three extras. A matched batch's production date goes through
        // getDate, while its expiration date is passed as stored.
        Intent intent = new Intent();
        intent.putExtra("batchNo", batchNo);
        intent.putExtra("creatDate", creatDate);
        intent.putExtra("expirationDate", expirationDate);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 批次列表
     */
    public void showPopView() {
        // The popup is built once with the list as it is now and then reused. Item clicks index
        // into the current batchList field.
        if (batchPopupWindow == null) {
            batchPopupWindow = new BatchPopupWindow(batchList);
            batchPopupWindow.initPope();
            batchPopupWindow.setOnItemClicklistener(new BatchPopupWindow.OnItemClicklistener() {

                @Override
                public void itemClick(int position) {
                    mBatchBean = batchList.get(position);
                    String batchNo = mBatchBean.getBatchNo();
                    // Setting the text fires afterTextChanged, which updates confirm visibility.
                    edtBatchNo.setText(batchNo);
                    edtBatchNo.setSelection(batchNo.length());
                    tvBatchCreatDate.setText(getDate(mBatchBean.getProductionDate()));
                    tvBatchExpirationDate.setText(mBatchBean.getExpirationDate());
                }
            });
        }
        batchPopupWindow.show(edtBatchNo);
    }

    /**
     * isDestroyed, used in the callbacks, needs API 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getBatchList(String goodsId, String specId, final boolean showLoading) {
        if (showLoading) {
            // Kept in mPD_dialog so each response callback can close it.
            mPD_dialog = DialogUtil.showProgressDialog(mActivity,
                    "获取批次信息中...", false);
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mActivity);
        map.put("method", "wdgj.pda.batch.list");
        map.put("Goods_ID", goodsId);
        map.put("Spec_ID", specId);
        // The warehouse comes from stored preferences and is sent as 0 when none is saved.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,
                "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mActivity, "address", ""),
                params, new JsonHttpResponseHandler() {


                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // The dialog is closed only while the activity is alive, since the
                        // response may arrive after the screen was left.
                        if (!InstockBatchAddActivity.this.isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                        int errorCode = response.optInt("error_code");
                        if (errorCode == 0) {
                            String json = response.optString("batch_list");
                            // An empty batch_list leaves the previous list in place and only
                            // warns, yet the fetch still counts as successful.
                            if (!TextUtils.isEmpty(json)) {
                                batchList = JSONArray.parseArray(json, BatchinfoBean.class);
                            } else {
                                CustomToast.showToast(InstockBatchAddActivity.this, "没有已存在的批次");
                            }
                            // This does not re-run afterTextChanged; the confirm button reflects
                            // it on the next text change.
                            isGetBatch = true;
                        } else {
                            String msg = response.optString("error_info");
                            CustomToast.showToast(InstockBatchAddActivity.this, msg);
                            // isGetBatch stays false, so confirm remains hidden after a
                            // server-reported error.
                            speak(2);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Network failures only close the dialog: no message is shown and
                        // isGetBatch stays false.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!InstockBatchAddActivity.this.isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!InstockBatchAddActivity.this.isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                    }
                });

    }

    private void showDataDiaglog() {
        // The picker opens on today's date regardless of any date already shown.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(this, dateSetListener, year, month, day).show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Set when period management requires an expiration date that is still empty.
        boolean isExpirationDate = false;
        if (isPeriodManage == 1) {
            //是否启用效期管理，如果启用，则有效日期不能为空
            if (TextUtils.isEmpty(tvBatchExpirationDate.getText().toString())) {
                isExpirationDate = true;
            }
        }
        //选择批次后或者输入批次后，进行效期管理判断,如果已经获取到了批次列表，确认按键才会显示，否则不显示。
        if (TextUtils.isEmpty(edtBatchNo.getText().toString()) || isExpirationDate || !isGetBatch) {
            btnConfirm.setVisibility(View.GONE);
        } else {
            btnConfirm.setVisibility(View.VISIBLE);
        }
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Scratch strings reused across picks; each pick overwrites all three before use.
        String date, month, day;

        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are 0-based, so 1 is added before padding: monthOfYear 2 with
            // dayOfMonth 5 gives "03" and "05".
            month = (monthOfYear + 1) < ten ? ("0" + (monthOfYear + 1)) : ((monthOfYear + 1) + "");
            day = dayOfMonth < ten ? ("0" + dayOfMonth) : (dayOfMonth + "");
            date = year + "-" + month + "-" + day;
            try {
                // A production date later than the shown expiration date is rejected with a toast,
                // and nothing changes.
                if (dateSetType == 1) {//生产日期
                    if (!TextUtils.isEmpty(tvBatchExpirationDate.getText().toString())) {
                        if (df.parse(date).getTime() > df.parse(tvBatchExpirationDate.getText().toString()).getTime()) {
                            CustomToast.showToast(mContext, "生产日期不能大于有效日期");
                            return;
                        }
                    }
                    tvBatchCreatDate.setText(date);
                    if (!TextUtils.isEmpty(shelfLife) && !TextUtils.isEmpty(shelfLiftUnit)) {//保质期以及保质期单位只有同时存在的时候才计算有效日期
                        // Overwrites the expiration date with the picked production date plus the
                        // shelf life.
                        tvBatchExpirationDate.setText(getAnotherDate(date, 1));
                    }
                } else {//有效日期
                    if (!TextUtils.isEmpty(tvBatchCreatDate.getText().toString())) {
                        // An expiration date earlier than the production date is rejected with the
                        // same message as the production branch.
                        if (df.parse(date).getTime() < df.parse(tvBatchCreatDate.getText().toString()).getTime()) {
                            CustomToast.showToast(mContext, "生产日期不能大于有效日期");
                            return;
                        }
                    }
                    tvBatchExpirationDate.setText(date);
                    if (!TextUtils.isEmpty(shelfLife) && !TextUtils.isEmpty(shelfLiftUnit)) {
                        // Derives the production date by subtracting the shelf life, the inverse
                        // of the addition above.
                        tvBatchCreatDate.setText(getAnotherDate(date, 2));
                    }
                }
            } catch (ParseException e) {
                // A parse failure is only printed. A production date already set stays set even if
                // deriving the expiration date failed.
                e.printStackTrace();
            }
        }
    };

    /**
     * Normalizes a stored production date to yyyy-MM-dd. Null or empty input comes back unchanged,
     * and text rejected by the legacy Date(String) parser becomes an empty string.
     */
    private String getDate(String date) {
        try {
            if (TextUtils.isEmpty(date)) {
                return date;
            }
            return df.format(new Date(date));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    @Override
    public boolean onScan() {
        // If the scanned text matches a loaded batch ignoring case, the field is rewritten with
        // the batch's own spelling, the cursor moves to the end, and both dates are filled from
        // it. Unmatched text stays as typed and the dates are untouched.
        String batchNo = edtBatchNo.getText().toString();
        if (!TextUtils.isEmpty(batchNo)) {
            for (BatchinfoBean myBatchBean : batchList) {
                if (myBatchBean.getBatchNo().equalsIgnoreCase(batchNo)) {
                    mBatchBean = myBatchBean;
                    edtBatchNo.setText(myBatchBean.getBatchNo());
                    edtBatchNo.setSelection(myBatchBean.getBatchNo().length());
                    tvBatchCreatDate.setText(getDate(mBatchBean.getProductionDate()));
                    tvBatchExpirationDate.setText(mBatchBean.getExpirationDate());
                    break;
                }
            }
        }
        // Always false, whether or not a batch matched.
        return false;
    }

    /**
     * Returns yyyy-MM-dd text. addOrSub 1 adds the shelf life to date and any other value
     * subtracts it. Day, week and hour units use fixed millisecond spans; month and year units use
     * calendar months and land one day before the target day, or one day after when subtracting.
     */
    private String getAnotherDate(String date, int addOrSub) throws ParseException {
        long dayMillis = 3600L * 24L * 1000L;//一天的毫秒
        long currentDateMillis;//当前日期的毫秒
        long anotherDateMillis;
        long addOrSubMillis;//加减多少millis
        // A fractional shelf life is truncated toward zero, so 2.9 becomes 2.
        long day = (long) NumberUtil.parseDouble(shelfLife);
        if (this.day.equals(shelfLiftUnit) || this.dayEnglish.equals(shelfLiftUnit)) {
            addOrSubMillis = day * dayMillis;
        } else if (this.week.equals(shelfLiftUnit) || this.weekEnglish.equals(shelfLiftUnit)) {
            addOrSubMillis = day * 7 * dayMillis;
        } else if (this.month.equals(shelfLiftUnit) || this.monthEnglish.equals(shelfLiftUnit)) {
            addOrSubMillis = day * 30 * dayMillis;
        } else if (this.year.equals(shelfLiftUnit) || this.yearEnglish.equals(shelfLiftUnit)) {
            addOrSubMillis = day * 365 * dayMillis;
        } else if (this.hour.equals(shelfLiftUnit) || this.hourEnglish.equals(shelfLiftUnit)) {
            // Partial days round up: 30 hours gives 30 / 24 = 1, plus 1, so two days; 48 hours
            // gives exactly two.
            if (day % dayHour > 0) {//向上取整
                addOrSubMillis = (day / dayHour + 1) * dayMillis;
            } else {
                addOrSubMillis = day / dayHour * dayMillis;
            }
        } else {
            // Any other unit adds the shelf-life number itself as milliseconds.
            addOrSubMillis = day;
        }
        //保质期单位是月和年的情况
        boolean isMonth = false;
        // Month and year units take the calendar path below and return from it, so the millisecond
        // span above is not used for them. Here the English words match in any case.
        if (month.equals(shelfLiftUnit) || year.equals(shelfLiftUnit)
                || monthEnglish.equalsIgnoreCase(shelfLiftUnit)
                || yearEnglish.equalsIgnoreCase(shelfLiftUnit)) {
            isMonth = true;
        }
        if (addOrSub == 1) {
            currentDateMillis = df.parse(date).getTime();//应该使用long，使用int可能溢出
            anotherDateMillis = currentDateMillis + addOrSubMillis;
            if (isMonth) {
                // Float parsing is truncated as well, so 1.5 months adds one month.
                int month = (int) Float.parseFloat(shelfLife);
                int finalMonth;
                if (year.equals(shelfLiftUnit) || yearEnglish.equalsIgnoreCase(shelfLiftUnit)) {//单位是年
                    finalMonth = month * 12;//转化成月
                } else {//单位是月
                    finalMonth = month;
                }
                //相加操作
                Date d = stepMonth(df.parse(date), finalMonth);
                // stepMonth lands one day before the same day of month: a production date on the
                // 15th plus 3 months gives the 14th, three months later.
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                //如果当前日期是当月最后一天，则取目标月最后一天的前一天
                if (isMonthLastDay(df.parse(date))) {
                    // A start on a month's last day maps to the day before the target month's last
                    // day. A 31st plus one month into a 30-day month gives the 29th; a 30th ending
                    // a 30-day month, plus one month into a 31-day month, gives the 30th instead
                    // of stepMonth's 29th.
                    c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                    c.add(Calendar.DATE, -1);
                    return df.format(c.getTime());
                }
                return df.format(d.getTime());
            }
        } else {//减去
            currentDateMillis = df.parse(date).getTime();
            anotherDateMillis = currentDateMillis - addOrSubMillis;
            if (isMonth) {
                int month = (int) Float.parseFloat(shelfLife);
                int finalMonth;
                if (year.equals(shelfLiftUnit) || yearEnglish.equalsIgnoreCase(shelfLiftUnit)) {//单位是年
                    finalMonth = month * 12;//转化成月
                } else {//单位是月
                    finalMonth = month;
                }

                // Subtraction mirrors the addition: go back the months, then forward one day. An
                // expiration date on the 14th gives a production date on the 15th, three months
                // earlier.
                Calendar cal = Calendar.getInstance();
                cal.setTime(df.parse(date));
                cal.add(Calendar.MONTH, -finalMonth);//月份减
                cal.add(Calendar.DAY_OF_MONTH, 1);//天加一
                return df.format(cal.getTime());
            }
        }
        // Day, week and hour units end here. The millis result is formatted back through df in the
        // device time zone.
        // Keep local midnight when the span crosses a daylight-saving change.
        anotherDateMillis += df.getTimeZone().getOffset(currentDateMillis) - df.getTimeZone().getOffset(anotherDateMillis);
        // If the span enters a period whose offset is one hour larger, the correction is
        // -3,600,000 ms, moving 01:00 back to 00:00 before formatting.
        return df.format(new Date(anotherDateMillis));
    }

    //判断日期是否为当月的最后一天
    private boolean isMonthLastDay(Date date) {

        //定义当前日期
        Calendar instance = Calendar.getInstance();
        // Uses the date's own month length, so leap years count: February's 28th is its last day
        // only in a non-leap year.
        instance.setTime(date);

        //如果当前日期的天等于当前日期所在月的最大天数，则表示当前日期是当月的最后一天
        if (instance.get(Calendar.DATE) == instance.getActualMaximum(Calendar.DATE)) {
            return true;
        }
        return false;
    }

    //计算日期，给定一个基准日期，按offset个月偏移后再减去一天
    private Date stepMonth(Date sourceDate, int offset) {
        // Calendar.add clamps to the target month's length, so day 31 plus one month into a 30-day
        // month becomes the 30th before the day is taken off.
        Calendar c = Calendar.getInstance();
        c.setTime(sourceDate);
        c.add(Calendar.MONTH, offset);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }
}
