package com.welnelor.calls;

import android.content.Context;

import com.welnelor.MainApplication;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

/**
 * All work is done in the static methods; run is empty.
 */
public class CallRecordSyncHelper implements Runnable {

  /**
   * Shared static flag. onCallAdded resets it, so a duration is reported only if
   * enableDurationTracking runs after the add and before the update.
   */
  private static Boolean durationEnabled = false;

  @Override
  public void run() {
    // Nothing to run; the work is done through the static methods
  }

  public static void enableDurationTracking() {
    AppLogger.logStartDebug();
    durationEnabled = true;
    AppLogger.logEnd();
  }

  public static void onCallAdded(CallRecord callRecord, Context context) {
    AppLogger.logStartDebug();

    AppLogger.verbose(callRecord.toString());
    durationEnabled = false;
    MainApplication appContext = (MainApplication) context.getApplicationContext();

    // Records without an id skip the state columns but are still synced.
    if (callRecord.getId() != null) {
      appContext.getCallManager().setCallStartSent(callRecord);
    }

    // Marking the record sent enables the report, which makes the queued transaction's processed
    // flag true.
    callRecord.setSent(true);
    syncCall(callRecord, context, "addCall");

    AppLogger.logEnd();
  }

  public static void onCallUpdated(CallRecord callRecord, Context context) {
    AppLogger.logStartDebug();
    AppLogger.verbose(callRecord.toString());

    MainApplication appContext = (MainApplication) context.getApplicationContext();

    if (callRecord.getId() != null) {
      appContext.getCallManager().setCallEndSent(callRecord);
    }

    callRecord.setSent(true);
    syncCall(callRecord, context, "updateCall");

    AppLogger.logEnd();
  }

  private static void syncCall(CallRecord callRecord, Context context, String action) {
    AppLogger.logStartDebug();

    MainApplication appContext = (MainApplication) context.getApplicationContext();
    CallReport callReport = new CallReport(callRecord, context);

    if (callRecord.isSent()) {
      callReport.setEnabled(true);
    }

    if (callRecord.getEndAt() != null && callRecord.getStartAt() != null && durationEnabled) {
      // Milliseconds to whole seconds, truncated: 65,900 ms gives 65.
      callReport.setDuration((callRecord.getEndAt() - callRecord.getStartAt()) / 1000);
    }

    String number = callRecord.getNumber();
    String cachedName;
    AppLogger.debug("The number is " + number);
    if (number != null) {
      String contactId = AppUtils.getContactIdByPhone(context, number);
      AppLogger.debug("The contact ID is " + contactId);
      if (contactId != null && !contactId.equals("null")) {
        cachedName = AppUtils.getContactDisplayName(context, contactId);
        AppLogger.debug("The Cached name is " + cachedName);
        callReport.setCachedName(cachedName);
      }
    }

    queueTransactionLog(callReport, context, action);

    // This runs after queueTransactionLog returns, moving the row from SENT_STATE to
    // RESPONSE_STATE.
    if (callRecord.getId() != null) {
      if (action.equals("addCall")) {
        appContext.getCallManager().setCallStartReceived(callRecord);
      } else {
        appContext.getCallManager().setCallEndReceived(callRecord);
      }
    }
    AppLogger.logEnd();
  }

  private static void queueTransactionLog(CallReport callReport, Context context, String action) {
    AppLogger.logStartDebug();

    TransactionSyncPayload transactionLogEntry = new TransactionSyncPayload();
    transactionLogEntry.callId = callReport.getClientId();
    transactionLogEntry.type = "Call";
    transactionLogEntry.action = action;
    transactionLogEntry.transactionDetails = callReport.toJson().toString();
    transactionLogEntry.processed = callReport.isEnabled();
    CacheSyncAdapter.findLatestTransactionId(context, transactionLogEntry.toJson().toString());
    AppLogger.debug("Successfully created transactionLogEntry object, processing that sucker");
    CacheSyncAdapter.processTransaction(context, transactionLogEntry);
    CacheSyncAdapter.requestManualSync(context);

    AppLogger.logEnd();
  }
}
