package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of wave single picking and light-tag carts: the shortages
 * registered while picking, rows of "lacktrades" (QueryMethods lists them: tradeid, tradeno,
 * warehouse_id, regtime, regoperator, goodslist of goodsid, specid, lackcount) that also hold
 * the wave the trade was picked in (waveid, empty when the order was picked alone), its cart
 * layout, type, remark and reservedword. A wave with shortages reads as marked (WaveMethods'
 * wellendetail.query, ismarked).
 */
public class WaveSingleMethods {

    public static void register(ErpServer s) {
        // content {"waveid", "operater", "reservedword", "tradelist": [{tradeid, type, remark,
        // layout, goodslist}]}: each trade must be known (and the wave's, when a wave is named)
        // and hold the goods
        s.register("wdgj.pda.wave.traderemark", (f, data) -> {
            JSONObject content = JSON.parseObject(f.get("content"));
            String waveId = content.getString("waveid") == null ? "" : content.getString("waveid");
            JSONObject wave = WaveMethods.wave(data, waveId);
            if (!waveId.isEmpty() && wave == null) {
                return error(1, "波次不存在");
            }
            List<JSONObject> trades = new ArrayList<>();
            for (JSONObject record : WaveMethods.rows(content, "tradelist")) {
                JSONObject trade = find(data.getJSONArray("trades"), "trade_id", record.getString("tradeid"));
                if (trade == null || wave != null && !WaveMethods.members(data, wave).contains(trade)) {
                    return error(1, "订单不存在: " + record.getString("tradeid"));
                }
                for (JSONObject lack : WaveMethods.rows(record, "goodslist")) {
                    if (line(trade, lack.getString("specid")) == null) {
                        return error(1, "订单" + trade.getString("trade_no") + "没有该货品");
                    }
                }
                trades.add(trade);
            }
            if (trades.isEmpty()) {
                return error(1, "没有缺货订单");
            }
            JSONArray records = content.getJSONArray("tradelist");
            String now = TradeMethods.now();
            for (int i = 0; i < trades.size(); i++) {
                JSONObject record = records.getJSONObject(i);
                JSONObject row = new JSONObject(true);
                row.put("tradeid", trades.get(i).getString("trade_id"));
                row.put("tradeno", trades.get(i).getString("trade_no"));
                row.put("warehouse_id", trades.get(i).getIntValue("warehouse_id"));
                row.put("regtime", now);
                row.put("regoperator", content.getString("operater"));
                row.put("waveid", waveId);
                row.put("layout", record.getString("layout"));
                row.put("type", record.getString("type"));
                row.put("remark", record.getString("remark"));
                row.put("reservedword", content.getString("reservedword"));
                row.put("goodslist", record.getJSONArray("goodslist"));
                WaveMethods.list(data, "lacktrades").add(row);
            }
            return ok("");
        });
        // ID a wave -> tradelist: its records, each goods with its number, name and position
        s.register("wdgj.pda.traderemark.get", (f, data) -> {
            if (WaveMethods.wave(data, f.get("ID")) == null) {
                return error(1, "波次不存在");
            }
            JSONArray list = new JSONArray();
            for (JSONObject record : lacks(data, f.get("ID"))) {
                JSONObject trade = find(data.getJSONArray("trades"), "trade_id", record.getString("tradeid"));
                JSONArray goodsList = new JSONArray();
                for (JSONObject lack : WaveMethods.rows(record, "goodslist")) {
                    JSONObject goods = find(data.getJSONArray("goods"), "spec_id", lack.getString("specid"));
                    JSONObject position = find(data.getJSONArray("positions"), "position_id",
                            line(trade, lack.getString("specid")).getString("position_id"));
                    JSONObject row = new JSONObject(true);
                    row.put("goodsid", goods.getString("goods_id"));
                    row.put("specid", goods.getString("spec_id"));
                    row.put("lackcount", lack.getIntValue("lackcount"));
                    row.put("goodsno", goods.getString("goods_no"));
                    row.put("goodsname", goods.getString("goods_name"));
                    row.put("specname", goods.getString("spec_name"));
                    row.put("barcode", goods.getString("barcode"));
                    row.put("positionsname", position == null ? "" : position.getString("position_name"));
                    row.put("picurl", goods.getString("picurl"));
                    goodsList.add(row);
                }
                JSONObject row = new JSONObject(true);
                row.put("tradeid", record.getString("tradeid"));
                row.put("type", record.getString("type"));
                row.put("remark", record.getString("remark"));
                row.put("layout", record.getString("layout"));
                row.put("goodslist", goodsList);
                list.add(row);
            }
            JSONObject answer = ok("");
            answer.put("tradelist", list.toJSONString());
            return answer;
        });
    }

    /** Whether shortages were registered in the wave. */
    public static boolean marked(JSONObject data, String waveId) {
        return !lacks(data, waveId).isEmpty();
    }

    /** The shortages registered in the wave. */
    private static List<JSONObject> lacks(JSONObject data, String waveId) {
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject record : WaveMethods.rows(data, "lacktrades")) {
            if (waveId.equals(record.getString("waveid"))) {
                records.add(record);
            }
        }
        return records;
    }

    /** The trade's goods line of this spec, or null. */
    private static JSONObject line(JSONObject trade, String specId) {
        return find(trade.getJSONArray("goods"), "spec_id", specId);
    }
}
