/*
 * One worker thread at a time runs connectAndRead. It opens an RFCOMM socket only when the shared
 * static socket is missing or disconnected, then reads one weight and broadcasts the outcome
 * within this app. The socket stays open after a read, so a later connect call skips connecting
 * and only reads again. clear closes the socket and drops the worker. Because the weight and
 * disconnect broadcasts first check that the running thread is still the current worker, a cleared
 * worker reports neither.
 */
package com.df.cloud.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.df.cloud.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 蓝牙电子秤（串口协议 SPP）。connect() 在后台连接保存的秤（未连接时），成功广播 BLUETOOTH_SUC，
 * 再读一次重量，以 BLUETOOTH_WEIGHT 广播（附加 "bluetooth_msg"：千克数，如 "1.25"；5 秒内没有数据为空串）；
 * 连接或读取失败广播 BLUETOOTH_DISCONNECT。
 * 秤的类型 cJ_flag（搜索界面按设备名设置）：2 为倒序以 "=" 结尾的数据帧，其余为以回车换行结尾的数据帧。
 */
public class BluetoothUtil {
    public static final String BLUETOOTH_SUC = "com.df.cloud.BLUETOOTH_SUC";
    public static final String BLUETOOTH_DISCONNECT = "com.df.cloud.BLUETOOTH_DISCONNECT";
    public static final String BLUETOOTH_WEIGHT = "com.df.cloud.BLUETOOTH_WEIGHT";

    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long READ_TIMEOUT = 5000;
    /**
     * Matches an optional sign, digits and an optional fraction: in "ST,+001.250kg" it matches
     * "+001.250".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    public static BluetoothSocket socket;

    private static BluetoothUtil instance;
    /**
     * volatile because the worker thread compares itself with this field while connect and clear
     * change it.
     */
    private volatile Thread worker;

    public static synchronized BluetoothUtil getInstance() {
        if (instance == null) {
            instance = new BluetoothUtil();
        }
        return instance;
    }

    public synchronized void connect() {
        // A second call while a read is running is ignored rather than queued.
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead();
            }
        });
        worker.start();
    }

    /**
     * 断开电子秤
     */
    public synchronized void clear() {
        // The socket is taken and nulled first, then closed. Closing makes a blocked connect or
        // read fail, and interrupting wakes a sleeping poll.
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // 已断开
            }
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private void connectAndRead() {
        Context context = MyApplication.context;
        String address = BluetoothMsg.BlueToothAddress;
        // Uses the address picked in this session, otherwise the one saved in preferences.
        if (TextUtils.isEmpty(address)) {
            address = PreferenceUtils.getPrefString(context, "BlueToothAddress", "");
        }
        try {
            BluetoothSocket s = socket;
            // An already connected socket is reused, and no connection broadcast is sent.
            if (s == null || !s.isConnected()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || TextUtils.isEmpty(address)) {
                    throw new IOException("no bluetooth scale");
                }
                adapter.cancelDiscovery();
                BluetoothDevice device = adapter.getRemoteDevice(address);
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                try {
                    s.connect();
                } catch (IOException e) {
                    // A socket that failed to connect is closed and never stored.
                    s.close();
                    throw e;
                }
                socket = s;
                broadcast(BLUETOOTH_SUC, null);
            }
            // Scale type defaults to 1, the line-ending frame format.
            String weight = readWeight(s.getInputStream(), PreferenceUtils.getPrefInt(context, "cJ_flag", 1));
            // Skips the broadcast when clear ran during the read.
            if (worker == Thread.currentThread()) {
                broadcast(BLUETOOTH_WEIGHT, weight);
            }
        } catch (IOException | IllegalArgumentException | SecurityException | InterruptedException e) {
            // clear() 断开时不再通知
            if (worker == Thread.currentThread()) {
                // An invalid address, a refused permission, an interrupt from clear or any I/O
                // error all end here. A BLUETOOTH_DISCONNECT goes out only while this thread is
                // still the worker.
                broadcast(BLUETOOTH_DISCONNECT, null);
            }
        }
    }

    /**
     * 读到已缓冲数据中最新一帧含数字的数据为止，返回其中的重量；超时返回空串。
     */
    private String readWeight(InputStream in, int scaleType) throws IOException, InterruptedException {
        // Type 2 frames end at '=', all other types at '\n'.
        char end = scaleType == 2 ? '=' : '\n';
        StringBuilder frame = new StringBuilder();
        String latest = null;
        long deadline = System.currentTimeMillis() + READ_TIMEOUT;
        while (System.currentTimeMillis() < deadline) {
            // Returns as soon as the buffer runs dry after at least one number was read, so the
            // newest of the buffered frames wins; until then it polls every 20 ms.
            if (in.available() <= 0) {
                if (latest != null) {
                    return latest;
                }
                Thread.sleep(20);
                continue;
            }
            int b = in.read();
            if (b < 0) {
                throw new IOException("scale closed");
            }
            char c = (char) b;
            // For line frames, '\r' also ends a frame, so "\r\n" leaves an empty frame at '\n'
            // that matches nothing.
            if (c == end || (scaleType != 2 && c == '\r')) {
                // Type 2 frames arrive reversed: the bytes "052.1=" become "1.250".
                String text = scaleType == 2 ? frame.reverse().toString() : frame.toString();
                frame.setLength(0);
                Matcher matcher = NUMBER.matcher(text);
                if (matcher.find()) {
                    // The plus sign is removed, and BigDecimal drops leading zeros but keeps the
                    // scale, so "+001.250" becomes "1.250".
                    latest = new BigDecimal(matcher.group().replace("+", "")).toPlainString();
                }
            } else {
                frame.append(c);
            }
        }
        // A timeout with no numeric frame gives an empty string, not null.
        return latest != null ? latest : "";
    }

    private void broadcast(String action, String weight) {
        Context context = MyApplication.context;
        Intent intent = new Intent(action);
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        if (weight != null) {
            intent.putExtra("bluetooth_msg", weight);
        }
        context.sendBroadcast(intent);
    }
}
