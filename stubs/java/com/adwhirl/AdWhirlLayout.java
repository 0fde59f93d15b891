/*
 * Stand-in for the ad mediation layout (com.adwhirl): an ad service is not rebuilt here. Only its
 * nested callback interface, which WebKitShell implements, is used.
 */
package com.adwhirl;

public final class AdWhirlLayout {
	private AdWhirlLayout() {
	}

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}
}
