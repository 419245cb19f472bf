package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The boot receiver, reached by the BOOT_COMPLETED broadcast Android sends after start-up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootReceiverJobTest {

  @Test
  public void theBootBroadcastIsLogged() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowLog.clear();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    StringBuilder log = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WELNELOR")) log.append(item.msg).append('\n');
    assertTrue(log.toString(), log.toString().contains("On Boot Completed Received\ngetAction=android.intent.action.BOOT_COMPLETED\n"));
    assertEquals(OnBootCompleted.class.getName(),
        app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
  }
}
