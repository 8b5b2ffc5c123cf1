package com.df.cloud.bean;

/**
 * The XML answer of wdgj.pda.operator.upload (registering who packed an order): only the error
 * fields are read.
 */
public class TradePackageBean extends BaseResponseBean<BaseResponseBean.Response> {
}
