package com.welnelor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.welnelor.StartTest;
import com.welnelor.TestBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Every activity in the manifest opens, signed in, with its layout and the views it looks up; each leaves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EveryScreenTest {

  @Test
  public void everyActivityOpens() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    TestBackend.signIn(context, "screens@example.test");
    ActivityInfo[] activities = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
    List<String> failures = new ArrayList<>();
    for (ActivityInfo info : activities) {
      Intent intent = new Intent().setClassName(context, info.name);
      // The two screens that are only ever started with these extras
      if (info.name.endsWith(".DialogActivity")) {
        intent.putExtra("action", "transcription_promotion");
      } else if (info.name.endsWith(".GroupDetailsActivity")) {
        intent.putExtra("group_client_id", "group-1").putExtra("group_name", "Sales");
      }
      try {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.findViewById(android.R.id.content) == null) {
          failures.add(info.name + ": no content");
        }
        StartTest.screenshot(activity, type.getSimpleName());
      } catch (Throwable e) {
        failures.add(info.name + ": " + e);
      }
    }
    assertEquals(String.join("\n", failures), 0, failures.size());
  }
}
