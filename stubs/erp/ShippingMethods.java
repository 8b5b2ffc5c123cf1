package erp;

/**
 * ERP stand-in, the methods of shipping (Part 7).
 */
public class ShippingMethods {

    public static void register(ErpServer s) {
    }
}
