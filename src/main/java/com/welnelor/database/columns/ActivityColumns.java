/*
 * Holds, in one fixed array, the column names for activity rows, from the "_id" key through
 * "created_at".
 */
package com.welnelor.database.columns;

public class ActivityColumns {

    public static final String[] columns = {
        "_id",
        "client_id",
        "action",
        "author_name",
        "author_username",
        "apply_to_name",
        "subject_id",
        "call_id",
        "subject_name",
        "subject_date",
        "read",
        "created_at"
    };
}
