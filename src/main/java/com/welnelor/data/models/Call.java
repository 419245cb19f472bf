/*
 * A call record built from a JSON payload in one of two shapes, flat or with a nested details
 * object, and written to the calls table together with its flag, tag records, group links and
 * connectors. The constructor parses through populateFromJson, which fills the scalar fields and
 * the child lists. save writes the call row first, because its id becomes the call id of every
 * child, then writes the children, and finally notifies observers of the calls content URI.
 * existsByClientId lets callers check whether a call is already cached before building one.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welnelor.database.CacheDatabase;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.providers.CallsProvider;
import com.welnelor.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Call extends BaseModel
{
    protected String clientId;
    protected Long createdAt;
    protected String createdBy;
    protected Integer status;

    protected Long startAt;
    protected String direction;
    protected String disposition;
    protected Integer duration;

    private String userNumber;
    private String contactId;
    protected String contactNumber;
    private String contactName;
    private String contactEmail;
    private Integer flagId;
    private Double lat;
    private Double lon;
    private Integer rating;

    /**
     * Parsed from the required flag object; save gives it this call's row id and client id before
     * writing it.
     */
    private CallFlag flag;

    /**
     * Groups named by the payload; save uses only their client ids, to find the local group id for
     * each link row.
     */
    private ArrayList<Group> groups = new ArrayList<>();

    /**
     * Connector rows from the optional connectors array; each gets this call's row id in save.
     */
    private ArrayList<CallConnector> connectors = new ArrayList<>();

    /**
     * Tag records from the required tags array; each gets this call's row id in save.
     */
    private ArrayList<TagRecord> tags = new ArrayList<>();

    public Call(JSONObject object, Context context)
    {
        super("calls", context);
        populateFromJson(object);
    }

    private void setCreatedAt(Long createdAt)
    {
        this.createdAt = createdAt;
    }

    private void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    private void setContactName(String contactName)
    {
        this.contactName = contactName;
    }

    private void setContactNumber(String contactNumber)
    {
        this.contactNumber = contactNumber;
    }

    private void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
    }

    private void setUserNumber(String userNumber)
    {
        this.userNumber = userNumber;
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        // id is null until the first save sets it from the row id returned by the replace.
        values.put("_id", id);
        values.put("client_id", clientId);
        values.put("created_at", createdAt);
        values.put("created_by", createdBy);
        values.put("status", status);

        values.put("start_at", startAt);
        values.put("direction", direction);
        values.put("disposition", disposition);
        values.put("duration", duration);

        values.put("user_number", userNumber);
        values.put("contact_id", contactId);
        values.put("contact_number", contactNumber);
        values.put("contact_name", contactName);
        values.put("contact_email", contactEmail);

        values.put("flag_id", flagId);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("rating", rating);

        return values;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getDirection()
    {
        return direction;
    }

    private void setContactEmail(String contactEmail)
    {
        this.contactEmail = contactEmail;
    }

    private void setContactId(String contactId)
    {
        this.contactId = contactId;
    }

    public void setDirection(String direction)
    {
        this.direction = direction;
    }

    public void setStatus(Integer status)
    {
        this.status = status;
    }

    private void setLat(Double lat)
    {
        this.lat = lat;
    }

    private void setRating(Integer rating)
    {
        this.rating = rating;
    }

    @Override
    public void save()
    {
        // Must run first: it sets id, which each child below is stamped with.
        super.save();

        if (this.flag != null)
        {
            this.flag.setCallId(this.getId());
            this.flag.setCallClientId(this.getClientId());
            this.flag.save();
        }

        for (TagRecord tagRecord : tags)
        {
            tagRecord.setCallId(this.getId());
            tagRecord.save();
        }

        // Each group is resolved by client id to its local row id, because the link row needs that
        // id, not the client id.
        for(Group g : groups)
        {
            GroupRepository transactionHandler = new GroupRepository(this.context);

            Long groupId = transactionHandler.getGroupId(g.getClientId());

            // A non-positive id means no cached group matched, so no link is written for this
            // group and the loop moves on.
            if (groupId <= 0)
            {
                Log.e(tag, "Could not find group with client_id " + g.getClientId());
            }
            else
            {
                // The looked-up id is set on the group so the link row below carries it; each link
                // is created with a null row id and status 1.
                g.setId(groupId.intValue());

                // add db entry
                CallGroup callGroup = new CallGroup(null, this.getId(), g.getId(), 1, this.context);
                callGroup.save();
            }
        }

        for (CallConnector cc : connectors)
        {
            cc.setCallId(this.getId());
            cc.save();
        }

        Log.d(tag, "Before");
        // Runs after all child rows are written, so observers of the calls URI see the complete
        // call.
        this.context.getApplicationContext().getContentResolver().notifyChange(CallsProvider.CONTENT_URI, null);
        Log.d(tag, "After");

    }

    /**
     * The presence of a details key picks the shape. In the flat shape, missing scalar keys fall
     * back to the opt defaults (empty string or 0), while flag, tags and groups are fetched with
     * the throwing getters. A JSONException is logged and ends parsing at that point, keeping
     * whatever fields were already set.
     */
    public void populateFromJson(JSONObject object)
    {
        try
        {
            if (object.has("details"))
            {
                // payload keeps the call data in a nested details object
                populateFromDetailsJson(object);
            }
            else
            {
                setClientId(object.optString("client_id"));
                setCreatedAt(object.optLong("created_at"));
                setCreatedBy(object.optString("created_by"));
                setStatus(object.optInt("status"));
                setStartAt(object.optLong("start_at"));
                setDirection(object.optString("direction"));
                setDisposition(object.optString("disposition"));
                setDuration(object.optInt("duration"));
                // The user number goes through AppUtils.addPlusPrefix here, as the contact number
                // does below; the details shape stores both as given.
                setUserNumber(AppUtils.addPlusPrefix(object.optString("user_formatted_number")));

                // Contact is optional and may be JSON null; when it is present, client_id and
                // formattedNumber are required, and a null name or email becomes an empty string.
                if (object.has("contact") && ! object.isNull("contact"))
                {
                    JSONObject contactObject = object.getJSONObject("contact");
                    setContactId(contactObject.getString("client_id"));
                    setContactNumber(AppUtils.addPlusPrefix(contactObject.getString("formattedNumber")));
                    setContactName(contactObject.isNull("name") ? "" : contactObject.getString("name"));
                    setContactEmail(contactObject.isNull("email") ? "" : contactObject.getString("email"));
                }

                if (object.has("location") && ! object.isNull("location"))
                {
                    // Location is either an object with lat and lon or a string split on commas:
                    // "52.1,4.3" gives lat 52.1 and lon 4.3. A string with fewer than two parts
                    // sets neither value.
                    if (object.opt("location") instanceof JSONObject)
                    {
                        JSONObject location = object.optJSONObject("location");
                        Log.d(tag, "Has location, json value:" + location.toString());

                        setLat(location.optDouble("lat"));
                        setLon(location.optDouble("lon"));
                    }
                    else
                    {
                        String[] location = object.optString("location").split(",");
                        Log.d(tag, "Has location, string value:" + object.optString("location"));

                        if (location.length >= 2)
                        {
                            setLat(Double.parseDouble(location[0]));

                            setLon(Double.parseDouble(location[1]));
                        }
                    }
                }

                // Rating is read only when the key exists, so an absent rating stays null rather
                // than 0.
                if (object.has("rating"))
                {
                    Log.d(tag, "Has rating: " + object.optInt("rating"));
                    setRating(object.optInt("rating"));
                }

                // flag, tags and groups use the throwing getters, so a payload missing any of them
                // ends parsing here. Because flag comes first, a missing flag also leaves tags,
                // groups and connectors empty.
                this.flag = new CallFlag(object.getJSONObject("flag"), this.context);

                JSONArray tagsArray = object.getJSONArray("tags");
                for (int i = 0; i < tagsArray.length(); i++)
                {
                    TagRecord tag = new TagRecord(tagsArray.optJSONObject(i), this.context);
                    tags.add(tag);
                }

                JSONArray groupsArray = object.getJSONArray("groups");
                for (int i = 0; i < groupsArray.length(); i++)
                {
                    Group group = new Group(groupsArray.optJSONObject(i), this.context);
                    groups.add(group);
                }

                // Connectors are optional: optJSONArray yields null when the key is absent, and
                // the list stays empty.
                JSONArray connectorsArray = object.optJSONArray("connectors");
                if (connectorsArray != null)
                {
                    for (int i = 0; i < connectorsArray.length(); i++)
                    {
                        CallConnector cc = new CallConnector(connectorsArray.getJSONObject(i), this.context);
                        connectors.add(cc);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(tag, "Error parsing JSON object:" + e.getMessage());
        }

    }

    private void setStartAt(Long startAt)
    {
        this.startAt = startAt;
    }

    public void setDisposition(String disposition)
    {
        this.disposition = disposition;
    }

    public void setDuration(Integer duration)
    {
        this.duration = duration;
    }

    private void setLon(Double lon)
    {
        this.lon = lon;
    }

    /**
     * Ids, timestamps, status, location, rating and the child collections are read from the top
     * level. Direction, disposition, duration and the two parties' numbers and names come from the
     * nested details object. This shape never sets contact id or contact email.
     */
    private void populateFromDetailsJson(JSONObject object)
    {
        setClientId(object.optString("client_id"));
        setCreatedAt(object.optLong("created_at"));
        setCreatedBy(object.optString("created_by"));

        setStartAt(object.optLong("start_at"));

        try
        {
            // Here status is an object, and its enabled flag is stored as 1 or 0; without the key,
            // status stays unset.
            if (object.has("status"))
            {
                JSONObject status = object.getJSONObject("status");
                setStatus(status.optBoolean("enabled") ? 1 : 0);
            }

            JSONObject details = object.getJSONObject("details");

            setDirection(details.optString("direction"));
            setDisposition(details.optString("disposition"));
            setDuration(details.optInt("duration"));

            // if call is IN then the user is the destination
            if (this.getDirection().equals("IN"))
            {
                setUserNumber(details.optString("call_destination_formatted"));
                setContactNumber(details.optString("call_origin_formatted"));
                setContactName(details.isNull("call_origin_name") ? "" : details.optString("call_origin_name"));
            }
            else
            {
                // Any direction other than IN, including an empty one, is treated as outgoing: the
                // user is the origin and the contact is the destination.
                setUserNumber(details.optString("call_origin_formatted"));
                setContactNumber(details.optString("call_destination_formatted"));
                setContactName(details.isNull("call_destination_name") ? "" : details.optString("call_destination_name"));
            }

            // In this shape location is read only as an object; a missing lat or lon falls back to
            // NaN through optDouble.
            if (object.has("location") && ! object.isNull("location"))
            {
                JSONObject location = object.optJSONObject("location");
                Log.d(tag, "Has location, value:" + location.toString());

                setLat(location.optDouble("lat"));

                setLon(location.optDouble("lon"));
            }

            if (object.has("rating"))
            {
                Log.d(tag, "Has rating: " + object.optInt("rating"));
                setRating(object.optInt("rating"));
            }

            // Same order as the flat shape: a missing flag also skips tags, groups and connectors.
            this.flag = new CallFlag(object.getJSONObject("flag"), this.context);
            JSONArray tagsArray = object.getJSONArray("tags");
            for (int i = 0; i < tagsArray.length(); i++)
            {
                TagRecord tag = new TagRecord(tagsArray.optJSONObject(i), this.context);
                tags.add(tag);
            }

            JSONArray groupsArray = object.getJSONArray("groups");
            for (int i = 0; i < groupsArray.length(); i++)
            {
                Group group = new Group(groupsArray.optJSONObject(i), this.context);
                groups.add(group);
            }

            JSONArray connectorsArray = object.optJSONArray("connectors");
            if (connectorsArray != null)
            {
                for (int i = 0; i < connectorsArray.length(); i++)
                {
                    CallConnector cc = new CallConnector(connectorsArray.getJSONObject(i), this.context);
                    connectors.add(cc);
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(tag, "Error parsing JSON object:" + e.getMessage());
        }
    }

    /**
     * Queries for at most one row with this client_id and reports whether any matched; the cursor
     * is closed before returning.
     */
    public static Boolean existsByClientId(String clientId, Context context)
    {
        SQLiteDatabase sqLiteDatabase = CacheDatabase.getInstance(context).getReadableDatabase();
        Cursor c = sqLiteDatabase.query("calls", null, "client_id = ?", new String[]{clientId}, null, null, null, "1");

        Boolean answer = c.getCount() > 0;

        c.close();

        return answer;
    }
}
