package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of goods, positions, stock and pictures shared by many screens.
 * <p>
 * Data: "goods" (one row per spec), "assistbarcodes" (barcodes of other units: goods_id, spec_id,
 * barcode, unit, count = base units per scan), "positions", "stock" (warehouse_id, goods_id, spec_id,
 * position_id, count; a row binds the goods to the position, type "temp" a temporary position, the
 * goods' first other row in a warehouse is its picking position) and "batches" (batch_id, warehouse_id,
 * goods_id, spec_id, batch_no, production_date, expiration_date, stock). The helpers below build the
 * goods rows under the field names the screens read; other areas may use them.
 */
public class GoodsMethods {

    public static void register(ErpServer s) {
        // BarCode by ID (0 barcode, 1 goods number, 2 goods name) -> the goods' fields and
        // warehouselist: a row per matching spec and warehouse that holds it
        s.register("wdgj.pda.goods.list", (f, data) -> {
            List<JSONObject> goods = findGoods(data, f.get("BarCode"), f.get("ID"));
            if (goods.isEmpty()) {
                return error(1, "货品不存在: " + f.get("BarCode"));
            }
            JSONArray list = new JSONArray();
            for (JSONObject g : goods) {
                for (Object w : data.getJSONArray("warehouses")) {
                    String warehouseId = ((JSONObject) w).getString("warehouse_id");
                    if (!stockRows(data, warehouseId, g, null).isEmpty()) {
                        list.add(warehouseRow(data, g, warehouseId));
                    }
                }
            }
            JSONObject g = goods.get(0);
            JSONObject answer = ok("");
            for (String key : new String[]{"goods_name", "spec_name", "weight", "picname", "unitlist", "flagid", "goods_flag"}) {
                answer.put(key, goodsFields(data, g).get(key));
            }
            answer.put("warehouselist", list);
            return answer;
        });
        // BarCode by ID (0 barcode, 1 goods number) in WareHouse_ID -> goods_list, a row per
        // matching spec with the scanned unit and its count (num) and its other units (countrate);
        // SearchType 1 matches the barcodes of other units too
        s.register("wdgj.pda.positiongoods.list", (f, data) -> {
            String code = f.get("BarCode");
            List<JSONObject> goods = findGoods(data, code, f.get("ID"));
            JSONArray list = new JSONArray();
            for (JSONObject g : goods) {
                JSONObject unit = unitOf(data, g, code);
                if (unit.getDoubleValue("count") != 1 && !"1".equals(f.get("SearchType"))) {
                    continue;
                }
                JSONObject row = warehouseRow(data, g, f.get("WareHouse_ID"));
                row.put("unit", unit.getString("unit"));
                row.put("num", unit.getDoubleValue("count"));
                row.put("countrate", countRate(data, g));
                row.put("isfzbarcode", Arrays.asList(row.getString("fzbarcode").toUpperCase().split(",")).contains(code.trim().toUpperCase()) ? "1" : "0");
                // StockInOutGoods keeps batchList and batchlist apart: the batch screens read batchList
                row.put("batchList", batches(data, g, f.get("WareHouse_ID")));
                list.add(row);
            }
            if (list.isEmpty()) {
                return error(1, "货品不存在: " + code);
            }
            JSONObject answer = ok("");
            answer.put("goods_list", list);
            return answer;
        });
        // barcode (reservedword: the unit counted in) -> the quantity one scan stands for
        s.register("wdgj.com.quantity.conversion", (f, data) -> {
            List<JSONObject> goods = findGoods(data, f.get("barcode"), "0");
            if (goods.isEmpty()) {
                return error(1, "条码不存在: " + f.get("barcode"));
            }
            JSONObject g = goods.get(0);
            double count = unitOf(data, g, f.get("barcode")).getDoubleValue("count");
            String in = f.get("reservedword");
            if (in != null && !in.isEmpty()) {
                for (Object u : units(data, g)) {
                    if (in.equals(((JSONObject) u).getString("unit"))) {
                        count = count / ((JSONObject) u).getDoubleValue("count");
                    }
                }
            }
            return ok(number(count));
        });
        // PostionName in WareHouse_ID -> goods_list, a row per goods bound to the position (with
        // the position's position_type)
        s.register("wdgj.pda.position.list", (f, data) -> {
            String warehouseId = f.get("WareHouse_ID");
            JSONObject position = position(data, warehouseId, f.get("PostionName"));
            if (position == null) {
                return error(1, "货位不存在: " + f.get("PostionName"));
            }
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("stock")) {
                JSONObject st = (JSONObject) o;
                if (st.getString("position_id").equals(position.getString("position_id"))) {
                    JSONObject g = goods(data, st.getString("goods_id"), st.getString("spec_id"));
                    JSONObject row = warehouseRow(data, g, warehouseId);
                    row.put("curstatus", "temp".equals(st.getString("type")) ? 2 : 1);
                    row.put("postionstock", st.getDoubleValue("count"));
                    row.put("position_count", st.getDoubleValue("count"));
                    row.put("position_id", position.getString("position_id"));
                    row.put("num", st.getDoubleValue("count"));
                    list.add(row);
                }
            }
            // a free position answers one row of the position alone (curstatus 0): the binding,
            // allot and exchange screens go on with the first row
            if (list.isEmpty()) {
                JSONObject row = new JSONObject(true);
                row.put("warehouseid", warehouseId);
                row.put("warehouse_name", find(data.getJSONArray("warehouses"), "warehouse_id", warehouseId).getString("warehouse_name"));
                row.put("curstatus", 0);
                row.put("position_id", position.getString("position_id"));
                list.add(row);
            }
            for (Object row : list) {
                ((JSONObject) row).put("position_type", position.getString("position_type") == null ? "0" : position.getString("position_type"));
            }
            JSONObject answer = ok("");
            answer.put("goods_list", list);
            return answer;
        });
        // binds the goods of BarCode to PostionName: as its picking position, or with
        // OperationType 1 as a temporary one; an empty former picking position is let go
        s.register("wdgj.pda.position.update", (f, data) -> {
            String warehouseId = f.get("WareHouse_ID");
            JSONObject position = position(data, warehouseId, f.get("PostionName"));
            if (position == null) {
                return error(1, "货位不存在: " + f.get("PostionName"));
            }
            List<JSONObject> goods = findGoods(data, f.get("BarCode"), "0");
            if (goods.isEmpty()) {
                return error(1, "货品不存在: " + f.get("BarCode"));
            }
            JSONObject g = goods.get(0);
            boolean temp = "1".equals(f.get("OperationType"));
            JSONArray stock = data.getJSONArray("stock");
            JSONObject row = null;
            for (JSONObject st : stockRows(data, warehouseId, g, null)) {
                if (st.getString("position_id").equals(position.getString("position_id"))) {
                    row = st;
                } else if (!temp && st.get("type") == null && st.getDoubleValue("count") == 0) {
                    stock.remove(st);
                }
            }
            if (row == null) {
                row = new JSONObject(true);
                row.put("warehouse_id", Integer.parseInt(warehouseId));
                row.put("goods_id", g.getString("goods_id"));
                row.put("spec_id", g.getString("spec_id"));
                row.put("position_id", position.getString("position_id"));
                row.put("count", 0);
            } else {
                stock.remove(row);
            }
            if (temp) {
                row.put("type", "temp");
                stock.add(row);
            } else {
                row.remove("type");
                stock.add(0, row);
            }
            return ok("绑定成功");
        });
        // lets go of PostionName for Goods_ID/Spec_ID, or for every goods when none is sent;
        // a binding that still holds stock stays
        s.register("wdgj.pda.position.release", (f, data) -> {
            JSONObject position = position(data, f.get("WareHouse_ID"), f.get("PostionName"));
            if (position == null) {
                return error(1, "货位不存在: " + f.get("PostionName"));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (Object o : data.getJSONArray("stock")) {
                JSONObject st = (JSONObject) o;
                if (st.getString("position_id").equals(position.getString("position_id"))
                        && (f.get("Goods_ID") == null || (st.getString("goods_id").equals(f.get("Goods_ID"))
                        && st.getString("spec_id").equals(f.get("Spec_ID"))))) {
                    if (st.getDoubleValue("count") > 0) {
                        return error(1, "货位上还有库存，不能释放");
                    }
                    rows.add(st);
                }
            }
            if (rows.isEmpty()) {
                return error(1, "该货位没有绑定货品");
            }
            data.getJSONArray("stock").removeAll(rows);
            return ok("释放成功");
        });
        // Goods_ID + Spec_ID: the fields sent (weight) change
        s.register("wdgj.pda.goods.update", (f, data) -> {
            JSONObject g = goods(data, f.get("Goods_ID"), f.get("Spec_ID"));
            if (g == null) {
                return error(1, "货品不存在");
            }
            if (f.get("weight") != null) {
                g.put("weight", f.get("weight"));
            }
            return ok("修改成功");
        });
        // picname (the goods number of a goods with a picture) -> the picture, Base64 in error_info
        s.register("wdgj.pda.picture.query", (f, data) -> {
            for (Object o : data.getJSONArray("goods")) {
                JSONObject g = (JSONObject) o;
                if (g.getString("pic") != null && g.getString("goods_no").equals(f.get("picname"))) {
                    return ok(g.getString("pic"));
                }
            }
            return error(1, "该货品没有图片");
        });
        // goods_id + spec_id + pic (a JPEG in Base64) -> the goods' picture
        s.register("wdgj.pda.goodspic.upload", (f, data) -> {
            JSONObject g = goods(data, f.get("goods_id"), f.get("spec_id"));
            if (g == null || f.get("pic") == null || f.get("pic").isEmpty()) {
                return error(1, g == null ? "货品不存在" : "图片为空");
            }
            g.put("pic", f.get("pic"));
            return ok("上传成功");
        });
    }

    // ---- helpers (for the other areas too) ----

    /** The goods row of the ids, or null. */
    public static JSONObject goods(JSONObject data, String goodsId, String specId) {
        for (Object o : data.getJSONArray("goods")) {
            JSONObject g = (JSONObject) o;
            if (g.getString("goods_id").equals(goodsId) && (specId == null || g.getString("spec_id").equals(specId))) {
                return g;
            }
        }
        return null;
    }

    /**
     * The goods rows that code names: by type "1" the goods number, "2" a part of the goods name,
     * else the barcode, an auxiliary barcode or a barcode of another unit (case ignored).
     */
    public static List<JSONObject> findGoods(JSONObject data, String code, String type) {
        List<JSONObject> found = new ArrayList<>();
        if (code == null || code.trim().isEmpty()) {
            return found;
        }
        code = code.trim();
        for (Object o : data.getJSONArray("goods")) {
            JSONObject g = (JSONObject) o;
            boolean match;
            if ("1".equals(type)) {
                match = code.equalsIgnoreCase(g.getString("goods_no"));
            } else if ("2".equals(type)) {
                match = g.getString("goods_name").contains(code);
            } else {
                match = false;
                for (String b : fzbarcode(data, g).split(",")) {
                    match |= code.equalsIgnoreCase(b.trim());
                }
                match |= code.equalsIgnoreCase(g.getString("barcode"));
            }
            if (match) {
                found.add(g);
            }
        }
        return found;
    }

    /** The goods' units: its own (count 1, bdefault 1), then those of its other barcodes. */
    public static JSONArray units(JSONObject data, JSONObject g) {
        JSONArray units = new JSONArray();
        units.add(unit(g.getString("unit"), 1, "1"));
        for (JSONObject a : assistBarcodes(data, g)) {
            if (find(units, "unit", a.getString("unit")) == null) {
                units.add(unit(a.getString("unit"), a.getDoubleValue("count"), "0"));
            }
        }
        return units;
    }

    /** The goods' other units in its own unit, such as "1箱=12个" (comma separated), empty when it has none. */
    public static String countRate(JSONObject data, JSONObject g) {
        StringBuilder rate = new StringBuilder();
        for (Object o : units(data, g)) {
            JSONObject u = (JSONObject) o;
            if ("0".equals(u.getString("bdefault"))) {
                rate.append(rate.length() == 0 ? "" : ",").append("1").append(u.getString("unit")).append("=")
                        .append(number(u.getDoubleValue("count"))).append(g.getString("unit"));
            }
        }
        return rate.toString();
    }

    /** The unit code stands for, with its count in the goods' own unit. */
    public static JSONObject unitOf(JSONObject data, JSONObject g, String code) {
        for (JSONObject a : assistBarcodes(data, g)) {
            if (a.getString("barcode").equalsIgnoreCase(code)) {
                return unit(a.getString("unit"), a.getDoubleValue("count"), "0");
            }
        }
        return unit(g.getString("unit"), 1, "1");
    }

    /** The position named name (case ignored) in the warehouse, or null. */
    public static JSONObject position(JSONObject data, String warehouseId, String name) {
        for (Object o : data.getJSONArray("positions")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("warehouse_id").equals(warehouseId) && p.getString("position_name").equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The stock rows of the goods in the warehouse (a position's only when positionId is given). */
    public static List<JSONObject> stockRows(JSONObject data, String warehouseId, JSONObject g, String positionId) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : data.getJSONArray("stock")) {
            JSONObject st = (JSONObject) o;
            if (st.getString("warehouse_id").equals(warehouseId) && st.getString("goods_id").equals(g.getString("goods_id"))
                    && st.getString("spec_id").equals(g.getString("spec_id"))
                    && (positionId == null || st.getString("position_id").equals(positionId))) {
                rows.add(st);
            }
        }
        return rows;
    }

    /** The goods' picking row in the warehouse (its first binding that is not temporary), or null. */
    public static JSONObject pickRow(JSONObject data, String warehouseId, JSONObject g) {
        for (JSONObject st : stockRows(data, warehouseId, g, null)) {
            if (!"temp".equals(st.getString("type"))) {
                return st;
            }
        }
        return null;
    }

    /** Adds n of the goods at position p, binding them to it first (on a cart, type "temp"); the stock row. */
    public static JSONObject addStock(JSONObject data, String warehouseId, JSONObject g, JSONObject p, double n) {
        List<JSONObject> rows = stockRows(data, warehouseId, g, p.getString("position_id"));
        JSONObject row = rows.isEmpty() ? null : rows.get(0);
        if (row == null) {
            row = new JSONObject(true);
            row.put("warehouse_id", Integer.parseInt(warehouseId));
            row.put("goods_id", g.getString("goods_id"));
            row.put("spec_id", g.getString("spec_id"));
            row.put("position_id", p.getString("position_id"));
            row.put("count", 0);
            if ("temp".equals(p.getString("type"))) {
                row.put("type", "temp");
            }
            data.getJSONArray("stock").add(row);
        }
        row.put("count", amount(row.getDoubleValue("count") + n));
        return row;
    }

    /** The line of the goods (goods_id, spec_id) among an order's lines, or null. */
    public static JSONObject line(JSONArray lines, String goodsId, String specId) {
        for (Object o : lines) {
            JSONObject l = (JSONObject) o;
            if (l.getString("goods_id").equals(goodsId) && l.getString("spec_id").equals(specId)) {
                return l;
            }
        }
        return null;
    }

    /** The goods' names under the short field names (goodsid, goodsno …) that several lists read. */
    static JSONObject shortFields(JSONObject g) {
        JSONObject row = new JSONObject(true);
        row.put("goodsid", g.getString("goods_id"));
        row.put("specid", g.getString("spec_id"));
        row.put("goodsno", g.getString("goods_no"));
        row.put("goodsname", g.getString("goods_name"));
        row.put("specname", g.getString("spec_name"));
        row.put("unit", g.getString("unit"));
        row.put("barcode", g.getString("barcode"));
        return row;
    }

    /** The goods' own fields, under the names the screens read them. */
    public static JSONObject goodsFields(JSONObject data, JSONObject g) {
        JSONObject row = new JSONObject(true);
        row.put("goods_id", g.getString("goods_id"));
        row.put("spec_id", g.getString("spec_id"));
        row.put("goods_no", g.getString("goods_no"));
        row.put("goods_code", g.getString("goods_no"));
        row.put("goodsno", g.getString("goods_no"));
        row.put("goods_name", g.getString("goods_name"));
        row.put("goodsname", g.getString("goods_name"));
        row.put("goods_name2", alias(g));
        row.put("spec_name", g.getString("spec_name"));
        row.put("barcode", g.getString("barcode"));
        row.put("fzbarcode", fzbarcode(data, g));
        row.put("unit", g.getString("unit"));
        row.put("unitlist", units(data, g).toJSONString());
        row.put("price", g.getString("price"));
        row.put("costPrice", g.getString("price"));
        row.put("weight", g.getString("weight"));
        row.put("picname", g.getString("pic") == null ? "" : g.getString("goods_no"));
        row.put("picurl", g.getString("picurl"));
        row.put("remark", g.getString("remark") == null ? "" : g.getString("remark"));
        row.put("flagid", g.getString("flagid") == null ? "" : g.getString("flagid"));
        JSONObject flag = g.getString("flagid") == null ? null : find(data.getJSONArray("flags"), "flagid", g.getString("flagid"));
        row.put("goods_flag", flag == null ? "" : flag.getString("flagname"));
        row.put("bsn", g.getIntValue("bsn"));
        row.put("bSN", g.getString("bsn") == null ? "0" : g.getString("bsn"));
        return row;
    }

    /** The goods' alias (goods_name2), empty when it has none. */
    public static String alias(JSONObject g) {
        return g.getString("goods_name2") == null ? "" : g.getString("goods_name2");
    }

    /**
     * The goods in the warehouse: its fields, stock (the warehouse's total), picking position
     * (position_name, its remark), temporary position, positionlist (every bound position with its
     * stock: position_status 1 picking, 2 temporary; none: empty text, as the screens test it) and
     * batches (bBatch, batchlist).
     */
    public static JSONObject warehouseRow(JSONObject data, JSONObject g, String warehouseId) {
        JSONObject row = goodsFields(data, g);
        JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", warehouseId);
        row.put("warehouseid", warehouseId);
        row.put("warehouse_id", warehouseId);
        row.put("warehouse_name", w == null ? "" : w.getString("warehouse_name"));
        double stock = 0;
        String pick = "";
        String pickRemark = "";
        String temp = "";
        JSONArray positions = new JSONArray();
        for (JSONObject st : stockRows(data, warehouseId, g, null)) {
            JSONObject p = find(data.getJSONArray("positions"), "position_id", st.getString("position_id"));
            boolean isTemp = "temp".equals(st.getString("type"));
            stock += st.getDoubleValue("count");
            if (isTemp && temp.isEmpty()) {
                temp = p.getString("position_name");
            } else if (!isTemp && pick.isEmpty()) {
                pick = p.getString("position_name");
                pickRemark = p.getString("remark");
            }
            JSONObject pos = new JSONObject(true);
            pos.put("position_id", p.getString("position_id"));
            pos.put("position_name", p.getString("position_name"));
            pos.put("position_status", isTemp ? "2" : "1");
            pos.put("stock", number(st.getDoubleValue("count")));
            pos.put("maxcapacity", st.getString("maxcapacity"));
            pos.put("warningcapacity", st.getString("warningcapacity"));
            positions.add(pos);
        }
        row.put("stock", stock);
        row.put("position_name", pick);
        row.put("recommendpostion", pick);
        row.put("positionremark", pickRemark);
        row.put("temp_position", temp);
        row.put("positionlist", positions.isEmpty() ? "" : positions.toJSONString());
        row.put("batchlist", batches(data, g, warehouseId));
        row.put("BatchList", batches(data, g, warehouseId));
        row.put("bBatch", row.getJSONArray("batchlist").isEmpty() ? 0 : 1);
        return row;
    }

    /** The positionlist of a warehouseRow as an array (none: empty). */
    public static JSONArray positions(JSONObject row) {
        String list = row.getString("positionlist");
        return list.isEmpty() ? new JSONArray() : JSON.parseArray(list);
    }

    /** The goods' batches in the warehouse (BatchinfoBean's fields). */
    public static JSONArray batches(JSONObject data, JSONObject g, String warehouseId) {
        JSONArray batches = new JSONArray();
        for (Object o : data.getJSONArray("batches")) {
            JSONObject b = (JSONObject) o;
            if (b.getString("warehouse_id").equals(warehouseId) && b.getString("goods_id").equals(g.getString("goods_id"))
                    && b.getString("spec_id").equals(g.getString("spec_id"))) {
                JSONObject batch = new JSONObject(true);
                batch.put("BatchID", b.getString("batch_id"));
                batch.put("BatchNo", b.getString("batch_no"));
                batch.put("ProductionDate", b.getString("production_date"));
                batch.put("ExpirationDate", b.getString("expiration_date"));
                batch.put("BatchStock", number(b.getDoubleValue("stock")));
                batches.add(batch);
            }
        }
        return batches;
    }

    /** The goods' batch of that number (case ignored) in the warehouse, or null. */
    public static JSONObject batch(JSONObject data, String warehouseId, JSONObject g, String batchNo) {
        for (Object o : data.getJSONArray("batches")) {
            JSONObject b = (JSONObject) o;
            if (b.getString("warehouse_id").equals(warehouseId) && b.getString("goods_id").equals(g.getString("goods_id"))
                    && b.getString("spec_id").equals(g.getString("spec_id")) && b.getString("batch_no").equalsIgnoreCase(batchNo)) {
                return b;
            }
        }
        return null;
    }

    /** A number as the app shows it: 12 rather than 12.0. */
    public static String number(double n) {
        return n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n);
    }

    /** A count as the data keeps it: whole numbers without a fraction. */
    public static Number amount(double n) {
        return n == Math.rint(n) ? (Number) (long) n : (Number) n;
    }

    private static List<JSONObject> assistBarcodes(JSONObject data, JSONObject g) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : data.getJSONArray("assistbarcodes")) {
            JSONObject a = (JSONObject) o;
            if (a.getString("goods_id").equals(g.getString("goods_id")) && a.getString("spec_id").equals(g.getString("spec_id"))) {
                list.add(a);
            }
        }
        return list;
    }

    /** The goods' auxiliary barcodes and those of its other units, comma separated. */
    private static String fzbarcode(JSONObject data, JSONObject g) {
        StringBuilder codes = new StringBuilder(g.getString("fzbarcode") == null ? "" : g.getString("fzbarcode"));
        for (JSONObject a : assistBarcodes(data, g)) {
            codes.append(codes.length() == 0 ? "" : ",").append(a.getString("barcode"));
        }
        return codes.toString();
    }

    private static JSONObject unit(String name, double count, String bdefault) {
        JSONObject unit = new JSONObject(true);
        unit.put("unit", name);
        unit.put("count", count);
        unit.put("bdefault", bdefault);
        return unit;
    }
}
