// Stand-in for the Google Mobile Ads SDK's banner view: no ad network can be reached here, so it
// is an empty view of the banner's size that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize mAdSize = AdSize.BANNER;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mAdSize.width * density), widthMeasureSpec),
				resolveSize((int) (mAdSize.height * density), heightMeasureSpec));
	}

	/**
	 * Does nothing in this stub; the SDK's loadAd fetches and shows a banner.
	 */
	public void loadAd(AdRequest adRequest) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
