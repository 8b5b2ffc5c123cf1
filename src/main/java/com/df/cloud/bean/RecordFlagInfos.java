package com.df.cloud.bean;

/**
 * A record flag offered as an order's freeze or mark reason (wdgj.com.freeze.list); the same row
 * as FlagBean.
 */
public class RecordFlagInfos extends FlagBean {
}
