// Stand-in for Google+ Person (Google sign-in is not rebuilt): the signed-in account's profile.
package com.google.android.gms.plus.model.people;

public interface Person {

	interface Image {
		String getUrl();
	}

	String getDisplayName();

	Image getImage();

	String getAboutMe();

	String getTagline();
}
