// Stand-in for the Google Mobile Ads SDK's interstitial ad: loading answers later on the main
// thread, as the SDK does, and showing opens a plain dialog with the word "Ad".
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private Context mContext;
	private AdListener mListener;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// Always reports success here, whereas the SDK may call onAdFailedToLoad instead.
				if (mListener != null) {
					mListener.onAdLoaded();
				}
			}
		});
	}

	public void show() {
		new AlertDialog.Builder(mContext).setMessage("Ad").show();
	}
}
