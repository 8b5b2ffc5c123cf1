package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static erp.ErpServer.find;

/**
 * ERP stand-in, the methods of waves: list, details, status, binding, picking (Part 10 owns it).
 */
public class WaveMethods {

    public static void register(ErpServer s) {
        // examination orders ("inspections", see PurchaseMethods) of the warehouse in a status
        // (Trade_Status; 0 waiting for stock-in), time range, order no (TradeNO) and operator
        s.register("wdgj.pda.inspection.get", (f, data) -> {
            String code = f.getOrDefault("TradeNO", "");
            List<JSONObject> found = new ArrayList<>();
            for (Object o : data.getJSONArray("inspections")) {
                JSONObject order = (JSONObject) o;
                if (!order.getString("warehouse_id").equals(f.get("WareHouse_ID"))
                        || !PurchaseMethods.isEmpty(f.get("Trade_Status")) && !order.getString("status").equals(f.get("Trade_Status"))
                        || !PurchaseMethods.inTime(order.getString("reg_date"), f)
                        || !code.isEmpty() && !code.equalsIgnoreCase(order.getString("order_no"))
                        || !PurchaseMethods.isEmpty(f.get("operater")) && !f.get("operater").equals(order.getString("operator"))) {
                    continue;
                }
                String warehouse = order.getString("warehouse_id");
                JSONArray lines = new JSONArray();
                for (Object l : order.getJSONArray("details")) {
                    JSONObject d = (JSONObject) l;
                    JSONObject row = PurchaseMethods.goodsRow(data, warehouse, d.getString("goods_id"), d.getString("spec_id"), true);
                    row.put("OrderID", order.getString("order_id"));
                    row.put("PurCount", d.getString("count"));
                    row.put("GoodsCount", d.getString("count"));
                    row.put("RecommendPostion", d.getString("position_name"));
                    row.put("sn", d.getString("sn"));
                    row.put("batchlist", d.getJSONArray("batchlist"));
                    lines.add(row);
                }
                JSONObject provider = find(data.getJSONArray("providers"), "provider_id", order.getString("provider_id"));
                JSONObject row = new JSONObject(true);
                row.put("OrderID", order.getString("order_id"));
                row.put("OrderNO", order.getString("order_no"));
                row.put("regDate", order.getString("reg_date"));
                row.put("regOperator", order.getString("operator"));
                row.put("ProviderName", provider == null ? "" : provider.getString("provider_name"));
                row.put("WareHouseID", warehouse);
                row.put("WareHouseName", PurchaseMethods.warehouseName(data, warehouse));
                row.put("curStatus", order.getString("status"));
                row.put("Remark", order.getString("remark"));
                row.put("order_infos", lines.toJSONString());
                found.add(row);
            }
            return PurchaseMethods.page(found, f);
        });
    }
}
