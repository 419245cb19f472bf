package com.welnelor.callflags;

import android.content.Context;

import com.welnelor.sync.payload.TransactionSyncPayload;

/**
 * An implementation applies one transaction to the local cache and returns the resulting record's
 * ID.
 */
public interface TransactionHandler {
    /**
     * Handles the processing of a transaction.
     *
     * @param context The application context
     * @param transaction The transaction to be processed
     * @return The ID of the resulting record
     */
    Long handleTransaction(Context context, TransactionSyncPayload transaction);
}
