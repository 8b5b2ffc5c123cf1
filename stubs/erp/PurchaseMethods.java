package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * ERP stand-in, the methods of stock in by purchase and examination, suppliers and serial numbers (Part 4).
 * <p>
 * Data: "serials" (sn, warehouse_id, goods_id, spec_id, status in/out).
 */
public class PurchaseMethods {

    public static void register(ErpServer s) {
        // (minimal general version written by Part 12 for its serial screens; Part 4 owns it)
        // serial numbers in (OrderType 1) or out (2), checked only (SearchType 0) or done (1):
        // error_code 1 when all pass, 0 with each one's error_code when some fail
        s.register("wdgj.pda.sninout.confirm", (f, data) -> {
            boolean in = "1".equals(f.get("OrderType"));
            String warehouse = f.get("WareHouse_ID");
            JSONArray orders = new JSONArray();
            boolean all = true;
            for (JSONObject item : WaveMethods.rows(JSON.parseObject(f.get("content")), "goodlist")) {
                JSONObject sn = serial(data, warehouse, item.getString("id"));
                boolean inStock = sn != null && "in".equals(sn.getString("status"));
                boolean good = in ? !inStock : inStock && sn.getString("spec_id").equals(item.getString("spec_id"));
                all &= good;
                JSONObject row = new JSONObject(true);
                row.put("id", item.getString("id"));
                row.put("goods_id", item.getString("goods_id"));
                row.put("spec_id", item.getString("spec_id"));
                row.put("error_code", good ? "0" : "1");
                orders.add(row);
                if (good && "1".equals(f.get("SearchType"))) {
                    if (sn == null) {
                        sn = new JSONObject(true);
                        sn.put("sn", item.getString("id"));
                        sn.put("warehouse_id", Integer.parseInt(warehouse));
                        sn.put("goods_id", item.getString("goods_id"));
                        sn.put("spec_id", item.getString("spec_id"));
                        data.getJSONArray("serials").add(sn);
                    }
                    sn.put("status", in ? "in" : "out");
                }
            }
            if (orders.isEmpty()) {
                return ErpServer.error(2, "没有序列号");
            }
            JSONObject answer = ErpServer.error(all ? 1 : 0, all ? "" : in ? "部分序列号已在库" : "部分序列号不在库");
            answer.put("orders", orders);
            return answer;
        });
    }

    static JSONObject serial(JSONObject data, String warehouse, String sn) {
        for (JSONObject s : WaveMethods.rows(data, "serials")) {
            if (s.getString("warehouse_id").equals(warehouse) && s.getString("sn").equals(sn)) {
                return s;
            }
        }
        return null;
    }
}
