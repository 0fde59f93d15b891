/*
 * Drives the app's start under Robolectric: it starts splash from the launcher intent, then the
 * activity splash starts, then the queued service intents. For each screen it prints the web
 * content, the banner, any dialog and any toast.
 */
package biz.obretix.SevenDiscotheque;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import robohost.Device;
import robohost.HostRunner;

/**
 * The app's start under Robolectric, its host here: installs it, sends MAIN/LAUNCHER to splash,
 * opens the activity splash starts, delivers the push service's intents, and prints what a person
 * would see, with a PNG of each screen under target/. -Doffline=true starts it with no network.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		boolean offline = Boolean.getBoolean("offline");
		// Only an online run starts the server, and it does so before install; offline mode is
		// switched on only after install.
		if (!offline) {
			Device.server();
		}
		Application app = Device.install();
		if (offline) {
			Device.offline();
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolves whichever activity declares MAIN/LAUNCHER, so the intent alone decides the
		// splash class.
		ResolveInfo target = app.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(app, target.activityInfo.name);
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(
				Class.forName(target.activityInfo.name).asSubclass(Activity.class), launcher).setup();
		show(splash.get(), "1-splash");

		// Waits, with a limit of 20000, until splash starts another activity; peek leaves that
		// intent queued for the next line to take.
		Device.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
		Intent next = shadowOf(app).getNextStartedActivity();
		ActivityController<? extends Activity> shell = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		System.out.println("splash finished: " + splash.get().isFinishing() + ", extras AdYesNo=" + next.getStringExtra("AdYesNo")
				+ " adID=" + next.getStringExtra("adID"));
		// The condition never holds, so this idles for the whole 300 limit and lets posted work
		// run before services are delivered.
		Device.idleUntil(() -> false, 300);
		// Delivers the service intents started so far, such as push registration, and returns how
		// many ran.
		int delivered = Device.runStartedServices();
		System.out.println("push service intents delivered: " + delivered + ", devices on the push server: "
				+ (offline ? "-" : Device.server().devices.keySet()));
		show(shell.get(), "2-shell");

		shell.pause().stop().destroy();
		System.out.println("closed: " + shell.get().getClass().getSimpleName() + " destroyed");
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== screen: " + activity.getClass().getSimpleName());
		// Only a screen with web_engine has the WebView and the linearLayout banner container.
		View webView = activity.findViewById(R.id.web_engine);
		if (webView != null) {
			System.out.println("   WebView URL: " + shadowOf((WebView) webView).getLastLoadedUrl());
			if (shadowOf((WebView) webView).getLastLoadData() != null) {
				System.out.println("   WebView data: " + shadowOf((WebView) webView).getLastLoadData().data.replaceAll("\\s+", " "));
			}
			// A banner is reported only when it is the first child of linearLayout.
			View first = ((LinearLayout) activity.findViewById(R.id.linearLayout)).getChildAt(0);
			System.out.println("   banner: " + (first instanceof AdView ? "AdView unit " + ((AdView) first).getAdUnitId() : "none"));
		}
		// The latest dialog may date from an earlier screen, so it is printed only while it is
		// still showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
		// The toast count covers the whole run, so the latest toast may come from an earlier
		// screen.
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("   saved " + Device.screenshot(activity, name));
	}
}
