package erp;

import com.alibaba.fastjson.JSONObject;

import static erp.ErpServer.error;
import static erp.ErpServer.ok;

/**
 * ERP stand-in, the methods of goods, positions, stock and pictures shared by many screens (Part 3 owns it).
 */
public class GoodsMethods {

    public static void register(ErpServer s) {
        // the quantity one scan of a barcode counts (P4's minimal version until Part 3's lands:
        // every known barcode, auxiliary barcode or goods no counts 1)
        s.register("wdgj.com.quantity.conversion", (f, data) -> {
            JSONObject g = PurchaseMethods.goodsByCode(data, f.get("barcode"));
            return g == null ? error(1, "条码" + f.get("barcode") + "不存在") : ok("1");
        });
    }
}
