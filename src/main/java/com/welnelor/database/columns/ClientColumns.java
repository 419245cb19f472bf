/*
 * Holds the four column names for client rows, beginning with "_id".
 */
package com.welnelor.database.columns;

public class ClientColumns {

    public static final String[] columns = {
        "_id",
        "client_id",
        "created_by",
        "name"
    };
}
