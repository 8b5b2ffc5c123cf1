/*
 * Drives the program's opening screens under Robolectric, from the launcher's member setting
 * through device check, login and warehouse choice to the main screen, its sub-menus and the
 * full-function screen. After each step the tests check toasts, stored preferences and the records
 * in erp.data(), the data the ERP server answers from. Screens are opened and clicked through the
 * inherited helpers. The private helpers here pair each menu tile's label with the class of the
 * screen its click starts. Each started intent is read once and then consumed, so each click has
 * to be read before the next one.
 */
package com.df.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the menus: the member setting, the device check, login, the warehouse
 * choice, the main screens and their sub-menus, each run from the program's own start against the
 * ERP stand-in.
 */
public class StartTest extends AppTestBase {

    /** The program starts at the launcher the manifest names: the member setting. */
    @Test
    public void memberSettingStoresTheTokenAndOpensLogin() {
        // The launch intent is resolved from the manifest's launcher entry, so this check proves
        // the program starts at the member setting and not at login.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SettingActivity.class.getName(), start.getComponent().getClassName());
        SettingActivity setting = launch(SettingActivity.class, start);
        click(setting, R.id.btn_save);
        // Saving checks the name first and then the code, each with its own toast, and only a
        // filled form reaches the server.
        assertEquals("请输入管家会员名", toast());
        type(setting, R.id.et_name, "yuncang");
        click(setting, R.id.btn_save);
        assertEquals("请输入会员验证码", toast());
        type(setting, R.id.et_code, "1234");
        click(setting, R.id.btn_save);
        // The refusal comes back from the server, so the test waits for it; the token preference
        // stays at pref's default "", meaning nothing was stored.
        waitForToast("会员名或验证码错误");
        assertEquals("", pref("acctocken"));

        type(setting, R.id.et_code, "6688");
        click(setting, R.id.btn_save);
        waitFor(setting::isFinishing);
        // The stored token has to equal the member record's token in the server data, which shows
        // that it was taken from the server's answer.
        assertEquals(erp.data().getJSONObject("member").getString("acctocken"), pref("acctocken"));
        assertEquals("yuncang", pref("name"));
        started(setting, LoginActivity.class);
    }

    /** Without the test-address file the member name, code and token go to the official address over TLS. */
    @Test
    public void withoutTheTestAddressFileTheMemberSettingUsesHttps() {
        // With the test-address file gone from external storage, the address the setting stores is
        // only checked for its scheme.
        new File(Environment.getExternalStorageDirectory(), "download/PDAURL_BATE.txt").delete();
        launch(SettingActivity.class);
        assertTrue(pref("address").startsWith("https://"));
    }

    @Test
    public void theLoginScreenOpensTheMemberSettingWhichReturnsToIt() {
        // After activation the setting screen shows the stored member name, as the check at 83
        // relies on.
        activate();
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.iv_setting);
        SettingActivity setting = started(login, SettingActivity.class);
        // Opened from login, the setting shows its back button, and saving finishes it with
        // RESULT_OK and starts nothing, so control returns to the login already open.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.top_btn_left).getVisibility());
        assertEquals("yuncang", ((TextView) setting.findViewById(R.id.et_name)).getText().toString());
        click(setting, R.id.btn_save);
        waitFor(setting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void aRefusedMemberCodeKeepsTheStoredTokenAndLocalRows() {
        activate();
        // A local LitePal row is saved before the refused code, so its survival at 103 shows that
        // a refusal clears no local data.
        SingleGoods row = new SingleGoods();
        row.setSingle_no("PH0001");
        row.save();
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.iv_setting);
        SettingActivity setting = started(login, SettingActivity.class);
        type(setting, R.id.et_code, "1234");
        click(setting, R.id.btn_save);
        waitForToast("会员名或验证码错误");
        assertEquals(erp.data().getJSONObject("member").getString("acctocken"), pref("acctocken"));
        assertEquals(1, DataSupport.where("single_no = ?", "PH0001").find(SingleGoods.class).size());
    }

    @Test
    public void deviceCheckIsRefusedAndLoginAsksForActivationWhichIsRefused() {
        activate();
        SettingActivity setting = launch(SettingActivity.class);
        // With an active member, the member setting goes straight on to the device check.
        TestDeviceActivity check = started(setting, TestDeviceActivity.class);
        // The check starts login only after the server has answered, so the test waits for a
        // started intent before reading the toast.
        waitFor(() -> shadowOf(check).peekNextStartedActivity() != null);
        assertEquals("设备验证失败，请重新激活！", toast());
        // The preference is read with a default of true, so false means the refusal stored active
        // = false.
        assertFalse(PreferenceUtils.getPrefBoolean(context, "active", true));

        LoginActivity login = started(check, LoginActivity.class);
        // Because active is now false, login shows the activation link.
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_active).getVisibility());
        type(login, R.id.username, "admin");
        type(login, R.id.password, "pda123");
        // Tapping the protocol text accepts the user agreement; without it login stops at the
        // toast checked at 141.
        click(login, R.id.protocolText);
        click(login, R.id.btn_login);
        // The activation button belongs to the dialog that the login click opened, so the test
        // takes it from the latest dialog.
        View activate = ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.btn_active);
        activate.performClick();
        // String.valueOf turns a not-yet-shown toast (null) into "null", so the prefix check
        // cannot throw while the test waits.
        waitFor(() -> String.valueOf(toast()).startsWith("设备未授权"));
        assertFalse(PreferenceUtils.getPrefBoolean(context, "active", true));
        // No session key was stored and no screen was started, so the refused activation leaves
        // the user on login.
        assertEquals("", pref("sessionkey"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginChecksItsFieldsThenOpensTheWarehouseChoiceOrTheMainScreen() {
        activate();
        LoginActivity login = launch(LoginActivity.class);
        assertEquals(View.GONE, login.findViewById(R.id.tv_active).getVisibility());
        // The field checks run in order, each stopping the login: an empty name sets an error on
        // its field, an empty password toasts, and an unticked agreement toasts; only then does
        // the wrong password reach the server.
        click(login, R.id.btn_login);
        assertNotNull(((EditText) login.findViewById(R.id.username)).getError());
        type(login, R.id.username, "admin");
        click(login, R.id.btn_login);
        assertEquals("请输入密码！", toast());
        type(login, R.id.password, "pda12");
        click(login, R.id.btn_login);
        assertEquals("请先同意用户协议！", toast());
        click(login, R.id.protocolText);
        click(login, R.id.btn_login);
        waitForToast("用户名或密码错误");
        // Ticking the remember box keeps the name, which is why the next login screen shows
        // "admin" at 155.
        click(login, R.id.cb_remeber);

        type(login, R.id.password, "pda123");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        // The stored session key is a key of the server's sessions object, and its value is the
        // user it belongs to.
        assertEquals("admin", erp.data().getJSONObject("sessions").getString(pref("sessionkey")));
        started(login, WarehouseSelectActivity.class);

        // a user of one warehouse goes straight to the main screen, in that warehouse
        LoginActivity again = launch(LoginActivity.class);
        assertEquals("admin", ((TextView) again.findViewById(R.id.username)).getText().toString());
        type(again, R.id.username, "cang1");
        type(again, R.id.password, "pda123");
        click(again, R.id.btn_login);
        waitFor(again::isFinishing);
        // getPrefInt's default 0 tells "nothing stored" apart from the warehouse id 1 that the
        // single-warehouse login stores.
        assertEquals(1, PreferenceUtils.getPrefInt(context, "warehouseid", 0));
        assertEquals("主仓库", pref("warehousename"));
        started(again, MainActivity.class);

        // a user of no warehouse is left to choose one, and has none to choose
        LoginActivity third = launch(LoginActivity.class);
        type(third, R.id.username, "cang0");
        type(third, R.id.password, "pda123");
        click(third, R.id.btn_login);
        waitFor(third::isFinishing);
        WarehouseSelectActivity select = started(third, WarehouseSelectActivity.class);
        // settle lets the empty warehouse list arrive before confirm is tapped.
        settle();
        click(select, R.id.btn_confirm);
        // Confirming with no warehouse only toasts, so the screen stays open.
        assertEquals(context.getString(R.string.please_select_warehouse), toast());
        assertFalse(select.isFinishing());
    }

    @Test
    public void warehouseChoiceStoresTheChosenWarehouseAndItsPositionSwitch() {
        logIn();
        WarehouseSelectActivity select = launch(WarehouseSelectActivity.class);
        TextView shown = select.findViewById(R.id.tv_warehouse);
        // The name is filled in once the warehouse list has arrived, with 主仓库 as the first entry.
        waitFor(() -> "主仓库".equals(shown.getText().toString()));

        click(select, R.id.ll_warehouse);
        PopupWindow popup = shadowOf(select.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.et_search)).setText("二号");
        ListView list = popup.getContentView().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("二号仓", shown.getText().toString());

        click(select, R.id.btn_confirm);
        waitFor(select::isFinishing);
        assertEquals(2, PreferenceUtils.getPrefInt(context, "warehouseid", 0));
        assertEquals("二号仓", pref("warehousename"));
        // Read with a default of false, true shows that warehouse 2's position switch was stored
        // along with its id and name.
        assertTrue(PreferenceUtils.getPrefBoolean(context, "Precise_open", false));
        started(select, MainActivity.class);
    }

    @Test
    public void endedSessionLogsInAgainAndTheWarehouseListIsFetchedAgain() {
        logIn();
        // Clearing the server's sessions makes the stored key unknown; the list still arrives, and
        // the new key maps to admin, so the screen logged in again and repeated its request.
        erp.data().getJSONObject("sessions").clear();
        WarehouseSelectActivity select = launch(WarehouseSelectActivity.class);
        TextView shown = select.findViewById(R.id.tv_warehouse);
        waitFor(() -> "主仓库".equals(shown.getText().toString()));
        assertEquals("admin", erp.data().getJSONObject("sessions").getString(pref("sessionkey")));
    }

    /** The main screen's icons open the sub-menus, and every entry of every menu its screen. */
    @Test
    public void everyMenuEntryOpensTheScreenItsLabelNames() {
        logIn();
        // A server edition one above the app's own version makes the main screen show the
        // new-version marker that 219 waits for.
        erp.data().getJSONObject("version").put("edition", Util.getVersion(context) + 1);
        erp.data().getJSONObject("version").put("url", erp.url() + "/pda.apk");
        // The first key value is set to "1,13" and must come back as the barcode_sub_rule
        // preference.
        erp.data().getJSONArray("keyvalues").getJSONObject(0).put("value", "1,13");
        MainActivity main = launch(MainActivity.class);
        // The labels and the barcode rule are stored only after the server has answered, so the
        // test waits for both before clicking.
        waitFor(() -> !pref("lable_list").isEmpty() && !pref("barcode_sub_rule").isEmpty());
        waitFor(() -> main.findViewById(R.id.tv_version_new).getVisibility() == View.VISIBLE);
        assertEquals("1,13", pref("barcode_sub_rule"));
        assertEquals(-1, PreferenceUtils.getPrefInt(context, "PDACount", 0));
        Map<String, String> opened = new LinkedHashMap<>();
        // icons and menus are parallel arrays: icon i must start menu class i, so both need the
        // same length and order.
        int[] icons = {R.id.ll_query, R.id.ll_instock, R.id.ll_stock_control, R.id.ll_outstock,
                R.id.ll_post_Goods, R.id.ll_wave_manager};
        Class<?>[] menus = {SynthesizeQueryActivity.class, InStockActivity.class, InventoryActivity.class,
                PickTaskActivity.class, InPostHWActivity.class, StockManageActivity.class};
        for (int i = 0; i < icons.length; i++) {
            click(main, icons[i]);
            Activity menu = started(main, menus[i].asSubclass(Activity.class));
            // putAll merges every menu's labels into one map, so 返回, present in each menu, counts
            // once, giving 47 as 46 modules plus 返回.
            opened.putAll(walkGrid(menu));
            // walkGrid also clicks the 返回 tile, which finishes the menu.
            assertTrue(menu.isFinishing()); // its 返回 entry
        }
        assertEquals(47, opened.size()); // 46 modules and 返回
        assertEquals(HPQueryActivity.class.getName(), opened.get("查看货品"));
        assertEquals(InstockExamineActivity.class.getName(), opened.get("到库验货"));
        assertEquals(InventoryHPActivity.class.getName(), opened.get("直接盘点"));
        assertEquals(StockoutCheckActivity.class.getName(), opened.get("出库验货"));
        assertEquals(HWAllotActivity.class.getName(), opened.get("货位调拨"));
        click(main, R.id.iv_setting);
        started(main, SystemSettingActivity.class);

        click(main, R.id.iv_all);
        FullFunctionActivity full = started(main, FullFunctionActivity.class);
        List<View> tiles = fullTiles(full);
        // Each full-function tile must start the same screen as the sub-menu entry with the same
        // label; the label is passed as the failure message.
        for (View tile : tiles) {
            tile.findViewById(R.id.ll_item_module).performClick();
            assertEquals(label(tile), opened.get(label(tile)), nextScreen(full));
        }
        // 46 tiles equal the module count of the sub-menus without 返回.
        assertEquals(46, tiles.size());
        click(full, R.id.iv_all);
        started(full, MainActivity.class);
        assertTrue(full.isFinishing());
    }

    @Test
    public void aRestrictedUserSeesOnlyThePermittedModules() {
        logIn("cang1", 1);
        // Two modules are marked as used before the main screen opens, and the full-function list
        // checked at 278 starts with 采购入库.
        Util.setModuleUseNum("货位盘点");
        Util.setModuleUseNum("采购入库");
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> !pref("lable_list").isEmpty());
        click(main, R.id.ll_instock);
        Map<String, String> opened = walkGrid(started(main, InStockActivity.class));
        // LinkedHashMap keeps click order, so the key string shows the grid's order: two permitted
        // modules and then 返回.
        assertEquals("[到库验货, 采购入库, 返回]", opened.keySet().toString());

        click(main, R.id.ll_stock_control);
        InventoryActivity inventory = started(main, InventoryActivity.class);
        // A menu with none of its modules permitted toasts and finishes itself.
        assertEquals("您没有当前模块的权限", toast());
        assertTrue(inventory.isFinishing());

        click(main, R.id.iv_all);
        FullFunctionActivity full = started(main, FullFunctionActivity.class);
        StringBuilder shown = new StringBuilder();
        for (View tile : fullTiles(full)) {
            shown.append(label(tile)).append(' ');
        }
        // the recent modules first, the permitted ones alone
        assertEquals("采购入库 查看货品 查看货位 到库验货 采购入库 按单拣货 配货汇总 出库验货 发货确认 ", shown.toString());
    }

    @Test
    public void aPrecisePositionWarehouseCountsByPositionAndAddsShelving() {
        // Warehouse 2 is the one whose position switch is stored on at 196.
        logIn("admin", 2);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> !pref("lable_list").isEmpty());
        click(main, R.id.ll_stock_control);
        Map<String, String> inventory = walkGrid(started(main, InventoryActivity.class));
        // Under that switch the same two labels open position-based count screens, and the
        // stock-in menu gains the shelving entries.
        assertEquals(InventoryHWActivity.class.getName(), inventory.get("直接盘点"));
        assertEquals(InventoryHWListActivity.class.getName(), inventory.get("货位盘点"));
        click(main, R.id.ll_instock);
        Map<String, String> instock = walkGrid(started(main, InStockActivity.class));
        assertEquals(TransferPutShelvesActivity.class.getName(), instock.get("上架"));
        assertEquals(FastUpShelvesActivity.class.getName(), instock.get("便捷上架"));
    }

    /** Clicks each tile of a menu's grid: its label -> the screen it started (返回 closes the menu). */
    private Map<String, String> walkGrid(Activity menu) {
        GridView grid = menu.findViewById(R.id.gv_gridview);
        ListAdapter adapter = grid.getAdapter();
        Map<String, String> opened = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView builds a fresh tile for each position, so its label
            // can be read without the grid being laid out.
            View tile = adapter.getView(i, null, grid);
            String label = label(tile);
            // The grid's item listener gets the built tile, with its position used as both
            // position and id.
            grid.performItemClick(tile, i, i);
            // Idling the main looper runs the work the click posted before the started screen is
            // read.
            shadowOf(getMainLooper()).idle();
            // 返回 finishes the menu and starts no screen, so nextScreen would wait in vain; that
            // label is recorded with null.
            opened.put(label, label.equals("返回") ? null : nextScreen(menu));
        }
        return opened;
    }

    /** The tiles of the full-function screen's groups, once the permission answer built them. */
    private List<View> fullTiles(FullFunctionActivity full) {
        ListView groups = full.findViewById(R.id.listview);
        // The group list gets its adapter only after the permission answer, so the test waits
        // before it calls getAdapter.
        waitFor(() -> groups.getAdapter() != null);
        List<View> tiles = new ArrayList<>();
        for (int g = 0; g < groups.getAdapter().getCount(); g++) {
            // Each group row holds its own gv_all grid, so tiles are gathered group by group, in
            // list order.
            GridView grid = groups.getAdapter().getView(g, null, groups).findViewById(R.id.gv_all);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                tiles.add(grid.getAdapter().getView(i, null, grid));
            }
        }
        return tiles;
    }

    /** The screen that from starts next (some menus ask the stand-in first). */
    private String nextScreen(Activity from) {
        // Peeking does not consume the intent, so the test can wait for screens that start only
        // after a server reply.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the next call sees the following start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    private static String label(View tile) {
        return ((TextView) tile.findViewById(R.id.tv_name)).getText().toString();
    }

    private String pref(String key) {
        // Missing keys come back as "", so an empty result means the value has not been stored
        // yet.
        return PreferenceUtils.getPrefString(context, key, "");
    }
}
