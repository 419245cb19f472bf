/*
 * Plain holder tying a call id and file path to an id and type.
 */
package com.welnelor.sync.transaction;

public class SyncRecord
{
    public String callId;
    public String filePath;
    public Long   id;
    public String type;
}
