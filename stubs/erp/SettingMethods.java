package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of settings, account and devices (Part 2).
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
    }
}
