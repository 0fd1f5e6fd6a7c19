/*
 * Runs the app's AuthTask and SetNotificationIdTask on the shared thread pool against
 * SiteFixture's site, after planting a session cookie in the app's preferences as sign-in would.
 * Each test waits, through ListScreens.waitUntil, for an AtomicReference that the task's callback
 * fills. It then checks either the static AppConstants fields the task set or the site's own state
 * read back through SiteFixture.state(). signOut clears those statics after each test because,
 * being static, they would otherwise carry a signed-in state into the next one.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.welletor.site.SiteFixture;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own network classes against the replacement site, signed in with a stored cookie. */
@RunWith(RobolectricTestRunner.class)
public class SiteCallsTest {
    private Context context;
    private SiteFixture.Account ann;

    @Before
    public void setUp() {
        // Reset comes first so annie is the only account and no earlier test's devices or sessions
        // remain.
        SiteFixture.reset();
        ann = SiteFixture.signup("annie", "secret1");
        context = RuntimeEnvironment.getApplication();
        // As the sign-in stores it: the raw Set-Cookie strings, here beside an older cookie.
        context.getSharedPreferences(AppConstants.PREFS_NAME, 0).edit()
                .putStringSet("dmdcookies", new HashSet<>(Arrays.asList("old=1; Path=/", ann.cookie))).commit();
    }

    @After
    public void signOut() {
        AppConstants.isLoggedIn = false;
        AppConstants.publicId = null;
        AppConstants.userName = null;
        AppConstants.registrationId = "";
    }

    /**
     * Finds a user in the site's JSON state by username; an unknown name fails the test with that
     * name as message instead of returning null.
     */
    private static JSONObject user(String username) throws Exception {
        org.json.JSONArray users = new JSONObject(SiteFixture.state()).getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        throw new AssertionError(username);
    }

    @Test
    public void sessionCheckFollowsTheSitesSession() throws Exception {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        // The callback stores the task's answer in the reference; null there means no answer yet,
        // which is what the wait below polls for.
        new AuthTask(context, result::set).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ListScreens.waitUntil("the session check", () -> result.get() != null);
        assertTrue(result.get());
        assertEquals("annie", AppConstants.userName);
        assertEquals(ann.publicId, AppConstants.publicId);

        SiteFixture.reset(); // the site no longer knows the session
        // Cleared so that the wait below sees only the second answer and not the earlier true.
        result.set(null);
        new AuthTask(context, result::set).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ListScreens.waitUntil("the second session check", () -> result.get() != null);
        // A cookie that the site no longer knows must make the check report false.
        assertFalse(result.get());
    }

    @Test
    public void pushIdIsRegisteredForTheSignedInUser() throws Exception {
        // The task sends AppConstants.registrationId as it stands; the device record checked below
        // must carry exactly this value.
        AppConstants.registrationId = "gcm-test-id";
        final AtomicReference<Boolean> result = new AtomicReference<>();
        // The callback's code and info are ignored; only the success flag is recorded.
        new SetNotificationIdTask(context, (success, code, info) -> result.set(success)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ListScreens.waitUntil("the registration", () -> result.get() != null);
        assertTrue(result.get());
        // The first device is the only one, since setUp reset the site before annie signed up.
        JSONObject device = user("annie").getJSONArray("devices").getJSONObject(0);
        assertEquals("gcm-test-id", device.getString("acn_dev_id"));
        // The device name is the manufacturer and model joined by one space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getString("acn_dev_name"));
    }
}
