package com.welnelor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.MainActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class GroupMenuAdapter extends CursorAdapter {
    /**
     * Tint colors applied by row position, repeating in this order.
     */
    private Integer[] colors = {R.color.welnelor_picton_blue, R.color.welnelor_green, R.color.welnelor_yellow, R.color.welnelor_purple};

    public GroupMenuAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        final String groupClientId = cursor.getString(cursor.getColumnIndex("client_id"));
        final String groupName = cursor.getString(cursor.getColumnIndex("name"));

        TextView initialsView = (TextView) view.findViewById(R.id.contactInitials);
        TextView nameView = (TextView) view.findViewById(R.id.menu_items_text);

        if (initialsView != null && nameView != null) {
            nameView.setText(groupName);

            // Set up the drawable and tint it with a color picked by the row position
            String initialLetters = AppUtils.getInitials(groupName);
            initialsView.setText(initialLetters);

            int viewIx = cursor.getPosition();
            Drawable drawable = initialsView.getBackground();
            // Position modulo the palette size; for example, position 5 gives index 1, the second
            // color.
            int intColor = ContextCompat.getColor(context, colors[viewIx % colors.length]);
            AppUtils.tintLayerDrawable(drawable, intColor);

            // Set the group ID
            view.setTag(groupClientId);

            // Set the click listener for the group
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Clicking on group");

                    // Filtering only works when the adapter was built with MainActivity as its
                    // context; any other context just logs.
                    if (context instanceof MainActivity) {
                        AppLogger.debug("filtering by group");
                        // Apply the filter to the view list
                        MainActivity mainActivity = (MainActivity) context;
                        mainActivity.applyGroupFilter(v, groupClientId, groupName);
                    } else {
                        AppLogger.debug("context not found! :S");
                    }
                }
            });

            // Set the listener to allow the user to tap and hold the group name to see all of it
            view.setOnLongClickListener(new GroupLongClickListener(this, nameView));
        }
    }

    /***
     * Set the layout using the circular menu item layout
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.circular_menu_items_drawer, parent, false);
    }
}
