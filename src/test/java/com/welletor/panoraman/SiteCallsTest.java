package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.welletor.site.SiteFixture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static JSONObject user(String username) throws Exception {
        org.json.JSONArray users = new JSONObject(SiteFixture.state()).getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i);
        throw new AssertionError(username);
    }

    @Test
    public void sessionCheckFollowsTheSitesSession() throws Exception {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        new AuthTask(context, result::set).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> result.get() != null);
        assertTrue(result.get());
        assertEquals("annie", AppConstants.userName);
        assertEquals(ann.publicId, AppConstants.publicId);

        SiteFixture.reset(); // the site no longer knows the session
        result.set(null);
        new AuthTask(context, result::set).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> result.get() != null);
        assertFalse(result.get());
    }

    @Test
    public void uploadsBecomeTheUsersPanoramaAndProfilePicture() throws Exception {
        // A panorama folder as the camera leaves it, sent the way the gallery's upload sends it.
        File dir = new File(context.getCacheDir(), "pano");
        dir.mkdirs();
        File data = new File(dir, "data.txt");
        write(data, "panorama 2\n".getBytes("UTF-8"));
        MultipartUploader upload = new MultipartUploader(context, "https://uploads.example/php/upload.php?android=1", "UTF-8");
        upload.addFilePart("data", data);
        for (int i = 0; i < 2; i++) {
            File frame = new File(dir, String.format("00%02d+0.jpeg", i));
            write(frame, SiteFixture.jpeg(160, 120, i == 0 ? 0xff0000 : 0x00ff00));
            upload.addFilePart("uploaded_file[]", frame);
        }
        String[] fields = { "pano", "Harbour", "tags", "sea,boats", "description", "Evening", "pub", "1", "lat", "33.89",
                "lon", "35.5", "altitude", "0.0", "direction", "-1.0", "ctime", "1700000000000", "meta", "ZGV2aWNl\n" };
        for (int i = 0; i < fields.length; i += 2) upload.addFormField(fields[i], fields[i + 1]);
        JSONObject reply = new JSONObject(upload.finish());
        assertEquals("ok", reply.getString("status"));

        JSONObject pano = new JSONObject(SiteFixture.state()).getJSONArray("panoramas").getJSONObject(0);
        assertEquals(reply.getString("epid"), pano.getString("publicid"));
        assertEquals("annie", pano.getString("owner_username"));
        assertEquals(2, pano.getInt("images"));
        assertEquals("[\"sea\",\"boats\"]", pano.getJSONArray("tags").toString());
        assertEquals(1700000000L, pano.getLong("creation_time"));
        PanoramaInfo info = new PanoramaInfo(pano);
        BufferedImage image = ImageIO.read(new URL(info.getImageUrl(300, 120)));
        assertEquals(300, image.getWidth());
        assertTrue((image.getRGB(10, 60) >> 16 & 0xff) > 200 && (image.getRGB(290, 60) >> 8 & 0xff) > 200);

        // The crop screen's call: a new profile picture, served at the height asked for.
        File picture = new File(dir, "pro.jpg");
        write(picture, SiteFixture.jpeg(200, 100, 0x0000ff));
        MultipartUploader profile = new MultipartUploader(context, "https://www.panorama.example/php/auth.php", "UTF-8");
        profile.addFormField("action", "update_user_info");
        profile.addFormField("params", "");
        profile.addFilePart("profilepic", picture);
        UserProfile account = new UserProfile(new JSONObject(profile.finish()).getJSONObject("account"));
        BufferedImage photo = ImageIO.read(new URL(String.format("https://static.panorama.example/php/getimage.php?euid=%s&ppeid=%s&h=%d",
                account.getPublicId(), account.getPpeId(), 64)));
        assertEquals(128, photo.getWidth());
        assertEquals(64, photo.getHeight());
    }

    @Test
    public void feedCheckCountsWhatIsNewerThanTheLastItemSeen() throws Exception {
        SiteFixture.Account bob = SiteFixture.signup("bobby", "secret2"), carl = SiteFixture.signup("carla", "secret3");
        SiteFixture.upload(bob, "First", "", 0, 0, 1);
        String seen = new JSONObject(SiteFixture.get(null, "/api/browse/feed2/")).getJSONArray("feed").getJSONObject(0).getString("id");
        SiteFixture.follow(ann, bob);
        SiteFixture.upload(bob, "Second", "", 0, 0, 1);
        SiteFixture.upload(carl, "Third", "", 0, 0, 1);

        new FeedCheckTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.parseInt(seen));
        waitFor(() -> context.getSharedPreferences("DMDPref", 0).getInt("LastCheckedPublicFeedID", -1) == Integer.parseInt(seen));
        assertEquals(3, AppConstants.publicFeedUpdates); // ann's follow, bob's and carl's uploads
        assertEquals(1, AppConstants.privateFeedUpdates); // bob's upload
    }

    @Test
    public void pushIdIsRegisteredForTheSignedInUser() throws Exception {
        AppConstants.registrationId = "gcm-test-id";
        final AtomicReference<Boolean> result = new AtomicReference<>();
        new SetNotificationIdTask(context, (success, code, info) -> result.set(success)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> result.get() != null);
        assertTrue(result.get());
        JSONObject device = user("annie").getJSONArray("devices").getJSONObject(0);
        assertEquals("gcm-test-id", device.getString("acn_dev_id"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getString("acn_dev_name"));
    }

    private static void write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
