/*
 * Binds rows of a video media cursor to grid rows. newView inflates a video_row layout and tags it
 * with a ViewHolder that caches its child views. bindView fills those views from the cursor's
 * current row: title, size in megabytes, an hours:minutes:seconds duration and the MIME type. It
 * then shows a placeholder bitmap and starts an ImageThumbnailLoader with the row's first column.
 * The cursor must have TITLE, SIZE, DURATION and MIME_TYPE columns, and its column 0 must be
 * readable as a long.
 */
package com.melvivia.audiolizelite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvivia.audiolizelite.utils.ImageThumbnailLoader;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

class MediaCursorAdapter extends CursorAdapter
{	
	private LayoutInflater mInflater;
	private BitmapFactory.Options mOptions;
	/**
	 * Decoded once in the constructor and shared by every row as the image shown until its
	 * thumbnail loads.
	 */
	private Bitmap loadImage;
	/**
	 * Column 0 is read as a long id for the thumbnail loader, so the query's projection must put
	 * the id first.
	 */
	private final static int mColumnID = 0;
	
	/**
	 * Built once per inflated row and kept as the view's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private static class ViewHolder
	{
		ImageView thumbImg;
		TextView title;
		TextView size;
		TextView duration;
		TextView type;
		
		ViewHolder(View base)
		{
			this.thumbImg = base.findViewById(R.id.ImageView);
			this.title = base.findViewById(R.id.TextView);
			this.size = base.findViewById(R.id.VideoTextViewSize);
			this.duration = base.findViewById(R.id.VideoTextViewDuration);
			this.type = base.findViewById(R.id.VideoTextViewType);
		}	
	}
	
	public MediaCursorAdapter(Context context, Cursor c) 
	{ 
		// With false, the adapter does not requery the cursor by itself when its content changes.
		super(context, c, false /* <= autoRequery */); 
		mInflater = LayoutInflater.from(context);
		mOptions = new BitmapFactory.Options();
		mOptions.inSampleSize = 4;
		loadImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.load_image);
	 }

	@Override 
	public void bindView(View view, Context context, Cursor cursor) 
	{ 
		// Relies on the tag set in newView, so bindView only works on views that newView created.
		ViewHolder _viewHolder = (ViewHolder)view.getTag();
		ImageThumbnailLoader thumbLoader;
		
		// The image view's id becomes the row position, so row 5 gets id 5.
		_viewHolder.thumbImg.setId(cursor.getPosition());
		
		//SET TITLE
		int col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
		String _title = cursor.getString(col);
		
		if(_title == null)
			_title = "not title";
		
		_viewHolder.title.setText(_title);
		
		
		//SET SIZE
		col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
		String fileSize = cursor.getString(col);
		
		if(fileSize == null)
			fileSize = "0";
		
		// SIZE is in bytes and is divided twice by 1024: 5242880 gives 5120, then 5.0, formatted
		// as "5.00 MB". A null size becomes "0.00 MB".
		double fileSizeMB = Double.parseDouble(fileSize) / 1024;
		fileSizeMB = fileSizeMB / 1024;
		DecimalFormat df= new DecimalFormat("#0.00");
		String sFileSizeMB = df.format(fileSizeMB).toString() + " MB";
		
		_viewHolder.size.setText(sFileSizeMB);
		
		
		//SET DURATION
		col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
		String sDuration = cursor.getString(col);
		
		if(sDuration == null)
			sDuration = "0";
		
		// A null duration is treated as 0 and shows "00:00:00".
		long duration = Long.parseLong(sDuration) ;
		
		_viewHolder.duration.setText(ms2ClockFormat(duration));
		
		
		//SET TYPE
		col = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
		String _type = cursor.getString(col);
		
		if(_type == null)
			_type = "";
		
		_viewHolder.type.setText(_type);
		
		// Setting the placeholder first stops a recycled row from showing the previous row's
		// thumbnail while the loader runs.
		_viewHolder.thumbImg.setImageBitmap(loadImage);
		
		thumbLoader = new ImageThumbnailLoader(_viewHolder.thumbImg, context.getContentResolver());
		thumbLoader.execute(cursor.getLong(mColumnID));
	} 
	
	/**
	 * Hours are uncapped and minutes and seconds are the remainders: 3725000 ms gives 1 hour, 62 -
	 * 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "01:02:05".
	 */
	public String ms2ClockFormat(long ms)
	{
		return String.format("%02d:%02d:%02d", 
			    TimeUnit.MILLISECONDS.toHours(ms),
			    TimeUnit.MILLISECONDS.toMinutes(ms) - 
			    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms)),
			    TimeUnit.MILLISECONDS.toSeconds(ms) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
			);
	}

	@Override 
	public View newView(Context context, Cursor cursor, ViewGroup parent){
	  
		// With a null root, the layout parameters of the row's root element are not applied
		// against the grid.
		View view = mInflater.inflate(R.layout.video_row, null);
		ViewHolder holder = new ViewHolder(view);
	    view.setTag(holder);
	    return view; 
	}
}
