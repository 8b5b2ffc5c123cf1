package erp;

/**
 * ERP stand-in, the methods of stock-out check, purchase returns and production (Part 6).
 */
public class StockOutMethods {

    public static void register(ErpServer s) {
    }
}
