/*
 * Abstract base type for sync payloads; it declares no members.
 */
package com.welnelor.sync.payload;

public abstract class SyncPayload
{

}
