package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.GoodsMethods.findGoods;
import static erp.GoodsMethods.goods;
import static erp.GoodsMethods.position;
import static erp.GoodsMethods.warehouseRow;

/**
 * ERP stand-in, the methods of other stock, allots and positions (Part 8).
 */
public class AllotMethods {

    public static void register(ErpServer s) {
        // BarCode, a position in WareHouse_ID (or with OperationType 3 a goods barcode) -> goodlist:
        // a row per stock row of the position (of the goods), with its count and position
        s.register("wdgj.pda.postion.stock", (f, data) -> {
            String wh = f.get("WareHouse_ID");
            JSONObject p = position(data, wh, f.get("BarCode"));
            List<JSONObject> goods = p == null && "3".equals(f.get("OperationType")) ? findGoods(data, f.get("BarCode"), "0") : null;
            if (p == null && (goods == null || goods.isEmpty())) {
                return error(1, "货位不存在: " + f.get("BarCode"));
            }
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("stock")) {
                JSONObject st = (JSONObject) o;
                JSONObject g = goods(data, st.getString("goods_id"), st.getString("spec_id"));
                if (p != null ? st.getString("position_id").equals(p.getString("position_id"))
                        : goods.contains(g) && st.getString("warehouse_id").equals(wh)) {
                    JSONObject at = find(data.getJSONArray("positions"), "position_id", st.getString("position_id"));
                    JSONObject row = warehouseRow(data, g, wh);
                    row.put("goods_count", st.getDoubleValue("count"));
                    row.put("position_count", st.getDoubleValue("count"));
                    row.put("positions_name", at.getString("position_name"));
                    row.put("positionsid", at.getString("position_id"));
                    row.put("curstatus", "temp".equals(st.getString("type")) ? 2 : 1);
                    row.put("barcodetype", p != null ? 1 : 2);
                    list.add(row);
                }
            }
            JSONObject answer = ok("");
            answer.put("goodlist", list);
            return answer;
        });
    }
}
