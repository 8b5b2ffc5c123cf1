package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.GoodsMethods.addStock;
import static erp.GoodsMethods.amount;
import static erp.GoodsMethods.findGoods;
import static erp.GoodsMethods.goods;
import static erp.GoodsMethods.line;
import static erp.GoodsMethods.number;
import static erp.GoodsMethods.position;
import static erp.GoodsMethods.positions;
import static erp.GoodsMethods.stockRows;
import static erp.GoodsMethods.warehouseRow;
import static erp.WaveMethods.rows;

/**
 * ERP stand-in, the methods of other stock in/out, transfer orders, allots, position binding,
 * exchange and put-on-shelves. They all work on the "stock" rows (a row binds goods to a
 * position with its count, type "temp" a temporary binding; a position of type "temp" is a cart),
 * "causes" (listtype 7 out, 8 in), "serials" (sn, warehouse_id, goods_id, spec_id, status in/out)
 * and "dborders" (transfer orders: bill_id, bill_no, warehouse_out, warehouse_in, details with
 * count, out and in). A write that fails leaves the data as it was.
 */
public class AllotMethods {

    public static void register(ErpServer s) {
        s.register("wdgj.com.thecause.query", (f, data) -> {
            JSONObject answer = ok("");
            answer.put("causes", data.getJSONArray("causes"));
            return answer;
        });
        // other stock in: order_infos (goods_id, spec_id, sell_count, postion: a position name,
        // the goods' picking position when empty, sn_infos, batch_infos: batchno, productiondate,
        // expirationdate, batch_count, added to that batch or a new one) into warehouse_id
        s.register("wdgj.com.stockin.create", atomic((f, data) -> {
            JSONObject c = content(f);
            String wh = c.getString("warehouse_id");
            for (JSONObject item : rows(c, "order_infos")) {
                JSONObject g = goods(data, item.getString("goods_id"), item.getString("spec_id"));
                double n = item.getDoubleValue("sell_count");
                if (g == null || n <= 0) {
                    return error(1, g == null ? "货品不存在" : g.getString("goods_name") + "入库数量必须大于0");
                }
                JSONObject p = empty(item.getString("postion")) ? pickPosition(data, wh, g) : position(data, wh, item.getString("postion"));
                if (p == null) {
                    return error(1, "货品" + g.getString("goods_name") + "没有入库货位，请先绑定货位");
                }
                addStock(data, wh, g, p, n);
                for (JSONObject b : rows(item, "batch_infos")) {
                    b.put("batchcount", b.getString("batch_count"));
                    PurchaseMethods.addBatch(data, wh, g, b);
                }
                String bad = serials(data, item.getJSONArray("sn_infos"), "sid", g, null, wh);
                if (bad != null) {
                    return error(1, "序列号" + bad + "已在库");
                }
            }
            return ok("入库成功");
        }));
        // other stock out: order_infos (goods_id, spec_id, sell_count, postion in precise mode,
        // sn_infos, batchlist: batchno, batchcount taken off that batch) from warehouse_id
        s.register("wdgj.com.stockout.create", atomic((f, data) -> {
            JSONObject c = content(f);
            String wh = c.getString("warehouse_id");
            for (JSONObject item : rows(c, "order_infos")) {
                JSONObject g = goods(data, item.getString("goods_id"), item.getString("spec_id"));
                if (g == null) {
                    return error(1, "货品不存在");
                }
                JSONObject p = empty(item.getString("postion")) ? null : position(data, wh, item.getString("postion"));
                if (!take(data, wh, g, p, item.getDoubleValue("sell_count"))) {
                    return error(1, "货品" + g.getString("goods_name") + "库存不足");
                }
                for (JSONObject b : rows(item, "batchlist")) {
                    JSONObject batch = GoodsMethods.batch(data, wh, g, b.getString("batchno"));
                    if (batch == null || batch.getDoubleValue("stock") < b.getDoubleValue("batchcount")) {
                        return error(1, g.getString("goods_name") + "的批次" + b.getString("batchno") + "库存不足");
                    }
                    batch.put("stock", amount(batch.getDoubleValue("stock") - b.getDoubleValue("batchcount")));
                }
                String bad = serials(data, item.getJSONArray("sn_infos"), "sid", g, wh, null);
                if (bad != null) {
                    return error(1, "序列号" + bad + "未入库或已出库");
                }
            }
            return ok("出库成功");
        }));
        // transfer orders of WareHouse_ID still to ship (SearchType out) or to receive (in), a page
        s.register("wdgj.pda.dborder.query", (f, data) -> {
            boolean out = "out".equals(f.get("SearchType"));
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("dborders")) {
                JSONObject order = (JSONObject) o;
                if (order.getString(out ? "warehouse_out" : "warehouse_in").equals(f.get("WareHouse_ID"))
                        && left(order, out) > 0) {
                    list.add(orderRow(data, order));
                }
            }
            JSONArray page = QueryMethods.page(list, f, Integer.MAX_VALUE);
            JSONObject answer = ok("");
            if (!page.isEmpty()) {
                answer.put("orders", page);
            }
            return answer;
        });
        // the goods of transfer order ID with their counts and positions in the warehouse of the side
        s.register("wdgj.pda.dborder.detail", (f, data) -> {
            JSONObject order = find(data.getJSONArray("dborders"), "bill_id", f.get("ID"));
            if (order == null) {
                return error(1, "调拨单不存在");
            }
            String wh = order.getString("out".equals(f.get("SearchType")) ? "warehouse_out" : "warehouse_in");
            JSONArray list = new JSONArray();
            for (JSONObject d : rows(order, "details")) {
                JSONObject row = warehouseRow(data, goods(data, d.getString("goods_id"), d.getString("spec_id")), wh);
                row.put("GoodsID", d.getString("goods_id"));
                row.put("SpecID", d.getString("spec_id"));
                row.put("GoodsNo", row.getString("goods_no"));
                row.put("GoodsName", row.getString("goods_name"));
                row.put("SpecName", row.getString("spec_name"));
                row.put("Unit", row.getString("unit"));
                row.put("BarCode", row.getString("barcode"));
                row.put("FzBarCode", row.getString("fzbarcode"));
                row.put("PositionName", row.getString("position_name"));
                row.put("GoodsCount", number(d.getDoubleValue("count")));
                row.put("OutCount", number(d.getDoubleValue("out")));
                row.put("InCount", number(d.getDoubleValue("in")));
                list.add(row);
            }
            JSONObject answer = ok("");
            answer.put("order_infos", list);
            return answer;
        });
        // TradeNO, a serial number: its goods when they are in transfer order ID and the serial
        // is in stock (OperationType 1, shipping) or shipped (0, receiving)
        s.register("wdgj.pda.dborderbysn.query", (f, data) -> {
            JSONObject order = find(data.getJSONArray("dborders"), "bill_id", f.get("ID"));
            JSONObject sn = find(data.getJSONArray("serials"), "sn", f.get("TradeNO"));
            boolean out = "1".equals(f.get("OperationType"));
            if (order == null || sn == null || !(out ? "in" : "out").equals(sn.getString("status"))
                    || out && !sn.getString("warehouse_id").equals(order.getString("warehouse_out"))
                    || line(order.getJSONArray("details"), sn.getString("goods_id"), sn.getString("spec_id")) == null) {
                return error(1, "序列号不属于该调拨单: " + f.get("TradeNO"));
            }
            JSONObject answer = ok("");
            answer.put("goodsid", sn.getString("goods_id"));
            answer.put("specid", sn.getString("spec_id"));
            return answer;
        });
        // ships (type 1) or receives (type 0) goods (goodsid, specid, num, postionname, SN) of
        // transfer order tradeid
        s.register("wdgj.pda.dborder.stock", atomic((f, data) -> {
            JSONObject c = content(f);
            JSONObject order = find(data.getJSONArray("dborders"), "bill_id", c.getString("tradeid"));
            if (order == null) {
                return error(1, "调拨单不存在");
            }
            boolean out = "1".equals(c.getString("type"));
            String wh = order.getString(out ? "warehouse_out" : "warehouse_in");
            for (JSONObject item : rows(c, "goods")) {
                JSONObject d = line(order.getJSONArray("details"), item.getString("goodsid"), item.getString("specid"));
                JSONObject g = goods(data, item.getString("goodsid"), item.getString("specid"));
                double n = item.getDoubleValue("num");
                if (d == null || n > (out ? d.getDoubleValue("count") - d.getDoubleValue("out")
                        : d.getDoubleValue("out") - d.getDoubleValue("in"))) {
                    return error(1, d == null ? "调拨单中没有该货品" : g.getString("goods_name") + "超出" + (out ? "待出库" : "待入库") + "数量");
                }
                String name = item.getString("postionname");
                JSONObject p = empty(name) ? (out ? null : pickPosition(data, wh, g)) : position(data, wh, name);
                if (out ? !empty(name) && p == null || !take(data, wh, g, p, n) : p == null) {
                    return error(1, g.getString("goods_name") + (out ? "库存不足" : "没有入库货位"));
                }
                if (!out) {
                    addStock(data, wh, g, p, n);
                }
                d.put(out ? "out" : "in", amount(d.getDoubleValue(out ? "out" : "in") + n));
                if (!empty(item.getString("sn"))) {
                    JSONArray sns = new JSONArray();
                    for (String sn : item.getString("sn").split(",")) {
                        sns.add(sn);
                    }
                    String bad = serials(data, sns, null, g, out ? wh : null, out ? null : wh);
                    if (bad != null) {
                        return error(1, "序列号" + bad + "不可用");
                    }
                }
            }
            return ok("保存成功");
        }));
        // a new transfer order from WareHouseOut to WareHouseIN of order_infos (GoodsID, SpecID,
        // GoodsCount), still to ship
        s.register("wdgj.pda.dborder.create", (f, data) -> {
            JSONObject c = content(f);
            String whOut = c.getString("warehouseout");
            String whIn = c.getString("warehousein");
            if (whOut.equals(whIn) || find(data.getJSONArray("warehouses"), "warehouse_id", whOut) == null
                    || find(data.getJSONArray("warehouses"), "warehouse_id", whIn) == null) {
                return error(1, "调入仓库或调出仓库无效");
            }
            JSONArray details = new JSONArray();
            for (JSONObject item : rows(c, "order_infos")) {
                JSONObject g = goods(data, item.getString("goodsid"), item.getString("specid"));
                double n = item.getDoubleValue("goodscount");
                if (g == null || n <= 0 || stock(data, whOut, g, null) < n) {
                    return error(1, g == null ? "货品不存在" : g.getString("goods_name") + (n <= 0 ? "调拨数量必须大于0" : "库存不足"));
                }
                JSONObject d = new JSONObject(true);
                d.put("goods_id", g.getString("goods_id"));
                d.put("spec_id", g.getString("spec_id"));
                d.put("count", amount(n));
                d.put("out", 0);
                d.put("in", 0);
                details.add(d);
            }
            if (details.isEmpty()) {
                return error(1, "请先扫描货品");
            }
            JSONArray orders = data.getJSONArray("dborders");
            int id = 1;
            for (Object o : orders) {
                id = Math.max(id, ((JSONObject) o).getIntValue("bill_id") + 1);
            }
            JSONObject order = new JSONObject(true);
            order.put("bill_id", id);
            order.put("bill_no", String.format("DB%04d", id));
            order.put("warehouse_out", Integer.parseInt(whOut));
            order.put("warehouse_in", Integer.parseInt(whIn));
            order.put("operator", c.getString("operator"));
            order.put("create_time", TradeMethods.now());
            order.put("db_type", c.getString("dbtype"));
            order.put("execute_price", c.getString("executeprice"));
            order.put("remark", c.getString("remark"));
            order.put("details", details);
            orders.add(order);
            return ok(order.getString("bill_no"));
        });
        // one-key allot: goods (goodsid, specid, num, outpostionid, inpostionid, sn_infos) moved
        // from warehouseidout to warehouseid at once
        s.register("wdgj.pda.quick.dborder", atomic((f, data) -> {
            JSONObject c = content(f);
            String whOut = c.getString("warehouseidout");
            String whIn = c.getString("warehouseid");
            if (whOut.equals(whIn) || find(data.getJSONArray("warehouses"), "warehouse_id", whIn) == null) {
                return error(1, "调入仓库无效");
            }
            for (JSONObject item : rows(c, "goods")) {
                JSONObject g = goods(data, item.getString("goodsid"), item.getString("specid"));
                double n = item.getDoubleValue("num");
                if (g == null || !take(data, whOut, g, positionById(data, whOut, item.getString("outpostionid")), n)) {
                    return error(1, g == null ? "货品不存在" : "货品" + g.getString("goods_name") + "库存不足");
                }
                JSONObject in = empty(item.getString("inpostionid")) ? pickPosition(data, whIn, g)
                        : positionById(data, whIn, item.getString("inpostionid"));
                if (in == null) {
                    return error(1, "调入仓库中货品" + g.getString("goods_name") + "没有货位");
                }
                addStock(data, whIn, g, in, n);
                String bad = serials(data, item.getJSONArray("sn_infos"), "sid", g, whOut, whIn);
                if (bad != null) {
                    return error(1, "序列号" + bad + "不在调出仓库");
                }
            }
            return ok("调拨成功");
        }));
        // datalist (sn, warehouseoutid): every serial in stock in its warehouse -> error_code 0
        // and order; else error_code 1 and order with each serial's own error_code
        s.register("wdgj.pda.dbordersn.check", (f, data) -> {
            JSONArray order = new JSONArray();
            boolean all = true;
            for (JSONObject item : rows(content(f), "datalist")) {
                JSONObject sn = find(data.getJSONArray("serials"), "sn", item.getString("sn"));
                boolean in = sn != null && "in".equals(sn.getString("status"))
                        && sn.getString("warehouse_id").equals(item.getString("warehouseoutid"));
                JSONObject row = new JSONObject(true);
                row.put("sn", item.getString("sn"));
                row.put("error_code", in ? "0" : "1");
                order.add(row);
                all &= in;
            }
            JSONObject answer = all ? ok("") : error(1, "部分序列号不可用");
            answer.put("order", order);
            return answer;
        });
        // the warehouse has a defective goods warehouse
        s.register("wdgj.pda.defective.dborderset", (f, data) -> {
            JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", f.get("WareHouse_ID"));
            return w == null || w.getString("defective_warehouse_id") == null
                    ? error(1, "当前仓库未设置次品仓，不能次品调拨") : ok("");
        });
        // goods (goodsid, specid, outpostionid, num) moved from warehouseidout to its defective
        // goods warehouse
        s.register("wdgj.pda.defective.dborder", atomic((f, data) -> {
            JSONObject c = content(f);
            String wh = c.getString("warehouseidout");
            JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", wh);
            String defective = w == null ? null : w.getString("defective_warehouse_id");
            JSONObject to = defective == null ? null : find(data.getJSONArray("positions"), "warehouse_id", defective);
            List<JSONObject> items = rows(c, "goods");
            if (to == null || items.isEmpty()) {
                return error(1, to == null ? "当前仓库未设置次品仓" : "请输入调拨数量");
            }
            for (JSONObject item : items) {
                JSONObject g = goods(data, item.getString("goodsid"), item.getString("specid"));
                if (g == null || !take(data, wh, g, positionById(data, wh, item.getString("outpostionid")), item.getDoubleValue("num"))) {
                    return error(1, g == null ? "货品不存在" : "货品" + g.getString("goods_name") + "库存不足");
                }
                addStock(data, defective, g, to, item.getDoubleValue("num"));
            }
            return ok("调拨成功");
        }));
        // BarCode, a position name -> goodlist, the goods bound to it with their count there; with
        // OperationType 3 a goods barcode -> its positions (barcodetype 2)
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
        // PostionName -> positionlist: the position, position_status 2 for a cart or temporary
        // position, 1 bound, 0 free, with its stock
        s.register("wdgj.pda.positions.query", (f, data) -> {
            JSONObject p = position(data, f.get("WareHouse_ID"), f.get("PostionName"));
            if (p == null) {
                return error(1, "货位不存在: " + f.get("PostionName"));
            }
            String status = "temp".equals(p.getString("type")) ? "2" : "0";
            double stock = 0;
            for (Object o : data.getJSONArray("stock")) {
                JSONObject st = (JSONObject) o;
                if (st.getString("position_id").equals(p.getString("position_id"))) {
                    status = "temp".equals(st.getString("type")) || status.equals("2") ? "2" : "1";
                    stock += st.getDoubleValue("count");
                }
            }
            JSONObject row = new JSONObject(true);
            row.put("position_id", p.getString("position_id"));
            row.put("position_name", p.getString("position_name"));
            row.put("position_status", status);
            row.put("stock", number(stock));
            JSONObject answer = ok("");
            answer.put("positionlist", new JSONArray(Collections.singletonList(row)));
            return answer;
        });
        // position exchange: goodlist (goods_id, spec_id, positions_name, temp_position); with
        // OperationType 1 the goods leave positions_name for the cart temp_position, with 2 they
        // go from the cart onto positions_name
        s.register("wdgj.pda.release.binding", atomic((f, data) -> {
            String wh = f.get("WareHouse_ID");
            boolean toCart = "1".equals(f.get("OperationType"));
            for (JSONObject item : rows(content(f), "goodlist")) {
                JSONObject g = goods(data, item.getString("goods_id"), item.getString("spec_id"));
                JSONObject cart = position(data, wh, item.getString("temp_position"));
                JSONObject p = position(data, wh, item.getString("positions_name"));
                if (g == null || cart == null || p == null || toCart && !"temp".equals(cart.getString("type"))) {
                    return error(1, g == null ? "货品不存在" : cart == null || p == null ? "货位不存在" : "推车必须为暂存货位");
                }
                List<JSONObject> from = stockRows(data, wh, g, (toCart ? p : cart).getString("position_id"));
                if (from.isEmpty()) {
                    return error(1, (toCart ? "货位" : "推车") + "上没有" + g.getString("goods_name"));
                }
                addStock(data, wh, g, toCart ? cart : p, from.get(0).getDoubleValue("count"));
                data.getJSONArray("stock").remove(from.get(0));
            }
            return ok("调换成功");
        }));
        // position allot: order_infos (goodsid, specid, goodscount, positionsnameout,
        // positionsnamein) moved within warehouse
        s.register("wdgj.com.postion.allocation", atomic((f, data) -> {
            JSONObject c = content(f);
            String wh = c.getString("warehouse");
            for (JSONObject item : rows(c, "order_infos")) {
                JSONObject g = goods(data, item.getString("goodsid"), item.getString("specid"));
                JSONObject out = position(data, wh, item.getString("positionsnameout"));
                JSONObject in = position(data, wh, item.getString("positionsnamein"));
                if (g == null || out == null || in == null || out == in) {
                    return error(1, g == null ? "货品不存在" : out == in && in != null ? "调出货位跟调入货位不能是同一货位" : "货位不存在");
                }
                if (!take(data, wh, g, out, item.getDoubleValue("goodscount"))) {
                    return error(1, "货品" + g.getString("goods_name") + "货位库存不足");
                }
                addStock(data, wh, g, in, item.getDoubleValue("goodscount"));
            }
            return ok("调拨成功");
        }));
        // BarCode, a transfer position -> goodlist, its goods with a count, each with a suggested
        // target (temp_position): its picking position (OperationType 1), temporary one (2) or
        // either (0)
        s.register("wdgj.pda.transferpostion.stock", (f, data) -> {
            String wh = f.get("WareHouse_ID");
            JSONObject p = position(data, wh, f.get("BarCode"));
            if (p == null) {
                return error(1, "货位不存在: " + f.get("BarCode"));
            }
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("stock")) {
                JSONObject st = (JSONObject) o;
                if (st.getString("position_id").equals(p.getString("position_id")) && st.getDoubleValue("count") > 0) {
                    JSONObject row = warehouseRow(data, goods(data, st.getString("goods_id"), st.getString("spec_id")), wh);
                    String target = "2".equals(f.get("OperationType")) ? "" : row.getString("position_name");
                    if (target.isEmpty() && !"1".equals(f.get("OperationType"))) {
                        for (Object q : positions(row)) {
                            String name = ((JSONObject) q).getString("position_name");
                            target = target.isEmpty() && "2".equals(((JSONObject) q).getString("position_status"))
                                    && !name.equals(p.getString("position_name")) ? name : target;
                        }
                    }
                    row.put("temp_position", target);
                    row.put("goods_count", st.getDoubleValue("count"));
                    row.put("positions_name", p.getString("position_name"));
                    list.add(row);
                }
            }
            JSONObject answer = ok("");
            if (!list.isEmpty()) {
                answer.put("goodlist", list);
            }
            return answer;
        });
        // put on shelves: goodlist (goods_id, spec_id, goods_count, positions_name: the source,
        // temp_position: the target)
        s.register("wdgj.pda.pullon.shelves", atomic((f, data) -> {
            String wh = f.get("WareHouse_ID");
            for (JSONObject item : rows(content(f), "goodlist")) {
                JSONObject g = goods(data, item.getString("goods_id"), item.getString("spec_id"));
                JSONObject from = position(data, wh, item.getString("positions_name"));
                JSONObject to = position(data, wh, item.getString("temp_position"));
                double n = item.getDoubleValue("goods_count");
                if (g == null || from == null || to == null) {
                    return error(1, g == null ? "货品不存在" : "货位不存在: " + item.getString(to == null ? "temp_position" : "positions_name"));
                }
                if (n <= 0 || !take(data, wh, g, from, n)) {
                    return error(1, "上架数量无效");
                }
                addStock(data, wh, g, to, n);
            }
            return ok("上架成功");
        }));
    }

    // ---- stock helpers ----

    /** The handler, with the data put back as it was when it answers an error or fails. */
    private static ErpServer.Handler atomic(ErpServer.Handler h) {
        return (f, data) -> {
            String saved = data.toJSONString();
            JSONObject answer;
            try {
                answer = h.answer(f, data);
            } catch (RuntimeException e) {
                restore(data, saved);
                throw e;
            }
            if (answer.getIntValue("error_code") != 0) {
                restore(data, saved);
            }
            return answer;
        };
    }

    private static void restore(JSONObject data, String saved) {
        JSONObject old = JSON.parseObject(saved, Feature.OrderedField);
        data.clear();
        data.putAll(old);
    }

    /** The request's content, its keys in lower case (the app's beans name them either way). */
    private static JSONObject content(Map<String, String> f) {
        return (JSONObject) lower(JSON.parse(f.get("content")));
    }

    private static Object lower(Object value) {
        if (value instanceof JSONObject) {
            JSONObject lower = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                lower.put(e.getKey().toLowerCase(), lower(e.getValue()));
            }
            return lower;
        }
        if (value instanceof JSONArray) {
            JSONArray lower = new JSONArray();
            for (Object item : (JSONArray) value) {
                lower.add(lower(item));
            }
            return lower;
        }
        return value;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The goods' count in the warehouse, or at the position when one is given. */
    static double stock(JSONObject data, String wh, JSONObject g, JSONObject p) {
        double sum = 0;
        for (JSONObject st : stockRows(data, wh, g, p == null ? null : p.getString("position_id"))) {
            sum += st.getDoubleValue("count");
        }
        return sum;
    }

    /** The goods' picking position in the warehouse (its first binding that is not temporary), or null. */
    static JSONObject pickPosition(JSONObject data, String wh, JSONObject g) {
        JSONObject row = GoodsMethods.pickRow(data, wh, g);
        return row == null ? null : find(data.getJSONArray("positions"), "position_id", row.getString("position_id"));
    }

    /** The position of the id in the warehouse; null for an empty id or another warehouse's position. */
    static JSONObject positionById(JSONObject data, String wh, String id) {
        JSONObject p = empty(id) ? null : find(data.getJSONArray("positions"), "position_id", id);
        return p != null && p.getString("warehouse_id").equals(wh) ? p : null;
    }

    /**
     * Takes n (more than 0) of the goods from the position, or from its positions in the
     * warehouse in turn when none is given; false, with nothing taken, when they hold less.
     */
    static boolean take(JSONObject data, String wh, JSONObject g, JSONObject p, double n) {
        if (n <= 0 || stock(data, wh, g, p) < n) {
            return false;
        }
        for (JSONObject st : stockRows(data, wh, g, p == null ? null : p.getString("position_id"))) {
            double part = Math.min(n, st.getDoubleValue("count"));
            st.put("count", amount(st.getDoubleValue("count") - part));
            n -= part;
        }
        return true;
    }

    /**
     * Moves the serial numbers (each an item's key field, or the item itself without a key) of the
     * goods out of warehouse from (it must hold them) into warehouse to (it must not); the first
     * that cannot move, or null.
     */
    private static String serials(JSONObject data, JSONArray items, String key, JSONObject g, String from, String to) {
        if (items == null) {
            return null;
        }
        JSONArray serials = data.getJSONArray("serials");
        for (Object item : items) {
            String code = key == null ? item.toString() : ((JSONObject) item).getString(key);
            JSONObject sn = find(serials, "sn", code);
            boolean in = sn != null && "in".equals(sn.getString("status"));
            if (from != null ? !in || !sn.getString("warehouse_id").equals(from) : in) {
                return code;
            }
            if (sn == null) {
                sn = new JSONObject(true);
                sn.put("sn", code);
                serials.add(sn);
            }
            sn.put("warehouse_id", Integer.parseInt(to == null ? from : to));
            sn.put("goods_id", g.getString("goods_id"));
            sn.put("spec_id", g.getString("spec_id"));
            sn.put("status", to == null ? "out" : "in");
        }
        return null;
    }

    /** What is left to ship (out) or to receive of the order. */
    private static double left(JSONObject order, boolean out) {
        double left = 0;
        for (JSONObject d : rows(order, "details")) {
            left += out ? d.getDoubleValue("count") - d.getDoubleValue("out") : d.getDoubleValue("out") - d.getDoubleValue("in");
        }
        return left;
    }

    private static JSONObject orderRow(JSONObject data, JSONObject order) {
        JSONArray warehouses = data.getJSONArray("warehouses");
        double received = 0;
        for (JSONObject d : rows(order, "details")) {
            received += d.getDoubleValue("in");
        }
        JSONObject row = new JSONObject(true);
        row.put("BillID", order.getIntValue("bill_id"));
        row.put("BillNO", order.getString("bill_no"));
        row.put("CreateTime", order.getString("create_time"));
        // 0 to ship, 1 to receive, 5 partly received
        row.put("curStatus", left(order, true) > 0 ? "0" : received > 0 ? "5" : "1");
        row.put("Operator", order.getString("operator"));
        row.put("WareHouseOut", order.getString("warehouse_out"));
        row.put("WareHouseOutName", find(warehouses, "warehouse_id", order.getString("warehouse_out")).getString("warehouse_name"));
        row.put("WareHouseIN", order.getString("warehouse_in"));
        row.put("WareHouseINName", find(warehouses, "warehouse_id", order.getString("warehouse_in")).getString("warehouse_name"));
        return row;
    }
}
