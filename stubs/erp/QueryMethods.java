package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.GoodsMethods.findGoods;
import static erp.GoodsMethods.goods;
import static erp.GoodsMethods.position;
import static erp.GoodsMethods.shortFields;
import static erp.GoodsMethods.stockRows;
import static erp.GoodsMethods.warehouseRow;

/**
 * ERP stand-in, the methods of queries, shortages and freezing.
 * <p>
 * Data: "flags" (flagid, flagname, type: 1 goods flags, 2 order flags, 3 freeze reasons),
 * "serials" (sn, warehouse_id, goods_id, spec_id, status "in" while in stock, sdate, summary,
 * remark) and "lacktrades" (the shortages registered while picking: tradeid, tradeno,
 * warehouse_id, regtime, regoperator, goodslist of goodsid, specid, lackcount).
 */
public class QueryMethods {

    public static void register(ErpServer s) {
        // SearchType 1 -> the goods flags as flagname_infos
        s.register("wdgj.pda.recordflag.query", (f, data) -> {
            JSONObject answer = ok("");
            answer.put("flagname_infos", flags(data, f.get("SearchType")));
            return answer;
        });
        // OrderType 1: the goods OrderID gets flag ID ("0" takes it off)
        s.register("wdgj.pda.recordflag.set", (f, data) -> {
            if (!"1".equals(f.get("OrderType"))) {
                return error(1, "不支持的单据类型: " + f.get("OrderType"));
            }
            String flagId = f.get("ID");
            if (!"0".equals(flagId) && find(flags(data, "1"), "flagid", flagId) == null) {
                return error(1, "标记不存在");
            }
            boolean found = false;
            for (Object o : data.getJSONArray("goods")) {
                JSONObject g = (JSONObject) o;
                if (g.getString("goods_id").equals(f.get("OrderID"))) {
                    g.put("flagid", "0".equals(flagId) ? "" : flagId);
                    found = true;
                }
            }
            return found ? ok("标记成功") : error(1, "货品不存在");
        });
        // OperationType 1 -> the freeze reasons, 2 -> the order flags, as recordflaglist
        s.register("wdgj.com.freeze.list", (f, data) -> {
            JSONObject answer = ok("");
            answer.put("recordflaglist", flags(data, "1".equals(f.get("OperationType")) ? "3" : "2"));
            return answer;
        });
        // the remark (content) of the picking position of BarCode's goods in WareHouse_ID
        s.register("wdgj.pda.update.positionremark", (f, data) -> {
            List<JSONObject> goods = findGoods(data, f.get("BarCode"), "0");
            if (goods.isEmpty()) {
                return error(1, "货品不存在: " + f.get("BarCode"));
            }
            String pick = warehouseRow(data, goods.get(0), f.get("WareHouse_ID")).getString("position_name");
            JSONObject position = position(data, f.get("WareHouse_ID"), pick);
            if (position == null) {
                return error(1, "该货品没有绑定货位");
            }
            position.put("remark", f.getOrDefault("content", ""));
            return ok("修改成功");
        });
        // the remark (content) of goods Goods_ID
        s.register("wdgj.pda.goods.remark.update", (f, data) -> {
            boolean found = false;
            for (Object o : data.getJSONArray("goods")) {
                JSONObject g = (JSONObject) o;
                if (g.getString("goods_id").equals(f.get("Goods_ID"))) {
                    g.put("remark", f.getOrDefault("content", ""));
                    found = true;
                }
            }
            return found ? ok("修改成功") : error(1, "货品不存在");
        });
        // content {goodsid, specid, barcode, remark, unit}: a new barcode of the goods in one of its units
        s.register("wdgj.pda.assistbarcode.add", (f, data) -> {
            JSONObject c = JSON.parseObject(f.get("content"));
            JSONObject g = goods(data, c.getString("goodsid"), c.getString("specid"));
            String barcode = c.getString("barcode") == null ? "" : c.getString("barcode").trim();
            if (g == null) {
                return error(1, "货品不存在");
            }
            if (barcode.isEmpty() || !findGoods(data, barcode, "0").isEmpty()) {
                return error(1, barcode.isEmpty() ? "辅助条码不能为空" : "条码已存在: " + barcode);
            }
            JSONObject unit = find(GoodsMethods.units(data, g), "unit", c.getString("unit"));
            if (unit == null) {
                return error(1, "单位不存在: " + c.getString("unit"));
            }
            JSONObject row = new JSONObject(true);
            row.put("goods_id", g.getString("goods_id"));
            row.put("spec_id", g.getString("spec_id"));
            row.put("barcode", barcode);
            row.put("unit", unit.getString("unit"));
            row.put("count", unit.getDoubleValue("count"));
            row.put("remark", c.getString("remark"));
            data.getJSONArray("assistbarcodes").add(row);
            return ok("新增成功");
        });
        // Content {goods_id, spec_id, position_name, warningcapacity, maxcapacity} (or a list of
        // them): the capacity limits of the goods on the position in WareHouse_ID
        s.register("wdgj.pda.setpositionwarningstock", (f, data) -> {
            Object content = JSON.parse(f.get("Content"));
            JSONArray items = content instanceof JSONArray ? (JSONArray) content : new JSONArray();
            if (content instanceof JSONObject) {
                items.add(content);
            }
            for (Object o : items) {
                JSONObject c = (JSONObject) o;
                JSONObject position = position(data, f.get("WareHouse_ID"), c.getString("position_name"));
                JSONObject g = goods(data, c.getString("goods_id"), c.getString("spec_id"));
                List<JSONObject> rows = position == null || g == null ? null
                        : stockRows(data, f.get("WareHouse_ID"), g, position.getString("position_id"));
                if (rows == null || rows.isEmpty()) {
                    return error(1, "货品没有绑定该货位");
                }
                if (c.getDoubleValue("maxcapacity") < c.getDoubleValue("warningcapacity")) {
                    return error(1, "库容上限不能小于下限");
                }
                rows.get(0).put("warningcapacity", c.getString("warningcapacity"));
                rows.get(0).put("maxcapacity", c.getString("maxcapacity"));
            }
            return ok("设置成功");
        });
        // BarCode in WareHouse_ID -> goodslist: the goods held there with one page of its batches
        s.register("wdgj.pda.batchgoods.get", (f, data) -> {
            List<JSONObject> goods = findGoods(data, f.get("BarCode"), "0");
            if (goods.isEmpty()) {
                return error(1, "货品不存在: " + f.get("BarCode"));
            }
            JSONArray list = new JSONArray();
            for (JSONObject g : goods) {
                if (!stockRows(data, f.get("WareHouse_ID"), g, null).isEmpty()) {
                    JSONObject row = warehouseRow(data, g, f.get("WareHouse_ID"));
                    row.put("batchlist", page(row.getJSONArray("batchlist"), f, 10));
                    row.remove("BatchList");
                    list.add(row);
                }
            }
            JSONObject answer = ok("");
            answer.put("goodslist", list);
            return answer;
        });
        // BarCode (the goods' code or one of its serial numbers) in WareHouse_ID -> the goods and
        // one page (20) of its serial numbers in stock there (none: an empty snlist)
        s.register("wdgj.pda.snlist.get", (f, data) -> {
            String code = f.get("BarCode");
            JSONObject sn = code == null ? null : find(data.getJSONArray("serials"), "sn", code.trim());
            List<JSONObject> goods = sn != null ? Collections.singletonList(goods(data, sn.getString("goods_id"), sn.getString("spec_id")))
                    : findGoods(data, code, "0");
            if (goods.isEmpty()) {
                return error(1, "货品或序列号不存在: " + code);
            }
            JSONObject row = warehouseRow(data, goods.get(0), f.get("WareHouse_ID"));
            JSONArray serials = new JSONArray();
            for (Object o : data.getJSONArray("serials")) {
                JSONObject serial = (JSONObject) o;
                if ("in".equals(serial.getString("status")) && serial.getString("warehouse_id").equals(f.get("WareHouse_ID"))
                        && serial.getString("goods_id").equals(row.getString("goods_id")) && serial.getString("spec_id").equals(row.getString("spec_id"))) {
                    JSONObject item = new JSONObject(true);
                    for (String key : new String[]{"sn", "sdate", "summary", "remark"}) {
                        item.put(key, serial.getString(key));
                    }
                    serials.add(item);
                }
            }
            JSONObject answer = ok("");
            for (String key : new String[]{"goods_name", "spec_name", "goods_code", "barcode"}) {
                answer.put(key, row.getString(key));
            }
            answer.put("positionsname", row.getString("position_name"));
            JSONArray page = page(serials, f, 20);
            answer.put("snlist", page.isEmpty() ? "" : page);
            return answer;
        });
        // Page_No, Page_Size -> tradelist: the orders with shortages registered (TradeNO: that
        // one; none registered -> error 1)
        s.register("wdgj.pda.traderemarklist.get", (f, data) -> {
            String no = f.getOrDefault("TradeNO", "");
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("lacktrades")) {
                JSONObject t = (JSONObject) o;
                if (!no.isEmpty() && !no.equalsIgnoreCase(t.getString("tradeno"))) {
                    continue;
                }
                JSONObject row = new JSONObject(true);
                for (String key : new String[]{"tradeid", "tradeno", "regtime", "regoperator"}) {
                    row.put(key, t.getString(key));
                }
                list.add(row);
            }
            if (list.isEmpty() && !no.isEmpty()) {
                return error(1, "该订单没有缺货登记: " + no);
            }
            JSONObject answer = ok("");
            answer.put("tradelist", page(list, f, 10));
            return answer;
        });
        // TradeNO -> goodslist: the goods short in that order
        s.register("wdgj.pda.traderemarklist.detail", (f, data) -> {
            JSONObject t = find(data.getJSONArray("lacktrades"), "tradeno", f.get("TradeNO"));
            if (t == null) {
                return error(1, "该订单没有缺货登记: " + f.get("TradeNO"));
            }
            JSONArray list = new JSONArray();
            for (Object o : t.getJSONArray("goodslist")) {
                list.add(lackRow(data, t, (JSONObject) o));
            }
            JSONObject answer = ok("");
            answer.put("goodslist", list);
            return answer;
        });
        // Page_No, Page_Size -> goodslist: each goods short in any order, with the counts added up
        s.register("wdgj.pda.traderemark.query", (f, data) -> {
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("lacktrades")) {
                JSONObject t = (JSONObject) o;
                for (Object l : t.getJSONArray("goodslist")) {
                    JSONObject lack = (JSONObject) l;
                    JSONObject row = null;
                    for (Object r : list) {
                        if (((JSONObject) r).getString("goodsid").equals(lack.getString("goodsid"))
                                && ((JSONObject) r).getString("specid").equals(lack.getString("specid"))) {
                            row = (JSONObject) r;
                        }
                    }
                    if (row == null) {
                        list.add(lackRow(data, t, lack));
                    } else {
                        row.put("lackcount", row.getDoubleValue("lackcount") + lack.getDoubleValue("lackcount"));
                    }
                }
            }
            JSONObject answer = ok("");
            answer.put("goodslist", page(list, f, 50));
            return answer;
        });
    }

    /** The flags of a type (flagid, flagname). */
    private static JSONArray flags(JSONObject data, String type) {
        JSONArray list = new JSONArray();
        for (Object o : data.getJSONArray("flags")) {
            JSONObject flag = (JSONObject) o;
            if (flag.getString("type").equals(type)) {
                JSONObject row = new JSONObject(true);
                row.put("flagid", flag.getString("flagid"));
                row.put("flagname", flag.getString("flagname"));
                list.add(row);
            }
        }
        return list;
    }

    /** A goods short in order t, with its names and its picking position in t's warehouse. */
    private static JSONObject lackRow(JSONObject data, JSONObject t, JSONObject lack) {
        JSONObject g = goods(data, lack.getString("goodsid"), lack.getString("specid"));
        JSONObject w = warehouseRow(data, g, t.getString("warehouse_id"));
        JSONObject row = shortFields(g);
        row.put("lackcount", lack.getDoubleValue("lackcount"));
        row.put("positionsname", w.getString("position_name"));
        row.put("picurl", g.getString("picurl"));
        return row;
    }

    /** Page Page_No (from 1) of Page_Size rows (size when not sent), for every area's lists. */
    static JSONArray page(List<?> rows, Map<String, String> f, int size) {
        int no = WaveMethods.empty(f.get("Page_No")) ? 1 : Integer.parseInt(f.get("Page_No"));
        size = WaveMethods.empty(f.get("Page_Size")) ? size : Integer.parseInt(f.get("Page_Size"));
        int from = (int) Math.max(0, Math.min(rows.size(), (long) (no - 1) * size));
        return new JSONArray(new ArrayList<Object>(rows.subList(from, (int) Math.min(rows.size(), (long) from + size))));
    }
}
