package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of orders (trades): look-up, stock-out check, shipping confirmation,
 * freezing, refund check, operators and their registration, package types, print checks and
 * printers, logistics companies, order logs.
 * <p>
 * Data: "trades" (one row per order: trade_id, trade_no, warehouse_id, tradestatus, bstockout,
 * freezereason, logistic_id, logistic_no, wave_id/wave_no/wave_pos, print_collect/print_pos,
 * receiver and remarks, the operators and package once registered, "printed" (the print kinds
 * done: 1 waybill, 2 delivery note), "goods" lines of goods_id, spec_id, count, position_id,
 * refund "1", gift "1" (a gift) and fit "1" (part of a kit)), "logistics", "operators",
 * "package_types", "printers", "reprint_passwords", "weight_check"; a warehouse's bchkgift "0"
 * leaves its gift lines unchecked on the stock-out check. Weights are grams, as the app sends them.
 * The helpers (trade, goodsLines, tradeFields, content …) are public for the other areas' methods.
 */
public class TradeMethods {

    public static void register(ErpServer s) {
        // TradeNO (order, logistics or package number), WareHouse_ID, Page_No/Page_Size (goods
        // lines) -> the order's fields and its goods_list; OperationType splits off what is
        // registered short: 2 simple split (a line short in full is left out), 3 complex split (a
        // line short in part keeps what is there), 1 both
        s.register("wdgj.pda.trade.get", (f, data) -> {
            JSONObject t = trade(data, f.get("TradeNO"));
            if (t == null || !inWarehouse(f, t)) {
                return error(1, "订单不存在：" + f.get("TradeNO"));
            }
            String split = f.getOrDefault("OperationType", "");
            JSONArray lines = new JSONArray();
            for (Object o : goodsLines(data, t)) {
                JSONObject row = (JSONObject) o;
                double count = row.getDoubleValue("goods_count");
                double lack = Math.min(lack(data, t, row.getString("spec_id")), count);
                if (lack == count && (split.equals("1") || split.equals("2"))) {
                    continue;
                } else if (lack > 0 && lack < count && (split.equals("1") || split.equals("3"))) {
                    row.put("goods_count", count - lack);
                }
                lines.add(row);
            }
            JSONObject answer = ok("");
            answer.putAll(tradeFields(data, t));
            answer.put("goods_list", QueryMethods.page(lines, f, Integer.MAX_VALUE));
            return answer;
        });
        // stock-out check (出库验货): the order goes out of stock with its weight, operators,
        // packaging material, serial numbers and batches
        s.register("wdgj.pda.trade.check", (f, data) -> {
            JSONObject t = f.containsKey("Trade_ID") ? find(data.getJSONArray("trades"), "trade_id", f.get("Trade_ID"))
                    : trade(data, f.get("TradeNO"));
            if (t == null) {
                t = trade(data, f.get("TradeNO"));
            }
            if (t == null || !inWarehouse(f, t)) {
                return error(1, "订单不存在：" + f.get("TradeNO"));
            }
            String refused = refusal(t);
            if (refused != null) {
                return error(1, refused);
            }
            if ("1".equals(t.getString("bstockout"))) {
                return error(1, "订单已出库验货，不能重复验货");
            }
            t.put("bstockout", "1");
            putGiven(t, "weight", f.get("weight"));
            putGiven(t, "picker", f.get("picker"));
            putGiven(t, "package", f.get("packagingMaterial"));
            t.put("checker", f.get("operater"));
            t.put("checktime", now());
            if (f.containsKey("content")) {
                // an empty batch list leaves "goodslist": without a value
                JSONObject content = JSON.parseObject(f.get("content").replaceAll(":\\s*,", ":null,"));
                putGiven(t, "packager", content.getString("PackageOperator"));
                JSONArray serials = content.getJSONArray("list");
                if (serials != null && !serials.isEmpty() && !serials.getJSONObject(0).isEmpty()) {
                    t.put("serials", serials);
                    // the serial numbers checked leave the stock
                    for (Object o : serials) {
                        JSONObject item = (JSONObject) o;
                        for (String sn : item.getString("sn").split(",")) {
                            PurchaseMethods.setSerial(data, t.getString("warehouse_id"), item.getString("goodsid"), item.getString("specid"), sn, false);
                        }
                    }
                }
                if (content.get("goodslist") instanceof JSONArray) {
                    t.put("batches", content.getJSONArray("goodslist"));
                }
            }
            log(t, f.get("operater"), "PDA出库验货");
            return ok("");
        });
        // Trade_ID, OperationType 1 (or none) freezes with the reason Content, 2 marks it with the
        // order flag (flags of type 2) whose id is Content -> the order's status and freeze reason
        s.register("wdgj.com.freeze.order", (f, data) -> {
            JSONObject t = find(data.getJSONArray("trades"), "trade_id", f.get("Trade_ID"));
            if (t == null) {
                return error(1, "订单不存在");
            }
            String content = f.getOrDefault("Content", "");
            if ("2".equals(f.get("OperationType"))) {
                JSONObject flag = find(data.getJSONArray("flags"), "flagid", content);
                if (flag == null || !"2".equals(flag.getString("type"))) {
                    return error(1, "订单标记不存在：" + content);
                }
                t.put("flag", content);
                log(t, f.get("loginname"), "PDA标记订单：" + content);
            } else {
                if (content.isEmpty()) {
                    return error(1, "冻结原因不能为空");
                }
                t.put("freezereason", content);
                log(t, f.get("loginname"), f.containsKey("reservedword") ? f.get("reservedword") : "PDA冻结订单：" + content);
            }
            JSONObject answer = ok("");
            answer.put("tradestatus", t.getIntValue("tradestatus"));
            answer.put("freezereason", t.getString("freezereason"));
            return answer;
        });
        // shipping confirmation; content (XML): tradeno, operater, picker, packagename, weight,
        // postprice, isgoodsweight, isautomaticpostprice, package, estimateweight
        // -> the order is shipped (status 8); error_info holds the postage
        s.register("wdgj.pda.newtrade.confirm", (f, data) -> {
            JSONObject c = content(f);
            JSONObject t = trade(data, c.getString("tradeno"));
            if (t == null) {
                return error(1, "订单不存在：" + c.getString("tradeno"));
            }
            String weight = c.getString("weight");
            if ("1".equals(c.getString("isgoodsweight")) && (weight == null || weight.isEmpty())) {
                weight = number(goodsWeight(data, t));
            } else if (weight != null && !weight.isEmpty()) {
                weight = number(new BigDecimal(weight));
            }
            String postage = c.getString("postprice");
            if ("1".equals(c.getString("isautomaticpostprice")) && weight != null && !weight.isEmpty()) {
                postage = number(postage(data, t.getString("logistic_id"), new BigDecimal(weight)));
            }
            // a further parcel (wdgj.pda.package.add) of a shipped order goes out on its own
            JSONArray packages = t.getJSONArray("packages");
            JSONObject parcel = packages == null ? null : find(packages, "logistic_no", c.getString("tradeno"));
            String refused = refusal(t);
            if (parcel != null && shipped(t) && t.getString("freezereason").isEmpty()) {
                putGiven(parcel, "weight", weight);
                putGiven(parcel, "postage", postage);
                parcel.put("sndtime", now());
                return ok(postage == null ? "" : postage);
            } else if (refused != null) {
                return error(1, refused);
            }
            t.put("tradestatus", 8);
            t.put("bstockout", "1");
            t.put("sndtime", now());
            t.put("operater", c.getString("operater"));
            putGiven(t, "weight", weight);
            putGiven(t, "postage", postage);
            putGiven(t, "picker", c.getString("picker"));
            putGiven(t, "packager", c.getString("packagename"));
            putGiven(t, "package", c.getString("package"));
            putGiven(t, "estimateweight", c.getString("estimateweight"));
            log(t, c.getString("operater"), "PDA发货确认");
            return ok(postage == null ? "" : postage);
        });
        // tradeno -> 0, or 1 refund, 2 shipped, 3 refund and shipped, 4 frozen; -1 unknown order
        s.register("wdgj.pda.new.checkreturnorder", (f, data) -> {
            JSONObject t = trade(data, f.get("tradeno"));
            if (t == null) {
                return error(-1, "订单不存在：" + f.get("tradeno"));
            }
            StringBuilder refunds = new StringBuilder();
            for (Object o : t.getJSONArray("goods")) {
                JSONObject line = (JSONObject) o;
                if ("1".equals(line.getString("refund"))) {
                    JSONObject g = goods(data, line);
                    refunds.append(refunds.length() == 0 ? "" : "、").append(g.getString("goods_name"));
                }
            }
            boolean shipped = shipped(t);
            if (refunds.length() > 0 && shipped) {
                return error(3, "订单" + t.getString("trade_no") + "存在退款货品（" + refunds + "）且已发货");
            } else if (refunds.length() > 0) {
                return error(1, "订单" + t.getString("trade_no") + "存在退款货品：" + refunds);
            } else if (shipped) {
                return error(2, "订单" + t.getString("trade_no") + "已发货");
            } else if (!t.getString("freezereason").isEmpty()) {
                return error(4, "订单" + t.getString("trade_no") + "已冻结：" + t.getString("freezereason"));
            }
            return ok("");
        });
        // registers who picked (pickname), packed (packagename) and boxed (encasementoperator)
        // orders (ordertype 1, by order number) or waves (ordertype 2, by wave id); content is
        // {"packageoperators":[…]} or one order in XML
        s.register("wdgj.pda.operator.upload", (f, data) -> {
            JSONObject c = content(f);
            JSONArray items = c.containsKey("packageoperators") ? c.getJSONArray("packageoperators") : new JSONArray();
            if (!c.containsKey("packageoperators")) {
                items.add(c);
            }
            if (items.isEmpty()) {
                return error(1, "没有要登记的单据");
            }
            for (Object o : items) {
                JSONObject item = (JSONObject) o;
                String no = item.getString("tradeno");
                JSONArray targets = new JSONArray();
                if ("2".equals(item.getString("ordertype"))) {
                    JSONObject wave = wave(data.getJSONArray("waves"), no);
                    if (wave != null) {
                        targets.add(wave);
                    }
                    for (Object t : data.getJSONArray("trades")) {
                        if (no.equals(((JSONObject) t).getString("wave_id")) || no.equals(((JSONObject) t).getString("wave_no"))) {
                            targets.add(t);
                        }
                    }
                } else if (trade(data, no) != null) {
                    targets.add(trade(data, no));
                } else {
                    // a summary batch (print_collect): its orders
                    for (Object t : data.getJSONArray("trades")) {
                        if (no.equalsIgnoreCase(((JSONObject) t).getString("print_collect"))) {
                            targets.add(t);
                        }
                    }
                }
                if (targets.isEmpty()) {
                    return error(1, "单据不存在：" + no);
                }
                for (Object o2 : targets) {
                    JSONObject target = (JSONObject) o2;
                    putGiven(target, "picker", item.getString("pickname"));
                    putGiven(target, "packager", item.getString("packagename"));
                    putGiven(target, "boxer", item.getString("encasementoperator"));
                    putGiven(target, "package", item.getString("packageid"));
                }
            }
            return ok("");
        });
        // tradeno: an order's or a wave's id or number -> 0 not printed; 1 printed before, with
        // error_info the kind still free to print (1 waybill, 2 delivery note, "" none) and the
        // reprint passwords in datalist; -1 unknown
        s.register("wdgj.pda.wellen.isprint", (f, data) -> {
            String id = f.get("tradeno");
            JSONObject printable = trade(data, id);
            if (printable == null) {
                printable = wave(data.getJSONArray("waves"), id);
            }
            if (printable == null) {
                for (Object t : data.getJSONArray("trades")) {
                    if (id != null && !id.isEmpty() && (id.equals(((JSONObject) t).getString("wave_id"))
                            || id.equals(((JSONObject) t).getString("wave_no")))) {
                        printable = new JSONObject();
                    }
                }
            }
            if (printable == null) {
                return error(-1, "单据不存在：" + id);
            }
            String printed = printable.getString("printed") == null ? "" : printable.getString("printed");
            if (printed.isEmpty()) {
                return ok("");
            }
            JSONObject answer = error(1, printed.contains("1") ? (printed.contains("2") ? "" : "2") : "1");
            answer.put("datalist", data.getJSONArray("reprint_passwords"));
            return answer;
        });
        // package types; OperationType 1 finds the scanned code, 0 searches the names (all when
        // SearchKey is empty) -> datalist of key, value (name), weight
        s.register("wdgj.pda.package.list", (f, data) -> {
            String key = f.getOrDefault("SearchKey", "");
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("package_types")) {
                JSONObject p = (JSONObject) o;
                boolean match = "1".equals(f.get("OperationType")) ? p.getString("key").equalsIgnoreCase(key)
                        : p.getString("value").contains(key);
                if (match) {
                    list.add(p);
                }
            }
            JSONObject answer = ok("");
            answer.put("datalist", list);
            return answer;
        });
        s.register("wdgj.pda.operater.list", (f, data) -> {
            JSONObject answer = ok("");
            answer.put("operaters", data.getJSONArray("operators"));
            return answer;
        });
        // takes the order tradeno (id or number) out of the wave id; OperationType 1 also freezes
        // it with the reason Content
        s.register("wdgj.com.newdelete.wavesorder", (f, data) -> {
            JSONObject t = trade(data, f.get("tradeno"));
            if (t == null) {
                return error(1, "订单不存在");
            }
            String id = f.get("id");
            if (id == null || !(id.equals(t.getString("wave_id")) || id.equals(t.getString("wave_no")))) {
                return error(1, "订单" + t.getString("trade_no") + "不在该波次中");
            }
            t.put("wave_id", "");
            t.put("wave_no", "");
            t.put("wave_pos", "");
            if ("1".equals(f.get("OperationType")) && f.get("Content") != null && !f.get("Content").isEmpty()
                    && t.getString("freezereason").isEmpty()) {
                t.put("freezereason", f.get("Content"));
            }
            log(t, f.get("operater"), "PDA移出波次" + id);
            return ok("");
        });
        s.register("wdgj.pda.writelog", (f, data) -> {
            JSONObject t = find(data.getJSONArray("trades"), "trade_id", f.get("Trade_ID"));
            if (t == null) {
                return error(1, "订单不存在");
            }
            log(t, f.get("loginname"), f.get("Content"));
            return ok("");
        });
        // the print helpers (PCs); barcode (a cart or desk code) -> the helpers it is bound to
        s.register("wdgj.com.print.configure", (f, data) -> {
            String code = f.get("barcode");
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("printers")) {
                JSONObject p = (JSONObject) o;
                if (code == null || p.getJSONArray("barcodes").contains(code)) {
                    JSONObject row = new JSONObject(true);
                    row.put("srvname", p.getString("srvname"));
                    row.put("srvip", p.getString("srvip"));
                    row.put("srvport", p.getString("srvport"));
                    list.add(row);
                }
            }
            if (list.isEmpty()) {
                return error(1, "条码" + code + "未配置打印机");
            }
            JSONObject answer = ok("");
            answer.put("printlist", list);
            return answer;
        });
        s.register("wdgj.erp.logistic.list", (f, data) -> {
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("logistics")) {
                JSONObject l = (JSONObject) o;
                JSONObject row = new JSONObject(true);
                for (String k : new String[]{"logistic_id", "logistic_name", "logistic_linkname", "logistic_phone", "bBlockUp"}) {
                    row.put(k, l.get(k));
                }
                list.add(row);
            }
            JSONObject answer = ok("");
            answer.put("logistic_list", list);
            return answer;
        });
    }

    // ---- helpers, also for the other areas' methods ----

    /** The order whose number (any case), id, logistics number or a package's number is code, or null. */
    public static JSONObject trade(JSONObject data, String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        for (Object o : data.getJSONArray("trades")) {
            JSONObject t = (JSONObject) o;
            if (code.equalsIgnoreCase(t.getString("trade_no")) || code.equals(t.getString("trade_id"))
                    || code.equalsIgnoreCase(t.getString("logistic_no"))) {
                return t;
            }
            JSONArray packages = t.getJSONArray("packages");
            if (packages != null && find(packages, "logistic_no", code) != null) {
                return t;
            }
        }
        return null;
    }

    /** Whether the order is in the warehouse the request names (WareHouse_ID; none or 0: any). */
    public static boolean inWarehouse(Map<String, String> f, JSONObject t) {
        String w = f.get("WareHouse_ID");
        return w == null || w.isEmpty() || w.equals("0") || w.equals(t.getString("warehouse_id"));
    }

    /** The wave row (of WaveMethods' "waves") whose wave_id or wave_no is id, or null. */
    public static JSONObject wave(JSONArray waves, String id) {
        JSONObject w = find(waves, "wave_id", id);
        return w != null ? w : find(waves, "wave_no", id);
    }

    /** Why the order can't go out (frozen, shipped, its status), or null. */
    public static String refusal(JSONObject t) {
        int status = t.getIntValue("tradestatus");
        if (!t.getString("freezereason").isEmpty()) {
            return "订单已冻结，冻结原因：" + t.getString("freezereason");
        } else if (shipped(t)) {
            return "订单" + t.getString("trade_no") + "已发货";
        } else if (status != 5 && status != 13) {
            return "订单" + t.getString("trade_no") + "状态为" + STATUS[Math.min(status, 11)] + "，不能出库";
        }
        return null;
    }

    static final String[] STATUS = {"已取消", "等待单", "待审核", "预订单", "待结算", "打单出库", "生产等待",
            "待发货", "发货在途", "代销发货", "委外发货", "已完成"};

    public static boolean shipped(JSONObject t) {
        int status = t.getIntValue("tradestatus");
        return status >= 8 && status <= 11;
    }

    /** The core goods row of an order line (goods_id, spec_id). */
    public static JSONObject goods(JSONObject data, JSONObject line) {
        return GoodsMethods.goods(data, line.getString("goods_id"), line.getString("spec_id"));
    }

    /** The order's goods lines in the app's goods_list form (TradeGoods). */
    public static JSONArray goodsLines(JSONObject data, JSONObject t) {
        JSONArray lines = new JSONArray();
        for (Object o : t.getJSONArray("goods")) {
            JSONObject line = (JSONObject) o;
            JSONObject g = goods(data, line);
            JSONObject p = find(data.getJSONArray("positions"), "position_id", line.getString("position_id"));
            String position = p == null ? "" : p.getString("position_name");
            double stock = 0;
            for (Object so : data.getJSONArray("stock")) {
                JSONObject st = (JSONObject) so;
                if (st.getString("spec_id").equals(line.getString("spec_id")) && st.getString("position_id").equals(line.getString("position_id"))) {
                    stock += st.getDoubleValue("count");
                }
            }
            JSONObject row = new JSONObject(true);
            row.put("trade_id", t.getString("trade_id"));
            row.put("trade_no", t.getString("trade_no"));
            row.put("rec_id", t.getString("trade_id") + "-" + (lines.size() + 1));
            row.put("goods_id", g.getString("goods_id"));
            row.put("spec_id", g.getString("spec_id"));
            row.put("goods_code", g.getString("goods_no"));
            row.put("goods_no", g.getString("goods_no"));
            row.put("goods_name", g.getString("goods_name"));
            row.put("goods_name2", GoodsMethods.alias(g));
            row.put("spec_name", g.getString("spec_name"));
            row.put("barcode", g.getString("barcode"));
            row.put("fzbarcode", g.getString("fzbarcode"));
            row.put("unit", g.getString("unit"));
            row.put("price", g.getString("price"));
            row.put("picurl", g.getString("picurl"));
            row.put("picname", g.getString("goods_no"));
            row.put("goods_count", line.getDoubleValue("count"));
            row.put("goods_downcount", line.getDoubleValue("picked"));
            row.put("position_id", line.getString("position_id"));
            row.put("position_name", position);
            row.put("position_remark", position);
            row.put("temp_position", position);
            row.put("stock", number(BigDecimal.valueOf(stock)));
            row.put("estimateweight", number(new BigDecimal(g.getString("weight")).multiply(line.getBigDecimal("count"))));
            row.put("refund", line.getString("refund"));
            row.put("bstockout", t.getString("bstockout"));
            row.put("isbaseunit", "1");
            row.put("goods_flag", GoodsMethods.goodsFields(data, g).getString("goods_flag"));
            row.put("bBatch", GoodsMethods.batches(data, g, t.getString("warehouse_id")).isEmpty() ? "false" : "true");
            row.put("bgit", "1".equals(line.getString("gift")) ? "1" : "0");
            row.put("bfit", "1".equals(line.getString("fit")) ? "1" : "0");
            row.put("bsn", g.getString("bsn") == null ? "0" : g.getString("bsn"));
            row.put("isChkGift", checksGifts(data, t));
            row.put("ismarked", lack(data, t, g.getString("spec_id")) > 0 ? 1 : 0);
            row.put("goods_remark", "");
            lines.add(row);
        }
        return lines;
    }

    /** Whether the order's warehouse checks gift lines on the stock-out check: its bchkgift ("1" unless set). */
    public static String checksGifts(JSONObject data, JSONObject t) {
        JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", t.getString("warehouse_id"));
        return w == null || w.getString("bchkgift") == null ? "1" : w.getString("bchkgift");
    }

    /** How many of the spec the order is registered short ("lacktrades"). */
    public static double lack(JSONObject data, JSONObject t, String specId) {
        double lack = 0;
        for (JSONObject record : WaveMethods.rows(data, "lacktrades")) {
            if (t.getString("trade_id").equals(record.getString("tradeid"))) {
                for (JSONObject goods : WaveMethods.rows(record, "goodslist")) {
                    lack += specId.equals(goods.getString("specid")) ? goods.getDoubleValue("lackcount") : 0;
                }
            }
        }
        return lack;
    }

    /** The goods weight of the order (grams). */
    public static BigDecimal goodsWeight(JSONObject data, JSONObject t) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object o : t.getJSONArray("goods")) {
            JSONObject line = (JSONObject) o;
            sum = sum.add(new BigDecimal(goods(data, line).getString("weight")).multiply(line.getBigDecimal("count")));
        }
        return sum;
    }

    /** The postage of a parcel of weight grams by the logistics company's first-weight rule. */
    public static BigDecimal postage(JSONObject data, String logisticId, BigDecimal weight) {
        JSONObject l = find(data.getJSONArray("logistics"), "logistic_id", logisticId);
        BigDecimal first = l.getBigDecimal("first_weight");
        BigDecimal fee = l.getBigDecimal("first_fee");
        if (weight.compareTo(first) > 0) {
            BigDecimal more = weight.subtract(first).divide(first, 0, java.math.RoundingMode.UP);
            fee = fee.add(more.multiply(l.getBigDecimal("add_fee")));
        }
        return fee;
    }

    /** The order-level fields of an order, under the names its screens read. */
    public static JSONObject tradeFields(JSONObject data, JSONObject t) {
        JSONObject l = find(data.getJSONArray("logistics"), "logistic_id", t.getString("logistic_id"));
        JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", t.getString("warehouse_id"));
        JSONObject check = data.getJSONObject("weight_check");
        String goodsWeight = number(goodsWeight(data, t));
        JSONObject row = new JSONObject(true);
        row.put("tradeid", t.getString("trade_id"));
        row.put("tradeno", t.getString("trade_no"));
        row.put("tradestatus", t.getIntValue("tradestatus"));
        row.put("freezereason", t.getString("freezereason"));
        row.put("bstockout", t.getString("bstockout"));
        row.put("ispickup", t.getString("ispickup"));
        row.put("warehouseid", t.getString("warehouse_id"));
        row.put("warehousename", w == null ? "" : w.getString("warehouse_name"));
        row.put("nickname", t.getString("shop"));
        row.put("logisticid", t.getString("logistic_id"));
        row.put("logisticname", l == null ? "" : l.getString("logistic_name"));
        row.put("PostID", t.getString("logistic_no"));
        row.put("sndto", t.getString("sndto"));
        row.put("tel", t.getString("tel"));
        row.put("adr", t.getString("adr"));
        row.put("CustomerRemark", t.getString("customer_remark"));
        row.put("remark", t.getString("remark"));
        row.put("AppendRemark", t.getString("append_remark"));
        row.put("PrintCollect", t.getString("print_collect"));
        row.put("PrintPos", t.getString("print_pos"));
        row.put("printpos", t.getString("print_pos"));
        row.put("waveid", t.getString("wave_id"));
        row.put("waveno", t.getString("wave_no"));
        row.put("waveorderpos", t.getString("wave_pos"));
        row.put("sndtime", t.getString("sndtime") == null ? "" : t.getString("sndtime"));
        row.put("alltotal", t.getJSONArray("goods").size());
        row.put("goodsweight", goodsWeight);
        row.put("packageweight", t.getString("weight") == null ? "" : t.getString("weight"));
        row.put("estimateweight", goodsWeight);
        row.put("estimateweight2", goodsWeight);
        row.put("deviateweight", check.getString("deviateweight"));
        row.put("warntype", check.getString("warntype"));
        row.put("bWeightChkNew", check.getIntValue("bWeightChkNew"));
        row.put("weightChkType", check.getIntValue("weightChkType"));
        row.put("weightChkOffSetBeginNew", check.getDoubleValue("weightChkOffSetBeginNew"));
        row.put("weightChkOffSetEndNew", check.getDoubleValue("weightChkOffSetEndNew"));
        return row;
    }

    /**
     * The request's "content": JSON as it is, or the XML &lt;content&gt; of HttpUtil.map2xml /
     * listXml as an object of its elements (repeated &lt;item&gt;s as the list "item").
     */
    public static JSONObject content(Map<String, String> f) {
        String text = f.getOrDefault("content", "").trim();
        if (!text.startsWith("<")) {
            return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            return (JSONObject) element(root);
        } catch (Exception e) {
            throw new IllegalArgumentException("content: " + e.getMessage(), e);
        }
    }

    private static Object element(Element e) {
        NodeList children = e.getChildNodes();
        JSONObject object = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element) {
                if (object == null) {
                    object = new JSONObject(true);
                }
                Element child = (Element) n;
                Object value = element(child);
                if (child.getTagName().equals("item")) {
                    if (!object.containsKey("item")) {
                        object.put("item", new JSONArray());
                    }
                    object.getJSONArray("item").add(value);
                } else {
                    object.put(child.getTagName(), value);
                }
            }
        }
        if (object != null) {
            return object;
        }
        return e.getParentNode() instanceof org.w3c.dom.Document ? new JSONObject() : e.getTextContent();
    }

    /** Adds a line to the order's log. */
    public static void log(JSONObject t, String operator, String content) {
        if (!t.containsKey("log")) {
            t.put("log", new JSONArray());
        }
        JSONObject entry = new JSONObject(true);
        entry.put("time", now());
        entry.put("operator", operator);
        entry.put("content", content);
        t.getJSONArray("log").add(entry);
    }

    /** Sets key to value unless the request left it out or empty. */
    public static void putGiven(JSONObject row, String key, String value) {
        if (value != null && !value.isEmpty()) {
            row.put(key, value);
        }
    }

    public static String number(BigDecimal n) {
        return n.stripTrailingZeros().toPlainString();
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
