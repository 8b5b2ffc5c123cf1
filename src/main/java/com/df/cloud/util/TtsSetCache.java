/*
 * Stores the speech engine settings as JSON under one preference key and reads them back. It falls
 * back to a built-in default bean when nothing is stored or GsonUtil returns null.
 */
package com.df.cloud.util;

import android.text.TextUtils;

import com.df.cloud.MyApplication;
import com.df.cloud.bean.TtsSetBean;

/**
 * 语音引擎设置（引擎包名、语速），存于本地设置 "tts_set"；没有存过时为一号引擎、一般语速。
 */
public class TtsSetCache {
    private static final String KEY = "tts_set";

    public static TtsSetBean getTtsSet() {
        String json = PreferenceUtils.getPrefString(MyApplication.context, KEY, "");
        if (!TextUtils.isEmpty(json)) {
            TtsSetBean bean = GsonUtil.fromJson(json, TtsSetBean.class);
            if (bean != null) {
                return bean;
            }
        }
        // A new default is built on each call and is not saved until putTtsSet is called with it.
        return new TtsSetBean("com.iflytek.speechcloud", 1.0F, "一号引擎", "一般");
    }

    public static void putTtsSet(TtsSetBean bean) {
        PreferenceUtils.setPrefString(MyApplication.context, KEY, GsonUtil.gsonString(bean));
    }
}
