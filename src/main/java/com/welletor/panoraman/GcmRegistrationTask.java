/*
 * Registers the device with Google Cloud Messaging off the main thread and reports only whether an
 * id came back. doInBackground calls registerGcm, which stores the id in the shared
 * AppConstants.registrationId. onPostExecute then passes the id to onRegistered, which tells the
 * listener.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegistrationTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private GoogleCloudMessaging gcmInstance;
    private GcmRegistrationTask.RegistrationListener listener;

    public GcmRegistrationTask(Context context, GcmRegistrationTask.RegistrationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The GoogleCloudMessaging instance is fetched on first use and reused afterwards. An
     * IOException leaves regId null and AppConstants.registrationId unchanged, and the listener
     * then receives false.
     */
    protected String registerGcm(Void... none) {
        String regId = null;
        try {
            if (this.gcmInstance == null) {
                this.gcmInstance = GoogleCloudMessaging.getInstance(this.context);
            }
            AppConstants.registrationId = this.gcmInstance.register("YOUR_GCM_SENDER_ID");
            regId = AppConstants.registrationId;
        } catch (IOException e) {
        }
        return regId;

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String registrationId) {
        onRegistered(registrationId);
    }

    protected void onRegistered(String registrationId) {
        // Drops the Context reference once the result is back on the main thread.
        this.context = null;
        if (this.listener != null) {
            this.listener.onRegistrationResult(registrationId != null);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return registerGcm(params);
    }

    public static interface RegistrationListener {
        public void onRegistrationResult(boolean success);
    }
}
