/*
 * Stores the float ball's position as its right and bottom margins in preferences, and restores
 * them onto the ball's layout params. It also builds the shortcut list by filtering the account's
 * saved label list down to a fixed set of icons.
 */
package com.df.cloud.util;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.model.LableItemBean;
import com.df.cloud.view.FloatBall;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮球：记住拖动后的位置（各界面共用），以及悬浮球里的快捷功能列表。
 */
public class FloatingBallShowLabelUtil {

    /**
     * 悬浮球能打开的功能（BaseActivity 按图标跳转），按此顺序显示
     */
    private static final int[] SHORTCUT_ICONS = {
            R.drawable.icon_query_goods_blue,
            R.drawable.icon_query_good_location_blue,
            R.drawable.icon_bind_good_location_blue,
            R.drawable.icon_order_query_blue,
            R.drawable.icon_order_freeze,
            R.drawable.icon_allot_blue,
            R.drawable.icon_post_order_print_blue,
            R.drawable.icon_inventory_direct_blue,
            R.drawable.icon_inventory_hw_blue,
    };

    /**
     * 保存悬浮球当前位置
     */
    public static void putLayoutParams(FloatBall floatBall) {
        // Only margin-based layout params carry a position; other types save nothing.
        ViewGroup.LayoutParams params = floatBall.getBall().getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            PreferenceUtils.setPrefInt(MyApplication.context, "float_ball_right", margins.rightMargin);
            PreferenceUtils.setPrefInt(MyApplication.context, "float_ball_bottom", margins.bottomMargin);
        }
    }

    /**
     * 把悬浮球放到保存的位置（没有保存过时不动）
     */
    public static void setLayoutParams(FloatBall floatBall) {
        View ball = floatBall.getBall();
        ViewGroup.LayoutParams params = ball.getLayoutParams();
        // -1 marks a value that was never saved; both margins must be saved for the ball to move.
        int right = PreferenceUtils.getPrefInt(MyApplication.context, "float_ball_right", -1);
        int bottom = PreferenceUtils.getPrefInt(MyApplication.context, "float_ball_bottom", -1);
        if (params instanceof ViewGroup.MarginLayoutParams && right >= 0 && bottom >= 0) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.rightMargin = right;
            margins.bottomMargin = bottom;
            // Setting the params again makes the view lay out with the changed margins.
            ball.setLayoutParams(margins);
        }
    }

    /**
     * 快捷功能：本帐号的功能列表（lable_list）中悬浮球能打开的那些
     */
    public static List<LableItemBean> getFloatingBallShowLabelList() {
        List<LableItemBean> result = new ArrayList<>();
        String json = PreferenceUtils.getPrefString(MyApplication.context, "lable_list", "");
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        // Parsed with fastjson; a null result is treated like an empty list.
        List<LableItemBean> lables = JSON.parseArray(json, LableItemBean.class);
        if (lables == null) {
            return result;
        }
        // The outer loop runs over the icon array, so the result follows the array's order rather
        // than the saved order. It takes the first label per icon and skips icons the account
        // lacks. For example, saved labels [order query, query goods] come back as [query goods,
        // order query].
        for (int icon : SHORTCUT_ICONS) {
            for (LableItemBean lable : lables) {
                if (lable.getResId() == icon) {
                    result.add(lable);
                    break;
                }
            }
        }
        return result;
    }
}
