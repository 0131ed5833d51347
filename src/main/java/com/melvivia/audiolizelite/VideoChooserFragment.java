/*
 * Lists the device's external video files, newest first, in a grid, and returns the chosen file's
 * path to the hosting activity. onCreateView queries the media store and hands the cursor to a
 * MediaCursorAdapter. onItemClick reads the DATA column from that same cursor at the clicked
 * position, sets it as the result and finishes the activity. onDestroyView closes the cursor.
 */
package com.melvivia.audiolizelite;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

public class VideoChooserFragment extends Fragment implements OnItemClickListener
{
	private GridView videoListView;
	private Cursor videoCursor;
	

	public VideoChooserFragment() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.video_chooser_fragment, container, false);
		videoListView = rootView.findViewById(R.id.ListView);
		videoListView.setOnItemClickListener(this);
		videoListView.setFastScrollEnabled(true);
		
		// _ID must stay first because the adapter reads column 0 as the thumbnail id. The adapter
		// looks up the other columns by name in bindView.
		String[] projection = {
			    VideoColumns._ID,
			    VideoColumns.DATA,
			    VideoColumns.TITLE,
			    VideoColumns.DURATION,
			    VideoColumns.SIZE,
			    VideoColumns.MIME_TYPE
			};
		videoCursor = getActivity().getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, Video.Media.DATE_ADDED + " DESC");
		videoListView.setAdapter(new MediaCursorAdapter(getActivity(), videoCursor));	
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// Each new view queries again, so the cursor of this one is closed with it.
		if (videoCursor != null) 
		{
			videoCursor.close();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Grid positions match cursor rows because the adapter binds rows in cursor order. A
		// position out of range makes moveToPosition return false, and then the click does
		// nothing.
		if (videoCursor.moveToPosition(position)) 
		{
			String videoFilePath = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
			Intent output = new Intent();
			output.putExtra("filepath", videoFilePath);
			// A caller must check for result code 44 and read the path from the "filepath" extra.
			getActivity().setResult(44, output); 
			getActivity().finish();
		}		
	}
}
