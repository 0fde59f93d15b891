/*
 * Gives each SDK test a fresh start. fresh() clears the SDK's static fields by reflection and the
 * shared ObjectMaintain fields. It then writes the preferences file holding the endpoints and
 * client id the SDK reads. After that, banner() or interstitial() launch the example host
 * activity, so fresh() has to run first for the activity to start against the cleared state.
 */
package com.selmerix;

import android.content.Context;

import com.selmerix.common.NetworkHelper;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.example.SdkExample;
import com.selmerix.sdk.SelmeRixView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import robohost.Device;
import standin.StandInServer;

/** A new process for the SDK: its process-wide state cleared, its setting pointed at the stand-in server. */
final class SdkHost {
	static StandInServer fresh(String client) throws Exception {
		// Static fields outlive a test within one JVM, so without this a later test would see the
		// previous test's ad and views.
		for (String field : new String[] { "globalAdDto", "currentAd", "imageView", "mraidView" }) {
			ReflectionHelpers.setStaticField(SelmeRixView.class, field, null);
		}
		ReflectionHelpers.setStaticField(SelmeRixView.class, "isStarted", false);
		ReflectionHelpers.setStaticField(SelmeRixView.class, "delayTime", 0L);
		ReflectionHelpers.setStaticField(NetworkHelper.class, "instance", null);
		ObjectMaintain.context = null;
		ObjectMaintain.urlAttribute = null;
		ObjectMaintain.applicationAttribute = null;
		StandInServer server = Device.server();
		Device.install();
		RuntimeEnvironment.getApplication().getSharedPreferences("selmerix", Context.MODE_PRIVATE).edit()
				.putString("base_url", server.adBaseUrl()).putString("notification_url", server.adBaseUrl().replace("request", "notify"))
				.putString("user_id", client).putString("started_date", "0").commit();
		return server;
	}

	static ActivityController<SdkExample.Host> banner() {
		return Robolectric.buildActivity(SdkExample.Host.class).setup();
	}

	static ActivityController<SdkExample.Host> interstitial() {
		return Robolectric.buildActivity(SdkExample.Host.class, new android.content.Intent().putExtra("interstitial", true)).setup();
	}
}
