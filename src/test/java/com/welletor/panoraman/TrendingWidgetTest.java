/*
 * Builds the trending widget end to end: seeds the site with six uploads, creates the widget
 * through the shadow AppWidgetManager, and pulls item views from TrendingWidgetService's factory
 * as a home screen would, polling until five items with images exist. It then reads an item's
 * fill-in intent by reflection, sends it through the widget's click template, and follows the
 * started SplashScreenActivity until it launches WebViewActivity for the tapped panorama. The
 * reflection relies on the platform's private RemoteViews fields mActions, mViewId, mResponse and
 * mFillIntent, so it breaks if those change on another SDK level.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.welletor.panoraman.widget.TrendingAppWidgetProvider;
import com.welletor.panoraman.widget.TrendingWidgetService;
import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widget shows the five trending panoramas; a tap opens the viewer for one. */
@RunWith(RobolectricTestRunner.class)
public class TrendingWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Inflates a RemoteViews into a real view so its text and image can be read; the FrameLayout
	 * serves only as a parent for inflation.
	 */
	private View show(RemoteViews item) {
		return item.apply(app, new FrameLayout(app));
	}

	/** The intent that the item's picture fills into the widget's click template. */
	private static Intent fillInIntent(RemoteViews item) {
		// Looks through the item's recorded actions for the click response bound to the item
		// image; returns null when there is none, and send() below would then use the template
		// alone.
		for (Object action : (java.util.List<?>) ReflectionHelpers.getField(item, "mActions"))
			if (action.getClass().getSimpleName().equals("SetOnClickResponse")
					&& (int) ReflectionHelpers.getField(action, "mViewId") == R.id.imageViewWidgetTrendingItem)
				return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
		return null;
	}

	private static boolean hasImage(View item) {
		ImageView image = (ImageView) item.findViewById(R.id.imageViewWidgetTrendingItem);
		// Only a bitmap exactly 870 pixels wide counts; any other drawable type or width gives
		// false, and the polling loop keeps waiting.
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 870;
	}

	@Test
	public void widgetShowsTrendingAndOpensOne() throws Exception {
		SiteFixture.reset();
		SiteFixture.Account bobby = SiteFixture.signup("bobby", "secret2");
		String first = null;
		// Six uploads feed a five-item widget, so one panorama must be left out of the list.
		for (int i = 1; i <= 6; i++) {
			String epid = SiteFixture.upload(bobby, "Pano " + i, "sea", 1, 2, 2);
			if (i == 1) first = epid;
		}
		// One vote from a second account lifts Pano 1 to the top; the checks below expect Pano 6
		// right after it.
		SiteFixture.vote(SiteFixture.signup("annie", "secret1"), first, "p", 1);

		// The provider must register a PendingIntent for SplashScreenActivity with the widget id
		// as request code; otherwise the FLAG_NO_CREATE lookup below returns null and send()
		// throws.
		int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TrendingAppWidgetProvider.class, R.layout.appwidget_trending);
		// the home screen binds the widget's collection to the service with the widget's id
		Intent adapter = new Intent(app, TrendingWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TrendingWidgetService.class).onGetViewFactory(adapter);
		// onCreate starts the load; the count and the views are read afterwards by polling.
		factory.onCreate();
		boolean loaded = false;
		// Up to 200 rounds of 25 ms, about five seconds, advancing both the main looper and real
		// time for background threads; loaded becomes true only when all five items show an image.
		for (int i = 0; i < 200 && !loaded; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
			loaded = factory.getCount() == 5;
			for (int j = 0; loaded && j < 5; j++)
				loaded = hasImage(show(factory.getViewAt(j)));
		}
		assertTrue(loaded);
		RemoteViews top = factory.getViewAt(0);
		assertEquals("Pano 1", ((TextView) show(top).findViewById(R.id.textViewWidgetTrendingItem)).getText().toString());
		assertEquals("Pano 6", ((TextView) show(factory.getViewAt(1)).findViewById(R.id.textViewWidgetTrendingItem)).getText().toString());

		// a tap: the home screen fills the item's intent into the widget's click template
		PendingIntent template = PendingIntent.getActivity(app, widgetId, new Intent(app, SplashScreenActivity.class), PendingIntent.FLAG_NO_CREATE);
		// The fill-in intent's data and extras are merged into the template, the way the launcher
		// does it on a tap.
		template.send(app, 0, fillInIntent(top));
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
		// The panorama id travels as the whole query string of the intent's URI.
		assertEquals(first, tap.getData().getQuery());
		assertTrue(tap.getBooleanExtra("WIDGET", false));

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
		// Advancing 800 ms of main-looper time lets the splash screen's delayed start of the next
		// activity run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		Intent viewer = shadowOf(splash).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), viewer.getComponent().getClassName());
		// The id arrives in the tag_uid extra, so the splash screen carries it over from the URI
		// query.
		assertEquals(first, viewer.getStringExtra("tag_uid"));
	}
}
