/*
 * Base screen that the app's activities share: it ties each screen to printer-status and network
 * broadcasts, spoken prompts, and a floating shortcut ball. onCreate registers two receivers and
 * onDestroy unregisters both, so the two must stay paired. Printer broadcasts pass through
 * showToast, which shows a message and calls protected hooks that are empty here. Text to be
 * spoken is reshaped by textToNewText before it reaches the shared TextToSpeech engine. The
 * floating ball opens a shortcut dialog; a picked entry is checked against server permissions and
 * the stored label list before its screen starts.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.dialog.FloatingBallShowLabelDialog;
import com.df.cloud.model.LableItemBean;
import com.df.cloud.util.AppManager;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DensityUtil;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.FloatingBallShowLabelUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.SoundUtil;
import com.df.cloud.util.ThreadPoolUtil;
import com.df.cloud.util.Util;
import com.df.cloud.util.VoicePlayUtil;
import com.df.cloud.view.FloatBall;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
    public static boolean isWaveOpen;
    /**
     * Set to this in onCreate; VoicePreparedListener reaches the application context through it,
     * and requestPermission writes preferences with it.
     */
    public BaseActivity mActivity;
    private Dialog thisDialog;
    /**
     * Only when true does an unmatched broadcast (the STARTACTIVITY action) open the
     * connect-printer prompt; onDestroy clears it.
     */
    protected boolean dialogFlag = false;
    /**
     * Set on every PRINT_SUC broadcast and never cleared in this class.
     */
    public boolean isPrinted = false;
    /**
     * Checked with the "openFloatBall" preference in onResume; when false the ball is hidden
     * whatever the preference says.
     */
    public boolean isCanShowFloatBall = true;
    private ImageView iv_goods;
    private TextView tv_name;
    /**
     * Read by VoicePreparedListener and speakPickCount, and released and nulled in onPause.
     */
    MediaPlayer voiceMediaPlayer;
    private MyBroadcast myBroadcast;
    /**
     * Set by speak and cleared either by speakPickCount after its one-second wait or by
     * VoicePreparedListener once playback is prepared.
     */
    boolean mediaPlayering = false;
    /**
     * Matches any single character; replaceAll with "$1 " puts a space after each one, so "123"
     * becomes "1 2 3 ".
     */
    String regex = "(.{1})";
    private FloatBall floatBall;

    /**
     * AppManager registration here is undone by finishActivity in onDestroy. mActivity is assigned
     * before any receiver can fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        IntentFilter mFilter = new IntentFilter();
        mActivity = this;
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//注册广播
        // Unregistered in onDestroy; registering again without that would leak the receiver.
        registerReceiver(mReceiver, mFilter);
        // Must run before any printer broadcast arrives, because showToast dismisses mPD_dialog,
        // which is created here.
        initBroadcast();
        initialEnv();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // The "openFloatBall" preference defaults to true, so the ball appears unless it has been
        // switched off or the subclass cleared isCanShowFloatBall.
        if (PreferenceUtils.getPrefBoolean(BaseActivity.this, "openFloatBall", true) && isCanShowFloatBall) {
            initBall();
        } else {
            hideFloatingBall();
        }
        // Retries engine setup on each resume while no local engine exists and the speech package
        // is installed.
        if(MyApplication.getInstance().getLocalSpeechInstance() == null && DeviceUtil.checkAppInstalled(MyApplication.context,"com.iflytek.speechcloud")) {
            MyApplication.initLocalTts();
        }
    }
    /**
     * Speaks through the shared engine with QUEUE_FLUSH, which drops any speech still queued.
     * DeviceUtil.setVoice is the fallback when no engine exists or speaking throws.
     */
    private void TTSPlay(String text){
        try {
            if(MyApplication.getInstance().getLocalSpeechInstance() != null){
                int result = MyApplication.getInstance().getLocalSpeechInstance().speak(text, TextToSpeech.QUEUE_FLUSH, null);
                // A result of ERROR re-initialises the local engine; this text is not spoken again.
                if(result == TextToSpeech.ERROR){
                    MyApplication.initLocalTts();
                }
            }else{
                DeviceUtil.setVoice();
            }
        } catch (Exception e) {
            DeviceUtil.setVoice();
        }
    }

    /**
     * Shows the network-error toast when there is no active network or it reports unavailable;
     * connected states produce nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //网络不可用时提示
            if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cwjManager.getActiveNetworkInfo();
                if ((info == null || !info.isAvailable())) {
                    CustomToast.showToast(context, context.getResources().getString(R.string.net_error_tip));
                }
            }
        }
    };
    private static final String SAMPLE_DIR_NAME = "baiduTTS";
    private String mSampleDirPath;
    public ProgressDialog mPD_dialog;
    /**
     * Every printer broadcast first goes through showToast and then update, in that order.
     */
    public class MyBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            showToast(action, intent);
            update();
        }
    }

    /**
     * Empty here; each printer broadcast calls it after showToast, so a subclass can refresh its
     * views by overriding it.
     */
    public void update() {
    }

    protected void postGoods(String orderId) {
    }

    protected void print() {
    }

    protected void printing() {
    }

    protected void postFail() {
    }

    /**
     * Registers for the eight printer actions named in Util; onDestroy unregisters this receiver.
     */
    private void initBroadcast() {
        IntentFilter mFilter = new IntentFilter();
        myBroadcast = new MyBroadcast();
        mFilter.addAction(Util.CONNECT_FAILED);
        mFilter.addAction(Util.CONNECT_SUC);
        mFilter.addAction(Util.PRINT_SUC);
        mFilter.addAction(Util.PRINTING);
        mFilter.addAction(Util.PRINT_FAILED);
        mFilter.addAction(Util.STARTACTIVITY);
        mFilter.addAction(Util.DISCONNECT);
        mFilter.addAction(Util.PRINTERINFO);
        registerReceiver(myBroadcast, mFilter);
        // This "connecting" dialog is dismissed by showToast at the first printer broadcast of any
        // action, and by onDestroy.
        mPD_dialog = DialogUtil.showDialog(this, "连接中...", true);
    }

    private void showToast(String action, Intent intent) {
        // Dismissed before the action is checked, so every registered action closes it, including
        // ones that show nothing.
        mPD_dialog.dismiss();
        if (action.equals(Util.CONNECT_FAILED)) {
            CustomToast.showToast(this, "连接失败");
            // postFail runs only while a wave-picking screen has its flag set; other screens just
            // see the toast.
            if (WaveSinglePickingActivity.waveFlag || WavePickingActivity.waveFlag) {
                postFail();
            }
        } else if (action.equals(Util.CONNECT_SUC)) {
            CustomToast.showToast(this, "连接成功");
        } else if (action.equals(Util.PRINT_FAILED)) {
            CustomToast.showToast(this, "打印失败");
            if (WaveSinglePickingActivity.waveFlag || WavePickingActivity.waveFlag) {
                postFail();
            }
        } else if (action.equals(Util.PRINTING)) {
            CustomToast.showToast(this, "打印中");
            printing();
        } else if (action.equals(Util.PRINT_SUC)) {
            CustomToast.showToast(this, "打印完成");
            String orderId = intent.getStringExtra("orderId");
            isPrinted = true;
            // Print success calls postGoods with the order id taken from the intent extra, but
            // only while one of these four screen flags is set.
            if (SortingActivity.waveFlag || NewHPSendSureActivity.postFlag || WaveSinglePickingActivity.waveFlag || WavePickingActivity.waveFlag) {
                postGoods(orderId);
            }
        } else if (action.equals(Util.DISCONNECT)) {
            // With Util.connectFlag set, a disconnect is reported once and the flag cleared; with
            // it clear, the broadcast calls print instead.
            if (Util.connectFlag) {
                CustomToast.showToast(this, "打印机连接已断开,请查看服务端是否开启");
                Util.connectFlag = false;
            } else {
                print();
            }
        } else if (action.equals(Util.PRINTERINFO)) {

        } else {
            if (dialogFlag) {
                showLeaveDialog();
            }
        }
    }

    /**
     * isDestroyed needs API 17, hence the target annotation. The dialog and its two views are
     * built once and reused on later calls.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void showPicDialog(String pic, String goodsName, int flag) {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
            View view = getLayoutInflater().inflate(R.layout.dialog_goods_pic, null);
            iv_goods = (ImageView) view.findViewById(R.id.iv_goods);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            builder.setView(view);
            thisDialog = builder.create();
        }
        // Glide refuses to start a load for a destroyed activity, so nothing is loaded or shown
        // once the screen is gone.
        if (iv_goods != null && !isDestroyed()) {
            // Flags 1 and 3 treat pic as Base64 image bytes; 2 and 4 pass the string to Glide as
            // is. Flags 3 and 4 skip both memory and disk cache. With any other flag the name and
            // dialog still show, with no new image loaded.
            if (flag == 1) {
                Glide.with(this).load(Base64.decode(pic, Base64.DEFAULT)).into(iv_goods);
            } else if (flag == 2) {
                Glide.with(this).load(pic).into(iv_goods);
            } else if (flag == 3) {
                Glide.with(this).load(Base64.decode(pic, Base64.DEFAULT)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv_goods);
            } else if (flag == 4) {
                Glide.with(this).load(pic).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv_goods);

            }
            tv_name.setText(goodsName);
            thisDialog.show();
        }
    }

    /**
     * Confirm opens ConnectPcActivity; cancel calls postFail, but only while a wave-picking screen
     * is active.
     */
    private void showLeaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您还没有连接打印机，是否连接？").setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(BaseActivity.this, ConnectPcActivity.class));
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (WaveSinglePickingActivity.waveFlag || WavePickingActivity.waveFlag) {
                    postFail();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Builds the speech directory path once, then creates the directory and any missing parents if
     * it does not exist.
     */
    private void initialEnv() {
        if (mSampleDirPath == null) {
            String sdcardPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" : Environment.getExternalStorageDirectory() + "/";
            mSampleDirPath = sdcardPath + "/" + SAMPLE_DIR_NAME;
        }
        File file = new File(mSampleDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Runs on the shared thread pool. mediaPlayering is set before TTS starts, so a speakPickCount
     * call made meanwhile waits one second first.
     */
    void speak(final String text) {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                VoicePlayUtil.play(text);
                mediaPlayering = true;

                TTSPlay(textToNewText(text));

            }
        };
        ThreadPoolUtil.getInstance().execute(mRunnable);
    }

    /**
     * Reshapes codes so the engine reads them character by character. "#" is removed and letters
     * upper-cased first. Example "ab-123": the first part "AB" has two letters, so "AB-" is kept;
     * the second part is spaced, giving "AB-1 2 3 ".
     */
    private String textToNewText(String text){
        String newText = text.toUpperCase().replaceAll("#","");
        String[] textArray;
        String numStr;
        StringBuilder builder = new StringBuilder();
        // A lone or trailing dash ("AB-") splits into one part, so such text goes to the later
        // branches instead.
        if (newText.contains("-") && newText.split("-").length > 1) {
            textArray = newText.split("-");
            for (int i = 0; i < textArray.length; i++) {
                if (i == 0) {
                    // matches tests the whole string, so only a first part made of exactly two
                    // letters keeps its dash; any other first part is followed by the spoken word
                    // for dash.
                    if (textArray[0].length() == 2 && textArray[0].matches("^[a-zA-Z]*")) {
                        builder.append(textArray[0]);
                        builder.append("-");
                    } else if (Util.isNumeric(textArray[0])) {
                        builder.append(textArray[0].replaceAll(regex, "$1 "));
                        builder.append("杠");
                    } else {
                        builder.append(textArray[0]);
                        builder.append("杠");
                    }
                } else if (i == 1) {
                    builder.append(textArray[i].replaceAll(regex, "$1 "));
                } else {
                    builder.append("杠");
                    builder.append(textArray[i].replaceAll(regex, "$1 "));
                }
            }
            newText  = builder.toString();
            // Example "AB-12共3": spacing gives "AB-1 2 共 3 ", and this step strips the spaces
            // after 共, giving "AB-1 2 共3".
            if (newText.contains("共") && newText.split("共").length > 1) {
                textArray = newText.split("共");
                numStr = textArray[1].replaceAll(" ", "");
                newText  = textArray[0] + "共" + numStr;
            }
        } else if (Util.isNumeric(newText)) {
            newText  = newText.replaceAll(regex, "$1 ");
        } else if (newText.contains("共") && newText.split("共").length > 1 && Util.isNumeric(newText.split("共")[0])) {
            textArray = newText.split("共");
            newText  = textArray[0].replaceAll(regex, "$1 ") + "共" + textArray[1];
        }
        return newText;
    }

    /**
     * Runs on its own thread. If the voice player is playing or speak has just set mediaPlayering,
     * it waits one second and clears the flag before speaking, so the flush does not cut the
     * earlier prompt at once.
     */
    void speakPickCount(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ((null != voiceMediaPlayer && voiceMediaPlayer.isPlaying()) || mediaPlayering) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mediaPlayering = false;
                }

                TTSPlay(textToNewText(text));


            }
        }).start();
    }

    private MediaPlayer sMediaPlayer;

    /**
     * Delegates to SoundUtil with a sound number; the error paths in this class pass 2.
     */
    void speak(int res) {
        SoundUtil.speak(res);
    }

    private MediaPlayer cMediaPlayer;
    private MediaPlayer fMediaPlayer;

    /**
     * Each player is stopped, reset, released and nulled, so later null checks skip players that
     * are already released.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != sMediaPlayer) {
            sMediaPlayer.stop();
            sMediaPlayer.reset();
            sMediaPlayer.release();
            sMediaPlayer = null;
        }

        if (null != cMediaPlayer) {
            cMediaPlayer.stop();
            cMediaPlayer.reset();
            cMediaPlayer.release();
            cMediaPlayer = null;
        }

        if (null != fMediaPlayer) {
            fMediaPlayer.stop();
            fMediaPlayer.reset();
            fMediaPlayer.release();
            fMediaPlayer = null;
        }

        if (null != voiceMediaPlayer) {
            voiceMediaPlayer.stop();
            voiceMediaPlayer.reset();
            voiceMediaPlayer.release();
            voiceMediaPlayer = null;
        }
        // Stops local speech when leaving; any exception from the engine is ignored.
        if(MyApplication.getInstance().getLocalSpeechInstance() != null){
            try{
                MyApplication.getInstance().getLocalSpeechInstance().stop();
            }catch (Exception e){
            }
        }
        // Saves the ball position only while it is visible, so a hidden ball keeps its last saved
        // place.
        if (floatBall != null && floatBall.getBall().getVisibility() == View.VISIBLE) {
            FloatingBallShowLabelUtil.putLayoutParams(floatBall);
        }

    }

    /**
     * Unregisters both receivers from onCreate; unregistering a receiver twice would throw.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().finishActivity(this);
        unregisterReceiver(mReceiver);
        unregisterReceiver(myBroadcast);
        if (mPD_dialog != null) {
            mPD_dialog.dismiss();
        }
        dialogFlag = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event finishes the screen; repeats from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch-down that Util.isFastDoubleClick reports as too soon is consumed here and never
        // reaches the views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (Util.isFastDoubleClick()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 悬浮球功能
     */
    public void initBall() {
        // The ball is built once, 45dp square in pixels, 300 from the bottom and flush right.
        // Later calls only make it visible again, and each call reapplies the layout saved by
        // FloatingBallShowLabelUtil.
        if (floatBall == null) {
            int ballWidth = DensityUtil.dip2px(this, 45.0F);
            FloatBall.Builder builder = new FloatBall.Builder(this, (ViewGroup) getWindow().getDecorView())
                    .setBottomMargin(300)
                    .setRightMargin(0)
                    .setHeight(ballWidth)
                    .setWidth(ballWidth)
                    .setRes(R.drawable.icon_floatball)
                    .setDuration(500)
                    .setBall(new ImageView(this))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shortcuts need a chosen warehouse; with an empty "warehousename"
                            // preference the user gets a toast and sound 2, and the dialog does
                            // not open.
                            if (TextUtils.isEmpty(PreferenceUtils.getPrefString(BaseActivity.this, "warehousename", ""))) {
                                CustomToast.showToast(BaseActivity.this, "请先选择仓库！");
                                speak(2);
                                return;
                            }

                            showShortcutFunctionsDialog();
                        }
                    });

            floatBall = builder.build();
        } else {
            floatBall.setVisibility(View.VISIBLE);
        }
        FloatingBallShowLabelUtil.setLayoutParams(floatBall);
    }

    /**
     * Safe to call before initBall; with no ball built it does nothing.
     */
    public void hideFloatingBall(){
        if(null != floatBall){
            floatBall.setVisibility(View.GONE);
        }
    }
    /**
     * 显示悬浮球对话框
     */
    public void showShortcutFunctionsDialog() {
        // The entries come from FloatingBallShowLabelUtil. Picking one closes the dialog and runs
        // the permission check for that entry.
        final FloatingBallShowLabelDialog dialog = new FloatingBallShowLabelDialog(BaseActivity.this);
        List<LableItemBean> lableItemBeens = FloatingBallShowLabelUtil.getFloatingBallShowLabelList();
        dialog.setAdapter(lableItemBeens);
        dialog.show();
        dialog.setOnItemClicklistener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                dialog.cancel();
                // The entry is read back from the adapter's data by position, so it matches what
                // was shown.
                LableItemBean lableItemBean = (LableItemBean) dialog.getAdapter().getData().get(position);

                requestPermission(lableItemBean);
            }
        });
    }

    /**
     * 请求权限
     */
    private void requestPermission(final LableItemBean lableItemBean) {
        // Posts the authorization query to the address in preferences. The reply's error_code
        // decides the outcome: 1 opens the entry at once, 0 checks ids, and any other code shows
        // error_info. The failure callbacks only call super.
        HashMap<String, String> params = HttpUtil.getBasicMap(MyApplication.context);
        params.put("method", "wdgj.pda.authorization .list");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

        RestClient.post(PreferenceUtils.getPrefString(MyApplication.context, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int errorCode = response.optInt("error_code");
                // If the stored "lable_list" preference does not parse into a list, access is
                // refused whatever the server returned.
                String jsonString = PreferenceUtils.getPrefString(MyApplication.context, "lable_list", "");
                List<LableItemBean> authorizationBeans = JSON.parseArray(jsonString, LableItemBean.class);
                if(null == authorizationBeans){
                    CustomToast.showToast(BaseActivity.this, "您没有当前模块的权限");
                    speak(2);
                    return;
                }
                if (errorCode == 1) {
                    startActivity(lableItemBean);
                } else if (errorCode == 0) {
                    String error_info = response.optString("error_info");
                    String error_info_id = "";
                    // 204 and 1 are always appended to the id list; 204 only when it is not one
                    // of the ids already. Example: "12,30" becomes "12,30,204,1", while "204,5"
                    // becomes "204,5,1".
                    if (Arrays.asList(error_info.split(",")).contains("204")) {
                        error_info_id = response.optString("error_info") + ",1";
                    } else {
                        error_info_id = response.optString("error_info") + ",204" + ",1";
                    }
                    // Stored as a JSON string, so the saved value carries quotes; getReleaseHw
                    // strips them before splitting.
                    PreferenceUtils.setPrefString(mActivity, "id_list", JSON.toJSONString(error_info_id));
                    List<String> infoIdList = Arrays.asList(error_info_id.split(","));
                    List<LableItemBean> findAuthorizationBeans = new ArrayList<>();
                    // Collects stored labels whose text equals the chosen entry. The bind/release
                    // entry also needs getReleaseHw, which reads the id list saved just above.
                    for (LableItemBean authorizationBean : authorizationBeans) {
                        if (authorizationBean.getLablel().equals(lableItemBean.getLablel())) {
                            if(lableItemBean.getLablel().equals("绑定/释放货位")){
                                if(getReleaseHw()) {
                                    findAuthorizationBeans.add(authorizationBean);
                                }
                            }else {
                                findAuthorizationBeans.add(authorizationBean);
                            }
                        }
                    }
                    // The entry opens as soon as any matching label's id appears in the id list.
                    // Each non-empty id, with quotes removed, must parse as an int.
                    for (LableItemBean authorizationBean : findAuthorizationBeans) {
                        for (int j = 0; j < infoIdList.size(); j++) {
                            if (!TextUtils.isEmpty(infoIdList.get(j).replace("\"", ""))) {
                                int infoId = Integer.parseInt(infoIdList.get(j).replace("\"", ""));
                                int lableId = authorizationBean.getLableId();
                                if (infoId == lableId) {
                                    startActivity(lableItemBean);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached when no matching label's id is in the list, or no label matched at
                    // all.
                    CustomToast.showToast(BaseActivity.this, "您没有当前模块的权限");
                    speak(2);
                } else {
                    CustomToast.showToast(BaseActivity.this, response.optString("error_info"));
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }


        });
    }

    //判断是否有绑定/释放货位权限
    private static boolean getReleaseHw(){
        // Reads the id list saved by requestPermission. It returns true if the list has 527 or
        // 206, or if the "lable_error_code" preference equals 1.
        List<String> infoIdList = Arrays.asList(PreferenceUtils.getPrefString(MyApplication.context, "id_list", "").replace("\"", "").split(","));
        return infoIdList.contains("527") || infoIdList.contains("206") || PreferenceUtils.getPrefInt(MyApplication.context, "lable_error_code", 0) == 1;
    }

    /**
     * Queries the warehouse from preferences, and error_code 0 picks the screen. error_info "1"
     * saves Precise_open true and opens InventoryHWActivity for type 1, InventoryHWListActivity
     * otherwise. Any other value saves false and opens InventoryHPActivity for type 1,
     * InventoryHWActivity otherwise.
     */
    private void getPreciseHW(final int type){
        HashMap<String, String> params = HttpUtil.getBasicMap(this);
        params.put("method", "wdgj.pda.bforcepositionstock.query");
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(BaseActivity.this, "warehouseid", 0) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(BaseActivity.this, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if(error_code == 0){
                    String error_info = response.optString("error_info");
                    if(!TextUtils.isEmpty(error_info) && error_info.equals("1")){
                        PreferenceUtils.setPrefBoolean(BaseActivity.this,"Precise_open",true);
                        if(type == 1)
                            startActivity(new Intent(BaseActivity.this, InventoryHWActivity.class));
                        else
                            startActivity(new Intent(BaseActivity.this, InventoryHWListActivity.class));
                    }else{
                        PreferenceUtils.setPrefBoolean(BaseActivity.this,"Precise_open",false);
                        if(type == 1)
                            startActivity(new Intent(BaseActivity.this, InventoryHPActivity.class));
                        else
                            startActivity(new Intent(BaseActivity.this, InventoryHWActivity.class));
                    }
                }
                else{
                    // A non-zero error_code shows the server's error_info and opens nothing.
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(BaseActivity.this,error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * 跳转
     */
    private void startActivity(LableItemBean lableItemBean) {
        // Overloads startActivity by parameter type and chooses the screen from the entry's icon
        // resource.
        Intent intent = null;
        switch (lableItemBean.getResId()) {
            case R.drawable.icon_order_query_blue://订单查询
                intent = new Intent(BaseActivity.this, TradeQueryActivity.class);
                break;
            case R.drawable.icon_post_order_print_blue://后续单据打印
                intent = new Intent(BaseActivity.this, ReplenishmentRegisterActivity.class).putExtra("fast_replenishment", "0");
                break;
            case R.drawable.icon_allot_blue://调拨复合
                intent = new Intent(BaseActivity.this, HWAllotActivity.class);
                break;
            case R.drawable.icon_query_good_location_blue://查询货位
                intent = new Intent(BaseActivity.this, HWQueryActivity.class);
                break;
            case R.drawable.icon_query_goods_blue://查询货品
                intent = new Intent(BaseActivity.this, HPQueryActivity.class);
                break;
            case R.drawable.icon_order_freeze://订单冻结
                intent = new Intent(BaseActivity.this, OrderfreezeActivity.class);
                break;
            // The two inventory entries leave intent null; their screen starts later from
            // getPreciseHW's response.
            case R.drawable.icon_inventory_direct_blue://直接盘点
                getPreciseHW(1);
                break;
            case R.drawable.icon_inventory_hw_blue://位置盘点
                getPreciseHW(2);
                break;
            case R.drawable.icon_bind_good_location_blue://绑定释放货位
                intent = new Intent(BaseActivity.this, HWBindActivity.class);
                break;
        }
        // An icon not listed in the switch, or an inventory entry, starts nothing here.
        if (null != intent)
            startActivity(intent);
    }
}
