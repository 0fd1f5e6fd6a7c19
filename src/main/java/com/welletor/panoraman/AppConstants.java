/*
 * Holds process-wide state as public static fields that screens set and read directly, plus
 * stateless helpers for tags, text, GPS values and the feed notification. Only the push id and the
 * feed cursor are written to the PREFS_NAME preferences. Every other field lives in memory and
 * returns to its default when the process restarts. The signal flags (favoritesChanged,
 * showTrending, reloadNeeded and the rest) are set by one screen and checked by another, and
 * nothing in this class clears them.
 */
package com.welletor.panoraman;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.welletor.panoramaf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's global state: the signed-in user, the push registration id, device flags and
 * small helpers shared by the screens.
 */
public class AppConstants {

	/** Preferences file that holds the session cookies ("dmdcookies") and the push id. */
	public static final String PREFS_NAME = "DMDUser";

	/**
	 * Preferences key for the push id, shared by storeRegistrationId and getRegistrationId.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";

	/** The viewer's files, copied from the assets into a directory that the viewer reads. */
	private static final String[] VIEWER_ASSETS = { "numbers_dg.jpg", "numbers_lg.jpg", "gyrooff.jpg",
			"gyroon.jpg", "cb.raw", "compass-dg.raw" };

	// The signed-in user
	public static boolean isLoggedIn = false;
	public static boolean accountChecked = false;
	public static String userName = "";
	public static String publicId = "";
	public static String ppeId = "";
	public static String bio = "";
	public static int numFavPanos = 0;
	public static int numFavUsers = 0;
	public static int numPubPanos = 0;
	public static int numFans = 0;
	public static int sumVotes = 0;

	// Favourites changed on another screen
	public static int favoriteCount = 0;
	public static boolean favoritesChanged = false;

	// Push registration
	public static String registrationId = "";

	// Device
	public static boolean isTablet = false;
	/** True when the device's natural orientation is landscape (set by SplashScreenActivity). */
	public static boolean landscapeNatural = false;

	/**
	 * False while signed out and for a null name; otherwise an exact, case-sensitive match with
	 * userName.
	 */
	public static boolean isCurrentUser(String username) {
		return isLoggedIn && username != null && username.equals(userName);
	}

	/**
	 * Whitespace-only text counts as empty, e.g. "   " returns true; trim() runs only after the
	 * null check.
	 */
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	/** Tags as the site and data.txt keep them: one comma-separated string. */
	public static String joinTags(List<String> tags) {
		// A null list gives null, and an empty list gives an empty result; e.g. [a, b] becomes
		// "a,b" with no spaces added.
		if (tags == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(tag);
		}
		return sb.toString();
	}

	/**
	 * Never returns null: a null string gives an empty list. Pieces are trimmed and blank ones
	 * dropped, e.g. " a, ,b" gives [a, b].
	 */
	public static List<String> splitTags(String tags) {
		List<String> list = new ArrayList<>();
		if (tags == null)
			return list;
		for (String tag : tags.split(",")) {
			if (!tag.trim().isEmpty())
				list.add(tag.trim());
		}
		return list;
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * commit() writes synchronously, so the id is on disk when this returns; its boolean result is
	 * not checked.
	 */
	public static void storeRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.commit();
	}

	/** Writes the stream to the file at path and closes it. */
	public static void copyAssetToFile(String path, InputStream in) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} finally {
			// Both streams are closed even when a read or write throws, and the exception still
			// reaches the caller.
			out.close();
			in.close();
		}
	}

	/** Copies the viewer's asset files that are missing into dir. */
	public static void copyViewerAssets(Context context, String dir) {
		// Files already present are kept, so later calls only fill in the missing ones.
		new File(dir).mkdirs();
		AssetManager assets = context.getAssets();
		for (String name : VIEWER_ASSETS) {
			File f = new File(dir, name);
			if (!f.exists()) {
				try {
					// A failed copy is swallowed so the remaining files are still tried.
					copyAssetToFile(f.getPath(), assets.open(name));
				} catch (IOException e) {
				}
			}
		}
	}

	/** One-shot request to open the Feed on its trending tab (MainActivity's "sub_tab_trending"). */
	public static boolean showTrending = false;

	/** Set after a sign-in so that the screens reload what depends on the user. */
	public static boolean reloadNeeded, refreshNeeded, updateNeeded, syncNeeded, redrawNeeded;
	/** Position in the feed the user has reached; a feed reload puts it back to 0. */
	public static int feedCursor = 0;

	/**
	 * Sets the in-memory cursor and writes it under "feed_cursor" synchronously, so the field and
	 * the stored value agree after the call.
	 */
	public static void saveFeedCursor(Context context, int cursor) {
		feedCursor = cursor;
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("feed_cursor", cursor).commit();
	}

	/** Users that the user lists leave out: accounts without a name, which no row can show. */
	public static boolean isUserHidden(String username) {
		return isNullOrEmpty(username);
	}

	/** Set when a panorama was changed or deleted on the site, so lists can reload. */
	public static boolean hasRemoteChanges = false;

	/** The text, or def when it is null or blank. */
	public static String textOrDefault(String text, String def) {
		return isNullOrEmpty(text) ? def : text;
	}

	/** A non-negative coordinate in EXIF rational form, "degrees/1,minutes/1,seconds/1000". */
	public static String toGpsString(double value) {
		// Truncates to whole degrees and minutes and keeps seconds in thousandths, e.g. 48.8584
		// gives 48, then 0.8584 × 60 = 51.504 gives 51 minutes, then 0.504 × 60 × 1000 = 30240, so
		// "48/1,51/1,30240/1000". A negative value would give negative parts, hence the
		// non-negative rule.
		int degrees = (int) value;
		value = (value - degrees) * 60;
		int minutes = (int) value;
		int seconds = (int) Math.round((value - minutes) * 60 * 1000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}

	/** Width in pixels of the equirectangular copy that goes to the Pictures folder. */
	public static int getExportWidth() {
		return 4096;
	}

	/** Base-2 logarithm rounded down, for sizes that are powers of two. */
	public static int log2(int value) {
		// numberOfLeadingZeros finds the top set bit: 4096 has 19 leading zeros, so 31 − 19 = 12,
		// and 5000 also gives 12. Values below 1 are raised to 1 and give 0.
		return 31 - Integer.numberOfLeadingZeros(Math.max(value, 1));
	}

	/** Push messages can be received on this device (set up by GcmRegistrationTask). */
	public static boolean pushEnabled = true;

	/** New items in the public and the private feed, as the hourly FeedCheckTask last found. */
	public static int publicFeedUpdates = 0;
	public static int privateFeedUpdates = 0;

	/**
	 * A fixed id, so each notify replaces the earlier feed notification and cancel removes it.
	 */
	private static final int FEED_NOTIFICATION_ID = 0;

	/** Shows or updates the notification of new items in the user's feed; none removes it. */
	public static void updateFeedNotification(Context context, int count) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The "DisableNotification2" setting in the separate "DMDPref" file suppresses the
		// notification, and also removes one that is already showing.
		if (count <= 0 || context.getSharedPreferences("DMDPref", Context.MODE_PRIVATE).getBoolean("DisableNotification2", false)) {
			manager.cancel(FEED_NOTIFICATION_ID);
			return;
		}
		// FLAG_UPDATE_CURRENT reuses the single pending intent for request code 0. Tapping the
		// notification opens MainActivity, and setAutoCancel dismisses it.
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		manager.notify(FEED_NOTIFICATION_ID, new Notification.Builder(context).setSmallIcon(R.drawable.icon_tran)
				.setContentTitle(context.getString(R.string.my_feed)).setContentText(count + " new panoramas")
				.setContentIntent(intent).setAutoCancel(true).build());
	}
}
