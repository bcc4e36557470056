/*
 * Shows the tones that TonesData loads in a ListView through MyListAdapter, and a tap on a row
 * opens ToneDetailActivity with that item's id. A download-complete notice arriving on the local
 * broadcast manager redraws the matching row, so its play button turns live. onCreate records in
 * two public statics whether the screen was started as a ringtone picker. The receiver registered
 * in onCreate and the adapter's media player are both released in onDestroy.
 */
package com.elbetec.ringtone.babylaugh3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbetec.ringtone.babylaugh3.data.TonesData;

/**
 * The launcher screen: the tones of the feed in a list. Started with ACTION_RINGTONE_PICKER it is
 * the picker that another app asked for, and each row can be selected.
 */
public class ToneListActivity extends ActionBarActivity {

	public static boolean amICalledFromExternalApps = false;
	public static Activity activityCalledFromExternalApps;

	private MyListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tone_list);

		// Launched from the launcher the action is ACTION_MAIN, so this is false; only the picker
		// action turns picker mode on.
		amICalledFromExternalApps = RingtoneManager.ACTION_RINGTONE_PICKER.equals(getIntent().getAction());
		// The static keeps this activity only in picker mode and is null otherwise; the next
		// onCreate overwrites it.
		activityCalledFromExternalApps = amICalledFromExternalApps ? this : null;

		// LoadFeed replaces TonesData.ITEMS, so the adapter takes the list after loading.
		TonesData.LoadFeed();
		ListView listView = (ListView) findViewById(R.id.tone_list);
		mAdapter = new MyListAdapter(this, TonesData.ITEMS);
		mAdapter.myListView = listView;
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent detailIntent = new Intent(ToneListActivity.this, ToneDetailActivity.class);
				// The detail screen gets only the item's id under ARG_ITEM_ID and looks the tone
				// up by it.
				detailIntent.putExtra(ToneDetailFragment.ARG_ITEM_ID, mAdapter.getItem(position).getId());
				startActivity(detailIntent);
			}
		});

		// Registered here and unregistered in onDestroy, so each instance listens for exactly its
		// own lifetime.
		LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadReceiver,
				new IntentFilter(MyApplicaton.DOWNLOAD_COMPLETE_NOTIFICATION));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
		mAdapter.releaseMediaPlayer();
		super.onDestroy();
	}

	// Redraws the row of a tone whose download completed, so its play button turns live.
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An id missing from ITEM_MAP, or a missing extra, gives null, and the notice is then
			// ignored.
			TonesData.ToneItem item = TonesData.ITEM_MAP.get(intent.getStringExtra(MyApplicaton.DOWNLOADED_ITEM_ID_KEY));
			if (item != null) {
				// The item remembers its own row, so no search of the list is needed.
				mAdapter.updateItemAtPosition(item.positionInList);
			}
		}
	};
}
