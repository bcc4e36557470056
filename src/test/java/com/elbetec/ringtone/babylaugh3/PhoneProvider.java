/*
 * A ContentProvider that the tests register under the MediaStore or the contacts authority. Media
 * inserts are appended to inserted, where row n sits at index n - 1. Lookups, updates and getType
 * go by that row number or scan by file path, so one path never gets a second row. Contact queries
 * answer from the contacts map, and contact updates are kept in updated for the test to read.
 */
package com.elbetec.ringtone.babylaugh3;

import static org.junit.Assert.assertEquals;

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
 * for apps before scoped storage, with one row a path, and a contacts provider. It keeps what it is
 * given.
 */
public class PhoneProvider extends ContentProvider {
	/** The media rows: row n at n - 1. */
	final List<ContentValues> inserted = new ArrayList<ContentValues>();
	/**
	 * Contact updates keyed by URI; a second update to the same URI replaces the first.
	 */
	final Map<Uri, ContentValues> updated = new HashMap<Uri, ContentValues>();
	/**
	 * Contact id to display name, filled by the test before the app queries.
	 */
	final Map<String, String> contacts = new HashMap<String, String>();

	/**
	 * Each test registers a fresh provider under the one authority it needs.
	 */
	static PhoneProvider register(String authority) {
		return Robolectric.setupContentProvider(PhoneProvider.class, authority);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A second insert with the same DATA path adds nothing and returns null.
		if (row(values.getAsString(MediaStore.MediaColumns.DATA)) > 0)
			return null; // the path has its row
		inserted.add(values);
		// The id is the new list size: the first insert gives .../1, the second .../2.
		return ContentUris.withAppendedId(uri, inserted.size());
	}

	@Override
	public String getType(Uri uri) {
		// An id of 0 or one past the end gives null rather than throwing.
		int row = (int) ContentUris.parseId(uri);
		return row > 0 && row <= inserted.size() ? inserted.get(row - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
			// The app has to look a media row up by path with exactly this selection and one
			// argument.
			assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
			// One row holding the 1-based row number, or an empty cursor when the path has no row.
			if (row(selectionArgs[0]) > 0)
				rows.addRow(new Object[] { row(selectionArgs[0]) });
			return rows;
		}
		// Every other authority is treated as contacts. The id is the URI's last segment,
		// HAS_PHONE_NUMBER is always 1, and an unknown id gives an empty cursor.
		MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
		String id = uri.getLastPathSegment();
		if (contacts.containsKey(id))
			cursor.addRow(new Object[] { id, contacts.get(id), 1 });
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Merges the new values into the existing media row, so keys the update does not name
		// stay; an id outside 1..size throws.
		if (MediaStore.AUTHORITY.equals(uri.getAuthority()))
			inserted.get((int) ContentUris.parseId(uri) - 1).putAll(values);
		else
			updated.put(uri, values);
		// Reports one row changed whatever the URI.
		return 1;
	}

	/**
	 * Linear scan by DATA; returns the 1-based row number, or 0 when no row has the path.
	 */
	private int row(String path) {
		for (int i = 0; i < inserted.size(); i++)
			if (inserted.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(path))
				return i + 1;
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing.
		return 0;
	}
}
