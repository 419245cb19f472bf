/*
 * Shows one call in one of three panes, chosen by the layout id given before creation: a details
 * pane with outcome, duration, rating and a map; a sharing pane that shares the call with a group
 * or connector and lists its comments; and a notes pane with recording playback, transcription and
 * personal notes. setCallClientId and setLayoutId must be called before onCreateView. That method
 * fills the fields from the call row through loadCallDetails, then runs the bind method that
 * matches the layout. User actions queue changes through repositories and sync handlers, then
 * reload the fields and rebind the same pane. Content observers do the same when the providers
 * change. Playback runs in a bound AudioPlayerService polled by a shared Timer, and
 * ShareDialogFragment converts the recording to WAV before sharing it.
 */
package com.welnelor.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.welnelor.R;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.callflags.CallConnectorHandler;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.callflags.NoteSyncHandler;
import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.callflags.TranscriptionSyncHandler;
import com.welnelor.providers.CallsConnectorsProvider;
import com.welnelor.providers.NotesProvider;
import com.welnelor.providers.TranscriptionsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.ContactCommentsActivity;
import com.welnelor.ui.ContactNotesActivity;
import com.welnelor.ui.DialogActivity;
import com.welnelor.ui.EditGroupActivity;
import com.welnelor.ui.MapActivity;
import com.welnelor.ui.ShareActivity;
import com.welnelor.ui.ZohoAccessSuspendedActivity;
import com.welnelor.ui.ZohoAccessTrialActivity;
import com.welnelor.ui.ZohoAccessUpgradeActivity;
import com.welnelor.ui.ZohoOAuth2Activity;
import com.welnelor.ui.connectors.ConnectorDisconnectTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.AudioPlayerService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import top.oply.opuslib.OpusTool;

/**
 * The call fields below are filled by loadCallDetails and read by every bind method, so none of
 * them holds call data until the first onCreateView has run; each user action or observer callback
 * refreshes them before rebinding.
 */
public class CallDetailsFragment extends Fragment {

    /**
     * Static, so one timestamp is shared by every instance of this fragment;
     * TranscriptionsObserver stores the wall-clock millis of its last refresh here and drops
     * notifications that arrive within 1000 ms of it.
     */
    private static Long                 lastTranscriptionUpdate    = 0L;

    /**
     * Kept from onCreateView because the MapView is only created later, inside bindDetailsView,
     * and needs the same bundle passed to its own onCreate.
     */
    Bundle                              savedState;
    /**
     * Captured in onCreateView; the timer task posts its UI updates through this reference, and
     * ConnectorsObserver looks up views on it directly.
     */
    Activity                            activity;
    private Context                     context;
    /**
     * Rebuilt from the string array resource on every bindNotesView; removeFromFrequent strips
     * entries that already exist as notes on this call, so what remains is offered as one-tap
     * suggestions.
     */
    ArrayList<String>                   frequentNotes;
    /**
     * Decides which bind method onCreateView runs, and the observers and onDestroy compare against
     * it to decide what to refresh or unregister.
     */
    private Integer                     layoutId;
    private View                        rootView;
    /**
     * Key used to look the call up in CallRepository and to address every queued change; it must
     * be set through setCallClientId before the view is created.
     */
    private String                      callClientId;
    /**
     * Local row id from the call cursor, used by the note, tag and transcription queries that take
     * a numeric id rather than the client id.
     */
    private Long                        callId;
    private String                      disposition;
    private String                      direction;
    private Integer                     duration;
    private String                      callTimeText;
    private String                      contactNumber;
    private String                      contactName;
    private String                      userNumber;
    /**
     * Call start as epoch milliseconds, formatted into callTimeText by loadCallDetails.
     */
    private Long                        startAt;
    /**
     * A value of exactly 0 in either longitude or latitude makes bindDetailsView show the static
     * image instead of the live map.
     */
    private Float                       longitude;
    private Float                       latitude;
    /**
     * Set only when bindDetailsView shows the live map, so onDestroy forwards the lifecycle call
     * only to a map that was actually created.
     */
    private MapView                     mapView;
    /**
     * Zero or less shows the unrated label; the change listener never queues a value below 1.
     */
    private Integer                     rating;
    /**
     * A value of 1 or more means the call is shared with a group; bindShareView, addComment and
     * unshareCall branch on it before looking at connectorType.
     */
    private Long                        groupId;
    private String                      groupName;
    private String                      callCreatedBy;
    private String                      lastSpokeText;
    /**
     * A non-null value means the call is shared through a connector; it also selects which comment
     * list and count bindShareView queries when groupId is below 1.
     */
    private String                      connectorType;
    private NotesObserver               notesObserver;
    private ConnectorsObserver          connectorsObserver;
    /**
     * Replaced on every bindNotesView so only one transcription observer is registered at a time;
     * onDestroy unregisters it only when the notes layout was in use.
     */
    private ContentObserver             transcriptionObserver;
    GoogleMap                           googleMap;

    /**
     * Static, so a single timer thread serves every instance; individual tasks are cancelled but
     * this Timer itself is not cancelled anywhere in this class.
     */
    private static Timer                playbackTimer              = new Timer();
    private TimerTask                   playbackTask;
    private String                      recordingFile;
    /**
     * The notes pane handles three values: 0 offers the transcribe button, 1 shows an italic
     * in-progress label, 2 loads and shows the stored transcription text.
     */
    private Integer                     transcriptionStatus;

    /**
     * Null until serviceConnection receives the binder; the seek bar, play button and timer task
     * all call into it.
     */
    private AudioPlayerService          audioService;
    boolean                             serviceBound               = false;
    /**
     * The fragment's view of whether audio is playing; the play button flips it and each timer
     * tick corrects it from the service state.
     */
    boolean                             playing                    = false;
    /**
     * True until the first bindShareView finishes, so the connector branch writes the shared-with
     * label only once and later rebinds keep whatever text the unshare handler or
     * ConnectorsObserver set.
     */
    boolean                             firstShare                 = true;
    /**
     * Total recording length in seconds read from the Opus file; the seek bar uses it times 1000
     * as its maximum, and the transcribe button derives the credits needed from it.
     */
    private Long                        recordingDurationSeconds   = 0L;

    /**
     * Receives the in-process binder from AudioPlayerService; the cast to AudioPlayerBinder only
     * works because the service runs in this same process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayerService.AudioPlayerBinder audioPlayerBinder = (AudioPlayerService.AudioPlayerBinder) service;
            audioService = audioPlayerBinder.getService();
            // serviceBound stops startAudioService from binding a second time and tells onDestroy
            // to unbind.
            serviceBound = true;

            AppLogger.debug("AudioPlayerService has been bound");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Tears down in this order: map lifecycle, the playback task, the audio service, then the
     * content observers registered in onCreate and bindNotesView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }

        if (playbackTask != null) {
            // Stops this fragment's task so the shared timer thread no longer posts updates to
            // views that are being destroyed.
            playbackTask.cancel();
        }

        if (serviceBound == true) {
            // The service was also started with startService in startAudioService, so unbinding
            // alone would leave it running; stopSelf ends it as well.
            context.unbindService(serviceConnection);
            audioService.stopSelf();
        }

        if(context != null) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                if (notesObserver != null) {
                    AppLogger.debug("Unregistering notes observer");
                    resolver.unregisterContentObserver(notesObserver);
                }
                if (connectorsObserver != null) {
                    AppLogger.debug("Unregistering connectors observer");
                    resolver.unregisterContentObserver(connectorsObserver);
                }
                // The transcription observer is only registered when the notes layout was bound,
                // so it is only unregistered for that layout.
                if (layoutId != null) {
                    if (layoutId == R.layout.activity_call_details_notes) {
                        if (transcriptionObserver != null) {
                            AppLogger.debug("TranscriptionsObserver() Cleaning up contentTranscriptionsObserver");
                            resolver.unregisterContentObserver(transcriptionObserver);
                        }
                    }
                }
            } else {
                AppLogger.debug("TranscriptionsObserver() resolver is null");
            }
        } else {
            AppLogger.debug("context is null");
        }
    }

    /**
     * Registers the note and connector observers for the fragment's lifetime; onDestroy() removes them.
     * notifyForDescendants is false, so only notifications on exactly these URIs arrive. The
     * Handlers created here deliver onChange on this thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.logStartDebug();

        // Cached so later callbacks and onDestroy have a context even after getContext() would
        // start returning null on detach.
        this.context = getContext();

        // Observe note changes
        AppLogger.debug("Starting the notes observer");
        notesObserver = new NotesObserver(new Handler());
        context.getContentResolver().registerContentObserver(NotesProvider.CONTENT_URI, false, notesObserver);

        // Observe call connector changes
        AppLogger.debug("Starting the connectors observer");
        connectorsObserver = new ConnectorsObserver(new Handler());
        context.getContentResolver().registerContentObserver(CallsConnectorsProvider.CONTENT_URI, false, connectorsObserver);

        AppLogger.logEnd();
    }

    /**
     * loadCallDetails runs before inflation so the bind methods find the fields filled. When the
     * inflater, layout id or container is missing, the method returns whatever rootView already
     * holds, which is null on a first call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AppLogger.logStartDebug();
        AppLogger.debug("call_client_id=" + callClientId);

        savedState = savedInstanceState;

        loadCallDetails();

        activity = getActivity();

        if (inflater != null && layoutId != null && container != null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(layoutId, container, false);
        } else {
            AppLogger.warn("inflater, layout or container null");
            AppLogger.logEnd();
            return rootView;
        }

        // Any layout id other than these three is inflated but left unbound.
        switch (layoutId) {
            case R.layout.activity_call_details_details:
                AppLogger.debug("R.layout.activity_call_details_details");
                bindDetailsView();
                break;
            case R.layout.activity_call_details_share:
                AppLogger.debug("R.layout.activity_call_details_share");
                bindShareView();
                break;
            case R.layout.activity_call_details_notes:
                AppLogger.debug("R.layout.activity_call_details_notes");
                bindNotesView();
                break;
        }

        AppLogger.logEnd();

        return rootView;
    }

    /**
     * Reads the call row for callClientId into the fields and formats callTimeText and
     * lastSpokeText. When the cursor is null or empty, every field keeps its previous value, so a
     * rebind after a failed lookup shows the old data. Every action and observer in this class
     * calls this before rebinding so the pane reflects queued changes.
     */
    private void loadCallDetails() {
        AppLogger.logStartDebug();

        CallRepository callRepository = new CallRepository(getContext());
        Cursor callCursor = callRepository.findCallByClientId(callClientId);

        if (callCursor != null && callCursor.getCount() > 0) {
            callId = callCursor.getLong(callCursor.getColumnIndex("_id"));
            String clientId = callCursor.getString(callCursor.getColumnIndex("client_id"));
            disposition = callCursor.getString(callCursor
                    .getColumnIndex("disposition"));
            direction = callCursor.getString(callCursor
                    .getColumnIndex("direction"));
            duration = callCursor.getInt(callCursor.getColumnIndex("duration"));
            contactNumber = callCursor.getString(callCursor
                    .getColumnIndex("contact_number"));
            contactName = callCursor.getString(callCursor
                    .getColumnIndex("contact_name"));
            userNumber = callCursor.getString(callCursor
                    .getColumnIndex("user_number"));
            startAt = callCursor.getLong(callCursor.getColumnIndex("start_at"));
            longitude = callCursor.getFloat(callCursor
                    .getColumnIndex("lon"));
            latitude = callCursor.getFloat(callCursor
                    .getColumnIndex("lat"));
            rating = callCursor.getInt(callCursor
                    .getColumnIndex("rating"));
            Integer flagMask = callCursor.getInt(callCursor
                    .getColumnIndex("flagged"));
            Boolean flagged = (flagMask > 0);
            Integer tagCount = callCursor.getInt(callCursor
                    .getColumnIndex("tag_count"));
            String assignedTo = callCursor.getString(callCursor
                    .getColumnIndex("assigned_to_username"));
            groupId = callCursor.getLong(callCursor
                    .getColumnIndex("group_id"));
            String createdBy = callCursor.getString(callCursor
                    .getColumnIndex("created_by"));
            callCreatedBy = callCursor.getString(callCursor
                    .getColumnIndex("call_created_by"));
            connectorType = callCursor.getString(callCursor
                    .getColumnIndex("connector_type"));
            recordingFile = callCursor.getString(callCursor
                    .getColumnIndex("recording_file"));
            transcriptionStatus = callCursor.getInt(callCursor
                    .getColumnIndex("transcription_status"));

            AppLogger.debug("Records found for call client_id: " + callCursor.getCount());

            // A long date followed by a short time in the device locale, joined with a space; the
            // same pair of formats is reused for lastSpokeText.
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,
                    Locale.getDefault());
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT,
                    Locale.getDefault());
            callTimeText = df.format(startAt) + " "
                    + tf.format(startAt);

            // Most recent call start for the same contact number across all calls; a null result
            // shows the not-available string.
            Long lastSpokeMillis = callRepository
                    .getLastCallStartByNumber(contactNumber);

            // getString throws IllegalStateException when the fragment is not attached, so both
            // the formatting and the fallback sit inside this try, and the catch retries the
            // fallback text.
            try {
                if (lastSpokeMillis != null) {
                    lastSpokeText = df.format(lastSpokeMillis) + " "
                            + tf.format(lastSpokeMillis);
                } else {
                    lastSpokeText = getString(R.string.not_available);
                }
            } catch (Exception e) {
                AppLogger.error("Exception thrown getting last spoke time.");
                lastSpokeText = getString(R.string.not_available);
            }

            // Closed before refresh so the repository is not asked to refresh while this cursor is
            // still open.
            callCursor.close();

            callRepository.refresh();
        }

        AppLogger.logEnd();
    }

    /**
     * Fills the details pane: rating bar and label, outcome, duration, last-spoke time, the user's
     * own number, and either the live map or a placeholder image. It returns early, leaving the
     * layout's defaults, if rootView or any of the needed views is missing.
     */
    private void bindDetailsView() {

        AppLogger.logStartDebug();

        if (rootView == null) {
            AppLogger.debug("The view is null");
            AppLogger.logEnd();
            return;
        }

        TextView outcomeText = (TextView) rootView.findViewById(R.id.outcomeText);
        TextView durationText = (TextView) rootView.findViewById(R.id.durationText);
        TextView lastSpokeTextView = (TextView) rootView.findViewById(R.id.lastSpokeText);
        TextView callerText = (TextView) rootView.findViewById(R.id.callerText);
        MapView mapView = (MapView) rootView.findViewById(R.id.mapView);
        ImageView mapImage = (ImageView) rootView.findViewById(R.id.mapImageView);
        TextView ratingText = (TextView) rootView.findViewById(R.id.callRatingTextView);
        com.iarcuschin.simpleratingbar.SimpleRatingBar ratingBar = (com.iarcuschin.simpleratingbar.SimpleRatingBar) rootView.findViewById(R.id.callRatingBar);

        // Every view is required; if any one is absent the pane stays unbound, including the
        // rating listener.
        if (ratingText == null || ratingBar == null || outcomeText == null
                || durationText == null || lastSpokeTextView == null
                || callerText == null || mapView == null || mapImage == null) {
            AppLogger.debug("View elements are null");
            AppLogger.logEnd();
            return;
        }

        // Only a positive stored rating gets a label from AppUtils; zero or less shows the unrated
        // string and an empty bar.
        if (rating > 0) {
            ratingText.setText(AppUtils.getRatingLabel(rating, getContext()));
            ratingBar.setRating(rating);
        } else {
            ratingText.setText(R.string.unrated);
            ratingBar.setRating(0);
        }

        // Ratings below 1 are forced up to 1 on both the bar and the value queued, so clearing the
        // bar still stores 1. The float is truncated by the cast, so a half-star value of 3.5
        // queues 3. Each change creates a new CallRepository and queues the rating immediately.
        ratingBar.setOnRatingBarChangeListener(new com.iarcuschin.simpleratingbar.SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(com.iarcuschin.simpleratingbar.SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                if (rating < 1) {
                    rating = 1;
                    ratingBar.setRating(1);
                }
                AppLogger.debug("Rating has been set to: " + rating);
                ratingText.setText(AppUtils.getRatingLabel((int)rating, getContext()));
                new CallRepository(getContext()).queueRating(callClientId, (int)rating);
            }
        });

        outcomeText.setText(AppUtils.getCallStatusLabel(context, disposition, direction));
        // An IN-PROGRESS or empty disposition means there is no final duration yet, so the
        // in-progress label replaces the formatted duration.
        if (disposition.equals("IN-PROGRESS") || disposition.equals("")) {
            durationText.setText(R.string.in_progress);
        } else {
            durationText.setText(AppUtils.formatDuration(duration));
        }
        lastSpokeTextView.setText(lastSpokeText);
        callerText.setText(AppUtils.formatNationalNumber(context, userNumber));

        // Either coordinate being exactly 0 counts as no location; for example lat 51.5 with lon 0
        // still shows the placeholder image.
        if (longitude == 0 || latitude == 0) {
            mapView.setVisibility(View.GONE);
            mapImage.setVisibility(View.VISIBLE);
        } else {

            mapImage.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);

            // MapView needs its host lifecycle forwarded: onCreate with the saved bundle, then
            // onResume to start rendering. The field is set so onDestroy can forward the matching
            // call.
            mapView.onCreate(savedState);
            this.mapView = mapView;
            mapView.onResume();

            // MapsInitializer prepares the Maps classes, such as BitmapDescriptorFactory used in
            // showMap, before the map is ready; failures are only logged.
            try {
                if (getContext() != null) {
                    MapsInitializer.initialize(getContext());
                }
            } catch (Exception e) {
                AppLogger.error("Exception thrown trying to initialise the map: " + e.getMessage());
            }

            // The callback arrives on the main thread once the map is ready; showMap reads
            // googleMap, so it must run only from here.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    CallDetailsFragment.this.googleMap = googleMap;
                    showMap();
                }
            });
        }

        AppLogger.logEnd();
    }

    /**
     * Configures the ready map: a click opens MapActivity for this call, zoom buttons are hidden,
     * and one titled marker is placed at the call position with the camera centred on it.
     */
    private void showMap() {

        AppLogger.logStartDebug();

        AppLogger.debug("lon=" + longitude + " lat=" + latitude);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng coordinates) {
                AppLogger.debug("Map was clicked");
                openMap();
            }
        });

        googleMap.getUiSettings().setZoomControlsEnabled(false);

        String label = getString(R.string.call_with) + " ";

        // The marker title uses the contact name, falling back to the number when the name is
        // blank or only spaces.
        if (contactName.trim().equals("")) {
            label = label + contactNumber;
        } else {
            label = label + contactName;
        }

        // Show a marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));
        markerOptions.title(label);
        // Hue 0.0 is the red default marker.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0.0F));
        googleMap.addMarker(markerOptions);

        // Set the zoom level
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(new LatLng(latitude, longitude));
        // Fixed zoom level 12, applied with moveCamera so there is no animation.
        builder.zoom(12.0F);
        CameraPosition cameraPosition = builder.build();

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        AppLogger.logEnd();
    }

    /**
     * Builds the sharing pane in one of two modes. When the call has a group or a connector it
     * shows who it is shared with, the unshare control, the comment list and comment entry.
     * Otherwise it shows the share button, the connector entry and the top groups for quick
     * sharing. Called again after every share, unshare, comment add or delete and from
     * NotesObserver, so every list is cleared before it is refilled.
     */
    private void bindShareView() {

        AppLogger.logStartDebug();

        if(rootView == null) {
            AppLogger.debug("The view is null");
            AppLogger.logEnd();
            return;
        }

        RelativeLayout sharingLayout = (RelativeLayout) rootView.findViewById(R.id.sharingLayout);
        RelativeLayout sharedNotesLayout = (RelativeLayout) rootView.findViewById(R.id.sharedNotesLayout);
        LinearLayout commentEntryLayout = (LinearLayout) rootView.findViewById(R.id.commentEntryLayout);

        UserPreferences userPrefs = new UserPreferences(context);
        ConnectorPreferences connectorPrefs = new ConnectorPreferences(context);

        // Without these two containers neither mode can be shown; firstShare is still cleared so a
        // later rebind does not treat itself as the first one.
        if (sharingLayout == null || sharedNotesLayout == null) {
            firstShare = false;
            AppLogger.logEnd();
            return;
        }

        // Group sharing takes priority: a call with both a group and a connector is treated as
        // group-shared in every branch below.
        if(groupId >= 1 || connectorType != null) {
            sharingLayout.setVisibility(View.GONE);
            sharedNotesLayout.setVisibility(View.VISIBLE);
            // Asks the parent not to intercept touches, so scrolling inside this layout is not
            // taken over by an enclosing scroll or pager.
            sharedNotesLayout.requestDisallowInterceptTouchEvent(true);

            TextView sharedGroupNameTextView = (TextView) rootView.findViewById(R.id.groupNameTextView);
            LinearLayout unshareLayout = (LinearLayout) rootView.findViewById(R.id.unshareIconContainer);
            TextView shareReason = (TextView) rootView.findViewById(R.id.sharedWithTextView);

            if(commentEntryLayout != null) commentEntryLayout.setVisibility(View.VISIBLE);

            // The empty branch means that when any of these three header views is missing, the
            // header is skipped but the comment list below is still built.
            if(sharedGroupNameTextView == null || unshareLayout == null || shareReason == null) {

            } else if (groupId >= 1) {

                GroupRepository groupTransactionHandler = new GroupRepository(getContext());
                sharedGroupNameTextView.setText(groupTransactionHandler.getGroupName(groupId));

                // A blank group name marks a single-user group, which has nothing to edit; only
                // the group's creator gets the tap-to-edit listener.
                if (groupTransactionHandler.isGroupNameBlank(groupId)) {
                    AppLogger.debug("Single user group, will not enable edit onClick event");
                } else if (groupTransactionHandler.isGroupCreator(groupId)) {
                    AppLogger.debug("Is a proper group, enabling pressing the group name to edit");
                    sharedGroupNameTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogger.debug("Group name pressed");
                            openEditGroup(groupId);
                        }
                    });

                } else {
                    AppLogger.debug("The user doesn't own the group, won't let them edit it");
                }

                // Only the user who created the call, matched by user id, may unshare it; everyone
                // else sees the shared-by label and no unshare control.
                if (callCreatedBy.equals(userPrefs.getId())) {
                    unshareLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLogger.debug("Unshare call button touched");
                            unshareCall();
                            // Runs after unshareCall has already reloaded and rebound the pane, so
                            // it writes to this now-replaced view's label.
                            shareReason.setText(R.string.sharing_with);
                        }
                    });

                    shareReason.setText(R.string.shared_with);

                } else {
                    unshareLayout.setVisibility(View.GONE);
                    shareReason.setText(R.string.shared_by);
                }


            } else {
                // One specific connector type value is shown with a localized name from resources;
                // any other type string is shown as stored.
                sharedGroupNameTextView.setText(connectorType.equals("zoho2")?
                    getResources().getString(R.string.zoho) : connectorType
                );

                // Set only on the first bind so later rebinds do not overwrite the label that the
                // unshare handler or ConnectorsObserver set.
                if (firstShare) {
                    shareReason.setText(R.string.shared_with);
                    firstShare = false;
                }

                unshareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.debug("Unshare connector call button touched");

                        // Clear potential error
                        if (getActivity() != null) {
                            // The error text lives in the host activity's layout, not in rootView,
                            // so it is looked up on the activity.
                            TextView errorMsg = (TextView) getActivity().findViewById(R.id.zohoConnectionError);
                            errorMsg.setVisibility(View.GONE);
                        }

                        unshareCall();
                        shareReason.setText(R.string.sharing_with);
                    }
                });

                // A connector share whose connector is disabled in preferences shows the
                // connection error under the pane.
                if (connectorPrefs.getEnabled() == false && getActivity() != null) {
                    TextView errorMsg = (TextView) getActivity().findViewById(R.id.zohoConnectionError);
                    errorMsg.setVisibility(View.VISIBLE);
                    errorMsg.setText(R.string.zoho_connection_error);
                    errorMsg.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
            }

            LinearLayout commentsLayout = (LinearLayout) rootView.findViewById(R.id.commentsLayout);
            ScrollView commentsScrollView = (ScrollView) rootView.findViewById(R.id.commentsScrollView);
            final ConstraintLayout allUserCommentsLayout = (ConstraintLayout) rootView.findViewById(R.id.allUserCommentsLayout);
            final EditText commentEntryEdit = (EditText) rootView.findViewById(R.id.commentEntryText);
            final ImageView addCommentImage = (ImageView) rootView.findViewById(R.id.addCommentImage);

            // Comments can only be written for a group share or while the connector is enabled;
            // otherwise the entry keeps its layout defaults and no add listener is set.
            if (groupId >= 1 || connectorPrefs.getEnabled()) {

                commentEntryEdit.setEnabled(true);
                commentEntryEdit.setHint(R.string.type_a_comment);

                // Cleared because this method runs repeatedly and would otherwise append duplicate
                // comments.
                commentsLayout.removeAllViews();

                if(commentEntryLayout != null) commentEntryLayout.setBackgroundColor(getResources().getColor(R.color.welnelor_white));

                // The keyboard Done action reuses the add button's handler. Returning false leaves
                // the event unconsumed so the default action handling still runs.
                commentEntryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            addCommentImage.callOnClick();
                        }

                        return false;
                    }
                });

                addCommentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String text = commentEntryEdit.getText().toString();

                        // Blank or whitespace-only text is ignored. addComment queues the comment
                        // and rebuilds the pane before the entry is cleared and the keyboard is
                        // hidden.
                        if (!text.trim().equals("")) {
                            addComment(text);
                            commentEntryEdit.setText("");
                            // Remove focus
                            commentEntryEdit.clearFocus();
                            if (getContext() != null) {
                                InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (input != null) {
                                    input.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                                }
                            }
                        } else {
                            AppLogger.debug("Text entry was blank, not doing anything.");
                        }

                    }
                });
            }

            NoteSyncHandler noteSyncHandler = new NoteSyncHandler(getContext());

            Cursor cursor;

            // A call without a group reads the comments kept for its connector type; a grouped
            // call reads the group's comments.
            if (groupId < 1) {
                cursor = noteSyncHandler.queryCallConnectorNotes(callId, connectorType);
            } else {
                cursor = noteSyncHandler.queryCallGroupNotes(callId, groupId);
            }

            AppLogger.debug("Comments found:" + cursor.getCount());

            while (cursor.moveToNext()) {

                final String clientId = cursor
                        .getString(cursor.getColumnIndex("client_id"));
                Long createdAt = cursor.getLong(cursor
                        .getColumnIndex("created_at"));
                String commentText = cursor.getString(cursor
                        .getColumnIndex("text"));
                String authorName = cursor.getString(cursor
                        .getColumnIndex("author_name"));
                String authorUsername = cursor.getString(cursor
                        .getColumnIndex("author_username"));

                View commentView = LayoutInflater.from(getContext()).inflate(R.layout.shared_comment, commentsLayout, false);
                SwipeLayout commentSwipeLayout = (SwipeLayout) commentView.findViewById(R.id.commentSwipeLayout);
                ConstraintLayout commentItemLayout = (ConstraintLayout) commentView.findViewById(R.id.commentItemLayout);
                TextView commentAuthorText = (TextView) commentView.findViewById(R.id.commentAuthorText);
                TextView commentMessageText = (TextView) commentView.findViewById(R.id.commentText);
                TextView commentDateTimeText = (TextView) commentView.findViewById(R.id.commentDateTimeText);
                ImageView deleteCommentImage = (ImageView) commentView.findViewById(R.id.deleteButton);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)commentItemLayout.getLayoutParams();
                int nrmPadding = context.getResources().getDimensionPixelOffset(R.dimen.cmmt_norm);
                int lrgPadding = context.getResources().getDimensionPixelOffset(R.dimen.cmmt_lrge);

                // A row without an author username, or a comment layout missing one of these
                // views, is skipped rather than rendered partly.
                if(authorUsername == null || commentAuthorText == null || commentMessageText == null ||
                        commentDateTimeText == null || deleteCommentImage == null) {
                    AppLogger.error("Missing critical view elements, can not render output");
                    continue;
                }

                // The current user's own comments get the sent bubble with the extra padding on
                // the right, no author line and a working swipe-to-delete. Other users' comments
                // get the received bubble with the extra padding on the left, swipe disabled, and
                // the author's name, or username when the name is blank.
                if (authorUsername.equals(userPrefs.getUsername())) {
                    deleteCommentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteComment(clientId);
                        }
                    });
                    commentItemLayout.setBackground(getResources().getDrawable(R.drawable.chat_sent_bkgd));
                    commentItemLayout.setPadding(nrmPadding, nrmPadding, lrgPadding, nrmPadding);
                    // Re-applies the item's own layout params after changing background and
                    // padding, which requests a new layout pass.
                    commentItemLayout.setLayoutParams(layoutParams);
                    commentAuthorText.setVisibility(View.GONE);
                } else {
                    commentSwipeLayout.setSwipeEnabled(false);
                    commentItemLayout.setBackground(getResources().getDrawable(R.drawable.chat_rcvd_bkgd));
                    commentItemLayout.setPadding(lrgPadding, nrmPadding, nrmPadding, nrmPadding);
                    commentItemLayout.setLayoutParams(layoutParams);
                    commentAuthorText.setVisibility(View.VISIBLE);

                    if (authorName.trim().equals("")) {
                        commentAuthorText.setText(authorUsername);
                    } else {
                        commentAuthorText.setText(authorName);
                    }
                }

                commentMessageText.setText(commentText);

                // Comments use a medium date and a short time joined by " - ", unlike the call
                // time in the details pane.
                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM,
                        Locale.getDefault());
                DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT,
                        Locale.getDefault());

                commentDateTimeText.setText(df.format(createdAt) + " - "
                        + tf.format(createdAt));

                commentsLayout.addView(commentView);
            }

            cursor.close();
            // The handler is reset only after its cursor is closed.
            noteSyncHandler.reset();

            CallRepository callRepository = new CallRepository(getContext());
            Integer commentCount;

            // The count covers every call with this contact number, not only this one; a null
            // number is queried as an empty string.
            if (groupId < 1) {
                if (contactNumber != null) {
                    commentCount = callRepository.countNotesByConnector(contactNumber, connectorType);
                } else {
                    commentCount = callRepository.countNotesByConnector("", connectorType);
                }
            } else {
                if (contactNumber != null) {
                    commentCount = callRepository.countCommentsInGroup(contactNumber, groupId);
                } else {
                    commentCount = callRepository.countCommentsInGroup("", groupId);
                }
            }

            if (commentCount > 0) {
                allUserCommentsLayout.setVisibility(View.VISIBLE);
                TextView allUserCommentsText = (TextView) rootView.findViewById(R.id.allUserCommentsText);
                // "%1d" sets a minimum width of one, so it prints the plain number, for example 12
                // as "12".
                allUserCommentsText.setText(String.format(Locale.getDefault(), "%1d", commentCount));

                allUserCommentsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openComments();
                    }
                });

            } else {
                allUserCommentsLayout.setVisibility(View.GONE);
            }

            final ScrollView commentsScroll = commentsScrollView;

            // Posted so it runs after layout, when heights are known. scrollEnd equals the
            // summary's bottom minus the scroll view's height plus 8 dp; for example bottom 1400
            // px, height 1000 px and 8 dp as 24 px gives 424. ScrollView.scrollTo clamps values
            // past the end.
            commentsScrollView.post(new Runnable() {
                @Override
                public void run() {
                    Integer scrollEnd = (commentsScroll.getHeight() - allUserCommentsLayout.getBottom()) * -1 + AppUtils.dpToPx(getContext(), 8);
                    commentsScroll.scrollTo(0, scrollEnd);
                }
            });

        } else {
            // Not-shared mode: the quick-share list is shown and comment entry is hidden and
            // disabled with a hint explaining why.
            sharingLayout.setVisibility(View.VISIBLE);
            sharingLayout.requestDisallowInterceptTouchEvent(true);
            sharedNotesLayout.setVisibility(View.GONE);

            TextView shareCallButton = (TextView) rootView.findViewById(R.id.shareCallButton);
            TextView quickShareHeading = (TextView) rootView.findViewById(R.id.quickShareHeading);
            TextView commentEntryTextView = (TextView) rootView.findViewById(R.id.commentEntryText);

            // Stays invisible unless at least one top group is found below, so an empty group list
            // shows no heading.
            quickShareHeading.setVisibility(View.INVISIBLE);

            LinearLayout topGroupsLayout = (LinearLayout) rootView.findViewById(R.id.topGroupsLayout);

            if(commentEntryLayout != null) commentEntryLayout.setVisibility(View.GONE);
            // The entry is disabled even when its container is missing, since commentEntryTextView
            // is looked up in rootView directly.
            commentEntryTextView.setEnabled(false);
            if(commentEntryLayout != null) commentEntryLayout.setBackgroundColor(getResources().getColor(R.color.welnelor_silver));
            if(commentEntryLayout != null) commentEntryTextView.setHint(R.string.share_to_enable_comments);

            // Without the share button or group list there is nothing to bind; firstShare is still
            // cleared.
            if (shareCallButton == null || topGroupsLayout == null) {
                AppLogger.debug("View elements are null");
                firstShare = false;
                AppLogger.logEnd();
                return;
            }

            topGroupsLayout.removeAllViews();

            shareCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.debug("Share button clicked");
                    openShare();
                }
            });

            // The connector entry always comes first, ahead of the top groups.
            topGroupsLayout.addView(createZohoShareItem(topGroupsLayout));

            GroupRepository groupTransactionHandler = new GroupRepository(getContext());
            // The top groups returned by GroupRepository are offered as one-tap share targets for
            // this call.
            Cursor cursor = groupTransactionHandler.getTopGroups();

            AppLogger.debug("Groups found: " + cursor.getCount());

            if(cursor.getCount() > 0) {
                quickShareHeading.setVisibility(View.VISIBLE);
            }

            while(cursor.moveToNext()) {

                View quickShareItem = LayoutInflater.from(getContext()).inflate(R.layout.quick_share_item, topGroupsLayout, false);
                ConstraintLayout topGroupItemLayout = (ConstraintLayout) quickShareItem.findViewById(R.id.topGroupItemLayout);
                TextView groupNameText = (TextView) quickShareItem.findViewById(R.id.groupNameText);
                ImageView groupIcon = (ImageView) quickShareItem.findViewById(R.id.groupIcon);

                final Long group_id = cursor.getLong(cursor.getColumnIndex("_id"));
                final String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Integer call_count = cursor.getInt(cursor.getColumnIndex("group_call_count"));

                AppLogger.debug("group_client_id=" + clientId);
                AppLogger.debug("group_name=" + name);
                AppLogger.debug("group_call_count=" + call_count);
                AppLogger.debug("group_member_count=" + groupTransactionHandler.getGroupMemberCount(group_id));

                // Rows whose item layout is missing the container or icon are skipped.
                if(topGroupItemLayout == null || groupIcon == null) {
                    continue;
                }

                // A blank group name marks a one-to-one group, shown with the person icon and
                // labelled with the first other member's name; named groups get the group icon and
                // their own name.
                if(name.trim().equals("")) {
                    groupIcon.setImageResource((R.drawable.person_icon));
                    groupIcon.setColorFilter(getResources().getColor(R.color.welnelor_gray));
                    groupName = groupTransactionHandler.getFirstOtherMemberName(group_id);
                } else {
                    groupIcon.setImageResource((R.drawable.group_icon));
                    groupIcon.setColorFilter(getResources().getColor(R.color.welnelor_gray));
                    groupName = name;
                }

                groupNameText.setText(groupName);
                // groupName is a field overwritten on every row, so each row's value is copied
                // into a final local for its own click handler.
                final String itemGroupName = groupName;

                topGroupItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogger.error("Quick share selected " + clientId);
                        // updateGroup queues the share, reloads the call and rebinds, which
                        // switches the pane into shared mode once the call row has the group.
                        updateGroup(clientId, itemGroupName);
                    }
                });

                topGroupsLayout.addView(quickShareItem);
            }

            cursor.close();
            groupTransactionHandler.release();
        }

        // Only reached when the pane was fully built; the early returns clear firstShare
        // themselves.
        firstShare = false;

        AppLogger.logEnd();
    }

    /**
     * Builds the notes pane: the recording player and transcription card, the call's notes with
     * delete buttons, the frequent-note suggestions, the all-notes counter and the share action.
     * Called again after adding or deleting a note, deleting the recording, requesting
     * transcription and on transcription changes, so each list is cleared before it is refilled.
     */
    private void bindNotesView() {

        AppLogger.logStartDebug();

        if(rootView == null) {
            AppLogger.debug("The view is null");
            AppLogger.logEnd();
            return;
        }

        final ImageView thirdPartyShareImage = (ImageView) rootView.findViewById(R.id.thirdPartShareImage);
        final TextView allUserNotesText = (TextView) rootView.findViewById(R.id.allUserNotesText);
        final ImageView allUserNotesImage = (ImageView) rootView.findViewById(R.id.allUserNotesImage);

        final ImageButton playStopButtonImageButton = (ImageButton) rootView.findViewById(R.id.playStopButtonImageButton);
        final SeekBar playerSeekBar = (SeekBar) rootView.findViewById(R.id.playerSeekBar);
        final TextView transcriptionText = (TextView) rootView.findViewById(R.id.transcriptionText);
        final ViewGroup transcriptionResultLayout = (ConstraintLayout) rootView.findViewById(R.id.transcriptionResultLayout);
        final TextView transcribeButton = (TextView) rootView.findViewById(R.id.transcribeButton);
        final TextView startTimeTextView = (TextView) rootView.findViewById(R.id.startTimeTextView);
        final TextView endTimeTextView = (TextView) rootView.findViewById(R.id.endTimeTextView);
        final ViewGroup recordingTranscriptionLayout = (ConstraintLayout) rootView.findViewById(R.id.recordingTranscriptionLayout);
        final FrameLayout transcriptionCardView = (CardView) rootView.findViewById(R.id.transcriptionCardView);
        final ImageButton transactionMenuButton = (ImageButton) rootView.findViewById(R.id.transactionMenuButton);
        final LinearLayout frequentLayout = (LinearLayout) rootView.findViewById(R.id.notesFrequentLayout);
        final LinearLayout notesLayout = (LinearLayout) rootView.findViewById(R.id.notesLayout);
        final ConstraintLayout allUserNotesLayout = (ConstraintLayout) rootView.findViewById(R.id.allUserNotesLayout);
        final EditText noteEntryText = (EditText) rootView.findViewById(R.id.noteEntryText);
        final ImageView addNoteImage = (ImageView) rootView.findViewById(R.id.addNoteImage);
        final ScrollView notesScrollView = (ScrollView) rootView.findViewById(R.id.call_details_notes_ScrollView);
        final LinearLayout frequentListLayout = (LinearLayout) rootView.findViewById(R.id.notesFrequentListLayout);

        AppLogger.debug("Starting content observer for transcriptions");
        // The Handler binds to the calling thread's looper, so onChange runs on the thread that
        // called bindNotesView. Any earlier observer is unregistered first so repeated binds leave
        // only one registered.
        Handler handler=new Handler();
        if (transcriptionObserver != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(transcriptionObserver);
        }
        transcriptionObserver = new TranscriptionsObserver(handler);
        context.getApplicationContext().getContentResolver().registerContentObserver(TranscriptionsProvider.CONTENT_URI, false, transcriptionObserver);

        // Create Popup menu for menu button
        final PopupMenu tranactionMenu = new PopupMenu(getActivity(), transactionMenuButton);
        tranactionMenu.getMenuInflater().inflate(R.menu.transcription_menu, tranactionMenu.getMenu());

        // Set visibility of the open file location menu item
        Intent serviceIntent = new Intent(Intent.ACTION_VIEW);
        serviceIntent.setDataAndType(Uri.parse(AppUtils.getRecordingDirectory(context)), "resource/folder");
        if (serviceIntent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
            tranactionMenu.getMenu().getItem(0).setVisible(false);
        }

        tranactionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Menu items are matched by resource entry name, not by id.
                // "com.welnelor:id/deleteRecordingItem" splits into two parts and the second is
                // switched on. Renaming an item in the menu XML means renaming its case here.
                String id = rootView.getResources().getResourceName(item.getItemId());
                String[] parts = id.split("/");
                if (parts.length == 2) {
                    switch (parts[1]) {
                        case "deleteRecordingItem":
                            AppLogger.debug("Delete file selected");
                            AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                    R.string.firebase_open_location, R.string.firebase_click);
                            confirmDeleteRecording();
                            break;
                        case "openFileLocationItem":
                            AppLogger.debug("Open file location selected");
                            AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                    R.string.firebase_open_location, R.string.firebase_click);
                            openRecordingFolder();
                            break;
                        default:
                            AppLogger.warn("Unknown item selected");
                            break;
                    }
                } else {
                    AppLogger.warn("Item ID as string array didn't have two elements");
                }
                return true;
            }
        });

        // Every view is required. This check comes after the observer and menu are set up, so a
        // layout missing a view still registers the transcription observer.
        if (thirdPartyShareImage == null || allUserNotesText == null || allUserNotesImage == null
                || playStopButtonImageButton == null || playerSeekBar == null
                || transcriptionText == null || transcriptionResultLayout == null
                || transcribeButton == null || startTimeTextView == null
                || endTimeTextView == null || recordingTranscriptionLayout == null
                || transcriptionCardView == null || transactionMenuButton == null
                || frequentListLayout == null || frequentLayout == null
                || notesLayout == null || allUserNotesLayout == null
                || noteEntryText == null || addNoteImage == null
                || notesScrollView == null) {
            AppLogger.debug("View elements are null");
            AppLogger.logEnd();
            return;
        }

        // Both lists are cleared because this method is called repeatedly and would otherwise
        // stack duplicate rows.
        notesLayout.removeAllViews();
        frequentListLayout.removeAllViews();

        // The recording section is handled when a file name is stored or transcription has been
        // requested; with neither, both the recording and transcription layouts are hidden.
        if (recordingFile != null || transcriptionStatus != 0) {

            String recordingFilePath = AppUtils.getRecordingDirectory(context) + "/" + recordingFile;
            File opusFile = new File(recordingFilePath);

            // The player appears only when the named file is present and readable; otherwise the
            // card and result layout are hidden, though status 1 or 2 below can show the result
            // layout again.
            if (recordingFile != null && !recordingFile.equals("") &&
                    opusFile.exists() && opusFile.canRead()) {

                transcriptionCardView.setVisibility(View.VISIBLE);

                transactionMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.debug("Menu button clicked!");
                        tranactionMenu.show();
                        AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                R.string.firebase_audio_player_menu, R.string.firebase_click);
                    }
                });

                String recordingFilePathUrl = AppUtils.getRecordingDirectory(context) + "/" + recordingFile;

                // The Opus file is opened here only to read its total duration in seconds.
                OpusTool opusTool = new OpusTool();
                opusTool.openOpusFile(recordingFilePathUrl);

                recordingDurationSeconds = opusTool.getTotalDuration(); // Duration in seconds

                // A recording with no measurable length keeps its controls bound but hides the
                // card.
                if(recordingDurationSeconds <= 0) {
                    transcriptionCardView.setVisibility(View.GONE);
                }

                startTimeTextView.setText(AppUtils.formatDuration(0));
                endTimeTextView.setText(AppUtils.formatDuration(recordingDurationSeconds));

                // The seek bar works in milliseconds, so a 95 second recording gives a maximum of
                // 95000.
                playerSeekBar.setMax(recordingDurationSeconds.intValue() * 1000);

                playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    // Seeking is applied only when the drag ends: the millisecond progress goes to
                    // the service and the elapsed label shows whole seconds, for example 42500
                    // shown as 42 seconds.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        AppLogger.debug("Seeking ended at position: " + seekBar.getProgress());
                        audioService.setPosition(seekBar.getProgress());
                        startTimeTextView.setText(AppUtils.formatDuration(seekBar.getProgress() / 1000));
                        AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                R.string.firebase_audio_player_seek, R.string.firebase_click);
                    }
                });

                // The service is started only when it is not bound yet or is not playing, so
                // rebinding the pane during playback does not restart the audio.
                if (audioService == null || audioService.isPlaying() == false) {
                    startAudioService("file://" + recordingFilePath);
                } else {
                    AppLogger.error("Player is already bound and playing");
                }

                playStopButtonImageButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Pausing copies the service position into the seek bar and label. Playing
                        // starts the polling timer before resuming, so the first tick can already
                        // reflect the new state.
                        if (playing) {
                            audioService.pausePlayback();
                            playerSeekBar.setProgress(audioService.getPosition());
                            startTimeTextView.setText(AppUtils.formatDuration(audioService.getPosition() / 1000));
                            // Change button image to play button
                            playStopButtonImageButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_icon));
                            playing = false;
                            AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                    R.string.firebase_audio_player_pause, R.string.firebase_click);
                        } else {
                            playing = true;
                            startPlaybackTimer(playerSeekBar, playStopButtonImageButton, startTimeTextView);
                            audioService.resumePlayback();
                            // Change button image to pause button
                            playStopButtonImageButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_icon));
                            AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                    R.string.firebase_audio_player_play, R.string.firebase_click);
                        }
                    }
                });

                // Status 0 means no transcription has been requested, so the transcribe button
                // replaces the result area.
                if (transcriptionStatus == 0) {
                    transcriptionResultLayout.setVisibility(View.GONE);
                    transcribeButton.setVisibility(View.VISIBLE);
                    transcribeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.debug("Transcribe button clicked");
                            AppPreferences preferences = new AppPreferences(activity);

                            AppLogger.debug("Duration is: " + recordingDurationSeconds);
                            // One credit per started minute: 59 seconds needs 1, 60 needs 1, 61
                            // needs 2.
                            Double creditsRequired = Math.ceil(recordingDurationSeconds.floatValue() / 60.0);
                            AppLogger.debug("Required credits is: " + creditsRequired.intValue());
                            AppLogger.debug("Remaining credits is: " + preferences.getTranscriptionCredits());

                            if (recordingDurationSeconds > 0 &&
                                    preferences.getTranscriptionCredits() >= creditsRequired.intValue()) {
                                // Queues the recording path for upload in the transaction log,
                                // asks for an immediate sync and sends the requested status, then
                                // reloads the row and rebinds, which hides the transcribe button
                                // once the stored status has changed.
                                TransactionLogHelper transactionLogHelper = TransactionLogHelper.getInstance(context);
                                transactionLogHelper.insertRecording(recordingFilePathUrl, callClientId);
                                CacheSyncAdapter.requestManualSync(context);
                                CallRepository callRepository = new CallRepository(context);
                                callRepository.sendRating(callClientId, CallRepository.TRANSCRIPTION_REQUESTED);
                                loadCallDetails();
                                bindNotesView();
                                AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                        R.string.firebase_transcribe, R.string.firebase_click);
                            } else {
                                // A zero-length recording or too few credits opens DialogActivity
                                // with the out-of-credits action instead.
                                Intent dialogIntent = new Intent(getContext(), DialogActivity.class);
                                dialogIntent.putExtra("action", "out_of_transcription_credits");
                                startActivity(dialogIntent);
                            }
                        }
                    });
                } else {
                    transcribeButton.setVisibility(View.GONE);
                }
            } else {
                transcriptionResultLayout.setVisibility(View.GONE);
                transcriptionCardView.setVisibility(View.GONE);
            }

            // Status 1 shows the in-progress label in italics. Status 2 shows the stored
            // transcription when one is found and resets the typeface that status 1 may have set
            // on an earlier bind.
            if (transcriptionStatus == 1) {
                transcriptionResultLayout.setVisibility(View.VISIBLE);
                transcriptionText.setText(R.string.transcribing);
                transcriptionText.setTypeface(null, Typeface.ITALIC);
            } else if (transcriptionStatus == 2) {
                TranscriptionSyncHandler transcriptionSyncHandler = new TranscriptionSyncHandler(context);
                String transcription = transcriptionSyncHandler.getTranscription(callId);
                if (transcription != null) {
                    transcriptionResultLayout.setVisibility(View.VISIBLE);
                    transcriptionText.setText(transcription);
                } else {
                    transcriptionResultLayout.setVisibility(View.GONE);
                }
                transcriptionText.setTypeface(null);
            }
        } else {
            recordingTranscriptionLayout.setVisibility(View.GONE);
            transcriptionResultLayout.setVisibility(View.GONE);
        }

        noteEntryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addNoteImage.callOnClick();
                }
                return false;
            }
        });

        final EditText noteEntry = noteEntryText;

        addNoteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String text = noteEntry.getText().toString();

                if (!text.trim().equals("")) {
                    AppUtils.logSelectContent(activity, R.id.noteEntryText, R.string.firebase_note_added,
                            R.string.firebase_add);
                    addNote(text);
                    noteEntry.setText("");
                    // Remove focus
                    noteEntry.clearFocus();
                    if (getContext() != null) {
                        InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (input != null) {
                            input.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                        }
                    }
                } else {
                    AppLogger.debug("Text entry was blank, not doing anything.");
                }
            }
        });

        // Notes for this call only; the all-notes counter further down covers every call with the
        // same number.
        NoteSyncHandler noteSyncHandler = new NoteSyncHandler(getContext());
        Cursor cursor = noteSyncHandler.queryCallNotes(callId);

        /*
         * Make sure any frequently used notes which are entered are not
         * displayed a second time
         */
        frequentNotes = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.frequently_used_notes)));

        AppLogger.debug("Notes found:" + cursor.getCount());

        StringBuilder sharedNotes = new StringBuilder();
        boolean customNotesExist = false;

        while (cursor.moveToNext()) {

            final String noteClientId = cursor.getString(cursor.getColumnIndex("client_id"));
            Long createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
            String note = cursor.getString(cursor.getColumnIndex("text"));

            // Checked before the note is removed from the list, so order matters. With frequent
            // notes A and B and two saved notes both A, the first A matches and is removed, the
            // second no longer matches and counts as custom.
            customNotesExist |= !frequentNotes.contains(note);

            // Every copy of this note is taken out of the suggestions so it is not offered again.
            removeFromFrequent(note);

            View noteView = LayoutInflater.from(getContext()).inflate(R.layout.user_note, notesLayout, false);
            TextView noteText = (TextView) noteView.findViewById(R.id.noteText);
            TextView noteDateTimeText = (TextView) noteView.findViewById(R.id.noteDateTimeText);
            ImageView deleteButton = (ImageView) noteView.findViewById(R.id.deleteButton);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteNote(noteClientId);
                }
            });

            noteText.setText(note);

            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            // The same date text is shown on the note and used as its prefix in the shared text.
            String createdText = df.format(createdAt) + " - " + tf.format(createdAt);

            noteDateTimeText.setText(createdText);

            // Each note adds a line of the form date and time, a colon, then the note text.
            sharedNotes.append(createdText);
            sharedNotes.append(": ");
            sharedNotes.append(note);
            sharedNotes.append("\n");

            notesLayout.addView(noteView);
        }

        cursor.close();
        noteSyncHandler.reset();

        // The share text is assembled at tap time from the current fields: contact, outcome,
        // duration and start time, tags if any, a map link built from a URL resource plus
        // "lat,lon", the transcription when status is 2, the notes collected above and a closing
        // line.
        thirdPartyShareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create and share notes text
                String shareArea = getResources().getText(R.string.call_with).toString() + ": "
                        + contactName + " " + contactNumber + "\n"
                        + getResources().getText(R.string.outcome).toString() + ": "
                        + AppUtils.getCallDirectionLabel(context, direction) + " "
                        + AppUtils.getCallStatusLabel(context, disposition, direction) + "\n"
                        + getResources().getText(R.string.duration).toString() + ": "
                        + AppUtils.formatDuration(duration) + "\n"
                        + getResources().getText(R.string.on).toString() + ": " + callTimeText + "\n";

                TagsSyncHandler tagsSyncHandler = new TagsSyncHandler(context);
                Cursor tagsCursor = tagsSyncHandler.getTagsForCall(callId);
                if (tagsCursor.getCount() > 0) {
                    StringBuilder tagsText = new StringBuilder();
                    while (tagsCursor.moveToNext()) {
                        // A separator goes before every tag except the first, giving "a, b, c".
                        if (tagsCursor.getPosition() > 0) {
                            tagsText.append(", ");
                        }
                        tagsText.append(tagsCursor.getString(tagsCursor.getColumnIndex("text")));
                    }
                    shareArea += getResources().getText(R.string.tag).toString() + ": " + tagsText.toString() + "\n";
                }

                shareArea += getResources().getText(R.string.location).toString() + ": "
                        + getResources().getText(R.string.google_maps_url).toString()
                        + String.valueOf(latitude) + "," + String.valueOf(longitude) + "\n";
                if (transcriptionStatus == 2) {
                    TranscriptionSyncHandler transcriptionSyncHandler = new TranscriptionSyncHandler(context);
                    shareArea += "\n" + getResources().getText(R.string.transcription).toString() + "\n" + transcriptionSyncHandler.getTranscription(callId) + "\n";
                }

                if (!sharedNotes.toString().equals("")) {
                    shareArea += "\n" + getResources().getText(R.string.notes).toString() + "\n" + sharedNotes.toString();
                }

                shareArea += "\n" + getResources().getText(R.string.powered_by_welnelor).toString();

                // A named recording with a positive duration offers the dialog that can attach
                // audio; otherwise the text is shared directly.
                if (recordingFile != null && !TextUtils.isEmpty(recordingFile.trim()) && recordingDurationSeconds > 0) {
                    DialogFragment shareDialogFragment = ShareDialogFragment.newInstance(shareArea, recordingFile);
                    if (getActivity() != null) {
                        shareDialogFragment.show(getActivity().getSupportFragmentManager(), ShareDialogFragment.class.getSimpleName());
                    }
                } else {
                    shareText(shareArea);
                }
            }
        });

        CallRepository callRepository = new CallRepository(getContext());
        // Counts notes across every call with this contact number; when there are none, the
        // counter and its icon are hidden and the layout gets no tap handler.
        Integer allCallNotesCount = callRepository.countNotesForNumber(contactNumber);

        if (allCallNotesCount > 0) {
            allUserNotesImage.setVisibility(View.VISIBLE);
            allUserNotesText.setVisibility(View.VISIBLE);
            allUserNotesText.setText(String.format(Locale.getDefault(), "%1d", allCallNotesCount));

            allUserNotesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotes();
                }
            });

        } else {
            allUserNotesImage.setVisibility(View.GONE);
            allUserNotesText.setVisibility(View.GONE);
        }

        // Suggestions appear only while some remain and every saved note on the call is one of
        // them; a single custom note hides the whole list.
        if (frequentNotes.size() > 0 && !customNotesExist) {

            AppLogger.debug("Remaining frequent notes count: " + frequentNotes.size());

            for (final String frequentNote : frequentNotes) {
                View noteView = LayoutInflater.from(getContext()).inflate(R.layout.user_note_frequent, frequentLayout, false);

                TextView noteText = (TextView) noteView.findViewById(R.id.noteText);

                noteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.logSelectContent(activity, R.id.noteEntryText,
                                R.string.firebase_frequent_note_added, R.string.firebase_add);
                        // addNote rebinds the pane, so the chosen suggestion disappears from the
                        // list.
                        addNote(frequentNote);
                    }
                });

                noteText.setText(frequentNote);
                frequentListLayout.addView(noteView);
            }

            frequentLayout.setVisibility(View.VISIBLE);
        } else {
            frequentLayout.setVisibility(View.GONE);
        }

        final ConstraintLayout allNotesLayout = allUserNotesLayout;
        final ScrollView notesScroll = notesScrollView;

        // Same scroll-to-end calculation as the sharing pane, based on the all-notes layout's
        // bottom edge.
        notesScrollView.post(new Runnable() {
            @Override
            public void run() {
                Integer scrollEnd = (notesScroll.getHeight() - allNotesLayout.getBottom()) * -1 + AppUtils.dpToPx(getContext(), 8);
                notesScroll.scrollTo(0, scrollEnd);
            }
        });

        AppLogger.logEnd();
    }

    /**
     * Queues the note for the call, then rebinds at once so it appears without waiting for
     * NotesObserver.
     */
    private void addNote(String note) {

        AppLogger.logStartDebug();
        AppLogger.debug("Adding note with text: " + note);

        NoteSyncHandler noteSyncHandler = new NoteSyncHandler(getContext());
        noteSyncHandler.sendAddCallNote(callClientId, note);

        bindNotesView();

        AppLogger.logEnd();
    }

    /**
     * A positive groupId sends a group comment; otherwise the comment is tied to the connector
     * type. The pane is then rebuilt.
     */
    private void addComment(String comment) {

        AppLogger.logStartDebug();
        AppLogger.debug("Adding comment with text: " + comment);

        AppUtils.logSelectContent(activity, R.id.commentEntryText, R.string.firebase_comment_added,
                R.string.firebase_add);

        NoteSyncHandler noteSyncHandler = new NoteSyncHandler(getContext());

        if (groupId > 0) {
            noteSyncHandler.sendAddGroupNote(callClientId, groupId, comment);
        } else {
            noteSyncHandler.sendAddConnectorNote(callClientId, connectorType, comment);
        }

        bindShareView();

        AppLogger.logEnd();
    }

    /**
     * Removes every entry equal to the note, not just the first, using the iterator so removal
     * during the loop is allowed.
     */
    private void removeFromFrequent(String note) {

        AppLogger.logStartDebug();

        final Iterator<String> it = frequentNotes.iterator();

        while (it.hasNext()) {
            String text = it.next();
            if (text.equals(note)) {
                AppLogger.debug("Found a match, removing from list: " + text);
                it.remove();
            }
        }

        AppLogger.logEnd();

    }

    /**
     * Must be called before the fragment creates its view.
     */
    public void setCallClientId(String callClientId) {
        this.callClientId = callClientId;
    }

    /**
     * Must be called before the fragment creates its view; the value chooses which pane is built.
     */
    public void setLayoutId(Integer layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * The connector type is passed along with the call's client id when queuing the delete; the
     * pane is rebuilt right after.
     */
    private void deleteNote(String noteClientId) {

        AppLogger.debug("Deleting note with client_id: " + noteClientId);

        NoteSyncHandler noteSyncHandler = new NoteSyncHandler(getContext());

        noteSyncHandler.sendDeleteCallNote(noteClientId, callClientId
                ,connectorType);

        bindNotesView();

        AppLogger.logEnd();
    }

    /**
     * Comments are deleted through the same note delete call as personal notes, then the sharing
     * pane is rebuilt.
     */
    private void deleteComment(String commentClientId) {

        AppLogger.debug("Deleting comment with client_id: " + commentClientId);

        NoteSyncHandler noteSyncHandler = new NoteSyncHandler(getContext());
        noteSyncHandler.sendDeleteCallNote(commentClientId, callClientId, connectorType);

        bindShareView();

        AppLogger.logEnd();
    }

    /**
     * Reloads the call fields on every notes change, but only the sharing pane is rebuilt here;
     * the notes pane relies on the rebinds that addNote and deleteNote do themselves.
     */
    private class NotesObserver extends ContentObserver {

        NotesObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards the one-argument form so both the old and new callback signatures take the
            // same path.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            AppLogger.error("Notes change");

            loadCallDetails();

            if (layoutId == R.layout.activity_call_details_share) {
                bindShareView();
            }
        }
    }

    /**
     * Rebuilds the notes pane when transcriptions change, at most once per 1000 ms, and only while
     * the fragment is attached and has a context.
     */
    public class TranscriptionsObserver extends ContentObserver {

        TranscriptionsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            AppLogger.verbose("TranscriptionsObserver() onChange Triggered");

            // With the last refresh at time t, a notification at t+400 ms is skipped and one at
            // t+1200 ms is processed; the timestamp is static, so refreshes in another instance
            // also count.
            if(lastTranscriptionUpdate + 1000 > System.currentTimeMillis()) {
                AppLogger.verbose("TranscriptionsObserver() Transcriptions update just happened, skipping");
                return;
            }

            AppLogger.verbose("TranscriptionsObserver() Refreshing transcriptions as enough time has elapsed");

            if(getActivity() == null) {
                AppLogger.debug("Could not get activity");
                return;
            }

            if(context == null) {
                return;
            }

            loadCallDetails();
            // Stamped before bindNotesView, so notifications caused during the rebind fall inside
            // the skip window.
            lastTranscriptionUpdate = System.currentTimeMillis();

            bindNotesView();
        }
    }

    /**
     * Reloads the call fields on every connector change. In the sharing pane, a call without a
     * connector is fully rebuilt, while a call with one only has its label set to shared-with.
     */
    private class ConnectorsObserver extends ContentObserver {

        ConnectorsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            loadCallDetails();

            if (layoutId == R.layout.activity_call_details_share) {
                if (connectorType == null) {
                    bindShareView();
                } else {
                    // Looked up on the host activity rather than rootView.
                    TextView shareReason = (TextView) activity.findViewById(R.id.sharedWithTextView);
                    shareReason.setText(R.string.shared_with);
                }
            }
        }
    }

    /**
     * Polls playback every 100 ms on the Timer's own background thread, so every view change is
     * posted through runOnUiThread. playbackTimer is static and shared by all instances. Each call
     * replaces this fragment's task, which otherwise stops on completion, on an exception or when
     * the fragment is destroyed.
     */
    private void startPlaybackTimer(final SeekBar seekBar, final ImageButton playButton,
                                    final TextView timeText) {

        // Cancelling the old task first keeps a single polling task per fragment when play is
        // pressed again.
        if (playbackTask != null) {
            playbackTask.cancel();
        }
        // Fixed-rate scheduling with no initial delay and a 100 ms period, so the seek bar moves
        // about ten times a second.
        playbackTimer.scheduleAtFixedRate(playbackTask = new TimerTask() {

            @Override
            public void run() {
                try {
                    // While the fragment thinks audio is playing, each tick pushes the service
                    // position to the UI and then checks whether playback stopped by itself.
                    if (playing) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_icon));
                                    seekBar.setProgress(audioService.getPosition());
                                    timeText.setText(AppUtils.formatDuration(seekBar.getProgress() / 1000));
                                } catch (IllegalStateException e) {
                                    AppLogger.debug("Exception thrown trying to update UI, but the activity has ended, so its fine");
                                } catch (Exception e) {
                                    AppLogger.debug("Fatal error, likely lost audio focus");
                                }

                            }
                        });

                        // A stop with completion resets the bar and label to zero and ends the
                        // task. A stop without completion is an external pause, which only flips
                        // the button and the flag and keeps polling.
                        if (audioService.isPlaying() == false) {
                            if (audioService.isCompleted()) {
                                AppLogger.debug("Playback has completed, cancelling timer and cleaning up");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            seekBar.setProgress(0);
                                            timeText.setText(AppUtils.formatDuration(0));
                                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_icon));
                                        } catch (IllegalStateException e) {
                                            AppLogger.debug("Exception thrown trying to update UI, but the activity has ended, so its fine");
                                        }
                                    }
                                });
                                AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                        R.string.firebase_audio_player_complete, R.string.firebase_view);
                                playing = false;
                                cancel();
                            } else {
                                AppLogger.debug("Playback has been paused");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_icon));
                                        } catch (IllegalStateException e) {
                                            AppLogger.debug("Exception thrown trying to update UI, but the activity has ended, so its fine");
                                        }
                                    }
                                });
                                playing = false;
                            }
                        }
                    } else {
                        // While the fragment thinks audio is paused, each tick still syncs from
                        // the service: completion resets and ends the task, while playing or
                        // paused state updates the button and flag.
                        if (audioService.isCompleted()) {
                            AppLogger.debug("Playback has completed, cancelling timer and cleaning up");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        seekBar.setProgress(0);
                                        timeText.setText(AppUtils.formatDuration(0));
                                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_icon));
                                    } catch (IllegalStateException e) {
                                        AppLogger.debug("Exception thrown trying to update UI, but the activity has ended, so its fine");
                                    }
                                }
                            });
                            playing = false;
                            cancel();
                        } else if (audioService.isPlaying()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Change button image to pause button
                                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_icon));
                                    } catch (IllegalStateException e) {
                                        AppLogger.debug("Exception thrown trying to update UI, but the activity has ended, so its fine");
                                    }
                                }
                            });
                            playing = true;
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Change button image to play button
                                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_icon));
                                    } catch (IllegalStateException e) {
                                        AppLogger.debug("Exception thrown trying to update UI, but the activity has ended, so its fine");
                                    }
                                }
                            });
                            playing = false;
                        }
                    }
                } catch (Exception e) {
                    AppLogger.warn("Exception thrown, canceling timer: " + e.getMessage());
                    cancel();
                }
            }
        }, 0, 100);
    }

    private void startAudioService(String contentUrl) {

        AppLogger.logStartDebug();

        // Start the playback service
        Intent playIntent = new Intent(context, AudioPlayerService.class);
        playIntent.putExtra("media", contentUrl);

        try {
            context.startService(playIntent);
            if (!serviceBound) {
                context.bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (java.lang.IllegalStateException e) {
            AppLogger.warn("IllegalStateException thrown trying to initialise the audio player service: " + e.getMessage());
        }

        AppLogger.logEnd();
    }

    /**
     * Opens the full map for this call, keyed by its client id.
     */
    private void openMap() {
        AppLogger.logStartDebug();

        Intent intent = new Intent(getContext(), MapActivity.class);
        intent.putExtra("call_client_id", callClientId);

        startActivity(intent);
        AppLogger.logEnd();
    }

    /**
     * Started through the activity so the result, with request code 3, is delivered to the host
     * activity rather than to this fragment.
     */
    private void openNotes() {

        AppLogger.logStartDebug();

        Intent intent = new Intent(getContext(), ContactNotesActivity.class);
        intent.putExtra("call_client_id", callClientId);

        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, 3);
        }

        AppLogger.logEnd();
    }

    /**
     * Like openNotes, but opens the comments screen with request code 5.
     */
    private void openComments() {

        AppLogger.logStartDebug();

        Intent intent = new Intent(getContext(), ContactCommentsActivity.class);
        intent.putExtra("call_client_id", callClientId);

        if(getActivity() != null) {
            getActivity().startActivityForResult(intent, 5);
        }

        AppLogger.logEnd();
    }

    /**
     * Opens the share screen through the host activity with request code 4.
     */
    private void openShare() {

        AppLogger.logStartDebug();

        Intent intent = new Intent(getContext(), ShareActivity.class);
        intent.putExtra("call_client_id", callClientId);

        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, 4);
        }

        AppLogger.logEnd();
    }

    /**
     * The group's local id is translated to its client id, which EditGroupActivity expects;
     * request code 6.
     */
    private void openEditGroup(Long groupId) {

        AppLogger.logStartDebug();

        GroupRepository groupTransactionHandler = new GroupRepository(getContext());
        String groupClientId = groupTransactionHandler.getGroupClientIdById(groupId);

        Intent intent = new Intent(getContext(), EditGroupActivity.class);
        intent.putExtra("group_client_id", groupClientId);

        if(getActivity() != null) {
            getActivity().startActivityForResult(intent, 6);
        }

        AppLogger.logEnd();
    }

    /**
     * Asks for confirmation before clearRecording deletes the file; the cancel button only records
     * the choice.
     */
    private void confirmDeleteRecording() {

        AppLogger.logStartDebug();

        if (getActivity() == null) {
            AppLogger.logEnd();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_recording_warning_title);
        builder.setMessage(R.string.delete_recording_warning_body);
        builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLogger.debug("Delete button pressed");
                        clearRecording();
                        AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                                R.string.firebase_delete_recording_delete, R.string.firebase_click);
                    }

                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogger.debug("Cancel button pressed");
                AppUtils.logSelectContent(activity, R.id.playStopButtonImageButton,
                        R.string.firebase_delete_recording_cancel, R.string.firebase_click);
            }
        });
        builder.create();
        builder.show();

        AppLogger.logEnd();
    }

    /**
     * Repeats the resolution check done when the menu is built, and shows a toast if no app can
     * open the directory.
     */
    private void openRecordingFolder() {
        AppLogger.logStartDebug();

        Uri fileUri = Uri.parse(AppUtils.getRecordingDirectory(context));
        Intent serviceIntent = new Intent(Intent.ACTION_VIEW);
        serviceIntent.setDataAndType(fileUri, "resource/folder");

        if (serviceIntent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
            AppLogger.debug("Starting file management utility");
            startActivity(serviceIntent);
        }  else {
            Toast.makeText(context, "No application found to open folder", Toast.LENGTH_LONG).show();
            AppLogger.warn("No file management utility is installed");
        }

        AppLogger.logEnd();
    }

    /**
     * Deletes the recording through CallRepository, then reloads and rebinds so the player
     * disappears. With no stored file name the delete is skipped, but the pane is still rebuilt.
     */
    private void clearRecording() {

        AppLogger.logStartDebug();

        CallRepository callRepository = new CallRepository(context);

        if (recordingFile != null) {
            callRepository.deleteRecording(callClientId, recordingFile);
        } else {
            AppLogger.warn("Recording file name is null");
        }

        loadCallDetails();
        bindNotesView();

        AppLogger.logEnd();
    }

    /**
     * Builds the connector entry for the quick-share list from AppUtils.getTrialStatus. Values 0,
     * 3 and 6 show a lock icon and open the trial, upgrade or suspended screen. Values 1 and 2
     * show the days left, and 4 and 5 show the active label. Values 1 and 4 open the OAuth screen,
     * while 2 and 5 link this call to the connector directly. Any other value leaves the inflated
     * item with no click handler.
     */
    private ConstraintLayout createZohoShareItem(LinearLayout topGroupsLayout){

        View quickShareItem = LayoutInflater.from(getContext()).inflate(R.layout.quick_share_item, topGroupsLayout, false);

        ConstraintLayout topGroupItemLayout = (ConstraintLayout) quickShareItem.findViewById(R.id.topGroupItemLayout);
        ImageView groupIcon = (ImageView) quickShareItem.findViewById(R.id.groupIcon);
        TextView groupNameText = (TextView) quickShareItem.findViewById(R.id.groupNameText);
        TextView zohoTrialText = (TextView) quickShareItem.findViewById(R.id.connectorTrialTextView);
        ImageView connectorTrialIcon = (ImageView) quickShareItem.findViewById(R.id.connectorTrialIcon);
        final Resources resources = getResources();
        final String connectorName = "zoho";
        new ConnectorDisconnectTask(activity);

        switch (AppUtils.getTrialStatus(context, connectorName)) {
            case 0:
                groupIcon.setImageResource((R.drawable.connect_zoho));
                groupNameText.setText(resources.getString(R.string.zoho));
                connectorTrialIcon.setImageDrawable(resources.getDrawable(R.drawable.lock_icon));
                connectorTrialIcon.setVisibility(View.VISIBLE);
                topGroupItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoAccessTrialActivity.class);
                        intent.putExtra("call_client_id", callClientId);
                        startActivity(intent);
                    }
                });
                break;
            case 1:
                groupIcon.setImageResource((R.drawable.connect_zoho));
                groupNameText.setText(resources.getString(R.string.zoho));

                Integer days = AppUtils.getDaysUntilExpiration(context, connectorName);
                // The x_day_trial resource is used as a format string with the remaining day count
                // as its argument.
                zohoTrialText.setText(String.format(resources.getString(R.string.x_day_trial), days));
                zohoTrialText.setVisibility(View.VISIBLE);

                topGroupItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoOAuth2Activity.class);
                        intent.putExtra("call_client_id", callClientId);
                        startActivity(intent);
                    }
                });
                break;
            case 2:
                groupIcon.setImageResource((R.drawable.connect_zoho));
                groupNameText.setText(resources.getString(R.string.zoho));

                Integer daysAvailable = AppUtils.getDaysUntilExpiration(context, connectorName);
                zohoTrialText.setText(String.format(resources.getString(R.string.x_day_trial), daysAvailable));

                zohoTrialText.setVisibility(View.VISIBLE);

                topGroupItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linkZohoConnector();
                    }
                });
                break;
            case 3:
                groupIcon.setImageResource((R.drawable.connect_zoho));
                groupNameText.setText(resources.getString(R.string.zoho));
                connectorTrialIcon.setImageDrawable(resources.getDrawable(R.drawable.lock_icon));
                connectorTrialIcon.setVisibility(View.VISIBLE);

                topGroupItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoAccessUpgradeActivity.class);
                        intent.putExtra("call_client_id", callClientId);
                        startActivity(intent);
                    }
                });
                break;
            case 4:
                groupIcon.setImageResource((R.drawable.connect_zoho));
                groupNameText.setText(resources.getString(R.string.zoho));
                zohoTrialText.setText(resources.getString(R.string.active));
                zohoTrialText.setVisibility(View.VISIBLE);

                topGroupItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoOAuth2Activity.class);
                        intent.putExtra("call_client_id", callClientId);
                        startActivity(intent);
                    }
                });
                break;
            case 5:
                groupIcon.setImageResource((R.drawable.connect_zoho));
                groupNameText.setText(resources.getString(R.string.zoho));
                zohoTrialText.setText(resources.getString(R.string.active));
                zohoTrialText.setVisibility(View.VISIBLE);

                topGroupItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linkZohoConnector();
                    }
                });
                break;
            case 6:
                groupIcon.setImageResource((R.drawable.connect_zoho));
                groupNameText.setText(resources.getString(R.string.zoho));
                connectorTrialIcon.setImageDrawable(resources.getDrawable(R.drawable.lock_icon));
                connectorTrialIcon.setVisibility(View.VISIBLE);
                topGroupItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ZohoAccessSuspendedActivity.class);
                        intent.putExtra("call_client_id", callClientId);
                        startActivity(intent);
                    }
                });
                break;
        }

        return topGroupItemLayout;
    }

    /**
     * Attaches this call to the connector, then reloads and rebinds so the pane can switch into
     * shared mode once the stored connector type is set.
     */
    private void linkZohoConnector() {

        AppLogger.logStartDebug();

        CallConnectorHandler callConnectorHandler = new CallConnectorHandler(getContext());
        callConnectorHandler.setCallConnector(callClientId);

        loadCallDetails();
        bindShareView();

        AppLogger.logEnd();
    }

    /**
     * Queues the group assignment with both the group's client id and its display name, then
     * reloads and rebinds the sharing pane.
     */
    private void updateGroup(String clientId, String name) {

        AppLogger.logStartDebug();

        GroupRepository groupTransactionHandler = new GroupRepository(getContext());
        groupTransactionHandler.sendSetCallGroup(callClientId, clientId, name);

        loadCallDetails();
        bindShareView();

        AppLogger.logEnd();
    }

    /**
     * A positive groupId removes the group share; otherwise the connector is removed. Either way
     * the fields are reloaded and the pane rebuilt.
     */
    private void unshareCall() {

        AppLogger.logStartDebug();

        AppLogger.debug("Group ID: " + groupId + " Connector: " + connectorType);

        if (groupId > 0) {
            GroupRepository groupTransactionHandler = new GroupRepository(getContext());
            groupTransactionHandler.sendRemoveCallGroup(callClientId);
        } else {
            CallConnectorHandler callConnectorHandler = new CallConnectorHandler(getContext());
            callConnectorHandler.removeConnector(callClientId);
        }

        loadCallDetails();
        bindShareView();

        AppLogger.logEnd();
    }

    /**
     * Dialog offering to share the text alone, or the text with the recording as WAV. Arguments
     * travel in the Bundle so they survive re-creation, and newInstance and onCreate() must use the same
     * keys.
     */
    public static class ShareDialogFragment extends DialogFragment {

        /**
         * Both values are restored from the arguments bundle in onCreate, not set directly by
         * newInstance.
         */
        private String shareText;
        private String recordingFileName;
        /**
         * Held so cancelConversion can stop a running conversion from the cancel button or
         * onDestroy.
         */
        private ConvertAudioTask convertTask;

        /**
         * A static class with only a WeakReference to the dialog, so a conversion that outlives
         * the dialog does not keep it alive; onPostExecute simply does nothing if the fragment is
         * gone.
         */
        private static class ConvertAudioTask extends AsyncTask<String, Void, String> {

            private WeakReference<ShareDialogFragment> fragmentRef;

            private ConvertAudioTask(ShareDialogFragment fragment) {
                fragmentRef = new WeakReference<>(fragment);
            }

            @Override
            protected String doInBackground(String... params) {
                String resultPath = null;
                if (params != null && params.length > 0) {
                    String opusFilePath = params[0];
                    if (opusFilePath != null && !opusFilePath.trim().isEmpty()) {
                        // Every ".opus" in the path is replaced, so a path ending in rec.opus
                        // gives rec.wav. A path without ".opus" is unchanged, already exists as
                        // the source file, and falls through to the returned input path.
                        String wavFilePath = opusFilePath.replace(".opus", ".wav");
                        try {
                            File wavFile = new File(wavFilePath);
                            // Converts only when no WAV exists yet. The empty file is created
                            // first so its read and write permissions can be checked. The WAV path
                            // is returned even when decoding was skipped because the Opus file
                            // failed to open.
                            if (!wavFile.exists()) {
                                wavFile.createNewFile();
                                OpusTool opusTool = new OpusTool();
                                if (opusTool.openOpusFile(opusFilePath) > 0 && wavFile.canRead() && wavFile.canWrite()) {
                                    opusTool.decode(opusFilePath, wavFilePath, null);
                                }
                                opusTool.closeOpusFile();
                                return wavFilePath;
                            }
                        } catch (Exception e) {
                            AppLogger.error("Throwing exception on convert audio file.");
                        }
                    }
                    // Fall back to the path that was passed in
                    resultPath = opusFilePath;
                }
                return resultPath;
            }

            @Override
            protected void onPostExecute(String wavFilePath) {
                // Dismisses the progress dialog, then shares the result through the app's
                // FileProvider authority so the receiving app gets a content URI rather than a
                // file path.
                if (fragmentRef != null) {
                    ShareDialogFragment fragment = fragmentRef.get();
                    if (fragment != null && !fragment.isDetached()) {
                        fragment.dismiss();
                        if (wavFilePath != null && !TextUtils.isEmpty(wavFilePath.trim())) {
                            File wavFile = new File(wavFilePath);
                            if (wavFile.exists()) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, fragment.shareText);
                                shareIntent.setType("audio/wav");
                                Uri fileUri = FileProvider.getUriForFile(fragment.getActivity(), "com.welnelor.providers.FileProvider", wavFile);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                fragment.startActivity(Intent.createChooser(shareIntent, fragment.getResources().getText(R.string.share)));
                            }
                        }
                    }
                }
            }

            /**
             * AsyncTask passes doInBackground's result here instead of to onPostExecute when
             * cancelled; the partial WAV is deleted so the next attempt converts again instead of
             * sharing a truncated file.
             */
            @Override
            protected void onCancelled(String wavFilePath) {
                if (wavFilePath != null && !TextUtils.isEmpty(wavFilePath.trim())) {
                    File wavFile = new File(wavFilePath);
                    if (wavFile.exists()) {
                        try {
                            wavFile.delete();
                        } catch (Exception e) {
                            AppLogger.error("Throwing exception on delete convert audio file.");
                        }
                    }
                }
            }
        }

        /**
         * Only a running task is cancelled, with interruption allowed; a finished task is left
         * alone and its reference kept.
         */
        private void cancelConversion() {
            if (convertTask != null && convertTask.getStatus() == AsyncTask.Status.RUNNING) {
                convertTask.cancel(true);
                convertTask = null;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            cancelConversion();
        }

        /**
         * The dialog offers two buttons inside its custom view: one shares the text alone, the
         * other shares text plus the WAV recording. An existing WAV is shared at once; otherwise
         * the dialog switches to a progress state and ConvertAudioTask converts the file first.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle(getString(R.string.share_call));
            // Inflated with no parent because the AlertDialog supplies the container when setView
            // is applied.
            View dialogView = inflater.inflate(R.layout.dialog_share_call_details, null);
            builder.setView(dialogView);
            ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
            TextView textView = (TextView) dialogView.findViewById(R.id.textView);
            Button buttonInfo = (Button) dialogView.findViewById(R.id.button_information);
            Button buttonRec = (Button) dialogView.findViewById(R.id.button_recording_file);
            buttonInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDialogFragment.this.dismiss();

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
                }
            });
            buttonRec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recordingFileName != null && !TextUtils.isEmpty(recordingFileName.trim())) {

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        shareIntent.setType("audio/wav");

                        String recFolderPath = AppUtils.getRecordingDirectory(getActivity());
                        String opusFilePath = recFolderPath + "/" + recordingFileName;
                        String wavFilePath = recFolderPath + "/" + recordingFileName.replace(".opus", ".wav");

                        File wavFile = new File(wavFilePath);
                        // A WAV left from an earlier conversion is reused instead of decoding
                        // again.
                        if (wavFile.exists()) {
                            ShareDialogFragment.this.dismiss();
                            Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.welnelor.providers.FileProvider", wavFile);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
                        } else {
                            // The title is removed and both buttons hidden while the progress bar
                            // and message show, so the user cannot start a second conversion.
                            ShareDialogFragment.this.getDialog().setTitle(null);
                            progressBar.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);
                            buttonInfo.setVisibility(View.GONE);
                            buttonRec.setVisibility(View.GONE);
                            convertTask = new ConvertAudioTask(ShareDialogFragment.this);
                            convertTask.execute(opusFilePath);
                        }
                    } else {
                        // A blank or null recording name just closes the dialog without sharing.
                        ShareDialogFragment.this.dismiss();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Stops a running conversion, whose onCancelled removes the partial WAV,
                    // before closing.
                    cancelConversion();
                    dialog.dismiss();
                }
            });
            // Back press and outside taps are disabled, so the cancel button is the only way to
            // leave during conversion.
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Reads back the arguments newInstance stored; both stay null if the fragment was created
         * without arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                shareText = args.getString("text_tag");
                recordingFileName = args.getString("recording_file_tag");
            }
        }

        /**
         * Puts the share text and recording file name into the arguments bundle under the keys
         * onCreate reads.
         */
        public static ShareDialogFragment newInstance(String text, String recordingFileName) {
            ShareDialogFragment fragment = new ShareDialogFragment();
            Bundle args = new Bundle();
            args.putString("text_tag", text);
            args.putString("recording_file_tag", recordingFileName);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Sends the text through the system chooser as text/plain; used when there is no recording to
     * offer.
     */
    protected void shareText(String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
    }
}
