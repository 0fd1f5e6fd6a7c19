package com.welletor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welletor.site.SiteFixture.Account;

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

    private static JSONObject get(Account as, String path) throws Exception {
        return new JSONObject(SiteFixture.get(as, path));
    }

    private static boolean success(String reply) throws Exception {
        return new JSONObject(reply).getBoolean("success");
    }

    @Test
    public void changesNeedASession() throws Exception {
        String epid = SiteFixture.upload(ann, "Harbour", "sea", 0, 0, 1);
        assertFalse(success(SiteFixture.post(null, "/api/vote/", "publicid=" + epid + "&on=p&value=1")));
        assertFalse(success(SiteFixture.post(null, "/api/edit/addfav/", "publicid=" + epid)));
        assertFalse(success(SiteFixture.post(null, "/api/edit/addfavuser/", "publicid=" + ann.publicId)));
        assertFalse(success(SiteFixture.post(bob, "/api/edit/delete/", "publicid=" + epid)));
        assertFalse(success(SiteFixture.post(null, "/php/auth.php", "action=set_notification_id&type=and&params=&id=x&device_name=y")));
        assertEquals(0, get(null, "/api/browse/private_feed2/").getInt("max_results"));
        // Signed out, only the app's api key allows an upload, which then has no owner.
        String refused = SiteFixture.multipart(null, "/php/upload.php?android=1", "pano", "x", "uploaded_file[]", SiteFixture.jpeg(8, 8, 0));
        assertEquals("NO_AUTH", new JSONObject(refused).getString("error"));
        String anonymous = SiteFixture.upload(null, "Anonymous", "", 0, 0, 1);
        assertEquals("", get(null, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0).getString("owner_username"));
        assertTrue(success(SiteFixture.post(ann, "/api/edit/delete/", "publicid=" + epid)));
        assertEquals(anonymous, get(null, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0).getString("publicid"));
    }

    @Test
    public void votesToggleOnePerUser() throws Exception {
        String epid = SiteFixture.upload(ann, "Harbour", "sea", 0, 0, 1);
        SiteFixture.vote(bob, epid, "p", 1);
        SiteFixture.vote(bob, epid, "p", 1);
        SiteFixture.vote(ann, epid, "p", 1);
        JSONObject pano = get(bob, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0);
        assertEquals(2, pano.getInt("sum_votes"));
        assertEquals(1, pano.getInt("current_vote"));
        SiteFixture.vote(bob, epid, "p", 0);
        pano = get(bob, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0);
        assertEquals(1, pano.getInt("sum_votes"));
        assertEquals(0, pano.getInt("current_vote"));
        JSONArray voters = new JSONArray(SiteFixture.get(null, "/api/vote?publicid=" + epid + "&on=p"));
        assertEquals(1, voters.length());
        assertEquals("annie", voters.getJSONObject(0).getJSONObject("voter").getString("username"));
        assertEquals(1, voters.getJSONObject(0).getInt("value"));

        SiteFixture.vote(bob, ann.publicId, "u", 1);
        assertEquals(1, get(null, "/api/browse/user/annie/0/10/").getJSONObject("user").getInt("sum_votes"));
    }

    @Test
    public void favouritesAndFollowsChangeListsAndCounts() throws Exception {
        String epid = SiteFixture.upload(ann, "Harbour", "sea", 0, 0, 1);
        SiteFixture.favorite(bob, epid);
        SiteFixture.follow(bob, ann);
        assertTrue(get(bob, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0).getBoolean("is_user_favorite"));
        assertFalse(get(ann, "/api/browse/trending/0/10").getJSONArray("panos").getJSONObject(0).getBoolean("is_user_favorite"));
        JSONObject favorites = get(null, "/api/browse/user/bobby/favorite_panoramas/0/10/");
        assertEquals(epid, favorites.getJSONArray("panos").getJSONObject(0).getString("publicid"));
        assertEquals(1, favorites.getJSONObject("user").getInt("num_fav_panos"));
        assertEquals("bobby", new JSONArray(SiteFixture.get(null, "/api/details/users_who_favorited/" + epid)).getJSONObject(0).getString("username"));

        JSONObject fans = get(bob, "/api/browse/user/annie/fans/");
        assertEquals("bobby", fans.getJSONArray("users").getJSONObject(0).getString("username"));
        JSONObject following = get(bob, "/api/browse/user/bobby/favorite_users/");
        assertTrue(following.getJSONArray("users").getJSONObject(0).getBoolean("is_user_favorite"));
        assertEquals(1, following.getJSONArray("users").getJSONObject(0).getInt("num_fans"));

        assertTrue(success(SiteFixture.post(bob, "/api/edit/remfavuser/", "publicid=" + ann.publicId)));
        assertTrue(success(SiteFixture.post(bob, "/api/edit/remfav/", "publicid=" + epid)));
        assertEquals(0, get(bob, "/api/browse/user/annie/fans/").getInt("max_results"));
        assertEquals(0, get(bob, "/api/browse/user/bobby/favorite_panoramas/0/10/").getInt("max_results"));
    }

    @Test
    public void notificationSettingsAndDevices() throws Exception {
        String auth = "https://www.panorama-service.example/php/auth.php";
        assertTrue(success(SiteFixture.post(ann, auth, "action=set_notification_id&type=and&params=&id=REG1&device_name=Acme+Phone")));
        assertTrue(success(SiteFixture.post(ann, auth, "action=set_newsletter_pref&params=&pref=0")));
        assertTrue(success(SiteFixture.post(ann, auth, "action=set_notification_pref&params=&perm=user_favorite_myprofile&medium=mail&value=0")));
        assertTrue(success(SiteFixture.post(ann, auth, "action=update_notification_id&params=&type=and&id=REG1&enable=0")));
        JSONObject prefs = get(ann, auth + "?action=notification_preferences&params=");
        assertEquals(0, prefs.getInt("error"));
        assertFalse(prefs.getJSONObject("account").getBoolean("receive_newsletter"));
        assertTrue(prefs.getJSONObject("perms").getJSONObject("user_favorite_mypano").getBoolean("mail"));
        assertFalse(prefs.getJSONObject("perms").getJSONObject("user_favorite_myprofile").getBoolean("mail"));
        JSONObject device = prefs.getJSONObject("devices").getJSONArray("and").getJSONObject(0);
        assertEquals("Acme Phone", device.getString("acn_dev_name"));
        assertEquals("0", device.getString("acn_enabled"));
        assertTrue(success(SiteFixture.post(ann, auth, "action=rem_notification_id&params=&type=and&id=REG1")));
        assertEquals(0, get(ann, auth + "?action=notification_preferences&params=").getJSONObject("devices").getJSONArray("and").length());
        assertEquals(1, get(null, auth + "?action=notification_preferences&params=").getInt("error"));
    }
}
