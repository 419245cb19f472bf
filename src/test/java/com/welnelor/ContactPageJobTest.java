package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.callflags.NoteSyncHandler;
import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.ContactActivity;
import com.welnelor.ui.MainActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A contact's page opened from the contact list: details, initials, tags, note and comment counts,
 * call / text / e-mail, and the call history a page of 20 at a time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactPageJobTest {
  static final String NUMBER = "+441632960010";
  Application app;

  @Before
  public void setUp() throws Exception {
    app = CallJobSupport.reset();
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
    CallJobSupport.signIn("contact");
  }

  static void confirm() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    CallJobSupport.idle();
  }

  @Test
  public void contactPageFromTheContactList() throws Exception {
    DeviceContacts contacts = DeviceContacts.install();
    contacts.add("Grace Hopper", NUMBER, "grace@example.com", "1 Navy Way");
    long now = System.currentTimeMillis();
    String last = null;
    for (int i = 25; i > 0; i--) last = CallJobSupport.addCall(NUMBER, CallLog.Calls.INCOMING_TYPE, now - i * 3600000L, 30);
    Cursor call = new CallRepository(app).findCallByClientId(last);
    long callRow = call.getLong(call.getColumnIndex("_id"));
    call.close();
    TagsSyncHandler tags = new TagsSyncHandler(app);
    tags.addTag("vip", "gold1", callRow);
    tags.syncCallTags(callRow, last);
    new NoteSyncHandler(app).sendAddCallNote(last, "Call back on Monday");
    GroupRepository groups = new GroupRepository(app);
    String group = groups.createGroupAndAssign(last, "Navy", Collections.singletonMap("navy@example.com", "Navy"));
    new NoteSyncHandler(app).sendAddGroupNote(last, groups.getGroupId(group), "Shared remark");

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.peopleMenuClick(null);
    CallJobSupport.waitFor(() -> main.findViewById(R.id.people_contacts_list) != null
        && ((ListView) main.findViewById(R.id.people_contacts_list)).getAdapter() != null);
    ListView list = main.findViewById(R.id.people_contacts_list);
    assertEquals(1, list.getAdapter().getCount());
    while (shadowOf(main).getNextStartedActivity() != null) { }
    list.getAdapter().getView(0, null, list).performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    ContactActivity page = Robolectric.buildActivity(ContactActivity.class, open).setup().get();

    StartTest.screenshot(page, "contact-page");
    assertEquals("Grace", ((TextView) page.findViewById(R.id.contactFirstName)).getText().toString());
    assertEquals("GH", ((TextView) page.findViewById(R.id.contactInitials)).getText().toString());
    assertEquals(NUMBER, ((TextView) page.findViewById(R.id.numberEntry)).getText().toString());
    assertEquals("grace@example.com", ((TextView) page.findViewById(R.id.emailEntry)).getText().toString());
    LinearLayout tagList = page.findViewById(R.id.tagListLayout);
    assertEquals("vip", ((TextView) tagList.getChildAt(0).findViewById(R.id.tagText)).getText().toString());
    assertEquals("1", ((TextView) page.findViewById(R.id.allUserNotesText)).getText().toString());
    assertEquals("1", ((TextView) page.findViewById(R.id.allUserCommentsText)).getText().toString());

    LinearLayout history = page.findViewById(R.id.contact_call_list);
    assertEquals(20, history.getChildCount());
    View more = page.findViewById(R.id.showMoreCallsButton);
    more.performClick();
    assertEquals(25, history.getChildCount());
    assertEquals(View.GONE, more.getVisibility());

    page.findViewById(R.id.callTabLayout).performClick();
    confirm();
    Intent dial = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, dial.getAction());
    assertEquals(Uri.parse("tel:" + NUMBER), dial.getData());
    page.findViewById(R.id.textTabLayout).performClick();
    confirm();
    assertEquals("sms", shadowOf(page).getNextStartedActivity().getData().getScheme());
    page.findViewById(R.id.emailTabLayout).performClick();
    confirm();
    Intent mail = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:grace@example.com", mail.getData().toString());

    // A contact with a photo shows it rather than initials.
    long ada = contacts.add("Ada Lovelace", "+441632960011", null, null);
    contacts.addPhoto(ada);
    page = Robolectric.buildActivity(ContactActivity.class, new Intent(app, ContactActivity.class).putExtra("contact_id", "" + ada)).setup().get();
    assertEquals(View.VISIBLE, page.findViewById(R.id.contactPhotoLayout).getVisibility());
    assertEquals(View.GONE, page.findViewById(R.id.contactInitials).getVisibility());
  }
}
