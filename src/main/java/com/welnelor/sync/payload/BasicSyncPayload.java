/*
 * Concrete subclass of SyncPayload that adds no fields or behavior.
 */
package com.welnelor.sync.payload;

public class BasicSyncPayload extends SyncPayload
{

}
