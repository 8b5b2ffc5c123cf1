/*
 * Sets up process-wide services before any screen runs: it stores the instance and the application
 * context in static fields, silences the logger, starts crash reporting, listens for connectivity
 * changes, installs a shared Gson and builds the local text-to-speech engine. initLocalTts reads
 * the static context, so it can work only after onCreate has assigned it.
 */
package com.df.cloud;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;

import com.df.cloud.bean.TtsSetBean;
import com.df.cloud.recevier.NetChangeReceiver;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.GsonUtil;
import com.df.cloud.util.TtsSetCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.tencent.bugly.crashreport.CrashReport;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {
    public static Context context;

    private static MyApplication mApplication;

    private static TextToSpeech mLocalTTSPlayer;

    public static synchronized MyApplication getInstance() {
        return mApplication;
    }

    public TextToSpeech getLocalSpeechInstance() {
        return mLocalTTSPlayer;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = this;

        context = getApplicationContext();

        //日志打印logger sdk
        Logger.init("cdh").logLevel(LogLevel.NONE);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        //监听网络变化
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        NetChangeReceiver netChangeReceiver = new NetChangeReceiver();
        registerReceiver(netChangeReceiver, intentFilter);

        //创建Gson
        Gson localGson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();

        GsonUtil.init(localGson);

        //创建本地TTS引擎
        initLocalTts();
    }

    /**
     * Any exception, for example while reading the TTS settings, leaves mLocalTTSPlayer null, so
     * callers of getLocalSpeechInstance must handle null.
     */
    public static void initLocalTts() {
        try {
            TtsSetBean ttsSet = TtsSetCache.getTtsSet();
            mLocalTTSPlayer = new TextToSpeech(context, new TTSListener(), ttsSet.getPackageName());
            mLocalTTSPlayer.setSpeechRate(ttsSet.getSpeakingRate());
        } catch (Exception e) {
            mLocalTTSPlayer = null;
        }
    }

    private static class TTSListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            // The engine reports its initialisation result asynchronously, and only a failure
            // status calls DeviceUtil.setVoice().
            if (status != TextToSpeech.SUCCESS) {
                DeviceUtil.setVoice();
            }
        }
    }

}
