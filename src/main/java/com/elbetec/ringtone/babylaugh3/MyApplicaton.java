/*
 * Holds process-wide statics: the application context, a gradient drawable, two key strings, and
 * the tone cache and temp directories. onCreate must run before getContext, mediaRowFor or the
 * directory getters are used, because they all read mContext or the directories it sets up. The
 * cache directory is a tones folder under the app's external files directory when external storage
 * is mounted, and the internal cache otherwise. The temp directory is a temp subfolder of it, and
 * both getters recreate the folders if they have gone missing.
 */
package com.elbetec.ringtone.babylaugh3;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class MyApplicaton extends Application {

	// where the MP3 files saved locally
	private static File tempDir;
	/**
	 * getCacheDir returns this field, and getContext hands out this Application, so
	 * getContext().getCacheDir() elsewhere resolves to this folder, not the platform cache.
	 */
	private static File cacheDir;

	private static Context mContext;

	public static final String DOWNLOAD_COMPLETE_NOTIFICATION = "DOWNLOAD_COMPLETE_NOTIFICATION";
	public static final String DOWNLOADED_ITEM_ID_KEY = "DOWNLOADED_ITEM_ID_KEY";

	public static GradientDrawable myGradientDrawable;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		createCacheAndTempDirs();
		// With BOTTOM_TOP the first colour sits at the bottom, so the fill fades from light
		// blue-grey at the bottom to near black at the top.
		int[] colors = new int[] { Color.rgb(150, 150, 200),
				Color.rgb(20, 20, 20) };
		myGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				colors);
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * The media store keeps one row a file path: the row of the path in values is given the values
	 * and its Uri returned, or, when it has none, a row is inserted.
	 */
	public static Uri mediaRowFor(Uri uri, ContentValues values) {
		ContentResolver resolver = mContext.getContentResolver();
		Cursor old = resolver.query(uri, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { values.getAsString(MediaStore.MediaColumns.DATA) }, null);
		// The finally closes the cursor both on the early return and before falling through to
		// insert.
		try {
			if (old != null && old.moveToFirst()) {
				Uri row = ContentUris.withAppendedId(uri, old.getLong(0));
				resolver.update(row, values, null, null);
				return row;
			}
		} finally {
			if (old != null)
				old.close();
		}
		return resolver.insert(uri, values);
	}

	@Override
	public File getCacheDir() {
		// Recreates the folders when they were deleted after startup, so callers get an existing
		// directory.
		if (!cacheDir.isDirectory())
			createCacheAndTempDirs();
		return cacheDir;
	}

	public File getTempDir() {
		if (!tempDir.isDirectory()) {
			createCacheAndTempDirs();
		}
		return tempDir;
	}

	private static void createCacheAndTempDirs() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(mContext.getExternalFilesDir(null), "tones");
			if (!cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
		}
		if (cacheDir == null || !cacheDir.isDirectory()) {
			// Uses the base context because this class overrides getCacheDir to return cacheDir
			// itself, which has no usable value at this point.
			cacheDir = ((Application) mContext).getBaseContext().getCacheDir(); // fall back
		}
		// temp is always placed under whichever cache directory was chosen above, internal or
		// external.
		tempDir = new File(cacheDir + "/temp");
		if (!tempDir.isDirectory())
			tempDir.mkdirs();
	}

}
