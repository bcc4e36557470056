/*
 * Helpers shared by the tests. They start the tone server script on a fixed port and wait for it,
 * run the main looper until a condition holds, and read which image the play button shows. They
 * also copy a served tone into the app's download folder as a finished download, and register a
 * playback length with ShadowMediaPlayer.
 */
package com.elbetec.ringtone.babylaugh3;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.elbetec.ringtone.babylaugh3.data.TonesData.ToneItem;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** What the tests need of the host: the stand-in tone server, tones on disk, a decoder. */
final class Tones {
	/**
	 * Passed to the server script and polled on 127.0.0.1.
	 */
	static final int PORT = 18089;
	/**
	 * Resolved against the working directory, so tests must run from the project root.
	 */
	static final File SERVED = new File("stubs/tones");

	private Tones() {
	}

	/**
	 * A phone starts each app in a new process; Robolectric keeps class statics from test to test:
	 * the next app picks its tone folder anew.
	 */
	static void endProcess() {
		// Set by reflection: the field name must match the one in MyApplicaton, or this fails only
		// when it runs.
		ReflectionHelpers.setStaticField(MyApplicaton.class, "cacheDir", null);
	}

	/** Starts stubs/tone-server.sh and waits until it answers. */
	static Process serve() throws Exception {
		// The script's output and errors go to target/tone-server.log.
		Process server = new ProcessBuilder("bash", "stubs/tone-server.sh", String.valueOf(PORT))
				.redirectErrorStream(true).redirectOutput(new File("target/tone-server.log")).start();
		// Polls every 100 ms for up to 10 s; the first accepted connection means the server is up.
		// On timeout the process is destroyed and the call throws.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				return server;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		server.destroy();
		throw new IllegalStateException("tone server did not start");
	}

	/** Runs the main looper, as a phone would, until the condition holds or 10 s pass. */
	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Runs the looper before each check, so a condition already true returns at once. The 50
		// ms sleep gives other threads time; returns false once 10 s have passed.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}

	/** The image that the play button in view shows: R.drawable.play, play_dim or pause. */
	static int playImage(View view) {
		// Reads the resource id the button's drawable was created from; the view must hold an
		// ImageButton with id playButton.
		return shadowOf(((ImageButton) view.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId();
	}

	/** Puts the item's tone where a finished download leaves it. */
	static File putOnDisk(ToneItem item) throws Exception {
		// Uses the app's getCacheDir, the folder MyApplicaton picked, under the item's own file
		// name.
		File target = new File(MyApplicaton.getContext().getCacheDir(), item.getFileName());
		// REPLACE_EXISTING lets several calls in one test copy the same tone.
		Files.copy(new File(SERVED, item.getFileName()).toPath(), target.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	/** The host's decoder: the tone plays for durationMs once started. */
	static void decodes(File tone, int durationMs) {
		// Keyed by a data source built from the file path parsed as a URI; only a player set to
		// that same source gets this length, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MyApplicaton.getContext(), Uri.parse(tone.toString())),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}
}
