/*
 * Shows a banner ad in a container view and keeps trying until one loads. refresh builds a new
 * AdView with the stored unit ID and size, attaches the shared listener, adds the AdView to the
 * emptied container and requests an ad. The container starts hidden and is animated in when an ad
 * loads. On a failure, a visible container is animated out and hidden, and one refresh is queued
 * on the handler for 6000 ms later. destroy cancels that queued retry, destroys the current AdView
 * and empties the container; refresh calls it first.
 */
package com.elbetec.ringtone.babylaugh3;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewHelper {
	private static final String TAG = "AdViewHelper";
	private Context mContext;
	private AdView mAdView;
	private String mAdUnitID;
	private AdSize mAdSize;
	private ViewGroup mAdViewContainer;

	private Handler mHandler;
	private AdListener mAdViewListener;

	public AdViewHelper(Context pContext, ViewGroup adViewContianer, AdSize adSize, String adUnitID) {
		mContext = pContext;
		// The handler is bound to the looper of the thread that builds this helper, so the delayed
		// retry runs on that thread.
		mHandler = new Handler();
		mAdSize = adSize;
		mAdUnitID = adUnitID;
		mAdViewContainer = adViewContianer;
		
		// Kept hidden until the first ad loads, so an empty container takes no space.
		mAdViewContainer.setVisibility(View.GONE);
		
		mAdViewListener = new AdListener() {
			@Override
			public void onAdLoaded() {
				// Math.random()*5.0 cast to int is 0 to 4, so one of the five named cases is
				// picked; for example 0.73 gives 3.65, truncated to 3, the slide-in from the
				// bottom.
				mAdViewContainer.startAnimation(selectInAnimation((int)(Math.random()*5.0)));
				mAdViewContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e(TAG, String.format("onAdFailedToLoad(%s)", errorCode));
				// Only a shown container is animated out, so failures before any ad has loaded
				// leave it hidden with no animation.
				if (mAdViewContainer.getVisibility() == View.VISIBLE){
					mAdViewContainer.startAnimation(selectOutAnimation((int)(Math.random()*5.0)));
					mAdViewContainer.setVisibility(View.GONE);
				}

				// retry loading an ad after a delay
				mHandler.removeCallbacksAndMessages(null);
				// Clearing the queue first keeps at most one retry pending, so failures keep
				// retrying every 6000 ms until an ad loads or destroy runs.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						refresh();
					}
				}, 6000);
			}
		};
	}

	// pick an enter animation by index
	private Animation selectInAnimation(int i) {
		Animation myAnimation;
		switch (i) {
		case 0:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
			break;
		case 1:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.zoom_enter);
			break;
		case 2:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
			break;
		case 3:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.abc_slide_in_bottom);
			break;
		case 4:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.abc_slide_in_top);
			break;
		default:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
			break;
		}
		return myAnimation;
	}
	
	// pick an exit animation by index
	private Animation selectOutAnimation(int i) {
		Animation myAnimation;
		switch (i) {
		case 0:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
			break;
		case 1:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.zoom_exit);
			break;
		case 2:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
			break;
		case 3:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.abc_slide_out_bottom);
			break;
		case 4:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.abc_slide_out_top);
			break;
		default:
			myAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
			break;
		}
		
		return myAnimation;
	}
	
	public final void refresh() {
		destroy();
		mAdView = new AdView(mContext);
		mAdView.setAdUnitId(mAdUnitID);
		mAdView.setAdSize(mAdSize); 
		
		mAdView.setAdListener(mAdViewListener);
		mAdViewContainer.addView(mAdView);
		mAdView.loadAd(new AdRequest.Builder().build());
	}
	
	/**
	 * pause and resume need refresh to have run, since mAdView is only assigned there.
	 */
	public final void pause() {
		mAdView.pause();
	}
	public final void resume() {
		mAdView.resume();
	}
	public void destroy() {
		
		// Cancelling queued callbacks stops a pending retry from building a new AdView after
		// destroy; the null check lets this run before the first refresh.
		mHandler.removeCallbacksAndMessages(null);
		if (mAdView != null) {
			mAdView.destroy();
		}
		mAdViewContainer.removeAllViews();
	}
}
