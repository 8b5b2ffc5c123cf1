package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static erp.ErpServer.error;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of orders (trades): check, confirm, print, operators, packages, logistics (Part 7 owns it).
 */
public class TradeMethods {

    public static void register(ErpServer s) {
        // the PC print services (srvname, srvip, srvport) as JSON text in printlist; a barcode
        // sent -> only the services bound to it (their "barcode" field)
        s.register("wdgj.com.print.configure", (f, data) -> {
            String barcode = f.get("barcode");
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("printservices")) {
                JSONObject row = (JSONObject) o;
                if (barcode == null || barcode.isEmpty() || barcode.equalsIgnoreCase(row.getString("barcode"))) {
                    list.add(row);
                }
            }
            if (list.isEmpty() && barcode != null && !barcode.isEmpty()) {
                return error(1, "未找到条码对应的打印服务: " + barcode);
            }
            JSONObject answer = ok("");
            answer.put("printlist", list.toJSONString());
            return answer;
        });
    }
}
