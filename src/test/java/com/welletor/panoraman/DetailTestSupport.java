/*
 * Static helpers that set the app's sign-in state and session cookie the way a finished sign-in
 * would. They also read panoramas back from the site, either through the browse feed as an account
 * sees it or from SiteFixture's full state.
 */
package com.welletor.panoraman;

import android.content.Context;

import com.welletor.site.SiteFixture;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the detail and edit tests share: the app's sign-in state and the site's record of panoramas. */
final class DetailTestSupport {

	private DetailTestSupport() {
	}

	/** The app as AccountActivity leaves it after a sign-in: the flag, the name and the session cookie. */
	static void signIn(SiteFixture.Account account) {
		// A null account signs the app out: the flag becomes false, the name and id become empty,
		// and keepSession stores an empty cookie set.
		AppConstants.isLoggedIn = account != null;
		AppConstants.userName = account != null ? account.username : "";
		AppConstants.publicId = account != null ? account.publicId : "";
		keepSession(account);
	}

	/** Keeps the account's session cookie (none for null) where the app's sign-in leaves it. */
	static void keepSession(SiteFixture.Account account) {
		RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putStringSet("dmdcookies", account != null ? Collections.singleton(account.cookie)
						: Collections.<String>emptySet()).commit();
	}

	/** The panorama as the site lists it to the account, the way the feeds build it. */
	static PanoramaInfo listedPanorama(SiteFixture.Account viewer, String ownerName, String publicId) throws Exception {
		// Only the one page this path returns is searched, so a panorama that is missing from it
		// fails with AssertionError.
		JSONArray panos = new JSONObject(SiteFixture.get(viewer, "/api/browse/user/" + ownerName + "/0/50"))
				.getJSONArray("panos");
		for (int i = 0; i < panos.length(); i++)
			if (panos.getJSONObject(i).getString("publicid").equals(publicId))
				return new PanoramaInfo(panos.getJSONObject(i));
		throw new AssertionError("not listed: " + publicId);
	}

	/** The site's record of one panorama (SiteFixture.state), or null when it is gone. */
	static JSONObject sitePanorama(String publicId) throws Exception {
		// Searches the whole state dump by publicid and returns null when no record matches.
		JSONArray panos = new JSONObject(SiteFixture.state()).getJSONArray("panoramas");
		for (int i = 0; i < panos.length(); i++)
			if (panos.getJSONObject(i).getString("publicid").equals(publicId))
				return panos.getJSONObject(i);
		return null;
	}
}
