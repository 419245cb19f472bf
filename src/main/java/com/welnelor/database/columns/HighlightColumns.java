/*
 * Holds the five column names for highlight rows, tying call and client ids to text and color.
 */
package com.welnelor.database.columns;

public class HighlightColumns
{
    public static final String[] columns = {
            "_id",
            "call_id",
            "client_id",
            "text",
            "color"
    };
}
