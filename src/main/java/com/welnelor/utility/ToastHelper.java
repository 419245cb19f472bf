/*
 * Shows a long toast near the bottom of the screen, using a view from the caller whose action_text
 * TextView receives the message. The single static toast field is shared by both showToast
 * overloads and cancelToast, so a new toast always replaces the one before it.
 */
package com.welnelor.utility;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welnelor.R;

/* Shows a custom toast view, cancelling the previous toast first so that toasts do not queue up
  */

public class ToastHelper {

  private static Toast toast;
  private static ToastHelper instance = null;
  private static TextView messageView;

  private ToastHelper(){ }

  public static ToastHelper getInstance() {
    if(instance == null) {
      instance = new ToastHelper();
    }
    return instance;
  }

  public static void showToast(Context context, View view, int resId) {

    if(toast != null) toast.cancel();

    toast = new Toast(context.getApplicationContext());

    // Places the toast 32 pixels up from the bottom edge.
    toast.setGravity(Gravity.BOTTOM, 0, 32);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(view);

    // The view must contain an action_text TextView; without one, findViewById returns null and
    // setText throws.
    messageView = (TextView)view.findViewById(R.id.action_text);
    messageView.setText(resId);

    toast.show();
  }

  public static void cancelToast() {

    if(toast != null) toast.cancel();
  }

  public static void showToast(Context context, View view, String message) {

    if(toast != null) toast.cancel();

    toast = new Toast(context.getApplicationContext());

    toast.setGravity(Gravity.BOTTOM, 0, 32);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(view);

    messageView = (TextView)view.findViewById(R.id.action_text);
    messageView.setText(message);

    toast.show();
  }
}
