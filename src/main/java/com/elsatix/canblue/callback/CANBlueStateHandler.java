/*
 * Receives Bluetooth connection results and events decoded from tag replies: button presses with
 * light mode and voltage, short-address set results, and a replaced tag's UID.
 */
package com.elsatix.canblue.callback;

import android.bluetooth.BluetoothDevice;

import com.elsatix.canblue.service.LightMode;

public interface CANBlueStateHandler {

    void onDeviceConnected(BluetoothDevice device);
    void onConnectionFailed(BluetoothDevice device);

    void onPushButton(int tagid, LightMode checkColor, short voltage, int addr);
    /**
     * 回调设置地址结果
     * @param success
     */
    void onSetAddressCallback(boolean success, short addr);
    void onReplaceTag(String tagid, int addr);
}
