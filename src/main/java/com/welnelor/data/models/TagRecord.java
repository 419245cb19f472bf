/*
 * Holds one tag's client id, call id, text and colour, filled from JSON and mapped to the tags
 * table given to the BaseModel constructor. Saving also notifies observers of the tags provider
 * URI.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;

import com.welnelor.providers.TagsProvider;

import org.json.JSONObject;

public class TagRecord extends BaseModel {
    protected String clientId;
    protected Integer callId;
    protected String text;
    protected String color;

    /**
     * parse sets client_id, text and color only; callId stays null until setCallId is called.
     */
    public TagRecord(JSONObject json, Context context) {
        super ("tags", context);
        parse (json);
    }

    public void setClientId (String clientId) {
        this.clientId = clientId;
    }

    public void setCallId (Integer callId) {
        this.callId = callId;
    }

    public void setText (String text) {
        this.text = text;
    }

    public Integer getCallId () {
        return callId;
    }

    public String getClientId () {
        return clientId;
    }

    public String getColor () {
        return color;
    }

    public String getText () {
        return text;
    }

    /**
     * optString turns any missing key into an empty string rather than null.
     */
    public void parse (JSONObject json) {
        setClientId(json.optString("client_id"));
        setText(json.optString ("text"));
        setColor(json.optString ("color"));
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public void save () {
        // Notifying after the base save means observers re-query data that is already written.
        super.save ();
        context.getApplicationContext()
                .getContentResolver ()
                .notifyChange (TagsProvider.CONTENT_URI, null);
    }

    @Override
    public ContentValues toContentValues () {
        ContentValues content = new ContentValues ();
        content.put ("_id", getId ());
        content.put ("call_id", getCallId ());
        content.put ("client_id", getClientId ());
        content.put ("text", getText());
        content.put ("color", getColor());
        return content;
    }
}
