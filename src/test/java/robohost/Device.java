package robohost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Plays the phone for the start, the example and the tests: installer, network, services. */
public final class Device {
	private static StandInServer server;

	/** The stand-in server, started once, with apps.example and notify.example pointed at it. */
	public static StandInServer server() throws Exception {
		// Started once per JVM. pointProxyHere is run only on that first start.
		if (server == null) {
			server = new StandInServer();
			server.pointProxyHere();
		}
		return server;
	}

	/** Grants the manifest's permissions as an install does, and gives the phone an id and a place. */
	public static Application install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Grants only the permissions that the manifest requests.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// The id and the place are the values that ShellTest expects in the app page query.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(52.3702);
		here.setLongitude(4.8952);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		return app;
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clears both the active network info and the network list, so either kind of check sees
		// no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// The main looper idles at least once, even when the condition already holds. On timeout
		// the method returns quietly, so the caller has to check the condition itself.
		long end = System.currentTimeMillis() + millis;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Delivers the started IntentService intents as Android would, and returns how many. */
	public static int runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int count = 0;
		// Drains the started-service queue. onHandleIntent runs directly on the calling thread,
		// not on a worker thread.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
			Object service = org.robolectric.Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
					.asSubclass(android.app.Service.class), intent).create().get();
			ReflectionHelpers.callInstanceMethod(android.app.IntentService.class, service, "onHandleIntent",
					ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		}
		shadowOf(Looper.getMainLooper()).idle();
		return count;
	}

	/** Saves a PNG of what the activity's window shows, under target/. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
		// still gets a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality value is ignored for PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
