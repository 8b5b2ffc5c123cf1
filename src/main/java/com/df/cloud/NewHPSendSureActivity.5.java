package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.ScanEditText;
import java.util.ArrayList;
import java.util.List;

public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ScanEditText et_barcode;// 订单条码
    private String mLastBarCode = ""; // 上一次扫描的条码
    private String mBarCode;
    private Context mContext;
    private AlertDialog.Builder builder,pBuilder,vBuilder;
    private Dialog refurnDialog,noticeDialog,VerifyDialog;
    private View view,noticeView,verifyView;
    private TextView tv_des,tv_des2,tv_des3,tv_cancle,tv_sure,tv_cancle_v,tv_sure_v;
    private List<TradeBean> mOrders = new ArrayList<TradeBean>(); // 波次批量发货使用
    private String packageweight,tradeno,warntype;
    private boolean weightFlag = false; // 电子称自动返回重量标记
    private int bWeightChkNew;// 是否进行称重检查
    private double weightChkOffSetBeginNew;//起始偏差
    private double weightChkOffSetEndNew;//结束偏差
    private int weightChkType;//误差类型（1：百分比）
    private ScanEditText edit_packageweight,edt_package;// 包裹重量输入框、包裹输入框
    private TextView tv_postprice;// 最终邮资
    private Button btn_sure; // 重量确定按钮
    private boolean scanOrderAble = true;// 是否可以扫描单号
    private ProgressDialog blueTooth_dialog;// 蓝牙连接等待进度对话框
    private boolean waveOrBatch;// 是否波单批量
    private TextView tv_add_package;
    private int postNum = 0; // 波单或批量订单总共要下跑的张数
    private int postedTotalNum = 0;// 已发的总张数(不管失败成功都算已发)
    private int postSucessNum = 0;// 返回发货成功
    private TextView tv_estimated_weight;// 预估重量
    private TextView tv_refresh_weight;
    private List<String> postFialOrder = new ArrayList<String>();// 发货失败的订单号集合
    @Override
    public void postGoods(final String orderNo ) {
        //若是波次批量订单类型直接进行发货核对不需要校验包裹重量等步骤
        if(waveOrBatch){
            verifyWeightType();
            return;
        }
        // Only the "引用货重" mode prefills the order's weight. That mode then reaches the final else
        // and goes straight on to verification with this value.
        if(!TextUtils.isEmpty(packageweight)&&
                (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重"))){
            edit_packageweight.setText(packageweight);
        }
        // The package setting is checked before the weight mode. In scan-select mode the weight
        // steps are deferred until the package is scanned.
        if(PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略")
                .equals("扫码选择") ){
            //"扫码选择"类型下订单号扫回后需要焦点跳到包裹号扫描框上
            edt_package.requestFocus();
            return;
        }else
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                .equals("手工输入")  ) {
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);
            et_barcode.setText("");
            if (!PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                btn_sure.setVisibility(View.VISIBLE);
            }
            return;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals(
                "电子秤自动称重")) {
            weightFlag = true;// 电子称自动赋值标记
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);
            // 若未保存蓝牙地址跳到设备搜索界面
            if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {// “蓝牙”开关未启动
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 99);
                    CustomToast.showToast(mContext,"请先打开蓝牙");
                } else {
                    BluetoothUtil.getInstance().connect();// 连接蓝牙
                    String msg = "";
                    // The dialog text reflects whether the socket is already connected right after
                    // connect() returns.
                    if (BluetoothUtil.socket != null && BluetoothUtil.getInstance().socket.isConnected()) {
                        msg = "数据获取中...";
                    } else {
                        msg = "蓝牙连接中...";
                    }
                    blueTooth_dialog = DialogUtil.showDialog(mContext, msg, true);
                    if (null != blueTooth_dialog) {
                        blueTooth_dialog.show();
                    }
                }
            } else {
                startActivityForResult(new Intent(this, SearchDeviceActivity.class), 1);
            }
            return;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals(
                "固定重量")) {
            // Fixed weight only stops here while the field is empty. Once it holds a value, both
            // branches fall through to priceAndWeightVerify.
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                if(TextUtils.isEmpty(edit_packageweight.getText().toString())){
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    et_barcode.setText("");
                return;
            }
            } else {
                btn_sure.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(edit_packageweight.getText().toString())){
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    et_barcode.setText("");
                    return;
                }
            }
        }else{
            clear();
        }
        // This is reached only for fixed weight with a value, or for the modes handled by the
        // final else. Every other path returns early and waits for input.
        priceAndWeightVerify(orderNo,edit_packageweight.getText().toString(), tv_postprice.getText().toString());
        et_barcode.setText("");
    }
    //称重检查
    private void verifyWeight(String orderNo,String realWeight,String postPrice,String expectWeight){
        if(TextUtils.isEmpty(realWeight) && !PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算"
        ).equals("忽略")){
            CustomToast.showToast(mContext,"包裹重量不能为空");
            return;
        }
        if(!PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算"
        ).equals("忽略") && bWeightChkNew == 1){
            // Both weights must parse as numbers here; Float.valueOf throws NumberFormatException
            // otherwise. realWeight is already known to be non-empty in this branch.
            Float real = Float.valueOf(realWeight);
            Float expect = Float.valueOf(expectWeight);
            Float realRange = real-expect;
            // When weightChkType is 1 the deviation becomes a percentage of the expected weight.
            // For example, real 1.2 and expected 1.0 give 0.2, which becomes 20.0. With an
            // expected weight of 0 the result is infinite or NaN, so it never falls inside a
            // finite range.
            if(1 == weightChkType )
                realRange = (realRange/expect)*100.0F;
            // Both bounds are inclusive, so a deviation equal to either offset still posts.
            if((realRange.floatValue() >= weightChkOffSetBeginNew && realRange.floatValue() <= weightChkOffSetEndNew)){
                goodsPostConfirm(orderNo,realWeight,postPrice);
            }else{
                //波次批量发货时重量偏差超出范围直接跳过不发货
                if(waveOrBatch){
                    // In a wave or batch, an order outside the range still counts as posted and is
                    // recorded as failed, so the batch can reach mOrders.size() and finish.
                    postNum++;
                    postedTotalNum++;
                    postFialOrder.add(orderNo);
                    if(postedTotalNum == mOrders.size()){
                        showPostResult();//显示批量发货结果
                    }else{
                        planPriceOrJudgeWeight();
                    }
                }else{
                    //是否可超越偏差值发货 0不可以
                    if (warntype.equals("0")) {
                        CustomToast.showToast(mContext,"实际称重与预估重量差距过大，操作被阻止！");
                        speak(2);
                    } else {
                        showWarningDialog();
                    }
                }
            }
        }else{
           goodsPostConfirm(orderNo,realWeight,postPrice);
        }
    }
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }
    private void reset(){
        mLastBarCode = "";
        postedTotalNum = 0;
        scanOrderAble = true;//订单号可扫描
        et_barcode.setText("");
        et_barcode.requestFocus();
        btn_sure.setVisibility(View.GONE);
        //清空重量(忽略和固定重量除外)
        if(!(PreferenceUtils.getPrefString(mContext, "package_weight_select",
                "手工输入" ).equals("忽略")) &&
                !PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                        .equals("固定重量")){
            edit_packageweight.setText("");
        }
        if(PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略")
                .equals("扫码选择")|| PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略")
                .equals("手工选择")){
            //清空包裹
            edt_package.setText("");
        }
        // The remembered package name and weight survive only in "记住选择" mode.
        if(!PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略")
                .equals("记住选择")){
            PreferenceUtils.setPrefString(mContext,"PackgeName","");
            //手工选取重量记忆
            PreferenceUtils.setPrefString(mContext, "PACKAGE_SELECT_WEIGHT","");
        }
        tv_estimated_weight.setText("");//清空预估重量
        postSucessNum = 0;//发货成功数量
        setProgressBar(0);
        tv_add_package.setVisibility(View.GONE);
        tradeno = "";
        waveOrBatch = false;
        tv_refresh_weight.setVisibility(View.GONE);
    }
    //提示弹窗
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showNoticeDialog(int type,String desString) {
    	// Scanning is blocked while a dialog is open. The dialog buttons turn it back on.
    	scanOrderAble = false;
    	
        if (refurnDialog == null) {
            builder = new AlertDialog.Builder(this);
            view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des = (TextView) view.findViewById(R.id.tv_order_des);
            // These buttons are handled by this activity's onClick. The other two dialogs set
            // their own listeners instead.
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            builder.setView(view);
        }
        // The view is reused across dialogs and still belongs to the previous dialog's window; it
        // must be detached before builder.create(), or attaching it again fails because it already
        // has a parent.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        tv_des.setText(desString+ "\r\n确认继续吗？");
		refurnDialog = builder.create();
		// isDestroyed needs API 17, hence the TargetApi annotation. The check keeps a dialog from
		// being shown on a destroyed activity.
		if (!isDestroyed())
			refurnDialog.show();
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPostDialog(String desString) {
    	scanOrderAble = false;
        if (noticeDialog == null) {
            pBuilder = new AlertDialog.Builder(this);
            noticeView = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des2 = (TextView) noticeView.findViewById(R.id.tv_order_des);
            tv_cancle = (TextView) noticeView.findViewById(R.id.tv_cancle);
            tv_sure = (TextView) noticeView.findViewById(R.id.tv_sure);
            pBuilder.setView(noticeView);
        }
        ViewGroup parent = (ViewGroup) noticeView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        // The listeners are set again on each call and read tradeno and the weight field only when
        // clicked, so the current order is used.
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.cancel();
                reset();
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.cancel();
                goodsPostConfirm(tradeno, edit_packageweight.getText().toString(), tv_postprice
                        .getText().toString());
                scanOrderAble = true;
            }
        });
        tv_des2.setText(desString);
		noticeDialog = pBuilder.create();
		if (!isDestroyed())
			noticeDialog.show();
    }
    //偏差提醒
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showWarningDialog() {
    	scanOrderAble = false;
        if (VerifyDialog == null) {
        	vBuilder = new AlertDialog.Builder(this);
            verifyView = getLayoutInflater().inflate(R.layout.dialog_refured,  null);
            tv_des3 = (TextView) verifyView.findViewById(R.id.tv_order_des);
            tv_cancle_v = (TextView) verifyView.findViewById(R.id.tv_cancle);
            tv_sure_v = (TextView) verifyView.findViewById(R.id.tv_sure);
            vBuilder.setView(verifyView);
        }
        ViewGroup parent = (ViewGroup) verifyView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        tv_des3.setText(mBarCode + "该订单包裹重量偏差大于云端设置,确定继续发货吗？");
        VerifyDialog = vBuilder.create();
        tv_cancle_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyDialog.cancel();
                scanOrderAble = true;
                // In manual-input mode, cancelling keeps the order and only clears the weight for
                // re-entry. Other modes discard the whole order.
                if (!PreferenceUtils.getPrefString(mContext, "package_weight_select",
                        "手工输入" ).equals("手工输入")){
                    //取消发货自动清空输入框焦点回到订单输入框上
                    clear();
                    reset();
                }else{
                    edit_packageweight.setText("");
                    edit_packageweight.requestFocus();
                }
            }
        });
        tv_sure_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyDialog.cancel();
                scanOrderAble = true;
                goodsPostConfirm(tradeno,edit_packageweight.getText().toString(),tv_postprice.getText().toString());
            }
        });
		if (!isDestroyed())
			VerifyDialog.show();
    }
}
