/*
 * Receives, after a self-check, the tags confirmed fewer than five times.
 */
package com.elsatix.canblue.callback;

import java.util.List;

public interface CheckCallback {
    void onErrorList(List<Integer> tags);
}
