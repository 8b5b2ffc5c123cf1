/*
 * Keeps one static Gson used by every conversion here, which init can replace with a configured
 * instance.
 */
package com.df.cloud.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用共用的 Gson（MyApplication 启动时设置）与 JSON 转换。
 */
public class GsonUtil {
    private static Gson gson = new Gson();

    public static void init(Gson localGson) {
        // Replaces the shared instance; conversions before this call use a default Gson.
        gson = localGson;
    }

    public static String gsonString(Object object) {
        return gson.toJson(object);
    }

    public static <T> List<T> jsonToList(String json, Class<T> cls) {
        List<T> list = new ArrayList<>();
        // The text must be a JSON array, or Gson throws; each element is converted separately with
        // the shared Gson.
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement element : array) {
            list.add(gson.fromJson(element, cls));
        }
        return list;
    }

    /**
     * Package-private, for callers inside this package only.
     */
    static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
