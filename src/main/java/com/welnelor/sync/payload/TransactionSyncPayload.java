package com.welnelor.sync.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sync transaction that can be serialized to JSON.
 */
public class TransactionSyncPayload {

    private static final String TAG = "WELNELOR_" + BasicSyncPayload.class.getSimpleName();

    public Long   id;
    public String callId;
    public String type;
    public String action;
    public String transactionDetails;
    public boolean processed;

    /**
     * @return JSONObject with the id, call id, type, action and transaction details of this transaction
     */
    public JSONObject toJson(){

        JSONObject jsonObject = new JSONObject();

        try {

            // JSONObject.put with a null value removes the key, so null fields are left out.
            jsonObject.put("id", this.id);
            jsonObject.put("call_id", this.callId);
            jsonObject.put("type", this.type);
            jsonObject.put("action", this.action);
            // processed is not written to the JSON.
            jsonObject.put("transaction_details", this.transactionDetails);

        } catch (JSONException e) {

            Log.e(TAG, e.getMessage());
        }

        return jsonObject;
    }
}
