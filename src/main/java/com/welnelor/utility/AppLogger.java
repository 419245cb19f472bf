/*
 * Static front end that sends every app log line to Crashlytics at an Android log priority under
 * one fixed tag. The public level methods and the Start/Execute/End shortcuts all go through
 * private helpers, which look up the tag and message and then call Crashlytics.log. logException
 * and reportError also log the message at error level before they send a non-fatal report.
 */
package com.welnelor.utility;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Helper class designed to centralise logging and setup where everything should be logged
 */

public class AppLogger {

  private static final String TAG = "WELNELOR";
  private static Boolean DEBUG = false;

  public static void verbose(String message)
  {
    logVerbose(message, 6);
  }
  public static void debug(String message)
  {
    logDebug(message, 6);
  }
  public static void info(String message)
  {
    logInfo(message, 6);
  }
  public static void warn(String message)
  {
    logWarn(message, 6);
  }
  public static void error(String message)
  {
    logError(message, 6);
  }

  public AppLogger()
  {
  }

  /**
   * Ignores depth and returns TAG, so every level is filed under the same tag.
   */
  private static String getTag(int depth)
  {
    return TAG;
  }

  private static String formatMessage(String message, int depth)
  {
    return message;
  }

  private static void logVerbose(String message, int depth)
  {
    String tag = getTag(depth);
    message = formatMessage(message, depth);
    Crashlytics.log(Log.VERBOSE, tag, message);
  }

  private static void logDebug(String message, int depth)
  {
    String tag = getTag(depth);
    message = formatMessage(message, depth);
    Crashlytics.log(Log.DEBUG, tag, message);
  }

  private static void logInfo(String message, int depth)
  {
    String tag = getTag(depth);
    message = formatMessage(message, depth);
    Crashlytics.log (Log.INFO, tag, message);
  }

  private static void logWarn(String message, int depth)
  {
    String tag = getTag(depth);
    message = formatMessage(message, depth);
    Crashlytics.log(Log.WARN, tag, message);
  }

  private static void logError(String message, int depth)
  {
    String tag = getTag(depth);
    message = formatMessage(message, depth);
    Crashlytics.log(Log.ERROR, tag, message);
  }

  public static void logException(Exception e)
  {
    reportException(e, 6);
  }

  public static void reportError(String error)
  {
    reportErrorWithTrace(error, 6);
  }

  public static void setUserId(String identifer)
  {
    Crashlytics.setUserIdentifier(identifer);
  }

  public static void logStart()
  {
    logVerbose("Start", 6);
  }

  public static void logExecuteVerbose()
  {
    logVerbose("Execute", 6);
  }

  public static void logExecuteDebug()
  {
    logDebug("Execute", 6);
  }

  public static void logEndVerbose()
  {
    logVerbose("End", 6);
  }

  /**
   * Pairs with logStartDebug at debug level; logEndVerbose is its verbose counterpart.
   */
  public static void logEnd()
  {
    logDebug("End", 6);
  }

  public static void logStartDebug()
  {
    logDebug("Start", 6);
  }

  /**
   * The message is logged first, so it sits in the Crashlytics log ahead of the non-fatal report
   * for e.
   */
  private static void reportException(Exception e, int depth)
  {
    error(e.getMessage());
    Crashlytics.logException(e);
  }

  private static void reportErrorWithTrace(String error, int depth)
  {
    error(error);
    // A new Throwable captures the stack trace of this call, which runs through reportError, so
    // the report shows where the error was raised even though no exception existed.
    Crashlytics.logException(new Throwable(error));
  }
}
