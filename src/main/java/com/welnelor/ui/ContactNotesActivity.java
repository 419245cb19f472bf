package com.welnelor.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.adapter.NoteListAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class ContactNotesActivity extends BaseActivity {

   private String clientId;
   private String contactNumber;
   private Cursor callNotesCursor;

   private NoteListAdapter callNotesAdapter;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_contact_notes);

      final Bundle extras = getIntent().getExtras();
      if (extras != null) {
         clientId = extras.getString("call_client_id");
         contactNumber = extras.getString("contact_number");

         // Either extra is enough to set up the toolbar; both sides of this check are always
         // evaluated.
         if (clientId != null | contactNumber != null) {
            final ImageButton backButtonView = (ImageButton) findViewById(R.id.toolbarBackButton);
            final TextView toolbarTextView = (TextView) findViewById(R.id.toolbarText);
            final Button recentCallsView = (Button) findViewById(R.id.toolbarButton);
            final ImageView flagImageView = (ImageView) findViewById(R.id.flagImageView);

            if (backButtonView != null && toolbarTextView != null && recentCallsView != null && flagImageView != null) {
               // Back Button
               backButtonView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     AppLogger.debug("Back button clicked");
                     // The caller sees a cancel result whenever the user leaves through the
                     // toolbar back button.
                     setResult(RESULT_CANCELED);
                     finish();
                  }
               });
               toolbarTextView.setAllCaps(true);
               toolbarTextView.setText(R.string.all_notes);

               flagImageView.setVisibility(View.GONE);
            }
         }

         // A client id takes priority: the task then replaces contactNumber with the number stored
         // on that call record.
         if (clientId != null) {
            AppLogger.debug("Starting contact notes activity for call with client_id of " + clientId);
            new LoadNotesTask(this).execute();
         } else if (contactNumber != null) {
            AppLogger.debug("Starting contact notes activity for contact with contact_number of " + contactNumber);
            new LoadNotesTask(this).execute();
         } else {
            AppLogger.error("call_client_id was null, unable to proceed");
            this.finish();
         }
      } else {
         AppLogger.error("No extras passed with intent, unable to determine the call_client_id");
         this.finish();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      AppLogger.logStartDebug();
      AppUtils.setCurrentScreen(this, R.string.firebase_all_notes);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (callNotesCursor != null) {
         callNotesCursor.close();
      }
   }


   /**
    * Inner class: it reads and writes the activity's clientId, contactNumber and callNotesCursor
    * fields from the background thread.
    */
   public class LoadNotesTask extends AsyncTask<String, String, String> {

      private ContactNotesActivity activity = null;

      LoadNotesTask(ContactNotesActivity activity) {
         this.activity = activity;
      }

      @Override
      protected String doInBackground(String... strings) {
         AppLogger.logStartDebug();
         CallRepository callRepository = new CallRepository(activity);

         // Find the contact number for the client_id
         if (clientId != null) {
            Cursor cursor = callRepository.findCallByClientId(clientId);
            if (cursor.getCount() > 0)
            {
               contactNumber = cursor.getString(cursor.getColumnIndex("contact_number"));
            }
            cursor.close();
            callRepository.refresh();
         }

         // Query the database for notes from this contact
         callNotesCursor = callRepository.queryNotesForNumber(contactNumber);
         AppLogger.debug("Call/Note records found:" + callNotesCursor.getCount());
         AppLogger.logEnd();
         return null;
      }

      @Override
      protected void onPreExecute() {
         AppLogger.logStartDebug();
         super.onPreExecute();
         AppLogger.logEnd();
      }

      @Override
      protected void onPostExecute(String args) {
         AppLogger.logStartDebug();

         ListView callList = (ListView) findViewById(R.id.callNoteListView);
         // The adapter is created even when the list view is absent, so callNotesAdapter always
         // refers to the latest result.
         callNotesAdapter = new NoteListAdapter(activity, callNotesCursor);
         if (callList != null) {
            callList.setAdapter(callNotesAdapter);
            callList.setVisibility(View.VISIBLE);
         }

         AppLogger.logEnd();
      }
   }
}
