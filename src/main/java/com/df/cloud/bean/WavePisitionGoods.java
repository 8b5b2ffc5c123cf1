package com.df.cloud.bean;

/**
 * The goods of a wave at one position, for picking a wave by position.
 */
public class WavePisitionGoods {
}
