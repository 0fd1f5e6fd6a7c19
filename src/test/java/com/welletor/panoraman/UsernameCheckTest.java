/*
 * Signs in a fake Google account through the Plus stub, starts DummyActivity, and waits until its
 * detail text shows the site's verdict on the username proposed from the e-mail. The expected text
 * holds the name, the e-mail and either Valid, or Invalid followed by numbered suggestions.
 * tearDown signs out so that the stub's signed-in account does not leak into later tests.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.android.gms.plus.Plus;
import com.welletor.panoramaf.R;
import com.welletor.site.SiteFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Google sign-in screen proposes a username from the e-mail and checks it with the site (issue 20). */
@RunWith(RobolectricTestRunner.class)
public class UsernameCheckTest {

	@Before
	public void setUp() {
		SiteFixture.reset();
	}

	@After
	public void tearDown() {
		Plus.signOut();
	}

	@Test
	public void takenUsernameGetsSuggestions() {
		SiteFixture.signup("carol", "secret1");
		Plus.signIn("Carol Smith", "carol@mail.example", "https://static.panorama.example/carol.jpg");
		assertEquals("carol\ncarol@mail.example\nInvalid, Suggestions:\ncarol1\ncarol2\ncarol3", checkedName());
	}

	@Test
	public void freeUsernameIsValid() {
		Plus.signIn("Dan", "d.an@mail.example", "https://static.panorama.example/dan.jpg");
		// The proposed name is the e-mail's local part, with the dot turned into an underscore.
		assertEquals("d_an\nd.an@mail.example\nValid", checkedName());
	}

	private static String checkedName() {
		DummyActivity screen = Robolectric.buildActivity(DummyActivity.class).setup().get();
		final TextView detail = (TextView) screen.findViewById(R.id.textView2);
		// (?s) lets the dots match across the newlines of the multi-line text.
		ListScreens.waitUntil("the username check", () -> detail.getText().toString().matches("(?s).*(Valid|Invalid).*"));
		assertEquals("Signed in", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		return detail.getText().toString();
	}
}
