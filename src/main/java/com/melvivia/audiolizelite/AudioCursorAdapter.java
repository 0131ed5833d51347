/*
 * Binds each row of a media-store audio cursor to a grid cell that shows a shared note icon, the
 * title, the size in megabytes, the duration as hh:mm:ss and the MIME type. newView inflates the
 * row layout and caches its child views in a ViewHolder kept as the view's tag. bindView, which
 * CursorAdapter calls for new and recycled cells alike, reads that holder and fills it from the
 * cursor's current row. Missing column values get defaults, so parsing never sees null.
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

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

class AudioCursorAdapter extends CursorAdapter {

    /**
     * Decoded once in the constructor and set on every row, so all rows share one bitmap.
     */
    private Bitmap audioImage;
    private LayoutInflater mInflater;

    private BitmapFactory.Options mOptions;

    public AudioCursorAdapter(Context context, Cursor c) {
        // false turns off automatic requerying; AudioChooserFragment, which creates this adapter,
        // also closes the cursor.
        super(context, c, false);
        mInflater = LayoutInflater.from(context);
        mOptions = new BitmapFactory.Options();

        mOptions.inSampleSize = 4;
        audioImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.note_128);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.thumbImg.setId(cursor.getPosition());

        // Update the audio title TextView with the given audio title
        String t = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        if (t == null) {
            t = "not title";
        }
        holder.title.setText(t);

        //Get filesize
        String size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        if (size == null) {
            size = "0";
        }

        // Converts bytes to mebibytes with two decimals: 1,500,000 bytes shows as 1.43 MB, and a
        // null size shows as 0.00 MB.
        Double s = ((Double.parseDouble(size)) / 1024) / 1024;
        DecimalFormat f = new DecimalFormat("#0.00");

        size = f.format(s).toString() + " MB";

        holder.size.setText(size);

        //Get duration
        String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        if (duration == null) {
            duration = "0";
        }

        holder.duration.setText(ms2ClockFormat(Long.parseLong(duration)));

        //Get type
        String type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
        if (type == null) {
            type = "";
        }else{
            // Any type containing "audio/mpeg" is shown as "audio/mp3", and a null type shows an
            // empty label.
            if(type.contains("audio/mpeg")){
                type = "audio/mp3";
            }
        }

        holder.type.setText(type);

        holder.thumbImg.setImageBitmap(audioImage);

    }

    /**
     * Splits millis into whole hours, then the minutes and seconds left over after the larger
     * unit: 3,725,000 ms is 1 h, 62 − 60 = 2 min and 3,725 − 3,720 = 5 s, giving "01:02:05". Hours
     * are not capped, so 100 h prints three digits.
     */
    public String ms2ClockFormat(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is inflated without a parent. bindView takes its ViewHolder from the tag, so
        // every row view must be created here.
        View view = mInflater.inflate(R.layout.audio_row, null);
        final ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    private static class ViewHolder {
        ImageView thumbImg;
        TextView title;
        TextView size;
        TextView duration;
        TextView type;

        ViewHolder(View base) {
            this.thumbImg = base.findViewById(R.id.AudioImageView);
            this.title = base.findViewById(R.id.AudioTextView);
            this.size = base.findViewById(R.id.AudioTextViewSize);
            this.duration = base.findViewById(R.id.AudioTextViewDuration);
            this.type = base.findViewById(R.id.AudioTextViewType);
        }
    }

}
