package erp;

/**
 * ERP stand-in, the methods of returns and stock-in completion (Part 5).
 */
public class ReturnMethods {

    public static void register(ErpServer s) {
    }
}
