package com.elbetec.ringtone.babylaugh3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * An activity representing a single Tone detail screen. It is a 'shell'
 * activity containing nothing more than a {@link ToneDetailFragment}.
 */

public class ToneDetailActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tone_detail);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Passes the ARG_ITEM_ID extra unchanged into the fragment arguments.
			arguments.putString(ToneDetailFragment.ARG_ITEM_ID, getIntent()
					.getStringExtra(ToneDetailFragment.ARG_ITEM_ID));
			ToneDetailFragment fragment = new ToneDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.tone_detail_container, fragment).commit();
		}
		// The title is always the app name, whatever the activity label is.
		setTitle(getString(R.string.app_name));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button. Use NavUtils to
			// navigate up one level in the application structure.
			if (ToneListActivity.amICalledFromExternalApps) {
				// In picker mode, goes up to the parent declared for this activity. CLEAR_TOP with
				// SINGLE_TOP reuses an existing parent instance instead of stacking a new one, so
				// the picker flow keeps its caller.
				Intent newtask = NavUtils.getParentActivityIntent(this);
				newtask.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				NavUtils.navigateUpTo(this, newtask);
			} else {
				// Outside picker mode, always goes up to ToneListActivity explicitly.
				NavUtils.navigateUpTo(this, new Intent(this,
						ToneListActivity.class));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
