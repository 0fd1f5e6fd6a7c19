// Stand-in for Google Mobile Ads (not served without AndroidX): an interstitial that never loads.
package com.google.android.gms.ads;

public final class InterstitialAd {
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
