/*
 * Shows tone items as list rows with a play button, a progress bar and, in picker mode, a select
 * button. All rows share one MediaPlayer. buttonClicked uses the clicked item, the static
 * prevToneItemClicked and the player state to start, pause or restart playback. It writes the new
 * button image and progress visibility into the items and redraws the affected rows through
 * updateItemAtPosition. UpdateTime then repeats every 100 ms to move currProgressBar until
 * playback stops, when it resets and redraws the last item. myListView must be set before any row
 * is redrawn.
 */
package com.elbetec.ringtone.babylaugh3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbetec.ringtone.babylaugh3.data.TonesData.ToneItem;

import java.io.File;
import java.util.List;

public class MyListAdapter extends ArrayAdapter<ToneItem> {
	private MediaPlayer mediaPlayer;
	/**
	 * curTime and progress values are in 100 ms units; originalVolume keeps the alarm volume that
	 * releaseMediaPlayer restores in max-volume mode.
	 */
	private int originalVolume = 3, maxTime, curTime;
	public ListView myListView;

	/**
	 * When true, playback goes through the alarm stream raised to its maximum, and
	 * releaseMediaPlayer puts originalVolume back.
	 */
	private Boolean shouldUseMaxVolume = false;

	/**
	 * Static, so the last clicked item is shared by every instance of this adapter.
	 */
	private static ToneItem prevToneItemClicked = null;
	private ProgressBar currProgressBar = null;

	private Handler handler = new Handler();

	// Use this to update the progress bar
	Runnable UpdateTime = new Runnable() {
		public void run() {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				// Position in ms divided by 100 matches the bar's max set in
				// updateProgressOfCurrentProgressBar; 2450 ms gives 24.
				curTime = mediaPlayer.getCurrentPosition() / 100;
				currProgressBar.setProgress(curTime);
				handler.postDelayed(this, 100);
			} else {
				// reset button to initial state
				prevToneItemClicked.resetStatus();
				updateItemAtPosition(prevToneItemClicked.positionInList);
			}
		}
	};

	public MyListAdapter(Context context, List<ToneItem> items) {
		super(context, R.layout.listview_item, items);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		final ToneItem item = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.listview_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.playButton = (ImageButton) convertView
					.findViewById(R.id.playButton);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.tvDescription);
			viewHolder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.playProgressBar);
			viewHolder.selectRingToneButton = (Button) convertView
					.findViewById(R.id.selectRingtoneButton);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		// When this item is created save its position
		item.positionInList = position;

		if (!item.isFileDownloaded()) {
			item.download();
		}

		String toneName = item.getName();
		String toneFileName = item.getFileName();

		viewHolder.title.setText(toneName);
		viewHolder.description.setText(toneFileName);

		// Rows are recycled, so the bar of whichever row now shows the playing item becomes the
		// one UpdateTime drives.
		if (item.progressBarVisibility == View.VISIBLE) {
			currProgressBar = viewHolder.progressBar;
		} else {
			item.resetStatus();
		}
		viewHolder.progressBar.setVisibility(item.progressBarVisibility);

		// The tag carries the item so buttonClicked knows which tone the button belongs to.
		viewHolder.playButton.setTag(item);
		viewHolder.playButton.setImageResource(item.buttonImageDrawable);

		viewHolder.playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				buttonClicked(view);
			}
		});
		// In picker mode, selecting a tone gives its file's MediaStore row (added when it has none)
		// the tone's values and returns its URI as EXTRA_RINGTONE_PICKED_URI. It then clears the
		// flag and finishes the caller's activity.
		if (ToneListActivity.amICalledFromExternalApps) {

			viewHolder.selectRingToneButton.setVisibility(View.VISIBLE);
			viewHolder.selectRingToneButton
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!item.isFileDownloaded()) {
								Toast.makeText(
										MyApplicaton.getContext(),
										" Downloading...\n Please Select Another",
										Toast.LENGTH_SHORT).show();
							} else {
								File ring = item.getFilePath();
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA,
										ring.getAbsolutePath());

								values.put(MediaStore.MediaColumns.TITLE,
										item.getName());
								values.put(MediaStore.MediaColumns.MIME_TYPE,
										"audio/mp3");
								values.put(MediaStore.Audio.Media.SIZE,
										ring.length());

								values.put(MediaStore.Audio.Media.ARTIST,
										MyApplicaton.getContext().getString(
												R.string.app_name));

								// Picks the internal or external audio table from the file path.
								Uri uri = MediaStore.Audio.Media
										.getContentUriForPath(ring
												.getAbsolutePath());
								// Reusing the row for the same path keeps repeated picks of one
								// tone from adding new rows.
								final Uri newUri = MyApplicaton.mediaRowFor(uri, values);
								// Return the resulting URI
								Intent resultIntent = new Intent();
								resultIntent
										.putExtra(
												RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
												newUri);

								ToneListActivity.activityCalledFromExternalApps
										.setResult(
												Activity.RESULT_OK,
												resultIntent);
								ToneListActivity.amICalledFromExternalApps = false;
								ToneListActivity.activityCalledFromExternalApps
										.finish();
							}
						}
					});

		}

		return convertView;
	}

	private void buttonClicked(View selectedButton) {
		ToneItem item = (ToneItem) selectedButton.getTag();

		if (!item.isFileDownloaded()) {
			Toast.makeText(MyApplicaton.getContext(),
					"Downloading Please Wait...", Toast.LENGTH_SHORT).show();
		} else {
			Boolean sameItemClicked = false;

			// Items are compared by reference, so the same object must be bound for a repeat click
			// to count as the same item.
			if (item == prevToneItemClicked)
				sameItemClicked = true;

			if (mediaPlayer == null) {
				CreateMeidaPlayerForItem(item);
			} else {
				if (sameItemClicked) {
					if (mediaPlayer.isPlaying()) {
						pauseMediaplayerForItem(item);
					} else {
						restartMediaplayerForItem(item);
					}
				} else {
					// For a new item while one plays, the old player is paused, then replaced;
					// CreateMeidaPlayerForItem overwrites the fields the pause just set on the new
					// item.
					if (mediaPlayer.isPlaying()) {
						pauseMediaplayerForItem(item);
						CreateMeidaPlayerForItem(item);
					} else {
						CreateMeidaPlayerForItem(item);
					}
				}
			}

			// On the very first click there is no previous item, so it is treated as the same item
			// and only its own row is redrawn.
			if (prevToneItemClicked == null) {
				prevToneItemClicked = item;
				sameItemClicked = true;
			}

			if (sameItemClicked) {
				updateItemAtPosition(item.positionInList);
			} else {
				// A different item was clicked: the old one is reset and both rows redrawn before
				// the new item is remembered.
				prevToneItemClicked.resetStatus();
				updateItemAtPosition(prevToneItemClicked.positionInList);
				updateItemAtPosition(item.positionInList);
				prevToneItemClicked = item;
			}

			// Runs after the rows are redrawn so getView has already pointed currProgressBar at
			// the new item's bar.
			updateProgressOfCurrentProgressBar();
		}
	}

	// refresh the row view shown for the item at position
	public void updateItemAtPosition(int position) {
		// Children are indexed from the first visible row: position 7 with row 5 first shown is
		// child 2; off-screen rows give null.
		int visiblePosition = myListView.getFirstVisiblePosition();
		View view = myListView.getChildAt(position - visiblePosition);

		// check if the view is null to avoid an exception in case the position
		// is out of the visible positions
		if (view != null) {
			// Passing the existing child as the recycled view rebinds it in place without changing
			// the list layout.
			myListView.getAdapter().getView(position, view, myListView);
		}
	}

	private void pauseMediaplayerForItem(ToneItem item) {
		mediaPlayer.pause();
		item.progress = 0;
		item.progressBarVisibility = ProgressBar.GONE;
		item.buttonImageDrawable = R.drawable.play;
	}

	private void restartMediaplayerForItem(ToneItem item) {
		mediaPlayer.seekTo(0);
		mediaPlayer.start();
		item.progress = 0;
		item.progressBarVisibility = ProgressBar.VISIBLE;
		item.buttonImageDrawable = R.drawable.pause;
	}

	private void CreateMeidaPlayerForItem(ToneItem item) {
		releaseMediaPlayer();
		String toneFileName = item.getFileName();
		
		// Resolves through the MyApplicaton override, so the file is looked up in the tones
		// folder.
		File cacheDir = MyApplicaton.getContext().getCacheDir();
		
		File targetFile = new File(cacheDir + "/" + toneFileName);
		if (!shouldUseMaxVolume) {
			mediaPlayer = MediaPlayer.create(MyApplicaton.getContext(),
					Uri.parse(targetFile.toString()));
		} else {

			AudioManager amanager = (AudioManager) MyApplicaton.getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = amanager
					.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			// The current alarm volume is saved before raising it so releaseMediaPlayer can
			// restore it.
			originalVolume = amanager
					.getStreamVolume(AudioManager.STREAM_ALARM);
			amanager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			try {
				mediaPlayer.setDataSource(MyApplicaton.getContext(),
						Uri.parse(targetFile.toString()));
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// A file that does not decode gives no player: nothing plays and the row stays on play.
		if (mediaPlayer == null)
			return;
		mediaPlayer.seekTo(0);
		mediaPlayer.start();
		item.progress = 0;
		item.progressBarVisibility = ProgressBar.VISIBLE;
		item.buttonImageDrawable = R.drawable.pause;
	}

	public void releaseMediaPlayer() {
		if (shouldUseMaxVolume) {
			AudioManager amanager = (AudioManager) MyApplicaton.getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			amanager.setStreamVolume(AudioManager.STREAM_ALARM,
					originalVolume, 0);
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void updateProgressOfCurrentProgressBar() {
		if (mediaPlayer == null)
			return;
		// Duration is in ms and the max is set in 100 ms units like the progress: 5200 ms gives a
		// max of 52.
		maxTime = mediaPlayer.getDuration();
		curTime = mediaPlayer.getCurrentPosition() / 100;
		currProgressBar.setMax(maxTime / 100);
		currProgressBar.setProgress(curTime);
		handler.post(UpdateTime);
	}

	/**
	 * Holds each row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView title;
		ProgressBar progressBar;
		TextView description;
		ImageButton playButton;
		Button selectRingToneButton;
	}
}
