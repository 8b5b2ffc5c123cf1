package erp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.GoodsMethods.amount;
import static erp.GoodsMethods.line;
import static erp.GoodsMethods.number;
import static erp.WaveMethods.empty;

/**
 * ERP stand-in, the methods of returns and stock-in completion: return orders (退换单)
 * and their stock-in, return pre-stock-in, quick returns of platform after-sales orders, returning
 * picked goods of cancelled or refunded orders, production stock-in, returned package
 * registration, serial numbers' goods and the employee list.
 * <p>
 * Data: "sellbacks" (sellback_id, sellback_no, warehouse_id, status "0" waiting / "3" done,
 * logistic_no, shop, customer, reg_time, remark, comquick (the platform's after-sales number,
 * empty when not from a platform), reason, quick "1" once quick-returned, goods lines goods_id,
 * spec_id, count, in_count), "serials" (sn, goods, warehouse_id, status "in" while in stock),
 * "produces" (production orders: produce_no, goods, count, in_count, staff, materials with
 * picked, which StockOutMethods' material picking counts), "packages_back" (registered return packages)
 * and TradeMethods' "trades" (a picked order's lines are returned when the order is cancelled or the
 * line refunded: picked less returned).
 * Every stock-in adds to the core "stock" rows (and "batches").
 */
public class ReturnMethods {

    public static void register(ErpServer s) {
        // return orders of WareHouse_ID in Trade_Status registered between Begin_Time and End_Time,
        // by tradeno (order or logistics number) when sent, a page of Page_Size
        s.register("wdgj.pda.sellback.list", (f, data) -> {
            String code = f.getOrDefault("tradeno", "");
            JSONArray rows = new JSONArray();
            for (Object o : data.getJSONArray("sellbacks")) {
                JSONObject b = (JSONObject) o;
                if (b.getString("warehouse_id").equals(f.get("WareHouse_ID"))
                        && (empty(f.get("Trade_Status")) || b.getString("status").equals(f.get("Trade_Status")))
                        && (code.isEmpty() || code.equalsIgnoreCase(b.getString("sellback_no")) || code.equalsIgnoreCase(b.getString("logistic_no")))
                        && PurchaseMethods.inTime(b.getString("reg_time"), f)) {
                    JSONObject row = new JSONObject(true);
                    row.put("trade_id", b.getString("sellback_id"));
                    row.put("trade_no", b.getString("sellback_no"));
                    row.put("trade_status", b.getString("status"));
                    row.put("trade_remark", b.getString("remark"));
                    row.put("reg_time", b.getString("reg_time"));
                    row.put("nickname", b.getString("shop"));
                    row.put("customername", b.getString("customer"));
                    rows.add(row);
                }
            }
            if (!code.isEmpty() && rows.isEmpty()) {
                return error(2, "未找到退换单" + code);
            }
            JSONObject answer = ok("");
            answer.put("sellback_orders", QueryMethods.page(rows, f, 10));
            return answer;
        });
        // ID in WareHouse_ID -> orders: the goods still to come back (Count1) with their positions
        s.register("wdgj.pda.sellback.detail", (f, data) -> {
            JSONObject b = find(data.getJSONArray("sellbacks"), "sellback_id", f.get("ID"));
            if (notWaiting(b, f) != null) {
                return notWaiting(b, f);
            }
            JSONArray orders = new JSONArray();
            for (Object o : b.getJSONArray("goods")) {
                JSONObject line = (JSONObject) o;
                double left = line.getDoubleValue("count") - line.getDoubleValue("in_count");
                if (left > 0) {
                    JSONObject w = GoodsMethods.warehouseRow(data, TradeMethods.goods(data, line), b.getString("warehouse_id"));
                    JSONObject row = new JSONObject(true);
                    row.put("OrderID", b.getString("sellback_id"));
                    row.put("GoodsID", w.getString("goods_id"));
                    row.put("SpecID", w.getString("spec_id"));
                    row.put("GoodsNo", w.getString("goods_no"));
                    row.put("GoodsName", w.getString("goods_name"));
                    row.put("SpecName", w.getString("spec_name"));
                    row.put("Unit", w.getString("unit"));
                    row.put("BarCode", w.getString("barcode"));
                    row.put("FzBarCode", w.getString("fzbarcode"));
                    row.put("Price", w.getString("price"));
                    row.put("Count1", number(left));
                    row.put("RecommendPostion", w.getString("position_name"));
                    row.put("positionlist", w.getString("positionlist"));
                    row.put("bBatch", w.getIntValue("bBatch"));
                    row.put("bSN", "1".equals(w.getString("bSN")) ? "True" : "False");
                    row.put("picname", w.getString("picname"));
                    row.put("picurl", w.getString("picurl"));
                    orders.add(row);
                }
            }
            JSONObject answer = ok("");
            answer.put("orders", orders);
            return answer;
        });
        // the counted goods of return order id come in (content: newremark, goodlist with serial
        // numbers and batches); the order is done when every line is in, or anyway unless
        // partial_storage is 1
        s.register("wdgj.pda.sellback.stockin", (f, data) -> {
            JSONObject b = find(data.getJSONArray("sellbacks"), "sellback_id", f.get("id"));
            if (notWaiting(b, f) != null) {
                return notWaiting(b, f);
            }
            JSONObject content = JSON.parseObject(f.get("content"));
            JSONArray list = content.getJSONArray("goodlist");
            String refused = check(data, b.getString("warehouse_id"), list, b);
            if (refused != null) {
                return error(1, refused);
            }
            for (Object o : list) {
                JSONObject in = (JSONObject) o;
                double count = in.getDoubleValue("chkcount");
                if (count > 0) {
                    JSONObject line = line(b.getJSONArray("goods"), in.getString("goods_id"), in.getString("spec_id"));
                    line.put("in_count", amount(line.getDoubleValue("in_count") + count));
                    stockIn(data, b.getString("warehouse_id"), in, in.getString("positions_name"), count);
                    // the app's fastjson names getSN() "sN"
                    for (String sn : in.getString("sN") == null ? new String[0] : in.getString("sN").split(",")) {
                        JSONObject serial = find(data.getJSONArray("serials"), "sn", sn);
                        if (serial != null) {
                            serial.put("status", "in");
                            serial.put("warehouse_id", b.getIntValue("warehouse_id"));
                            serial.put("sdate", TradeMethods.now());
                            serial.put("summary", "退货入库");
                        }
                    }
                }
            }
            if (!empty(content.getString("newremark"))) {
                b.put("remark", content.getString("newremark"));
            }
            if (left(b) == 0 || !"1".equals(f.get("partial_storage"))) {
                b.put("status", "3");
            }
            return ok(b.getString("sellback_no"));
        });
        // a return with no order yet: a new done return order of logistic_no (content: sndto, tel,
        // remark, goodlist) whose goods come in; OperationType 1 refuses (error 1) a logistics
        // number that another return order already has
        s.register("wdgj.pda.presellback.stockin", (f, data) -> {
            String logisticNo = f.getOrDefault("logistic_no", "");
            if (logisticNo.isEmpty()) {
                return error(2, "物流单号不能为空");
            }
            if ("1".equals(f.get("OperationType")) && find(data.getJSONArray("sellbacks"), "logistic_no", logisticNo) != null) {
                return error(1, "该货运单号已登记");
            }
            JSONObject content = JSON.parseObject(f.get("content"));
            JSONArray list = content.getJSONArray("goodlist");
            String refused = list.isEmpty() ? "请扫描货品" : check(data, f.get("WareHouse_ID"), list, null);
            if (refused != null) {
                return error(2, refused);
            }
            JSONArray sellbacks = data.getJSONArray("sellbacks");
            JSONObject b = new JSONObject(true);
            b.put("sellback_id", String.valueOf(7001 + sellbacks.size()));
            b.put("sellback_no", "TH" + new SimpleDateFormat("yyMM").format(new Date()) + (1001 + sellbacks.size()));
            b.put("warehouse_id", Integer.parseInt(f.get("WareHouse_ID")));
            b.put("status", "3");
            b.put("logistic_no", logisticNo);
            b.put("logistic_id", f.get("login_id"));
            b.put("shop", "");
            b.put("customer", content.getString("sndto"));
            b.put("tel", content.getString("tel"));
            b.put("reg_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            b.put("remark", content.getString("remark"));
            b.put("comquick", "");
            b.put("quick", "0");
            JSONArray goods = new JSONArray();
            for (Object o : list) {
                JSONObject in = (JSONObject) o;
                JSONObject line = new JSONObject(true);
                line.put("goods_id", in.getString("goods_id"));
                line.put("spec_id", in.getString("spec_id"));
                line.put("count", amount(in.getDoubleValue("chkcount")));
                line.put("in_count", amount(in.getDoubleValue("chkcount")));
                goods.add(line);
                stockIn(data, f.get("WareHouse_ID"), in, in.getString("positions_name"), in.getDoubleValue("chkcount"));
            }
            b.put("goods", goods);
            sellbacks.add(b);
            return ok(b.getString("sellback_no"));
        });
        // TradeNO (a serial number) -> goodsid, specid of its goods; empty when no such serial
        s.register("wdgj.pda.snstatus.query", (f, data) -> {
            JSONObject serial = find(data.getJSONArray("serials"), "sn", f.get("TradeNO"));
            JSONObject answer = ok("");
            answer.put("goodsid", serial == null ? "" : serial.getString("goods_id"));
            answer.put("specid", serial == null ? "" : serial.getString("spec_id"));
            answer.put("status", serial == null ? "" : serial.getString("status"));
            return answer;
        });
        // logistic_no of a platform after-sales order in WareHouse_ID -> its goods still to come
        // back (goodlist), comquick, isexecuted (1 once quick-returned)
        s.register("wdgj.com.quick.sellbackquery", (f, data) -> {
            JSONObject b = find(data.getJSONArray("sellbacks"), "logistic_no", f.get("logistic_no"));
            if (b == null || !b.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                return error(1, "未找到物流单号" + f.get("logistic_no") + "的售后单");
            }
            if (empty(b.getString("comquick"))) {
                return error(1, "退换单" + b.getString("sellback_no") + "不是平台售后单");
            }
            JSONArray list = new JSONArray();
            for (Object o : b.getJSONArray("goods")) {
                JSONObject line = (JSONObject) o;
                JSONObject w = GoodsMethods.warehouseRow(data, TradeMethods.goods(data, line), b.getString("warehouse_id"));
                w.put("id", b.getString("sellback_id"));
                w.put("goods_count", line.getDoubleValue("count") - line.getDoubleValue("in_count"));
                w.put("positions_name", w.getString("position_name"));
                w.put("positionremark", b.getString("reason"));
                w.put("discount_fee", "0");
                // none as "[]": OrderQuickReturnActivity's 确定 loops the parsed list unchecked
                w.put("positionlist", GoodsMethods.positions(w).toJSONString());
                list.add(w);
            }
            JSONObject answer = ok("");
            answer.put("goodlist", list);
            answer.put("comquick", b.getString("comquick"));
            answer.put("isexecuted", b.getString("quick"));
            return answer;
        });
        // the checked goods of after-sales order comquick come in at their picking positions;
        // OperationType 1 refuses (error 1) an order already quick-returned
        s.register("wdgj.com.quick.sellback", (f, data) -> {
            JSONObject content = JSON.parseObject(f.get("content"));
            JSONObject b = empty(content.getString("comquick")) ? null : find(data.getJSONArray("sellbacks"), "comquick", content.getString("comquick"));
            if (b == null || !b.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                return error(2, "售后单不存在");
            }
            if ("1".equals(f.get("OperationType")) && "1".equals(b.getString("quick"))) {
                return error(1, "当前售后单已快速退货");
            }
            JSONArray list = content.getJSONArray("goodlist");
            String refused = check(data, b.getString("warehouse_id"), list, b);
            if (refused != null) {
                return error(2, refused);
            }
            for (Object o : list) {
                JSONObject in = (JSONObject) o;
                JSONObject line = line(b.getJSONArray("goods"), in.getString("goods_id"), in.getString("spec_id"));
                line.put("in_count", amount(line.getDoubleValue("in_count") + in.getDoubleValue("chkcount")));
                stockIn(data, b.getString("warehouse_id"), in, null, in.getDoubleValue("chkcount"));
            }
            b.put("quick", "1");
            b.put("operator", f.get("operater"));
            if (!empty(f.get("newremark"))) {
                b.put("remark", f.get("newremark"));
            }
            if (left(b) == 0) {
                b.put("status", "3");
            }
            return ok("退货成功");
        });
        // tradeno (order or logistics number) in WareHouse_ID -> the order's picked goods to return
        s.register("wdgj.pda.trade.backgoodsget", (f, data) -> {
            JSONObject t = TradeMethods.trade(data, f.get("tradeno"));
            if (t == null || !TradeMethods.inWarehouse(f, t)) {
                return error(1, "订单不存在：" + f.get("tradeno"));
            }
            JSONArray list = new JSONArray();
            for (Object o : t.getJSONArray("goods")) {
                JSONObject line = (JSONObject) o;
                double toReturn = toReturn(t, line);
                if (toReturn > 0) {
                    JSONObject w = GoodsMethods.warehouseRow(data, TradeMethods.goods(data, line), t.getString("warehouse_id"));
                    w.put("goodsno", w.getString("goods_no"));
                    w.put("goods_count", toReturn);
                    w.put("bblockup", 0);
                    list.add(w);
                }
            }
            if (list.isEmpty()) {
                return error(1, "订单" + t.getString("trade_no") + "没有需要归还的货品");
            }
            JSONObject answer = ok("");
            answer.put("tradeid", t.getString("trade_id"));
            answer.put("tradeno", t.getString("trade_no"));
            answer.put("goodslist", list);
            return answer;
        });
        // picked goods go back to their picking positions (content goodslist: goods_id, spec_id,
        // stock, and tradelist of tradeid/goods_count, or else taken from the orders with goods
        // to return, oldest first)
        s.register("wdgj.pda.trade.backgoods", (f, data) -> {
            JSONArray list = JSON.parseObject(f.get("content")).getJSONArray("goodslist");
            List<Object[]> returns = new ArrayList<>();
            for (Object o : list) {
                JSONObject in = (JSONObject) o;
                JSONObject g = GoodsMethods.goods(data, in.getString("goods_id"), in.getString("spec_id"));
                if (g == null) {
                    return error(1, "货品不存在");
                }
                double count = in.getDoubleValue("stock");
                JSONArray tradelist = in.getJSONArray("tradelist");
                for (Object t : data.getJSONArray("trades")) {
                    JSONObject trade = (JSONObject) t;
                    JSONObject given = tradelist == null ? null : find(tradelist, "tradeid", trade.getString("trade_id"));
                    if (!TradeMethods.inWarehouse(f, trade) || (tradelist != null && given == null)) {
                        continue;
                    }
                    for (Object l : trade.getJSONArray("goods")) {
                        JSONObject line = (JSONObject) l;
                        double take = Math.min(count, toReturn(trade, line));
                        if (given != null) {
                            take = Math.min(take, given.getDoubleValue("goods_count"));
                        }
                        if (take > 0 && line.getString("goods_id").equals(g.getString("goods_id")) && line.getString("spec_id").equals(g.getString("spec_id"))) {
                            returns.add(new Object[]{line, take});
                            count -= take;
                        }
                    }
                }
                if (count > 0) {
                    return error(1, g.getString("goods_name") + "归还量大于待归还量");
                }
            }
            for (Object[] r : returns) {
                JSONObject line = (JSONObject) r[0];
                line.put("returned", amount(line.getDoubleValue("returned") + (Double) r[1]));
            }
            for (Object o : list) {
                JSONObject in = (JSONObject) o;
                stockIn(data, f.get("WareHouse_ID"), in, null, in.getDoubleValue("stock"));
            }
            return ok("归还成功");
        });
        // TradeNO (a production order number) in WareHouse_ID -> list: the goods still to come in;
        // error 1 with the list when its materials are not all picked
        s.register("wdgj.pda.process.list", (f, data) -> {
            JSONObject p = find(data.getJSONArray("produces"), "produce_no", f.get("TradeNO"));
            if (p == null || !p.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                return error(2, "生产单不存在：" + f.get("TradeNO"));
            }
            double left = p.getDoubleValue("count") - p.getDoubleValue("in_count");
            if (left <= 0) {
                return error(2, "生产单" + p.getString("produce_no") + "已完工入库");
            }
            JSONObject w = GoodsMethods.warehouseRow(data, GoodsMethods.goods(data, p.getString("goods_id"), p.getString("spec_id")), p.getString("warehouse_id"));
            JSONObject row = new JSONObject(true);
            row.put("produceid", p.getString("produce_no"));
            row.put("goodsid", w.getString("goods_id"));
            row.put("specid", w.getString("spec_id"));
            row.put("goodsno", w.getString("goods_no"));
            row.put("goodsname", w.getString("goods_name"));
            row.put("specname", w.getString("spec_name"));
            row.put("unit", w.getString("unit"));
            row.put("goodscount", number(left));
            row.put("staffname", p.getString("staff"));
            row.put("barcode", w.getString("barcode") + (w.getString("fzbarcode").isEmpty() ? "" : "," + w.getString("fzbarcode")));
            row.put("position_name", w.getString("position_name"));
            row.put("recommendpostion", w.getString("position_name"));
            row.put("positionlist", w.getString("positionlist"));
            row.put("bBatch", w.getIntValue("bBatch"));
            row.put("batchlist", w.getJSONArray("batchlist"));
            row.put("picname", w.getString("picname"));
            row.put("picurl", w.getString("picurl"));
            JSONObject answer = ok("");
            answer.put("list", new JSONArray().fluentAdd(row));
            if (!picked(p)) {
                answer.put("error_code", 1);
                answer.put("error_info", "生产单领料不足");
            }
            return answer;
        });
        // goods_count of production order ID comes in at positionsname (Content: batchlist);
        // OperationType 1 refuses (error 1) while its materials are not all picked
        s.register("wdgj.pda.process.confirm", (f, data) -> {
            JSONObject p = find(data.getJSONArray("produces"), "produce_no", f.get("ID"));
            if (p == null || !p.getString("warehouse_id").equals(f.get("WareHouse_ID"))
                    || !p.getString("goods_id").equals(f.get("Goods_ID")) || !p.getString("spec_id").equals(f.get("Spec_ID"))) {
                return error(2, "生产单不存在：" + f.get("ID"));
            }
            if (p.getDoubleValue("in_count") >= p.getDoubleValue("count")) {
                return error(2, "生产单" + p.getString("produce_no") + "已完工入库");
            }
            if ("1".equals(f.get("OperationType")) && !picked(p)) {
                return error(1, "生产单领料不足");
            }
            JSONObject in = new JSONObject();
            in.put("goods_id", f.get("Goods_ID"));
            in.put("spec_id", f.get("Spec_ID"));
            in.put("batchlist", empty(f.get("Content")) ? null : JSON.parseObject(f.get("Content")).getJSONArray("batchlist"));
            String refused = check(data, f.get("WareHouse_ID"), new JSONArray().fluentAdd(in), null);
            if (refused == null && GoodsMethods.position(data, f.get("WareHouse_ID"), f.get("positionsname")) == null && !empty(f.get("positionsname"))) {
                refused = "货位不存在：" + f.get("positionsname");
            }
            if (refused != null) {
                return error(2, refused);
            }
            double count = Double.parseDouble(f.get("goods_count"));
            p.put("in_count", amount(p.getDoubleValue("in_count") + count));
            stockIn(data, f.get("WareHouse_ID"), in, f.get("positionsname"), count);
            return ok("入库成功");
        });
        // TradeNO (a logistics number) -> ok when a return order or an order has it
        s.register("wdgj.pda.packlist.getbylogistic", (f, data) -> {
            String no = f.get("TradeNO");
            JSONObject b = find(data.getJSONArray("sellbacks"), "logistic_no", no);
            JSONObject t = TradeMethods.trade(data, no);
            if (b == null && (t == null || !no.equalsIgnoreCase(t.getString("logistic_no")))) {
                return error(1, "物流单号不存在：" + no);
            }
            JSONObject answer = ok("");
            answer.put("tradeno", b != null ? b.getString("sellback_no") : t.getString("trade_no"));
            return answer;
        });
        // registers returned packages (content: goodslist of postid, remark, regtime; warehouseid,
        // logisticid) by login_name; OperationType 0 refuses (error 1) packages already registered,
        // 1 registers only the others
        s.register("wdgj.pda.packlist.back", (f, data) -> {
            JSONObject content = JSON.parseObject(f.get("content"));
            if (find(data.getJSONArray("logistics"), "logistic_id", content.getString("logisticid")) == null) {
                return error(2, "物流公司不存在");
            }
            if (find(data.getJSONArray("users"), "login_name", f.get("login_name")) == null) {
                return error(2, "登记人不存在：" + f.get("login_name"));
            }
            JSONArray registered = data.getJSONArray("packages_back");
            StringBuilder again = new StringBuilder();
            JSONArray add = new JSONArray();
            for (Object o : content.getJSONArray("goodslist")) {
                JSONObject p = (JSONObject) o;
                if (find(registered, "postid", p.getString("postid")) != null) {
                    again.append(p.getString("postid")).append("，");
                } else {
                    JSONObject row = new JSONObject(true);
                    row.put("postid", p.getString("postid"));
                    row.put("warehouse_id", content.getIntValue("warehouseid"));
                    row.put("logistic_id", content.getString("logisticid"));
                    row.put("login_name", f.get("login_name"));
                    row.put("remark", p.getString("remark"));
                    row.put("regtime", p.getString("regtime"));
                    add.add(row);
                }
            }
            if (again.length() > 0 && !"1".equals(f.get("OperationType"))) {
                return error(1, "物流单号" + again + "已登记，");
            }
            registered.addAll(add);
            return ok("登记成功");
        });
        // the employees: userlist of name, accountname
        s.register("wdgj.pda.userlist.get", (f, data) -> {
            JSONArray list = new JSONArray();
            for (Object o : data.getJSONArray("users")) {
                JSONObject u = (JSONObject) o;
                JSONObject row = new JSONObject(true);
                row.put("name", u.getString("user_name"));
                row.put("accountname", u.getString("login_name"));
                list.add(row);
            }
            JSONObject answer = ok("");
            answer.put("userlist", list);
            return answer;
        });
    }

    // ---- helpers ----

    /**
     * Adds count of the goods of row in (goods_id, spec_id, batchlist) to the warehouse's stock: at
     * the position named, or else the goods' picking position, or else the warehouse's first
     * position; each batch of batchlist (batchNo, batchCount) to that batch's stock.
     */
    public static void stockIn(JSONObject data, String warehouseId, JSONObject in, String positionName, double count) {
        JSONObject g = GoodsMethods.goods(data, in.getString("goods_id"), in.getString("spec_id"));
        JSONObject p = empty(positionName) ? null : GoodsMethods.position(data, warehouseId, positionName);
        if (p == null) {
            String pick = GoodsMethods.warehouseRow(data, g, warehouseId).getString("position_name");
            p = pick.isEmpty() ? find(data.getJSONArray("positions"), "warehouse_id", warehouseId)
                    : GoodsMethods.position(data, warehouseId, pick);
        }
        GoodsMethods.addStock(data, warehouseId, g, p, count);
        JSONArray batches = in.getJSONArray("batchlist");
        for (Object o : batches == null ? new JSONArray() : batches) {
            PurchaseMethods.addBatch(data, warehouseId, g, (JSONObject) o);
        }
    }

    /**
     * Why the goods rows (goods_id, spec_id, chkcount, positions_name) can't come in to the
     * warehouse, or null: unknown goods or position, and with a return order b, goods it lacks or
     * more than it still waits for.
     */
    private static String check(JSONObject data, String warehouseId, JSONArray list, JSONObject b) {
        for (Object o : list) {
            JSONObject in = (JSONObject) o;
            JSONObject g = GoodsMethods.goods(data, in.getString("goods_id"), in.getString("spec_id"));
            if (g == null) {
                return "货品不存在：" + in.getString("goods_id");
            }
            if (!empty(in.getString("positions_name")) && GoodsMethods.position(data, warehouseId, in.getString("positions_name")) == null) {
                return "货位不存在：" + in.getString("positions_name");
            }
            if (b != null) {
                JSONObject line = line(b.getJSONArray("goods"), in.getString("goods_id"), in.getString("spec_id"));
                if (line == null) {
                    return "退换单不包含货品" + g.getString("goods_name");
                }
                if (in.getDoubleValue("chkcount") > line.getDoubleValue("count") - line.getDoubleValue("in_count")) {
                    return g.getString("goods_name") + "退货量大于应退量";
                }
            }
        }
        return null;
    }

    /** Why return order b of the request's warehouse can't take goods (unknown, done), or null. */
    private static JSONObject notWaiting(JSONObject b, Map<String, String> f) {
        if (b == null || !b.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
            return error(1, "退换单不存在");
        }
        return "0".equals(b.getString("status")) ? null : error(1, "退换单" + b.getString("sellback_no") + "已入库");
    }

    /** How much of the return order is still to come back. */
    private static double left(JSONObject b) {
        double left = 0;
        for (Object o : b.getJSONArray("goods")) {
            left += ((JSONObject) o).getDoubleValue("count") - ((JSONObject) o).getDoubleValue("in_count");
        }
        return left;
    }

    /** The picked count of an order line still to go back: the order cancelled or the line refunded, not shipped. */
    private static double toReturn(JSONObject t, JSONObject line) {
        if (TradeMethods.shipped(t) || (t.getIntValue("tradestatus") != 0 && !"1".equals(line.getString("refund")))) {
            return 0;
        }
        return line.getDoubleValue("picked") - line.getDoubleValue("returned");
    }

    /** Whether every material of the production order is picked. */
    private static boolean picked(JSONObject p) {
        for (Object o : p.getJSONArray("materials")) {
            if (((JSONObject) o).getDoubleValue("picked") < ((JSONObject) o).getDoubleValue("count")) {
                return false;
            }
        }
        return true;
    }
}
