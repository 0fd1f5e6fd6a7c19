/*
 * Drives the profile-photo flow end to end against the fixture site. A picked file goes through
 * the picker's result into CropActivity, touch drags move or resize its square, and Done uploads
 * the crop. Each test writes the same 400x300 JPEG into the cache with cameraPicture and feeds
 * touches to the crop view with drag. The square is read back through getCropLeft, getCropTop and
 * getCropWidth. Two tests sign in first, since the third shows the site turning an upload down
 * when nobody is signed in, and tearDown signs out after every test.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.ListScreens.signOut;
import static com.welletor.panoraman.ListScreens.tapRow;
import static com.welletor.panoraman.ListScreens.waitUntil;
import static com.welletor.panoraman.ProfileTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** A new profile photo: pick an image on one's own profile, crop it to a square, upload it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoTest {


	/**
	 * Runs after each test, so a session opened by signIn does not carry over into the next test.
	 */
	@After
	public void tearDown() {
		signOut();
	}

	@Test
	public void pickCropAndUploadChangesThePhoto() throws Exception {
		// Empties the fixture site so that an earlier test's accounts and uploads are not there.
		SiteFixture.reset();
		SiteFixture.Account alice = SiteFixture.signup("alice", "secret1");
		signIn(alice);
		// Kept to prove below that the upload gave the profile a different photo id.
		String oldPpeId = AppConstants.ppeId;
		File picture = cameraPicture();

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drawer row 3 opens the signed-in user's own profile, the same row ProfileTest uses to
		// check alice's counts.
		tapRow(((RecyclerView) main.findViewById(R.id.drawerRecyclerView)).getLayoutManager().findViewByPosition(3));
		main.findViewById(R.id.profileImageViewAvatar).performClick();
		// A tap on the avatar must start a picker for a result; the test answers that request
		// itself with the cache file's Uri, as if the user had chosen it.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// The picker's answer leads to a second activity started for a result, CropActivity;
		// Robolectric only records it, so the test builds it from the recorded intent.
		Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
		ActivityController<CropActivity> crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup();
		// The crop view is the second child of that layout.
		View cropView = ((ViewGroup) crop.get().findViewById(R.id.cropRelativeLayoutImage)).getChildAt(1);
		int left = ((CropActivity.CropView) cropView).getCropLeft();
		// The touch goes down 60 px inside the square's left edge and moves 40 px left at the same
		// height, which moves the whole square: with cropLeft 100 it ends at 60, as the next line
		// asserts.
		drag(cropView, left + 60, 60, left + 20, 60);
		assertEquals(left - 40, ((CropActivity.CropView) cropView).getCropLeft());

		crop.get().findViewById(R.id.cropButtonDone).performClick();
		// Done finishes the activity only once the upload has gone through (the refused upload in
		// the last test leaves it open), so finishing marks the end of the upload.
		waitUntil("the upload", () -> crop.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
		// A successful upload changes AppConstants.ppeId, the id the request below asks for.
		assertNotEquals(oldPpeId, AppConstants.ppeId);

		// The site serves the new photo, cut square, under the id the profile and the drawer use.
		byte[] served = SiteFixture.get(null, "https://static.panoshare.example/php/getimage.php?euid="
				+ alice.publicId + "&ppeid=" + AppConstants.ppeId + "&h=128").getBytes("ISO-8859-1");
		// Asked for 128 px high, the site returns an image that is 128 px wide too, as it is for a
		// square crop.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(served));
		assertEquals(128, image.getHeight());
		assertEquals(128, image.getWidth());

		// Back on the profile, the avatar shows the served photo (256 px high) instead of the placeholder.
		shadowOf(main).receiveResult(cropIntent, Activity.RESULT_OK, null);
		ImageView avatar = (ImageView) main.findViewById(R.id.profileImageViewAvatar);
		// Both the type and the height are checked, so the wait ends only when a bitmap of the
		// served 256 px height is shown.
		waitUntil("the new photo", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight() == 256);
	}

	@Test
	public void aCornerDragKeepsTheSquareInsideTheImage() throws Exception {
		SiteFixture.reset();
		// Signs in because, as the last test shows, the site turns the upload down when nobody is
		// signed in.
		signIn(SiteFixture.signup("alice", "secret1"));
		File picture = cameraPicture();
		// Starts CropActivity directly, with the file path in the "image_path" extra, without
		// going through the profile and the picker.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class);
		intent.putExtra("image_path", picture.getPath());
		ActivityController<CropActivity> crop = Robolectric.buildActivity(CropActivity.class, intent).setup();
		CropActivity.CropView cropView = (CropActivity.CropView) ((ViewGroup) crop.get().findViewById(R.id.cropRelativeLayoutImage)).getChildAt(1);
		// The view is drawn into a throwaway bitmap of its own size before each series of drags;
		// it is on no real screen, so these draws are the only drawing it gets.
		cropView.draw(new Canvas(Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888)));

		// Shrink the square by its top-right corner, move it to the right edge, then pull that
		// corner up and out: the square grows only as far as the image's edge.
		int right = cropView.getCropLeft() + cropView.getCropWidth();
		// Going down on the square's top-right corner and moving 40 px down shrinks the square
		// from that corner.
		drag(cropView, right, cropView.getCropTop(), right, cropView.getCropTop() + 40);
		cropView.draw(new Canvas(Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888)));
		int middle = cropView.getCropLeft() + cropView.getCropWidth() / 2;
		// Grabbed at its centre and pulled 200 px right, the square slides only until its right
		// edge meets the view's edge: a square ending at 260 in a 300 px view moves just 40 px.
		drag(cropView, middle, cropView.getCropTop() + cropView.getCropWidth() / 2, middle + 200, cropView.getCropTop() + cropView.getCropWidth() / 2);
		assertEquals(cropView.getWidth(), cropView.getCropLeft() + cropView.getCropWidth());
		cropView.draw(new Canvas(Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888)));
		// Pulling the top-right corner 30 px up and 30 px out would grow the square past the right
		// edge, so its right edge must stay at the view's width.
		drag(cropView, cropView.getWidth(), cropView.getCropTop(), cropView.getWidth() + 30, cropView.getCropTop() - 30);
		assertEquals(cropView.getWidth(), cropView.getCropLeft() + cropView.getCropWidth());
		// Pushing that corner down 20 px past the smallest square stops at the smallest square.
		int smallest = crop.get().getResources().getDimensionPixelSize(R.dimen.cropMinBorderLength);
		cropView.draw(new Canvas(Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888)));
		// The corner is pushed down by the width less the smallest length plus 20; with width 200
		// and smallest 80 that is 140 px, which would leave 60, but the square stops at 80.
		drag(cropView, cropView.getWidth(), cropView.getCropTop(), cropView.getWidth(), cropView.getCropTop() + cropView.getCropWidth() - smallest + 20);
		assertEquals(smallest, cropView.getCropWidth());

		// The edited square must still upload and end the activity with RESULT_OK.
		crop.get().findViewById(R.id.cropButtonDone).performClick();
		waitUntil("the upload", () -> crop.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
	}

	@Test
	public void aRefusedUploadOrAMissingPictureLeavesTheCropScreenUsable() throws Exception {
		SiteFixture.reset(); // nobody signed in: the site turns the upload down
		File picture = cameraPicture();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class);
		intent.putExtra("image_path", picture.getPath());
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) crop.findViewById(R.id.cropRelativeLayoutRoot);
		// Child count before Done; the overlay added during the upload raises it, so getting back
		// to this count means the overlay is gone.
		int children = root.getChildCount();

		// Back does nothing while the upload runs; once it is turned down the overlay goes and back works.
		crop.findViewById(R.id.cropButtonDone).performClick();
		// A back press while the upload runs must not finish the screen.
		crop.onBackPressed();
		assertFalse(crop.isFinishing());
		waitUntil("the overlay to go", () -> root.getChildCount() == children);
		crop.onBackPressed();
		// After the refusal, the same back press does finish it.
		assertTrue(crop.isFinishing());

		// A picture that is gone opens the screen empty, and Cancel closes it.
		intent.putExtra("image_path", new File(picture.getParent(), "gone.jpg").getPath());
		// The same intent, with "image_path" now naming a file that was never written.
		CropActivity empty = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		empty.findViewById(R.id.cropButtonCancel).performClick();
		// Cancel ends even this empty screen, with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
	}

	/** A 400x300 photo in the app's cache, as a camera or picker hands it over. */
	private static File cameraPicture() throws Exception {
		// Same file name on every call, so a second call overwrites the first.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(SiteFixture.jpeg(400, 300, 0x3366cc));
		out.close();
		return picture;
	}

	/**
	 * All three events share one down time and come 20 ms apart; with a single MOVE the view sees
	 * the finger jump straight from start to end. They are dispatched directly to the view, not
	 * queued on the looper.
	 */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
