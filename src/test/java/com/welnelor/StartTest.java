package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.welnelor.ui.MainActivity;
import com.welnelor.ui.welcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README's start command runs it: the stand-in server and the app as Android starts it
 * (MainApplication, then the launcher activity), leaving a screenshot of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  /** Draws the activity's window into target/screenshots/NAME.png. */
  public static void screenshot(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(bitmap));
    File file = new File("target/screenshots/" + name + ".png");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void signedOutStartShowsTheWelcomeScreen() throws Exception {
    TestBackend.get();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    Intent next = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(welcomeActivity.class.getName(), next.getComponent().getClassName());

    welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class, next).setup().get();
    screenshot(welcome, "start");
  }
}
