package com.df.cloud.cache;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.df.cloud.MyApplication;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Which optional blocks the goods query screen shows, kept as JSON in the preference
 * "goods_info_group". Until it is first saved every block is shown.
 */
public class GroupCache {

    private static final String KEY = "goods_info_group";
    private static final String[] NAMES = {"供应商", "重量", "标记", "备注", "自定义"};

    public static List<GroupBean> getGroupList() {
        String json = PreferenceUtils.getPrefString(MyApplication.context, KEY, "");
        if (!TextUtils.isEmpty(json)) {
            List<GroupBean> list = JSON.parseArray(json, GroupBean.class);
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        List<GroupBean> list = new ArrayList<>();
        for (String name : NAMES) {
            list.add(new GroupBean(name, true));
        }
        return list;
    }

    public static void putGroup(List<GroupBean> list) {
        PreferenceUtils.setPrefString(MyApplication.context, KEY, JSON.toJSONString(list));
    }
}
