/*
 * The README's start: starts the panorama site's replacement with a few users and panoramas made
 * through its API, launches the manifest's launcher activity under Robolectric (the host), follows
 * the screens it opens, lets it run on and prints what the screen it reached shows. From the
 * project root:
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.data=URI]
 * -Dapp.data starts it as a link does, e.g. https://short.panohost.example/?UID opens the viewer
 * for the panorama UID ("first" stands for the first sample panorama).
 */
package com.welletor.site;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SiteFixture.reset();
        SiteFixture.Account alice = SiteFixture.signup("alice", "secret1");
        SiteFixture.Account bruno = SiteFixture.signup("bruno", "secret1");
        String first = SiteFixture.upload(alice, "Harbour at dawn", "sea,harbour", 43.29, 5.37, 3);
        SiteFixture.upload(bruno, "Mountain pass", "mountain", 45.92, 6.87, 2);
        SiteFixture.upload(alice, "Old town square", "city", 50.08, 14.42, 2);
        System.out.println("Site: users alice, bruno; panoramas " + first + " and two more");

        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String data = System.getProperty("app.data");
        if (data != null && !data.isEmpty())
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data.replace("first", first)));
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            System.out.println("Starting " + intent.getComponent().getClassName() + (intent.getData() != null ? " with " + intent.getData() : ""));
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            runOn(3000);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        print(activity);
    }

    /** Runs the main looper and the clock on while background tasks (network, images) finish. */
    private static void runOn(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void print(Activity activity) {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName()
                + (activity.getIntent().getExtras() != null ? " " + activity.getIntent().getExtras() : ""));
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Toolbar title: " + title);
        View tabs = find(root, "SlidingTabLayout");
        if (tabs != null)
            System.out.println("Tabs: " + texts(tabs));
        View list = find(root, "RecyclerView");
        if (list != null) {
            RecyclerView rows = (RecyclerView) list;
            System.out.println("List (" + rows.getAdapter().getItemCount() + " rows, " + rows.getChildCount() + " on screen):");
            for (int i = 0; i < rows.getChildCount(); i++)
                System.out.println("  " + texts(rows.getChildAt(i)));
        } else {
            System.out.println("Shows: " + texts(root));
        }
    }

    /** The first view on screen whose class is named so (or extends one named so). */
    private static View find(View view, String simpleName) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return null;
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass())
            if (c.getSimpleName().equals(simpleName))
                return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), simpleName);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String texts(View view) {
        if (!view.isShown())
            return "";
        String own = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : "";
        StringBuilder sb = new StringBuilder(own);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty())
                    sb.append(sb.length() > 0 ? " | " : "").append(child);
            }
        return sb.toString();
    }
}
