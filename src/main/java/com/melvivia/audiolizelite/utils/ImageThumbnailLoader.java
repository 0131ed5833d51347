/*
 * Loads a MediaStore video thumbnail in the background and sets it on an ImageView only if that
 * view still exists and keeps the id it had when the task was created.
 */
package com.melvivia.audiolizelite.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageThumbnailLoader extends AsyncTask<Long, Void, Bitmap> {
	
	private ContentResolver mContentResolver;
	private WeakReference<ImageView> mImageViewWeakReference;
	private final BitmapFactory.Options mOptions;
	private int mPosition;

	public ImageThumbnailLoader(ImageView imageView, ContentResolver cr) {
		mContentResolver = cr;
		mImageViewWeakReference = new WeakReference<ImageView>(imageView);
		mOptions = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height to save memory.
		mOptions.inSampleSize = 4;
		// The view id captured here is compared in onPostExecute, so a view whose id has since
		// changed does not receive this bitmap.
		mPosition = imageView.getId();
	}
	
	@Override
	protected Bitmap doInBackground(Long... params) {
		return MediaStore.Video.Thumbnails.getThumbnail(mContentResolver,
				params[0], MediaStore.Video.Thumbnails.MICRO_KIND, mOptions);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		
		if ((mImageViewWeakReference != null)
				&& (mImageViewWeakReference.get() != null)) {
			if (mPosition == mImageViewWeakReference.get().getId()) {
				mImageViewWeakReference.get().setImageBitmap(result);
			}
		}
	}
}
