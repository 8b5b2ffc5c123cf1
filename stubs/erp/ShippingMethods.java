package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.PickingMethods.boxed;
import static erp.TradeMethods.goods;
import static erp.TradeMethods.goodsLines;
import static erp.TradeMethods.goodsWeight;
import static erp.TradeMethods.inWarehouse;
import static erp.TradeMethods.log;
import static erp.TradeMethods.now;
import static erp.TradeMethods.number;
import static erp.TradeMethods.postage;
import static erp.TradeMethods.trade;
import static erp.TradeMethods.tradeFields;

/**
 * ERP stand-in, the methods of shipping: orders by order, logistics, wave or summary
 * number, postage, parcel weights and further parcels, the orders of a batch for printing after
 * picking, and JIT boxing. The orders are TradeMethods' "trades"; weights are grams.
 */
public class ShippingMethods {

    public static void register(ErpServer s) {
        // TradeNO: an order or logistics number (batchtype 0), a summary (print_collect, 1) or a
        // wave number or id (2) -> trade_list, each order with its goods_list
        s.register("wdgj.pda.tradebatch.get", (f, data) -> {
            String code = f.get("TradeNO");
            JSONArray list = new JSONArray();
            String batchType = "1";
            for (int pass = 0; pass < 2 && list.isEmpty(); pass++) {
                batchType = pass == 0 ? "1" : "2";
                for (Object o : data.getJSONArray("trades")) {
                    JSONObject t = (JSONObject) o;
                    boolean member = pass == 0 ? code.equalsIgnoreCase(t.getString("print_collect"))
                            : code.equalsIgnoreCase(t.getString("wave_no")) || code.equals(t.getString("wave_id"));
                    if (member && inWarehouse(f, t)) {
                        list.add(order(data, t, code));
                    }
                }
            }
            if (list.isEmpty()) {
                JSONObject t = trade(data, code);
                if (t == null || !inWarehouse(f, t)) {
                    return error(1, "单号不存在：" + code);
                }
                batchType = "0";
                list.add(order(data, t, code));
            }
            JSONObject answer = ok("");
            answer.put("batchtype", batchType);
            answer.put("trade_list", list);
            return answer;
        });
        // TradeNO, weight (grams; none: the goods weight) -> the postage in error_info
        s.register("wdgj.pda.postage.calculate", (f, data) -> {
            JSONObject t = trade(data, f.get("TradeNO"));
            if (t == null) {
                return error(1, "订单不存在：" + f.get("TradeNO"));
            }
            String weight = f.get("weight");
            BigDecimal grams = weight == null || weight.isEmpty() ? goodsWeight(data, t) : new BigDecimal(weight);
            if (grams.signum() < 0) {
                return error(1, "重量不能小于0");
            }
            return ok(number(postage(data, t.getString("logistic_id"), grams)));
        });
        // id: the order id -> a further parcel with its own logistics number (in error_info)
        s.register("wdgj.pda.package.add", (f, data) -> {
            JSONObject t = find(data.getJSONArray("trades"), "trade_id", f.get("id"));
            if (t == null) {
                return error(1, "订单不存在");
            }
            if (!t.containsKey("packages")) {
                t.put("packages", new JSONArray());
            }
            JSONArray packages = t.getJSONArray("packages");
            JSONObject p = new JSONObject(true);
            p.put("logistic_no", t.getString("logistic_no") + "-" + (packages.size() + 2));
            p.put("time", now());
            packages.add(p);
            log(t, f.get("loginname"), "PDA追加物流包裹" + p.getString("logistic_no"));
            return ok(p.getString("logistic_no"));
        });
        // Trade_ID -> the estimate from the goods' present weights, in error_info
        s.register("wdgj.pda.update.estimateWeight", (f, data) -> {
            JSONObject t = find(data.getJSONArray("trades"), "trade_id", f.get("Trade_ID"));
            if (t == null) {
                return error(1, "订单不存在");
            }
            return ok(number(goodsWeight(data, t)));
        });
        // the parcel weight of TradeNO; OperationType 1 keeps a weight already saved (answers 1
        // to ask), 0 replaces it
        s.register("wdgj.pda.update.packageweight", (f, data) -> {
            JSONObject t = trade(data, f.get("TradeNO"));
            if (t == null) {
                return error(2, "订单不存在：" + f.get("TradeNO"));
            }
            BigDecimal weight = new BigDecimal(f.get("weight"));
            if (weight.signum() <= 0) {
                return error(2, "重量必须大于0");
            }
            String saved = t.getString("weight");
            if ("1".equals(f.get("OperationType")) && saved != null && !saved.isEmpty()) {
                return error(1, "订单" + t.getString("trade_no") + "已称重" + saved + "克，是否覆盖？");
            }
            t.put("weight", number(weight));
            t.put("weigher", f.get("operater"));
            log(t, f.get("operater"), "PDA包裹称重" + number(weight) + "克");
            return ok("");
        });
        // TradeNO: a summary, wave or picking cart number (OperationType 1) or a goods barcode
        // (2); content PrintCollectMulti 1: orders of several lines, else of one -> orders, one
        // row per goods line of each order still to check out
        s.register("wdgj.pda.singleout.get", (f, data) -> {
            String code = f.get("TradeNO");
            JSONObject content = TradeMethods.content(f);
            boolean multi = "1".equals(content.getString("PrintCollectMulti"));
            JSONArray orders = new JSONArray();
            for (Object o : data.getJSONArray("trades")) {
                JSONObject t = (JSONObject) o;
                JSONArray lines = t.getJSONArray("goods");
                boolean member;
                if ("2".equals(f.get("OperationType"))) {
                    member = false;
                    for (Object l : lines) {
                        JSONObject g = goods(data, (JSONObject) l);
                        member |= code.equalsIgnoreCase(g.getString("barcode"));
                    }
                } else {
                    member = code.equalsIgnoreCase(t.getString("print_collect")) || code.equalsIgnoreCase(t.getString("wave_no"))
                            || code.equals(t.getString("wave_id"));
                }
                if (!member || !inWarehouse(f, t) || TradeMethods.refusal(t) != null || "1".equals(t.getString("bstockout"))
                        || (lines.size() > 1) != multi) {
                    continue;
                }
                JSONObject l = find(data.getJSONArray("logistics"), "logistic_id", t.getString("logistic_id"));
                for (Object lo : lines) {
                    JSONObject line = (JSONObject) lo;
                    JSONObject g = goods(data, line);
                    JSONObject row = new JSONObject(true);
                    row.put("TradeID", t.getString("trade_id"));
                    row.put("TradeNO", t.getString("trade_no"));
                    row.put("GoodsID", g.getString("goods_id"));
                    row.put("GoodsNO", g.getString("goods_no"));
                    row.put("GoodsName", g.getString("goods_name"));
                    row.put("SpecID", g.getString("spec_id"));
                    row.put("SpecName", g.getString("spec_name"));
                    row.put("Unit", g.getString("unit"));
                    row.put("SellCount", number(line.getBigDecimal("count")));
                    row.put("BarCode", g.getString("barcode"));
                    row.put("ExtCode", g.getString("fzbarcode"));
                    row.put("ShopID", t.getString("shop"));
                    row.put("LogisticID", t.getString("logistic_id"));
                    row.put("LogisticName", l.getString("logistic_name"));
                    row.put("PostID", t.getString("logistic_no"));
                    row.put("printed", !t.getString("printed").isEmpty());
                    orders.add(row);
                }
            }
            if (orders.isEmpty()) {
                return error(1, "没有待出库的订单：" + code);
            }
            JSONObject answer = ok("");
            answer.put("orders", orders);
            return answer;
        });
        // tradeno (order or logistics number) -> the goods still to box; with ID: whether that box
        // number is free
        s.register("wdgj.pda.tradelist.getbypacking", (f, data) -> {
            JSONObject t = trade(data, f.get("tradeno"));
            if (t == null || !inWarehouse(f, t)) {
                return error(1, "订单不存在：" + f.get("tradeno"));
            }
            if (f.containsKey("ID")) {
                for (Object o : data.getJSONArray("trades")) {
                    JSONArray boxes = ((JSONObject) o).getJSONArray("boxes");
                    if (boxes != null && find(boxes, "billno", f.get("ID")) != null) {
                        return error(1, "装箱单号" + f.get("ID") + "已使用");
                    }
                }
                return ok("");
            }
            if (!t.getString("freezereason").isEmpty()) {
                return error(1, "订单已冻结，冻结原因：" + t.getString("freezereason"));
            }
            JSONArray list = new JSONArray();
            for (Object o : goodsLines(data, t)) {
                JSONObject line = (JSONObject) o;
                JSONObject row = new JSONObject(true);
                row.put("goodsid", line.getString("goods_id"));
                row.put("specid", line.getString("spec_id"));
                row.put("goodsno", line.getString("goods_no"));
                row.put("goodsname", line.getString("goods_name"));
                row.put("specname", line.getString("spec_name"));
                row.put("unit", line.getString("unit"));
                row.put("barcode", line.getString("barcode"));
                row.put("fzbarcode", line.getString("fzbarcode"));
                row.put("goodscount", number(line.getBigDecimal("goods_count").subtract(BigDecimal.valueOf(boxed(t, line.getString("spec_id"))))));
                row.put("positions_name", line.getString("position_name"));
                row.put("picname", line.getString("picname"));
                row.put("picurl", line.getString("picurl"));
                row.put("bfit", "1".equals(line.getString("bfit")) ? "True" : "False");
                list.add(row);
            }
            JSONObject answer = ok("");
            answer.put("tradeno", t.getString("trade_no"));
            answer.put("tradeid", t.getString("trade_id"));
            answer.put("bstockout", t.getString("bstockout"));
            answer.put("goodslist", list);
            return answer;
        });
        // content {tradeid, billno (empty: a new number), operater, goodslist [{goodsid, specid,
        // goodscount …}]} -> a box of the order; billid
        s.register("wdgj.pda.packinglist.create", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject t = find(data.getJSONArray("trades"), "trade_id", c.getString("tradeid"));
            if (t == null) {
                return error(1, "订单不存在");
            }
            JSONArray goodslist = c.getJSONArray("goodslist");
            if (goodslist == null || goodslist.isEmpty()) {
                return error(1, "装箱货品不能为空");
            }
            for (Object o : goodslist) {
                JSONObject g = (JSONObject) o;
                BigDecimal ordered = BigDecimal.ZERO;
                for (Object lo : t.getJSONArray("goods")) {
                    JSONObject line = (JSONObject) lo;
                    if (line.getString("spec_id").equals(g.getString("specid"))) {
                        ordered = ordered.add(line.getBigDecimal("count"));
                    }
                }
                if (g.getBigDecimal("goodscount").compareTo(ordered.subtract(BigDecimal.valueOf(boxed(t, g.getString("specid"))))) > 0) {
                    return error(1, "货品" + g.getString("goodsno") + "装箱数量超过待装箱数量");
                }
                // a box's goods count under num, as PickingMethods' boxes keep it
                g.put("num", g.getDoubleValue("goodscount"));
            }
            if (!t.containsKey("boxes")) {
                t.put("boxes", new JSONArray());
            }
            int n = 1;
            for (Object o : data.getJSONArray("trades")) {
                JSONArray boxes = ((JSONObject) o).getJSONArray("boxes");
                n += boxes == null ? 0 : boxes.size();
            }
            String billno = c.getString("billno");
            JSONObject box = new JSONObject(true);
            box.put("billid", String.valueOf(7000 + n));
            box.put("billno", billno == null || billno.isEmpty() ? "ZX" + (7000 + n) : billno);
            box.put("operater", c.getString("operater"));
            box.put("goods", goodslist);
            t.getJSONArray("boxes").add(box);
            log(t, c.getString("operater"), "PDA装箱" + box.getString("billno"));
            JSONObject answer = ok("");
            answer.put("billid", box.getString("billid"));
            answer.put("billno", box.getString("billno"));
            return answer;
        });
    }

    /** An order of tradebatch.get: its fields and goods; ispostno 1 when code is one of its further parcels. */
    private static JSONObject order(JSONObject data, JSONObject t, String code) {
        JSONObject row = tradeFields(data, t);
        JSONArray packages = t.getJSONArray("packages");
        row.put("ispostno", packages != null && find(packages, "logistic_no", code) != null ? 1 : 0);
        row.put("goods_list", goodsLines(data, t));
        return row;
    }
}
