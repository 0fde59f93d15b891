/*
 * Turns the host activity into a full-screen ad screen whose whole content is one SelmeRixView.
 * loadAd checks that the app listener is set and supplies ad type, size and RMS support, reporting
 * each missing value to the listener before throwing, then sets window flags and the content view.
 * The view gets this object as its listener, so its callbacks and getter calls pass through the
 * null-guarded forwarding methods below.
 */
package com.selmerix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Full-screen interstitial that shows a SelmeRixView as the activity's whole content. Listener
 * callbacks are forwarded to the app's listener.
 */
public class SelmeRixInterstitial implements IInterstitialInterface {
	
	/**
	 * Receives forwarded callbacks and supplies the ad type, size and RMS support values.
	 */
	private IInterstitialInterface iInterstitialListener = null;
	/**
	 * Created only by loadAd, so restoreState does nothing before the first load.
	 */
	private SelmeRixView komilMobileView = null;
	private Activity activity = null;
	
	public SelmeRixInterstitial(Activity parentActivity ,  final IInterstitialInterface iInterstitialListener){
		this.activity = parentActivity;
		this.iInterstitialListener = iInterstitialListener;
	}
	
	/**
	 * Checks run in order: listener, type, size, RMS support; the first failure ends the call, and
	 * only the later three report a message first.
	 */
	public void loadAd() throws Exception{
		if(iInterstitialListener == null){
			throw new Exception("Please set the SelmeRixInterstitial.IInterstitialInterface Listener before to call load method");
		}
		if(iInterstitialListener.getAdType() == null){
			iInterstitialListener.OnInterstitialAdErrorMessage("Please set the Ad type, before to call loadAd method");
			throw new Exception("Please set Ad Type");
		}
		if(iInterstitialListener.getAdSize() == null){
			iInterstitialListener.OnInterstitialAdErrorMessage("Please set the Ad Size, before to call loadAd method");
			throw new Exception("Please set Ad Size");
		}
		if(iInterstitialListener.getRmsSupport() == null){
			iInterstitialListener.OnInterstitialAdErrorMessage("Please set the Ad rmasupport, before to call loadAd method");
			throw new Exception("Please set Ad RMS Support");
		}
		komilMobileView = new SelmeRixView(activity);
		// Registering this object instead of the app listener routes every view callback through
		// the forwarding methods.
		komilMobileView.setListener(this);
		
		RelativeLayout.LayoutParams layoutParams;

		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// FLAG_FULLSCREEN hides the status bar and FLAG_LAYOUT_NO_LIMITS lets the window extend
		// past the screen decorations; both are set before the content view replaces the
		// activity's layout.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);		
		activity.setContentView(komilMobileView, layoutParams );
	}

	
	public void restoreState(Bundle savedInstanceState){
		if(komilMobileView != null)
			komilMobileView.restoreState(savedInstanceState);
	}
	
	@Override
	public void OnAdClicked() {
		if(iInterstitialListener != null)
			iInterstitialListener.OnAdClicked();
	}

	@Override
	public void OnAdClosed() {
		if(iInterstitialListener != null)
			iInterstitialListener.OnAdClosed();
	}

	@Override
	public void OnAdFaileTODisplay() {
		if(iInterstitialListener != null)
			iInterstitialListener.OnAdFaileTODisplay();
	}

	@Override
	public void OnAdLoaded() {
		if(iInterstitialListener != null)
			iInterstitialListener.OnAdLoaded();
		
	}

	@Override
	public void OnInterstitialAdErrorMessage(String errorMessage) {
		if(iInterstitialListener != null)
			iInterstitialListener.OnInterstitialAdErrorMessage(errorMessage);
		
	}
	@Override
	public String getAdSize() {
		// A null result here is what loadAd treats as a missing setting.
		return (iInterstitialListener != null) ? iInterstitialListener.getAdSize() : null;
	}
	@Override
	public String getAdType() {
		return (iInterstitialListener != null) ? iInterstitialListener.getAdType() : null;
	}
	@Override
	public String getRmsSupport() {
		return (iInterstitialListener != null) ? iInterstitialListener.getRmsSupport() : null;
	}


	@Override
	public void onAdFaileToLoad() {
		if(iInterstitialListener != null)
			iInterstitialListener.onAdFaileToLoad();
	}
	
	

}
