package com.welletor.panoraman;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welletor.site.SiteFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the detail and edit tests share: the app's sign-in state, taps and waiting for tasks. */
final class DetailTestSupport {

	private DetailTestSupport() {
	}

	/** The app as AccountActivity leaves it after a sign-in: the flag, the name and the session cookie. */
	static void signIn(SiteFixture.Account account) {
		AppConstants.isLoggedIn = account != null;
		AppConstants.userName = account != null ? account.username : "";
		AppConstants.publicId = account != null ? account.publicId : "";
		RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putStringSet("dmdcookies", account != null ? Collections.singleton(account.cookie)
						: Collections.<String>emptySet()).commit();
	}

	/** The panorama as the site lists it to the account, the way the feeds build it. */
	static PanoramaInfo listedPanorama(SiteFixture.Account viewer, String ownerName, String publicId) throws Exception {
		JSONArray panos = new JSONObject(SiteFixture.get(viewer, "/api/browse/user/" + ownerName + "/0/50"))
				.getJSONArray("panos");
		for (int i = 0; i < panos.length(); i++)
			if (panos.getJSONObject(i).getString("publicid").equals(publicId))
				return new PanoramaInfo(panos.getJSONObject(i));
		throw new AssertionError("not listed: " + publicId);
	}

	/** The site's record of one panorama (SiteFixture.state), or null when it is gone. */
	static JSONObject sitePanorama(String publicId) throws Exception {
		JSONArray panos = new JSONObject(SiteFixture.state()).getJSONArray("panoramas");
		for (int i = 0; i < panos.length(); i++)
			if (panos.getJSONObject(i).getString("publicid").equals(publicId))
				return panos.getJSONObject(i);
		return null;
	}

	/** A finger down and up on the view, as its touch listener sees a tap. */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Runs the main looper while background tasks (server calls) finish, until done says so. The
	 * clock moves a frame each round, so a layout pass that waits for its frame lets the results
	 * of the tasks through.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** A panorama shot on the device: .DMD_Pano/name/ with data.txt, two 200x100 frames and a preview. */
	static LocalPanorama shotPanorama(String name, String data) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), ".DMD_Pano/" + name);
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "data.txt"));
		out.write(("images\t2\n" + data).getBytes("UTF-8"));
		out.close();
		writeFile(new File(dir, "0000+0.jpeg"), SiteFixture.jpeg(200, 100, 0xCC3300));
		writeFile(new File(dir, "0001+0.jpeg"), SiteFixture.jpeg(200, 100, 0x0033CC));
		writeFile(new File(dir, "preview.jpg"), SiteFixture.jpeg(250, 100, 0x33CC00));
		LocalPanorama panorama = new LocalPanorama(name, dir.getPath());
		panorama.loadInfo();
		return panorama;
	}

	private static void writeFile(File file, byte[] content) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
	}
}
