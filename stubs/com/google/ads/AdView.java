/*
 * Stand-in for the ad service's banner view (the ad service is not rebuilt here).
 * Layouts hold it like the real one; it takes no room and loadAd shows nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	/**
	 * The ad attributes in attrs go unread, unlike the real view.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// shows nothing, so it takes no height (a plain View would fill its parent)
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	public void loadAd(AdRequest request) {
		// no ads: nothing is requested or shown
	}
}
