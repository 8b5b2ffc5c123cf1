package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.ErpServer.user;
import static erp.GoodsMethods.amount;
import static erp.WaveMethods.empty;

/**
 * ERP stand-in, the methods of stock in by purchase and examination, suppliers and serial numbers.
 * Data: "providers"; "purchases" (orders with detail lines: count ordered, examined at
 * the dock, stocked in directly); "inspections" (examination orders as WaveMethods reads them, status 0
 * waiting for stock-in, 1 stocked in; their goods lines may carry position_name, sn and batchlist,
 * an order made from a purchase order its purchase_no); "serials" (status in/out per warehouse,
 * with the date and summary of the last change);
 * goods, stock and batches as GoodsMethods keeps them (goods rows may carry bsn, bShelfLife,
 * shelf_life and shelf_life_type). A stock-in adds to the "stock" rows (and batches, serials), so a
 * later query shows it.
 */
public class PurchaseMethods {

    public static void register(ErpServer s) {
        s.register("wdgj.com.providerList.query", (f, data) -> {
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("providers")) {
                JSONObject p = (JSONObject) o;
                JSONObject row = new JSONObject(true);
                row.put("provider_id", p.getString("provider_id"));
                row.put("provider_name", p.getString("provider_name"));
                row.put("bBlockUp", p.getString("bBlockUp"));
                list.add(row);
            }
            JSONObject answer = ok("");
            answer.put("provider_info_list", list);
            return answer;
        });
        // purchase orders of the warehouse in a status, by order no, logistic no or a goods code
        // still due on the order; none found -> no "orders" (the screens say so themselves); a code
        // that is no order, logistic no or goods code -> error 1
        s.register("wdgj.com.purchaseList.query", (f, data) -> {
            String code = f.getOrDefault("TradeNO", "");
            List<JSONObject> found = new ArrayList<>();
            boolean known = code.isEmpty() || goodsByCode(data, code) != null;
            for (Object o : data.getJSONArray("purchases")) {
                JSONObject p = (JSONObject) o;
                known |= code.equalsIgnoreCase(p.getString("order_no")) || code.equalsIgnoreCase(p.getString("logistic_no"));
                if (!p.getString("warehouse_id").equals(f.get("WareHouse_ID"))
                        || !empty(f.get("Trade_Status")) && !p.getString("status").equals(f.get("Trade_Status"))
                        || !inTime(p.getString("reg_date"), f)
                        || !code.isEmpty() && !code.equalsIgnoreCase(p.getString("order_no"))
                        && !code.equalsIgnoreCase(p.getString("logistic_no")) && !hasDueGoods(data, p, code)) {
                    continue;
                }
                found.add(orderRow(data, p));
            }
            return known ? page(found, f) : error(1, "单号或条码不存在：" + code);
        });
        // the lines of a purchase order (or of a purchase return order, "purchase_returns", kept
        // with the same shape: order_id, warehouse_id, lines under "details" or "goods")
        s.register("wdgj.com.purchaseDetailList.query", (f, data) -> {
            JSONObject order = null;
            for (String key : new String[]{"purchases", "purchase_returns"}) {
                if (order == null) {
                    order = find(data.getJSONArray(key), "order_id", f.get("ID"));
                }
            }
            if (order == null) {
                return error(1, "采购单不存在");
            }
            String warehouse = order.getString("warehouse_id");
            JSONArray list = new JSONArray();
            for (Object o : order.getJSONArray(order.containsKey("details") ? "details" : "goods")) {
                JSONObject d = (JSONObject) o;
                JSONObject row = goodsRow(data, warehouse, d.getString("goods_id"), d.getString("spec_id"));
                row.put("OrderID", order.getString("order_id"));
                row.put("Count1", d.getString("count"));
                row.put("chkcount", d.getString("examined"));
                row.put("ChkNum", d.getString("stocked"));
                row.put("Price", d.getString("price"));
                list.add(row);
            }
            JSONObject answer = ok("");
            // the price permission: the user's seeprice (1 unless set)
            JSONObject user = user(f, data);
            answer.put("ischecked", user.containsKey("seeprice") ? user.getIntValue("seeprice") : 1);
            answer.put("orders", list);
            return answer;
        });
        // stock-in of a purchase order (Type 1) or of an examination order (Type 0)
        s.register("wdgj.com.purchaseorder.settlement", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            boolean inspection = "0".equals(val(c, "Type"));
            JSONObject order = find(data.getJSONArray(inspection ? "inspections" : "purchases"), "order_no", val(c, "OrderNO"));
            if (order == null) {
                return error(1, (inspection ? "验货单" : "采购单") + val(c, "OrderNO") + "不存在");
            }
            if (!order.getString("status").equals(inspection ? "0" : "1")) {
                return error(1, (inspection ? "验货单已入库" : "采购单不在执行中"));
            }
            JSONArray lines = arr(c, "order_infos");
            String warehouse = order.getString("warehouse_id");
            String problem = checkLines(data, warehouse, lines);
            if (problem == null && !inspection) {
                for (Object o : lines) {
                    if (line(order, (JSONObject) o) == null) {
                        problem = "货品" + val((JSONObject) o, "GoodsName") + "不在采购单中";
                    }
                }
            }
            if (problem != null) {
                return error(1, problem);
            }
            stockIn(data, warehouse, lines);
            if (inspection) {
                order.put("status", "1");
            } else {
                for (Object o : lines) {
                    JSONObject d = line(order, (JSONObject) o);
                    d.put("stocked", amount(d.getDoubleValue("stocked") + num(val((JSONObject) o, "Count1"))));
                }
                finishIfDone(order);
            }
            return ok(order.getString("order_no"));
        });
        // examination at the dock of a purchase order: an examination order waiting for stock-in
        s.register("wdgj.com.purchaseorder.confirm", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject order = find(data.getJSONArray("purchases"), "order_no", val(c, "OrderNO"));
            if (order == null || !"1".equals(order.getString("status"))) {
                return error(1, order == null ? "采购单" + val(c, "OrderNO") + "不存在" : "采购单不在执行中");
            }
            JSONArray lines = arr(c, "order_infos");
            for (Object o : lines) {
                if (line(order, (JSONObject) o) == null) {
                    return error(1, "货品" + val((JSONObject) o, "GoodsName") + "不在采购单中");
                }
            }
            JSONObject inspection = newInspection(data, f, order.getString("warehouse_id"), providerName(data, order), lines, "Count1", "PositionName");
            if (inspection == null) {
                return error(1, "没有要验货的货品");
            }
            inspection.put("purchase_no", order.getString("order_no"));
            for (Object o : lines) {
                JSONObject d = line(order, (JSONObject) o);
                d.put("examined", amount(d.getDoubleValue("examined") + num(val((JSONObject) o, "Count1"))));
            }
            finishIfDone(order);
            return ok(inspection.getString("order_no"));
        });
        // direct examination (no purchase order, no supplier)
        s.register("wdgj.com.stockin.examine", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject inspection = newInspection(data, f, val(c, "WareHouseID"), "", arr(c, "order_infos"), "Count1", "PositionName");
            return inspection == null ? error(1, "没有要验货的货品") : ok(inspection.getString("order_no"));
        });
        // examination bill of a supplier
        s.register("wdgj.pda.purchase.examine", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            if (providerName(data, c).isEmpty()) {
                return error(1, "供应商不存在");
            }
            JSONObject inspection = newInspection(data, f, val(c, "WareHouseID"), providerName(data, c), arr(c, "goodslist"), "GoodsCount", "Position");
            return inspection == null ? error(1, "没有要验货的货品") : ok(inspection.getString("order_no"));
        });
        // a supplier's goods by barcode, for the direct purchase stock-in
        s.register("wdgj.com.existed.purchasegood", (f, data) -> {
            if (find(data.getJSONArray("providers"), "provider_id", f.get("ID")) == null) {
                return error(1, "供应商不存在");
            }
            JSONObject g = goodsByCode(data, f.get("BarCode"));
            if (g == null) {
                return error(1, "条码" + f.get("BarCode") + "不存在");
            }
            JSONObject row = GoodsMethods.warehouseRow(data, g, f.get("WareHouse_ID"));
            row.put("num", "1");
            shelfLife(row, g);
            JSONArray list = new JSONArray();
            list.add(row);
            JSONObject answer = ok("");
            answer.put("goods_list", list);
            return answer;
        });
        // direct purchase stock-in from a supplier
        s.register("wdgj.com.purchase.stockin", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            if (find(data.getJSONArray("providers"), "provider_id", val(c, "providerid")) == null) {
                return error(1, "供应商不存在");
            }
            JSONArray lines = arr(c, "infos");
            String problem = lines.isEmpty() ? "没有要入库的货品" : checkLines(data, val(c, "warehouseid"), lines);
            if (problem != null) {
                return error(1, problem);
            }
            stockIn(data, val(c, "warehouseid"), lines);
            return ok("入库成功");
        });
        // the batches of a goods in the warehouse; none -> no "batch_list"
        s.register("wdgj.pda.batch.list", (f, data) -> {
            JSONObject g = goods(data, f.get("Goods_ID"), f.get("Spec_ID"));
            if (g == null) {
                return error(1, "货品不存在");
            }
            JSONArray list = GoodsMethods.batches(data, g, f.get("WareHouse_ID"));
            JSONObject answer = ok("");
            if (!list.isEmpty()) {
                answer.put("batch_list", list);
            }
            return answer;
        });
        // a serial number may be stocked in when it is not in the warehouse yet
        s.register("wdgj.pda.stockinsn.check", (f, data) -> {
            JSONObject sn = serial(data, f.get("WareHouse_ID"), f.get("TradeNO"));
            return sn != null && "in".equals(sn.getString("status"))
                    ? error(1, "序列号" + f.get("TradeNO") + "已在库") : ok("");
        });
        // serial numbers in (OrderType 1: not in stock, of a known goods) or out (2: in stock as
        // that goods), checked only (SearchType 0) or done (1): error_code 1 when all pass, 0
        // with each one's error_code when some fail
        s.register("wdgj.pda.sninout.confirm", (f, data) -> {
            boolean in = "1".equals(f.get("OrderType"));
            boolean apply = "1".equals(f.get("SearchType"));
            String warehouse = f.get("WareHouse_ID");
            JSONArray orders = new JSONArray();
            boolean all = true;
            for (Object o : arr(JSON.parseObject(f.get("content")), "goodlist")) {
                JSONObject item = (JSONObject) o;
                String id = val(item, "id");
                JSONObject sn = serial(data, warehouse, id);
                boolean inStock = sn != null && "in".equals(sn.getString("status"));
                boolean sameGoods = sn != null && sn.getString("goods_id").equals(val(item, "goods_id"))
                        && sn.getString("spec_id").equals(val(item, "spec_id"));
                boolean good = in ? !inStock && goods(data, val(item, "goods_id"), val(item, "spec_id")) != null : inStock && sameGoods;
                all &= good;
                JSONObject row = new JSONObject(true);
                row.put("id", id);
                row.put("sn", id);
                row.put("goods_id", val(item, "goods_id"));
                row.put("spec_id", val(item, "spec_id"));
                row.put("error_code", good ? "0" : "1");
                orders.add(row);
                if (good && apply) {
                    setSerial(data, warehouse, val(item, "goods_id"), val(item, "spec_id"), id, in);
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

    // ---- the stock-in itself ----

    /** Why the lines can't be stocked in (unknown goods or position, serial already in), or null. */
    static String checkLines(JSONObject data, String warehouse, JSONArray lines) {
        for (Object o : lines) {
            JSONObject l = (JSONObject) o;
            JSONObject g = goods(data, val(l, "GoodsID"), val(l, "SpecID"));
            if (g == null) {
                return "货品" + val(l, "GoodsName") + "不存在";
            }
            if (num(count(l)) <= 0) {
                return "入库数量不能为0";
            }
            if (position(data, warehouse, g, position(l)) == null) {
                return "货位" + position(l) + "不存在";
            }
            for (String sn : val(l, "Sid").split(",")) {
                JSONObject row = serial(data, warehouse, sn);
                if (!sn.isEmpty() && row != null && "in".equals(row.getString("status"))) {
                    return "序列号" + sn + "已在库";
                }
            }
        }
        return null;
    }

    /** Adds each checked line's count to the stock at its position, its batches and serials. */
    static void stockIn(JSONObject data, String warehouse, JSONArray lines) {
        for (Object o : lines) {
            JSONObject l = (JSONObject) o;
            JSONObject g = goods(data, val(l, "GoodsID"), val(l, "SpecID"));
            JSONObject p = position(data, warehouse, g, position(l));
            GoodsMethods.addStock(data, warehouse, g, p, num(count(l)));
            for (Object b : arr(l, "batchlist")) {
                addBatch(data, warehouse, g, (JSONObject) b);
            }
            for (String sn : val(l, "Sid").split(",")) {
                if (!sn.isEmpty()) {
                    setSerial(data, warehouse, g.getString("goods_id"), g.getString("spec_id"), sn, true);
                }
            }
        }
    }

    /** Adds a batch row's batchCount (BatchNo, ProductionDate, ExpirationDate; names in any case) to that batch. */
    static void addBatch(JSONObject data, String warehouse, JSONObject g, JSONObject in) {
        JSONObject b = GoodsMethods.batch(data, warehouse, g, val(in, "BatchNo"));
        if (b == null) {
            b = new JSONObject(true);
            b.put("batch_id", String.valueOf(800 + data.getJSONArray("batches").size() + 1));
            b.put("warehouse_id", Integer.parseInt(warehouse));
            b.put("goods_id", g.getString("goods_id"));
            b.put("spec_id", g.getString("spec_id"));
            b.put("batch_no", val(in, "BatchNo"));
            b.put("production_date", val(in, "ProductionDate"));
            b.put("expiration_date", val(in, "ExpirationDate"));
            b.put("stock", 0);
            data.getJSONArray("batches").add(b);
        }
        b.put("stock", amount(b.getDoubleValue("stock") + num(val(in, "batchCount"))));
    }

    static void setSerial(JSONObject data, String warehouse, String goodsId, String specId, String sn, boolean in) {
        JSONObject row = serial(data, warehouse, sn);
        if (row == null) {
            row = new JSONObject(true);
            row.put("sn", sn);
            row.put("warehouse_id", Integer.parseInt(warehouse));
            row.put("goods_id", goodsId);
            row.put("spec_id", specId);
            row.put("remark", "");
            data.getJSONArray("serials").add(row);
        }
        row.put("status", in ? "in" : "out");
        row.put("sdate", TradeMethods.now());
        row.put("summary", in ? "入库" : "出库");
    }

    /** A new examination order from the lines (count and position under the given keys), or null. */
    private static JSONObject newInspection(JSONObject data, Map<String, String> f, String warehouse, String providerName,
                                            JSONArray lines, String countKey, String positionKey) {
        JSONArray details = new JSONArray();
        for (Object o : lines) {
            JSONObject l = (JSONObject) o;
            if (goods(data, val(l, "GoodsID"), val(l, "SpecID")) == null || num(val(l, countKey)) <= 0) {
                continue;
            }
            JSONObject d = new JSONObject(true);
            d.put("goods_id", val(l, "GoodsID"));
            d.put("spec_id", val(l, "SpecID"));
            d.put("count", amount(num(val(l, countKey))));
            d.put("price", goods(data, val(l, "GoodsID"), val(l, "SpecID")).getString("price"));
            d.put("position_name", val(l, positionKey));
            d.put("sn", val(l, "Sid"));
            d.put("batchlist", arr(l, "batchlist"));
            details.add(d);
        }
        if (details.isEmpty()) {
            return null;
        }
        JSONArray all = data.getJSONArray("inspections");
        JSONObject order = new JSONObject(true);
        order.put("order_id", String.valueOf(601 + all.size()));
        order.put("order_no", "YH" + new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%04d", all.size() + 1));
        order.put("warehouse_id", Integer.parseInt(warehouse));
        order.put("provider_name", providerName);
        order.put("reg_date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        order.put("operator", user(f, data).getString("user_name"));
        order.put("status", "0");
        order.put("remark", "");
        order.put("purchase_no", "");
        order.put("goods", details);
        all.add(order);
        return order;
    }

    // ---- rows as the screens read them ----

    /** A goods line of an order in the warehouse: InstockGoods / InspectionGoods field names. */
    static JSONObject goodsRow(JSONObject data, String warehouse, String goodsId, String specId) {
        JSONObject g = goods(data, goodsId, specId);
        JSONObject w = GoodsMethods.warehouseRow(data, g, warehouse);
        JSONObject row = new JSONObject(true);
        row.put("GoodsID", goodsId);
        row.put("SpecID", specId);
        row.put("GoodsNo", w.getString("goods_no"));
        row.put("GoodsName", w.getString("goods_name"));
        row.put("SpecName", w.getString("spec_name"));
        row.put("BarCode", w.getString("barcode"));
        row.put("FzBarCode", w.getString("fzbarcode"));
        row.put("Unit", w.getString("unit"));
        row.put("picname", w.getString("picname"));
        row.put("picurl", w.getString("picurl"));
        row.put("PositionName", w.getString("position_name"));
        row.put("positionlist", w.getString("positionlist"));
        row.put("bSN", w.getString("bSN"));
        row.put("bBatch", w.getIntValue("bBatch"));
        row.put("batchlist", w.getJSONArray("batchlist"));
        shelfLife(row, g);
        return row;
    }

    /** The goods' shelf life (bShelfLife, ShelfLife, ShelfLifeType) into a row. */
    static void shelfLife(JSONObject row, JSONObject g) {
        row.put("bShelfLife", g.getIntValue("bShelfLife"));
        row.put("ShelfLife", g.getString("shelf_life"));
        row.put("ShelfLifeType", g.getString("shelf_life_type"));
    }

    /**
     * The fields of an examination order's line (inspection.get): the count ordered, the
     * examined position, serials and batches (the line's own, else the goods' in the warehouse).
     */
    public static void inspectionLine(JSONObject data, String warehouse, JSONObject line, JSONObject info) {
        JSONObject row = goodsRow(data, warehouse, line.getString("goods_id"), line.getString("spec_id"));
        info.put("PurCount", line.getString("count"));
        info.put("RecommendPostion", line.getString("position_name") == null ? "" : line.getString("position_name"));
        info.put("PositionName", row.getString("PositionName"));
        info.put("positionlist", row.getString("positionlist"));
        info.put("bSN", row.getString("bSN"));
        info.put("sn", line.getString("sn") == null ? "" : line.getString("sn"));
        info.put("bBatch", row.getIntValue("bBatch"));
        info.put("batchlist", line.getJSONArray("batchlist") == null ? new JSONArray() : line.getJSONArray("batchlist"));
        shelfLife(info, goods(data, line.getString("goods_id"), line.getString("spec_id")));
    }

    // ---- look-ups ----

    static JSONObject goods(JSONObject data, String goodsId, String specId) {
        return empty(goodsId) || empty(specId) ? null : GoodsMethods.goods(data, goodsId, specId);
    }

    /** The goods a barcode (its own, auxiliary or another unit's) names, or null. */
    static JSONObject goodsByCode(JSONObject data, String code) {
        List<JSONObject> found = GoodsMethods.findGoods(data, code, "0");
        return found.isEmpty() ? null : found.get(0);
    }

    /** The position named in the warehouse; no name: the goods' picking position there, else the warehouse's first. */
    static JSONObject position(JSONObject data, String warehouse, JSONObject g, String name) {
        if (empty(name)) {
            name = GoodsMethods.warehouseRow(data, g, warehouse).getString("position_name");
        }
        for (Object o : data.getJSONArray("positions")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("warehouse_id").equals(warehouse) && (empty(name) || p.getString("position_name").equalsIgnoreCase(name))) {
                return p;
            }
        }
        return null;
    }

    private static String providerName(JSONObject data, JSONObject order) {
        String id = val(order, "provider_id").isEmpty() ? val(order, "ProviderID") : val(order, "provider_id");
        JSONObject p = find(data.getJSONArray("providers"), "provider_id", id);
        return p == null ? "" : p.getString("provider_name");
    }

    static JSONObject serial(JSONObject data, String warehouse, String sn) {
        for (Object o : data.getJSONArray("serials")) {
            JSONObject s = (JSONObject) o;
            if (s.getString("warehouse_id").equals(warehouse) && s.getString("sn").equals(sn)) {
                return s;
            }
        }
        return null;
    }

    /** The order's line of the goods and spec the request line names. */
    private static JSONObject line(JSONObject order, JSONObject l) {
        return GoodsMethods.line(order.getJSONArray("details"), val(l, "GoodsID"), val(l, "SpecID"));
    }

    private static boolean hasDueGoods(JSONObject data, JSONObject order, String code) {
        JSONObject g = goodsByCode(data, code);
        for (Object o : order.getJSONArray("details")) {
            JSONObject d = (JSONObject) o;
            if (g != null && d.getString("goods_id").equals(g.getString("goods_id")) && d.getString("spec_id").equals(g.getString("spec_id"))
                    && d.getDoubleValue("count") > d.getDoubleValue("examined") + d.getDoubleValue("stocked")) {
                return true;
            }
        }
        return false;
    }

    /** An order whose every line is examined or stocked in full is done (status 3). */
    private static void finishIfDone(JSONObject order) {
        for (Object o : order.getJSONArray("details")) {
            JSONObject d = (JSONObject) o;
            if (d.getDoubleValue("count") > d.getDoubleValue("examined") + d.getDoubleValue("stocked")) {
                return;
            }
        }
        order.put("status", "3");
    }

    /** A purchase or purchase return order as the order lists read it (Order). */
    static JSONObject orderRow(JSONObject data, JSONObject order) {
        JSONObject provider = find(data.getJSONArray("providers"), "provider_id", order.getString("provider_id"));
        JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", order.getString("warehouse_id"));
        JSONObject row = new JSONObject(true);
        row.put("OrderID", order.getString("order_id"));
        row.put("OrderNO", order.getString("order_no"));
        row.put("regDate", order.getString("reg_date"));
        row.put("ProviderID", order.getString("provider_id"));
        row.put("ProviderName", provider == null ? "" : provider.getString("provider_name"));
        row.put("regOperator", order.getString("operator"));
        row.put("curStatus", order.getString("status"));
        row.put("WareHouseID", order.getString("warehouse_id"));
        row.put("WareHouseName", w == null ? "" : w.getString("warehouse_name"));
        row.put("Remark", order.getString("remark"));
        return row;
    }

    // ---- request helpers ----

    /** The field of a request object whatever the case of its name (the screens' getters differ), or "". */
    static String val(JSONObject o, String key) {
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key) && e.getValue() != null) {
                return e.getValue().toString();
            }
        }
        return "";
    }

    /** A list field of a request object (an array or its JSON text), whatever the case of its name. */
    static JSONArray arr(JSONObject o, String key) {
        String text = val(o, key);
        return text.startsWith("[") ? JSON.parseArray(text) : new JSONArray();
    }

    private static String count(JSONObject l) {
        for (String key : new String[]{"Count1", "chkcount", "GoodsCount"}) {
            if (!val(l, key).isEmpty()) {
                return val(l, key);
            }
        }
        return "0";
    }

    private static String position(JSONObject l) {
        return !val(l, "PositionName").isEmpty() ? val(l, "PositionName") : val(l, "Position");
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether a date lies between the request's Begin_Time and End_Time (to the minute; any separators). */
    static boolean inTime(String date, Map<String, String> f) {
        long t = minutes(date);
        return (empty(f.get("Begin_Time")) || t >= minutes(f.get("Begin_Time")))
                && (empty(f.get("End_Time")) || t <= minutes(f.get("End_Time")));
    }

    private static long minutes(String date) {
        String[] p = date.trim().split("\\D+");
        long[] v = new long[5];
        for (int i = 0; i < 5 && i < p.length; i++) {
            v[i] = Long.parseLong(p[i]);
        }
        return (((v[0] * 13 + v[1]) * 32 + v[2]) * 24 + v[3]) * 60 + v[4];
    }

    /** The rows of the request's page (Page_No, Page_Size) as "orders"; none: no "orders". */
    static JSONObject page(List<JSONObject> rows, Map<String, String> f) {
        JSONArray page = QueryMethods.page(rows, f, Integer.MAX_VALUE);
        JSONObject answer = ok("");
        if (!page.isEmpty()) {
            answer.put("orders", page);
        }
        return answer;
    }
}
