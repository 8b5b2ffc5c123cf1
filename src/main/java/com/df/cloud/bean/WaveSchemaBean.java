package com.df.cloud.bean;

/**
 * A preset wave strategy (waveschemalist); checked is set on the device when it is chosen.
 */
public class WaveSchemaBean {
    private String waveschemaname;
    private boolean checked;

    public String getWaveschemaname() {
        return waveschemaname;
    }

    public void setWaveschemaname(String waveschemaname) {
        this.waveschemaname = waveschemaname;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
