/*
 * Reports a low-battery threshold reply, which is a success when its result byte is 1.
 */
package com.elsatix.canblue.callback;

public interface LowBatteryVTHCallback extends LableCallback{
    void onSuccess();
    void onFail();
}
