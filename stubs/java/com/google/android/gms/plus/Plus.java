// Stand-in for Google+ sign-in (Plus API; the service is gone and sign-in is not rebuilt). It is
// signed out until a test's or run's own call to signIn() puts an account on the device.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	public static final Api API = new Api("Plus.API");

	private static Person signedInPerson;
	private static String signedInEmail;

	public static final People PeopleApi = new People() {
		@Override
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.isConnected() ? signedInPerson : null;
		}
	};

	public static final Account AccountApi = new Account() {
		@Override
		public String getAccountName(GoogleApiClient client) {
			return client.isConnected() ? signedInEmail : null;
		}
	};

	/** Puts an account on the device (not part of the real API; for tests and runs only). */
	public static synchronized void signIn(final String displayName, String email, final String imageUrl) {
		signedInEmail = email;
		signedInPerson = new Person() {
			public String getDisplayName() { return displayName; }
			public Image getImage() {
				return new Image() {
					public String getUrl() { return imageUrl; }
				};
			}
			public String getAboutMe() { return ""; }
			public String getTagline() { return ""; }
		};
	}

	public static synchronized void signOut() {
		signedInPerson = null;
		signedInEmail = null;
	}

	public static synchronized Person getSignedInPerson() {
		return signedInPerson;
	}
}
