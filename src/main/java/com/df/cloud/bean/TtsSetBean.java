/*
 * Plain holder for one text-to-speech choice: the engine's package name and display name, plus a
 * float speaking rate and its display label, all changeable through setters.
 */
package com.df.cloud.bean;

public class TtsSetBean {
    private String packageName;
    private float speakingRate;
    private String engineName;
    private String speakingRateName;

    /**
     * This is the only constructor and it needs all four values; with no no-arg form, every
     * instance starts populated unless nulls are passed.
     */
    public TtsSetBean(String packageName, float speakingRate, String engineName, String speakingRateName) {
        this.packageName = packageName;
        this.speakingRate = speakingRate;
        this.engineName = engineName;
        this.speakingRateName = speakingRateName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public float getSpeakingRate() {
        return speakingRate;
    }

    public void setSpeakingRate(float speakingRate) {
        this.speakingRate = speakingRate;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public String getSpeakingRateName() {
        return speakingRateName;
    }

    public void setSpeakingRateName(String speakingRateName) {
        this.speakingRateName = speakingRateName;
    }
}
