/*
 * Robolectric tests of the tone list. The feed's four rows are dim until their file is on disk.
 * Downloads through the tone server land in the folder MyApplicaton picks, and their rows turn
 * live. One preview plays at a time across rows. In picker mode the selected tone is returned as a
 * media URI. After each test endProcess clears the chosen folder.
 */
package com.elbetec.ringtone.babylaugh3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbetec.ringtone.babylaugh3.data.TonesData;
import com.elbetec.ringtone.babylaugh3.data.TonesData.ToneItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ToneListActivityTest {

	@After
	public void endProcess() {
		Tones.endProcess();
	}

	private Activity open(Intent intent) {
		return Robolectric.buildActivity(ToneListActivity.class, intent).setup().get();
	}

	private static View row(Activity activity, int position) {
		// The child index equals the adapter position here because all four rows are laid out and
		// the list is not scrolled.
		return ((ListView) activity.findViewById(R.id.tone_list)).getChildAt(position);
	}

	private static void tapPlay(View row) {
		row.findViewById(R.id.playButton).performClick();
	}

	@Test
	public void showsEveryToneOfTheFeedDimUntilOnDisk() {
		Activity activity = open(new Intent(Intent.ACTION_MAIN));
		ListView list = (ListView) activity.findViewById(R.id.tone_list);

		// The feed has four items; id "3" is "Happy Baby".
		assertEquals(4, TonesData.ITEMS.size());
		assertEquals("Happy Baby", TonesData.ITEM_MAP.get("3").getName());
		assertEquals(4, list.getChildCount());
		View row = row(activity, 1);
		assertEquals("Baby Laugh", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("baby_laugh.mp3", ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
		assertEquals(R.drawable.play_dim, Tones.playImage(row));
		// The select button shows only in picker mode.
		assertEquals(View.GONE, row.findViewById(R.id.selectRingtoneButton).getVisibility());
		// storage removed (the host's default): tones go to the internal cache
		assertEquals(activity.getApplication().getBaseContext().getCacheDir(), activity.getApplication().getCacheDir());
	}

	@Test
	public void downloadedTonesTurnTheirRowsLiveInTheFolderThatTheAppPicked() throws Exception {
		// onCreate runs again after storage is mounted so the app picks its folder anew:
		// getExternalFilesDir/tones instead of the internal cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyApplicaton app = (MyApplicaton) MyApplicaton.getContext();
		app.onCreate();
		File tones = new File(app.getExternalFilesDir(null), "tones");
		assertEquals(tones, app.getCacheDir());

		Process server = Tones.serve();
		try {
			Activity activity = open(new Intent(Intent.ACTION_MAIN));
			// Waits up to 10 s until all four rows show the live play image.
			assertTrue(Tones.idleUntil(() -> {
				for (int i = 0; i < 4; i++)
					if (Tones.playImage(row(activity, i)) != R.drawable.play)
						return false;
				return true;
			}));
			// A finished download is written, non-empty, into the picked folder.
			assertTrue(new File(tones, "tickle_laugh.mp3").length() > 0);

			// The server has no gone.mp3. The test gives the download a second and then runs the
			// main looper; the failed item stays undownloaded and dim.
			ToneItem gone = new ToneItem("9", "Gone", "gone.mp3");
			gone.download();
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(gone.isFileDownloaded());
			assertEquals(R.drawable.play_dim, gone.buttonImageDrawable);
		} finally {
			server.destroy();
		}
	}

	@Test
	public void previewPlaysPausesAndSwitchesTones() throws Exception {
		TonesData.LoadFeed();
		// Items 0 and 1 decode for 3 s, item 3 is on disk but does not decode, and item 2 is not
		// on disk.
		Tones.decodes(Tones.putOnDisk(TonesData.ITEMS.get(0)), 3000);
		Tones.decodes(Tones.putOnDisk(TonesData.ITEMS.get(1)), 3000);
		Tones.putOnDisk(TonesData.ITEMS.get(3)); // does not decode
		Activity activity = open(new Intent(Intent.ACTION_MAIN));

		tapPlay(row(activity, 0));
		assertEquals(R.drawable.pause, Tones.playImage(row(activity, 0)));
		assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.playProgressBar).getVisibility());
		tapPlay(row(activity, 0));
		assertEquals(R.drawable.play, Tones.playImage(row(activity, 0)));
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.playProgressBar).getVisibility());

		// Starting row 1 stops row 0: row 0 is back to play with its bar hidden, and only row 1
		// shows pause.
		tapPlay(row(activity, 0));
		tapPlay(row(activity, 1));
		assertEquals(R.drawable.play, Tones.playImage(row(activity, 0)));
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.playProgressBar).getVisibility());
		assertEquals(R.drawable.pause, Tones.playImage(row(activity, 1)));

		// A row not on disk only toasts and stays dim, and row 1 keeps playing.
		tapPlay(row(activity, 2));
		assertEquals("Downloading Please Wait...", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.play_dim, Tones.playImage(row(activity, 2)));
		assertEquals(R.drawable.pause, Tones.playImage(row(activity, 1)));

		// Row 3 is on disk but cannot play, so it stays play with no bar; starting it still
		// stopped row 1.
		tapPlay(row(activity, 3));
		assertEquals(R.drawable.play, Tones.playImage(row(activity, 3)));
		assertEquals(View.GONE, row(activity, 3).findViewById(R.id.playProgressBar).getVisibility());
		assertEquals(R.drawable.play, Tones.playImage(row(activity, 1)));
	}

	@Test
	public void pickerReturnsTheSelectedToneAsTheRingtoneUri() throws Exception {
		PhoneProvider media = PhoneProvider.register(MediaStore.AUTHORITY);
		TonesData.LoadFeed();
		File tone = Tones.putOnDisk(TonesData.ITEMS.get(0));
		Activity activity = open(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER));
		// In picker mode every row shows its select button.
		for (int i = 0; i < 4; i++)
			assertEquals(View.VISIBLE, row(activity, i).findViewById(R.id.selectRingtoneButton).getVisibility());

		// Row 1 is not on disk: selecting it toasts and the picker stays open.
		row(activity, 1).findViewById(R.id.selectRingtoneButton).performClick();
		assertEquals(" Downloading...\n Please Select Another", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		ContentValues set = new ContentValues(); // set as the ringtone before: the file has its media row
		set.put(MediaStore.MediaColumns.DATA, tone.getAbsolutePath());
		Uri row = activity.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(tone.getPath()), set);
		// Row 0 is on disk and already has media row 1. Selecting it finishes with RESULT_OK and
		// returns that same URI. The app updates the existing row rather than adding one, so it
		// gains MIME type audio/mp3 and title "Baby Giggle".
		row(activity, 0).findViewById(R.id.selectRingtoneButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Uri picked = shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		assertEquals(row, picked);
		assertEquals("audio/mp3", activity.getContentResolver().getType(picked));
		assertEquals(tone.getAbsolutePath(), media.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Baby Giggle", media.inserted.get(0).getAsString(MediaStore.MediaColumns.TITLE));
	}
}
