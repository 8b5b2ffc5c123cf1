/*
 * Plays scan feedback by type. Type 1 plays the system notification ringtone when one exists, and
 * type 2 plays the error clip. Any other type, or type 1 without a ringtone, plays the correct
 * clip. Each clip gets its own MediaPlayer, released when playback completes.
 */
package com.df.cloud.util;

import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.df.cloud.MyApplication;
import com.df.cloud.R;

/**
 * 扫描提示音：0 正确，1 换了一种货品（系统通知音），2 错误。
 */
public class SoundUtil {

    public static void speak(int type) {
        if (type == 1) {
            Ringtone ringtone = RingtoneManager.getRingtone(MyApplication.context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // 没有系统通知音时用正确提示音
            if (ringtone != null) {
                ringtone.play();
                return;
            }
        }
        play(type == 2 ? R.raw.error : R.raw.correct);
    }

    private static void play(int resId) {
        MediaPlayer player = MediaPlayer.create(MyApplication.context, resId);
        // create returns null when the resource cannot be prepared; the sound is then skipped.
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
