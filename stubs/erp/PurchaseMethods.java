package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of stock in by purchase and examination, suppliers and serial numbers (Part 4).
 * <p>
 * Data: "purchases" (purchase orders: order_id, order_no, warehouse_id, provider_id, status,
 * details of goods_id, spec_id, count, examined, stocked, price) and "serials" (sn, warehouse_id,
 * goods_id, spec_id, status "in" while in stock).
 */
public class PurchaseMethods {

    public static void register(ErpServer s) {
        // ID (a purchase order) -> orders: its lines with the count ordered (Count1), examined
        // (chkcount) and stocked in (ChkNum)
        s.register("wdgj.com.purchaseDetailList.query", (f, data) -> {
            JSONObject order = find(data.getJSONArray("purchases"), "order_id", f.get("ID"));
            if (order == null) {
                return error(1, "采购单不存在");
            }
            JSONArray list = new JSONArray();
            for (Object o : order.getJSONArray("details")) {
                JSONObject d = (JSONObject) o;
                JSONObject row = StockOutMethods.goodsRow(data, order.getString("warehouse_id"), d);
                row.put("OrderID", order.getString("order_id"));
                row.put("Count1", d.getString("count"));
                row.put("chkcount", d.getString("examined"));
                row.put("ChkNum", d.getString("stocked"));
                row.put("Price", d.getString("price"));
                list.add(row);
            }
            JSONObject answer = ok("");
            answer.put("orders", list);
            return answer;
        });
        // serial numbers in (OrderType 1) or out (2) of WareHouse_ID, checked only (SearchType 0)
        // or done (1); content {"goodlist":[{id, goods_id, spec_id}]}: error_code 1 when all
        // pass, 0 with each one's error_code when some fail
        s.register("wdgj.pda.sninout.confirm", (f, data) -> {
            boolean in = "1".equals(f.get("OrderType"));
            JSONArray orders = new JSONArray();
            boolean all = true;
            for (Object o : JSON.parseObject(f.get("content")).getJSONArray("goodlist")) {
                JSONObject item = (JSONObject) o;
                JSONObject sn = StockOutMethods.serial(data, f.get("WareHouse_ID"), item.getString("id"));
                boolean inStock = sn != null && "in".equals(sn.getString("status"));
                boolean good = in ? !inStock : inStock && sn.getString("goods_id").equals(item.getString("goods_id"))
                        && sn.getString("spec_id").equals(item.getString("spec_id"));
                all &= good;
                JSONObject row = new JSONObject(true);
                row.put("id", item.getString("id"));
                row.put("error_code", good ? "0" : "1");
                orders.add(row);
                if (good && "1".equals(f.get("SearchType"))) {
                    if (sn == null) {
                        sn = new JSONObject(true);
                        sn.put("sn", item.getString("id"));
                        sn.put("warehouse_id", Integer.parseInt(f.get("WareHouse_ID")));
                        sn.put("goods_id", item.getString("goods_id"));
                        sn.put("spec_id", item.getString("spec_id"));
                        data.getJSONArray("serials").add(sn);
                    }
                    sn.put("status", in ? "in" : "out");
                }
            }
            if (orders.isEmpty()) {
                return error(2, "没有序列号");
            }
            JSONObject answer = error(all ? 1 : 0, all ? "" : in ? "部分序列号已在库" : "部分序列号不在库");
            answer.put("orders", orders);
            return answer;
        });
    }
}
