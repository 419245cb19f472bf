/*
 * A flag attached to a call, holding flagged state, due time, reminder settings, message and
 * assignee. It is parsed from the call's flag object and written to the flags table. Call.save
 * sets both call links before calling save, which writes the row and then notifies observers of
 * the flags content URI.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;

import com.welnelor.providers.FlagsProvider;

import org.json.JSONObject;

public class CallFlag extends BaseModel
{
    /**
     * Local row id of the owning call; null until Call.save sets it.
     */
    protected Integer callId;
    protected String callClientId;
    protected Integer flagged;
    protected Long due;
    protected String message;
    protected Integer reminder;
    protected Integer reminderOffset;
    protected String assignedToUsername;
    protected String assignedToName;

    public CallFlag(JSONObject object, Context context)
    {
        super("flags", context);
        populateFromJson(object);
    }

    public void setDue(Long due)
    {
        this.due = due;
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("call_id", callId);
        values.put("call_client_id", callClientId);
        values.put("flagged", flagged);
        values.put("due", due);
        values.put("reminder", reminder);
        values.put("message", message);
        values.put("reminder_offset", reminderOffset);
        values.put("assigned_to_username", assignedToUsername);
        values.put("assigned_to_name", assignedToName);

        return values;
    }

    public void setCallClientId(String callClientId)
    {
        this.callClientId = callClientId;
    }

    public void setReminder(Integer reminder)
    {
        this.reminder = reminder;
    }

    public void setReminderOffset(Integer reminderOffset)
    {
        this.reminderOffset = reminderOffset;
    }

    public void setAssignedToName(String assignedToName)
    {
        this.assignedToName = assignedToName;
    }

    public void setFlagged(Integer flagged)
    {
        this.flagged = flagged;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void populateFromJson(JSONObject object)
    {
        // call_client_id starts from the flag's own call_id key; Call.save then overwrites it with
        // the call's client id before the row is written.
        setCallClientId(object.optString("call_id"));
        // flagged is stored as 1 or 0, and a missing key gives 0.
        setFlagged(object.optBoolean("flagged") ? 1 : 0);
        setDue(object.optLong("due"));
        setReminder(object.optInt("reminder"));
        setMessage(object.optString("message"));
        setReminderOffset(object.optInt("reminder_offset"));

        // assigned_to is optional; without it, username and name stay null.
        JSONObject assignedTo = object.optJSONObject("assigned_to");
        if (assignedTo != null)
        {
            setAssignedToUsername(assignedTo.optString("username"));
            setAssignedToName(assignedTo.optString("name"));
        }
    }

    @Override
    public void save()
    {
        super.save();

        // The notification comes after the row is written, so observers read the new state.
        context.getApplicationContext().getContentResolver().notifyChange(FlagsProvider.CONTENT_URI, null);
    }

    public void setCallId(Integer callId)
    {
        this.callId = callId;
    }

    public void setAssignedToUsername(String assignedToUsername)
    {
        this.assignedToUsername = assignedToUsername;
    }
}
