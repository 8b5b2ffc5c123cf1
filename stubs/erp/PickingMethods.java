package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of order picking, sorting, assembly and serials.
 * <p>
 * Data: a summary batch is the orders ("trades") that share a print_collect number, each in its
 * slot print_pos (a wave's orders, by its number or cart, in their wave_pos); "prepackages" (a
 * prepack number, its position and orders); "boms" (a product made of materials: goods_id,
 * spec_id, num, and materials of goods_id, spec_id, num per num products); "stockins" and
 * "stockouts" (orders with goods lines, for the serial numbers in and out); "operators" are the
 * staff (isassembler "1": they assemble). Picks, assemblies and boxes change "stock" and the
 * orders, so later queries show them.
 */
public class PickingMethods {

    public static void register(ErpServer s) {
        // print_collect (a summary batch, or a wave's number or cart) in WareHouse_ID -> goods_list,
        // a line per goods and position (Page_No/Page_Size)
        s.register("wdgj.pda.collect.picking", (f, data) -> {
            List<JSONObject> trades = batch(data, f);
            if (trades.isEmpty()) {
                return error(1, "汇总单批次不存在：" + f.get("print_collect"));
            }
            JSONObject answer = ok("");
            answer.put("goods_list", QueryMethods.page(summary(data, trades), f, Integer.MAX_VALUE));
            return answer;
        });
        // the same lines with goodslayout "(slot)×count,…"; error_info is the number of orders
        s.register("wdgj.pda.collect.single", (f, data) -> {
            List<JSONObject> trades = batch(data, f);
            if (trades.isEmpty()) {
                return error(1, "汇总单批次不存在：" + f.get("print_collect"));
            }
            JSONObject answer = ok(String.valueOf(trades.size()));
            answer.put("goods_list", summary(data, trades));
            return answer;
        });
        // a line per order and goods: the order, its slot (printpos), logistics number, wave
        s.register("wdgj.pda.collect.sorting", (f, data) -> {
            List<JSONObject> trades = batch(data, f);
            if (trades.isEmpty()) {
                return error(1, "汇总单批次或拣货车不存在：" + f.get("print_collect"));
            }
            JSONArray list = new JSONArray();
            for (JSONObject t : trades) {
                boolean wave = !WaveMethods.empty(t.getString("wave_id"));
                for (JSONObject g : WaveMethods.rows(t, "goods")) {
                    JSONObject line = WaveMethods.goodsLine(data, t.getIntValue("warehouse_id"),
                            g.getString("goods_id"), g.getString("spec_id"), g.getString("position_id"));
                    line.put("goods_count", g.getDoubleValue("count"));
                    line.put("tradeid", t.getString("trade_id"));
                    line.put("tradeno", t.getString("trade_no"));
                    line.put("postid", t.getString("logistic_no"));
                    line.put("printpos", slot(t));
                    line.put("waveid", wave ? t.getString("wave_id") : "");
                    line.put("sorting_no", f.get("print_collect"));
                    list.add(line);
                }
            }
            JSONObject answer = ok("");
            answer.put("goods_list", list);
            return answer;
        });
        // content {"goodlist": [{goods_id, spec_id, goods_count, positions_name}]}: the picked
        // counts leave their positions in WareHouse_ID
        s.register("wdgj.pda.pick.confirm", (f, data) -> {
            List<Object[]> moves = new ArrayList<>();
            for (JSONObject l : WaveMethods.rows(JSON.parseObject(f.get("content")), "goodlist")) {
                double count = l.getDoubleValue("goods_count");
                if (count <= 0) {
                    continue;
                }
                JSONObject p = GoodsMethods.position(data, f.get("WareHouse_ID"), l.getString("positions_name"));
                JSONObject st = p == null ? null : stock(data, f.get("WareHouse_ID"), l.getString("spec_id"), p.getString("position_id"));
                if (st == null || st.getDoubleValue("count") < count) {
                    return error(1, l.getString("goodsname") + "在货位" + l.getString("positions_name") + "库存不足");
                }
                moves.add(new Object[]{st, -count});
            }
            if (moves.isEmpty()) {
                return error(1, "没有拣货数量");
            }
            move(data, moves);
            return ok("");
        });
        // content {operater, tradeid, boxbarcode, goods: [{goodsid, specid, num}]}: the goods go
        // into the order's box; a box code is one box, no more than the order's count is boxed
        s.register("wdgj.pda.box.goods", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject t = find(data.getJSONArray("trades"), "trade_id", c.getString("tradeid"));
            if (t == null) {
                return error(1, "订单不存在");
            }
            for (JSONObject other : WaveMethods.rows(data, "trades")) {
                if (find(WaveMethods.list(other, "boxes"), "boxbarcode", c.getString("boxbarcode")) != null) {
                    return error(1, "箱码" + c.getString("boxbarcode") + "已使用");
                }
            }
            JSONArray goods = c.getJSONArray("goods");
            if (goods == null || goods.isEmpty()) {
                return error(1, "装箱货品为空");
            }
            for (JSONObject g : goods.toJavaList(JSONObject.class)) {
                JSONObject line = find(t.getJSONArray("goods"), "spec_id", g.getString("specid"));
                if (line == null || boxed(t, g.getString("specid")) + g.getDoubleValue("num") > line.getDoubleValue("count")) {
                    return error(1, g.getString("goodsname") + "装箱数量大于订单数量");
                }
            }
            JSONObject box = new JSONObject(true);
            box.put("boxbarcode", c.getString("boxbarcode"));
            box.put("operater", c.getString("operater"));
            box.put("goods", goods);
            WaveMethods.list(t, "boxes").add(box);
            TradeMethods.log(t, c.getString("operater"), "PDA装箱：" + c.getString("boxbarcode"));
            return ok("");
        });
        // OperationType 1: TradeNO an order (number, id or logistics number) -> its prepack's row
        // of it; 2: TradeNO a position -> the orders of the prepacks kept there
        s.register("wdgj.pda.package.check", (f, data) -> {
            String code = f.get("TradeNO");
            JSONArray orders = new JSONArray();
            for (JSONObject p : WaveMethods.rows(data, "prepackages")) {
                JSONObject position = find(data.getJSONArray("positions"), "position_id", p.getString("position_id"));
                boolean here = p.getString("warehouse_id").equals(f.get("WareHouse_ID"))
                        && position.getString("position_name").equalsIgnoreCase(code);
                for (Object id : p.getJSONArray("trade_ids")) {
                    JSONObject t = find(data.getJSONArray("trades"), "trade_id", id);
                    if ("2".equals(f.get("OperationType")) ? here : t == TradeMethods.trade(data, code)) {
                        JSONObject row = new JSONObject(true);
                        row.put("prepackagingno", p.getString("prepackaging_no"));
                        row.put("tradeid", t.getString("trade_id"));
                        row.put("tradeno", t.getString("trade_no"));
                        row.put("logistic_no", t.getString("logistic_no"));
                        row.put("goods_list", TradeMethods.goodsLines(data, t));
                        orders.add(row);
                    }
                }
            }
            if (orders.isEmpty()) {
                return error(1, ("2".equals(f.get("OperationType")) ? "货位上没有预包：" : "订单不属于预包：") + code);
            }
            JSONObject answer = ok("");
            answer.put("orders", orders);
            return answer;
        });
        // the operators of OperationType (4: the assemblers; else every one) -> operaters
        s.register("wdgj.pda.staff.list", (f, data) -> {
            boolean assemblers = "4".equals(f.get("OperationType"));
            JSONArray list = new JSONArray();
            for (JSONObject o : WaveMethods.rows(data, "operators")) {
                if (!assemblers || "1".equals(o.getString("isassembler"))) {
                    list.add(o);
                }
            }
            JSONObject answer = ok("");
            answer.put("operaters", list);
            return answer;
        });
        // quick assembly: BarCode of a product in WareHouse_ID -> goodslist, a row per BOM that
        // makes it, with rawmateriallist and the positions of product and materials
        s.register("wdgj.pda.assemble.goods", (f, data) -> {
            JSONArray list = boms(data, f.get("BarCode"), f.get("WareHouse_ID"));
            if (list.isEmpty()) {
                return error(1, "条码" + f.get("BarCode") + "没有对应的BOM成品");
            }
            JSONObject answer = ok("");
            answer.put("goodslist", list);
            return answer;
        });
        // OperationType 1 assembles reservedword products of BarCode's BOM (products in,
        // materials out), else takes them apart; content names the positions (positionsname_goods,
        // positionsname_material: position_id, goodsid, specid, num), else the picking positions
        s.register("wdgj.pda.assemblyordisassembly.create", (f, data) -> {
            String warehouse = f.get("WareHouse_ID");
            JSONArray found = boms(data, f.get("BarCode"), warehouse);
            double n = Double.parseDouble(f.getOrDefault("reservedword", "0"));
            if (found.isEmpty() || n <= 0) {
                return error(1, found.isEmpty() ? "BOM不存在" : "数量必须大于0");
            }
            JSONObject product = found.getJSONObject(0);
            int sign = "1".equals(f.get("OperationType")) ? 1 : -1;
            JSONObject c = f.containsKey("content") ? JSON.parseObject(f.get("content")) : new JSONObject();
            JSONArray lines = new JSONArray();
            lines.add(line(product.getString("goodsid"), product.getString("specid"),
                    chosen(c, "positionsname_goods", product.getString("specid")), sign * n));
            for (JSONObject m : JSON.parseArray(product.getString("rawmateriallist"), JSONObject.class)) {
                lines.add(line(m.getString("goodsid"), m.getString("specid"), chosen(c, "positionsname_material", m.getString("specid")),
                        -sign * n * m.getDoubleValue("num") / product.getDoubleValue("num")));
            }
            return stockChange(data, lines, warehouse, f, sign == 1 ? "组装" : "拆卸");
        });
        // BarCode: OperationType 1 a material -> the goods; 2 a product -> its BOMs, or the goods
        // itself when no BOM makes it; WareHouse_ID the material (and product) warehouse
        s.register("wdgj.pda.newassembly.goods", (f, data) -> {
            String[] warehouses = f.get("WareHouse_ID").split(",");
            String warehouse = warehouses[warehouses.length - 1];
            JSONArray list = "2".equals(f.get("OperationType")) ? boms(data, f.get("BarCode"), warehouse) : new JSONArray();
            if (list.isEmpty()) {
                for (JSONObject g : GoodsMethods.findGoods(data, f.get("BarCode"), "0")) {
                    list.add(assembleRow(data, g, warehouse, 1));
                }
            }
            if (list.isEmpty()) {
                return error(1, "货品不存在：" + f.get("BarCode"));
            }
            JSONObject answer = ok("");
            answer.put("goodslist", list);
            return answer;
        });
        // content {goodslist, materiallist: [{position_id, goodsid, specid, num, warehouseid}]}:
        // the materials go out of stock, the products in
        s.register("wdgj.pda.newassemblyordisassembly.create", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONArray lines = new JSONArray();
            for (String key : new String[]{"materiallist", "goodslist"}) {
                for (JSONObject l : WaveMethods.rows(c, key)) {
                    double num = l.getDoubleValue("num");
                    JSONObject line = line(l.getString("goodsid"), l.getString("specid"), l.getString("position_id"),
                            "goodslist".equals(key) ? num : -num);
                    line.put("warehouse_id", l.getString("warehouseid"));
                    lines.add(line);
                }
            }
            if (WaveMethods.rows(c, "materiallist").isEmpty() || WaveMethods.rows(c, "goodslist").isEmpty()) {
                return error(1, "原料和成品都不能为空");
            }
            return stockChange(data, lines, f.get("WareHouse_ID"), f, "组装拆卸");
        });
        // stock-in (out) orders of WareHouse_ID that hold serial goods, by tradeno (all when empty)
        s.register("wdgj.pda.stockin.query", (f, data) -> serialOrders(data, f, "stockins"));
        s.register("wdgj.pda.stockout.query", (f, data) -> serialOrders(data, f, "stockouts"));
        // StockIn_ID (StockOut_ID) -> order_infos, the order's goods lines
        s.register("wdgj.pda.stockin.detail", (f, data) -> serialDetail(data, find(data.getJSONArray("stockins"), "order_id", f.get("StockIn_ID"))));
        s.register("wdgj.pda.stockout.detail", (f, data) -> serialDetail(data, find(data.getJSONArray("stockouts"), "order_id", f.get("StockOut_ID"))));
    }

    // ---- summary batches ----

    /** The open orders of the batch (print_collect) in the warehouse, or of the wave with that number or cart. */
    static List<JSONObject> batch(JSONObject data, Map<String, String> f) {
        String code = f.getOrDefault("print_collect", "");
        List<JSONObject> trades = new ArrayList<>();
        for (JSONObject t : WaveMethods.rows(data, "trades")) {
            if (!code.isEmpty() && code.equalsIgnoreCase(t.getString("print_collect")) && TradeMethods.inWarehouse(f, t)
                    && !TradeMethods.shipped(t)) {
                trades.add(t);
            }
        }
        for (JSONObject w : WaveMethods.rows(data, "waves")) {
            if (trades.isEmpty() && !code.isEmpty() && (code.equalsIgnoreCase(w.getString("wave_no")) || code.equalsIgnoreCase(w.getString("cart")))) {
                trades.addAll(WaveMethods.members(data, w));
            }
        }
        trades.sort((a, b) -> slot(a).compareTo(slot(b)));
        return trades;
    }

    /** The order's slot: its wave position in a wave, else its print position. */
    static String slot(JSONObject t) {
        return WaveMethods.empty(t.getString("wave_id")) ? t.getString("print_pos") : t.getString("wave_pos");
    }

    /** A line per goods and position of the orders, with counts, picked counts and the slots' layout. */
    static JSONArray summary(JSONObject data, List<JSONObject> trades) {
        Map<String, JSONObject> lines = new LinkedHashMap<>();
        for (JSONObject t : trades) {
            for (JSONObject g : WaveMethods.rows(t, "goods")) {
                String key = g.getString("spec_id") + "/" + g.getString("position_id");
                JSONObject line = lines.get(key);
                if (line == null) {
                    line = WaveMethods.goodsLine(data, t.getIntValue("warehouse_id"), g.getString("goods_id"),
                            g.getString("spec_id"), g.getString("position_id"));
                    lines.put(key, line);
                }
                String count = GoodsMethods.number(g.getDoubleValue("count"));
                line.put("goods_count", line.getDoubleValue("goods_count") + g.getDoubleValue("count"));
                line.put("goods_downcount", line.getDoubleValue("goods_downcount") + g.getDoubleValue("picked"));
                line.put("goodslayout", (line.containsKey("goodslayout") ? line.getString("goodslayout") + "," : "")
                        + "(" + slot(t) + ")×" + count);
                line.put("tradeid", t.getString("trade_id"));
                line.put("tradeno", t.getString("trade_no"));
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject line : lines.values()) {
            line.put("count", GoodsMethods.number(line.getDoubleValue("goods_count")));
            out.add(line);
        }
        out.sort((a, b) -> ((JSONObject) a).getString("position_name").compareTo(((JSONObject) b).getString("position_name")));
        return out;
    }

    /** How many of the goods (spec_id) the order's boxes (box.goods, packinglist.create) hold. */
    static double boxed(JSONObject t, String specId) {
        double sum = 0;
        for (JSONObject box : WaveMethods.rows(t, "boxes")) {
            for (JSONObject g : WaveMethods.rows(box, "goods")) {
                sum += specId.equals(g.getString("specid")) ? g.getDoubleValue("num") : 0;
            }
        }
        return sum;
    }

    // ---- stock ----

    /** The stock row of the spec at the position in the warehouse, or null. */
    static JSONObject stock(JSONObject data, String warehouse, String specId, String positionId) {
        for (JSONObject st : WaveMethods.rows(data, "stock")) {
            if (st.getString("warehouse_id").equals(warehouse) && st.getString("spec_id").equals(specId)
                    && st.getString("position_id").equals(positionId)) {
                return st;
            }
        }
        return null;
    }

    /** Applies the moves (stock row, change); a new row joins the stock. */
    static void move(JSONObject data, List<Object[]> moves) {
        for (Object[] m : moves) {
            JSONObject st = (JSONObject) m[0];
            st.put("count", GoodsMethods.amount(st.getDoubleValue("count") + (Double) m[1]));
            if (!data.getJSONArray("stock").contains(st)) {
                data.getJSONArray("stock").add(st);
            }
        }
    }

    static JSONObject line(String goodsId, String specId, String positionId, double change) {
        JSONObject l = new JSONObject(true);
        l.put("goods_id", goodsId);
        l.put("spec_id", specId);
        l.put("position_id", positionId);
        l.put("change", change);
        return l;
    }

    /** The position content chose for the spec (the list under key), or null. */
    static String chosen(JSONObject c, String key, String specId) {
        JSONObject p = find(WaveMethods.list(c, key), "specid", specId);
        return p == null ? null : p.getString("position_id");
    }

    /**
     * Changes the stock by the lines (goods_id, spec_id, position_id — none: the goods' picking
     * position —, change, warehouse_id — none: the warehouse given); goods coming in without a
     * position there go to the one chosen or the goods' own position_id; nothing changes when a
     * goods has no position or too little stock. The change is noted in "assemblies".
     */
    static JSONObject stockChange(JSONObject data, JSONArray lines, String warehouse, Map<String, String> f, String kind) {
        List<Object[]> moves = new ArrayList<>();
        for (JSONObject l : lines.toJavaList(JSONObject.class)) {
            String w = WaveMethods.empty(l.getString("warehouse_id")) ? warehouse : l.getString("warehouse_id");
            JSONObject g = GoodsMethods.goods(data, l.getString("goods_id"), l.getString("spec_id"));
            if (g == null) {
                return error(1, "货品不存在");
            }
            List<JSONObject> rows = GoodsMethods.stockRows(data, w, g, l.getString("position_id"));
            String position = WaveMethods.empty(l.getString("position_id")) ? g.getString("position_id") : l.getString("position_id");
            if (rows.isEmpty() && l.getDoubleValue("change") > 0) {
                JSONObject p = position == null ? null : find(data.getJSONArray("positions"), "position_id", position);
                if (p == null || !p.getString("warehouse_id").equals(w)) {
                    return error(1, g.getString("goods_name") + "在该仓库没有货位");
                }
                JSONObject row = new JSONObject(true);
                row.put("warehouse_id", Integer.parseInt(w));
                row.put("goods_id", g.getString("goods_id"));
                row.put("spec_id", g.getString("spec_id"));
                row.put("position_id", position);
                row.put("count", 0);
                rows.add(row);
            }
            if (rows.isEmpty() || rows.get(0).getDoubleValue("count") + l.getDoubleValue("change") < 0) {
                return error(1, g.getString("goods_name") + "库存不足");
            }
            moves.add(new Object[]{rows.get(0), l.getDouble("change")});
        }
        move(data, moves);
        JSONObject record = new JSONObject(true);
        record.put("kind", kind);
        record.put("operater", f.get("operater"));
        record.put("lines", lines);
        WaveMethods.list(data, "assemblies").add(record);
        return ok("");
    }

    // ---- BOMs ----

    /** The BOMs whose product code is barcode, as goodslist rows with their materials. */
    static JSONArray boms(JSONObject data, String barcode, String warehouse) {
        JSONArray list = new JSONArray();
        for (JSONObject g : GoodsMethods.findGoods(data, barcode, "0")) {
            for (JSONObject bom : WaveMethods.rows(data, "boms")) {
                if (bom.getString("spec_id").equals(g.getString("spec_id"))) {
                    JSONObject row = assembleRow(data, g, warehouse, bom.getDoubleValue("num"));
                    row.put("bomid", bom.getString("bom_id"));
                    row.put("bomname", bom.getString("bom_name"));
                    JSONArray materials = new JSONArray();
                    for (JSONObject m : WaveMethods.rows(bom, "materials")) {
                        JSONObject mg = GoodsMethods.goods(data, m.getString("goods_id"), m.getString("spec_id"));
                        JSONObject mr = assembleRow(data, mg, warehouse, m.getDoubleValue("num"));
                        mr.put("positionsname_material", mr.getJSONArray("positionlist").toJSONString());
                        mr.put("materialNum", GoodsMethods.number(m.getDoubleValue("num")));
                        materials.add(mr);
                    }
                    row.put("rawmateriallist", materials.toJSONString());
                    row.put("positionsname_goods", row.getJSONArray("positionlist").toJSONString());
                    list.add(row);
                }
            }
        }
        return list;
    }

    /** A goods row as AssembleGoods reads it, num per BOM, with its positions in the warehouse. */
    static JSONObject assembleRow(JSONObject data, JSONObject g, String warehouse, double num) {
        JSONObject row = GoodsMethods.shortFields(g);
        row.put("fzbarcode", g.getString("fzbarcode"));
        row.put("picurl", g.getString("picurl"));
        row.put("num", GoodsMethods.number(num));
        row.put("positionlist", GoodsMethods.positions(GoodsMethods.warehouseRow(data, g, warehouse)));
        return row;
    }

    // ---- orders with serial goods ----

    static JSONObject serialOrders(JSONObject data, Map<String, String> f, String table) {
        String code = f.getOrDefault("tradeno", "");
        JSONArray list = new JSONArray();
        for (JSONObject o : WaveMethods.rows(data, table)) {
            if (o.getString("warehouse_id").equals(f.get("WareHouse_ID")) && (code.isEmpty() || code.equalsIgnoreCase(o.getString("order_no")))) {
                double total = 0;
                for (JSONObject l : WaveMethods.rows(o, "goods")) {
                    total += l.getDoubleValue("count");
                }
                JSONObject row = new JSONObject(true);
                row.put("OrderID", o.getString("order_id"));
                row.put("OrderNO", o.getString("order_no"));
                row.put("theCause", o.getString("cause"));
                row.put("ProviderName", o.getString("provider_name"));
                row.put("regOperator", o.getString("operator"));
                row.put("regDate", o.getString("reg_date"));
                row.put("totalCount", GoodsMethods.number(total));
                list.add(row);
            }
        }
        if (!code.isEmpty() && list.isEmpty()) {
            return error(1, "单据不存在：" + code);
        }
        JSONArray page = QueryMethods.page(list, f, Integer.MAX_VALUE);
        JSONObject answer = ok("");
        // none is an empty text, which the serial screen tells as "no order"
        answer.put("orders", page.isEmpty() ? "" : page);
        return answer;
    }

    static JSONObject serialDetail(JSONObject data, JSONObject order) {
        if (order == null) {
            return error(1, "单据不存在");
        }
        JSONArray infos = new JSONArray();
        for (JSONObject l : WaveMethods.rows(order, "goods")) {
            JSONObject g = GoodsMethods.goods(data, l.getString("goods_id"), l.getString("spec_id"));
            JSONObject p = find(data.getJSONArray("positions"), "position_id", l.getString("position_id"));
            JSONObject row = new JSONObject(true);
            row.put("OrderID", order.getString("order_id"));
            row.put("GoodsID", g.getString("goods_id"));
            row.put("SpecID", g.getString("spec_id"));
            row.put("GoodsNo", g.getString("goods_no"));
            row.put("GoodsName", g.getString("goods_name"));
            row.put("SpecName", g.getString("spec_name"));
            row.put("BarCode", g.getString("barcode"));
            row.put("FzBarCode", g.getString("fzbarcode"));
            row.put("Unit", g.getString("unit"));
            row.put("GoodsCount", GoodsMethods.number(l.getDoubleValue("count")));
            row.put("PositionsName", p == null ? "" : p.getString("position_name"));
            row.put("picurl", g.getString("picurl"));
            row.put("bSN", "1".equals(g.getString("bsn")) ? "1" : "0");
            infos.add(row);
        }
        JSONObject answer = ok("");
        answer.put("order_infos", infos);
        return answer;
    }
}
