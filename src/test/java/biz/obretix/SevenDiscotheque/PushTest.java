/*
 * Tests push messaging on Robolectric. Each test installs the app with Device.server running,
 * opens the WebKitShell, and delivers started service intents through Device.runStartedServices.
 * It then checks the registration id, the devices the server recorded, GCMRegistrar's server flag,
 * toasts, the wake lock and receiver registration.
 */
package biz.obretix.SevenDiscotheque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import robohost.Device;
import robohost.HostRunner;
import standin.StandInServer;

@RunWith(HostRunner.class)
public class PushTest {
	Application app;
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = Device.server();
		app = Device.install();
	}

	ActivityController<WebKitShell> open() {
		ActivityController<WebKitShell> shell = Robolectric.buildActivity(WebKitShell.class).setup();
		// Idling the main looper runs the work the shell posted while starting.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shell;
	}

	static Intent push(String message) {
		// A RECEIVE intent aimed straight at GCMIntentService, with the text in EXTRA_MESSAGE.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName("biz.obretix.SevenDiscotheque",
				"biz.obretix.SevenDiscotheque.GCMIntentService").putExtra(CommonUtilities.EXTRA_MESSAGE, message);
	}

	@Test
	public void firstStartRegistersWithThePushServiceAndTheAppServer() throws Exception {
		open();
		// The first start queues exactly one service intent, the push registration.
		assertEquals(1, Device.runStartedServices());
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());
		// The server stores each device under its registration id, as the device id and the app
		// name.
		assertArrayEquals(new String[] { "356938035643809", "sevendiscotheque" }, server.devices.get(regId));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		// Registration's progress texts appear as no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void nextStartSaysAlreadyRegistered() {
		// A stored regId together with the server flag makes the shell treat the device as fully
		// registered.
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "known").commit();
		GCMRegistrar.setRegisteredOnServer(app, true);
		open();
		assertEquals("Already registered with ExampleCloud", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceWithRegIdButNotOnServerRegistersAgain() throws Exception {
		app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "again-1").commit();
		open();
		// With a regId but no server flag, the shell registers with the app server without
		// starting a service, so no started services remain; the wait covers the retries.
		Device.idleUntil(() -> GCMRegistrar.isRegisteredOnServer(app), 10000);
		assertArrayEquals(new String[] { "356938035643809", "sevendiscotheque" }, server.devices.get("again-1"));
		assertEquals(0, Device.runStartedServices());
	}

	@Test
	public void messageIsShownAsToastWithTheWakeLock() throws Exception {
		open();
		Device.runStartedServices();
		app.startService(push("Party tonight at 10"));
		Device.runStartedServices();
		assertEquals("New Message: Party tonight at 10", ShadowToast.getTextOfLatestToast());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(lock);
		// The lock taken while the message was handled has been released by the end.
		assertFalse(lock.isHeld());
	}

	@Test
	public void progressTextsAndEmptyMessagesShowNoToast() throws Exception {
		open();
		// An empty message and the registration progress texts are each expected to produce no
		// toast.
		for (String text : new String[] { "", "Trying (attempt 1/3) to register", "Your device registred with GCM", "From Demo Server: ok" }) {
			app.startService(push(text));
		}
		Device.runStartedServices();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void pushErrorIsShown() throws Exception {
		open();
		// A REGISTRATION intent with an error extra reaches onError.
		app.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION").setClassName(app, GCMIntentService.class.getName())
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
		Device.runStartedServices();
		assertEquals("New Message: Push error: SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedServerRegistrationLeavesTheDeviceUnregistered() throws Exception {
		open();
		// An empty regId is sent, and the test expects the server flag to stay false.
		ServerUtilities.register(app, "device", "sevendiscotheque", "");
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void closingUnregistersTheReceiver() throws Exception {
		ActivityController<WebKitShell> shell = open();
		shell.pause().stop().destroy();
		// After destroy, the message broadcast reaches no receiver, so no toast appears.
		CommonUtilities.displayMessage(app, "after close");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}
}
