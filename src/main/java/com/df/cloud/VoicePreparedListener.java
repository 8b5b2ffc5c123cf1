/*
 * Starts the voice player once it is prepared, and on API 23 and up first sets the playback speed
 * from the "speechsoundspeed" preference. It acts on the activity's voiceMediaPlayer, not on the
 * player passed in, and it always clears the activity's mediaPlayering flag.
 */
package com.df.cloud;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

/**
 * 语音准备完成后按设置的语速开始播放
 */
class VoicePreparedListener implements MediaPlayer.OnPreparedListener {
    final BaseActivity activity;

    VoicePreparedListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams playbackParams = this.activity.voiceMediaPlayer.getPlaybackParams();
                // The speed comes from Util.doubleAdd of 0.9 and (setting − 5) × 0.3. With the
                // default "6" that second value is (6 − 5) × 0.3 = 0.3.
                playbackParams.setSpeed((float) Util.doubleAdd(0.9d, (Integer.parseInt(PreferenceUtils.getPrefString(this.activity.mActivity.getApplicationContext(), "speechsoundspeed", "6")) - 5) * 0.3d));
                this.activity.voiceMediaPlayer.setPlaybackParams(playbackParams);
                if (!this.activity.voiceMediaPlayer.isPlaying()) {
                    this.activity.voiceMediaPlayer.start();
                }
            } catch (Exception e) {
                // If parsing the setting or applying the parameters throws, a playing player is
                // reset; otherwise it is started at its current speed.
                if (this.activity.voiceMediaPlayer != null) {
                    if (this.activity.voiceMediaPlayer.isPlaying()) {
                        this.activity.voiceMediaPlayer.reset();
                    } else {
                        this.activity.voiceMediaPlayer.start();
                    }
                }
            }
        } else if (this.activity.voiceMediaPlayer != null) {
            if (this.activity.voiceMediaPlayer.isPlaying()) {
                this.activity.voiceMediaPlayer.reset();
            } else {
                this.activity.voiceMediaPlayer.start();
            }
        }
        // Clearing the flag lets a later speakPickCount speak without its one-second wait.
        this.activity.mediaPlayering = false;
    }
}
