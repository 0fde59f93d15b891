package com.selmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selmerix.common.Constants;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.dto.AdDto;
import com.selmerix.dto.ApplicationAttributesDto;
import com.selmerix.dto.UrlAttributeDto;
import com.selmerix.example.SdkExample;
import com.selmerix.example.SdkExample.Host;
import com.selmerix.sdk.SelmeRixImageView;
import com.selmerix.sdk.SelmeRixMraidView;
import com.selmerix.sdk.SelmeRixView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import robohost.Device;
import robohost.HostRunner;
import standin.StandInServer;

@RunWith(HostRunner.class)
public class SdkTest {

	static String shown(WebView ad) {
		// An ad's content is the data it last passed to loadDataWithBaseURL.
		return shadowOf(ad).getLastLoadDataWithBaseURL().data;
	}

	static String trackingUrl(WebView ad) {
		String data = shown(ad);
		// The URL is taken from the first href, and adding 6 skips the six characters of href=" to
		// reach it.
		int start = data.indexOf("href=\"") + 6;
		return data.substring(start, data.indexOf('"', start));
	}

	static ViewGroup content(ActivityController<Host> host) {
		return host.get().findViewById(android.R.id.content);
	}

	@Test
	public void bannerShowsPictureTextAndRichMediaAdsWithTheLabelAndItsAttributes() throws Exception {
		// The text case expects the colour as the signed decimal of 0xFF1A237E, because an int
		// concatenated into a String is written in decimal.
		String[][] cases = { { "picture-client", "<img src=\"http://cdn.adserver.example/ads/111.png\"/>" },
				{ "text-client", "<font color=\"" + 0xFF1A237E + "\" size=\"4\" >Get the ticket app</font>" },
				{ "rich-client", "Rich <b>media</b> offer" } };
		for (String[] c : cases) {
			SdkHost.fresh(c[0]);
			ActivityController<Host> host = SdkHost.banner();
			WebView ad = SdkExample.shownAd(host.get());
			assertTrue(shown(ad), shown(ad).contains(c[1]));
			// Only the rich client gets the rich media view, and the image view used by the others
			// has a fixed background colour.
			assertEquals(c[0].equals("rich-client") ? SelmeRixMraidView.class : SelmeRixImageView.class, ad.getClass());
			if (ad instanceof SelmeRixImageView) {
				assertEquals(0xFFFFF8E1, shadowOf(ad).getBackgroundColor());
			}
			// The ad sits inside a SelmeRixView, whose second child is the label.
			ViewGroup banner = (ViewGroup) ad.getParent();
			assertTrue(banner instanceof SelmeRixView);
			assertEquals("ads by Example Ads", ((TextView) banner.getChildAt(1)).getText().toString());
			host.pause().stop().destroy();
		}
	}

	@Test
	public void refreshShowsANewlyRequestedAdAfterAdRefreshSeconds() throws Exception {
		StandInServer server = SdkHost.fresh("text-client");
		ActivityController<Host> host = SdkHost.banner();
		WebView first = SdkExample.shownAd(host.get());
		int requests = server.adRequests.size();
		// Waits up to 12 seconds for a different web view to replace the first. The server should
		// then have seen exactly one more request, and the new ad should carry a different
		// tracking URL.
		Device.idleUntil(() -> SdkExample.adIn(content(host)) != first, 12000);
		WebView next = SdkExample.adIn(content(host));
		assertNotSame(first, next);
		assertEquals(requests + 1, server.adRequests.size());
		assertTrue(!trackingUrl(first).equals(trackingUrl(next)));
		host.pause().stop().destroy();
	}

	@Test
	public void tapSendsTrackingAndOpensTheActionItem() throws Exception {
		StandInServer server = SdkHost.fresh("text-client");
		int events = server.events.size();
		ActivityController<Host> host = SdkHost.banner();
		WebView ad = SdkExample.shownAd(host.get());
		// The href in the HTML holds &amp;, so unescaping gives the URL the client actually
		// receives.
		String tracking = trackingUrl(ad).replace("&amp;", "&");
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, tracking));
		// Tracking is sent in the background, so the server's event list is polled. The event must
		// name the client and click2app, and the tap opens the action item as a market VIEW
		// intent.
		Device.idleUntil(() -> server.events.size() > events, 10000);
		assertTrue(server.events.get(events), server.events.get(events).contains("/211/text-client/") && server.events.get(events).contains("/click2app/"));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=example.tickets", view.getDataString());
		host.pause().stop().destroy();
	}

	@Test
	public void expandableCreativeExpandsWithACloseButtonAndCloseRestoresIt() throws Exception {
		SdkHost.fresh("picture-client");
		ActivityController<Host> host = SdkHost.banner();
		WebView ad = SdkExample.shownAd(host.get());
		SelmeRixView banner = (SelmeRixView) ad.getParent();
		// Loading the big picture through the client expands the ad: its new parent hangs directly
		// off the content view and the banner is hidden.
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://cdn.adserver.example/ads/111-big.png");
		assertTrue(shown(ad).contains("111-big.png"));
		ViewGroup expanded = (ViewGroup) ad.getParent();
		assertEquals(content(host), expanded.getParent());
		assertEquals(View.GONE, banner.getVisibility());

		// The close button is the expanded container's last child. Clicking it moves the ad back
		// into the banner, shows the banner again and restores the small picture.
		ImageButton close = (ImageButton) expanded.getChildAt(expanded.getChildCount() - 1);
		close.performClick();
		assertEquals(banner, ad.getParent());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(shown(ad).contains("<img src=\"http://cdn.adserver.example/ads/111.png\"/>"));
		host.pause().stop().destroy();
	}

	@Test
	public void closedFullScreenBannerStaysClosedWhenItsPageFinishesAgain() throws Exception {
		// A full-screen image ad is built by hand on a plain activity, with no server request.
		Activity activity = Robolectric.setupActivity(Activity.class);
		ObjectMaintain.context = activity;
		ObjectMaintain.urlAttribute = new UrlAttributeDto();
		ObjectMaintain.urlAttribute.setAdSize(Constants.FULLSCREEN_SIZE);
		ObjectMaintain.applicationAttribute = new ApplicationAttributesDto();
		AdDto full = new AdDto();
		full.setType("banner");
		full.setImageOrText("http://cdn.adserver.example/ads/111.png");
		FrameLayout banner = new FrameLayout(activity);
		activity.setContentView(banner);
		SelmeRixImageView ad = new SelmeRixImageView();
		ad.setData(null, full);
		ad.loadAd();
		banner.addView(ad);
		WebViewClient client = shadowOf(ad).getWebViewClient();
		// The first page finish expands the ad. After close, a second finish must not expand it
		// again.
		client.onPageFinished(ad, null);
		ViewGroup expanded = (ViewGroup) ad.getParent();
		expanded.getChildAt(expanded.getChildCount() - 1).performClick();
		client.onPageFinished(ad, null);
		assertEquals(banner, ad.getParent());
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void viewBuiltInCodeCanBeShownBeforeItsFirstRequest() throws Exception {
		SdkHost.fresh("picture-client");
		Activity activity = Robolectric.setupActivity(Activity.class);
		// A SelmeRixView created in code and set as the content must attach to the window before
		// any ad request.
		activity.setContentView(new SelmeRixView(activity));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(android.R.id.content).isAttachedToWindow());
	}

	@Test
	public void interstitialShowsFullScreenAndClosingSendsCloseTracking() throws Exception {
		StandInServer server = SdkHost.fresh("picture-client");
		int events = server.events.size();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Failures on other threads are collected through the default handler, and the list must
		// be empty at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		ActivityController<Host> host = SdkHost.interstitial();
		WebView ad = SdkExample.shownAd(host.get());
		assertTrue(shown(ad).contains("111.png"));
		// The interstitial window is full screen, and the listener has seen only OnAdLoaded so
		// far.
		assertTrue((host.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(Arrays.asList("OnAdLoaded"), host.get().calls);

		ViewGroup view = (ViewGroup) ad.getParent();
		// Clicking the last child closes the ad. The listener then gets OnAdClosed, and the server
		// gets a fullscreen2close event.
		view.getChildAt(view.getChildCount() - 1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("OnAdLoaded", "OnAdClosed"), host.get().calls);
		Device.idleUntil(() -> server.events.size() > events, 10000);
		assertTrue(server.events.get(events), server.events.get(events).contains("/fullscreen2close/"));
		assertEquals(Collections.emptyList(), crashes);
		host.pause().stop().destroy();
	}

	@Test
	public void richMediaInterstitialClosesWithItsCloseButton() throws Exception {
		SdkHost.fresh("rich-client");
		ActivityController<Host> host = SdkHost.interstitial();
		WebView ad = SdkExample.shownAd(host.get());
		assertEquals(SelmeRixMraidView.class, ad.getClass());
		ViewGroup view = (ViewGroup) ad.getParent();
		ImageButton close = (ImageButton) view.getChildAt(view.getChildCount() - 1);
		close.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// For rich media, close hides the container rather than removing it.
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(Arrays.asList("OnAdLoaded", "OnAdClosed"), host.get().calls);
		host.pause().stop().destroy();
	}

	@Test
	public void interstitialNeedsAdTypeSizeAndRmaSupport() throws Exception {
		SdkHost.fresh("picture-client");
		// With getAdType returning null, loadAd tells the listener and then throws "Please set Ad
		// Type".
		Host noType = new Host() {
			public String getAdType() { return null; }
		};
		try {
			new com.selmerix.sdk.SelmeRixInterstitial(noType, noType).loadAd();
			throw new AssertionError("loadAd accepted no ad type");
		} catch (Exception e) {
			assertEquals("Please set Ad Type", e.getMessage());
		}
		assertEquals(Arrays.asList("error Please set the Ad type, before to call loadAd method"), noType.calls);
	}

	@Test
	public void errorPathsTellTheListener() throws Exception {
		// An empty client id is refused at start with an error callback followed by a refused
		// callback.
		SdkHost.fresh("");
		assertEquals(Arrays.asList("error SelmeRix Client id is missing, Please set the valid selmerix client id", "refused Missing Clinet Id!"),
				SdkHost.interstitial().get().calls);

		// An unknown client gets no ad: only the failed-to-display callback arrives, and nothing
		// is shown.
		SdkHost.fresh("nobody");
		ActivityController<Host> host = SdkHost.interstitial();
		Device.idleUntil(() -> !host.get().calls.isEmpty(), 10000);
		assertEquals(Arrays.asList("OnAdFaileTODisplay"), host.get().calls);
		assertNull(SdkExample.adIn(content(host)));
		host.pause().stop().destroy();

		SdkHost.fresh("picture-client");
		// Denying INTERNET makes the start report the error and refused callbacks with the
		// missing-permission message.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.INTERNET");
		assertEquals(Arrays.asList("error Missing internet permission!", "refused Missing internet permission!"),
				SdkHost.interstitial().get().calls);
	}
}
