package com.elsatix.canblue.callback;

/**
 * 标签，回调的标签
 */
public interface LableCallback {
}
