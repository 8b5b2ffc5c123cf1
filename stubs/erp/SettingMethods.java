package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.ErpServer.user;

/**
 * ERP stand-in, the methods of settings, account and devices: the PDA key/value
 * settings ("keyvalues": key, value), the user's password and the PC print services the PDA has
 * connected to ("printers": srvname, srvip, srvport; listed by wdgj.com.print.configure).
 */
public class SettingMethods {

    public static void register(ErpServer s) {
        // the "keyvalues" rows (key, value) whose key is the SearchKey sent (all without one)
        s.register("wdgj.pda.keyvalue.list", (f, data) -> {
            JSONArray list = new JSONArray();
            for (Object row : data.getJSONArray("keyvalues")) {
                String key = f.get("SearchKey");
                if (key == null || key.isEmpty() || key.equals(((JSONObject) row).getString("key"))) {
                    list.add(row);
                }
            }
            JSONObject answer = ok("");
            answer.put("datalist", list);
            return answer;
        });
        // content {"datalist":[{"key","value"}…]} -> each key set to its value
        s.register("wdgj.pda.keyvalue.set", (f, data) -> {
            JSONArray rows;
            try {
                rows = JSON.parseObject(f.get("content")).getJSONArray("datalist");
            } catch (JSONException | NullPointerException e) {
                return error(1, "设置内容格式错误");
            }
            if (rows == null || rows.isEmpty()) {
                return error(1, "没有要保存的设置");
            }
            JSONArray keyvalues = data.getJSONArray("keyvalues");
            for (Object o : rows) {
                JSONObject row = (JSONObject) o;
                String key = row.getString("key");
                if (key == null || key.isEmpty()) {
                    return error(1, "设置项缺少名称");
                }
                JSONObject old = find(keyvalues, "key", key);
                if (old == null) {
                    old = new JSONObject(true);
                    old.put("key", key);
                    keyvalues.add(old);
                }
                old.put("value", row.getString("value"));
            }
            return ok("保存成功");
        });
        // password: the digest the user logged in with; newpassword: the new digest
        s.register("wdgj.pda.password.update", (f, data) -> {
            JSONObject user = user(f, data);
            if (!user.getString("password").equals(f.get("password"))) {
                return error(1, "原密码错误");
            }
            String newPassword = f.get("newpassword");
            if (newPassword == null || newPassword.isEmpty()) {
                return error(1, "新密码不能为空");
            }
            user.put("password", newPassword);
            return ok("密码修改成功");
        });
        // content {"connection_name": srvname} -> that print service removed
        s.register("wdgj.pda.connectionrecord.delete", (f, data) -> {
            String name;
            try {
                name = JSON.parseObject(f.get("content")).getString("connection_name");
            } catch (JSONException | NullPointerException e) {
                return error(1, "删除内容格式错误");
            }
            JSONArray services = data.getJSONArray("printers");
            JSONObject service = find(services, "srvname", name);
            if (service == null) {
                return error(1, "打印服务不存在: " + name);
            }
            services.remove(service);
            return ok("删除成功");
        });
    }
}
