/*
 * A connector attached to a call, read from a JSON object with a type and an optional status
 * object, and saved to calls_connectors; Call.save sets its call id before saving it.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

public class CallConnector extends BaseModel
{
    private Integer callId;
    private String connectorType;
    private Integer enabled;

    public CallConnector(JSONObject object, Context context)
    {
        super("calls_connectors", context);
        populateFromJson(object);
    }

    public void populateFromJson(JSONObject object)
    {
        setConnectorType(object.optString("type"));

        // Without a status object the connector counts as enabled (1); with one, its enabled flag
        // gives 1 or 0.
        JSONObject status = object.optJSONObject("status");

        if (status != null)
        {
            setEnabled(status.optBoolean("enabled") ? 1 : 0);
        }
        else
        {
            setEnabled(1);
        }
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        // callId is null until Call.save sets it.
        values.put("call_id", callId);
        values.put("connector_type", connectorType);
        values.put("enabled", enabled);

        return values;
    }

    public void setEnabled(Integer enabled)
    {
        this.enabled = enabled;
    }

    public void setConnectorType(String connectorType)
    {
        this.connectorType = connectorType;
    }

    public void setCallId(Integer callId)
    {
        this.callId = callId;
    }
}
