/*
 * map2xml and listXml write elements straight into a string under a fixed XML header and a content
 * root, escaping only values. xml2obj goes the other way: readElement turns the pull parser's
 * elements into a Gson tree, with nested elements becoming objects and repeated names becoming
 * arrays. A Gson built with LIST_FACTORY then maps that tree onto the requested type. The factory
 * is needed because the tree alone cannot tell a one-item list from a single object.
 */
package com.df.cloud.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.loopj.android.http.RequestParams;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求参数。每个请求都带 getBasicMap 的公共字段（会话、令牌、会员名、登录名、设备码、版本、格式），
 * 调用方再放入 "method" 和业务字段，经 getMapToRequestParams 以表单 POST 到设置里的 "address"。
 * 需要 XML 的请求把 "format" 换成 "xml"，业务数据用 map2xml/listXml 放进 "content"，回复用 xml2obj 解析。
 */
public class HttpUtil {

    public static HashMap<String, String> getBasicMap(Context context) {
        HashMap<String, String> map = new HashMap<>();
        // Every value comes from preferences at call time; a missing key gives an empty string.
        map.put("sessionkey", PreferenceUtils.getPrefString(context, "sessionkey", ""));
        map.put("acctocken", PreferenceUtils.getPrefString(context, "acctocken", ""));
        map.put("name", PreferenceUtils.getPrefString(context, "name", ""));
        map.put("loginname", PreferenceUtils.getPrefString(context, "loginname", ""));
        String imei = PreferenceUtils.getPrefString(context, "IMEI", "");
        // Without a saved IMEI, the device serial is sent in its place.
        map.put("IMEI", TextUtils.isEmpty(imei) ? DeviceUtil.getSerialNo() : imei);
        map.put("Edition", String.valueOf(Util.getVersion(context)));
        // The default format is JSON; XML requests replace this entry.
        map.put("format", "json");
        return map;
    }

    /**
     * 空值的字段不发送
     */
    public static RequestParams getMapToRequestParams(Map<String, String> map) {
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Only null keys or values are left out; an empty string is still sent.
            if (entry.getKey() != null && entry.getValue() != null) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    /**
     * 业务字段转为 XML：&lt;content&gt;&lt;字段&gt;值&lt;/字段&gt;…&lt;/content&gt;，空值为空元素。
     */
    public static String map2xml(Map<String, String> map) {
        // Elements follow the map's iteration order. For example, {"qty":"1<2"} gives
        // <content><qty>1&lt;2</qty></content> after the header.
        StringBuilder builder = new StringBuilder(XML_HEAD).append("<content>");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            appendElement(builder, entry.getKey(), entry.getValue());
        }
        return builder.append("</content>").toString();
    }

    /**
     * Produces the same output as map2xml.
     */
    public static String mapToX(Map<String, String> map) {
        return map2xml(map);
    }

    /**
     * 列表转为 XML：每项一个 &lt;item&gt;，其中是该项非空的字段。
     */
    public static String listXml(List<?> list) {
        StringBuilder builder = new StringBuilder(XML_HEAD).append("<content>");
        for (Object item : list) {
            builder.append("<item>");
            // Only fields declared on the item's own class are written, not inherited ones, and
            // static fields are skipped; each field name becomes the element name.
            for (Field field : item.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Makes private fields readable.
                field.setAccessible(true);
                try {
                    Object value = field.get(item);
                    if (value != null) {
                        // Null fields are omitted; other values go through String.valueOf, so a
                        // Double 2.0 is written as "2.0".
                        appendElement(builder, field.getName(), String.valueOf(value));
                    }
                } catch (IllegalAccessException e) {
                    // 读不到的字段不发送
                }
            }
            builder.append("</item>");
        }
        return builder.append("</content>").toString();
    }

    /**
     * XML 回复转对象：根元素名为外层字段（如 &lt;response&gt;…&lt;/response&gt; 对应 getResponse()），
     * 子元素为字段，同名的多个子元素为列表。
     */
    public static <T> T xml2obj(String xml, TypeToken<T> typeToken) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Leading whitespace is trimmed so the parser sees the XML declaration at the start.
        parser.setInput(new StringReader(xml.trim()));
        JsonObject root = new JsonObject();
        int event = parser.getEventType();
        // Skips the prolog up to the first start tag; a document with no start tag gives an empty
        // object.
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next();
        }
        if (event == XmlPullParser.START_TAG) {
            String name = parser.getName();
            // The root element name becomes the single top-level field, so
            // <response><code>0</code></response> becomes {"response":{"code":"0"}}.
            root.add(name, readElement(parser));
        }
        // A fresh Gson is built per call, independent of the one in GsonUtil.
        return new GsonBuilder().registerTypeAdapterFactory(LIST_FACTORY).create().fromJson(root, typeToken.getType());
    }

    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * 列表字段只有一项（对象或文本）或为空文本时，也按列表读取。
     */
    private static final TypeAdapterFactory LIST_FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson use its normal adapter for non-collection types.
            if (!Collection.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            // The delegate is the adapter Gson would use without this factory, so the normal list
            // handling does the final conversion.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement element = elementAdapter.read(in);
                    // A single child element arrives as an object and a single text value as a
                    // primitive; both become a one-item array, except empty text, which becomes an
                    // empty list.
                    if (element.isJsonObject() || element.isJsonPrimitive()) {
                        JsonArray array = new JsonArray();
                        if (!(element.isJsonPrimitive() && element.getAsString().isEmpty())) {
                            array.add(element);
                        }
                        element = array;
                    }
                    return delegate.fromJsonTree(element);
                }
            };
        }
    };

    private static void appendElement(StringBuilder builder, String name, String value) {
        // Names are written as given. Values have &, < and > escaped, with & done first so the
        // other entities are not escaped twice.
        builder.append('<').append(name).append('>');
        if (value != null) {
            builder.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        builder.append("</").append(name).append('>');
    }

    /**
     * 读到当前元素结束；有子元素时为对象，否则为文本。
     */
    private static JsonElement readElement(XmlPullParser parser) throws Exception {
        // Stays null until the first child element arrives, which decides between an object and
        // text.
        JsonObject object = null;
        StringBuilder text = new StringBuilder();
        int event;
        // Each recursive call consumes events up to its own end tag, so the caller resumes after
        // the child.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new JsonObject();
                }
                String name = parser.getName();
                JsonElement child = readElement(parser);
                // The first repeat of a name turns the stored value into [old, child]; later
                // repeats are appended.
                JsonElement old = object.get(name);
                if (old == null) {
                    object.add(name, child);
                } else if (old.isJsonArray()) {
                    old.getAsJsonArray().add(child);
                } else {
                    JsonArray array = new JsonArray();
                    array.add(old);
                    array.add(child);
                    object.add(name, array);
                }
            } else if (event == XmlPullParser.TEXT) {
                // Text is gathered across events but dropped when the element also has children.
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // A document that ends early stops the loop instead of reading past the end.
                break;
            }
        }
        if (object != null) {
            return object;
        }
        // Leaf text is trimmed and kept as a string; Gson converts it to a number when the target
        // field needs one.
        return new JsonPrimitive(text.toString().trim());
    }
}
