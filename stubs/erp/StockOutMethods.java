package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.GoodsMethods.amount;
import static erp.GoodsMethods.findGoods;
import static erp.GoodsMethods.goods;
import static erp.GoodsMethods.number;
import static erp.GoodsMethods.stockRows;
import static erp.GoodsMethods.warehouseRow;

/**
 * ERP stand-in, the methods of stock-out check, purchase returns and production.
 * <p>
 * Data: the orders are TradeMethods' "trades" (checked out by its wdgj.pda.trade.check; an order of
 * status 10 goes out through an outsourcer and carries its original number raw_no); "fitgoods"
 * (kits: fitgoods_id, fitgoods_no, fitgoods_name, barcode, goods lines of goods_id, spec_id,
 * count); "purchases" (PurchaseMethods' purchase orders: a quick return takes goods stocked in off the
 * line's "stocked"); "purchase_returns" (return orders: status 0 waiting for the check, 1 out of
 * stock; goods lines of goods_id, spec_id, count, position_id); "produces" (ReturnMethods' production
 * orders: produce_no, warehouse_id, the product's goods_id/spec_id and count, staff, posttime,
 * status 0 open, 1 all picked; materials lines of rec_id, goods_id, spec_id, count, picked). What goes out
 * is taken off "stock" at its position (and off "batches").
 */
public class StockOutMethods {

    public static void register(ErpServer s) {
        // TradeNO (order or logistics number), WareHouse_ID (none: any) -> the order for the
        // stock-out check and its goods_list; the app itself refuses by status, stock-out, freeze
        s.register("wdgj.pda.checktrade.query", (f, data) -> {
            JSONObject t = TradeMethods.trade(data, f.get("TradeNO"));
            if (t == null || !TradeMethods.inWarehouse(f, t)) {
                return error(1, "订单不存在：" + f.get("TradeNO"));
            }
            JSONObject answer = ok("");
            answer.put("tradeid", t.getString("trade_id"));
            answer.put("tradeno", t.getString("trade_no"));
            answer.put("tradestatus", t.getString("tradestatus"));
            answer.put("bstockout", "1".equals(t.getString("bstockout")) ? "True" : "False");
            answer.put("freezereason", t.getString("freezereason"));
            answer.put("CustomerRemark", t.getString("customer_remark"));
            answer.put("remark", t.getString("remark"));
            answer.put("AppendRemark", t.getString("append_remark"));
            answer.put("processtime", text(t, "processtime"));
            answer.put("bChkGift", TradeMethods.checksGifts(data, t));
            answer.put("estimateweight", TradeMethods.number(TradeMethods.goodsWeight(data, t)));
            answer.put("assignedPicker", text(t, "picker"));
            answer.put("warehouseid", t.getString("warehouse_id"));
            answer.put("orderPackagingMaterial", text(t, "package"));
            JSONArray lines = TradeMethods.goodsLines(data, t);
            for (Object o : lines) {
                JSONObject line = (JSONObject) o;
                JSONObject g = goods(data, line.getString("goods_id"), line.getString("spec_id"));
                line.put("barcode2", line.getString("barcode"));
                line.put("fzbarcode", GoodsMethods.goodsFields(data, g).getString("fzbarcode"));
                line.put("goods_downcount", 0);
                line.put("recID", line.getString("rec_id"));
            }
            answer.put("goods_list", lines);
            return answer;
        });
        // BarCode (a goods barcode), WareHouse_ID, Page_No/Page_Size -> orders waiting for the
        // stock-out check that hold the goods
        s.register("wdgj.pda.trade.getbybar", (f, data) -> {
            List<JSONObject> found = findGoods(data, f.get("BarCode"), "0");
            if (found.isEmpty()) {
                return error(1, "货品不存在：" + f.get("BarCode"));
            }
            JSONObject g = found.get(0);
            JSONArray orders = new JSONArray();
            for (Object o : data.getJSONArray("trades")) {
                JSONObject t = (JSONObject) o;
                if (TradeMethods.inWarehouse(f, t) && TradeMethods.refusal(t) == null && !"1".equals(t.getString("bstockout"))
                        && GoodsMethods.line(t.getJSONArray("goods"), g.getString("goods_id"), g.getString("spec_id")) != null) {
                    JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", t.getString("warehouse_id"));
                    JSONObject row = new JSONObject(true);
                    row.put("tradeid", t.getString("trade_id"));
                    row.put("OrderID", t.getString("trade_id"));
                    row.put("tradeno", t.getString("trade_no"));
                    row.put("warehouseid", t.getString("warehouse_id"));
                    row.put("warehousename", w.getString("warehouse_name"));
                    orders.add(row);
                }
            }
            if (orders.isEmpty()) {
                return error(1, "没有待验货的订单包含货品" + g.getString("goods_name"));
            }
            JSONObject answer = ok("");
            answer.put("orders", QueryMethods.page(orders, f, 100));
            return answer;
        });
        // BarCode -> the kits of that barcode (error_info: how many) with their goods_list
        s.register("wdgj.goods.list.fit", (f, data) -> {
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("fitgoods")) {
                JSONObject kit = (JSONObject) o;
                if (kit.getString("barcode").equalsIgnoreCase(f.getOrDefault("BarCode", ""))) {
                    JSONArray goodsList = new JSONArray();
                    for (Object l : kit.getJSONArray("goods")) {
                        JSONObject line = (JSONObject) l;
                        JSONObject row = new JSONObject(true);
                        row.put("goodsid", line.getString("goods_id"));
                        row.put("specid", line.getString("spec_id"));
                        row.put("goodscount", line.getString("count"));
                        goodsList.add(row);
                    }
                    JSONObject row = new JSONObject(true);
                    row.put("fitgoods_id", kit.getString("fitgoods_id"));
                    row.put("fitgoods_no", kit.getString("fitgoods_no"));
                    row.put("fitgoods_name", kit.getString("fitgoods_name"));
                    row.put("barcode", kit.getString("barcode"));
                    row.put("goods_list", goodsList.toJSONString());
                    list.add(row);
                }
            }
            JSONObject answer = ok(String.valueOf(list.size()));
            answer.put("fitgoods_list", list);
            return answer;
        });
        // content {"goodlist":[{goods_id, spec_id}]} -> orders: the pictures of those that have one
        s.register("wdgj.pda.goodspic.list", (f, data) -> {
            JSONArray orders = new JSONArray();
            for (Object o : JSON.parseObject(f.get("content")).getJSONArray("goodlist")) {
                JSONObject item = (JSONObject) o;
                JSONObject g = goods(data, item.getString("goods_id"), item.getString("spec_id"));
                if (g != null && (!text(g, "pic").isEmpty() || !text(g, "picurl").isEmpty())) {
                    JSONObject pic = new JSONObject(true);
                    pic.put("picurl", text(g, "picurl"));
                    pic.put("pic", text(g, "pic"));
                    JSONArray piclist = new JSONArray();
                    piclist.add(pic);
                    JSONObject row = new JSONObject(true);
                    row.put("goods_id", g.getString("goods_id"));
                    row.put("spec_id", g.getString("spec_id"));
                    row.put("piclist", piclist);
                    orders.add(row);
                }
            }
            JSONObject answer = ok("");
            answer.put("orders", orders);
            return answer;
        });
        // barcode, WareHouse_ID -> the goods of a serial number in stock; a code that is no
        // serial number: no goodsid (the app then reads it as a goods code)
        s.register("wdgj.pda.serialnumber.stockout", (f, data) -> {
            JSONObject sn = PurchaseMethods.serial(data, f.get("WareHouse_ID"), f.get("barcode"));
            JSONObject answer = ok("");
            if (sn != null) {
                if (!"in".equals(sn.getString("status"))) {
                    return error(1, "序列号" + f.get("barcode") + "已出库");
                }
                answer.put("goodsid", sn.getString("goods_id"));
                answer.put("specid", sn.getString("spec_id"));
            }
            return answer;
        });
        // TradeNO2 (the order's original number), WareHouse_ID -> the outsourced order (status 10)
        s.register("wdgj.pda.outsourcing.query", (f, data) -> {
            JSONArray orders = new JSONArray();
            for (Object o : data.getJSONArray("trades")) {
                JSONObject t = (JSONObject) o;
                if (text(t, "raw_no").equalsIgnoreCase(f.getOrDefault("TradeNO2", "")) && t.getIntValue("tradestatus") == 10
                        && TradeMethods.inWarehouse(f, t)) {
                    JSONObject row = new JSONObject(true);
                    row.put("OrderID", t.getString("trade_id"));
                    row.put("tradeno", t.getString("trade_no"));
                    orders.add(row);
                }
            }
            if (orders.isEmpty()) {
                return error(1, "委外订单不存在：" + f.get("TradeNO2"));
            }
            JSONObject answer = ok("");
            answer.put("orders", orders);
            return answer;
        });
        registerPurchaseReturns(s);
        registerProduction(s);
    }

    private static void registerPurchaseReturns(ErpServer s) {
        // purchase orders of WareHouse_ID with goods stocked in, by order number or a goods
        // barcode (tradeno); Page_No/Page_Size
        s.register("wdgj.com.quick.purbackquery", (f, data) -> {
            String code = f.getOrDefault("tradeno", "");
            List<JSONObject> codeGoods = findGoods(data, code, "0");
            JSONArray orders = new JSONArray();
            for (Object o : data.getJSONArray("purchases")) {
                JSONObject p = (JSONObject) o;
                boolean match = code.isEmpty() || code.equalsIgnoreCase(p.getString("order_no"));
                boolean stocked = false;
                for (Object d : p.getJSONArray("details")) {
                    JSONObject line = (JSONObject) d;
                    if (line.getDoubleValue("stocked") > 0) {
                        stocked = true;
                        match |= !codeGoods.isEmpty() && sameGoods(line, codeGoods.get(0));
                    }
                }
                if (match && stocked && p.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                    JSONObject row = PurchaseMethods.orderRow(data, p);
                    row.put("curStatus", STATUS[p.getIntValue("status")]);
                    orders.add(row);
                }
            }
            if (orders.isEmpty()) {
                return error(1, code.isEmpty() ? "没有可退货的采购单" : "没有可退货的采购单：" + code);
            }
            JSONObject answer = ok("");
            answer.put("orders", QueryMethods.page(orders, f, 10));
            return answer;
        });
        // the return of goods stocked in by a purchase order: content {billid (the order
        // number), operater, postid, logisticid, postage, infos [{goodsid, specid, chkcount,
        // positionid, batchlist}]} -> the goods leave the stock and the order's line; the return
        // is kept as a return order that is out of stock
        s.register("wdgj.com.quick.purbackconfirm", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject p = find(data.getJSONArray("purchases"), "order_no", c.getString("billid"));
            if (p == null) {
                return error(1, "采购单不存在：" + c.getString("billid"));
            }
            String warehouse = p.getString("warehouse_id");
            JSONArray goodsLines = new JSONArray();
            for (Object o : c.getJSONArray("infos")) {
                JSONObject info = (JSONObject) o;
                double count = info.getDoubleValue("chkcount");
                if (count <= 0) {
                    continue;
                }
                JSONObject line = GoodsMethods.line(p.getJSONArray("details"), info.getString("goodsid"), info.getString("specid"));
                if (line == null || line.getDoubleValue("stocked") < count) {
                    return error(1, info.getString("goodsname") + (line == null ? "不在采购单中" : "的退货量大于到库量"));
                }
                JSONObject out = new JSONObject(true);
                out.put("goods_id", line.getString("goods_id"));
                out.put("spec_id", line.getString("spec_id"));
                out.put("count", amount(count));
                out.put("position_id", info.getString("positionid"));
                out.put("batchlist", info.getJSONArray("batchlist"));
                goodsLines.add(out);
            }
            if (goodsLines.isEmpty()) {
                return error(1, "退货数量不能为0");
            }
            String problem = takeStock(data, warehouse, goodsLines);
            if (problem != null) {
                return error(1, problem);
            }
            for (Object o : goodsLines) {
                JSONObject out = (JSONObject) o;
                JSONObject dl = GoodsMethods.line(p.getJSONArray("details"), out.getString("goods_id"), out.getString("spec_id"));
                dl.put("stocked", amount(dl.getDoubleValue("stocked") - out.getDoubleValue("count")));
            }
            JSONArray returns = data.getJSONArray("purchase_returns");
            JSONObject r = new JSONObject(true);
            r.put("order_id", String.valueOf(701 + returns.size()));
            r.put("order_no", "CT" + p.getString("order_no"));
            r.put("purchase_no", p.getString("order_no"));
            r.put("warehouse_id", p.getIntValue("warehouse_id"));
            r.put("provider_id", p.getString("provider_id"));
            r.put("status", "1");
            r.put("reg_date", TradeMethods.now());
            r.put("operator", c.getString("operater"));
            r.put("remark", c.getString("summary"));
            r.put("logistic_id", c.getString("logisticid"));
            r.put("logistic_no", c.getString("postid"));
            r.put("postage", c.getString("postage"));
            r.put("goods", goodsLines);
            returns.add(r);
            return ok(r.getString("order_no"));
        });
        // OperationType 1: the return orders of WareHouse_ID waiting for the check; Page_No/Page_Size
        s.register("wdgj.pda.backpurchase.list", (f, data) -> {
            JSONArray orders = new JSONArray();
            for (Object o : data.getJSONArray("purchase_returns")) {
                JSONObject r = (JSONObject) o;
                if ("0".equals(r.getString("status")) && r.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                    orders.add(PurchaseMethods.orderRow(data, r));
                }
            }
            JSONObject answer = ok("");
            answer.put("orders", QueryMethods.page(orders, f, 10));
            return answer;
        });
        // ID -> order_infos: the return order's goods with the count to return and their positions
        s.register("wdgj.pda.backpurchase.detail", (f, data) -> {
            JSONObject r = find(data.getJSONArray("purchase_returns"), "order_id", f.get("ID"));
            if (r == null) {
                return error(1, "采购退货单不存在");
            }
            JSONArray infos = new JSONArray();
            for (Object o : r.getJSONArray("goods")) {
                JSONObject line = (JSONObject) o;
                JSONObject row = PurchaseMethods.goodsRow(data, r.getString("warehouse_id"), line.getString("goods_id"), line.getString("spec_id"));
                row.put("GoodsCount", line.getString("count"));
                JSONObject p = find(data.getJSONArray("positions"), "position_id", line.getString("position_id"));
                row.put("RecommendPostion", p == null ? "" : p.getString("position_name"));
                infos.add(row);
            }
            JSONObject answer = ok("");
            answer.put("order_infos", infos);
            return answer;
        });
        // tradeno (the return order's id), operater -> the order's goods leave the stock (at
        // the line's position) and the order is out of stock (status 1)
        s.register("wdgj.com.backpurchaseorder.confirm", (f, data) -> {
            JSONObject r = find(data.getJSONArray("purchase_returns"), "order_id", f.get("tradeno"));
            if (r == null) {
                return error(1, "采购退货单不存在");
            }
            if (!"0".equals(r.getString("status"))) {
                return error(1, "采购退货单" + r.getString("order_no") + "已出库");
            }
            String problem = takeStock(data, r.getString("warehouse_id"), r.getJSONArray("goods"));
            if (problem != null) {
                return error(1, problem);
            }
            r.put("status", "1");
            r.put("checker", f.get("operater"));
            r.put("checktime", TradeMethods.now());
            return ok("");
        });
    }

    private static void registerProduction(ErpServer s) {
        // the open production orders of WareHouse_ID (TradeNO: that one); Page_No/Page_Size ->
        // list; none: no list
        s.register("wdgj.pda.processpick.query", (f, data) -> {
            String no = f.getOrDefault("TradeNO", "");
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("produces")) {
                JSONObject p = (JSONObject) o;
                if ("0".equals(p.getString("status")) && p.getString("warehouse_id").equals(f.get("WareHouse_ID"))
                        && (no.isEmpty() || no.equalsIgnoreCase(p.getString("produce_no")))) {
                    JSONObject g = goods(data, p.getString("goods_id"), p.getString("spec_id"));
                    JSONObject row = GoodsMethods.shortFields(g);
                    row.put("produceid", p.getString("produce_no"));
                    row.put("goodscount", p.getString("count"));
                    row.put("staffname", p.getString("staff"));
                    row.put("posttime", p.getString("posttime"));
                    list.add(row);
                }
            }
            JSONArray page = QueryMethods.page(list, f, 10);
            JSONObject answer = ok("");
            if (!page.isEmpty()) {
                answer.put("list", page);
            }
            return answer;
        });
        // TradeNO (the production order), WareHouse_ID -> goods_list: the materials still to pick
        s.register("wdgj.pda.processmaterials.query", (f, data) -> {
            JSONObject p = find(data.getJSONArray("produces"), "produce_no", f.get("TradeNO"));
            if (p == null || !p.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                return error(1, "生产单不存在：" + f.get("TradeNO"));
            }
            JSONArray list = new JSONArray();
            for (Object o : p.getJSONArray("materials")) {
                JSONObject m = (JSONObject) o;
                double due = m.getDoubleValue("count") - m.getDoubleValue("picked");
                if (due > 0) {
                    JSONObject w = warehouseRow(data, goods(data, m.getString("goods_id"), m.getString("spec_id")), p.getString("warehouse_id"));
                    w.put("recid", m.getString("rec_id"));
                    w.put("ordercount", number(due));
                    w.put("stock", number(w.getDoubleValue("stock")));
                    w.remove("position_name");
                    list.add(w);
                }
            }
            JSONObject answer = ok(list.isEmpty() ? "生产单" + p.getString("produce_no") + "的物料已领完" : "");
            answer.put("goods_list", list);
            return answer;
        });
        // content {billid (the production order), operater, warehouseid, infos [{recid, chkcount,
        // goodsid, specid, positionname, batchlist}]} -> the materials leave the stock and count
        // as picked; an order with every material picked is done
        s.register("wdgj.pda.takematerisls.stockout", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject p = find(data.getJSONArray("produces"), "produce_no", c.getString("billid"));
            if (p == null || !"0".equals(p.getString("status"))) {
                return error(1, p == null ? "生产单不存在：" + c.getString("billid") : "生产单已领料完成");
            }
            String warehouse = p.getString("warehouse_id");
            JSONArray lines = new JSONArray();
            for (Object o : c.getJSONArray("infos")) {
                JSONObject info = (JSONObject) o;
                JSONObject m = find(p.getJSONArray("materials"), "rec_id", info.getString("recid"));
                if (m == null) {
                    return error(1, "物料不在生产单中");
                }
                JSONObject position = GoodsMethods.position(data, warehouse, text(info, "positionname"));
                JSONObject out = new JSONObject(true);
                out.put("goods_id", m.getString("goods_id"));
                out.put("spec_id", m.getString("spec_id"));
                out.put("count", info.getDoubleValue("chkcount"));
                out.put("position_id", position == null ? "" : position.getString("position_id"));
                out.put("batchlist", info.getJSONArray("batchlist"));
                lines.add(out);
            }
            String problem = takeStock(data, warehouse, lines);
            if (problem != null) {
                return error(1, problem);
            }
            boolean done = true;
            for (Object o : c.getJSONArray("infos")) {
                JSONObject info = (JSONObject) o;
                JSONObject m = find(p.getJSONArray("materials"), "rec_id", info.getString("recid"));
                m.put("picked", amount(m.getDoubleValue("picked") + info.getDoubleValue("chkcount")));
            }
            for (Object o : p.getJSONArray("materials")) {
                JSONObject m = (JSONObject) o;
                done &= m.getDoubleValue("picked") >= m.getDoubleValue("count");
            }
            p.put("status", done ? "1" : "0");
            return ok("");
        });
    }

    // ---- helpers ----

    static final String[] STATUS = {"待审核", "执行中", "被取消", "已完成", "被终止"};

    /**
     * Takes each line (goods_id, spec_id, count, position_id: none for the goods' first position
     * holding enough, batchlist of BatchNo and batchCount) off the warehouse's stock; why it
     * can't, or null (then nothing changed).
     */
    static String takeStock(JSONObject data, String warehouse, JSONArray lines) {
        JSONObject[] rows = new JSONObject[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject g = goods(data, line.getString("goods_id"), line.getString("spec_id"));
            String positionId = text(line, "position_id");
            double count = line.getDoubleValue("count");
            for (JSONObject st : stockRows(data, warehouse, g, positionId.isEmpty() ? null : positionId)) {
                if (rows[i] == null || rows[i].getDoubleValue("count") < count && st.getDoubleValue("count") >= count) {
                    rows[i] = st;
                }
            }
            if (rows[i] == null || rows[i].getDoubleValue("count") < count) {
                JSONObject p = rows[i] == null ? null : find(data.getJSONArray("positions"), "position_id", rows[i].getString("position_id"));
                return g.getString("goods_name") + (p == null ? "没有库存" : "在货位" + p.getString("position_name") + "的库存不足");
            }
            for (Object b : line.getJSONArray("batchlist") == null ? new JSONArray() : line.getJSONArray("batchlist")) {
                String batchNo = PurchaseMethods.val((JSONObject) b, "BatchNo");
                JSONObject batch = GoodsMethods.batch(data, warehouse, g, batchNo);
                if (batch == null || batch.getDoubleValue("stock") < PurchaseMethods.num(PurchaseMethods.val((JSONObject) b, "batchCount"))) {
                    return g.getString("goods_name") + "的批次" + batchNo + "库存不足";
                }
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject g = goods(data, line.getString("goods_id"), line.getString("spec_id"));
            rows[i].put("count", amount(rows[i].getDoubleValue("count") - line.getDoubleValue("count")));
            for (Object b : line.getJSONArray("batchlist") == null ? new JSONArray() : line.getJSONArray("batchlist")) {
                JSONObject batch = GoodsMethods.batch(data, warehouse, g, PurchaseMethods.val((JSONObject) b, "BatchNo"));
                batch.put("stock", amount(batch.getDoubleValue("stock") - PurchaseMethods.num(PurchaseMethods.val((JSONObject) b, "batchCount"))));
            }
        }
        return null;
    }

    private static boolean sameGoods(JSONObject line, JSONObject g) {
        return line.getString("goods_id").equals(g.getString("goods_id")) && line.getString("spec_id").equals(g.getString("spec_id"));
    }

    /** The row's field, or "" when it has none. */
    private static String text(JSONObject row, String key) {
        return row.getString(key) == null ? "" : row.getString(key);
    }
}
