/*
 * Callbacks an interstitial ad host implements for load, display, click, close and errors, plus
 * the size, type and support values it reports.
 */
package com.selmerix.sdk;

public interface IInterstitialInterface {
	void OnAdClosed();
	void OnAdClicked();
	String getAdSize();
	String getAdType();
	String getRmsSupport();
	void onAdFaileToLoad();
	void OnAdFaileTODisplay();
	void OnInterstitialAdErrorMessage(String strError);
	void OnAdLoaded();
}
