package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static erp.ErpServer.error;
import static erp.ErpServer.find;

/**
 * ERP stand-in, the methods of stock in by purchase and examination, suppliers and serial numbers (Part 4).
 */
public class PurchaseMethods {

    public static void register(ErpServer s) {
        // content goodlist (id: a serial number, goods_id, spec_id) checked for stock in
        // (OrderType 1: the serial must not be in stock) or out (2: in stock in WareHouse_ID) ->
        // error_code 1 with orders when every serial passes, else 0 with orders each carrying
        // its own error_code
        s.register("wdgj.pda.sninout.confirm", (f, data) -> {
            boolean in = "1".equals(f.get("OrderType"));
            JSONArray orders = new JSONArray();
            boolean all = true;
            for (Object o : JSON.parseObject(f.get("content")).getJSONArray("goodlist")) {
                JSONObject item = (JSONObject) o;
                JSONObject sn = find(data.getJSONArray("serials"), "sn", item.getString("id"));
                boolean inStock = sn != null && "in".equals(sn.getString("status"));
                boolean pass = in ? !inStock : inStock && sn.getString("warehouse_id").equals(f.get("WareHouse_ID"))
                        && sn.getString("goods_id").equals(item.getString("goods_id"));
                JSONObject row = new JSONObject(true);
                row.put("id", item.getString("id"));
                row.put("goods_id", item.getString("goods_id"));
                row.put("spec_id", item.getString("spec_id"));
                row.put("error_code", pass ? "0" : "1");
                orders.add(row);
                all &= pass;
            }
            JSONObject answer = all ? error(1, "") : error(0, "部分序列号不可用");
            answer.put("orders", orders);
            return answer;
        });
    }
}
