package erp;

/**
 * ERP stand-in, the methods of other stock, allots and positions (Part 8).
 */
public class AllotMethods {

    public static void register(ErpServer s) {
    }
}
