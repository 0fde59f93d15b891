/*
 * Hosts the SelmeRix SDK in a small activity under Robolectric and prints what it shows. start
 * points the SDK's preferences at the test server. Host either inflates a banner layout or loads
 * an interstitial as its own listener. shownAd waits for the ad WebView and finishes its page, and
 * each test then taps the ad or its close button and waits for the resulting request to reach the
 * server.
 */
package com.selmerix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selmerix.sdk.IInterstitialInterface;
import com.selmerix.sdk.SelmeRixInterstitial;
import com.selmerix.sdk.SelmeRixView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import robohost.Device;
import robohost.HostRunner;
import standin.StandInServer;

/**
 * The SDK's example, one method an app: a host activity shows a SelmeRixView banner inflated
 * from its layout, or a SelmeRixInterstitial with a listener, served by the stand-in ad server;
 * it prints the ads, the listener's calls and the tracking requests that a tap sends.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {
	/** The host app: a banner from its layout attributes, or an interstitial with a listener. */
	public static class Host extends Activity implements IInterstitialInterface {
		/**
		 * Public, so the tests can read the listener's calls in order.
		 */
		public final List<String> calls = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			// The interstitial path returns before setContentView, so Host sets no layout of its
			// own.
			if (getIntent().getBooleanExtra("interstitial", false)) {
				try {
					new SelmeRixInterstitial(this, this).loadAd();
				} catch (Exception e) {
					// An exception from the constructor or from loadAd is recorded as a refused
					// call, and onCreate still completes.
					call("refused " + e.getMessage());
				}
				return;
			}
			// The layout is looked up by name, so the banner's attributes come from the
			// selmerix_banner resource.
			setContentView(getResources().getIdentifier("selmerix_banner", "layout", getPackageName()));
		}

		public void OnAdClosed() { call("OnAdClosed"); }
		public void OnAdClicked() { call("OnAdClicked"); }
		/**
		 * Values Host gives through IInterstitialInterface: size 320x480, type picture, rms
		 * support A.
		 */
		public String getAdSize() { return "320x480"; }
		public String getAdType() { return "picture"; }
		public String getRmsSupport() { return "A"; }
		public void onAdFaileToLoad() { call("onAdFaileToLoad"); }
		public void OnAdFaileTODisplay() { call("OnAdFaileTODisplay"); }
		public void OnInterstitialAdErrorMessage(String error) { call("error " + error); }
		public void OnAdLoaded() { call("OnAdLoaded"); }

		void call(String what) {
			System.out.println("listener: " + what);
			calls.add(what);
		}
	}

	@Test
	public void banner() throws Exception {
		StandInServer server = start();
		ActivityController<Host> bannerHost = Robolectric.buildActivity(Host.class).setup();
		WebView ad = shownAd(bannerHost.get());
		System.out.println("banner ad shown: " + shadowOf(ad).getLastLoadDataWithBaseURL().data);
		// Prints the second child of the ad's parent, a TextView placed beside the WebView.
		System.out.println("banner label: " + ((TextView) ((ViewGroup) ad.getParent()).getChildAt(1)).getText());
		Device.screenshot(bannerHost.get(), "sdk-banner");

		// The tracking URL comes from SelmeRixView's static currentAd, read by reflection; passing
		// it to shouldOverrideUrlLoading acts as a tap on the ad.
		String tracking = ((com.selmerix.dto.AdDto) org.robolectric.util.ReflectionHelpers.getStaticField(SelmeRixView.class, "currentAd")).getTrackingUrl();
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, tracking);
		Device.idleUntil(() -> !server.events.isEmpty(), 10000);
		System.out.println("tap: tracking request received by the server: " + server.events);
		// The tap also starts an activity, and its action and data are printed.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("tap: started " + view.getAction() + " " + view.getData());
		bannerHost.pause().stop().destroy();
	}

	@Test
	public void interstitial() throws Exception {
		StandInServer server = start();
		ActivityController<Host> full = Robolectric.buildActivity(Host.class, new Intent().putExtra("interstitial", true)).setup();
		WebView interstitial = shownAd(full.get());
		System.out.println("interstitial ad requested: " + server.adRequests);
		System.out.println("interstitial ad shown: " + shadowOf(interstitial).getLastLoadDataWithBaseURL().data);
		System.out.println("listener calls: " + full.get().calls);
		Device.screenshot(full.get(), "sdk-interstitial");

		ViewGroup view = (ViewGroup) interstitial.getParent();
		// The close button is the last child of the ad's parent; idling the main looper then
		// delivers the handler messages that the click sends.
		view.getChildAt(view.getChildCount() - 1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Device.idleUntil(() -> !server.events.isEmpty(), 10000);
		System.out.println("close: listener calls: " + full.get().calls);
		System.out.println("close: tracking request received by the server: " + server.events);
		full.pause().stop().destroy();
	}

	/** Installs the app and gives the SDK its own setting: where its ad server is. */
	private static StandInServer start() throws Exception {
		StandInServer server = Device.server();
		Context app = Device.install();
		app.getSharedPreferences("selmerix", Context.MODE_PRIVATE).edit().putString("base_url", server.adBaseUrl())
				.putString("notification_url", server.adBaseUrl().replace("request", "notify")).commit();
		return server;
	}

	/** Waits for the SDK to show an ad, then finishes loading its page as the WebView would. */
	public static WebView shownAd(Activity host) throws InterruptedException {
		ViewGroup content = host.findViewById(android.R.id.content);
		Device.idleUntil(() -> adIn(content) != null, 15000);
		WebView ad = adIn(content);
		// onPageFinished is called by hand, then the main looper is idled so the load messages
		// reach the handler and the listener.
		shadowOf(ad).getWebViewClient().onPageFinished(ad, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ad;
	}

	public static WebView adIn(ViewGroup content) {
		ViewGroup view = (ViewGroup) content.getChildAt(0);
		// A banner's SelmeRixView is the content's first child; otherwise the ad container sits
		// one level deeper. While the container is empty this returns null, which keeps idleUntil
		// waiting.
		if (!(view instanceof SelmeRixView)) {
			view = (ViewGroup) view.getChildAt(0);
		}
		return view.getChildCount() > 0 ? (WebView) view.getChildAt(0) : null;
	}
}
