package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of orders (trades): check, confirm, print, operators, packages, logistics (Part 7 owns it).
 */
public class TradeMethods {

    public static void register(ErpServer s) {
        // a wave (SearchType 4, its id in tradeno) or a trade: printed before -> 1 with the
        // reprint passwords in datalist, else 0; unknown -> -1
        s.register("wdgj.pda.wellen.isprint", (f, data) -> {
            JSONObject row = "4".equals(f.get("SearchType"))
                    ? find(data.getJSONArray("waves"), "wellen_id", f.get("tradeno"))
                    : find(data.getJSONArray("trades"), "trade_no", f.get("tradeno"));
            if (row == null) {
                return error(-1, "单据不存在: " + f.get("tradeno"));
            }
            if (row.getIntValue("printed") == 0) {
                return ok("");
            }
            JSONObject answer = error(1, "0");
            answer.put("datalist", data.getJSONArray("reprint_passwords").toJSONString());
            return answer;
        });
        // a printing PC's barcode -> its address
        s.register("wdgj.com.print.configure", (f, data) -> {
            JSONObject printer = find(data.getJSONArray("printers"), "barcode", f.get("barcode"));
            if (printer == null) {
                return error(1, "打印条码不存在");
            }
            JSONObject row = new JSONObject(true);
            row.put("srvname", printer.getString("srvname"));
            row.put("srvip", printer.getString("srvip"));
            row.put("srvport", printer.getString("srvport"));
            JSONArray list = new JSONArray();
            list.add(row);
            JSONObject answer = ok("");
            answer.put("printlist", list.toJSONString());
            return answer;
        });
        // ships the trade named in content's <tradeno>: it must wait for shipping, unfrozen
        s.register("wdgj.pda.newtrade.confirm", (f, data) -> {
            Matcher m = Pattern.compile("<tradeno>([^<]*)</tradeno>").matcher(f.getOrDefault("content", ""));
            JSONObject trade = m.find() ? find(data.getJSONArray("trades"), "trade_no", m.group(1)) : null;
            if (trade == null) {
                return error(1, "订单不存在");
            }
            if (!"0".equals(trade.getString("status")) || trade.getIntValue("frozen") == 1) {
                return error(1, "订单状态异常，不能发货");
            }
            trade.put("status", "1");
            return ok("发货成功");
        });
    }
}
