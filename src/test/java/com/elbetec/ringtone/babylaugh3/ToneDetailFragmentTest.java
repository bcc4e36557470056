/*
 * Robolectric tests of the detail screen, opened the way a tap on the list opens it. Tones are put
 * into the download folder with Tones.putOnDisk, and they are made playable only by Tones.decodes.
 * PhoneProvider stands in for the media and contacts providers, and UpShadow records Up
 * navigation. After each test endProcess clears the chosen tone folder, so the next test's app
 * picks it again.
 */
package com.elbetec.ringtone.babylaugh3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbetec.ringtone.babylaugh3.data.TonesData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToneDetailFragmentTest {

	@After
	public void endProcess() {
		Tones.endProcess();
	}

	/** Opens the detail screen as the list does on a tap of the row. */
	private Activity open(int position) {
		// Launcher mode, not picker mode, so the detail screen comes from an ordinary list.
		Activity list = Robolectric.buildActivity(ToneListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.tone_list);
		// Clicks through the ListView, so the detail intent carries exactly the id the list's
		// click listener puts in.
		listView.performItemClick(listView.getChildAt(position), position, position);
		Intent detail = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(ToneDetailActivity.class, detail).setup().get();
	}

	private static int image(Activity activity) {
		// Searches the whole content view, because the detail screen has a single play button.
		return Tones.playImage(activity.findViewById(android.R.id.content));
	}

	private static File onDisk(int position) throws Exception {
		// Loads the feed first so that ITEMS holds the items whose file names putOnDisk copies.
		TonesData.LoadFeed();
		return Tones.putOnDisk(TonesData.ITEMS.get(position));
	}

	@Test
	public void opensTheTappedToneOrHidesContentForAnUnknownId() {
		// Row 2 is "Happy Baby", which is not on disk, so its button is dim.
		Activity activity = open(2);
		assertEquals("Happy Baby", ((TextView) activity.findViewById(R.id.ringtone_name_textview)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contentLayout).getVisibility());
		assertEquals(R.drawable.play_dim, image(activity));
		assertEquals("Baby Laugh Ringtones", activity.getTitle().toString());

		// Id "77" is not in the feed: the content is hidden and the activity stays open.
		Activity unknown = Robolectric.buildActivity(ToneDetailActivity.class,
				new Intent().putExtra(ToneDetailFragment.ARG_ITEM_ID, "77")).setup().get();
		assertEquals(View.GONE, unknown.findViewById(R.id.contentLayout).getVisibility());
		assertFalse(unknown.isFinishing());
	}

	@Test
	public void previewPlaysPausesRestartsAndEnds() throws Exception {
		// Tone 0 plays for 2000 ms once started.
		Tones.decodes(onDisk(0), 2000);
		Activity activity = open(0);
		View play = activity.findViewById(R.id.playButton);
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.playProgressBar);
		assertEquals(R.drawable.play, image(activity));

		play.performClick();
		assertEquals(R.drawable.pause, image(activity));
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's max is 20 for a 2000 ms tone, one step for each 100 ms, so after 800 ms the
		// progress is past 5.
		assertEquals(20, bar.getMax());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertTrue(bar.getProgress() > 5);

		// A second tap pauses and hides the bar.
		play.performClick();
		assertEquals(R.drawable.play, image(activity));
		assertEquals(View.GONE, bar.getVisibility());

		// A third tap starts over from progress 0 rather than resuming.
		play.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, bar.getProgress());
		assertEquals(R.drawable.pause, image(activity));
		// 2500 ms is past the 2000 ms length: playback has ended, the bar is hidden and the button
		// is back to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(R.drawable.play, image(activity));

		// Tone 1 gets no decodes entry, so the player has nothing to play: the button stays play
		// and the bar stays hidden.
		onDisk(1); // on disk, but it does not decode: nothing plays
		activity = open(1);
		activity.findViewById(R.id.playButton).performClick();
		assertEquals(R.drawable.play, image(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.playProgressBar).getVisibility());
	}

	@Test
	public void aToneNotDownloadedPlaysNothingAndEveryButtonSaysSo() {
		// Tone 1 is not on disk for this test, so play does nothing and stays dim.
		Activity activity = open(1);
		activity.findViewById(R.id.playButton).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.playProgressBar).getVisibility());
		assertEquals(R.drawable.play_dim, image(activity));

		// Each action button gives the same download toast; none starts an activity or sets a
		// ringtone.
		for (int button : new int[] { R.id.standardButton, R.id.notificationButton, R.id.alarmButton,
				R.id.contactButton, R.id.shareButton }) {
			ShadowToast.reset();
			activity.findViewById(button).performClick();
			assertEquals("Download in Progress \n Check your Internet Connection", ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void setsTheToneAsRingtoneNotificationAndAlarm() throws Exception {
		PhoneProvider media = PhoneProvider.register(MediaStore.AUTHORITY);
		File tone = onDisk(3);
		Activity activity = open(3);
		int[] buttons = { R.id.standardButton, R.id.notificationButton, R.id.alarmButton };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		String[] toasts = { "Standard Ringtone Set - OK", "Notification Ringtone Set - OK", "Alarm Ringtone Set - OK" };
		// the file keeps its one media row, marked for the latest use
		for (int i = 0; i < 4; i++) {
			activity.findViewById(buttons[i % 3]).performClick();
			assertEquals(toasts[i % 3], ShadowToast.getTextOfLatestToast());
			// The default for that type becomes the media URI of the tone's path with row id 1.
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(tone.getPath()), 1),
					RingtoneManager.getActualDefaultRingtoneUri(activity, types[i % 3]));
			assertEquals(1, media.inserted.size());
			ContentValues row = media.inserted.get(0);
			assertEquals(tone.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			for (int f = 0; f < 3; f++)
				assertEquals(flags[f], f == i % 3, row.getAsBoolean(flags[f]));
		}
	}

	@Test
	public void givesTheToneToAPickedContact() throws Exception {
		PhoneProvider contacts = PhoneProvider.register(ContactsContract.AUTHORITY);
		contacts.contacts.put("7", "Ann");
		File tone = onDisk(0);
		Activity activity = open(0);

		activity.findViewById(R.id.contactButton).performClick();
		// The contact button starts a pick for a result, over the contacts directory type.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("vnd.android.cursor.dir/contact", pick.intent.getType());

		// Contact 7 is known: the toast names Ann, and the contact's CUSTOM_RINGTONE is set to the
		// file URI of the tone.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Ringtone assigned to: Ann", ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.fromFile(tone).toString(), contacts.updated
				.get(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"))
				.getAsString(ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE));

		// Contact 8 is not in the map, so the query returns an empty cursor; the toast shows that
		// text and the screen stays open.
		activity.findViewById(R.id.contactButton).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
		assertEquals("After last row.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sharesTheToneThroughAChooser() throws Exception {
		PhoneProvider media = PhoneProvider.register(MediaStore.AUTHORITY);
		File tone = onDisk(1);
		Activity activity = open(1);

		// Share starts a chooser wrapping ACTION_SEND, whose stream is the tone's media row 1,
		// inserted for the file.
		activity.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/mp3", send.getType());
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(tone.getPath()), 1), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(tone.getAbsolutePath(), media.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));

		// A second share still gets row 1 and does not add a row.
		activity.findViewById(R.id.shareButton).performClick(); // again: the same row
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(tone.getPath()), 1), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void upGoesToTheListAndInPickerModeKeepsTheCaller() {
		// In launcher mode Up goes to the list without CLEAR_TOP.
		Activity activity = open(0);
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(ToneListActivity.class.getName(), UpShadow.up.getComponent().getClassName());
		assertEquals(0, UpShadow.up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// In picker mode Up carries CLEAR_TOP | SINGLE_TOP, so Android brings back the existing
		// picker list instead of a new one, and that list can still answer the app that asked for
		// a ringtone.
		Activity picker = Robolectric.buildActivity(ToneListActivity.class, new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).setup().get();
		ListView listView = (ListView) picker.findViewById(R.id.tone_list);
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		activity = Robolectric.buildActivity(ToneDetailActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(ToneListActivity.class.getName(), UpShadow.up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, UpShadow.up.getFlags());
	}

	@Test
	public void aDownloadThatCompletesTurnsThePlayButtonLive() throws Exception {
		// A real download through the tone server: item "3" is opened directly and the test waits
		// up to 10 s for its button to turn live.
		Process server = Tones.serve();
		try {
			TonesData.LoadFeed();
			Activity activity = Robolectric.buildActivity(ToneDetailActivity.class,
					new Intent().putExtra(ToneDetailFragment.ARG_ITEM_ID, "3")).setup().get();
			assertTrue(Tones.idleUntil(() -> image(activity) == R.drawable.play));
		} finally {
			server.destroy();
		}
	}
}
