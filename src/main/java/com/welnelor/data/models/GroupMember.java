/*
 * A member of a group, read from a user object with id, name, username and status, and written to
 * group_members. Group.populateFromJson builds one for each user object, and Group.save sets its
 * group id just before saving it.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

public class GroupMember extends BaseModel
{
    protected String userId;
    protected String name;
    protected String username;
    protected String status;
    protected Integer groupId;

    public GroupMember(JSONObject object,Context context)
    {
        super("group_members", context);
        populateFromJson(object);
    }

    public void setName(String name)
    {
        // A null name becomes an empty string, so this setter never passes null to the name
        // column.
        this.name = (name == null ? "" : name);
    }

    public void setGroupId(Integer groupId)
    {
        this.groupId = groupId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public Integer getGroupId()
    {
        return groupId;
    }

    public String getName()
    {
        return name;
    }

    public String getStatus()
    {
        return status;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getUsername()
    {
        return username;
    }

    public void populateFromJson(JSONObject object)
    {
        // The JSON id key maps to userId; the row's own key stays in id, which save sets.
        setUserId(object.optString("id"));
        setName(object.optString("name"));
        setUsername(object.optString("username"));
        setStatus(object.optString("status"));
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("_id", getId());
        // groupId is null until Group.save sets it.
        values.put("group_id", getGroupId());
        values.put("user_id", getUserId());
        values.put("name", getName());
        values.put("username", getUsername());
        values.put("status", getStatus());

        return values;
    }
}
