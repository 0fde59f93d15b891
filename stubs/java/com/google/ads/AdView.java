/*
 * Stand-in for the ad service's banner view (com.google.ads): an ad service is not rebuilt here.
 * It keeps its unit id and the request it was given, takes the size AdSize gives and shows a
 * plain labelled placeholder.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends TextView {
	private final String adUnitId;
	private AdRequest request;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		float density = activity.getResources().getDisplayMetrics().density;
		int width = adSize.getWidth() == AdSize.FULL_WIDTH ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (adSize.getWidth() * density);
		setLayoutParams(new LinearLayout.LayoutParams(width, (int) (adSize.getHeight() * density)));
		setBackgroundColor(Color.rgb(255, 204, 0));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
		this.request = request;
		setText("Ad " + adUnitId);
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public AdRequest getRequest() {
		return request;
	}
}
