package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

/**
 * A locally stored order, kept through LitePal beside its lines (OrderInfoGoods). Nothing in this
 * version stores one; logging out deletes them all, so the table has no columns of its own.
 */
public class OrderInfo extends DataSupport {
}
