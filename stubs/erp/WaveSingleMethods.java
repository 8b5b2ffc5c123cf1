package erp;

/**
 * ERP stand-in, the methods of wave single picking and light-tag carts (Part 11).
 */
public class WaveSingleMethods {

    public static void register(ErpServer s) {
    }
}
