/*
 * A WebView that renders one ad from an AdDto as generated HTML and reports what happens to it by
 * sending empty messages to a Handler. setData must run before loadAd, because it stores the ad
 * and handler and installs the WebViewClient whose callbacks react to taps. loadAd builds the
 * collapsed HTML, keeps a copy in originalUrl and moves state from LOADING to DEFAULT. A tap on
 * the expandable-creative link swaps in the expanded image and can call resize, which lifts the
 * view into a new frame on the activity's content (state EXPANDED). close() reverses this through
 * mOriginalParent, mIndex and a placeholder view, then reloads the saved HTML.
 */
package com.selmerix.sdk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.selmerix.common.Constants;
import com.selmerix.common.Logger;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.dto.AdDto;

public class SelmeRixImageView extends WebView {

	protected static final int STATE_LOADING = 0;
	protected static final int STATE_HIDDEN = 1;
	protected static final int STATE_DEFAULT = 2;
	protected static final int STATE_EXPANDED = 3;
	/**
	 * Passed straight to FrameLayout.LayoutParams, so the close button is 50 by 50 raw pixels, not
	 * density-scaled.
	 */
	private static final int CLOSE_BUTTON_SIZE = 50;
	/**
	 * close() acts only in STATE_DEFAULT and STATE_EXPANDED; in any other state the close button
	 * does nothing.
	 */
	private int state;
	
	private ImageButton mCloseButton;
	/**
	 * Set by resize() to the container the view left, and used by close() to put it back.
	 */
	private ViewGroup mOriginalParent;
	/**
	 * Child index of this view in mOriginalParent when resize() ran; the placeholder holds this
	 * slot while the view is expanded.
	 */
	private int mIndex;
	private FrameLayout mExpandLayout;
	/**
	 * Holds the collapsed ad's HTML markup rather than a URL, so close() can reload the collapsed
	 * ad.
	 */
	private String originalUrl;
		
	// A value of 1 marks the interstitial placement
	private int placementType;

	/**
	 * Every send is null-checked, so a view built without setData, or after destroy(), posts no
	 * messages.
	 */
	private Handler handler = null;
	//Which Data is loaded and about which Information
	private AdDto currentAdDto;


	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public SelmeRixImageView() {
		// The context comes from a static field, so ObjectMaintain.context must be set before any
		// instance is created.
		super(ObjectMaintain.context);
		state = STATE_LOADING;
		originalUrl = null;
		// -1 matches no placement, so the view acts as a non-interstitial until setPlacementType
		// is called.
		placementType = -1;
		setId(12345);

	}
	
	/**
	 * LOAD_CACHE_ELSE_NETWORK serves cached resources, even expired ones, and only goes to the
	 * network when nothing is cached.
	 */
	public void setData(final Handler handler,final AdDto currentAdDto){
		
		//Disable scroolbar
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		setBackgroundColor(Color.TRANSPARENT);
		setSaveEnabled(true);
		
		
		// The client below reads the final parameters, which shadow these fields, so its callbacks
		// keep these values even after destroy() nulls the fields.
		this.handler = handler;		
		this.currentAdDto = currentAdDto;
		
		WebViewClient webViewClient = new WebViewClient(){
		
			@Override
			public void onPageFinished(WebView view, String url) {
				// Type 6 ads and interstitial placements get a close button once the first page
				// finishes; later loads (a reload, or the page restored by close()) leave it.
				// Interstitials keep their size; others first expand to fill the content frame, and
				// resize() adds the close button itself.
				if((currentAdDto.getType()==Constants.FULLSCREEN_TYPE_AD || placementType == Constants.PLACEMENT_TYPE_INTERSTITIAL) && mCloseButton == null){
					
					if(placementType != Constants.PLACEMENT_TYPE_INTERSTITIAL)
						resize(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
					if(mCloseButton == null)
						mCloseButton = addCloseButtonToViewGroup((ViewGroup) getParent());
					mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
				}
				// Sent after every finished page, including reloads from setVisibility, the
				// expanded content and the page restored by close(), not only the first load.
				if (handler != null) {
					handler.sendEmptyMessage(Constants.ON_AD_LOADED);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			// URLs are matched exactly (compareTo == 0); returning true stops the WebView from
			// navigating, so the ad page stays in place.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				//Click Event
				if (currentAdDto.getTrackingUrl() != null
						&& currentAdDto.getTrackingUrl()
								.compareTo(url) == 0) {
					if (handler != null) {
						// The tracking message is posted before ON_CLICK, so the Handler sees them
						// in that order.
						handler.sendEmptyMessage(Constants.SEND_AD_CLICK_TRACKING);
						handler.sendEmptyMessage(Constants.ON_CLICK);
					}
					return true;
					} else if (currentAdDto.getExpandable_creative() != null
					&& currentAdDto.getExpandable_creative()
							.compareTo(url) == 0) {
					//Expandable Creative Type Request
					view.stopLoading();
					// The expanded page links to the tracking URL, so a tap on it lands in the
					// click branch above.
					loadExpandableContent();
					// For non-interstitials, resize() creates the close button; an interstitial
					// gets one here only if it has none yet.
					if(placementType != Constants.PLACEMENT_TYPE_INTERSTITIAL)
						resize(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
					else if(mCloseButton == null)
						mCloseButton = addCloseButtonToViewGroup((ViewGroup) getParent());
					mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
					return true;
				}
				// Any other URL gets the default WebViewClient handling.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (handler != null) {
					handler.sendEmptyMessage(Constants.ON_AD_LOAD_FAILED);
				}
				Logger.logMessage(null, Log.INFO, "Web Page Loading Error Code " + errorCode + " description " + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}	
		};
		setWebViewClient(webViewClient);	
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Each visibility change reloads the current page, which finishes again and posts another
		// ON_AD_LOADED.
		reload();
		invalidate();
	}
	
	public void setPlacementType(int placementType){
		this.placementType = placementType;
	}
	
	//Main Method which takes responsibility for Loading The Ad
	public void loadAd() {
		// Types other than text, picture or fullscreen load nothing here, but the background color
		// is still applied.
		if (currentAdDto.getType() == Constants.TEXT_TYPE_AD) {
			Logger.logMessage(null, Log.DEBUG, "Loading Text TypeAd");
			loadTextTypeAd();
		} else if (currentAdDto.getType() == Constants.PICTURE_TYPE_AD
				|| currentAdDto.getType() == Constants.FULLSCREEN_TYPE_AD) {
			Logger.logMessage(null, Log.DEBUG, "Loading Banner TypeAd");
			loadPictureTypeAd();
		}
		// Apply the configured background color, if any
		if(ObjectMaintain.applicationAttribute.getBackgroundColor() != 0){
			setBackgroundColor(ObjectMaintain.applicationAttribute.getBackgroundColor());
		}
	}
	
	/**
	 * The link target is the expandable creative when there is one, else the tracking URL, so
	 * either tap is caught by shouldOverrideUrlLoading; every value is HTML-encoded so quotes
	 * cannot end the attribute early.
	 */
	private void loadPictureTypeAd(){
		String loadingData = "<html><body style='margin:0;padding:0;'><p style=\"text-align:center;\">";
		if (currentAdDto.getExpandable_creative() != null) {
			loadingData += "<a href=\""
					+ htmlEncode(currentAdDto.getExpandable_creative())
					+ "\"" + "  style=\"text-decoration:none\">";
		} else {
			loadingData += "<a href=\""
					+ htmlEncode(currentAdDto.getTrackingUrl())
					+ "\">";
		}
		loadingData += "<table width=\"100%\" height=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td align=\"center\" width=\"100%\" height=\"100%\"><div align=\"center\">";
		loadingData += "<img src=\""
				+ htmlEncode(currentAdDto.getImageOrText())
				+ "\"/>";
		loadingData += "</div></td></tr></table>";
		loadingData += "</a></p></body></html>";
		
		// Kept so close() can restore the collapsed ad after an expansion.
		originalUrl = loadingData;
		state = STATE_DEFAULT;
		loadDataWithBaseURL(null, loadingData, "text/html", "utf-8", null);
	}
	
	private void loadTextTypeAd(){
		String loadingData = "<html><body style='margin:0;padding:0;'>";
		String temp = "<font ";
		boolean isSet = false;
		// Each font attribute is added only when its setting is non-zero; for example a color
		// alone gives a font tag with only a color attribute, and with all three zero isSet stays
		// false and no font tag is written.
		if (ObjectMaintain.applicationAttribute.getTextColor() != 0) {
			temp += "color=\""
					+ ObjectMaintain.applicationAttribute.getTextColor()
					+ "\" ";
			isSet = true;
		}
		if (ObjectMaintain.applicationAttribute.getTextSize() != 0) {
			temp += "size=\""
					+ ObjectMaintain.applicationAttribute.getTextSize()
					+ "\" ";
			isSet = true;
		}
		if (ObjectMaintain.applicationAttribute.getTextfont() != 0) {
			temp += "face=\""
					+ ObjectMaintain.applicationAttribute.getTextfont()
					+ "\"";
			isSet = true;
		}
		temp += ">";
		loadingData += "<a href=\"";
		if (currentAdDto.getExpandable_creative() != null) {
			loadingData += htmlEncode(currentAdDto
					.getExpandable_creative());
		} else {
			loadingData += htmlEncode(currentAdDto
					.getTrackingUrl());
		}
		
		loadingData += "\"" + " style=\"text-decoration:none\"><table width=\"100%\" height=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr><td align=\"center\"><div align=\"center\">";
		if (isSet) {
			loadingData += temp;
		}
		loadingData += htmlEncode(currentAdDto
				.getImageOrText());
		if (isSet) {
			loadingData += "</font>";
		}
		loadingData += "</div></td></tr></table></a>";
		loadingData += "</body></html>";
		
		originalUrl = loadingData;
		state = STATE_DEFAULT;
		loadDataWithBaseURL(null, loadingData, "text/html", "utf-8", null);
	}
	
	/**
	 * Neither originalUrl nor state changes here, so the collapsed HTML stays available for
	 * close().
	 */
	private void loadExpandableContent(){
		String loadingData = "<html><body style='margin:0;padding:0;'><p style=\"text-align:center;\">";
		loadingData += "<a href=\""
				+ htmlEncode(currentAdDto.getTrackingUrl())
				+ "\">";
		loadingData += "<img src=\""
				+ htmlEncode(currentAdDto.getExpandable_creative())
				+ "\"/>";
		loadingData += "</a></p></body></html>";
		loadDataWithBaseURL(null, loadingData, "text/html", "utf-8", null);
	}
	
	private static String htmlEncode(String value) {
		// Passes null through instead of encoding it.
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		// Every load in this class goes through here, so the full HTML is logged at debug level
		// before loading.
		Logger.logMessage(null, Log.DEBUG, "Loading ad : " + data);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	
	/**
	 * If the view has no parent, only mExpandLayout is created and state stays unchanged.
	 */
	private void resize(int width, int height){
		Logger.logMessage(null, Log.INFO, "Resize Called");
		FrameLayout content = (FrameLayout) getRootView().findViewById(android.R.id.content);
		FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(width, height);

		View placeholderView = new View(getContext());
		placeholderView.setLayoutParams(getLayoutParams());


		mExpandLayout = new FrameLayout(getContext());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		mExpandLayout.setLayoutParams(layoutParams);
		mOriginalParent = (ViewGroup) getParent();

		
		if (mOriginalParent != null) {
			// modify the View hierarchy
			int count = mOriginalParent.getChildCount();	
			// Starting at count means a view not found among the children puts the placeholder at
			// the end; for example, as child 2 of 4 it gets index 2.
			mIndex = count;
			for (int i = 0; i < count; i++) {
				if (mOriginalParent.getChildAt(i) == this) {
					mIndex = i;
					break;
				}
			}
				
			setLayoutParams(adParams);		
			mOriginalParent.removeView(this);
			mExpandLayout.addView(this);		
			// getParent() is now mExpandLayout, so the button sits at the top right over the
			// expanded ad.
			mCloseButton = addCloseButtonToViewGroup((ViewGroup) getParent());		
			mCloseButton.setId(43);		
			mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			content.addView(mExpandLayout);
			mOriginalParent.addView(placeholderView, mIndex);
			// The whole original container is hidden while expanded, not only the placeholder.
			mOriginalParent.setVisibility(View.GONE);
			state = STATE_EXPANDED;
		}
		
	}

	// After Close we need to Clear all the views
	// Also need to reshow the original view
	private void close() {
		// Reached only through the close button's click listener.
		switch (state) {
		case STATE_DEFAULT:
			ViewGroup vg = (ViewGroup) getParent();
			// Hides the parent rather than removing the view; interstitials skip DISABLE_REFRESH.
			vg.setVisibility(View.GONE);
			if (handler != null){
				if(placementType != Constants.PLACEMENT_TYPE_INTERSTITIAL)
					handler.sendEmptyMessage(Constants.DISABLE_REFRESH);
				if(currentAdDto.getType() == Constants.FULLSCREEN_TYPE_AD)
					handler.sendEmptyMessage(Constants.SEND_AD_CLOSE_TRACKING);
				handler.sendEmptyMessage(Constants.ON_CLOSE_CLICK);
			}
			break;
		case STATE_EXPANDED:
			if (mExpandLayout != null && mOriginalParent != null) {
				((ViewGroup) mExpandLayout.getParent())
						.removeView(mExpandLayout);
				mExpandLayout.removeView(this);
				// The placeholder at mIndex still holds the pre-expansion layout params, so it
				// must be read before it is removed.
				setLayoutParams(mOriginalParent.getChildAt(mIndex).getLayoutParams());
				mOriginalParent.removeViewAt(mIndex);
				mOriginalParent.addView(this, mIndex);
				mOriginalParent.setVisibility(View.VISIBLE);
				state = STATE_DEFAULT;
				loadDataWithBaseURL(null, originalUrl, "text/html", "utf-8", null); // reloading original View
				if (handler != null){
					if(currentAdDto.getType() == Constants.FULLSCREEN_TYPE_AD)
						handler.sendEmptyMessage(Constants.SEND_AD_CLOSE_TRACKING);
					handler.sendEmptyMessage(Constants.ON_CLOSE_CLICK);
				}
			}
			// ENABLE_REFRESH is sent even when the restore above was skipped.
			if (handler != null)
				handler.sendEmptyMessage(Constants.ENABLE_REFRESH);
			break;

		default:
			break;
		}

	}

	private ImageButton addCloseButtonToViewGroup(final ViewGroup vg) {

		final ImageButton closeButton = new ImageButton(getContext());
		FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
				CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
		buttonLayout.gravity = Gravity.RIGHT;
		closeButton.setLayoutParams(buttonLayout);

		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// Without a container the button is still returned, so callers can set its image safely.
		if (vg != null) {
			vg.addView(closeButton);
		}
		return closeButton;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void destroy() {
		
		// removeAllViews on mOriginalParent empties that whole container, not just this view; any
		// exception is logged, and super.destroy() runs either way.
		try {
			handler = null;
			currentAdDto=null;
			state=STATE_LOADING;
			mCloseButton = null;
			if(mExpandLayout != null){
				mExpandLayout.removeAllViews();
				mExpandLayout = null;
			}
			if(mOriginalParent != null){
				mOriginalParent.removeAllViews();
				mOriginalParent = null;
			}
			originalUrl = null;
			
		} catch (Exception e) {
			Logger.logMessage(null, Log.INFO, "SelmeRixImage Destroy Error " + e.getMessage());
		}
		super.destroy();
	}

}
