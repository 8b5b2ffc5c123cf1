package erp;

/**
 * ERP stand-in, the methods of order picking, sorting, assembly and serials (Part 12).
 */
public class PickingMethods {

    public static void register(ErpServer s) {
    }
}
