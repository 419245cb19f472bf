/*
 * Holds the four column names for call status rows, beginning with "_id".
 */
package com.welnelor.database.columns;

public class CallStatusColumns {

    public static final String[] columns = {
        "_id",
        "call_id",
        "group_id",
        "status"
    };
}
