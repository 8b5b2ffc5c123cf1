package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of goods, positions, stock and pictures shared by many screens (Part 3 owns it).
 */
public class GoodsMethods {

    public static void register(ErpServer s) {
        // a goods barcode (or one of its auxiliary barcodes) -> how many units one scan counts
        s.register("wdgj.com.quantity.conversion", (f, data) -> {
            String barcode = f.getOrDefault("barcode", "");
            for (Object o : data.getJSONArray("goods")) {
                JSONObject goods = (JSONObject) o;
                if (goods.getString("barcode").equalsIgnoreCase(barcode)
                        || Arrays.asList(goods.getString("fzbarcode").split(",")).contains(barcode)) {
                    return ok("1");
                }
            }
            return error(2, "条码不存在: " + barcode);
        });
        // the goods stocked at a position of the warehouse, with their position stock
        s.register("wdgj.pda.position.list", (f, data) -> {
            JSONObject position = null;
            for (Object o : data.getJSONArray("positions")) {
                JSONObject p = (JSONObject) o;
                if (p.getString("position_name").equals(f.get("PostionName"))
                        && p.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                    position = p;
                }
            }
            if (position == null) {
                return error(1, "货位不存在");
            }
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("stock")) {
                JSONObject stock = (JSONObject) o;
                if (stock.getString("position_id").equals(position.getString("position_id"))) {
                    JSONObject goods = find(data.getJSONArray("goods"), "spec_id", stock.getString("spec_id"));
                    JSONObject row = new JSONObject(true);
                    row.put("goods_id", goods.getString("goods_id"));
                    row.put("spec_id", goods.getString("spec_id"));
                    row.put("goods_name", goods.getString("goods_name"));
                    row.put("spec_name", goods.getString("spec_name"));
                    row.put("barcode", goods.getString("barcode"));
                    row.put("unit", goods.getString("unit"));
                    row.put("postionstock", stock.getString("count"));
                    list.add(row);
                }
            }
            JSONObject answer = ok("");
            answer.put("goods_list", list.toJSONString());
            return answer;
        });
    }
}
