package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.GoodsMethods.goods;
import static erp.GoodsMethods.number;
import static erp.GoodsMethods.position;
import static erp.GoodsMethods.stockRows;
import static erp.GoodsMethods.warehouseRow;

/**
 * ERP stand-in, the methods of inventory and replenishment.
 * <p>
 * Data: "inventories" (inventory_id, inventory_no, warehouse_id, status "0" open / "1" done, type
 * "goods" with the goods to count, "position" with the position ids to count, or "bill" for a
 * count made without an order; every count is kept in its "counts") and "replenishments"
 * (order_id, order_no, warehouse_id, status "0" waiting / "1" in progress / "2" done, lines with
 * recid, goods, out_position_id, in_position_id, count and up). A count sets the "stock" rows, a
 * put-up moves stock from a line's out position to its in position.
 */
public class InventoryMethods {

    private static final String[] STATUS = {"待补货", "执行中", "已完成"};

    public static void register(ErpServer s) {
        // goods counting orders of WareHouse_ID still open (TradeNO: the one of that number), a page
        s.register("wdgj.pda.inventory.list", (f, data) -> list(f, data, "goods"));
        // position counting orders of WareHouse_ID still open (TradeNO: the one of that number), a page
        s.register("wdgj.pda.pdpositions.list", (f, data) -> list(f, data, "position"));
        // the goods of inventory_id with their stock: a row per batch of a goods with batches
        s.register("wdgj.pda.inventory.detail", (f, data) -> {
            JSONObject order = inventory(data, f.get("inventory_id"));
            if (order == null || !"goods".equals(order.getString("type"))) {
                return error(1, "盘点单不存在");
            }
            String wh = order.getString("warehouse_id");
            JSONArray list = new JSONArray();
            for (Object o : order.getJSONArray("goods")) {
                JSONObject g = goods(data, ((JSONObject) o).getString("goods_id"), ((JSONObject) o).getString("spec_id"));
                JSONObject row = warehouseRow(data, g, wh);
                if (row.getJSONArray("batchlist").isEmpty()) {
                    list.add(row);
                }
                for (Object b : row.getJSONArray("batchlist")) {
                    JSONObject batchRow = (JSONObject) row.clone();
                    batchRow.putAll((JSONObject) b);
                    list.add(batchRow);
                }
            }
            JSONObject answer = ok("");
            answer.put("goods_list", list);
            return answer;
        });
        // content: billid (an open goods order) and infos (goodsid, specid, batchno, chkcount)
        s.register("wdgj.pda.order.inventory", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject order = inventory(data, c.getString("billid"));
            if (order == null || !"goods".equals(order.getString("type")) || !"0".equals(order.getString("status"))) {
                return error(1, "盘点单不存在或已完成");
            }
            for (Object o : c.getJSONArray("infos")) {
                JSONObject info = (JSONObject) o;
                if (find(order.getJSONArray("goods"), "goods_id", info.getString("goodsid")) == null) {
                    return error(1, "货品不在盘点单中: " + info.getString("goodsid"));
                }
            }
            String bad = count(data, order, c.getJSONArray("infos"));
            if (bad != null) {
                return error(1, bad);
            }
            order.put("status", "1");
            return ok("盘点成功");
        });
        // a count without an order: content warehouseid, operater, infos (goodsid, specid, batchno,
        // chkcount): each goods' stock in the warehouse becomes its count
        s.register("wdgj.pda.inspection.inventory", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject bill = bill(data, c);
            String bad = count(data, bill, c.getJSONArray("infos"));
            if (bad != null) {
                data.getJSONArray("inventories").remove(bill);
                return error(1, bad);
            }
            bill.put("status", "1");
            return ok(bill.getString("inventory_id"));
        });
        // content warehouseid, operater, summary, billid (empty: a new bill) and infos (goodsid,
        // specid, positionname, chkcount): the stock on each position becomes its count -> the bill id
        s.register("wdgj.com.postion.inventory", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject bill = c.getString("billid").isEmpty() ? null : inventory(data, c.getString("billid"));
            if (!c.getString("billid").isEmpty() && (bill == null || !"0".equals(bill.getString("status")))) {
                return error(1, "盘点单不存在或已完成");
            }
            String wh = c.getString("warehouseid");
            for (Object o : c.getJSONArray("infos")) {
                JSONObject info = (JSONObject) o;
                if (position(data, wh, info.getString("positionname")) == null) {
                    return error(1, "货位不存在: " + info.getString("positionname"));
                }
                if (goods(data, info.getString("goodsid"), info.getString("specid")) == null) {
                    return error(1, "货品不存在");
                }
            }
            if (bill == null) {
                bill = bill(data, c);
            }
            for (Object o : c.getJSONArray("infos")) {
                JSONObject info = (JSONObject) o;
                setCount(data, bill, wh, info, position(data, wh, info.getString("positionname")));
            }
            return ok(bill.getString("inventory_id"));
        });
        // the goods on the positions of position order inventory_id, and those positions
        s.register("wdgj.pda.pdpositions.detail", (f, data) -> {
            JSONObject order = inventory(data, f.get("inventory_id"));
            if (order == null || !"position".equals(order.getString("type"))) {
                return error(1, "盘点单不存在");
            }
            String wh = order.getString("warehouse_id");
            JSONArray goods = new JSONArray();
            JSONArray positions = new JSONArray();
            for (Object id : order.getJSONArray("positions")) {
                JSONObject p = find(data.getJSONArray("positions"), "position_id", id);
                double stock = 0;
                for (JSONObject row : positionRows(data, wh, p)) {
                    goods.add(row);
                    stock += row.getDoubleValue("stock");
                }
                JSONObject position = new JSONObject(true);
                position.put("position_id", p.getString("position_id"));
                position.put("position_name", p.getString("position_name"));
                position.put("position_status", "1");
                position.put("stock", number(stock));
                positions.add(position);
            }
            JSONObject answer = ok("");
            answer.put("goods_list", goods);
            answer.put("positions", positions);
            return answer;
        });
        // the goods on position id of position order inventory_id (its id or number)
        s.register("wdgj.pda.pdpositions.postiondetail", (f, data) -> {
            JSONObject order = inventory(data, f.get("inventory_id"));
            if (order == null || !"position".equals(order.getString("type")) || !order.getJSONArray("positions").contains(f.get("id"))) {
                return error(1, order == null ? "盘点单不存在" : "货位不在盘点单中");
            }
            JSONObject p = find(data.getJSONArray("positions"), "position_id", f.get("id"));
            JSONObject answer = ok("");
            answer.put("goods_list", positionRows(data, order.getString("warehouse_id"), p));
            return answer;
        });
        // OperationType 0: the counts (content infos) of position postid of order billid;
        // 1: ends order or bill inventory_id, with the counts of the content when sent
        s.register("wdgj.pda.pdpositions.confirm", (f, data) -> {
            JSONObject c = f.get("content") == null ? null : JSON.parseObject(f.get("content"));
            boolean end = "1".equals(f.get("OperationType"));
            JSONObject order = inventory(data, end ? f.get("inventory_id") : c.getString("billid"));
            if (order == null || !"0".equals(order.getString("status"))) {
                return error(1, "盘点单不存在或已完成");
            }
            if (c != null && c.getJSONArray("infos") != null) {
                JSONObject p = find(data.getJSONArray("positions"), "position_id", c.getString("postid"));
                if (p == null || order.getJSONArray("positions") != null && !order.getJSONArray("positions").contains(p.getString("position_id"))) {
                    return error(1, "货位不在盘点单中");
                }
                for (Object o : c.getJSONArray("infos")) {
                    setCount(data, order, order.getString("warehouse_id"), (JSONObject) o, p);
                }
            }
            if (end) {
                order.put("status", "1");
            }
            return ok(end ? "盘点单已完成" : "保存成功");
        });
        // Trade_Status (comma separated: 0 waiting, 1 in progress) of WareHouse_ID between
        // Begin_Time and End_Time (TradeNO: that one), a page, with the counts of waiting and in
        // progress orders
        s.register("wdgj.pda.replenishment.list", (f, data) -> {
            List<String> status = Arrays.asList(f.get("Trade_Status").split(","));
            String no = f.getOrDefault("TradeNO", "");
            List<JSONObject> list = new ArrayList<>();
            int waiting = 0;
            int doing = 0;
            for (Object o : data.getJSONArray("replenishments")) {
                JSONObject order = (JSONObject) o;
                if (!order.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                    continue;
                }
                waiting += "0".equals(order.getString("status")) ? 1 : 0;
                doing += "1".equals(order.getString("status")) ? 1 : 0;
                if (status.contains(order.getString("status")) && PurchaseMethods.inTime(order.getString("reg_date"), f)
                        && (no.isEmpty() || no.equalsIgnoreCase(order.getString("order_no")))) {
                    list.add(orderRow(data, order));
                }
            }
            JSONObject answer = page(f, list);
            answer.put("orders", answer.remove("inventory_list"));
            answer.put("waitsortingcount", waiting);
            answer.put("dosortingcount", doing);
            return answer;
        });
        // the lines of replenishment ID still to put up
        s.register("wdgj.pda.replenishment.detail", (f, data) -> {
            JSONObject order = find(data.getJSONArray("replenishments"), "order_id", f.get("ID"));
            if (order == null) {
                return error(1, "补货单不存在: " + f.get("ID"));
            }
            JSONArray list = new JSONArray();
            for (Object o : order.getJSONArray("lines")) {
                JSONObject line = (JSONObject) o;
                if (line.getDoubleValue("count") > line.getDoubleValue("up")) {
                    list.add(lineRow(data, order, line));
                }
            }
            JSONObject answer = ok("");
            answer.put("order_infos", list);
            return answer;
        });
        // content warehouseid, operater, goods (goodsid, specid, outpostionid): an order that takes
        // each goods from that position to its picking position; error 2 lists goods already in an
        // unfinished order, 1 when no goods needs it -> the new order's id
        s.register("wdgj.pda.replenishment.create", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            String wh = c.getString("warehouseid");
            JSONArray busy = new JSONArray();
            JSONArray lines = new JSONArray();
            JSONArray orders = data.getJSONArray("replenishments");
            String orderId = String.valueOf(800 + orders.size() + 1);
            for (Object o : c.getJSONArray("goods")) {
                JSONObject item = (JSONObject) o;
                JSONObject g = goods(data, item.getString("goodsid"), item.getString("specid"));
                if (g == null) {
                    return error(3, "货品不存在");
                }
                for (Object r : orders) {
                    JSONObject order = (JSONObject) r;
                    if (!"2".equals(order.getString("status"))
                            && GoodsMethods.line(order.getJSONArray("lines"), g.getString("goods_id"), g.getString("spec_id")) != null) {
                        busy.add(item);
                        break;
                    }
                }
                JSONObject out = stockRow(data, wh, g, item.getString("outpostionid"));
                JSONObject in = GoodsMethods.pickRow(data, wh, g);
                if (out != null && in != null && out != in && out.getDoubleValue("count") > 0) {
                    JSONObject line = new JSONObject(true);
                    line.put("recid", orderId + (lines.size() + 1));
                    line.put("goods_id", g.getString("goods_id"));
                    line.put("spec_id", g.getString("spec_id"));
                    line.put("out_position_id", out.getString("position_id"));
                    line.put("in_position_id", in.getString("position_id"));
                    line.put("count", out.getDoubleValue("count"));
                    line.put("up", 0);
                    lines.add(line);
                }
            }
            if (!busy.isEmpty()) {
                JSONObject answer = error(2, "货品已在未完成的补货单中");
                answer.put("list", busy);
                return answer;
            }
            if (lines.isEmpty()) {
                return error(1, "登记货位无需补货");
            }
            JSONObject order = new JSONObject(true);
            order.put("order_id", orderId);
            order.put("order_no", "BH" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + orders.size());
            order.put("warehouse_id", Integer.parseInt(wh));
            order.put("status", "0");
            order.put("source", "补货登记");
            order.put("reg_date", TradeMethods.now());
            order.put("operator", c.getString("operater"));
            order.put("lines", lines);
            orders.add(order);
            return ok(order.getString("order_id"));
        });
        // OperationType 1: claims waiting order ID; 2: records what was taken of each line
        // (content goods: recid, num)
        s.register("wdgj.pda.replenishment.confirm", (f, data) -> {
            JSONObject order = find(data.getJSONArray("replenishments"), "order_id", f.get("ID"));
            if (order == null || "2".equals(order.getString("status"))) {
                return error(1, "补货单不存在或已完成: " + f.get("ID"));
            }
            if ("1".equals(f.get("OperationType"))) {
                if ("1".equals(order.getString("status")) && !order.getString("operator").equals(f.get("operater"))) {
                    return error(1, "补货单已被" + order.getString("operator") + "领取");
                }
                order.put("status", "1");
                order.put("operator", f.get("operater"));
                return ok("领取成功");
            }
            for (Object o : JSON.parseObject(f.get("content")).getJSONArray("goods")) {
                JSONObject item = (JSONObject) o;
                JSONObject line = find(order.getJSONArray("lines"), "recid", item.getString("recid"));
                if (line != null) {
                    line.put("taken", item.getDoubleValue("num"));
                }
            }
            return ok("保存成功");
        });
        // OperationType 3 (1 on the other version's put-up screen): puts up the goods of content
        // (recid, num) of the orders of ID (comma separated), each action ActID once: stock moves
        // from the line's out position to its in position; 4 (2 there): ends those orders
        s.register("wdgj.pda.replenishment.upstock", (f, data) -> {
            List<JSONObject> orders = new ArrayList<>();
            for (String id : f.get("ID").split(",")) {
                JSONObject order = find(data.getJSONArray("replenishments"), "order_id", id);
                if (order == null || !"1".equals(order.getString("status"))) {
                    return error(1, "补货单不存在或未在补货中: " + id);
                }
                orders.add(order);
            }
            if ("4".equals(f.get("OperationType")) || "2".equals(f.get("OperationType"))) {
                for (JSONObject order : orders) {
                    order.put("status", "2");
                }
                return ok("补货单已结束");
            }
            for (JSONObject order : orders) {
                if (order.getJSONArray("acts") != null && order.getJSONArray("acts").contains(f.get("ActID"))) {
                    return ok("上货成功");
                }
            }
            Map<JSONObject, JSONObject> moves = new LinkedHashMap<>();
            for (Object o : JSON.parseObject(f.get("content")).getJSONArray("goods")) {
                JSONObject item = (JSONObject) o;
                JSONObject line = null;
                JSONObject order = null;
                for (JSONObject each : orders) {
                    if (line == null) {
                        order = each;
                        line = find(each.getJSONArray("lines"), "recid", item.getString("recid"));
                    }
                }
                if (line == null) {
                    return error(1, "货品不在补货单中: " + item.getString("goodsname"));
                }
                JSONObject g = goods(data, line.getString("goods_id"), line.getString("spec_id"));
                JSONObject out = stockRow(data, order.getString("warehouse_id"), g, line.getString("out_position_id"));
                if (out == null || out.getDoubleValue("count") < item.getDoubleValue("num")) {
                    return error(1, g.getString("goods_name") + "来源货位库存不足");
                }
                moves.put(item, line);
            }
            for (Map.Entry<JSONObject, JSONObject> move : moves.entrySet()) {
                JSONObject line = move.getValue();
                double num = move.getKey().getDoubleValue("num");
                JSONObject order = orders.get(0);
                for (JSONObject each : orders) {
                    order = each.getJSONArray("lines").contains(line) ? each : order;
                }
                String wh = order.getString("warehouse_id");
                JSONObject g = goods(data, line.getString("goods_id"), line.getString("spec_id"));
                JSONObject out = stockRow(data, wh, g, line.getString("out_position_id"));
                out.put("count", out.getDoubleValue("count") - num);
                GoodsMethods.addStock(data, wh, g, find(data.getJSONArray("positions"), "position_id", line.getString("in_position_id")), num);
                line.put("up", line.getDoubleValue("up") + num);
            }
            if (orders.get(0).getJSONArray("acts") == null) {
                orders.get(0).put("acts", new JSONArray());
            }
            orders.get(0).getJSONArray("acts").add(f.get("ActID"));
            return ok("上货成功");
        });
        // content goodlist (goods_ID, spec_ID, positions_name): lets go of each goods' position in
        // WareHouse_ID; error 1 when one still holds stock
        s.register("wdgj.pda.position.batchrelease", (f, data) -> {
            String wh = f.get("WareHouse_ID");
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : JSON.parseObject(f.get("content")).getJSONArray("goodlist")) {
                JSONObject item = (JSONObject) o;
                JSONObject g = goods(data, item.getString("goods_ID"), item.getString("spec_ID"));
                JSONObject p = position(data, wh, item.getString("positions_name"));
                JSONObject row = g == null || p == null ? null : stockRow(data, wh, g, p.getString("position_id"));
                if (row == null) {
                    return error(2, "货品没有绑定货位: " + item.getString("positions_name"));
                }
                if (row.getDoubleValue("count") > 0) {
                    return error(1, g.getString("goods_name") + "在货位" + p.getString("position_name") + "上还有库存，不能释放");
                }
                rows.add(row);
            }
            data.getJSONArray("stock").removeAll(rows);
            return ok("释放成功");
        });
    }

    /** The inventory order or bill of that id or number, or null. */
    private static JSONObject inventory(JSONObject data, String idOrNo) {
        JSONObject order = find(data.getJSONArray("inventories"), "inventory_id", idOrNo);
        return order != null ? order : find(data.getJSONArray("inventories"), "inventory_no", idOrNo);
    }

    /** A page of the open orders of the type in WareHouse_ID, or only the one of number TradeNO when sent. */
    private static JSONObject list(Map<String, String> f, JSONObject data, String type) {
        List<JSONObject> list = orders(data, type, f.get("WareHouse_ID"), f.get("TradeNO"));
        if (list.isEmpty() && f.get("TradeNO") != null && !f.get("TradeNO").isEmpty()) {
            return error(1, "盘点单不存在: " + f.get("TradeNO"));
        }
        return page(f, list);
    }

    /** The open orders of the type in the warehouse (only number no when given), as the lists show them. */
    private static List<JSONObject> orders(JSONObject data, String type, String warehouseId, String no) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", warehouseId);
        for (Object o : data.getJSONArray("inventories")) {
            JSONObject order = (JSONObject) o;
            if (type.equals(order.getString("type")) && "0".equals(order.getString("status"))
                    && order.getString("warehouse_id").equals(warehouseId)
                    && (no == null || no.isEmpty() || no.equalsIgnoreCase(order.getString("inventory_no")))) {
                JSONObject row = new JSONObject(true);
                row.put("inventory_id", order.getString("inventory_id"));
                row.put("inventory_no", order.getString("inventory_no"));
                row.put("warehouseid", warehouseId);
                row.put("warehouse_name", w.getString("warehouse_name"));
                row.put("creater", order.getString("creater"));
                row.put("create_time", order.getString("create_time"));
                list.add(row);
            }
        }
        return list;
    }

    /** Page Page_No of Page_Size rows, under inventory_list. */
    private static JSONObject page(Map<String, String> f, List<JSONObject> list) {
        JSONObject answer = ok("");
        answer.put("inventory_list", QueryMethods.page(list, f, 10));
        return answer;
    }

    /** A new open bill of a count made without an order. */
    private static JSONObject bill(JSONObject data, JSONObject content) {
        JSONArray inventories = data.getJSONArray("inventories");
        JSONObject bill = new JSONObject(true);
        bill.put("inventory_id", String.valueOf(7000 + inventories.size() + 1));
        bill.put("inventory_no", "PD" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + inventories.size());
        bill.put("type", "bill");
        bill.put("warehouse_id", Integer.parseInt(content.getString("warehouseid")));
        bill.put("creater", content.getString("operater"));
        bill.put("create_time", TradeMethods.now());
        bill.put("summary", content.getString("summary"));
        bill.put("status", "0");
        inventories.add(bill);
        return bill;
    }

    /**
     * Counts of goods in a warehouse (infos summed per goods and batch): its stock (or the batch's)
     * becomes the count, the difference goes to the picking position first. An error text when a
     * goods is unknown or has no position in the warehouse.
     */
    private static String count(JSONObject data, JSONObject order, JSONArray infos) {
        String wh = order.getString("warehouse_id");
        Map<String, Double> counts = new LinkedHashMap<>();
        for (Object o : infos) {
            JSONObject info = (JSONObject) o;
            JSONObject g = goods(data, info.getString("goodsid"), info.getString("specid"));
            if (g == null || stockRows(data, wh, g, null).isEmpty()) {
                return g == null ? "货品不存在" : g.getString("goods_name") + "在当前仓库没有货位";
            }
            String key = info.getString("goodsid") + "," + info.getString("specid") + "," + (info.getString("batchno") == null ? "" : info.getString("batchno"));
            counts.merge(key, info.getDoubleValue("chkcount"), Double::sum);
        }
        for (Map.Entry<String, Double> e : counts.entrySet()) {
            String[] key = e.getKey().split(",", -1);
            JSONObject g = goods(data, key[0], key[1]);
            List<JSONObject> rows = stockRows(data, wh, g, null);
            rows.sort((a, b) -> Boolean.compare("temp".equals(a.getString("type")), "temp".equals(b.getString("type"))));
            double stock = 0;
            for (JSONObject row : rows) {
                stock += row.getDoubleValue("count");
            }
            JSONObject batch = GoodsMethods.batch(data, wh, g, key[2]);
            if (batch != null) {
                stock = batch.getDoubleValue("stock");
                batch.put("stock", e.getValue());
            }
            double diff = e.getValue() - stock;
            for (JSONObject row : rows) {
                double change = diff > 0 ? diff : -Math.min(-diff, row.getDoubleValue("count"));
                row.put("count", row.getDoubleValue("count") + change);
                diff -= change;
            }
            record(order, g, null, stock, e.getValue());
        }
        return null;
    }

    /** The stock of info's goods on position p becomes its chkcount (a row is made when none is there). */
    private static void setCount(JSONObject data, JSONObject order, String wh, JSONObject info, JSONObject p) {
        JSONObject g = goods(data, info.getString("goodsid"), info.getString("specid"));
        JSONObject row = GoodsMethods.addStock(data, wh, g, p, 0);
        record(order, g, p, row.getDoubleValue("count"), info.getDoubleValue("chkcount"));
        row.put("count", info.getDoubleValue("chkcount"));
    }

    private static void record(JSONObject order, JSONObject g, JSONObject p, double stock, double count) {
        if (order.getJSONArray("counts") == null) {
            order.put("counts", new JSONArray());
        }
        JSONObject record = new JSONObject(true);
        record.put("goods_id", g.getString("goods_id"));
        record.put("spec_id", g.getString("spec_id"));
        record.put("position_id", p == null ? "" : p.getString("position_id"));
        record.put("stock", stock);
        record.put("count", count);
        record.put("time", TradeMethods.now());
        order.getJSONArray("counts").add(record);
    }

    /** The goods on position p, a row each with its count there as stock. */
    private static List<JSONObject> positionRows(JSONObject data, String wh, JSONObject p) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : data.getJSONArray("stock")) {
            JSONObject st = (JSONObject) o;
            if (st.getString("position_id").equals(p.getString("position_id"))) {
                JSONObject row = warehouseRow(data, goods(data, st.getString("goods_id"), st.getString("spec_id")), wh);
                row.put("stock", st.getDoubleValue("count"));
                row.put("position_name", p.getString("position_name"));
                row.put("position_id", p.getString("position_id"));
                rows.add(row);
            }
        }
        return rows;
    }

    /** The stock row of the goods on the position, or null. */
    private static JSONObject stockRow(JSONObject data, String wh, JSONObject g, String positionId) {
        List<JSONObject> rows = stockRows(data, wh, g, positionId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A replenishment order as the list shows it. */
    private static JSONObject orderRow(JSONObject data, JSONObject order) {
        StringBuilder out = new StringBuilder();
        StringBuilder in = new StringBuilder();
        double total = 0;
        for (Object o : order.getJSONArray("lines")) {
            JSONObject line = (JSONObject) o;
            out.append(out.length() == 0 ? "" : ",").append(positionName(data, line.getString("out_position_id")));
            in.append(in.length() == 0 ? "" : ",").append(positionName(data, line.getString("in_position_id")));
            total += line.getDoubleValue("count") - line.getDoubleValue("up");
        }
        JSONObject row = new JSONObject(true);
        row.put("OrderID", order.getString("order_id"));
        row.put("OrderNO", order.getString("order_no"));
        row.put("PositionsName", out.toString());
        row.put("PositionsName_Temp", in.toString());
        row.put("TotalCount", number(total));
        row.put("ReplenishFrom", order.getString("source"));
        row.put("regDate", order.getString("reg_date"));
        row.put("curStatus", STATUS[order.getIntValue("status")]);
        return row;
    }

    /** A replenishment line under AllotGoods' names: from PostionName (its stock PurCount) to TempPostion. */
    private static JSONObject lineRow(JSONObject data, JSONObject order, JSONObject line) {
        JSONObject g = goods(data, line.getString("goods_id"), line.getString("spec_id"));
        JSONObject fields = warehouseRow(data, g, order.getString("warehouse_id"));
        JSONObject out = stockRow(data, order.getString("warehouse_id"), g, line.getString("out_position_id"));
        JSONObject row = new JSONObject(true);
        row.put("RecID", line.getString("recid"));
        row.put("GoodsID", g.getString("goods_id"));
        row.put("SpecID", g.getString("spec_id"));
        row.put("GoodsNo", g.getString("goods_no"));
        row.put("GoodsName", g.getString("goods_name"));
        row.put("SpecName", g.getString("spec_name"));
        row.put("Unit", g.getString("unit"));
        row.put("BarCode", g.getString("barcode"));
        row.put("FzBarCode", fields.getString("fzbarcode"));
        row.put("GoodsCount", number(line.getDoubleValue("count") - line.getDoubleValue("up")));
        row.put("PostionName", positionName(data, line.getString("out_position_id")));
        row.put("TempPostion", positionName(data, line.getString("in_position_id")));
        row.put("PurCount", out == null ? 0 : out.getDoubleValue("count"));
        row.put("picname", fields.getString("picname"));
        row.put("picurl", fields.getString("picurl"));
        return row;
    }

    private static String positionName(JSONObject data, String positionId) {
        JSONObject p = find(data.getJSONArray("positions"), "position_id", positionId);
        return p == null ? "" : p.getString("position_name");
    }
}
