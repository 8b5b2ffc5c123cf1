/*
 * Static helpers that read the device serial, ask the package manager whether an app is installed,
 * and raise a muted media volume.
 */
package com.df.cloud.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.df.cloud.MyApplication;

/**
 * 设备信息：设备序列号（激活与登录用的设备码）、应用是否安装、提示音音量。
 */
public class DeviceUtil {

    /**
     * 设备序列号；读不到时用 ANDROID_ID。
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getSerialNo() {
        String serial = null;
        try {
            // From Android O the serial comes from Build.getSerial, which needs the phone-state
            // permission; a refusal is caught below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
            } else {
                serial = Build.SERIAL;
            }
        } catch (SecurityException e) {
            serial = null;
        }
        // An empty or "unknown" serial is replaced by ANDROID_ID.
        if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equalsIgnoreCase(serial)) {
            serial = Settings.Secure.getString(MyApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Never returns null; if both sources fail, it returns an empty string.
        return serial == null ? "" : serial;
    }

    public static boolean checkAppInstalled(Context context, String packageName) {
        try {
            // Looks the package up with no flags; a NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 语音引擎不可用时，保证提示音能听到：媒体音量为静音时调到最大。
     */
    public static void setVoice() {
        AudioManager audioManager = (AudioManager) MyApplication.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            // Only a volume of exactly 0 is raised, straight to the maximum, with no flags so no
            // volume UI appears.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }
}
