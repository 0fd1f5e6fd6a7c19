// Stand-in for Fabric (crash-report kits; not served): with() starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

	/**
	 * Every call returns a new Fabric and leaves the context and kits unused, unlike the Fabric
	 * SDK, whose with() sets up the given kits and keeps one shared instance.
	 */
	public static Fabric with(Context context, Crashlytics... kits) {
		return new Fabric();
	}
}
