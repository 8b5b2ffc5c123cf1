package erp;

/**
 * ERP stand-in, the methods of goods, positions, stock and pictures shared by many screens (Part 3 owns it).
 */
public class GoodsMethods {

    public static void register(ErpServer s) {
    }
}
