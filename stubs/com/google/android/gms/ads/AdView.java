// Stand-in for the ads SDK (not the real one): fetches no ad and shows a plain box with "Ad" in
// it. loadAd answers later on the main thread: a failure with no ad unit id, else a loaded ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Pause and destroy only set flags; destroy drops any load result not yet delivered.
 */
public class AdView extends TextView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId = "";
	private AdSize adSize;
	private AdListener adListener;
	private boolean paused;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 210, 60));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		float density = getResources().getDisplayMetrics().density;
		setMinimumHeight((int) (adSize.getHeight() * density));
		setMinimumWidth(Math.max(0, (int) (adSize.getWidth() * density)));
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			public void run() {
				if (destroyed || adListener == null)
					return;
				// The real SDK throws from loadAd when the ad unit id or size is unset; here only
				// an empty id fails, through the listener.
				if (adUnitId == null || adUnitId.isEmpty())
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				else
					adListener.onAdLoaded();
			}
		});
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public void destroy() {
		destroyed = true;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
