/*
 * Collects the app's shared helpers, chiefly the link to the desktop print assistant. Util is a
 * lazy singleton. client and print create a SocketClient, store it in the static socketClient and
 * run it on a new thread. That thread connects, broadcasts the result, then turns each reply line
 * into a same-named broadcast until the socket closes. Print requests queue on one single-thread
 * executor, so writes never interleave. The static helpers cover print-type settings, barcode
 * sub-rules fetched from the server, BigDecimal quantity arithmetic, text joining, input methods
 * and PDA settings.
 */
package com.df.cloud.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.df.cloud.MyApplication;
import com.df.cloud.RestClient;
import com.df.cloud.bean.PreciseInfo;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通用工具：数量计算与显示、条码处理（过滤、截取规则）、输入法、PDA 设置、打印类型，
 * 以及与电脑打印助手的长连接（socketClient）和打印事件广播。
 */
public class Util {

    // 电脑打印助手的事件广播，BaseActivity 接收
    public static final String CONNECT_FAILED = "com.df.cloud.CONNECT_FAILED";
    public static final String CONNECT_SUC = "com.df.cloud.CONNECT_SUC";
    public static final String PRINT_SUC = "com.df.cloud.PRINT_SUC";
    public static final String PRINTING = "com.df.cloud.PRINTING";
    public static final String PRINT_FAILED = "com.df.cloud.PRINT_FAILED";
    public static final String STARTACTIVITY = "com.df.cloud.STARTACTIVITY";
    public static final String DISCONNECT = "com.df.cloud.DISCONNECT";
    public static final String PRINTERINFO = "com.df.cloud.PRINTERINFO";

    /**
     * 当前与打印助手的连接
     */
    public static SocketClient socketClient;
    /**
     * 当前连接的套接字
     */
    public static Socket socket;
    /**
     * 已连接打印助手（连接成功时置位，断开的提示后清除）
     */
    public static boolean connectFlag;
    /**
     * 下一次连接成功后把地址存为 pc_ip / pc_port（用户选定的打印服务）
     */
    public boolean isSaveIp;

    private static Util instance;
    /**
     * With one worker thread, print messages are written in submission order and never interleave
     * on the socket.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static synchronized Util getInstance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    // ---------------- 打印助手 ----------------

    /**
     * 连接打印助手（后台进行），结果以 CONNECT_SUC / CONNECT_FAILED 广播告知。
     */
    public void client(String ip, int port) {
        // No message is queued, so the new connection only reports its result.
        connect(ip, port, null);
    }

    /**
     * 经当前连接打印；没有连接时广播 STARTACTIVITY（界面提示去连接电脑）。
     */
    public void print(String id, int printType, int orderType) {
        // isConnected also checks that the socket is open, so a dropped link leads to
        // STARTACTIVITY rather than a failed write.
        if (socketClient != null && socketClient.isConnected()) {
            send(socketClient, printMessage(id, printType, orderType));
        } else {
            sendBroadCast(STARTACTIVITY, null);
        }
    }

    /**
     * 打印到指定的打印助手；ip 为空时经当前连接打印，地址不同时先连接该地址再打印。
     */
    public void print(String id, int printType, String ip, int port, int orderType) {
        if (TextUtils.isEmpty(ip)) {
            print(id, printType, orderType);
            return;
        }
        SocketClient current = socketClient;
        // The current link is reused only when both the IP text and the port match. Otherwise the
        // old client is closed quietly, and the message waits until the new connection succeeds.
        if (current != null && current.isConnected() && ip.equals(current.getRemoteIP()) && port == current.port) {
            send(current, printMessage(id, printType, orderType));
        } else {
            connect(ip, port, printMessage(id, printType, orderType));
        }
    }

    public void sendBroadCast(String action, String orderId) {
        Intent intent = new Intent(action);
        // setPackage limits the broadcast to this app's own receivers; orderId may be null.
        intent.setPackage(MyApplication.context.getPackageName());
        intent.putExtra("orderId", orderId);
        MyApplication.context.sendBroadcast(intent);
    }

    /**
     * Closing the old client quietly stops its thread from broadcasting CONNECT_FAILED or
     * DISCONNECT. socketClient is replaced before the new thread starts, so its checks see the new
     * client.
     */
    private void connect(String ip, int port, final String pendingMessage) {
        SocketClient old = socketClient;
        if (old != null) {
            old.close(true);
        }
        final SocketClient client = new SocketClient(ip, port);
        socketClient = client;
        // Connecting can block for up to five seconds and then reads until close, so it runs off
        // the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                client.run(pendingMessage);
            }
        }).start();
    }

    /**
     * Besides the order, each message carries the saved member name, login name and warehouse,
     * read when the message is built.
     */
    private String printMessage(String id, int printType, int orderType) {
        Context context = MyApplication.context;
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("printtype", printType);
            json.put("ordertype", orderType);
            json.put("name", PreferenceUtils.getPrefString(context, "name", ""));
            json.put("loginname", PreferenceUtils.getPrefString(context, "loginname", ""));
            json.put("warehouseid", PreferenceUtils.getPrefInt(context, "warehouseid", 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private void send(final SocketClient client, final String message) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // A write failure is reported as PRINT_FAILED with no order id.
                if (!client.write(message)) {
                    sendBroadCast(PRINT_FAILED, null);
                }
            }
        });
    }

    /**
     * 与电脑打印助手的一条连接：每条消息一行 JSON（UTF-8）。发出 {"id","printtype","ordertype",…}；
     * 助手回复 {"status":"PRINTING|PRINT_SUC|PRINT_FAILED|PRINTERINFO","id":…}，转为同名广播。
     */
    public static class SocketClient {
        private final String ip;
        private final int port;
        /**
         * volatile because the connection thread sets these fields while print and close calls
         * read them from other threads.
         */
        private volatile Socket mSocket;
        private volatile boolean connected;
        /**
         * When set, the connection thread ends without broadcasting; close stores it before
         * shutting the socket.
         */
        private volatile boolean quiet;

        SocketClient(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        public boolean isConnected() {
            Socket s = mSocket;
            return connected && s != null && s.isConnected() && !s.isClosed();
        }

        public String getRemoteIP() {
            return ip;
        }

        /**
         * 断开连接，随后广播 DISCONNECT
         */
        public void disconnect() {
            close(false);
        }

        void close(boolean quietly) {
            // quiet is stored before closing, so the connection thread, woken by the close, sees
            // it when deciding whether to broadcast DISCONNECT.
            quiet = quietly;
            Socket s = mSocket;
            if (s != null) {
                try {
                    // Closing the socket makes a blocked readLine in run throw, which ends the
                    // read loop.
                    s.close();
                } catch (IOException e) {
                    // 已关闭
                }
            }
        }

        /**
         * Each message ends with a newline because the assistant reads one JSON object per line.
         * Returns false when not yet connected or when the stream fails.
         */
        boolean write(String message) {
            Socket s = mSocket;
            if (s == null) {
                return false;
            }
            try {
                OutputStream out = s.getOutputStream();
                out.write((message + "\n").getBytes("UTF-8"));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Runs on its own thread for the whole connection: it connects with a 5-second timeout,
         * announces success, sends any pending message, then blocks reading replies.
         */
        void run(String pendingMessage) {
            Util util = getInstance();
            Context context = MyApplication.context;
            Socket s = new Socket();
            // Published before connect, so a close issued during the connect attempt can abort it.
            mSocket = s;
            try {
                s.connect(new InetSocketAddress(ip, port), 5000);
            } catch (IOException | IllegalArgumentException e) {
                mSocket = null;
                // Only the current, non-quiet client reports failure, so a replaced client's late
                // failure cannot reset connectFlag for its successor.
                if (!quiet && socketClient == this) {
                    connectFlag = false;
                    util.sendBroadCast(CONNECT_FAILED, null);
                }
                return;
            }
            // A close that arrived during connect set quiet; the fresh socket is closed and
            // nothing is announced.
            if (quiet) {
                close(true);
                return;
            }
            connected = true;
            socket = s;
            connectFlag = true;
            // The first connection that succeeds consumes isSaveIp and stores its address as the
            // default print service.
            if (util.isSaveIp) {
                util.isSaveIp = false;
                PreferenceUtils.setPrefString(context, "pc_ip", ip);
                PreferenceUtils.setPrefInt(context, "pc_port", port);
            }
            util.sendBroadCast(CONNECT_SUC, null);
            // Queued on the shared sender after CONNECT_SUC, so it follows any earlier print
            // writes.
            if (pendingMessage != null) {
                util.send(this, pendingMessage);
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    onReply(util, line.trim());
                }
            } catch (IOException e) {
                // 连接断开
            }
            // Reached when the peer closes the stream (a null line) or reading throws, including
            // the throw caused by close.
            connected = false;
            close(quiet);
            // The static socket is cleared only if it still refers to this connection, since a
            // newer client may own it by now.
            if (socket == s) {
                socket = null;
            }
            // DISCONNECT is announced for a peer drop or disconnect(), but not for a quiet
            // replacement by connect.
            if (!quiet) {
                util.sendBroadCast(DISCONNECT, null);
            }
        }

        private void onReply(Util util, String line) {
            if (line.isEmpty()) {
                return;
            }
            String status = line;
            String id = null;
            if (line.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(line);
                    status = json.optString("status");
                    // A reply may be a bare status word or a JSON object. A missing id stays null,
                    // malformed JSON is dropped, and unknown statuses are ignored below.
                    id = json.optString("id", null);
                } catch (JSONException e) {
                    return;
                }
            }
            switch (status) {
                case "PRINTING":
                    util.sendBroadCast(PRINTING, id);
                    break;
                case "PRINT_SUC":
                    util.sendBroadCast(PRINT_SUC, id);
                    break;
                case "PRINT_FAILED":
                    util.sendBroadCast(PRINT_FAILED, id);
                    break;
                case "PRINTERINFO":
                    util.sendBroadCast(PRINTERINFO, id);
                    break;
                default:
                    break;
            }
        }
    }

    // ---------------- 打印类型 ----------------

    /**
     * 二次分拣打印的单据
     */
    public static int getPrintType() {
        return printTypeOf("business_set_twice_print_type");
    }

    /**
     * 分单（单行）拣货后打印的单据
     */
    public static int getSinglePrintType() {
        return printTypeOf("business_set_after_print_type");
    }

    /**
     * 发货确认打印的单据
     */
    public static int getPostPrintType() {
        return printTypeOf("post_print_type");
    }

    /**
     * 出库验货打印的单据
     */
    public static int getStockPrintType() {
        return printTypeOf("stock_print_type");
    }

    /**
     * 后置打单打印的单据
     */
    public static int getPostOrderPrintType() {
        return printTypeOf("rear_order_print_type");
    }

    /**
     * 单据设置转为打印的单据类型：1 货运单，2 发货单，3 两者都打
     */
    private static int printTypeOf(String key) {
        // Text starting with 同时 maps to 3, exactly 仅打印发货单 maps to 2, and any other value,
        // including the default 仅打印货运单, maps to 1.
        String type = PreferenceUtils.getPrefString(MyApplication.context, key, "仅打印货运单");
        if (type.startsWith("同时")) {
            return 3;
        } else if (type.equals("仅打印发货单")) {
            return 2;
        }
        return 1;
    }

    // ---------------- 条码 ----------------

    /**
     * 去掉扫描枪带入的回车换行等控制字符和首尾空白
     */
    public static String getFiltrationBarcode(String barcode) {
        if (barcode == null) {
            return "";
        }
        // \p{Cntrl} removes ASCII control characters anywhere in the code, so "AB12\r\n" becomes
        // "AB12".
        return barcode.replaceAll("[\\p{Cntrl}]", "").trim();
    }

    /**
     * 按条码截取规则（getSubBarcode 取得）截取扫描的条码；不在规则范围内的条码得到空串。
     */
    public static String barcodeIntercept(String barcode) {
        return applySubRule(PreferenceUtils.getPrefString(MyApplication.context, "barcode_sub_rule", ""), barcode);
    }

    /**
     * 按验货条码截取规则（getCheckOutCodeSub 取得）截取货品自身的条码，以便与截取后的扫描条码比对。
     */
    public static String getSubCode(String barcode) {
        return applySubRule(PreferenceUtils.getPrefString(MyApplication.context, "checkout_code_sub_rule", ""), barcode);
    }

    /**
     * Applies the checkout rule to each code, keeping both order and size.
     */
    public static List<String> getSubCodeS(List<String> barcodes) {
        List<String> list = new ArrayList<>();
        for (String barcode : barcodes) {
            list.add(getSubCode(barcode));
        }
        return list;
    }

    /**
     * 从服务端取条码截取规则，存为 barcode_sub_rule
     */
    public static void getSubBarcode() {
        querySubRule("PDABarcodeSub", "barcode_sub_rule");
    }

    /**
     * 从服务端取验货条码截取规则，存为 checkout_code_sub_rule
     */
    public static void getCheckOutCodeSub() {
        querySubRule("PDACheckOutCodeSub", "checkout_code_sub_rule");
    }

    /**
     * 辅助条码（逗号分隔）转为大写的列表
     */
    public static List<String> barcodesToList(String fzbarcodes) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(fzbarcodes)) {
            // Empty pieces and surrounding spaces are dropped, so " a, ,B " gives [A, B].
            for (String code : fzbarcodes.split(",")) {
                if (!TextUtils.isEmpty(code.trim())) {
                    list.add(code.trim().toUpperCase());
                }
            }
        }
        return list;
    }

    /**
     * 辅助条码（逗号分隔）中是否有该条码（不分大小写）
     */
    public static boolean isFzBarcodesContain(String fzbarcodes, String barcode) {
        // Both sides are trimmed and upper-cased, so the match ignores case and surrounding
        // spaces.
        return barcode != null && barcodesToList(fzbarcodes).contains(barcode.trim().toUpperCase());
    }

    /**
     * 规则为 "起始位置,长度"（起始从 1 算，长度为 0 或省略时截到末尾）；没有规则时条码不变。
     */
    private static String applySubRule(String rule, String barcode) {
        if (barcode == null) {
            return "";
        }
        if (TextUtils.isEmpty(rule)) {
            return barcode;
        }
        String[] parts = rule.split(",");
        int start;
        int length = 0;
        try {
            start = Integer.parseInt(parts[0].trim());
            if (parts.length > 1 && !TextUtils.isEmpty(parts[1].trim())) {
                length = Integer.parseInt(parts[1].trim());
            }
        } catch (NumberFormatException e) {
            // A malformed rule returns the code unchanged rather than failing the scan.
            return barcode;
        }
        // Start is 1-based and clamped to at least 1. With rule "3,4", ABCDEFGH gives begin 2, end
        // 6 and CDEF. With "3" or "3,0" it gives CDEFGH, and with start 9 it gives an empty
        // string.
        int begin = Math.max(start, 1) - 1;
        if (begin >= barcode.length()) {
            return "";
        }
        int end = length <= 0 ? barcode.length() : Math.min(begin + length, barcode.length());
        return barcode.substring(begin, end);
    }

    /**
     * Stores only the first entry's value. An empty datalist stores an empty rule, which turns
     * cutting off, while a server error or unparseable list keeps the old rule.
     */
    private static void querySubRule(String searchKey, final String prefKey) {
        final Context context = MyApplication.context;
        HashMap<String, String> map = HttpUtil.getBasicMap(context);
        map.put("method", "wdgj.pda.keyvalue.list");
        map.put("SearchKey", searchKey);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(context, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("error_code") != 0) {
                    return;
                }
                String rule = "";
                try {
                    JSONArray list = new JSONArray(response.optString("datalist", "[]"));
                    if (list.length() > 0) {
                        rule = list.getJSONObject(0).optString("value");
                    }
                } catch (JSONException e) {
                    return;
                }
                PreferenceUtils.setPrefString(context, prefKey, rule);
            }
        });
    }

    // ---------------- 数量 ----------------

    /**
     * 去掉小数末尾的 0，如 "2.0" 为 "2"、"2.50" 为 "2.5"；不是小数时原样返回，null 为空串。
     */
    public static String removeZero(String number) {
        if (number == null) {
            return "";
        }
        String s = number.trim();
        // Only signed or unsigned decimals with a point are changed, so integers such as "100"
        // keep their zeros.
        if (s.matches("[-+]?[\\d,]*\\.\\d+")) {
            // "2.50" becomes "2.5". "2.00" becomes "2." and then "2" after the point is dropped.
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * 是否为数字（可带正负号和小数点）
     */
    public static boolean isNumeric(String text) {
        // Accepts "5", "5." and ".5", but not "." or exponent forms such as "1e3".
        return text != null && text.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /**
     * BigDecimal.valueOf uses each double's shortest decimal string, so 0.1 + 0.2 gives 0.3 rather
     * than 0.30000000000000004.
     */
    public static double doubleAdd(double a, double b) {
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * Unparseable text counts as 0, so doubleAdd("abc", "2") is 2.
     */
    public static double doubleAdd(String a, String b) {
        return doubleAdd(StringToDouble(a), StringToDouble(b));
    }

    public static double doubleSub(String a, String b) {
        return sub(StringToDouble(a), StringToDouble(b));
    }

    public static double sub(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double mul(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * 空文本或非数字为 0
     */
    public static double StringToDouble(String text) {
        return NumberUtil.parseDouble(text);
    }

    public static double StringToDouble(String text, double defaultValue) {
        return NumberUtil.parseDouble(text, defaultValue);
    }

    /**
     * 1 到 50 的格号显示为带圈数字（①…㊿），其余原样返回。
     */
    public static String verifyNumber(String number) {
        int n;
        try {
            // Null or non-integer text is returned as given.
            n = Integer.parseInt(number.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return number;
        }
        // The circled numbers lie in three separate Unicode runs (1–20, 21–35, 36–50), each with
        // its own base; 25 maps to 0x3251 + 4 = 0x3255.
        if (n >= 1 && n <= 20) {
            return String.valueOf((char) (0x2460 + n - 1));
        } else if (n >= 21 && n <= 35) {
            return String.valueOf((char) (0x3251 + n - 21));
        } else if (n >= 36 && n <= 50) {
            return String.valueOf((char) (0x32B1 + n - 36));
        }
        return number;
    }

    // ---------------- 文本 ----------------

    public static String stringVal(String text) {
        return text == null ? "" : text;
    }

    /**
     * 列表转为逗号分隔的文本
     */
    public static String getListToStr(List<String> list) {
        if (list == null) {
            return "";
        }
        return TextUtils.join(",", list);
    }

    /**
     * 去掉数组中等于 element 的项，其余以逗号连接
     */
    public static String arrayRemoveElemenToStr(String[] array, String element) {
        // Null and empty items are dropped, along with every copy of element.
        List<String> list = new ArrayList<>();
        for (String s : array) {
            if (!TextUtils.isEmpty(s) && !s.equals(element)) {
                list.add(s);
            }
        }
        return TextUtils.join(",", list);
    }

    // ---------------- 界面 ----------------

    public static void hideInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showInput(View view) {
        // Focus is requested first, so the input method has a focused view to attach to.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static long lastClickTime;

    /**
     * 300 毫秒内的再次点击算作连点
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // Unlike OnClickUtils, every call resets the timestamp, even a rejected one, so taps every
        // 200 ms keep counting as fast.
        boolean fast = lastClickTime != 0 && now - lastClickTime < 300;
        lastClickTime = now;
        return fast;
    }

    /**
     * 让嵌在滚动布局里的 GridView 按全部行的高度展开
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        // A column count below 1 is treated as 1, so the row maths never divides by zero.
        int columns = Math.max(gridView.getNumColumns(), 1);
        int totalHeight = 0;
        // Only the first item of each row is measured, and its height stands for the row. With 7
        // items in 3 columns, items 0, 3 and 6 are measured, and rows is 3.
        for (int i = 0; i < adapter.getCount(); i += columns) {
            View item = adapter.getView(i, null, gridView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        int rows = (adapter.getCount() + columns - 1) / columns;
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight + gridView.getVerticalSpacing() * Math.max(rows - 1, 0)
                + gridView.getPaddingTop() + gridView.getPaddingBottom();
        gridView.setLayoutParams(params);
    }

    /**
     * 资源数组中的图片 id
     */
    public static int[] getDrawableArrayResId(Context context, int arrayId) {
        TypedArray array = context.getResources().obtainTypedArray(arrayId);
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            // Entries that are not resources give 0.
            ids[i] = array.getResourceId(i, 0);
        }
        // recycle hands the TypedArray back for reuse, so it must not be read afterwards.
        array.recycle();
        return ids;
    }

    // ---------------- 设置与版本 ----------------

    /**
     * 应用的 versionCode
     */
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup gives 0, which update checks send to the server as edition 0.
            return 0;
        }
    }

    /**
     * 设备激活（授权校验）始终需要
     */
    public static boolean getNeedToken() {
        return true;
    }

    /**
     * 记下最近使用的模块（最新的在前，不重复，最多 8 个），全部功能页的"最近应用"读取。
     */
    public static void setModuleUseNum(String moduleName) {
        String used = PreferenceUtils.getPrefString(MyApplication.context, "MODULE_USED_NUM", "");
        List<String> modules = new ArrayList<>();
        modules.add(moduleName);
        // With stored "B,A,C" and module A, the result is "A,B,C": the new name goes first, its
        // old copy is skipped, and at most 8 are kept.
        for (String name : used.split(",")) {
            if (!TextUtils.isEmpty(name) && !name.equals(moduleName) && modules.size() < 8) {
                modules.add(name);
            }
        }
        PreferenceUtils.setPrefString(MyApplication.context, "MODULE_USED_NUM", TextUtils.join(",", modules));
    }

    /**
     * 保存服务端的 PDA 设置（wdgj.com.getsysconfig）：PDACount 为整数，以 b 加大写字母（如 bPDAForbid…）
     * 或 PDAWaveHidden_ 开头的为开关（"1" 或 "true" 为开），其余为文本。
     */
    public static void setPDASetting(List<PreciseInfo> infoList) {
        Context context = MyApplication.context;
        for (PreciseInfo info : infoList) {
            String key = info.getKey();
            String value = info.getValue() == null ? "" : info.getValue().trim();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // PDACount is stored as an int. A decimal such as "3.0" is truncated to 3, and empty
            // or unparseable text gives -1.
            if (key.equals("PDACount")) {
                int count = -1;
                try {
                    count = TextUtils.isEmpty(value) ? -1 : (int) Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    count = -1;
                }
                PreferenceUtils.setPrefInt(context, key, count);
            } else if (key.matches("b[A-Z].*") || key.startsWith("PDAWaveHidden_")) {
                PreferenceUtils.setPrefBoolean(context, key, value.equals("1") || value.equalsIgnoreCase("true"));
            } else {
                PreferenceUtils.setPrefString(context, key, value);
            }
        }
    }

    /**
     * 波次信息按 PDA 设置隐藏：该项设置为隐藏且波次待拣货（状态 "1"）时显示 ***。
     */
    public static String getWaveStringByPDASetting(String value, String key, String wavestatus) {
        // key is read as a switch of the kind setPDASetting saves. Only status "1" hides the
        // value; any other status shows it, with null as empty.
        if ("1".equals(wavestatus) && PreferenceUtils.getPrefBoolean(MyApplication.context, key, false)) {
            return "***";
        }
        return value == null ? "" : value;
    }
}
