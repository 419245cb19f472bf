/*
 * Holds the six column names for group member rows, beginning with "_id".
 */
package com.welnelor.database.columns;

public class GroupMemberColumns
{
    public static final String[] columns = {
        "_id",
        "group_id",
        "user_id",
        "name",
        "username",
        "status"
    };
}
