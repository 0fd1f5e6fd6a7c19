// Stand-in for Google Play services' GoogleApiClient (Google sign-in is not rebuilt): connect()
// answers on the main thread, connected when an account was signed in with Plus.signIn (only a
// test's or run's own call does that), else failed with SIGN_IN_REQUIRED.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		callbacks = builder.callbacks;
		failedListeners = builder.failedListeners;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = Plus.getSignedInPerson() != null;
				if (connected) {
					for (ConnectionCallbacks c : callbacks)
						c.onConnected(null);
				} else {
					for (OnConnectionFailedListener l : failedListeners)
						l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {

		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/**
		 * The API and the scopes are ignored here, so every client connects the same way, whatever
		 * it was built with.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
