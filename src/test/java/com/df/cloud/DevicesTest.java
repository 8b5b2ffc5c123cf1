/*
 * Exercises three device features under Robolectric: the network check that pings the configured
 * server, the link to a PC print helper listening on a local socket, and choosing a Bluetooth
 * scale from paired and discovered devices. Each test logs in first, then drives screens through
 * the AppTestBase helpers. It checks what the screens leave in the shared preferences, in the fake
 * ERP data or on screen. Bluetooth state is set on Robolectric's shadow adapter before the search
 * screen is launched.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;

import erp.PcHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs: the network check, the PC print helper and the Bluetooth scale. */
public class DevicesTest extends AppTestBase {

    @Test
    public void networkCheckPingsTheServerAddress() {
        logIn();
        LocalSettingActivity local = launch(LocalSettingActivity.class);
        click(local, R.id.ll_network_check);
        NetWorkCheckActivity check = started(local, NetWorkCheckActivity.class);
        // The tip names the host that the check pings, which at this point is the loopback
        // address.
        assertEquals("Ping 127.0.0.1", text(check, R.id.pingTip));
        RecyclerView rows = check.findViewById(R.id.recyclerView);
        // Ping results arrive asynchronously, so the rows are polled for rather than read right
        // after launch.
        waitFor(() -> rows.getChildCount() > 0);
        String line = text(rows.getChildAt(0), R.id.pingResultText);
        assertTrue(line, line.contains("127.0.0.1"));

        // a server address that names no host
        PreferenceUtils.setPrefString(context, "address", "http://nohost.invalid/cloud/pda");
        // A fresh check screen is launched so it uses the changed address. The .invalid top-level
        // domain is reserved and never resolves, so the first row shows the timeout message.
        NetWorkCheckActivity wrong = launch(NetWorkCheckActivity.class);
        RecyclerView wrongRows = wrong.findViewById(R.id.recyclerView);
        waitFor(() -> wrongRows.getChildCount() > 0);
        assertEquals("连接超时", text(wrongRows.getChildAt(0), R.id.pingResultText));
    }

    @Test
    public void connectPcListsConnectsAndDeletesPrintServices() throws Exception {
        logIn();
        PcHelper helper = pcHelper();
        JSONArray printers = erp.data().getJSONArray("printers");
        // Points the first printer's stored port at the running helper, so connecting to it can
        // succeed.
        printers.getJSONObject(0).put("srvport", String.valueOf(helper.port()));
        // the other PC's helper is not running
        try (ServerSocket closed = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port, and the socket closes when the try block
            // ends. That leaves the second printer on a port where nothing listens.
            printers.getJSONObject(1).put("srvport", String.valueOf(closed.getLocalPort()));
        }
        SystemSettingActivity settings = launch(SystemSettingActivity.class);
        click(settings, R.id.ll_connect_pc);
        ConnectPcActivity screen = started(settings, ConnectPcActivity.class);
        ListView list = screen.findViewById(R.id.lv_pc);
        // Tapping the connect row loads the two printers and, as the next assertion shows, turns
        // on automatic reconnection.
        click(screen, R.id.ll_pc_connect);
        waitFor(() -> adapter(list).getCount() == 2);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "pc_auto_connect", false));

        // The dead port is tried first, so the failure path is checked while nothing is stored
        // yet: a failed connection leaves pc_ip empty.
        row(list, 1).findViewById(R.id.ll_connect_pc).performClick();
        waitForToast("连接失败");
        assertEquals("", PreferenceUtils.getPrefString(context, "pc_ip", ""));

        row(list, 0).findViewById(R.id.ll_connect_pc).performClick();
        waitForToast("连接成功");
        // the helper takes the connection on its own thread, which may come after the app's toast
        waitFor(() -> helper.connections() > 0);
        // Exactly one connection shows that the app opened a single socket to the helper.
        assertEquals(1, helper.connections());
        assertEquals("127.0.0.1", PreferenceUtils.getPrefString(context, "pc_ip", ""));
        assertEquals(helper.port(), PreferenceUtils.getPrefInt(context, "pc_port", 0));
        assertEquals("已连接", text(row(list, 0), R.id.tv_connect_status));
        // the system settings show the connected PC
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(settings).receiveResult(new Intent(settings, ConnectPcActivity.class),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("打包台电脑", text(settings, R.id.tv_pc_name));

        // Tapping the slide area of the second row and confirming deletes that print service from
        // the fake server, leaving only the first PC.
        row(list, 1).findViewById(R.id.ll_slide).performClick();
        confirm();
        waitFor(() -> adapter(list).getCount() == 1);
        assertEquals(1, printers.size());
        assertEquals("打包台电脑", printers.getJSONObject(0).getString("srvname"));
    }

    @Test
    public void connectPcReconnectsToTheSavedPc() throws Exception {
        logIn();
        PcHelper helper = pcHelper();
        // stored by an earlier connection
        PreferenceUtils.setPrefBoolean(context, "pc_auto_connect", true);
        PreferenceUtils.setPrefString(context, "pc_ip", "127.0.0.1");
        PreferenceUtils.setPrefInt(context, "pc_port", helper.port());
        launch(ConnectPcActivity.class);
        waitForToast("连接成功");
        waitFor(() -> helper.connections() > 0);
        assertEquals(1, helper.connections());
        // The connection is kept in the static Util.socketClient, so it stays open after the
        // screen code has returned.
        assertTrue(Util.socketClient.isConnected());
    }

    @Test
    public void searchDeviceChoosesTheScale() {
        logIn();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // Two paired devices, the scale and a printer, are present before the screen starts.
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(
                device("JD-Scale", "00:11:22:33:44:55"), device("Printer-A", "00:11:22:33:44:66"))));
        SearchDeviceActivity screen = launch(SearchDeviceActivity.class);
        ListView list = screen.findViewById(R.id.devicelist);
        click(screen, R.id.start_seach);
        // the search finds a device that is not paired
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("FAYA-100", "00:11:22:33:44:77")));
        // Idling the main looper runs the broadcast receiver before the list is read.
        shadowOf(getMainLooper()).idle();
        // Three rows: the two paired devices plus the one the search found, which is added last.
        assertEquals(3, list.getCount());
        assertTrue(String.valueOf(list.getItemAtPosition(2)).startsWith("FAYA-100"));

        // The paired devices come from a HashSet, whose order is not fixed, so the scale's row
        // index is looked up rather than assumed.
        int scale = String.valueOf(list.getItemAtPosition(0)).startsWith("JD-Scale") ? 0 : 1;
        list.performItemClick(null, scale, scale);
        // Confirming stores the scale's address. The test also expects cJ_flag to be 3 and the
        // screen to finish.
        confirm();
        assertEquals("00:11:22:33:44:55", PreferenceUtils.getPrefString(context, "BlueToothAddress", ""));
        assertEquals(3, PreferenceUtils.getPrefInt(context, "cJ_flag", 0));
        waitFor(screen::isFinishing);
    }

    @Test
    public void searchDeviceWithNoPairedDevice() {
        logIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SearchDeviceActivity screen = launch(SearchDeviceActivity.class);
        click(screen, R.id.start_seach);
        // With no paired device, the search only shows a toast and the list stays empty.
        assertEquals("没有可配对的蓝牙设备", toast());
        ListView list = screen.findViewById(R.id.devicelist);
        // An item click at position 0 on the empty list still reaches the confirm dialog, which
        // reports an address mismatch and stores no address.
        list.performItemClick(null, 0, 0);
        confirm();
        assertEquals("蓝牙地址不匹配", toast());
        assertEquals("", PreferenceUtils.getPrefString(context, "BlueToothAddress", ""));
    }

    @Test
    public void searchDeviceWithoutBluetooth() {
        logIn();
        // With Bluetooth reported as unsupported, the screen shows an alert on launch, and the
        // search button afterwards adds no rows.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SearchDeviceActivity screen = launch(SearchDeviceActivity.class);
        assertEquals("你的设备不支持蓝牙,请改变装置",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        click(screen, R.id.start_seach);
        assertEquals(0, ((ListView) screen.findViewById(R.id.devicelist)).getCount());
    }

    /**
     * Builds a shadow device at the given address and sets its name, because the search list rows
     * begin with the device name.
     */
    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }
}
