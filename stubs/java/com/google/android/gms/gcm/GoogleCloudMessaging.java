// Stand-in for Google Cloud Messaging (push; the service is gone): register() hands out one id per
// app run, which the app then sends to the site (set_notification_id); messages arrive as intents.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static String registrationId;

	/** While true, register() fails as it does without a connection (not part of the real API; for tests). */
	public static boolean unavailable;

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/**
	 * Ignores the sender ids and hands every caller in the process the same id until unregister();
	 * real GCM gets it from the server.
	 */
	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			if (unavailable)
				throw new IOException("SERVICE_NOT_AVAILABLE");
			if (registrationId == null)
				registrationId = "gcm-" + UUID.randomUUID();
			return registrationId;
		}
	}

	public void unregister() throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			registrationId = null;
		}
	}

	/** The "message_type" extra of a received message; plain messages have none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
