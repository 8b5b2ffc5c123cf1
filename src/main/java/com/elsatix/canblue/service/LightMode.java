/*
 * Light states a tag can show, each with the code sent as payload byte 3 and a display title.
 * fromColor maps a reply's code back, and fromOrdinal maps a self-check pass count, 0 WHITE
 * through 4 TUNEOFF. Both return null when nothing matches.
 */
package com.elsatix.canblue.service;

//头环 闪烁状态
public enum LightMode {
    WHITE("白色", 0x01),
    RED("红色",0x02),
    YELLOW("黄色",0x03),
    GREEN("绿色",0x04),
    TUNEOFF("关闭",0x05),
    WHITEFLICKER("白色闪烁",0x11),
    REDFLICKER("红色闪烁",0x12),
    YELLOWFLICKER("黄色闪烁",0x13),
    GREENFLICKER("绿色闪烁",0x14),
    LIGHTBELT("灯带", 0x24);

    public int color;
    public String title;

    private LightMode(String title, int color) {
        this.color = color;
        this.title=title;
    }

    public static LightMode fromOrdinal(int ordinal){
        for(LightMode mode:LightMode.values()){
            if(mode.ordinal()==ordinal)
                return mode;
        }

        return null;
    }

    public static LightMode fromColor(int color){
        for(LightMode mode:LightMode.values()){
            if(mode.color==color)
                return mode;
        }
        return null;
    }
}
