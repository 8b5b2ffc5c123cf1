package erp;

/**
 * ERP stand-in, the methods of stock in by purchase and examination, suppliers and serial numbers (Part 4).
 */
public class PurchaseMethods {

    public static void register(ErpServer s) {
    }
}
