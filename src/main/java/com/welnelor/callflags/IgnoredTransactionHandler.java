/*
 * Accepts every transaction handed to it without touching any data, logs that it is ignored and
 * always returns 1; the constructor's context is not kept.
 */
package com.welnelor.callflags;

import android.content.Context;

import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;

public class IgnoredTransactionHandler implements TransactionHandler {

    public IgnoredTransactionHandler(Context context) {

    }

    @Override
    public Long handleTransaction(Context context, TransactionSyncPayload transaction) {
        AppLogger.logStartDebug();
        AppLogger.debug("Contact transactions are ignored");

        AppLogger.logEnd();
        return 1L;
    }
}
