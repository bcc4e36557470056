package com.elbetec.ringtone.babylaugh3;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's part that Robolectric does not play: a MediaStore that takes a file path, as it did
 * for apps before scoped storage, and a contacts provider. It keeps what it is given.
 */
public class PhoneProvider extends ContentProvider {
	final List<ContentValues> inserted = new ArrayList<ContentValues>();
	final Map<Uri, ContentValues> updated = new HashMap<Uri, ContentValues>();
	final Map<String, String> contacts = new HashMap<String, String>();

	static PhoneProvider register(String authority) {
		return Robolectric.setupContentProvider(PhoneProvider.class, authority);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		inserted.add(values);
		return ContentUris.withAppendedId(uri, inserted.size());
	}

	@Override
	public String getType(Uri uri) {
		int row = (int) ContentUris.parseId(uri);
		return row > 0 && row <= inserted.size() ? inserted.get(row - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
		String id = uri.getLastPathSegment();
		if (contacts.containsKey(id))
			cursor.addRow(new Object[] { id, contacts.get(id), 1 });
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		updated.put(uri, values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
