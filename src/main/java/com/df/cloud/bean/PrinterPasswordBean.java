package com.df.cloud.bean;

/**
 * A repeat-print password in the datalist of wdgj.pda.wellen.isprint: the first row's value is the
 * password of the first print type, the second row's of the second. An empty value asks none.
 */
public class PrinterPasswordBean extends PreciseInfo {
}
