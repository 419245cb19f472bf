/*
 * Common base for cached records that pairs a table name with a Context; each subclass maps its
 * fields to columns in toContentValues, and save writes them with an insert-or-replace into that
 * table, then stores the returned row id in id so later saves and child records can use it.
 */
package com.welnelor.data.models;

import android.content.ContentValues;
import android.content.Context;

import com.welnelor.database.CacheDatabase;

public abstract class BaseModel
{
    protected Context context;
    protected String tableName;
    protected Integer id;

    public String tag;

    public BaseModel(String tableName, Context context)
    {
        this.context   = context;
        this.tableName = tableName;
        this.tag       = "WELNELOR_dataModels_" + this.getClass().getSimpleName();
    }

    public Integer getId()
    {
        return id;
    }

    public abstract ContentValues toContentValues();

    public void save()
    {
        ContentValues contentValues = toContentValues();
        Long newId = CacheDatabase.getInstance(context).getWritableDatabase().replace(tableName, null, contentValues);
        setId(newId.intValue());
    }

    public void setId(Integer id)
    {
        this.id = id;
    }
}
