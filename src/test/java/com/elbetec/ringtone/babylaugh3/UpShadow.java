/*
 * A Robolectric shadow of Activity.navigateUpTo that stores the intent in up and returns true
 * without starting anything. up is static and keeps its last value across tests, so read it right
 * after the Up press.
 */
package com.elbetec.ringtone.babylaugh3;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's part of Up navigation, which Robolectric does not play: records where an activity
 * navigates up to. Set for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class UpShadow extends ShadowActivity {
	static Intent up;

	@Implementation
	protected boolean navigateUpTo(Intent upIntent) {
		up = upIntent;
		return true;
	}
}
