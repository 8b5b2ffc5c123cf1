package erp;

/**
 * ERP stand-in, the methods of queries, shortages and freezing (Part 3).
 */
public class QueryMethods {

    public static void register(ErpServer s) {
    }
}
