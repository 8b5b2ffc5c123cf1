package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.util.BluetoothMsg;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.OnClickUtils;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.elsatix.canblue.service.CANBlueAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import erp.ErpServer;
import erp.PcHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests: a fresh ERP stand-in per test with the app's "address"
 * setting pointing at it (kept while download/PDAURL_BATE.txt exists in external storage), media
 * players Robolectric can create, the stored state of a logged-in user behind device activation,
 * and helpers to launch, wait for the stand-in's answers, scan, type, click and answer dialogs.
 * <p>
 * The app's HTTP client runs its requests on a pool that counts them, so that a wait can last
 * until every answer has come and been handled (settle). The app keeps state in static fields that
 * outlive a Robolectric test (the clock starts again at each test, the fields don't): each test
 * starts with them as a fresh process has them, and ends with the app's requests answered and its
 * connections closed, so that nothing of one test runs in the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ErpServer erp;
    protected Context context;
    private final List<PcHelper> pcHelpers = new ArrayList<>();
    /** The socket of the light-tag cart the test connected, or null. */
    protected BluetoothSocket cartSocket;
    /** The app's requests sent and not yet answered (an answer is posted to the main looper first). */
    private final AtomicInteger requests = new AtomicInteger();
    private final ThreadPoolExecutor requestPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<>()) {
        @Override
        public void execute(Runnable request) {
            requests.incrementAndGet();
            try {
                super.execute(() -> {
                    try {
                        request.run();
                    } finally {
                        requests.decrementAndGet();
                    }
                });
            } catch (RuntimeException e) {
                requests.decrementAndGet();
                throw e;
            }
        }
    };

    @Before
    public void startErp() throws Exception {
        setStatic(OnClickUtils.class, "lastClickTime", 0L);
        setStatic(Util.class, "lastClickTime", 0L);
        setStatic(LoginOutUtil.class, "relogging", false);
        ((List<?>) getStatic(LoginOutUtil.class, "pendingHandlers")).clear();
        ((List<?>) getStatic(LoginOutUtil.class, "pendingCodes")).clear();
        setStatic(CANBlueAPI.class, "instance", null);
        BluetoothMsg.BlueToothAddress = null;
        WavePickingActivity.waveFlag = false;
        WaveSinglePickingActivity.waveFlag = false;
        SortingActivity.waveFlag = false;
        NewHPSendSureActivity.postFlag = false;
        RestClient.client.setThreadPool(requestPool);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        erp = ErpServer.start(0);
        context = RuntimeEnvironment.getApplication();
        File download = new File(Environment.getExternalStorageDirectory(), "download");
        download.mkdirs();
        new File(download, "PDAURL_BATE.txt").createNewFile();
        PreferenceUtils.setPrefString(context, "address", erp.url());
    }

    @After
    public void stopErp() throws Exception {
        try {
            // answers still on their way are handled here, not in the next test
            settle();
            if (cartSocket != null) {
                until(this::cartAnswered);
            }
        } finally {
            requestPool.shutdown();
            CANBlueAPI.stopApi();
            BluetoothUtil.getInstance().clear();
            if (Util.socketClient != null) {
                // closed quietly: the app's reader thread tells no screen (of the next test)
                Method close = Util.SocketClient.class.getDeclaredMethod("close", boolean.class);
                close.setAccessible(true);
                close.invoke(Util.socketClient, true);
                Util.socketClient = null;
            }
            Util.connectFlag = false;
            for (PcHelper helper : pcHelpers) {
                helper.stop();
            }
            erp.stop();
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The data's first user, in the first of their warehouses. */
    protected void logIn() {
        JSONObject user = erp.data().getJSONArray("users").getJSONObject(0);
        logIn(user.getString("login_name"), user.getJSONArray("warehouses").getIntValue(0));
    }

    /**
     * Stores what the app stores after the member was set (SettingActivity) and the device
     * activated (LoginActivity.activeDevice): the state a login screen starts from.
     */
    protected void activate() {
        JSONObject member = erp.data().getJSONObject("member");
        PreferenceUtils.setPrefString(context, "acctocken", member.getString("acctocken"));
        PreferenceUtils.setPrefString(context, "name", member.getString("name"));
        PreferenceUtils.setPrefString(context, "code", member.getString("code"));
        PreferenceUtils.setPrefBoolean(context, "active", true);
        PreferenceUtils.setPrefString(context, "IMEI", DeviceUtil.getSerialNo());
    }

    /**
     * activate(), then what the app stores after the user logged in (LoginActivity.login, with a
     * session the stand-in knows) and chose the warehouse (WarehouseSelectActivity).
     */
    protected void logIn(String loginName, int warehouseId) {
        activate();
        JSONObject data = erp.data();
        JSONObject user = ErpServer.find(data.getJSONArray("users"), "login_name", loginName);
        JSONObject warehouse = ErpServer.find(data.getJSONArray("warehouses"), "warehouse_id", warehouseId);
        PreferenceUtils.setPrefBoolean(context, "changeName", false);
        PreferenceUtils.setPrefString(context, "loginname", loginName);
        PreferenceUtils.setPrefString(context, "password", user.getString("password"));
        PreferenceUtils.setPrefString(context, "sessionkey", ErpServer.openSession(data, loginName));
        PreferenceUtils.setPrefInt(context, "updatefalg", Util.getVersion(context));
        PreferenceUtils.setPrefInt(context, "warehouseid", warehouseId);
        PreferenceUtils.setPrefString(context, "warehousename", warehouse.getString("warehouse_name"));
        PreferenceUtils.setPrefBoolean(context, "Precise_open", "1".equals(warehouse.getString("bforcepositionstock")));
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent());
    }

    /** The screen started with its caller's intent (its extras). */
    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The screen that from starts next (once the stand-in's answer let it), launched with its intent. */
    protected <T extends Activity> T started(Activity from, Class<T> screen) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Hands the result the finished screen set back to the screen that started it with that intent. */
    protected void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done holds (the stand-in's answers arrive on it), then until the
     * app is at rest (settle), or fails after 30 s: the next step finds no answer still to come.
     */
    protected void waitFor(BooleanSupplier done) {
        // under the stand-in's lock: a condition may read its data while a request writes it
        until(() -> {
            synchronized (erp.data()) {
                return done.getAsBoolean();
            }
        });
        settle();
    }

    /** Runs the main looper until every request of the app is answered and its answer handled. */
    protected void settle() {
        shadowOf(getMainLooper()).idle();
        // in this order: a request posts its answer before it ends, a parsing thread before it ends
        until(() -> requests.get() == 0 && !parsing() && shadowOf(getMainLooper()).isIdle());
    }

    /**
     * Whether an answer is still between the HTTP library's threads: its JSON handler parses each
     * answer on a thread of its own before it posts it to the main looper.
     */
    private static boolean parsing() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            ThreadGroup group = thread.getKey().getThreadGroup();
            if (group == null || "system".equals(group.getName())) {
                continue;
            }
            if (thread.getValue().length == 0 && thread.getKey().getState() == Thread.State.RUNNABLE) {
                return true; // started, not yet running
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.loopj.android.http.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Whether the light-tag cart on cartSocket has answered all the app sent it and the app has
     * handled the answers. Looked at along the way the bytes go, the app's output, the cart's
     * reader, the app's input, the app's reader, the main looper, so that bytes moving on meanwhile
     * are seen further on; a reader waiting in its read is done with what it read before.
     */
    protected boolean cartAnswered() {
        try {
            return shadowOf(cartSocket).getOutputStreamSink().available() == 0 && readersWait("light-tag-cart")
                    && cartSocket.getInputStream().available() == 0
                    && readersWait("com.elsatix.canblue.service.BlueService$ConnectedThread")
                    && shadowOf(getMainLooper()).isIdle();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether each thread named reader, or running a class named reader, waits in a pipe's read. */
    private static boolean readersWait(String reader) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean found = reader.equals(thread.getKey().getName());
            boolean reading = false;
            for (StackTraceElement frame : thread.getValue()) {
                found |= reader.equals(frame.getClassName());
                reading |= "java.io.PipedInputStream".equals(frame.getClassName()) && "read".equals(frame.getMethodName());
            }
            if (found && !(reading && thread.getKey().getState() == Thread.State.TIMED_WAITING)) {
                return false;
            }
        }
        return true;
    }

    protected void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    protected void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * What the scanner does: types the code into the field and ends it with its Enter; then waits
     * until the app has handled the answers to what the scan asked (a worker scans on once the
     * screen has answered).
     */
    protected void scan(TextView field, String code) {
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    protected void scan(Activity screen, int id, String code) {
        scan((TextView) screen.findViewById(id), code);
    }

    /** Leaves the screen by the back key. */
    protected static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    /** The message of the alert dialog shown last, or null. */
    protected static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps the positive button of the alert dialog shown last. */
    protected static void confirm() {
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the question on screen whose message (or title) holds part. */
    protected AlertDialog question(String part) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                        && (String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(part)
                        || String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains(part))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the question that holds part and answers it with the button. */
    protected void answer(String part, int button) {
        question(part).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The dialog on screen shown last that holds the view id, or null. */
    protected static Dialog showing(int id) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            found = d.isShowing() && d.findViewById(id) != null ? d : found;
        }
        return found;
    }

    /** The dialog shown last that holds the view id, once it shows (the stand-in may answer first). */
    protected Dialog dialogWith(int id) {
        waitFor(() -> showing(id) != null);
        return showing(id);
    }

    protected <V extends View> V inDialog(int id) {
        return dialogWith(id).findViewById(id);
    }

    /** Types count into the quantity dialog on screen and confirms it. */
    protected void enterCount(String count) {
        Dialog dialog = dialogWith(R.id.et_count);
        type(dialog, R.id.et_count, count);
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the row at position of the list in the dialog on screen that holds it. */
    protected void pickInDialog(int listId, int position) {
        tap(inDialog(listId), position);
    }

    /** The content of the popup window shown last (an empty view while none was shown). */
    protected static View popup() {
        PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return latest == null ? new View(RuntimeEnvironment.getApplication()) : latest.getContentView();
    }

    /** Taps the row at position of the drop-down list shown last, once it shows. */
    protected void pickInPopup(int position) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing()
                && popup().findViewById(R.id.listview) != null);
        tap(popup().findViewById(R.id.listview), position);
    }

    /** Taps an entry of the screen's title menu (its popup). */
    protected static void menu(Activity screen, int entry) {
        screen.findViewById(R.id.top_btn_right).performClick();
        shadowOf(getMainLooper()).idle();
        popup().findViewById(entry).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The list's own adapter (without the header and footer of an XListView). */
    protected static ListAdapter adapter(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    protected static ListAdapter adapter(Activity screen, int id) {
        return adapter((ListView) screen.findViewById(id));
    }

    /** Row i of the list's items as its adapter draws it (a list lays out only the rows that fit). */
    protected static View row(ListView list, int i) {
        return adapter(list).getView(i, null, list);
    }

    /** Taps the list at position (as the list counts, headers first) with the row's view. */
    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** Lays out a RecyclerView so that its rows exist and can be tapped. */
    protected static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /** The goods' count at the position in the stand-in's data (0 without a row). */
    protected double stock(String goodsId, String positionId) {
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            if (row.getString("goods_id").equals(goodsId) && row.getString("position_id").equals(positionId)) {
                return row.getDoubleValue("count");
            }
        }
        return 0;
    }

    protected JSONObject goods(String goodsId) {
        return ErpServer.find(erp.data().getJSONArray("goods"), "goods_id", goodsId);
    }

    protected JSONObject trade(String tradeNo) {
        return ErpServer.find(erp.data().getJSONArray("trades"), "trade_no", tradeNo);
    }

    /** A PC print helper on a free port, stopped after the test. */
    protected PcHelper pcHelper() throws IOException {
        PcHelper helper = new PcHelper(0);
        pcHelpers.add(helper);
        return helper;
    }

    /** A PC print helper the app is connected to, as ConnectPcActivity leaves it. */
    protected PcHelper connectedPcHelper() throws IOException {
        PcHelper helper = pcHelper();
        Util.getInstance().client("127.0.0.1", helper.port());
        waitFor(() -> Util.socketClient != null && Util.socketClient.isConnected());
        return helper;
    }
}
