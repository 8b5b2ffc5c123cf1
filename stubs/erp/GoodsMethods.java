package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of goods, positions, stock and pictures shared by many screens (Part 3
 * owns it; this is the general version Part 8's screens need until Part 3's lands).
 * <p>
 * Data: "goods" (one row per spec), "positions" (a position of type "temp" is a cart or temporary
 * position), "stock" (warehouse_id, goods_id, spec_id, position_id, count; a row binds the goods to
 * the position, type "temp" a temporary binding, the goods' first other row in a warehouse is its
 * picking position). The helpers build the goods rows under the field names the screens read.
 */
public class GoodsMethods {

    public static void register(ErpServer s) {
        // BarCode by ID (0 barcode, 1 goods number, 2 a part of the name) -> warehouselist, a row
        // per matching spec and warehouse that holds it
        s.register("wdgj.pda.goods.list", (f, data) -> {
            List<JSONObject> goods = findGoods(data, f.get("BarCode"), f.get("ID"));
            JSONArray list = new JSONArray();
            for (JSONObject g : goods) {
                for (Object w : data.getJSONArray("warehouses")) {
                    String warehouseId = ((JSONObject) w).getString("warehouse_id");
                    if (!stockRows(data, warehouseId, g, null).isEmpty()) {
                        list.add(warehouseRow(data, g, warehouseId));
                    }
                }
            }
            if (goods.isEmpty()) {
                return error(1, "货品不存在: " + f.get("BarCode"));
            }
            JSONObject answer = ok("");
            answer.put("warehouselist", list);
            return answer;
        });
        // BarCode in WareHouse_ID -> goods_list, a row per matching spec with its stock there
        s.register("wdgj.pda.positiongoods.list", (f, data) -> {
            List<JSONObject> goods = findGoods(data, f.get("BarCode"), "0");
            if (goods.isEmpty()) {
                return error(1, "货品不存在: " + f.get("BarCode"));
            }
            JSONArray list = new JSONArray();
            for (JSONObject g : goods) {
                JSONObject row = warehouseRow(data, g, f.get("WareHouse_ID"));
                row.put("num", 1);
                list.add(row);
            }
            JSONObject answer = ok("");
            answer.put("goods_list", list);
            return answer;
        });
        // barcode -> the quantity one scan stands for
        s.register("wdgj.com.quantity.conversion", (f, data) ->
                findGoods(data, f.get("barcode"), "0").isEmpty() ? error(1, "条码不存在: " + f.get("barcode")) : ok("1"));
        // PostionName in WareHouse_ID -> goods_list, a row per goods bound to the position, or one
        // row of the position alone (curstatus 0) when it is free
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
                    JSONObject row = warehouseRow(data, goods(data, st.getString("goods_id"), st.getString("spec_id")), warehouseId);
                    row.put("curstatus", "temp".equals(st.getString("type")) ? 2 : 1);
                    row.put("postionstock", st.getDoubleValue("count"));
                    list.add(row);
                }
            }
            if (list.isEmpty()) {
                JSONObject row = new JSONObject(true);
                row.put("warehouseid", warehouseId);
                row.put("warehouse_name", find(data.getJSONArray("warehouses"), "warehouse_id", warehouseId).getString("warehouse_name"));
                row.put("curstatus", 0);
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
            List<JSONObject> goods = findGoods(data, f.get("BarCode"), "0");
            if (position == null || goods.isEmpty()) {
                return error(1, position == null ? "货位不存在: " + f.get("PostionName") : "货品不存在: " + f.get("BarCode"));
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
        // lets go of PostionName for Goods_ID/Spec_ID, or for every goods when none is sent; a
        // binding that still holds stock stays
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
            data.getJSONArray("stock").removeAll(rows);
            return ok("释放成功");
        });
        // picname (the goods number of a goods with a picture) -> the picture in error_info
        s.register("wdgj.pda.picture.query", (f, data) -> {
            List<JSONObject> goods = findGoods(data, f.get("picname"), "1");
            return goods.isEmpty() || goods.get(0).getString("pic") == null
                    ? error(1, "该货品没有图片") : ok(goods.get(0).getString("pic"));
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
     * else the barcode or an auxiliary barcode (case ignored).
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
                match = code.equalsIgnoreCase(g.getString("barcode"));
                for (String b : g.getString("fzbarcode").split(",")) {
                    match |= code.equalsIgnoreCase(b.trim());
                }
            }
            if (match) {
                found.add(g);
            }
        }
        return found;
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
        row.put("spec_name", g.getString("spec_name"));
        row.put("barcode", g.getString("barcode"));
        row.put("fzbarcode", g.getString("fzbarcode"));
        row.put("unit", g.getString("unit"));
        row.put("price", g.getString("price"));
        row.put("picname", g.getString("pic") == null ? "" : g.getString("goods_no"));
        row.put("picurl", g.getString("picurl"));
        row.put("bSN", g.getString("bsn") == null ? "0" : g.getString("bsn"));
        return row;
    }

    /**
     * The goods in the warehouse: its fields, stock (the warehouse's total), picking position
     * (position_name), temporary position and positionlist (every bound position with its stock:
     * position_status 1 picking, 2 temporary).
     */
    public static JSONObject warehouseRow(JSONObject data, JSONObject g, String warehouseId) {
        JSONObject row = goodsFields(data, g);
        JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", warehouseId);
        row.put("warehouseid", warehouseId);
        row.put("warehouse_name", w == null ? "" : w.getString("warehouse_name"));
        double stock = 0;
        String pick = "";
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
            }
            JSONObject pos = new JSONObject(true);
            pos.put("position_id", p.getString("position_id"));
            pos.put("position_name", p.getString("position_name"));
            pos.put("position_status", isTemp ? "2" : "1");
            pos.put("stock", number(st.getDoubleValue("count")));
            positions.add(pos);
        }
        row.put("stock", stock);
        row.put("position_name", pick);
        row.put("temp_position", temp);
        row.put("positionlist", positions.toJSONString());
        row.put("bBatch", 0);
        return row;
    }

    /** A number as the app shows it: 12 rather than 12.0. */
    public static String number(double n) {
        return n == Math.rint(n) ? String.valueOf((long) n) : String.valueOf(n);
    }
}
