package erp;

/**
 * ERP stand-in, the methods of settings, account and devices (Part 2).
 */
public class SettingMethods {

    public static void register(ErpServer s) {
    }
}
