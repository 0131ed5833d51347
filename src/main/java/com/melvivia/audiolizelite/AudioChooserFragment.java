/*
 * Lists every audio file in the external media store, newest first, in a grid, and returns the
 * tapped file's path to the hosting activity. onCreateView runs the MediaStore query and hands the
 * cursor to AudioCursorAdapter, which draws each row. onItemClick reuses the same cursor to read
 * the DATA path at the tapped position, and onDestroyView closes it. The result uses code 44 with
 * a "filepath" extra, which MainActivity's onActivityResult reads under REQ_SELECT_VIDEO.
 */
package com.melvivia.audiolizelite;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

public class AudioChooserFragment extends Fragment implements AdapterView.OnItemClickListener {

    private GridView audioListView;
    /**
     * Belongs to the current view: created in onCreateView, read by the adapter and by
     * onItemClick, and closed in onDestroyView.
     */
    private Cursor audioCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.audio_chooser_fragment, container, false);

        audioListView = v.findViewById(R.id.AudioListView);
        audioListView.setOnItemClickListener(this);
        audioListView.setFastScrollEnabled(true);

        // AudioCursorAdapter reads TITLE, SIZE, DURATION and MIME_TYPE by name, and onItemClick
        // reads DATA, so each must stay in this projection. CursorAdapter also needs the _ID
        // column.
        String[] audioColumns = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE
        };

        audioCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        audioListView.setAdapter(new AudioCursorAdapter(getActivity(), audioCursor));

        return v;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each new view queries again, so the cursor of this one is closed with it.
        if (audioCursor != null) {
            audioCursor.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The grid position equals the cursor row, because the adapter binds row n to position n.
        // If the move fails, no result is set and the activity stays open.
        if (audioCursor.moveToPosition(position)) {
            String audioFilePath = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            Intent intent = new Intent();
            intent.putExtra("filepath", audioFilePath);
            getActivity().setResult(44, intent);
            getActivity().finish();
        }
    }

}
