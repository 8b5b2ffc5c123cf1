/*
 * Reports whether a tag confirmed a light update, or failed after its retries.
 */
package com.elsatix.canblue.callback;

public interface UpdateScreenTagCallback extends LableCallback{
    void onSuccess();
    void onFail();
}
