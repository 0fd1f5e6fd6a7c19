/*
 * Steps the Robolectric main looper one task at a time and moves its clock forward, under a 15
 * second wall-clock limit. It also flattens a view tree's visible texts into one string for
 * assertions.
 */
package com.welletor.panoraman;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Runs the app's main looper while its background tasks talk to the site, and reads its screens. */
final class ScreenRun {

	private ScreenRun() {
	}

	/** Lets the app run on for the given time of its clock. */
	static void runFor(long millis) {
		// Two limits: end on the app's clock, and a 15 second real-time limit that step enforces.
		long end = SystemClock.uptimeMillis() + millis, realEnd = System.currentTimeMillis() + 15000;
		// Keeps going past end while tasks are still queued; each clock step is at most 20 ms, so
		// 50 ms passes as 20, 20 and 10.
		while (SystemClock.uptimeMillis() < end || !shadowOf(Looper.getMainLooper()).isIdle())
			step(Math.max(0, Math.min(20, end - SystemClock.uptimeMillis())), realEnd, "the main looper to settle");
	}

	/**
	 * Runs one main-looper task that is due, else moves the clock on. One task at a time, so that an
	 * endless chain of posts ends in a failure instead of a hang.
	 */
	private static void step(long millis, long realEnd, String what) {
		if (System.currentTimeMillis() > realEnd)
			throw new AssertionError("timed out waiting for " + what);
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			return;
		}
		// The clock moves only when no task is due, so delayed posts come due in order; the short
		// real sleep gives background threads time to reply.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the visible TextViews under the view, joined with " | ". */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A view that is not VISIBLE hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped, so no empty field sits between separators.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}
}
