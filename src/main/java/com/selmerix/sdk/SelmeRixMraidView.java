package com.selmerix.sdk;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.selmerix.common.Constants;
import com.selmerix.common.Logger;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.dto.AdDto;

/**
 * WebView that renders a rich media ad: rma markup, an iframe of a URL or a script. Like
 * SelmeRixImageView it tells the handler when the ad has loaded or failed and when its tracking
 * URL is tapped. An interstitial gets a close button once its page has finished.
 */
public class SelmeRixMraidView extends WebView {

	private static final int CLOSE_BUTTON_SIZE = 50;
	// A value of 1 marks the interstitial placement
	private int placementType;

	public SelmeRixMraidView() {
		// The context comes from shared SDK state, so that state must hold a context before
		// construction.
		super(ObjectMaintain.context);
		// Until setPlacementType is called, no page gets a close button.
		placementType = -1;
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		// Script creatives only run with JavaScript enabled.
		getSettings().setJavaScriptEnabled(true);
	}

	public void setPlacementType(int placementType) {
		this.placementType = placementType;
	}

	//Main Method which takes responsibility for Loading The Ad
	public void loadAd(final Handler handler, final AdDto currentAdDto) {
		// Each load installs a new client, so its callbacks use the handler and ad passed to the
		// latest loadAd call.
		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				if (placementType == Constants.PLACEMENT_TYPE_INTERSTITIAL) {
					// The button is added before ON_AD_LOADED is sent, so it is already in place
					// when the handler reacts.
					addCloseButton(handler);
				}
				if (handler != null) {
					handler.sendEmptyMessage(Constants.ON_AD_LOADED);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//Click Event
				if (currentAdDto.getTrackingUrl() != null
						&& currentAdDto.getTrackingUrl().compareTo(url) == 0) {
					if (handler != null) {
						handler.sendEmptyMessage(Constants.SEND_AD_CLICK_TRACKING);
						handler.sendEmptyMessage(Constants.ON_CLICK);
					}
					return true;
				}
				// Any other URL keeps the WebView's default handling.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (handler != null) {
					handler.sendEmptyMessage(Constants.ON_AD_LOAD_FAILED);
				}
				Logger.logMessage(null, Log.INFO, "Rich Media Loading Error Code " + errorCode + " description " + description);
			}
		});

		// Type 4 is an iframe URL and type 5 a script; anything else is rma markup.
		String creative = currentAdDto.getImageOrText();
		String content;
		if (currentAdDto.getType() == Constants.IFRAME_TYPE_AD) {
			// The URL is HTML-escaped, so a quote in it cannot end the src attribute.
			content = "<iframe src=\"" + TextUtils.htmlEncode(creative)
					+ "\" width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\"></iframe>";
		} else if (currentAdDto.getType() == Constants.JAVASCRIPT_TYPE_AD) {
			content = "<script type=\"text/javascript\">" + creative + "</script>";
		} else {
			content = creative;
		}
		String loadingData = "<html><body style='margin:0;padding:0;'>";
		// With a tracking URL, the whole creative sits inside a link to it. That link is how a tap
		// on the ad reaches shouldOverrideUrlLoading.
		if (currentAdDto.getTrackingUrl() != null) {
			loadingData += "<a href=\"" + TextUtils.htmlEncode(currentAdDto.getTrackingUrl())
					+ "\" style=\"text-decoration:none\">" + content + "</a>";
		} else {
			loadingData += content;
		}
		loadingData += "</body></html>";
		Logger.logMessage(null, Log.DEBUG, "Loading rich media ad, placement " + placementType + " : " + loadingData);
		// With a null base URL, the page loads with about:blank as its base.
		loadDataWithBaseURL(null, loadingData, "text/html", "utf-8", null);
	}

	/**
	 * Adds a top-right close button to the parent, as SelmeRixImageView does. Closing hides the
	 * parent and tells the handler that the ad was closed.
	 */
	private void addCloseButton(final Handler handler) {
		// This is null when the view is not attached; in that case no button is added.
		final ViewGroup vg = (ViewGroup) getParent();
		ImageButton closeButton = new ImageButton(getContext());
		FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
				CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
		// RIGHT with no vertical gravity puts the button at the top right of a FrameLayout parent.
		buttonLayout.gravity = Gravity.RIGHT;
		closeButton.setLayoutParams(buttonLayout);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the whole parent, ad and button together, without removing either.
				vg.setVisibility(View.GONE);
				if (handler != null) {
					handler.sendEmptyMessage(Constants.ON_CLOSE_CLICK);
				}
			}
		});
		if (vg != null) {
			vg.addView(closeButton);
		}
	}
}
