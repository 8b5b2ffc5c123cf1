package com.df.cloud.bean;

/**
 * A message posted on EventBus: action names what happened (upload_picture, error, refresh_goods),
 * data carries its text or object.
 */
public class EventMsg {
    private String action;
    private Object data;

    public EventMsg(String action, Object data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }
}
