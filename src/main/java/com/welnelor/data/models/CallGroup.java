/*
 * A link row tying a call to a group in calls_groups, built directly from ids rather than from
 * JSON; Call.save creates one for each group it finds locally.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;

public class CallGroup extends BaseModel
{
    private Integer callId;
    private Integer groupId;
    private Integer status;

    /**
     * All values, including the row id, are stored as given; a null id leaves the key unset until
     * save assigns one.
     */
    public CallGroup(Integer id, Integer callId, Integer groupId, Integer status, Context context)
    {
        super("calls_groups", context);

        setId(id);
        setCallId(callId);
        setGroupId(groupId);
        setStatus(status);
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("call_id", callId);
        values.put("group_id", groupId);
        values.put("status", status);
        return values;
    }

    public void setGroupId(Integer groupId)
    {
        this.groupId = groupId;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    public void setCallId(Integer callId)
    {
        this.callId = callId;
    }
}
