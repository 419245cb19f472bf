/*
 * A CRM contact or lead parsed from a JSON object whose keys are capitalised with underscores,
 * such as Full_Name, and written to the crmContacts table through BaseModel.save. The record holds
 * a type, lead and contact ids, a full name, phone and mobile numbers, and two emails.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

public class CrmContact extends BaseModel
{
    protected String type;
    protected String leadId;
    protected String contactId;
    protected String fullName;
    protected String phone;
    protected String mobile;
    protected String email;
    protected String secondaryEmail;

    public CrmContact(JSONObject object, Context context)
    {
        super("crmContacts", context);

        populateFromJson(object);
    }

    public void setContactId(String contactId)
    {
        this.contactId = contactId;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }

    public void setLeadId(String leadId)
    {
        this.leadId = leadId;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public String getFullName()
    {
        return fullName;
    }

    public String getLeadId()
    {
        return leadId;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getSecondaryEmail()
    {
        return secondaryEmail;
    }

    public String getType()
    {
        return type;
    }

    public void populateFromJson(JSONObject object)
    {
        // Each key is read with optString, so a missing key gives an empty string rather than
        // null, and no field is null after parsing.
        setType(object.optString("Type"));
        setLeadId(object.optString("Lead_ID"));
        setContactId(object.optString("Contact_ID"));
        setFullName(object.optString("Full_Name"));
        setPhone(object.optString("Phone"));
        setMobile(object.optString("Mobile"));
        setEmail(object.optString("Email"));
        setSecondaryEmail(object.optString("Secondary_Email"));
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        // Unlike the other models, the key column here is written as id, not _id. Before the first
        // save its value is null.
        values.put("id", getId());
        values.put("type", getType());
        values.put("lead_id", getLeadId());
        values.put("contact_id", getContactId());
        values.put("full_name", getFullName());
        values.put("phone", getPhone());
        values.put("mobile", getMobile());
        values.put("email", getEmail());
        values.put("secondary_email", getSecondaryEmail());

        return values;
    }

    public String getContactId()
    {
        return contactId;
    }

    public String getEmail()
    {
        return email;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setSecondaryEmail(String secondaryEmail)
    {
        this.secondaryEmail = secondaryEmail;
    }

    public String getMobile()
    {
        return mobile;
    }
}
