/*
 * Holds the ten column names for reminder rows, covering the call link, due and offset values,
 * message and assignee.
 */
package com.welnelor.database.columns;

public class ReminderColumns
{
    public static final String[] columns = {
            "_id",
            "call_id",
            "call_client_id",
            "flagged",
            "due",
            "message",
            "reminder",
            "reminder_offset",
            "assigned_to_username",
            "assigned_to_name"
    };
}
