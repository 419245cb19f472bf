/*
 * Builds a TransactionRecord from a JSON string, copying the id, call id, type, action and
 * transaction details only when each key is present, so a missing key leaves its field null. A
 * JSONException is logged, not thrown, and the record filled so far is returned.
 */
package com.welnelor.sync.transaction;

import com.welnelor.utility.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionRecord
{
    public String   action;
    public String   callId;
    public Long     id;
    public String   transactionDetails;
    public String   type;

    public static TransactionRecord fromJson(String json){

        AppLogger.logStartDebug();

        TransactionRecord result = new TransactionRecord();

        try {

            JSONObject json_object = new JSONObject(json);

            if (json_object.has("id")){

                // A value getLong cannot read as a number throws, which ends parsing; for
                // {"id":"x","call_id":"c"} the call id stays null.
                result.id = json_object.getLong("id");
            }

            if (json_object.has("call_id")){

                result.callId = json_object.getString("call_id");
            }

            if (json_object.has("type")){

                result.type = json_object.getString("type");
            }

            if (json_object.has("action")){

                result.action = json_object.getString("action");
            }

            if (json_object.has("transaction_details")){

                result.transactionDetails = json_object.getString("transaction_details");
            }

            //  The remaining fields are read but not kept

            if (json_object.has("destination")) {

                // Each read still checks the value's type, so a mismatch here throws and skips the
                // later checks, while fields set above stay filled.
                json_object.getString("destination");
            }

            if (json_object.has("status")) {

                json_object.getInt("status");
            }

            if (json_object.has("batch_id")) {

                json_object.getLong("batch_id");
            }

            if (json_object.has("server_log_id")){

                json_object.getString("server_log_id");
            }
        }

        catch (JSONException e){

            // Text that is not a JSON object fails at construction, so every field of the returned
            // record stays null.
            AppLogger.error("Exception thrown trying to create object from json: " + e.getMessage());
        }

        AppLogger.logEnd();

        return result;
    }
}
