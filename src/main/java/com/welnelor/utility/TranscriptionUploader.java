/*
 * Background thread that uploads pending call recordings to a transcription service as Ogg audio
 * POSTs. run reads schema, host and port from the transcription section of the app configuration,
 * gets the records awaiting upload from TransactionLogHelper, and enqueues each one on the
 * app-wide OkHttp client unless that client already has calls running. Responses arrive
 * asynchronously on OkHttp threads, where the callback marks records uploaded or failed, deletes
 * records whose file is gone, and stores the credit balance the server returns. Records left
 * untouched stay pending for a later run.
 */
package com.welnelor.utility;

import android.content.Context;

import com.welnelor.MainApplication;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.AuthPreferences;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.sync.transaction.SyncRecord;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptionUploader extends Thread {

  private JSONObject transcriptionConfig;
  private Context context;
  private static final MediaType OGG_MEDIA_TYPE = MediaType.parse("audio/ogg");
  private OkHttpClient httpClient;

  public TranscriptionUploader(Context context) {
    this.context = context;
    this.transcriptionConfig = AppConfiguration.load(context);
    this.httpClient = MainApplication.getApiClient();
  }

  @Override
  public void run() {

    AppLogger.logStartDebug();

    if (transcriptionConfig.has("transcription")) {

      // Local copy of the nested transcription object, shadowing the field that holds the full
      // configuration; it stays null if the key does not hold an object.
      JSONObject transcriptionConfig = null;

      try {
        transcriptionConfig = this.transcriptionConfig.getJSONObject("transcription");
      } catch (Exception e) {
        AppLogger.error("Exception thrown trying to get the transcription config object");
      }

      if (null != transcriptionConfig) {

        // All three keys are needed to build the endpoint; if any is missing, nothing is uploaded.
        if (transcriptionConfig.has("schema") && transcriptionConfig.has("host") && transcriptionConfig.has("port")) {

          List<SyncRecord> records;
          final TransactionLogHelper transactionLog = TransactionLogHelper.getInstance(context);
          records = transactionLog.getRecordingsToUpload();

          for (final SyncRecord record : records) {

            String url = null;

            try {
              url = transcriptionConfig.getString("schema") +
                      "://" + transcriptionConfig.getString("host") +
                      ":" + transcriptionConfig.getString("port") +
                      "/recognize";

            } catch (JSONException e) {
              AppLogger.error("Exception thrown reading config:" + e.getMessage());
              url = null;
            }

            if (null != url) {

              AppLogger.debug("Running http client requests: " + this.httpClient.dispatcher().runningCallsCount());

              // The client comes from MainApplication and is shared, so a call still running on
              // it, whether an upload or other API traffic, leaves this record pending for a later
              // run.
              if (this.httpClient.dispatcher().runningCallsCount() != 0) {
                AppLogger.debug("An upload is already in progress, will not enqueue more");
              } else {

                AppLogger.debug("Transcription endpoint: " + url);
                final File file = new File(record.filePath);

                final AuthPreferences authPrefs = new AuthPreferences(context);

                final Locale locale = context.getResources().getConfiguration().locale;

                final DateTime now = new DateTime();
                // ISO 8601 time with milliseconds and zone offset, sent as the timestamp header.
                final String strNow = ISODateTimeFormat.dateTime().print(now);

                AppLogger.debug("Uploading file '" + record.filePath + "' via POST to: " + url);
                AppLogger.debug("POST headers: Call-Id=" + record.callId + " token=<redacted> " +
                        "locale=" + locale.toString() +
                        " timestamp=" + strNow);

                final Request.Builder builder = new Request.Builder();

                // The file is read only when the request is sent, so a missing file shows up later
                // as a FileNotFoundException in onFailure. The call id tag marks the call on the
                // client.
                builder
                        .url(url)
                        .post(RequestBody.create(OGG_MEDIA_TYPE, file))
                        .header("Call-Id", record.callId)
                        .header("token", authPrefs.getToken())
                        .header("locale", locale.toString())
                        .header("timestamp", strNow)
                        .tag((Object) record.callId);

                final Request request = builder
                        .build();

                final Callback callback = new Callback() {
                  @Override
                  public void onFailure(final Call call, final IOException e) {

                    // A missing file can never be uploaded, so its record is removed; any other
                    // failure leaves the record pending to be tried again.
                    if (e instanceof FileNotFoundException) {
                      AppLogger.warn("File was not found, will delete request as we can never proceed");
                      transactionLog.deleteRecord(record.id);
                    }

                    AppLogger.warn("Exception thrown sending request: " + e.getMessage());
                    AppLogger.logException(e);

                  }

                  @Override
                  public void onResponse(final Call call, final Response response) {
                    if (response.isSuccessful()) {
                      AppLogger.debug("Http request was successful");
                      // The record is marked uploaded before the body is parsed, so a bad or empty
                      // body cannot cause the recording to be sent again.
                      transactionLog.markUploaded(record.id);
                      try {
                        if (response.body() != null) {
                          final String body = response.body().string();
                          AppLogger.debug("Body of response: " + body);
                          final JSONObject data = new JSONObject(body);
                          if (data.has("credits")) {
                            new AppPreferences(context)
                                    .setTranscriptionCredits(data.getInt("credits"));
                          }
                        }
                      } catch (IOException | NullPointerException | JSONException e1) {
                        AppLogger.warn("Exception thrown getting body: " + e1.getMessage());
                      }
                    } else {

                      // 402 means the user lacks credit: the balance is stored, the record is
                      // marked failed so it is not retried, and the call's transcription status is
                      // reset to none.
                      if (response.code() == 402) {
                        try {
                          if (response.body() != null) {
                            final String body = response.body().string();
                            AppLogger.debug("Body of response: " + body);
                            final JSONObject data = new JSONObject(body);
                            if (data.has("credits")) {
                              // Negative balances are stored as zero
                              final Integer credits = data.getInt("credits") < 0 ? 0 : data.getInt("credits");
                              // For example, a credits value of -3 is saved as 0.
                              new AppPreferences(context).setTranscriptionCredits(credits);
                            }
                          }
                        } catch (IOException | NullPointerException | JSONException e) {
                          AppLogger.warn("Exception thrown getting body: " + e.getMessage());
                        }
                        AppLogger.error("User insufficient credit, will not retry and will reset transcription status of recording");
                        transactionLog.markFailed(record.id);
                        new CallRepository(context).sendRating(record.callId, CallRepository.TRANSCRIPTION_NONE);
                      } else {
                        AppLogger.error("Http request failed, will try again later: " + response.message());
                        // Closing the unread response frees its connection; the record keeps its
                        // state, so the next run retries it.
                        response.close();
                      }
                    }
                  }
                }; //End callback

                AppLogger.debug("Enqueuing http request");

                // enqueue returns at once, so run moves on to the next record and may log its end
                // before any callback has run.
                final Call call = this.httpClient.newCall(request);
                call.enqueue(callback);
              } //End upload in progress check

            }

          } //End foreach

        } else {
          AppLogger.error("transcriptionConfig was missing critical fields, contains: " + transcriptionConfig.toString());
        }

      } else {
        AppLogger.error("transcriptionConfig is null, can not proceed");
      }

    } else {
      AppLogger.error("Configuration is missing the transcription key");
    }

    AppLogger.logEnd();
  }
}
