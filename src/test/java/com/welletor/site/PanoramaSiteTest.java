/*
 * Exercises SiteFixture's site over plain HTTP without the app's classes. setUp resets the site
 * and signs up two accounts, and each test builds requests with SiteFixture's get, post,
 * multipart, upload and vote helpers and then reads the JSON replies. The tests cover which calls
 * need a session, how votes toggle and add up, and how the image endpoint sizes its output.
 */
package com.welletor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welletor.site.SiteFixture.Account;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The replacement panorama site through raw HTTP, from inside Robolectric's sandbox: every
 * HttpsURLConnection goes to a .example host name that only stubs/hosts resolves.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaSiteTest {
    private Account ann, bob;

    @Before
    public void setUp() {
        SiteFixture.reset();
        ann = SiteFixture.signup("annie", "secret1");
        bob = SiteFixture.signup("bobby", "secret2");
    }

    /**
     * Parses a GET reply as a JSON object; a null account sends the request without a session.
     */
    private static JSONObject get(Account as, String path) throws Exception {
        return new JSONObject(SiteFixture.get(as, path));
    }

    /**
     * Reads the success flag of a write reply; a reply that is not JSON or has no such flag throws
     * and fails the test.
     */
    private static boolean success(String reply) throws Exception {
        return new JSONObject(reply).getBoolean("success");
    }

    @Test
    public void changesNeedASession() throws Exception {
        String epid = SiteFixture.upload(ann, "Harbour", "sea", 0, 0, 1);
        assertFalse(success(SiteFixture.post(null, "/api/vote/", "publicid=" + epid + "&on=p&value=1")));
        assertFalse(success(SiteFixture.post(null, "/api/edit/addfav/", "publicid=" + epid)));
        assertFalse(success(SiteFixture.post(null, "/api/edit/addfavuser/", "publicid=" + ann.publicId)));
        // Bob is signed in but does not own the panorama, so his delete is refused as well.
        assertFalse(success(SiteFixture.post(bob, "/api/edit/delete/", "publicid=" + epid)));
        assertFalse(success(SiteFixture.post(null, "/php/auth.php", "action=set_notification_id&type=and&params=&id=x&device_name=y")));
        // Without a session the private feed gives an empty result and not an error.
        assertEquals(0, get(null, "/api/browse/private_feed2/").getInt("max_results"));
        // Signed out, only the app's api key allows an upload, which then has no owner.
        String refused = SiteFixture.multipart(null, "/php/upload.php?android=1", "pano", "x", "uploaded_file[]", SiteFixture.jpeg(8, 8, 0));
        assertEquals("NO_AUTH", new JSONObject(refused).getString("error"));
        String anonymous = SiteFixture.upload(null, "Anonymous", "", 0, 0, 1);
        // The anonymous upload is listed at the top of trending with an empty owner name.
        assertEquals("", get(null, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0).getString("owner_username"));
        assertTrue(success(SiteFixture.post(ann, "/api/edit/delete/", "publicid=" + epid)));
        // Once ann's panorama is deleted, the anonymous one is the only upload left, so it must
        // head the list.
        assertEquals(anonymous, get(null, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0).getString("publicid"));
    }

    @Test
    public void votesToggleOnePerUser() throws Exception {
        String epid = SiteFixture.upload(ann, "Harbour", "sea", 0, 0, 1);
        SiteFixture.vote(bob, epid, "p", 1);
        SiteFixture.vote(bob, epid, "p", 1);
        SiteFixture.vote(ann, epid, "p", 1);
        // Repeating the same vote keeps one vote per user: bob twice and ann once add up to 2, and
        // bob's current_vote stays 1.
        JSONObject pano = get(bob, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0);
        assertEquals(2, pano.getInt("sum_votes"));
        assertEquals(1, pano.getInt("current_vote"));
        // A value of 0 withdraws bob's vote, so the sum drops to 1 and his current_vote to 0.
        SiteFixture.vote(bob, epid, "p", 0);
        pano = get(bob, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0);
        assertEquals(1, pano.getInt("sum_votes"));
        assertEquals(0, pano.getInt("current_vote"));
        // The voter list is a bare JSON array of the remaining votes, so only annie appears.
        JSONArray voters = new JSONArray(SiteFixture.get(null, "/api/vote?publicid=" + epid + "&on=p"));
        assertEquals(1, voters.length());
        assertEquals("annie", voters.getJSONObject(0).getJSONObject("voter").getString("username"));
        assertEquals(1, voters.getJSONObject(0).getInt("value"));

        // On "u" the vote targets a user by public id and counts in that user's sum_votes on the
        // profile page.
        SiteFixture.vote(bob, ann.publicId, "u", 1);
        assertEquals(1, get(null, "/api/browse/user/annie/0/10/").getJSONObject("user").getInt("sum_votes"));
    }

    @Test
    public void panoramaImageIsItsFramesSideBySideAtTheAskedSize() throws Exception {
        String epid = SiteFixture.upload(ann, "Harbour", "sea", 0, 0, 2);
        URL url = new URL("https://static.panoview.example/php/getimage.php?epid=" + epid + "&equi=1&w=300&h=120");
        BufferedImage image = ImageIO.read(url);
        // The width and height asked for in the query are the exact size returned.
        assertEquals(300, image.getWidth());
        assertEquals(120, image.getHeight());
        // Bits 16 to 23 hold the red channel, sampled near the left and right edges at mid-height.
        assertTrue((image.getRGB(10, 60) >> 16 & 0xff) > 200); // the first frame is red
        assertTrue((image.getRGB(290, 60) >> 16 & 0xff) < 100); // the second is cyan
        // An unknown epid gives 404 instead of an image.
        assertEquals(404, ((HttpURLConnection) new URL("https://static.panoview.example/php/getimage.php?epid=none&w=8&h=8").openConnection()).getResponseCode());
    }
}
