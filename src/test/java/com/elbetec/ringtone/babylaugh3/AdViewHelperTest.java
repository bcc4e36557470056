/*
 * Robolectric checks of the ad banner on the detail screen, using the ads classes under stubs. The
 * container R.id.mrLayout starts hidden with its AdView already added, and it is shown with one
 * animation once the ad loads. The AdView pauses, resumes and is destroyed with the activity. A
 * failed load keeps the container hidden and swaps in a fresh AdView about six seconds later. The
 * banner size depends on the screen height.
 */
package com.elbetec.ringtone.babylaugh3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdViewHelperTest {

	/**
	 * Detail screen for item id "1", built the way a tap on the list starts it.
	 */
	private static ActivityController<ToneDetailActivity> detail() {
		return Robolectric.buildActivity(ToneDetailActivity.class,
				new Intent().putExtra(ToneDetailFragment.ARG_ITEM_ID, "1"));
	}

	/**
	 * The helper keeps the AdView as the container's only child, at index 0.
	 */
	private static AdView banner(Activity activity) {
		return (AdView) ((LinearLayout) activity.findViewById(R.id.mrLayout)).getChildAt(0);
	}

	@Test
	public void bannerShowsOnceLoadedAndFollowsTheLifecycle() {
		ActivityController<ToneDetailActivity> controller = detail().create().start();
		LinearLayout container = (LinearLayout) controller.get().findViewById(R.id.mrLayout);
		// After create and start no ad has loaded yet, so the container is GONE even though the
		// AdView is in it.
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(1, container.getChildCount());

		// Loading completes by the time the activity is visible: the container shows, with exactly
		// one animation and still one child.
		controller.resume().visible();
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(1, shadowOf(container).getAnimations().size());
		assertEquals(1, container.getChildCount());

		AdView ad = banner(controller.get());
		controller.pause();
		assertTrue(ad.isPaused());
		controller.resume();
		assertFalse(ad.isPaused());
		controller.pause().stop().destroy();
		assertTrue(ad.isDestroyed());
	}

	@Test
	public void aFailedLoadStaysHiddenAndRetriesWithAFreshAdView() {
		Activity activity = detail().setup().get();
		LinearLayout container = new LinearLayout(activity);
		AdViewHelper helper = new AdViewHelper(activity, container, AdSize.SMART_BANNER, "");
		helper.refresh();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, container.getVisibility());
		AdView first = (AdView) container.getChildAt(0);

		// The retry falls between 5.9 s and 6.1 s: at 5900 ms the first AdView is still there, and
		// 200 ms later it has been replaced and destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
		assertSame(first, container.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotSame(first, container.getChildAt(0));
		assertTrue(first.isDestroyed());
		assertEquals(1, container.getChildCount());
		assertEquals(View.GONE, container.getVisibility());

		// destroy cancels the pending retry and removes the AdView, so after 7 s the container is
		// empty.
		helper.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void bannerSizeFollowsTheScreenHeight() {
		// A 640dp-high screen gets the 300x250 medium rectangle.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp");
		assertSame(AdSize.MEDIUM_RECTANGLE, banner(detail().setup().get()).getAdSize());

		// At 480dp the smart banner is used and the container is 200 px high; at xhdpi (density 2)
		// that is 100 dp.
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-xhdpi");
		Activity activity = detail().setup().get();
		assertSame(AdSize.SMART_BANNER, banner(activity).getAdSize());
		assertEquals(200, activity.findViewById(R.id.mrLayout).getLayoutParams().height);
	}
}
