package com.welnelor.ui.connectors;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.welnelor.MainApplication;
import com.welnelor.callflags.CrmContactHandler;
import com.welnelor.data.models.CrmContact;
import com.welnelor.utility.AppLogger;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one page of CRM contacts over the shared socket, saves or updates them, and starts a new
 * task for the next page while the server reports more records.
 */
public class ContactsSyncTask extends AsyncTask<String, String, String> {
	
	private static WeakReference<Context> contextRef;
	/**
	 * Upper bound on how long requestContacts polls for a reply: 30000 ms, about 120 checks at the
	 * 250 ms interval.
	 */
	private static final Long TIMEOUT_MS = (long)30000;
	private static JSONObject lastResponse;
	private int page;
	
	private volatile Boolean waiting;

	/**
	 * Constructor method receiving the context and page number
	 *
	 * @param context - Calling activity and context
	 * @param page    - Page of contacts to retrieve
	 */
	public ContactsSyncTask(Context context, int page) {
		
		contextRef = new WeakReference<Context>(context);
		this.page = page;
	}

	/**
	 * Method called in the background to request and store the CRM contacts
	 * @param strings
	 * @return
	 */
	@Override
	protected String doInBackground(String... strings) {

		Socket socket = getSocketClient();
		
		/*
		 * Launch contact retrieval 
		 */
		JSONObject response = null;
		
		if(socket != null) {
			try {
				response = requestContacts(socket);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			socket.disconnect();
		}
		
		if(response != null) {
			try {
				if(response.getBoolean("success")) {
					// Sync was a success, process the new contacts and make sure they are stored
					AppLogger.debug("Contact retrieval was successful");

					CrmContactHandler crmContactHandler = new CrmContactHandler(contextRef.get());

					JSONArray aContact = response.getJSONArray("data");

					// Process all the contact information received
					for(int i = 0; i < aContact.length(); i++) {
						JSONObject oContact = aContact.getJSONObject(i);
						CrmContact crmContact = new CrmContact(oContact, contextRef.get());

						// Save contact in database
						String contactName = crmContact.getFullName();
						// Contacts are matched by full name; an existing one only gets its contact
						// id updated, or its lead id when the contact id is empty.
						if(crmContactHandler.contactExists(contactName)) {
							if(crmContact.getContactId().equals("")) {
								crmContactHandler.updateContactField("lead_id", crmContact.getLeadId(), contactName);
							} else {
								crmContactHandler.updateContactField("contact_id", crmContact.getContactId(), contactName);
							}
						} else {
							crmContact.save();
						}
					}

					// Do we need to sync more contacts?
					if (response.getBoolean("more_records")) {
						AppLogger.debug("More records exist. Sending another request for contacts.");
						// The next page number is taken from the server reply, not computed from
						// this page.
						int nextPage = response.getInt("page");
						// Each page runs as its own task; this one ends after starting the next.
						ContactsSyncTask csTask = new ContactsSyncTask(contextRef.get(), nextPage);
						csTask.execute();
					}
				} else {
					AppLogger.error("We didn't receive a success, something went wrong");
				}
			} catch(JSONException e) {
				AppLogger.error("Exception thrown processing the disconnect response: " + e.getMessage());
			}
		} else {
			AppLogger.error("Disconnect was null");
		}

		return null;
	}

	/**
	 * Helper method to get an instance of the socket client from the application scope
	 * @return
	 */
	private Socket getSocketClient() {

		return ((MainApplication)contextRef.get().getApplicationContext()).getSocket();
	}


	/**
	 * Request a page of CRM contacts over the socket and wait for the response
	 * @param socket
	 * @return
	 */
	private JSONObject requestContacts(Socket socket) throws JSONException {
		AppLogger.logStartDebug();

		// Set before the request goes out because the callback clears it; setting it afterwards
		// could overwrite a fast reply and leave the loop running to the timeout.
		waiting = true;
		// No reply to this request (a timeout) must not reuse an earlier page's reply.
		lastResponse = null;

		Long start = System.currentTimeMillis();
		JSONObject req = new JSONObject();
		req.put("page", page);

		socket.emit("getCrmContacts", req, new Ack() {
			@Override
			public void call(Object... args) {
				try {
					// On a parse failure lastResponse stays null, and waiting is still
					// cleared.
					lastResponse = new JSONObject(args[0].toString());
					AppLogger.debug("Get CRM contacts response: " + lastResponse.toString());
				} catch (Exception e) {
					AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
				}
				waiting = false;
				AppLogger.debug("Finishing receiving response from socket IO");
			}
		});

		// Wait until socket.io receives our response, or waiting for response times out
		while (waiting) {
			SystemClock.sleep(250);
			if (System.currentTimeMillis() > start + TIMEOUT_MS) {
				AppLogger.warn("Timeout waiting for socket.io server response");
				waiting = false;
				break;
			} else {
				AppLogger.debug("Waiting for socket response");
			}
		}

		AppLogger.logEnd();

		return lastResponse;
	}
}
