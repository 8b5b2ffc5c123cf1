package erp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static erp.ErpServer.error;
import static erp.ErpServer.find;
import static erp.ErpServer.ok;
import static erp.ErpServer.user;
import static erp.GoodsMethods.amount;
import static erp.GoodsMethods.goods;
import static erp.GoodsMethods.number;

/**
 * ERP stand-in, the methods of waves. A wave (a row of "waves") groups orders
 * (TradeMethods' "trades" whose wave_id is the wave's, wave_pos their slot on the cart, from 1) of one
 * warehouse for picking: wave_type "0" many goods an order, "1" one, "2" the same goods, "3"
 * prepackaged; status "1" waiting, "0" picking, "2" picked, "3" sorting, "4" sorted; cart the
 * bound pick cart (a row of "carts"); operator who claimed it; client the key of the batch that
 * created it; "removed" the orders taken out (type "0" short of goods, "1" left unsorted, "2"
 * frozen). A wave's lines are its orders' goods lines summed per goods, spec and position; an
 * order is picked when its ispickup is "1" (its lines' picked hold the counts).
 */
public class WaveMethods {

    public static void register(ErpServer s) {
        // list: filters by warehouse, status, barcode (wave no, or a trade no / post no of the
        // wave), types, logistics ids, shop ids and schema names; counts per status; paged
        s.register("wdgj.com.wellen.query", (f, data) -> {
            List<JSONObject> rows = new ArrayList<>();
            int[] counts = new int[3];
            for (JSONObject w : rows(data, "waves")) {
                if (!matches(data, w, f)) {
                    continue;
                }
                String status = w.getString("status");
                counts[0] += "1".equals(status) ? 1 : 0;
                counts[1] += "0".equals(status) ? 1 : 0;
                counts[2] += "2".equals(status) ? 1 : 0;
                if (empty(f.get("Trade_Status")) || f.get("Trade_Status").equals(status)) {
                    rows.add(row(data, w));
                }
            }
            JSONObject answer = ok("");
            JSONArray page = QueryMethods.page(rows, f, Integer.MAX_VALUE);
            if (!page.isEmpty()) {
                answer.put("wellenlist", page);
            }
            answer.put("waitsortingcount", counts[0]);
            answer.put("sortingcount", counts[1]);
            answer.put("dosortingcount", counts[2]);
            return answer;
        });
        // the wave's goods lines (goods_list) and whether trades were taken out for lack of goods
        // or lacks were recorded (wave.traderemark of WaveSingleMethods)
        s.register("wdgj.com.wellendetail.query", (f, data) -> {
            JSONObject w = wave(data, f.get("id"));
            if (w == null) {
                return error(1, "波次不存在");
            }
            JSONObject answer = ok("");
            answer.put("goods_list", lines(data, w));
            boolean marked = false;
            for (JSONObject r : rows(w, "removed")) {
                marked |= "0".equals(r.getString("type"));
            }
            marked |= WaveSingleMethods.marked(data, w.getString("wave_id"));
            answer.put("ismarked", marked ? 1 : 0);
            return answer;
        });
        // trade_status: "0" claims a waiting wave for the user (another user's wave is refused
        // with 1), "2" ends picking, "3"/"4" sorting; SearchType "1": id is a batch (client)
        s.register("wdgj.com.updata.wavestatus", (f, data) -> {
            List<JSONObject> waves = new ArrayList<>();
            for (JSONObject w : rows(data, "waves")) {
                if (("1".equals(f.get("SearchType")) ? w.getString("client") : w.getString("wave_id")).equals(f.get("id"))) {
                    waves.add(w);
                }
            }
            if (waves.isEmpty()) {
                return error(1, "波次不存在");
            }
            String to = f.get("trade_status");
            String me = user(f, data).getString("login_name");
            for (JSONObject w : waves) {
                String status = w.getString("status");
                if ("0".equals(to) && !"1".equals(status) && !("0".equals(status) && me.equals(w.getString("operator")))) {
                    return error(1, "波次" + w.getString("wave_no") + ("0".equals(status) ? "已被" + w.getString("operator") + "领取" : "已拣货"));
                }
            }
            for (JSONObject w : waves) {
                if ("0".equals(to)) {
                    w.put("operator", me);
                } else if ("2".equals(to)) {
                    for (JSONObject t : members(data, w)) {
                        picked(t);
                    }
                }
                w.put("status", to);
            }
            return ok("");
        });
        // binds the cart BarCode to wave id (a waiting wave is claimed); a cart on another
        // unfinished wave gives 1 unless forced (OrderType or trade_status "1"); SearchType "1"
        // (the auto-picker setting) registers the operater as the picker of the wave and its orders
        s.register("wdgj.com.wellencode.binding", (f, data) -> {
            JSONObject w = wave(data, f.get("id"));
            if (w == null) {
                return error(2, "波次不存在");
            }
            String cart = f.get("BarCode");
            if (find(data.getJSONArray("carts"), "cart_no", cart) == null) {
                return error(2, "拣货车" + cart + "不存在");
            }
            boolean force = "1".equals(f.get("OrderType")) || "1".equals(f.get("trade_status"));
            for (JSONObject other : rows(data, "waves")) {
                if (other != w && cart.equals(other.getString("cart")) && !"2".equals(other.getString("status"))) {
                    if (!force) {
                        return error(1, "拣货车已关联波次" + other.getString("wave_no"));
                    }
                    other.put("cart", "");
                }
            }
            w.put("cart", cart);
            String operater = empty(f.get("operater")) ? user(f, data).getString("login_name") : f.get("operater");
            if ("1".equals(w.getString("status"))) {
                w.put("status", "0");
                w.put("operator", operater);
            }
            if ("1".equals(f.get("SearchType"))) {
                w.put("picker", operater);
                for (JSONObject t : members(data, w)) {
                    t.put("picker", operater);
                }
            }
            return ok("");
        });
        // takes trades (tradeno: ids or numbers, comma-joined) out of wave id; OperationType "0"
        // marks them short of Goods_ID/Spec_ID, "1" left unsorted
        s.register("wdgj.com.delete.wavesorder", (f, data) -> {
            JSONObject w = wave(data, f.get("id"));
            if (w == null) {
                return error(1, "波次不存在");
            }
            Set<JSONObject> trades = new LinkedHashSet<>();
            for (String no : split(f.get("tradeno"))) {
                JSONObject t = TradeMethods.trade(data, no);
                if (t == null || !members(data, w).contains(t)) {
                    return error(1, "订单" + no + "不在波次" + w.getString("wave_no") + "中");
                }
                trades.add(t);
            }
            if (trades.isEmpty()) {
                return error(1, "请选择订单");
            }
            for (JSONObject t : trades) {
                JSONObject note = takeOut(w, t, f.get("OperationType"), f.get("operater"));
                note.put("goods_id", f.get("Goods_ID"));
                note.put("spec_id", f.get("Spec_ID"));
            }
            return ok("");
        });
        // takes the frozen trades out of wave id
        s.register("wdgj.pda.tradewavelist.delete", (f, data) -> {
            JSONObject w = wave(data, f.get("id"));
            if (w == null) {
                return error(1, "波次不存在");
            }
            for (JSONObject t : frozen(data, w)) {
                takeOut(w, t, "2", f.get("operater"));
            }
            return ok("");
        });
        s.register("wdgj.pda.wellen.isfrozen", (f, data) -> {
            JSONObject w = wave(data, f.get("id"));
            if (w == null) {
                return error(2, "波次不存在");
            }
            List<String> nos = new ArrayList<>();
            for (JSONObject t : frozen(data, w)) {
                nos.add(t.getString("trade_no"));
            }
            return nos.isEmpty() ? ok("") : error(1, "波次中订单" + String.join(",", nos) + "已冻结");
        });
        // confirms the picking of orders Trade_ID (of wave id, or of any wave when id is empty):
        // their goods leave the positions of their lines; a wave all picked is status "2"
        s.register("wdgj.pda.newpick.confirm", (f, data) -> {
            JSONObject given = empty(f.get("id")) ? null : wave(data, f.get("id"));
            if (!empty(f.get("id")) && given == null) {
                return error(1, "波次不存在");
            }
            Map<JSONObject, Double> take = new LinkedHashMap<>();
            List<JSONObject> trades = new ArrayList<>();
            for (String id : split(f.get("Trade_ID"))) {
                JSONObject t = find(data.getJSONArray("trades"), "trade_id", id);
                JSONObject w = t == null ? null : wave(data, t.getString("wave_id"));
                if (w == null || given != null && w != given) {
                    return error(1, "订单" + id + "不在波次中");
                }
                if ("1".equals(t.getString("ispickup"))) {
                    return error(1, "订单" + t.getString("trade_no") + "已拣货");
                }
                for (JSONObject g : rows(t, "goods")) {
                    JSONObject stock = null;
                    for (JSONObject st : rows(data, "stock")) {
                        if (st.getString("spec_id").equals(g.getString("spec_id")) && st.getString("position_id").equals(g.getString("position_id"))) {
                            stock = st;
                        }
                    }
                    double need = (take.containsKey(stock) ? take.get(stock) : 0) + g.getDoubleValue("count");
                    if (stock == null || stock.getDoubleValue("count") < need) {
                        return error(1, "订单" + t.getString("trade_no") + "的货品" + goods(data, g.getString("goods_id"), g.getString("spec_id")).getString("goods_name") + "库存不足");
                    }
                    take.put(stock, need);
                }
                trades.add(t);
            }
            if (trades.isEmpty()) {
                return error(1, "没有要拣货的订单");
            }
            for (Map.Entry<JSONObject, Double> e : take.entrySet()) {
                e.getKey().put("count", amount(e.getKey().getDoubleValue("count") - e.getValue()));
            }
            for (JSONObject t : trades) {
                picked(t);
                TradeMethods.log(t, f.get("loginname"), "PDA波次拣货");
            }
            for (JSONObject t : trades) {
                JSONObject w = wave(data, t.getString("wave_id"));
                boolean all = true;
                for (JSONObject m : members(data, w)) {
                    all &= "1".equals(m.getString("ispickup"));
                }
                if (all) {
                    w.put("status", "2");
                }
            }
            return ok("");
        });
        // per logistics company, how many orders waiting for a wave have one goods (singlecount)
        // and more (multicount)
        s.register("wdgj.com.tradecollect.query", (f, data) -> {
            Map<String, int[]> counts = new LinkedHashMap<>();
            for (JSONObject t : waiting(data, f.get("WareHouse_ID"))) {
                int[] c = counts.computeIfAbsent(t.getString("logistic_id"), k -> new int[2]);
                c[single(t) ? 0 : 1]++;
            }
            JSONArray rows = new JSONArray();
            for (Map.Entry<String, int[]> e : counts.entrySet()) {
                JSONObject row = new JSONObject(true);
                row.put("logisticid", e.getKey());
                row.put("logisticname", name(data, "logistics", "logistic_id", e.getKey(), "logistic_name"));
                row.put("singlecount", String.valueOf(e.getValue()[0]));
                row.put("multicount", String.valueOf(e.getValue()[1]));
                rows.add(row);
            }
            JSONObject answer = ok("");
            answer.put("tradecollect", rows);
            return answer;
        });
        // shelves (the part of a position's name before its last "-") with the goods count of the
        // orders waiting for a wave: OperationType "1" the shelf of position positionsname,
        // else all, ordered by ID ("1" name, "2" count, most first)
        s.register("wdgj.com.shelf.goodscount", (f, data) -> {
            Map<String, Double> shelves = new LinkedHashMap<>();
            for (JSONObject p : rows(data, "positions")) {
                if (p.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                    shelves.put(shelf(p.getString("position_name")), 0.0);
                }
            }
            for (JSONObject t : waiting(data, f.get("WareHouse_ID"))) {
                for (JSONObject g : rows(t, "goods")) {
                    String shelf = shelfOf(data, g);
                    shelves.put(shelf, shelves.getOrDefault(shelf, 0.0) + g.getDoubleValue("count"));
                }
            }
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<String, Double> e : shelves.entrySet()) {
                JSONObject row = new JSONObject(true);
                row.put("id", e.getKey());
                row.put("position_name", e.getKey());
                row.put("goods_count", number(e.getValue()));
                rows.add(row);
            }
            if ("1".equals(f.get("OperationType"))) {
                JSONObject p = find(data.getJSONArray("positions"), "position_name", f.get("positionsname"));
                if (p == null || !p.getString("warehouse_id").equals(f.get("WareHouse_ID"))) {
                    return error(1, "货位" + f.get("positionsname") + "不存在");
                }
                rows.removeIf(r -> !r.getString("id").equals(shelf(p.getString("position_name"))));
            } else if ("1".equals(f.get("ID"))) {
                rows.sort((a, b) -> a.getString("id").compareTo(b.getString("id")));
            } else if ("2".equals(f.get("ID"))) {
                rows.sort((a, b) -> Double.compare(b.getDoubleValue("goods_count"), a.getDoubleValue("goods_count")));
            }
            JSONObject answer = ok("");
            answer.put("goods_list", rows);
            return answer;
        });
        // makes waves of the orders waiting for one: of logistics company logistic_no (none: any),
        // OrderType "0" many goods, "1" one goods, else any; OperationType "0" at most
        // inventory_count orders a wave, "1" at most inventory_count goods a wave, "2" the orders
        // holding the goods in content (XML items of goods_id, spec_id), at most goods_count
        // waves, "3" the orders picked only from shelves ID -> genwavetotal and client (the
        // batch's key)
        s.register("wdgj.com.trade.collect", (f, data) -> {
            double cap;
            try {
                cap = Double.parseDouble(f.get("inventory_count"));
            } catch (RuntimeException e) {
                return error(1, "上限数量有误");
            }
            String way = f.get("OperationType");
            List<String> chosen = new ArrayList<>();
            if ("2".equals(way)) {
                Object items = TradeMethods.content(f).get("item");
                for (Object o : items instanceof JSONArray ? (JSONArray) items : Arrays.asList(items)) {
                    chosen.add(((JSONObject) o).getString("goods_id") + "/" + ((JSONObject) o).getString("spec_id"));
                }
            }
            List<JSONObject> trades = new ArrayList<>();
            for (JSONObject t : waiting(data, f.get("WareHouse_ID"))) {
                boolean ok = empty(f.get("logistic_no")) || f.get("logistic_no").equals(t.getString("logistic_id"));
                ok &= "0".equals(f.get("OrderType")) ? !single(t) : !"1".equals(f.get("OrderType")) || single(t);
                boolean holds = false;
                for (JSONObject g : rows(t, "goods")) {
                    holds |= chosen.contains(g.getString("goods_id") + "/" + g.getString("spec_id"));
                    ok &= !"3".equals(way) || split(f.get("ID")).contains(shelfOf(data, g));
                }
                if (ok && (holds || !"2".equals(way))) {
                    trades.add(t);
                }
            }
            int most = "2".equals(way) ? Integer.parseInt(f.get("goods_count")) : Integer.MAX_VALUE;
            List<List<JSONObject>> waves = new ArrayList<>();
            double size = cap;
            for (JSONObject t : trades) {
                double goods = 0;
                for (JSONObject g : rows(t, "goods")) {
                    goods += g.getDoubleValue("count");
                }
                double adds = "1".equals(way) ? goods : 1;
                if (size + adds > cap) {
                    if (waves.size() == most || adds > cap) {
                        continue;
                    }
                    waves.add(new ArrayList<>());
                    size = 0;
                }
                waves.get(waves.size() - 1).add(t);
                size += adds;
            }
            String client = "K" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + rows(data, "waves").size();
            for (List<JSONObject> members : waves) {
                int id = 0;
                for (JSONObject w : rows(data, "waves")) {
                    id = Math.max(id, w.getIntValue("wave_id"));
                }
                boolean single = true;
                for (JSONObject t : members) {
                    single &= single(t);
                }
                JSONObject w = new JSONObject(true);
                w.put("wave_id", String.valueOf(id + 1));
                w.put("wave_no", "BC" + (id + 1));
                w.put("warehouse_id", Integer.parseInt(f.get("WareHouse_ID")));
                w.put("wave_type", single ? "1" : "0");
                w.put("status", "1");
                w.put("cart", "");
                w.put("operator", "");
                w.put("create_time", TradeMethods.now());
                w.put("schema", "");
                w.put("client", client);
                data.getJSONArray("waves").add(w);
                for (int i = 0; i < members.size(); i++) {
                    members.get(i).put("wave_id", w.getString("wave_id"));
                    members.get(i).put("wave_no", w.getString("wave_no"));
                    members.get(i).put("wave_pos", String.valueOf(i + 1));
                }
            }
            JSONObject answer = ok("");
            answer.put("genwavetotal", waves.size());
            answer.put("client", client);
            return answer;
        });
        // the waves of batch ID (client) in creation order, recno their number in it
        s.register("wdgj.com.clientwave.query", (f, data) -> {
            JSONArray rows = new JSONArray();
            for (JSONObject w : batch(data, f.get("ID"))) {
                JSONObject row = row(data, w);
                row.put("recno", String.valueOf(rows.size() + 1));
                rows.add(row);
            }
            if (rows.isEmpty()) {
                return error(1, "没有找到该批次的波次");
            }
            JSONObject answer = ok("");
            answer.put("wellenlist", rows);
            return answer;
        });
        // the goods of batch id (client) a row per wave and goods: goodslayout the wave's number
        // in the batch, tradeid its orders holding the goods
        s.register("wdgj.com.wavegoods.query", (f, data) -> {
            JSONArray rows = new JSONArray();
            List<JSONObject> waves = batch(data, f.get("id"));
            for (int i = 0; i < waves.size(); i++) {
                for (Object o : lines(data, waves.get(i))) {
                    JSONObject line = (JSONObject) o;
                    JSONObject row = new JSONObject(true);
                    for (String key : new String[]{"goods_id", "spec_id", "goods_name", "spec_name", "barcode", "fzbarcode", "unit", "goodsno", "picname", "picurl"}) {
                        row.put(key, line.get(key));
                    }
                    List<String> ids = new ArrayList<>();
                    List<String> nos = new ArrayList<>();
                    for (String pair : line.getString("tradeid").split(";")) {
                        ids.add(pair.split(":")[0]);
                        nos.add(find(data.getJSONArray("trades"), "trade_id", pair.split(":")[0]).getString("trade_no"));
                    }
                    row.put("tradeid", String.join(",", ids));
                    row.put("tradeno", String.join(",", nos));
                    row.put("waveid", waves.get(i).getString("wave_id"));
                    row.put("waveno", waves.get(i).getString("wave_no"));
                    row.put("goodslayout", String.valueOf(i + 1));
                    row.put("goods_count", line.getString("count"));
                    row.put("goods_downcount", 0);
                    rows.add(row);
                }
            }
            if (waves.isEmpty()) {
                return error(1, "没有找到该批次的波次");
            }
            JSONObject answer = ok("");
            answer.put("goods_list", rows);
            return answer;
        });
        // the operators of the inspection orders, after an empty first place the list keeps
        s.register("wdgj.pda.inspection.operater", (f, data) -> {
            Set<String> names = new LinkedHashSet<>();
            for (JSONObject o : rows(data, "inspections")) {
                names.add(o.getString("operator"));
            }
            return ok("," + String.join(",", names));
        });
        s.register("wdgj.pda.shoplist.get", (f, data) -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject shop : rows(data, "shops")) {
                JSONObject row = new JSONObject(true);
                row.put("ShopID", shop.getString("shop_id"));
                row.put("ShopName", shop.getString("shop_name"));
                row.put("ShopType", shop.getString("shop_type"));
                rows.add(row);
            }
            JSONObject answer = ok("");
            answer.put("shopinfos", QueryMethods.page(rows, f, Integer.MAX_VALUE));
            return answer;
        });
        s.register("wdgj.pda.waveschemalist.get", (f, data) -> {
            JSONArray rows = new JSONArray();
            for (Object name : data.getJSONArray("waveschemas")) {
                JSONObject row = new JSONObject(true);
                row.put("waveschemaname", name);
                rows.add(row);
            }
            JSONObject answer = ok("");
            answer.put("waveschemalist", rows);
            return answer;
        });
        // inspection orders (orders with their goods as order_infos text): by warehouse,
        // registration time, operators, order number and status; paged
        s.register("wdgj.pda.inspection.get", (f, data) -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject o : rows(data, "inspections")) {
                if (!f.getOrDefault("WareHouse_ID", "0").equals(o.getString("warehouse_id"))
                        || !empty(f.get("TradeNO")) && !f.get("TradeNO").equals(o.getString("order_no"))
                        || !empty(f.get("Trade_Status")) && !f.get("Trade_Status").equals(o.getString("status"))
                        || !empty(f.get("operater")) && !split(f.get("operater")).contains(o.getString("operator"))
                        || !PurchaseMethods.inTime(o.getString("reg_date"), f)) {
                    continue;
                }
                JSONObject w = find(data.getJSONArray("warehouses"), "warehouse_id", o.getString("warehouse_id"));
                JSONObject row = new JSONObject(true);
                row.put("OrderID", o.getString("order_id"));
                row.put("OrderNO", o.getString("order_no"));
                row.put("regDate", o.getString("reg_date"));
                row.put("regOperator", o.getString("operator"));
                row.put("ProviderName", o.getString("provider_name"));
                row.put("WareHouseID", o.getString("warehouse_id"));
                row.put("WareHouseName", w.getString("warehouse_name"));
                row.put("curStatus", o.getString("status"));
                row.put("Remark", o.getString("remark"));
                JSONArray infos = new JSONArray();
                for (JSONObject line : rows(o, "goods")) {
                    JSONObject g = goods(data, line.getString("goods_id"), line.getString("spec_id"));
                    JSONObject info = new JSONObject(true);
                    info.put("OrderID", o.getString("order_id"));
                    info.put("GoodsID", g.getIntValue("goods_id"));
                    info.put("SpecID", g.getIntValue("spec_id"));
                    info.put("GoodsNo", g.getString("goods_no"));
                    info.put("GoodsName", g.getString("goods_name"));
                    info.put("SpecName", g.getString("spec_name"));
                    info.put("BarCode", g.getString("barcode"));
                    info.put("FzBarCode", g.getString("fzbarcode"));
                    info.put("Unit", g.getString("unit"));
                    info.put("GoodsCount", number(line.getDoubleValue("count")));
                    info.put("Price", line.getString("price"));
                    info.put("picurl", g.getString("picurl"));
                    PurchaseMethods.inspectionLine(data, o.getString("warehouse_id"), line, info);
                    infos.add(info);
                }
                row.put("order_infos", infos.toJSONString());
                rows.add(row);
            }
            JSONArray page = QueryMethods.page(rows, f, Integer.MAX_VALUE);
            if (page.isEmpty()) {
                return error(1, "没有符合条件的验货单");
            }
            JSONObject answer = ok("");
            answer.put("orders", page);
            return answer;
        });
    }

    // ---- waves and their lines, shared with the other wave areas ----

    /** The wave with the id, or null. */
    public static JSONObject wave(JSONObject data, String id) {
        return id == null ? null : find(data.getJSONArray("waves"), "wave_id", id);
    }

    /** The wave's orders (TradeMethods' "trades" whose wave_id is the wave's), by their slot. */
    public static List<JSONObject> members(JSONObject data, JSONObject wave) {
        List<JSONObject> trades = new ArrayList<>();
        for (JSONObject t : rows(data, "trades")) {
            if (wave.getString("wave_id").equals(t.getString("wave_id"))) {
                trades.add(t);
            }
        }
        trades.sort((a, b) -> a.getIntValue("wave_pos") - b.getIntValue("wave_pos"));
        return trades;
    }

    /** Takes the order out of the wave, noting why (type) and who; the note is returned. */
    public static JSONObject takeOut(JSONObject wave, JSONObject t, String type, String operator) {
        JSONObject r = new JSONObject(true);
        r.put("trade_id", t.getString("trade_id"));
        r.put("type", type);
        r.put("operater", operator);
        list(wave, "removed").add(r);
        t.put("wave_id", "");
        t.put("wave_no", "");
        t.put("wave_pos", "");
        TradeMethods.log(t, operator, "PDA移出波次" + wave.getString("wave_no"));
        return r;
    }

    /** Marks the order picked: ispickup "1", each line picked in full. */
    private static void picked(JSONObject t) {
        t.put("ispickup", "1");
        for (JSONObject g : rows(t, "goods")) {
            g.put("picked", amount(g.getDoubleValue("count")));
        }
    }

    /**
     * The wave's goods lines: per goods, spec and position of its orders' lines, the goods'
     * fields under the names the picking screens read, the position (position_name, postionsid,
     * position_stock; stock is the warehouse's total), goods_count, goods_downcount (picked),
     * tradeid "id:count;…", tradeno "(no)×count,…" and goodslayout "(slot)×count,…"; ordered by
     * position name.
     */
    public static JSONArray lines(JSONObject data, JSONObject wave) {
        Map<String, JSONObject> lines = new LinkedHashMap<>();
        int warehouse = wave.getIntValue("warehouse_id");
        for (JSONObject t : members(data, wave)) {
            for (JSONObject g : rows(t, "goods")) {
                String key = g.getString("goods_id") + "/" + g.getString("spec_id") + "/" + g.getString("position_id");
                JSONObject line = lines.get(key);
                if (line == null) {
                    line = goodsLine(data, warehouse, g.getString("goods_id"), g.getString("spec_id"), g.getString("position_id"));
                    lines.put(key, line);
                }
                String count = number(g.getDoubleValue("count"));
                line.put("goods_count", line.getDoubleValue("goods_count") + g.getDoubleValue("count"));
                line.put("goods_downcount", line.getDoubleValue("goods_downcount") + g.getDoubleValue("picked"));
                join(line, "tradeid", ";", t.getString("trade_id") + ":" + count);
                join(line, "tradeno", ",", "(" + t.getString("trade_no") + ")×" + count);
                join(line, "goodslayout", ",", "(" + t.getString("wave_pos") + ")×" + count);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject line : lines.values()) {
            line.put("count", number(line.getDoubleValue("goods_count")));
            out.add(line);
        }
        out.sort((a, b) -> ((JSONObject) a).getString("position_name").compareTo(((JSONObject) b).getString("position_name")));
        return out;
    }

    /** A goods line of the goods and spec picked at the position in the warehouse, with no count yet. */
    public static JSONObject goodsLine(JSONObject data, int warehouse, String goodsId, String specId, String positionId) {
        JSONObject g = goods(data, goodsId, specId);
        JSONObject position = find(data.getJSONArray("positions"), "position_id", positionId);
        double total = 0;
        double here = 0;
        for (JSONObject s : rows(data, "stock")) {
            if (s.getIntValue("warehouse_id") == warehouse && specId.equals(s.getString("spec_id"))) {
                total += s.getDoubleValue("count");
                here += positionId.equals(s.getString("position_id")) ? s.getDoubleValue("count") : 0;
            }
        }
        JSONObject line = new JSONObject(true);
        line.put("goods_id", goodsId);
        line.put("spec_id", specId);
        line.put("goods_name", g.getString("goods_name"));
        line.put("goodsno", g.getString("goods_no"));
        line.put("spec_name", g.getString("spec_name"));
        line.put("spec_code", g.getString("spec_id"));
        line.put("barcode", g.getString("barcode"));
        line.put("fzbarcode", g.getString("fzbarcode"));
        line.put("unit", g.getString("unit"));
        line.put("isbaseunit", "1");
        line.put("picname", g.getString("goods_no"));
        line.put("picurl", g.getString("picurl"));
        line.put("position_name", position == null ? "" : position.getString("position_name"));
        line.put("postionsid", positionId);
        line.put("positionremark", position == null ? "" : position.getString("remark"));
        line.put("temp_position", "");
        line.put("position_stock", here);
        line.put("stock", total);
        line.put("goods_count", 0);
        line.put("goods_downcount", 0);
        return line;
    }

    /** The wave's list row (wellenlist) under the names the wave lists read. */
    private static JSONObject row(JSONObject data, JSONObject w) {
        Set<String> logistics = new LinkedHashSet<>();
        Set<String> shops = new LinkedHashSet<>();
        Set<String> kinds = new LinkedHashSet<>();
        List<JSONObject> trades = members(data, w);
        for (JSONObject t : trades) {
            logistics.add(name(data, "logistics", "logistic_id", t.getString("logistic_id"), "logistic_name"));
            shops.add(t.getString("shop"));
            for (JSONObject g : rows(t, "goods")) {
                kinds.add(g.getString("goods_id") + "/" + g.getString("spec_id"));
            }
        }
        logistics.remove("");
        shops.remove("");
        JSONObject row = new JSONObject(true);
        row.put("wellenid", w.getString("wave_id"));
        row.put("wellenno", w.getString("wave_no"));
        row.put("createtime", w.getString("create_time"));
        row.put("tradenum", String.valueOf(trades.size()));
        row.put("wellentype", w.getString("wave_type"));
        row.put("wavestatus", w.getString("status"));
        row.put("bindstatus", empty(w.getString("cart")) ? "0" : "1");
        row.put("pickcart", w.getString("cart"));
        row.put("logisticname", String.join(",", logistics));
        row.put("shopname", String.join(",", shops));
        row.put("waveschemaname", w.getString("schema"));
        row.put("postatus", "0");
        row.put("GoodsKinds", kinds.size());
        return row;
    }

    private static boolean matches(JSONObject data, JSONObject w, Map<String, String> f) {
        if (!f.getOrDefault("WareHouse_ID", "0").equals(w.getString("warehouse_id"))
                || !empty(f.get("SearchType")) && !split(f.get("SearchType")).contains(w.getString("wave_type"))
                || !empty(f.get("reservedword")) && !split(f.get("reservedword")).contains(w.getString("schema"))) {
            return false;
        }
        boolean code = empty(f.get("TradeNO")) || f.get("TradeNO").equalsIgnoreCase(w.getString("wave_no"));
        boolean logistic = empty(f.get("id"));
        boolean shop = empty(f.get("ShopID"));
        List<String> shops = new ArrayList<>();
        for (String id : split(f.get("ShopID"))) {
            shops.add(name(data, "shops", "shop_id", id, "shop_name"));
        }
        for (JSONObject t : members(data, w)) {
            code |= t == TradeMethods.trade(data, f.get("TradeNO"));
            logistic |= split(f.get("id")).contains(t.getString("logistic_id"));
            shop |= shops.contains(t.getString("shop"));
        }
        return code && logistic && shop;
    }

    /** The orders of the warehouse waiting for a wave: not in one, not picked, free to go out. */
    private static List<JSONObject> waiting(JSONObject data, String warehouse) {
        List<JSONObject> trades = new ArrayList<>();
        for (JSONObject t : rows(data, "trades")) {
            if (t.getString("warehouse_id").equals(warehouse) && empty(t.getString("wave_id"))
                    && !"1".equals(t.getString("ispickup")) && !"1".equals(t.getString("bstockout"))
                    && TradeMethods.refusal(t) == null) {
                trades.add(t);
            }
        }
        return trades;
    }

    /** Whether the order is one piece of one goods. */
    private static boolean single(JSONObject t) {
        List<JSONObject> goods = rows(t, "goods");
        return goods.size() == 1 && goods.get(0).getDoubleValue("count") == 1;
    }

    /** The shelf of a position name: the part before its last "-" (A-01-02: A-01). */
    private static String shelf(String position) {
        return position.contains("-") ? position.substring(0, position.lastIndexOf('-')) : position;
    }

    private static String shelfOf(JSONObject data, JSONObject line) {
        return shelf(find(data.getJSONArray("positions"), "position_id", line.getString("position_id")).getString("position_name"));
    }

    /** The waves of the batch (client key), in creation order. */
    private static List<JSONObject> batch(JSONObject data, String client) {
        List<JSONObject> waves = new ArrayList<>();
        for (JSONObject w : rows(data, "waves")) {
            if (w.getString("client").equals(client)) {
                waves.add(w);
            }
        }
        return waves;
    }

    private static List<JSONObject> frozen(JSONObject data, JSONObject w) {
        List<JSONObject> trades = new ArrayList<>();
        for (JSONObject t : members(data, w)) {
            if (!empty(t.getString("freezereason"))) {
                trades.add(t);
            }
        }
        return trades;
    }

    private static String name(JSONObject data, String table, String key, String id, String field) {
        JSONObject row = id == null ? null : find(data.getJSONArray(table), key, id);
        return row == null ? "" : row.getString(field);
    }

    /** The rows of the array under key (an empty list when there is none). */
    static List<JSONObject> rows(JSONObject o, String key) {
        JSONArray a = o.getJSONArray(key);
        return a == null ? new ArrayList<>() : a.toJavaList(JSONObject.class);
    }

    /** The array under key, made when missing. */
    static JSONArray list(JSONObject o, String key) {
        if (o.getJSONArray(key) == null) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    static List<String> split(String s) {
        return empty(s) ? new ArrayList<>() : Arrays.asList(s.split(","));
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static void join(JSONObject o, String key, String sep, String item) {
        o.put(key, empty(o.getString(key)) ? item : o.getString(key) + sep + item);
    }
}
