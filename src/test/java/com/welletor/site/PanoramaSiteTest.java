package com.welletor.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welletor.site.SiteFixture.Account;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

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
    public void passwordSessionCookieAndUsernameCheck() throws Exception {
        assertNull(SiteFixture.login("annie", "wrong"));
        Account again = SiteFixture.login("annie", "secret1");
        assertTrue(again.cookie.startsWith("dmdsession="));
        // The app sends the stored Set-Cookie strings back joined with ';', attributes included.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://www.panoservice.example/php/auth.php?action=authenticate&params=").openConnection();
        c.setRequestProperty("Cookie", "old=1; Path=/;" + again.cookie);
        JSONObject account = new JSONObject(new String(PanoramaSite.readAll(c.getInputStream()), "ISO-8859-1")).getJSONObject("account");
        assertEquals("annie", account.getString("username"));
        assertEquals(ann.publicId, account.getString("publicid"));
        assertEquals("null", get(null, "/php/auth.php?action=authenticate&params=").getString("account"));

        JSONObject taken = get(null, "/php/auth.php?action=check_username&params=username%3DAnnie%26suggestions%3D3");
        assertFalse(taken.getBoolean("valid"));
        assertEquals(3, taken.getJSONArray("suggestions").length());
        assertTrue(get(null, "/php/auth.php?action=check_username&params=username%3Dcarla%26suggestions%3D3").getBoolean("valid"));
        assertNull(SiteFixture.signup("annie", "another1"));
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
    public void uploadStoresImagesServedScaled() throws Exception {
        String epid = SiteFixture.upload(ann, "Harbour", " sea, boats ,", 48.1, 11.5, 3);
        JSONObject stored = new JSONObject(SiteFixture.state()).getJSONArray("panoramas").getJSONObject(0);
        assertEquals(3, stored.getInt("images"));
        assertEquals("[\"sea\",\"boats\"]", stored.getJSONArray("tags").toString());
        BufferedImage image = ImageIO.read(new URL("https://static.panoview.example/php/getimage.php?epid=" + epid + "&equi=1&w=300&h=120").openStream());
        assertEquals(300, image.getWidth());
        assertEquals(120, image.getHeight());
        assertTrue((image.getRGB(10, 60) >> 16 & 0xff) > 200); // the first frame is red

        JSONObject mine = get(null, "/api/browse/user/annie/0/10/");
        assertEquals(epid, mine.getJSONArray("panos").getJSONObject(0).getString("publicid"));
        assertEquals(1, mine.getJSONObject("user").getInt("num_pub_panos"));

        JSONObject info = new JSONObject(SiteFixture.multipart(ann, "https://www.panorama.example/php/auth.php",
                "action", "update_user_info", "params", "", "profilepic", SiteFixture.jpeg(200, 100, 0x0000ff)));
        String ppeid = info.getJSONObject("account").getString("ppeid");
        URL picture = new URL("http://static.panohost.example/php/getimage.php?euid=" + ann.publicId + "&ppeid=" + ppeid + "&h=64");
        BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(PanoramaSite.readAll(picture.openStream())));
        assertEquals(128, scaled.getWidth());
        assertEquals(64, scaled.getHeight());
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
    public void feedsNewestFirstPagedAndChecked() throws Exception {
        Account carl = SiteFixture.signup("carla", "secret3");
        String first = SiteFixture.upload(ann, "First", "", 0, 0, 1);
        String oldest = get(null, "/api/browse/feed2/").getJSONArray("feed").getJSONObject(0).getString("id");
        String second = SiteFixture.upload(carl, "Second", "", 0, 0, 1);
        SiteFixture.follow(bob, ann);
        SiteFixture.favorite(ann, second);

        JSONObject all = get(null, "/api/browse/feed2/");
        assertEquals(3, all.getInt("max_results"));
        JSONObject top = all.getJSONArray("feed").getJSONObject(0);
        assertEquals(second, top.getJSONObject("panorama").getString("publicid"));
        assertEquals("fav_pan", top.getJSONArray("actions").getJSONObject(0).getString("type"));
        assertEquals("upl_pan", top.getJSONArray("actions").getJSONObject(1).getString("type"));
        assertEquals("annie", all.getJSONArray("feed").getJSONObject(1).getJSONObject("trgtuser").getString("username"));
        assertEquals(first, all.getJSONArray("feed").getJSONObject(2).getJSONObject("panorama").getString("publicid"));
        JSONObject page = get(null, "/api/browse/feed2/1/2/");
        assertEquals(3, page.getInt("max_results"));
        assertEquals(1, page.getJSONArray("feed").length());

        // bob follows only ann: her upload and her favourite of carl's panorama
        JSONArray mine = get(bob, "/api/browse/private_feed2/").getJSONArray("feed");
        assertEquals(2, mine.length());
        assertEquals(second, mine.getJSONObject(0).getJSONObject("panorama").getString("publicid"));
        assertEquals(1, mine.getJSONObject(0).getJSONArray("actions").length());

        JSONObject check = get(bob, "/api/browse/check_feed2/" + oldest + "/");
        assertEquals(2, check.getJSONObject("public_feed").getInt("number_of_updates"));
        assertEquals(1, check.getJSONObject("private_feed").getInt("number_of_updates"));
        assertFalse(get(bob, "/api/browse/check_feed2/" + top.getString("id") + "/").getJSONObject("public_feed").getBoolean("available_update"));
    }

    @Test
    public void trendingNearbyExploreAndUserSearch() throws Exception {
        String near = SiteFixture.upload(ann, "Near", "sea", 48.14, 11.58, 1);
        String nearer = SiteFixture.upload(ann, "Nearer", "Mountain", 48.137, 11.575, 1);
        SiteFixture.upload(ann, "Far", "sea", 40.7, -74.0, 1);
        SiteFixture.vote(bob, near, "p", 1);

        JSONObject trending = get(null, "/api/browse/trending/0/1");
        assertEquals(3, trending.getInt("max_results"));
        assertEquals(near, trending.getJSONArray("panos").getJSONObject(0).getString("publicid"));
        assertEquals(2, get(null, "/api/browse/trending/1/10").getJSONArray("panos").length());

        JSONArray nearby = get(null, "/api/browse/nearby/48.1372/11.5755/0/10/").getJSONArray("panos");
        assertEquals(2, nearby.length());
        assertEquals(nearer, nearby.getJSONObject(0).getString("publicid"));

        JSONObject explore = get(null, "/api/browse/explore/date/0/10/mountain");
        assertEquals(1, explore.getInt("max_results"));
        assertEquals(nearer, explore.getJSONArray("panos").getJSONObject(0).getString("publicid"));

        JSONObject search = get(null, "/api/browse/user_search/BB/0/15");
        assertEquals(1, search.getInt("max_results"));
        assertEquals("bobby", search.getJSONArray("users").getJSONObject(0).getString("username"));
    }

    @Test
    public void reportEmbedCodeAndNotificationSettings() throws Exception {
        String epid = SiteFixture.upload(ann, "Harbour", "sea", 0, 0, 1);
        assertTrue(success(SiteFixture.post(bob, "/api/edit/report/abuse/", "publicid=" + epid + "&details=Not+mine%21")));
        JSONObject report = new JSONObject(SiteFixture.state()).getJSONArray("reports").getJSONObject(0);
        assertEquals("abuse", report.getString("reason"));
        assertEquals("Not mine!", report.getString("details"));
        String embed = get(null, "/api/details/embed_code/" + epid + "/640/480/0/").getString("embed_code");
        assertTrue(embed, embed.contains(epid) && embed.contains("width=\"640\"") && embed.contains("height=\"480\""));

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
