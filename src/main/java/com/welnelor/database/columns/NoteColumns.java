/*
 * Holds the twelve column names for note rows: call, group and client ids, author details, text
 * and timestamps.
 */
package com.welnelor.database.columns;

public class NoteColumns {

    public static final String[] columns = {
        "_id",
        "call_id",
        "group_id",
        "created_by",
        "created_at",
        "client_id",
        "text",
        "author_id",
        "author_name",
        "author_username",
        "modified_at",
        "connectors"
    };
}
