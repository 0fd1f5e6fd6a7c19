/*
 * Checks the models the app builds from site JSON, from push payloads and from a panorama JPEG's
 * metadata. PanoramaInfo, UserProfile and FeedItem are fed literal JSON, and ActionData is fed a
 * Bundle. FeedItem's action type depends on the static login fields, which are reset after each
 * test. The linked-panorama tests write real JPEGs into a TemporaryFolder, one with a
 * base64-wrapped JSON user comment written through NativeExif and one with only EXIF GPS tags.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.os.Bundle;

import com.welletor.exif.NativeExif;
import com.welletor.panoraman.error.Base64Decoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models built from what the site sends and from a panorama JPEG's metadata. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void signOut() {
		AppConstants.isLoggedIn = false;
		AppConstants.userName = "";
	}

	@Test
	public void panoramaFromSiteJson() throws Exception {
		// The tags include padding and an empty string; the assertions show " boats " trimmed to
		// "boats" and "" dropped.
		PanoramaInfo pano = new PanoramaInfo(new JSONObject("{\"publicid\":\"p1\",\"owner_username\":\"ann\","
				+ "\"name\":\"Harbour\",\"tags\":[\"sea\",\" boats \",\"\"],\"public\":0,\"sum_votes\":3,"
				+ "\"current_vote\":1,\"is_user_favorite\":true,\"creation_time\":1700000000}"));

		assertEquals("Harbour", pano.getName());
		assertEquals(Arrays.asList("sea", "boats"), pano.getTags());
		assertEquals("sea,boats", pano.getTagsString());
		assertFalse(pano.isPublic());
		assertEquals(3, pano.getSumVotes());
		assertTrue(pano.isFavorite());

		// each tag is read whole, its comma and slash kept; a tags value that is no array gives none
		assertEquals(Arrays.asList("AC/DC", "rock, pop"),
				new PanoramaInfo(new JSONObject("{\"tags\":[\"AC/DC\",\"rock, pop\"]}")).getTags());
		// A string in place of an array gives null tags, not an empty list.
		assertEquals(null, new PanoramaInfo(new JSONObject("{\"publicid\":\"p2\",\"tags\":\"\"}")).getTags());
	}

	@Test
	public void userProfileFromSiteJson() throws Exception {
		UserProfile user = new UserProfile(new JSONObject("{\"publicid\":\"u1\",\"username\":\"ann\",\"ppeid\":\"7\","
				+ "\"num_fans\":2,\"num_fav_panos\":4,\"num_pub_panos\":5,\"sum_votes\":9}"));

		assertEquals("ann", user.getUsername());
		assertEquals(2, user.getFanCount());
		assertEquals(4, user.getFavoritePanoCount());
		assertEquals(5, user.getPublicPanoCount());
		assertEquals(9, user.getSumVotes());
	}

	@Test
	public void feedItemOfOwnUploadFavouritedReadsAsFavourite() throws Exception {
		String json = "{\"id\":\"9\",\"panorama\":{\"publicid\":\"p1\"},\"actions\":["
				+ "{\"type\":\"upl_pan\",\"user\":{\"publicid\":\"u1\",\"username\":\"ann\"}},"
				+ "{\"type\":\"fav_pan\",\"user\":{\"publicid\":\"u2\",\"username\":\"bob\"}}]}";

		// With the same JSON, anonymous viewers see the combined upload-and-favourite type. When
		// the signed-in user is ann, the uploader, it reads as a plain favourite.
		assertEquals(FeedItem.FeedActionType.uploaded_favorited_panorama, new FeedItem(new JSONObject(json)).getActionType());

		AppConstants.isLoggedIn = true;
		AppConstants.userName = "ann";
		assertEquals(FeedItem.FeedActionType.favorited_panorama, new FeedItem(new JSONObject(json)).getActionType());
	}

	@Test
	public void pushPayloadToAction() {
		Bundle data = new Bundle();
		data.putString("what", "upv_pan");
		data.putString("pano", "{\"publicid\":\"p1\",\"name\":\"Harbour\"}");
		ActionData action = new ActionData(data);

		assertEquals(ActionData.Action.upv_pan, action.getAction());
		assertEquals("Harbour", action.getPanorama().getName());

		data.putString("what", "other");
		// An unknown "what" maps to the enum's unkown constant, spelled as it stands.
		assertEquals(ActionData.Action.unkown, new ActionData(data).getAction());
	}

	@Test
	public void linkedPanoramaReadsTheJsonCommentOfItsJpeg() throws Exception {
		File jpeg = folder.newFile("pano.jpg");
		// A blank 64x32 JPEG is enough to carry the metadata.
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		JSONObject details = new JSONObject().put("name", "Square").put("tags", "old,town").put("latitude", 41.5)
				.put("creationTime", 1700000000000L).put("is_uploaded", true);
		JSONObject comment = new JSONObject().put("dmd_details", details)
				.put("dmd_datatxt", new JSONObject().put("fovx", 360).put("type", "s"));
		// The comment JSON is base64-encoded and wrapped in a data_base64 field of an outer JSON
		// object.
		JSONObject wrapped = new JSONObject().put("data_base64", Base64Decoder.encode(comment.toString().getBytes()));
		// NativeExif keeps state between calls, so they run in order: allocInit, writeUserComment,
		// saveJPEG, then dealloc.
		NativeExif.allocInit(jpeg.getPath());
		NativeExif.writeUserComment(wrapped.toString());
		NativeExif.saveJPEG(jpeg.getPath());
		NativeExif.dealloc();

		LinkedPanoramaItem item = new LinkedPanoramaItem("1", jpeg.getPath());
		item.loadMetadata();

		assertEquals("Square", item.getItemName());
		// The tags come from a comma-separated string in the comment, split into a list.
		assertEquals(Arrays.asList("old", "town"), item.getTags());
		assertEquals(41.5, item.getLatitude(), 0);
		assertEquals(1700000000000L, item.getDate().getTime());
		assertEquals(360, item.getFieldOfViewX());
		assertEquals("s", item.getPanoramaType());
	}

	@Test
	public void linkedPanoramaWithoutCommentFallsBackToExif() throws Exception {
		File jpeg = folder.newFile("plain.jpg");
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

		ExifInterface gps = new ExifInterface(jpeg.getPath());
		// GPS values are degree, minute and second rationals. 41 + 30/60 gives 41.5 north, and 2 +
		// 15/60 gives 2.25 west, which reads as −2.25.
		gps.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "41/1,30/1,0/1");
		gps.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		gps.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,15/1,0/1");
		gps.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		gps.saveAttributes();

		LinkedPanoramaItem item = new LinkedPanoramaItem("2", jpeg.getPath());
		item.loadMetadata();

		// Without a comment, the field of view reads −1 and the date is still set.
		assertEquals(-1, item.getFieldOfViewX());
		assertTrue(item.getDate() != null);
		assertEquals(41.5, item.getLatitude(), 1e-4);
		assertEquals(-2.25, item.getLongitude(), 1e-4);

		// a picture gone before it is read gets only a date
		LinkedPanoramaItem gone = new LinkedPanoramaItem("3", new File(folder.getRoot(), "gone.jpg").getPath());
		// A file that does not exist still gets a date from loadMetadata.
		gone.loadMetadata();
		assertTrue(gone.getDate() != null);
	}
}
