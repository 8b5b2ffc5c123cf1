package erp;

/**
 * ERP stand-in, the methods of inventory and replenishment (Part 9).
 */
public class InventoryMethods {

    public static void register(ErpServer s) {
    }
}
