/*
 * Drives sign-in, sign-up and the start-up session check through real activities against the site
 * kept by SiteFixture. setUp resets that site together with the AppConstants account fields, so no
 * test inherits another test's login. Background requests run on Robolectric's executors, and the
 * tests poll with ListScreens.waitUntil rather than sleeping for fixed times. One test pauses the
 * executor so it can see the waiting state in between. signIn and backOnMain hold the steps that
 * several tests share.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welletor.panoraman.ui.SignupActivity;
import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import java.net.URLEncoder;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Sign in, sign up and the session check on start (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		// The AppConstants fields are static and outlive each test, so they are cleared here along
		// with the site's state.
		SiteFixture.reset();
		AppConstants.isLoggedIn = false;
		AppConstants.accountChecked = false;
		AppConstants.userName = "";
		AppConstants.registrationId = "";
	}

	@Test
	public void signInFromDrawerHeaderShowsUserAndProfile() {
		SiteFixture.signup("alice", "secret1");
		// The start's session check (no cookie) answers while the drawer is open.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainScreenTest.openDrawer(main);
		assertEquals("Authenticating…", ScreenRun.texts(MainScreenTest.drawerRow(main, 0)));
		// The override is removed before the held work runs, so later tasks go back to the normal
		// executor. runAll then delivers the check's answer, and runFor lets the main looper post
		// it to the screen.
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();
		ScreenRun.runFor(100);
		assertEquals("Sign in", ScreenRun.texts(MainScreenTest.drawerRow(main, 0)));
		ListScreens.tapRow(MainScreenTest.drawerRow(main, 0));
		// The drawer row starts the sign-in screen for a result. That same intent is used to build
		// AccountActivity and to send its result back to the main screen.
		Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());

		AccountActivity account = signIn(signIn, "alice", "secret1");
		ListScreens.waitUntil("the sign-in", account::isFinishing);
		assertTrue(AppConstants.isLoggedIn);
		backOnMain(main, signIn, account, "alice");
	}

	@Test
	public void wrongPasswordShowsMessageAndStaysSignedOut() {
		SiteFixture.signup("alice", "secret1");
		AccountActivity account = signIn(new Intent(), "alice", "secret2");
		// The refusal text comes from the site's answer and is matched exactly against the latest
		// toast.
		ListScreens.waitUntil("the refusal", () -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppConstants.isLoggedIn);
		assertFalse(account.isFinishing());
	}

	@Test
	public void passwordWithFormCharactersSignsIn() throws Exception {
		// An account made on the site, whose password holds & = + %
		String password = "p&ss=w+rd%";
		// The account is made by posting straight to the site, with the password encoded inside
		// the encoded params, the same nesting the app uses. Sign-in must then carry the
		// characters & = + % through both layers.
		SiteFixture.post(null, "/php/auth.php", "action=signup&params=" + URLEncoder.encode("username=dora&password="
				+ URLEncoder.encode(password, "UTF-8") + "&email=dora@mail.example", "UTF-8"));
		AccountActivity account = signIn(new Intent(), "dora", password);
		ListScreens.waitUntil("the sign-in", account::isFinishing);
		assertEquals("dora", AppConstants.userName);
	}

	@Test
	public void signInGoesOnWhenPushRegistrationFails() {
		SiteFixture.signup("alice", "secret1");
		// A static switch on the test's GoogleCloudMessaging class. It is reset in finally so that
		// a failing assertion does not leave push registration off for later tests.
		GoogleCloudMessaging.unavailable = true;
		try {
			AccountActivity account = signIn(new Intent(), "alice", "secret1");
			ListScreens.waitUntil("the sign-in", account::isFinishing);
			assertTrue(AppConstants.isLoggedIn);
		} finally {
			GoogleCloudMessaging.unavailable = false;
		}
	}

	@Test
	public void signUpFromDrawerHeaderShowsNewUserAndProfile() {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainScreenTest.openDrawer(main);
		// No executor is paused in this test, so it waits for the session check to finish before
		// tapping the row.
		ListScreens.waitUntil("the session check", () -> "Sign in".equals(ScreenRun.texts(MainScreenTest.drawerRow(main, 0))));
		ListScreens.tapRow(MainScreenTest.drawerRow(main, 0));
		Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, signIn).setup().get();
		account.findViewById(R.id.buttonSignup).performClick();
		Intent form = shadowOf(account).getNextStartedActivityForResult().intent;
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, form).setup().get();
		type(signup, R.id.signup_editTextEmail, "newbie@mail.example");
		type(signup, R.id.signup_editTextUsername, "newbie");
		type(signup, R.id.signup_editTextPassword, "secret1");
		type(signup, R.id.signup_editTextPassword2, "secret1");
		signup.findViewById(R.id.signup_buttonSignup).performClick();
		ListScreens.waitUntil("the sign-up", signup::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertTrue(AppConstants.isLoggedIn);
		assertEquals("newbie", AppConstants.userName);
		// The sign-up reply must have left a non-empty cookie set under dmdcookies.
		assertFalse(app.getSharedPreferences(AppConstants.PREFS_NAME, 0).getStringSet("dmdcookies", Collections.<String>emptySet()).isEmpty());
		// Signing in on the site's side confirms that the site now holds the new account.
		assertNotNull(SiteFixture.login("newbie", "secret1"));
		// Handing the form's result to the sign-in screen must make that screen finish as well, so
		// RESULT_OK passes on to the main screen.
		shadowOf(account).receiveResult(form, Activity.RESULT_OK, null);
		assertTrue(account.isFinishing());
		backOnMain(main, signIn, account, "newbie");
	}

	@Test
	public void sessionCheckSignsInFromStoredCookie() {
		SiteFixture.Account bobby = SiteFixture.signup("bobby", "secret1");
		// Uploads a 64x64 profile picture for the account before the app starts.
		SiteFixture.multipart(bobby, "/php/auth.php", "action", "update_user_info", "params", "", "profilepic", SiteFixture.jpeg(64, 64, 0xff0000));
		// Only the stored cookie signs the app in here; no form is filled.
		DetailTestSupport.keepSession(bobby);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListScreens.waitUntil("the session check", () -> AppConstants.isLoggedIn);
		assertEquals("bobby", AppConstants.userName);
		MainScreenTest.openDrawer(main);
		assertEquals("bobby", ScreenRun.texts(MainScreenTest.drawerRow(main, 0)));
		ImageView avatar = (ImageView) main.findViewById(R.id.drawer_top_profile);
		// Waits until the decoded avatar is 128 pixels high, twice the 64 pixels that were
		// uploaded.
		ListScreens.waitUntil("the avatar", () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight() == 128);
		// Lets pending main-thread work run for a second before the test ends.
		ScreenRun.runFor(1000);
	}

	/** The drawer header's sign-in screen returns signed in: the main screen shows Profile and the user's name. */
	private static void backOnMain(MainActivity main, Intent signIn, AccountActivity account, String username) {
		// Checks the sign-in screen's own result first, then hands it to the main screen as if
		// that screen had returned.
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, null);
		ScreenRun.runFor(500);
		assertEquals("Profile", main.getSupportActionBar().getTitle());
		assertEquals(username, ScreenRun.texts(MainScreenTest.drawerRow(main, 0)));
	}

	/** Opens the sign-in screen, waits for its own session check, fills the form and signs in. */
	private static AccountActivity signIn(Intent intent, String username, String password) {
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		// The sign-in screen runs its own session check behind a dialog, so typing waits until no
		// dialog is showing.
		ListScreens.waitUntil("the start's session check", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		type(account, R.id.editTextUsername, username);
		type(account, R.id.editTextPassword, password);
		account.findViewById(R.id.buttonLogin).performClick();
		return account;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
