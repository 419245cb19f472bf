/*
 * Shows a list of tags and reports a tapped tag to the host activity. Each time the fragment
 * resumes, onResume builds a new TagsLoader with the activity and runs execute(). A tap reads the
 * tag's id and text from the adapter's Cursor and passes them through TagSelectedListener.
 */
package com.welnelor.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnelor.R;
import com.welnelor.ui.loaders.TagsLoader;
import com.welnelor.utility.AppLogger;

public class TagListFragment
        extends Fragment {

    /**
     * The host activity implements this. The fragment checks getActivity() with instanceof on
     * every click rather than keeping a reference.
     */
    public interface TagSelectedListener {
        public void onTagSelected(Long tagId, String tagText);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();

        TagsLoader tagsLoader = new TagsLoader(getActivity());
        tagsLoader.execute();
        AppLogger.logEnd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tag_list, container, false);

        final ListView listView = (ListView) view.findViewById(R.id.tags_list);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLogger.logStartDebug();
                TagSelectedListener tagSelectedListener = null;

                // A host that does not implement the listener makes every tap a no-op.
                if (getActivity() instanceof TagSelectedListener) {
                    tagSelectedListener = (TagSelectedListener) getActivity();
                }

                if (tagSelectedListener != null) {
                    // The adapter's items must be Cursors positioned on the tapped row and holding
                    // _id and text columns.
                    Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
                    if (cursor != null) {
                        tagSelectedListener.onTagSelected(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("text")));
                    }
                }
                AppLogger.logEnd();
            }
        });

        return view;
    }
}
