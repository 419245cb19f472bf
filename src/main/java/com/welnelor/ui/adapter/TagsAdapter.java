/*
 * Shows tags from a cursor with text and color columns, painting each tag's label with a drawable
 * chosen by its colour name. newView saves the layout's original background in the label's tag.
 * bindView restores that background before choosing a colour, so a recycled view never keeps the
 * previous row's colour.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.utility.AppLogger;

public class TagsAdapter extends CursorAdapter {

	public TagsAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		AppLogger.logStartDebug();
		
		TextView tagTextView = (TextView) view.findViewById(R.id.tagText);
		
		String text = cursor.getString(cursor.getColumnIndex("text"));
		String color = cursor.getString(cursor.getColumnIndex("color"));
		
		tagTextView.setText(text);
		
		int colorNum = -1;
		// Colour names are matched exactly, so a differently cased name such as Green1 lands in
		// the default and keeps the original background.
		switch (color) {
			case "green1":
				colorNum = 1;
				break;
			case "red1":
				colorNum = 3;
				break;
			case "blue1":
				colorNum = 0;
				break;
			case "gold1":
				colorNum = 2;
				break;
			default:
				colorNum = -1;
				break;
		}
		
		// Only green1, gold1 and red1 set a background drawable; blue1 (0) and unknown names keep
		// the layout's original background.
		tagTextView.setBackground((Drawable) tagTextView.getTag());
		switch (colorNum) {
			case 0:
				break;
			case 1:
				tagTextView.setBackground(context.getResources().getDrawable(R.drawable.welnelor_old_tag_mountain_meadow));
				break;
			case 2:
				tagTextView.setBackground(context.getResources().getDrawable(R.drawable.welnelor_old_tag_gold));
				break;
			case 3:
				tagTextView.setBackground(context.getResources().getDrawable(R.drawable.welnelor_old_tag_light_scarlett));
				break;
		}
		
		AppLogger.logEnd();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.tag_item_list, parent, false);
		TextView tagTextView = (TextView) view.findViewById(R.id.tagText);
		// Must run before any bindView, since bindView reads this tag back as the default
		// background.
		tagTextView.setTag(tagTextView.getBackground());
		return view;
	}

}
