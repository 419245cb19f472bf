/*
 * Undoes one filter after its chip is deleted, chosen by the index stored in the
 * TagDeleteListener. Each case clears the matching searchState filter, asking it to notify, and
 * untints the matching button, but leaves the button's scale as it is.
 */
package com.welnelor.ui;

class TagRestoreRunnable implements Runnable {
    final TagDeleteListener deleteListener;
    TagRestoreRunnable(TagDeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public void run() {
        // Cases 0 to 6 mirror the indexes passed to addTagView in SearchActivity; any other index
        // does nothing.
        switch (deleteListener.tagIndex) {
            case 0://Tag
                // Null clears the value filters for tag, contact and group, while the four on/off
                // filters below are turned off with false.
                deleteListener.activity.searchState.setTagFilter(null, true);
                deleteListener.activity.tintButton(deleteListener.activity.tagButton, false);
                break;

            case 1://Contact
                deleteListener.activity.searchState.setContactFilter(null, null, true);
                deleteListener.activity.tintButton(deleteListener.activity.contactButton, false);
                break;

            case 2://Group
                deleteListener.activity.searchState.setGroupIdFilter((Long)null, true);
                deleteListener.activity.tintButton(deleteListener.activity.groupButton, false);
                break;

            case 3://Notes
                deleteListener.activity.searchState.setHasNotesFilter(false, true);
                deleteListener.activity.tintButton(deleteListener.activity.notesButton, false);
                break;

            case 4://Flag
                deleteListener.activity.searchState.setFlaggedFilter(false, true);
                deleteListener.activity.tintButton(deleteListener.activity.flagButton, false);
                break;

            case 5://Transcript
                deleteListener.activity.searchState.setHasTranscriptionFilter(false, true);
                deleteListener.activity.tintButton(deleteListener.activity.transcriptionButton, false);
                break;

            case 6://Recording
                deleteListener.activity.searchState.setHasRecordingFilter(false, true);
                deleteListener.activity.tintButton(deleteListener.activity.recordingButton, false);
                break;
        }
    }
}
