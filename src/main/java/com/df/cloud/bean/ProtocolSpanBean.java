package com.df.cloud.bean;

/**
 * A link in the login screen's agreement text: the text that is made clickable and the page that
 * it opens.
 */
public class ProtocolSpanBean {
    private String text;
    private String url;

    public ProtocolSpanBean(String text, String url) {
        this.text = text;
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
