/*
 * Sets the call-log sync date to 30 days back, runs the call-log import on a background thread,
 * and meanwhile polls the stored call count once a second on a Timer. The poll task opens
 * MainActivity with the newAccount extra once enough calls exist or the wait runs out. The import
 * thread and the poll share only the calls stored through the repository.
 */
package com.welnelor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.SyncPreferences;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts the import of call logs and starts MainActivity once enough calls
 * were found or the wait timed out
 */
public class ImportingActivity extends AppCompatActivity {
    Intent mainIntent;
    CallRepository callRepository;
    private Timer pollTimer;
    private TimerTask pollTask;

    private Integer secondsElapsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importing);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Context appContext = getApplicationContext();

        // Attributes for Activity intent
        mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("newAccount", true);

        // Set the target date for the call log import to be 30 days ago
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -30);
        final SyncPreferences syncPreferences = new SyncPreferences(getApplicationContext());
        // This must be stored before importThread starts, because the import is handed the same
        // SyncPreferences to read the date from.
        syncPreferences.setCallLogSyncDate(calendar.getTimeInMillis());

        // Spawn a thread to complete the import
        final Thread importThread = new Thread() {
            @Override
            public void run() {

                // Run import
                CacheSyncAdapter.importCallLog(appContext, syncPreferences);

                // Clear calls count on preferences
                syncPreferences.setCount("CacheSyncCalls", -1);
                CacheSyncAdapter.clearCacheState(getApplicationContext());
                CacheSyncAdapter.enablePeriodicSync(appContext);
                CacheSyncAdapter.requestManualSync(appContext);
            }
        };

        // Create polling objects
        callRepository = new CallRepository(appContext);
        secondsElapsed = 0;
        pollTask = new TimerTask() {
            @Override
            public void run() {
                // Both conditions must hold: more than 11 stored calls, and at least five earlier
                // ticks. secondsElapsed is only incremented on a failed tick, so the earliest
                // success is the sixth tick, about five seconds in.
                if (callRepository.countCalls() > 11 && secondsElapsed > 4) {
                    AppLogger.debug("We have adequate call records to display");
                    pollTimer.cancel();
                    startActivity(mainIntent);
                    finish();
                    return;
                }
                AppLogger.debug("Not adequate call records found after " + secondsElapsed.toString() + " seconds");
                // Ticks at elapsed values 0 through 9 increment the counter. The tick that sees 10
                // opens MainActivity anyway, about ten seconds after start, whether or not the
                // import has finished.
                if (secondsElapsed < 10) {
                    secondsElapsed += 1;
                } else {
                    AppLogger.debug("Aborting call import");
                    pollTimer.cancel();
                    startActivity(mainIntent);
                    finish();
                }
            }
        };

        // Run poll
        pollTimer = new Timer();
        // A delay of 0 runs the first check at once, then every 1000 ms.
        pollTimer.scheduleAtFixedRate(pollTask, 0, 1000);

        // Start import
        importThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();

        AppUtils.setCurrentScreen(this, R.string.firebase_syncing_calls);

        AppLogger.logEnd();
    }

    @Override
    protected void onDestroy() {
        // The timer must be stopped here so the task does not start MainActivity after this screen
        // is gone. Timer.cancel has no effect if the poll task already cancelled it.
        pollTimer.cancel();
        super.onDestroy();
    }
}
