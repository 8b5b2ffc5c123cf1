/*
 * Receives a tag's battery voltage reply, or a failure.
 */
package com.elsatix.canblue.callback;

public interface BatteryCallback extends LableCallback {

    void onSuccess(int voltage);
    void onFail();
}
