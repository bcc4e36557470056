/*
 * Starts the tone server script, then resolves the app's launcher activity from the package
 * manager rather than naming a class, and builds it with the MAIN intent as a phone would. It
 * waits for every feed item to finish downloading, prints the title and, for each row, its title,
 * file name and play-button state. The server is destroyed in finally, even when a step throws.
 */
package com.elbetec.ringtone.babylaugh3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbetec.ringtone.babylaugh3.data.TonesData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: does what the launcher does on a phone, with the stand-in tone server
 * running, and prints what the list shows. Run only when named: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Process server = Tones.serve();
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Goes by the manifest's launcher entry, so a change of launcher activity needs no
			// change here.
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
			Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, main).setup().get();
			// The result is not checked: after the 10 s limit the rows are printed as they are.
			Tones.idleUntil(() -> TonesData.ITEMS.stream().allMatch(item -> item.isFileDownloaded()));
			ListView list = (ListView) activity.findViewById(R.id.tone_list);
			System.out.println(activity.getTitle());
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				// Maps the drawable resource id to a word: live play, dim play or pause.
				int image = Tones.playImage(row);
				System.out.println(((TextView) row.findViewById(R.id.tvTitle)).getText() + "  "
						+ ((TextView) row.findViewById(R.id.tvDescription)).getText() + "  "
						+ (image == R.drawable.play ? "play (live)" : image == R.drawable.play_dim ? "play (dim)" : "pause"));
			}
		} finally {
			server.destroy();
		}
	}
}
