package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of wave single picking and light-tag carts (Part 11): the lack
 * records of a wave (Part 10's "waves"), one per trade of the wave (its cart layout and the goods
 * it lacks), kept in the wave's "lack" list; a wave with records reads as marked (ismarked 1).
 */
public class WaveSingleMethods {

    public static void register(ErpServer s) {
        // content {"waveid", "operater", "tradelist": [{tradeid, type, remark, layout,
        // goodslist: [{goodsid, specid, lackcount}]}]}: every trade and goods must be the wave's
        s.register("wdgj.pda.wave.traderemark", (f, data) -> {
            JSONObject content = JSON.parseObject(f.get("content"));
            JSONObject wave = WaveMethods.wave(data, content.getString("waveid"));
            if (wave == null) {
                return error(1, "波次不存在");
            }
            JSONArray records = content.getJSONArray("tradelist");
            for (Object o : records) {
                JSONObject record = (JSONObject) o;
                JSONObject trade = find(data.getJSONArray("trades"), "trade_id", record.getString("tradeid"));
                if (trade == null || !WaveMethods.members(data, wave).contains(trade)) {
                    return error(1, "订单不在波次中: " + record.getString("tradeid"));
                }
                for (Object g : record.getJSONArray("goodslist")) {
                    if (line(trade, ((JSONObject) g).getString("specid")) == null) {
                        return error(1, "订单 " + trade.getString("trade_no") + " 没有该货品");
                    }
                }
            }
            for (Object o : records) {
                JSONObject record = (JSONObject) o;
                record.put("operater", content.getString("operater"));
                WaveMethods.list(wave, "lack").add(record);
            }
            return ok("");
        });
        // the wave's lack records, each goods with its number, name and position
        s.register("wdgj.pda.traderemark.get", (f, data) -> {
            JSONObject wave = WaveMethods.wave(data, f.get("ID"));
            if (wave == null) {
                return error(1, "波次不存在");
            }
            JSONArray list = new JSONArray();
            for (JSONObject record : WaveMethods.rows(wave, "lack")) {
                JSONObject trade = find(data.getJSONArray("trades"), "trade_id", record.getString("tradeid"));
                JSONArray goodsList = new JSONArray();
                for (Object g : record.getJSONArray("goodslist")) {
                    JSONObject lack = (JSONObject) g;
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
                    row.put("positionsname", position.getString("position_name"));
                    goodsList.add(row);
                }
                JSONObject row = new JSONObject(true);
                row.put("tradeid", trade.getString("trade_id"));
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

    /** The trade's goods line of this spec, or null. */
    private static JSONObject line(JSONObject trade, String specId) {
        return find(trade.getJSONArray("goods"), "spec_id", specId);
    }
}
