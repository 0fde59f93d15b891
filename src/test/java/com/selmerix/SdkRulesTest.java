package com.selmerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmerix.common.Constants;
import com.selmerix.common.CustomException;
import com.selmerix.common.NetworkHelper;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.dto.AdDto;
import com.selmerix.dto.UrlAttributeDto;
import com.selmerix.handler.Ads;
import com.selmerix.handler.ResponseHandler;
import com.selmerix.sdk.SelmeRixMraidView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import robohost.Device;
import robohost.HostRunner;
import standin.StandInServer;

@RunWith(HostRunner.class)
public class SdkRulesTest {
	StandInServer server;
	String host;

	@Before
	public void setUp() throws Exception {
		server = SdkHost.fresh("text-client");
		// The server address as it appears in the built tracking URLs.
		host = "127.0.0.1:" + server.port();
		ObjectMaintain.context = RuntimeEnvironment.getApplication();
		ObjectMaintain.urlAttribute = new UrlAttributeDto();
		// setValue loads the stored settings first, and the setters below then override single
		// fields.
		ObjectMaintain.urlAttribute.setValue();
		ObjectMaintain.urlAttribute.setAdSize("320x50");
		ObjectMaintain.urlAttribute.setUa("UA/1 (x; y)");
		ObjectMaintain.urlAttribute.setNetworkIp("10.0.0.9");
		ObjectMaintain.urlAttribute.setUniqueDeviceId("dev 1");
		ObjectMaintain.urlAttribute.setUniqueDeviceIdKey("IMEI");
	}

	/**
	 * One ad element with impression id 99 and the given creative type and action.
	 */
	static String ad(String type, String action) {
		return "<ad><ad_id>7</ad_id><impression_id>99</impression_id><creative_type>" + type + "</creative_type><action>" + action
				+ "</action><action_item>http://shop.example/</action_item><creative>c</creative></ad>";
	}

	/**
	 * The response names other base URLs and a uuid, which successful parsing stores and later
	 * checks read back.
	 */
	String response(String status, String ads) {
		return "<response><response_status>" + status + "</response_status><base_request_url>other.example:81</base_request_url>"
				+ "<base_notification_url>other.example:82</base_notification_url><uuid_key>IMEI</uuid_key><uuid_val>u-1</uuid_val><ads>"
				+ ads + "</ads></response>";
	}

	@Test
	public void adTypeAndActionMapping() {
		// " TEXT " mapping to 2 shows that matching ignores case and surrounding spaces, and an
		// unknown string maps to 0.
		String[] types = { "banner", " TEXT ", "rma", "iframe", "javascript", "unknown" };
		byte[] codes = { 1, 2, 3, 4, 5, 0 };
		String[] actions = { "web", "call", "video", "appstore", "expandable", "html5", "iframe", "javascript", "other" };
		for (int i = 0; i < types.length; i++) {
			AdDto dto = new AdDto();
			dto.setType(types[i]);
			assertEquals(types[i], codes[i], dto.getType());
		}
		for (int i = 0; i < actions.length; i++) {
			AdDto dto = new AdDto();
			dto.setAction(actions[i]);
			// Each action maps to its position plus one, so web is 1 and javascript is 8, while
			// any other string is 0.
			assertEquals(actions[i], i < 8 ? i + 1 : 0, dto.getAction());
		}
		// With no ad size, banner stays 1, but a full-screen or medium-screen size turns banner
		// into 6.
		ObjectMaintain.urlAttribute = new UrlAttributeDto();
		AdDto noSize = new AdDto();
		noSize.setType("banner");
		assertEquals(1, noSize.getType());
		for (String fullScreen : new String[] { Constants.FULLSCREEN_SIZE, Constants.MEDIUMSCREEN_SIZE }) {
			ObjectMaintain.urlAttribute.setAdSize(fullScreen);
			AdDto dto = new AdDto();
			dto.setType("banner");
			assertEquals(6, dto.getType());
		}
	}

	@Test
	public void adsBuildsTheRequestAndCallbackUrls() throws Exception {
		ObjectMaintain.urlAttribute.setAdType("text");
		AdDto[] ads = new Ads(ObjectMaintain.context).getAds();
		String request = server.adRequests.get(server.adRequests.size() - 1);
		// The path after the request prefix is split into segments. The first 13 are fixed, with
		// the user agent and device id URL-encoded, for example "dev 1" becoming "dev+1".
		String[] segments = request.substring("/apphandler/request/".length()).split("/");
		assertArrayEquals(new String[] { "0.2.0", "Android", "text-client", "10.0.0.9", "UA%2F1+%28x%3B+y%29", "live", "xml", "text", "1",
				"IMEI", "dev+1", "320x50", "A" }, java.util.Arrays.copyOf(segments, 13));
		// The 14th segment is a timestamp with an encoded space and encoded colons, so only its
		// shape is checked.
		assertTrue(segments[13], segments[13].matches("\\d{4}-\\d\\d-\\d\\d\\+\\d\\d%3A\\d\\d%3A\\d\\d"));

		String tracking = ads[0].getTrackingUrl();
		String prefix = "http://" + host + "/apphandler/notify/0.2.0/Android/211/text-client/10.0.0.9/UA%2F1+%28x%3B+y%29/dev+1/";
		// Tracking goes to the notify path on the same host and ends in two numeric segments, then
		// click2app and 10.
		assertTrue(tracking, tracking.startsWith(prefix) && tracking.matches(".*/\\d+/\\d+/click2app/10"));
		// A banner that is not full screen gets no close-tracking URL.
		assertNull(ads[0].getCloseTrackingURl());
	}

	@Test
	public void callbackEventFollowsTheAction() throws Exception {
		// Each action picks its own event segment, and html5 adds none, so that URL ends in the
		// impression id, a number and 10.
		String[][] cases = { { "call", "banner2call/" }, { "video", "click2video/" }, { "web", "banner2web/" }, { "html5", "" } };
		for (String[] c : cases) {
			AdDto ad = new ResponseHandler().getAds(response("success", ad("banner", c[0])))[0];
			String url = callBack(ad);
			assertTrue(url, url.matches(".*/u-1/99/\\d+/" + c[1] + "10"));
		}
		// At full-screen size the event becomes fullscreen2web, and a close URL is also set that
		// differs only by fullscreen2close.
		ObjectMaintain.urlAttribute.setAdSize(Constants.FULLSCREEN_SIZE);
		AdDto full = new ResponseHandler().getAds(response("success", ad("banner", "web")))[0];
		String click = callBack(full);
		assertTrue(click, click.endsWith("/fullscreen2web/10"));
		assertEquals(click.replace("fullscreen2web", "fullscreen2close"), full.getCloseTrackingURl());
	}

	static String callBack(AdDto ad) {
		// getCallBackURL is reached by reflection on a new Ads, and it returns the ad with its
		// tracking URL filled in.
		return org.robolectric.util.ReflectionHelpers.<AdDto>callInstanceMethod(new Ads(ObjectMaintain.context), "getCallBackURL",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(AdDto.class, ad)).getTrackingUrl();
	}

	@Test
	public void successResponseGivesAdsAndMovesTheServerForLaterStarts() throws Exception {
		// "Success" parses, so the status is matched regardless of case. The uuid in the response
		// replaces the device id held in ObjectMaintain.
		AdDto[] ads = new ResponseHandler().getAds(response("Success", ad("text", "call") + ad("rma", "web")));
		assertEquals(2, ads.length);
		assertEquals(2, ads[0].getType());
		assertEquals(2, ads[0].getAction());
		assertEquals("99", ads[1].getImpression_id());
		assertEquals("u-1", ObjectMaintain.urlAttribute.getUniqueDeviceId());

		// A new attribute loaded with setValue picks up the response's base URLs, with http and
		// the handler paths added, so later starts use the moved server.
		UrlAttributeDto nextStart = new UrlAttributeDto();
		nextStart.setValue();
		assertEquals("http://other.example:81/apphandler/request/", nextStart.getBaseUrl());
		assertEquals("http://other.example:82/apphandler/notify/", nextStart.getNotificationUrl());
	}

	@Test
	public void failureResponseGivesNoAdsAndTheErrorInTestModeOnly() throws Exception {
		// A failure returns null. The error string is a fixed message in live mode and the
		// server's own text in test mode.
		String failure = "<response><response_status>failure</response_status><ads><ad><error>Unknown client</error></ad></ads></response>";
		assertNull(new ResponseHandler().getAds(failure));
		assertEquals("NO ADS TO DISPLAY", ObjectMaintain.urlAttribute.getErrorString());
		ObjectMaintain.urlAttribute.setMode("test");
		assertNull(new ResponseHandler().getAds(failure));
		assertEquals("Unknown client", ObjectMaintain.urlAttribute.getErrorString());
		// Text that is not XML, and a response with no status, are both reported as a parser
		// error.
		for (String broken : new String[] { "not xml", "<response><ads/></response>" }) {
			try {
				new ResponseHandler().getAds(broken);
				fail(broken);
			} catch (CustomException e) {
				assertEquals(Constants.ERR_PARSER, e.getMessage());
			}
		}
	}

	@Test
	public void networkHelperStatusCodes() throws Exception {
		NetworkHelper helper = NetworkHelper.getInstance(ObjectMaintain.context);
		String base = "http://" + host;
		// GET, byte and stream reads, and POST each return the server's body when the request
		// succeeds.
		assertEquals("OK", helper.doPost(base + "/gcm_server_php/register.php", Collections.singletonMap("regId", "r-9")));
		assertEquals("OK", new String(helper.doGetByte(base + "/apphandler/notify/x")));
		assertEquals("OK", new String(helper.doGetInputStream(base + "/apphandler/notify/x").readAllBytes()));
		// A space in the path still returns a non-empty body rather than throwing.
		assertTrue(helper.doGet(base + "/apphandler/notify/ x").length() > 0);
		// A missing path, or a POST with null params, gives the server-data error. A refused
		// connection on port 1 gives the connection error.
		String[][] failures = { { "get", base + "/missing", Constants.ERR_CONNECTION_SERVERDATA },
				{ "post", base + "/gcm_server_php/register.php", Constants.ERR_CONNECTION_SERVERDATA },
				{ "bytes", base + "/missing", Constants.ERR_CONNECTION_SERVERDATA }, { "get", "http://127.0.0.1:1/", Constants.ERR_CONNECTION } };
		for (String[] f : failures) {
			try {
				if (f[0].equals("get")) helper.doGet(f[1]);
				else if (f[0].equals("post")) helper.doPost(f[1], null);
				else helper.doGetByte(f[1]);
				fail(f[1]);
			} catch (CustomException e) {
				assertEquals(f[1], f[2], e.getMessage());
			}
		}
		// With no network, GET throws the unavailable error while POST returns null without
		// sending, so the server never receives r-10.
		Device.offline();
		try {
			helper.doGet(base + "/apphandler/notify/x");
			fail("offline");
		} catch (CustomException e) {
			assertEquals(Constants.ERR_CONNECTION_UNAVAIL, e.getMessage());
		}
		assertNull(helper.doPost(base + "/gcm_server_php/register.php", Collections.singletonMap("regId", "r-10")));
		assertTrue(!server.devices.containsKey("r-10"));
	}

	@Test
	public void richMediaViewShowsEachCreativeTypeAndReportsToItsHandler() {
		// Each case gives a type, a creative and the markup it should become. rma is used as is,
		// an iframe wraps the URL with & escaped, and javascript goes inside a script tag. All of
		// them sit inside a link to the tracking URL.
		String[][] cases = { { "rma", "<b>hi</b>", "<b>hi</b>" }, { "iframe", "http://cdn.example/a?b&c", "<iframe src=\"http://cdn.example/a?b&amp;c\"" },
				{ "javascript", "go(1);", "<script type=\"text/javascript\">go(1);</script>" } };
		final List<Integer> messages = new ArrayList<Integer>();
		// Records the what of each message the view sends, handled on the main looper.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		for (String[] c : cases) {
			AdDto ad = new AdDto();
			ad.setType(c[0]);
			ad.setImageOrText(c[1]);
			ad.setTrackingUrl("http://track.example/t");
			SelmeRixMraidView view = new SelmeRixMraidView();
			view.loadAd(handler, ad);
			String data = shadowOf(view).getLastLoadDataWithBaseURL().data;
			assertTrue(data, data.contains("<a href=\"http://track.example/t\" style=\"text-decoration:none\">" + c[2]));
		}
		// An ad with no type set is enough to drive the client callbacks.
		WebView view = new SelmeRixMraidView();
		AdDto ad = new AdDto();
		ad.setTrackingUrl("http://track.example/t");
		ad.setImageOrText("x");
		((SelmeRixMraidView) view).loadAd(handler, ad);
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageFinished(view, null);
		client.onReceivedError(view, -2, "lookup", "http://cdn.example/");
		// Links other than the tracking URL are left to the web view, and only the tracking URL is
		// consumed.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://elsewhere.example/"));
		assertTrue(client.shouldOverrideUrlLoading(view, "http://track.example/t"));
		shadowOf(Looper.getMainLooper()).idle();
		// Once the looper has run, these four codes must have arrived in exactly this order.
		assertEquals(Arrays.asList(1004, 1005, 1008, 1000), messages);
	}
}
