package biz.obretix.SevenDiscotheque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import robohost.Device;
import robohost.HostRunner;

@RunWith(HostRunner.class)
public class ShellTest {
	/**
	 * Base page the shell is expected to load. Tests append what the shell adds: location and
	 * device id, only the location, or a single "&" after the back key.
	 */
	static final String APP_PAGE = "http://apps.example/fb/app.php?id=sevendiscotheque";
	Application app;

	@Before
	public void setUp() throws Exception {
		// The server is started only once per process and the proxy is pointed at it, so repeated
		// setUp calls reuse it.
		Device.server();
		// install sets device id 356938035643809 and a location of lat 52.3702, lng 4.8952, which
		// are the values seen in the expected shell URL.
		app = Device.install();
	}

	/** Launches splash and returns the intent it starts once its settings request is done. */
	Intent splashResult() throws Exception {
		Robolectric.buildActivity(splash.class).setup();
		// The settings request finishes off the main thread, so the looper is pumped for up to 20
		// seconds until an activity start is queued. peek leaves that start queued so getNext can
		// take it.
		Device.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
		return shadowOf(app).getNextStartedActivity();
	}

	static WebKitShell shell(Intent intent) {
		// The activity is fully set up, and the looper is then idled so that anything posted
		// during start-up has run.
		WebKitShell shell = Robolectric.buildActivity(WebKitShell.class, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shell;
	}

	static String offlinePage(WebKitShell shell) {
		// The offline page is passed to loadData rather than loaded by URL, so this reads back the
		// HTML given to loadData.
		return shadowOf(shell.engine).getLastLoadData().data;
	}

	@Test
	public void startOnlineOpensTheShellOnTheAppPageWithItsBanner() throws Exception {
		// With the server reachable, the settings response turns ads on and supplies the ad unit
		// id, and splash passes both on as extras.
		Intent next = splashResult();
		assertEquals(WebKitShell.class.getName(), next.getComponent().getClassName());
		assertEquals("YES", next.getStringExtra("AdYesNo"));
		assertEquals("ca-app-pub-0000000000000000/1111111111", next.getStringExtra("adID"));

		WebKitShell shell = shell(next);
		// The location is appended as lng then lat, followed by the installed device id and the
		// platform tag.
		assertEquals(APP_PAGE + "&lng=4.8952&lat=52.3702&uuid=356938035643809&ver=Android", shadowOf(shell.engine).getLastLoadedUrl());
		assertTrue(shell.engine.getSettings().getJavaScriptEnabled());
		// The banner is expected as the first child of the layout, ahead of the web view.
		AdView ad = (AdView) ((LinearLayout) shell.findViewById(R.id.linearLayout)).getChildAt(0);
		assertEquals("ca-app-pub-0000000000000000/1111111111", ad.getAdUnitId());
		assertNotNull(ad.getRequest());
	}

	@Test
	public void noBannerWhenSettingsSayNoOrAreMissing() {
		// An explicit "NO" and an intent with no extras at all must both leave the layout holding
		// only the web view.
		for (Intent intent : new Intent[] { new Intent(app, WebKitShell.class).putExtra("AdYesNo", "NO").putExtra("adID", "x"),
				new Intent(app, WebKitShell.class) }) {
			LinearLayout root = shell(intent).findViewById(R.id.linearLayout);
			assertEquals(1, root.getChildCount());
			assertTrue(root.getChildAt(0) instanceof WebView);
		}
	}

	@Test
	public void failedSettingsRequestStillOpensTheShellWithoutBanner() throws Exception {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			Intent next = splashResult();
			assertEquals(WebKitShell.class.getName(), next.getComponent().getClassName());
			// A failed request still starts the shell, but without the ad extra.
			assertNull(next.getStringExtra("AdYesNo"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void offlineOpensTheShellOnTheBundledPage() throws Exception {
		// offline clears the active network and all networks, so both splash and the shell should
		// take the bundled-page path.
		Device.offline();
		Intent next = splashResult();
		WebKitShell shell = shell(next);
		assertTrue(offlinePage(shell).contains("No Internet connection"));
		// When offline, nothing is loaded by URL.
		assertNull(shadowOf(shell.engine).getLastLoadedUrl());
	}

	@Test
	public void pageErrorShowsTheOfflinePage() {
		WebKitShell shell = shell(new Intent(app, WebKitShell.class));
		// The error code -2 is WebViewClient.ERROR_HOST_LOOKUP, reported for the app page. The
		// shell should respond by showing its offline page.
		shadowOf(shell.engine).getWebViewClient().onReceivedError(shell.engine, -2, "host lookup", APP_PAGE);
		assertTrue(offlinePage(shell).contains("No Internet connection"));
	}

	@Test
	public void linksAreRouted() {
		WebKitShell shell = shell(new Intent(app, WebKitShell.class));
		WebView engine = shell.engine;
		android.webkit.WebViewClient client = shadowOf(engine).getWebViewClient();

		// tel: links are consumed and handed to the dialer as ACTION_DIAL with the same URI.
		assertTrue(client.shouldOverrideUrlLoading(engine, "tel:+15550100"));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		// App and notify hosts, with or without www, and also an unrelated host, stay inside the
		// web view. Each is consumed, loaded in place and starts no activity.
		for (String own : new String[] { "http://apps.example/app/?id=1", "http://www.apps.example/x", "http://notify.example/y",
				"http://www.notify.example/z", "http://elsewhere.example/page" }) {
			assertTrue(client.shouldOverrideUrlLoading(engine, own));
			assertEquals(own, shadowOf(engine).getLastLoadedUrl());
			assertNull(shadowOf(app).getNextStartedActivity());
		}

		// A video link leaves the app as an ACTION_VIEW intent carrying the same URL.
		client.shouldOverrideUrlLoading(engine, "https://www.youtube.com/watch?v=1");
		Intent youtube = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		assertEquals("https://www.youtube.com/watch?v=1", youtube.getDataString());

		// This special host opens the camera activity and reloads the app page with only the
		// location appended.
		client.shouldOverrideUrlLoading(engine, "http://qrcoderreader");
		assertEquals(CameraTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(APP_PAGE + "&lng=4.8952&lat=52.3702", shadowOf(engine).getLastLoadedUrl());
	}

	@Test
	public void backKey() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		WebKitShell shell = shell(new Intent(app, WebKitShell.class));
		// From a contact-list map page, back reloads the app page with a trailing "&" instead of
		// stepping back through history, and the activity stays open.
		shell.engine.loadUrl("http://apps.example/app/plugins/contactList/map.php?id=3");
		assertTrue(shell.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(APP_PAGE + "&", shadowOf(shell.engine).getLastLoadedUrl());
		assertFalse(shell.isFinishing());

		// When history exists, back calls goBack exactly once and keeps the activity.
		shadowOf(shell.engine).setCanGoBack(true);
		assertTrue(shell.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(shell.engine).getGoBackInvocations());
		assertFalse(shell.isFinishing());

		// With no history left, back finishes the activity.
		shadowOf(shell.engine).setCanGoBack(false);
		shell.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shell.isFinishing());

		// On the home URL, back finishes the activity even though history exists, and goBack is
		// never called.
		WebKitShell home = shell(new Intent(app, WebKitShell.class));
		shadowOf(home.engine).setCanGoBack(true);
		home.engine.loadUrl("http://www.apps.example/app/?id=sevendiscotheque");
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(home.isFinishing());
		assertEquals(0, shadowOf(home.engine).getGoBackInvocations());

		// When offline, the shell still consumes back and finishes.
		Device.offline();
		WebKitShell offline = shell(new Intent(app, WebKitShell.class));
		assertTrue(offline.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(offline.isFinishing());
	}

	@Test
	public void spinnerFollowsPageProgress() {
		WebKitShell shell = shell(new Intent(app, WebKitShell.class));
		android.webkit.WebChromeClient chrome = shadowOf(shell.engine).getWebChromeClient();
		// Progress below 100 shows a ProgressDialog, and reaching 100 dismisses that same dialog.
		chrome.onProgressChanged(shell.engine, 40);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		chrome.onProgressChanged(shell.engine, 100);
		assertFalse(spinner.isShowing());
	}

	@Test
	public void connectionAlertWhenNoNetworkIsConnected() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the default network marked inactive, starting the shell should raise the connection
		// alert and start no service.
		shadowOf(cm).setDefaultNetworkActive(false);
		shell(new Intent(app, WebKitShell.class));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet Connection Error", shadowOf(alert).getTitle());
		assertEquals("Please connect to working Internet connection", shadowOf(alert).getMessage());
		assertEquals(R.drawable.fail, shadowOf(alert).getIconId());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
