package erp;

/**
 * ERP stand-in, the methods of waves: list, details, status, binding, picking (Part 10 owns it).
 */
public class WaveMethods {

    public static void register(ErpServer s) {
    }
}
