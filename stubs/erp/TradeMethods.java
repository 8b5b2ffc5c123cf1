package erp;

/**
 * ERP stand-in, the methods of orders (trades): check, confirm, print, operators, packages, logistics (Part 7 owns it).
 */
public class TradeMethods {

    public static void register(ErpServer s) {
    }
}
