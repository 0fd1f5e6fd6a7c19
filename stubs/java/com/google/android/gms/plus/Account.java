// Stand-in for Google+ Account API (Google sign-in is not rebuilt).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

	/** The signed-in account's e-mail address while the client is connected, else null. */
	String getAccountName(GoogleApiClient client);
}
