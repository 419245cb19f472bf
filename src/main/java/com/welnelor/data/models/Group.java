/*
 * A group of users parsed from JSON, with a client id, creator, name and member list, and saved to
 * the groups table. save writes the group row first, because its id becomes the group id of each
 * member, then saves the members and notifies observers of the groups content URI.
 * existsByClientId checks whether a group with a given client id is already cached.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welnelor.database.CacheDatabase;
import com.welnelor.providers.GroupsProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends BaseModel
{
    private String clientId;
    private String createdBy;
    private String name;
    private ArrayList<GroupMember> members = new ArrayList<>();

    public Group(JSONObject object, Context context)
    {
        super("groups", context);
        populateFromJson(object);
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
    }

    public void setName(String name)
    {
        // Both null and the literal text "null" are stored as an empty string, so name is never
        // null; setName("null") stores "".
        this.name = ((name != null) && (! name.equals("null")) ? name : "");
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public String getName()
    {
        return name;
    }

    public void populateFromJson(JSONObject object)
    {
        setClientId(object.optString("client_id"));
        setCreatedBy(object.optString("created_by"));
        setName(object.optString("name"));

        try
        {
            // The users array is optional; without it the group has no members, and the object is
            // only logged.
            if (object.has("users"))
            {
                JSONArray usersArray = object.getJSONArray("users");
                for (int i = 0; i < usersArray.length(); i++)
                {
                    // optJSONObject gives null for an element that is not an object, and such an
                    // element is skipped.
                    JSONObject userObject = usersArray.optJSONObject(i);
                    if (userObject == null)
                    {
                        continue;
                    }
                    GroupMember groupMember = new GroupMember(userObject, this.context);
                    members.add(groupMember);
                }
            }
            else
            {
                Log.d(tag, "No users object found in object:" + object.toString());
            }
        }
        catch (JSONException e)
        {
            Log.e(tag, "Error parsing JSON object:" + e.getMessage());
        }
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("_id", getId());
        values.put("client_id", getClientId());
        values.put("created_by", getCreatedBy());
        values.put("name", getName());

        return values;
    }

    @Override
    public void save()
    {
        // Runs first, so getId below returns the group's row id for each member.
        super.save();

        for (GroupMember groupMember : members)
        {
            groupMember.setGroupId(this.getId());
            groupMember.save();
        }

        this.context.getApplicationContext().getContentResolver().notifyChange(GroupsProvider.CONTENT_URI, null);
    }

    /**
     * Queries for at most one row with this client_id and reports whether any matched; the cursor
     * is closed before returning.
     */
    public static Boolean existsByClientId(String clientId, Context context)
    {
        SQLiteDatabase sqLiteDatabase = CacheDatabase.getInstance(context).getReadableDatabase();
        Cursor c = sqLiteDatabase.query("groups", null, "client_id = ?", new String[]{clientId}, null, null, null, "1");

        Boolean answer = c.getCount() > 0;

        c.close();

        return answer;
    }
}
