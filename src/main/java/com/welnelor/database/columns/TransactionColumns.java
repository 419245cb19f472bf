/*
 * Holds the nine column names for transaction rows, keyed by "id" rather than "_id", plus the
 * status codes.
 */
package com.welnelor.database.columns;

public class TransactionColumns {

    public static final String[] columns = {
        "id",
        "call_id",
        "type",
        "action",
        "transaction_details",
        "destination",
        "status",
        "batch_id",
        "server_log_id"
    };

    public static final Integer STATUS_PENDING = 1;
    public static final Integer STATUS_SENT    = 2;
    /**
     * The default status is pending, so it equals 1.
     */
    public static final Integer STATUS_DEFAULT = STATUS_PENDING;
}
