/*
 * A single static field that BluetoothUtil reads before falling back to the saved preference.
 */
package com.df.cloud.util;

/**
 * 搜索界面选定的蓝牙电子秤地址（取消选择时为 null）。
 */
public class BluetoothMsg {
    public static String BlueToothAddress;
}
