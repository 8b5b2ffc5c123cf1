package erp;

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
 * ERP stand-in, the methods of waves: list, details, status, binding, picking (Part 10 owns it).
 * A wave ("waves") holds the trades ("trades") whose wellen_id names it; each trade sits in its
 * cart layout (slot) and lists its goods with the position they are picked from.
 */
public class WaveMethods {

    public static void register(ErpServer s) {
        // the wave's goods summed by goods, spec and position, with the layouts and trades they go to
        s.register("wdgj.com.wellendetail.query", (f, data) -> {
            JSONObject wave = find(data.getJSONArray("waves"), "wellen_id", f.get("id"));
            if (wave == null) {
                return error(1, "波次不存在");
            }
            JSONObject answer = ok("");
            answer.put("goods_list", goodsList(data, wave).toJSONString());
            answer.put("ismarked", wave.getIntValue("ismarked"));
            return answer;
        });
        // frozen trades leave the wave
        s.register("wdgj.pda.tradewavelist.delete", (f, data) -> {
            JSONObject wave = find(data.getJSONArray("waves"), "wellen_id", f.get("id"));
            if (wave == null) {
                return error(1, "波次不存在");
            }
            for (JSONObject trade : trades(data, wave)) {
                if (trade.getIntValue("frozen") == 1) {
                    trade.put("wellen_id", "");
                }
            }
            return ok("");
        });
        s.register("wdgj.com.updata.wavestatus", (f, data) -> {
            JSONObject wave = find(data.getJSONArray("waves"), "wellen_id", f.get("id"));
            if (wave == null) {
                return error(1, "波次不存在");
            }
            wave.put("status", f.get("trade_status"));
            return ok("");
        });
        // a car bound to another wave answers 1 unless the binding is forced (OrderType 1)
        s.register("wdgj.com.wellencode.binding", (f, data) -> {
            JSONObject wave = find(data.getJSONArray("waves"), "wellen_id", f.get("id"));
            JSONObject car = find(data.getJSONArray("cars"), "barcode", f.get("BarCode"));
            if (wave == null) {
                return error(2, "波次不存在");
            }
            if (car == null) {
                return error(2, "拣货车不存在");
            }
            String bound = car.getString("wellen_id");
            if (!bound.isEmpty() && !bound.equals(wave.getString("wellen_id")) && !"1".equals(f.get("OrderType"))) {
                return error(1, "该拣货车已经关联其他波次");
            }
            car.put("wellen_id", wave.getString("wellen_id"));
            wave.put("car", car.getString("barcode"));
            return ok("");
        });
        // the trades (numbers or ids, comma separated) leave the wave
        s.register("wdgj.com.delete.wavesorder", (f, data) -> {
            JSONObject wave = find(data.getJSONArray("waves"), "wellen_id", f.get("id"));
            if (wave == null) {
                return error(1, "波次不存在");
            }
            List<JSONObject> removed = new ArrayList<>();
            for (String no : f.getOrDefault("tradeno", "").split(",")) {
                JSONObject trade = trade(data, wave, no);
                if (trade == null) {
                    return error(1, "订单不在波次中: " + no);
                }
                removed.add(trade);
            }
            for (JSONObject trade : removed) {
                trade.put("wellen_id", "");
            }
            return ok("");
        });
        // precise mode: the trades' goods leave their positions' stock; the wave is picked
        s.register("wdgj.pda.newpick.confirm", (f, data) -> {
            JSONObject wave = find(data.getJSONArray("waves"), "wellen_id", f.get("id"));
            if (wave == null) {
                return error(1, "波次不存在");
            }
            List<JSONObject> picked = new ArrayList<>();
            for (String id : f.getOrDefault("Trade_ID", "").split(",")) {
                JSONObject trade = trade(data, wave, id);
                if (trade == null) {
                    return error(1, "订单不在波次中: " + id);
                }
                picked.add(trade);
            }
            for (JSONObject trade : picked) {
                for (Object o : trade.getJSONArray("goods")) {
                    JSONObject line = (JSONObject) o;
                    JSONObject stock = stock(data, wave.getIntValue("warehouse_id"), line);
                    if (stock == null || stock.getDoubleValue("count") < line.getDoubleValue("count")) {
                        return error(1, "货位库存不足: " + line.getString("goods_id"));
                    }
                }
            }
            for (JSONObject trade : picked) {
                for (Object o : trade.getJSONArray("goods")) {
                    JSONObject line = (JSONObject) o;
                    JSONObject stock = stock(data, wave.getIntValue("warehouse_id"), line);
                    stock.put("count", stock.getDoubleValue("count") - line.getDoubleValue("count"));
                }
                trade.put("picked", 1);
            }
            wave.put("status", "2");
            return ok("");
        });
    }

    static List<JSONObject> trades(JSONObject data, JSONObject wave) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : data.getJSONArray("trades")) {
            JSONObject trade = (JSONObject) o;
            if (wave.getString("wellen_id").equals(trade.getString("wellen_id"))) {
                list.add(trade);
            }
        }
        return list;
    }

    /** The wave's trade with this id or number, or null. */
    static JSONObject trade(JSONObject data, JSONObject wave, String idOrNo) {
        for (JSONObject trade : trades(data, wave)) {
            if (trade.getString("trade_id").equals(idOrNo) || trade.getString("trade_no").equals(idOrNo)) {
                return trade;
            }
        }
        return null;
    }

    static JSONObject stock(JSONObject data, int warehouseId, JSONObject line) {
        for (Object o : data.getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            if (row.getIntValue("warehouse_id") == warehouseId && row.getString("goods_id").equals(line.getString("goods_id"))
                    && row.getString("spec_id").equals(line.getString("spec_id"))
                    && row.getString("position_id").equals(line.getString("position_id"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * One row per goods, spec and position, by position name: goods_count the sum, goodslayout
     * "(layout)×count,…", tradeid "id:count;…" and tradeno "(no)×count,…" in the same order.
     */
    static JSONArray goodsList(JSONObject data, JSONObject wave) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        List<JSONObject> trades = trades(data, wave);
        trades.sort((a, b) -> a.getIntValue("layout") - b.getIntValue("layout"));
        for (JSONObject trade : trades) {
            for (Object o : trade.getJSONArray("goods")) {
                JSONObject line = (JSONObject) o;
                String key = line.getString("goods_id") + "/" + line.getString("spec_id") + "/" + line.getString("position_id");
                JSONObject row = rows.get(key);
                String count = line.getString("count");
                if (row == null) {
                    JSONObject goods = find(data.getJSONArray("goods"), "spec_id", line.getString("spec_id"));
                    JSONObject position = find(data.getJSONArray("positions"), "position_id", line.getString("position_id"));
                    JSONObject stock = stock(data, wave.getIntValue("warehouse_id"), line);
                    row = new JSONObject(true);
                    row.put("goods_id", goods.getString("goods_id"));
                    row.put("spec_id", goods.getString("spec_id"));
                    row.put("goodsno", goods.getString("goods_no"));
                    row.put("goods_name", goods.getString("goods_name"));
                    row.put("spec_name", goods.getString("spec_name"));
                    row.put("barcode", goods.getString("barcode"));
                    row.put("fzbarcode", goods.getString("fzbarcode"));
                    row.put("unit", goods.getString("unit"));
                    row.put("isbaseunit", "1");
                    row.put("picname", goods.getString("picname"));
                    row.put("picurl", goods.getString("picurl"));
                    row.put("postionsid", position.getString("position_id"));
                    row.put("position_name", position.getString("position_name"));
                    row.put("positionremark", position.getString("remark"));
                    row.put("position_stock", stock == null ? 0 : stock.getDoubleValue("count"));
                    row.put("goods_count", 0d);
                    row.put("goodslayout", "");
                    row.put("tradeid", "");
                    row.put("tradeno", "");
                    rows.put(key, row);
                }
                row.put("goods_count", row.getDoubleValue("goods_count") + line.getDoubleValue("count"));
                append(row, "goodslayout", ",", "(" + trade.getString("layout") + ")×" + count);
                append(row, "tradeid", ";", trade.getString("trade_id") + ":" + count);
                append(row, "tradeno", ",", "(" + trade.getString("trade_no") + ")×" + count);
            }
        }
        List<JSONObject> list = new ArrayList<>(rows.values());
        list.sort((a, b) -> a.getString("position_name").compareTo(b.getString("position_name")));
        return new JSONArray(new ArrayList<>(list));
    }

    private static void append(JSONObject row, String key, String separator, String item) {
        String value = row.getString(key);
        row.put(key, value.isEmpty() ? item : value + separator + item);
    }
}
