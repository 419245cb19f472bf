package com.welnelor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.sync.transaction.TransactionRecord;
import com.welnelor.ui.CallDetailsActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A call rated on the details tab's star bar, queued as "rateCall" and sent by the sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatingJobTest {
  Application app;

  @Before
  public void setUp() throws Exception {
    app = CallJobSupport.reset();
  }

  static void tap(SimpleRatingBar bar, float x) {
    long now = SystemClock.uptimeMillis();
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
  }

  @Test
  public void ratedOnTheDetailsTabAndSent() throws Exception {
    String email = CallJobSupport.signIn("rate");
    String callId = CallJobSupport.addCall("+441632960003", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60000, 30);
    CallJobSupport.sync();

    CallDetailsActivity details = CallJobSupport.openFromCallList(callId);
    details.findViewById(R.id.detailsTabLabel).performClick();
    CallJobSupport.idle();
    SimpleRatingBar bar = details.findViewById(R.id.callRatingBar);
    TextView label = details.findViewById(R.id.callRatingTextView);
    assertEquals(app.getString(R.string.unrated), label.getText().toString());
    tap(bar, bar.getWidth() * 3.5f / 5);

    assertEquals(app.getString(R.string.very_good), label.getText().toString());
    Cursor call = new CallRepository(app).findCallByClientId(callId);
    assertEquals(4, call.getInt(call.getColumnIndex("rating")));
    call.close();
    List<TransactionRecord> outbox = TransactionLogHelper.getInstance(app).getPendingTransactions();
    TransactionRecord rate = outbox.get(outbox.size() - 1);
    assertEquals("rateCall", rate.action);
    assertEquals(callId, rate.callId);

    CallJobSupport.sync();
    assertEquals(0, TransactionLogHelper.getInstance(app).getPendingTransactions().size());
    @SuppressWarnings("unchecked")
    Map<String, Object> onServer = (Map<String, Object>) CallJobSupport.server().documents(email).get("calls").get(0);
    assertEquals(4, onServer.get("rating"));
  }
}
