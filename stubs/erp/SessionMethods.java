package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.stream.Collectors;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.ErpServer.user;

/**
 * ERP stand-in, the start screens' methods: the member's token, device activation (always
 * refused: it is a licence check), login and sessions, the user's warehouses, the PDA system
 * settings, the latest version, the user's module permissions and the warehouse's precise
 * position stock switch.
 */
public class SessionMethods {

    public static void register(ErpServer s) {
        // member name (username) + verification code (allowcode) -> the member's acctocken
        s.registerOpen("wdgj.pda.tocken.query", (f, data) -> {
            JSONObject member = data.getJSONObject("member");
            if (!member.getString("name").equals(f.get("username"))
                    || !member.getString("code").equals(f.get("allowcode"))) {
                return error(1, "会员名或验证码错误");
            }
            return ok(member.getString("acctocken"));
        });
        s.registerOpen("wdgj.pda.allow.login", (f, data) -> error(1, "设备未授权: " + f.get("allowcode")));
        // member name + acctocken, login_name + password digest -> a new session key in error_info
        s.registerOpen("wdgj.pda.user.login", (f, data) -> {
            JSONObject member = data.getJSONObject("member");
            if (!member.getString("name").equals(f.get("username"))
                    || !member.getString("acctocken").equals(f.get("acctocken"))) {
                return error(1, "会员信息无效，请重新设置会员");
            }
            JSONObject user = find(data.getJSONArray("users"), "login_name", f.get("login_name"));
            if (user == null || !user.getString("password").equals(f.get("password"))) {
                return error(1, "用户名或密码错误");
            }
            return ok(ErpServer.openSession(data, user.getString("login_name")));
        });
        s.register("wdgj.erp.warehouse.detail", (f, data) -> {
            JSONArray list = new JSONArray();
            for (Object id : user(f, data).getJSONArray("warehouses")) {
                JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", id);
                JSONObject row = new JSONObject(true);
                row.put("warehouse_id", w.getIntValue("warehouse_id"));
                row.put("warehouse_name", w.getString("warehouse_name"));
                list.add(row);
            }
            JSONObject answer = ok("");
            // none is an empty text: the screens test the field with TextUtils.isEmpty
            answer.put("warehouse_details", list.isEmpty() ? "" : list);
            return answer;
        });
        s.register("wdgj.com.getsysconfig", (f, data) -> {
            JSONObject answer = ok("");
            answer.put("datalist", data.getJSONArray("sysconfig"));
            return answer;
        });
        // the app's edition -> the download address when the data holds a later one, else empty;
        // without an edition (the about screen) -> the latest one's address
        s.register("wdgj.pda.version.get", (f, data) -> {
            JSONObject version = data.getJSONObject("version");
            String edition = f.containsKey("edition") ? f.get("edition") : f.get("Edition");
            boolean newer = edition == null || version.getIntValue("edition") > Integer.parseInt(edition);
            return ok(newer ? version.getString("url") : "");
        });
        // the user's module permissions (the menus' lable_id values), as the app spells the method:
        // a user with a "modules" list -> error_code 0 and the ids joined by commas; without one no
        // module is restricted -> error_code 1, which the menus read as every module
        s.register("wdgj.pda.authorization .list", (f, data) -> {
            JSONArray modules = user(f, data).getJSONArray("modules");
            return modules == null ? error(1, "未设置模块权限") : ok(modules.stream().map(String::valueOf).collect(Collectors.joining(",")));
        });
        s.register("wdgj.pda.bforcepositionstock.query", (f, data) -> {
            JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", f.get("WareHouse_ID"));
            return w == null ? error(1, "仓库不存在") : ok(w.getString("bforcepositionstock"));
        });
    }
}
