/*
 * Unregisters the device from Google Cloud Messaging on a background thread and reports the
 * outcome to a callback on the UI thread. doInBackground calls unregisterDevice, onPostExecute
 * hands its string to onUnregistered, and the callback receives true only when no IOException was
 * thrown.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

public class UnregisterTask extends AsyncTask{
	private Context 				context;
	private UnregisterCallback		callback;
	private com.google.android.gms.gcm.GoogleCloudMessaging 		gcm;

	public UnregisterTask(Context context, UnregisterCallback callback){
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute(){}

	protected String unregisterDevice(Void... params){
		String msg = null;
		try{
			// The GCM instance is fetched on first use and kept for the task's lifetime.
			if (gcm == null) {
				gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);				
		    }

			gcm.unregister();
			// msg is non-null only when unregister() returned without an IOException, which is the success
			// signal passed to the callback.
			msg = "Device unregistered";
		}
		catch(IOException ex){		
		}
		return msg;
	}

	protected void onUnregistered(String msg){
		// Drops the context reference once the work is done.
		context = null;
		if(callback != null){
			callback.onResult(msg != null);
		}
	}

	@Override
	protected Object doInBackground(Object[] params){
		return unregisterDevice();
	}

	@Override
	protected void onPostExecute(Object result){
		onUnregistered((String)result);
	}
	
	public interface UnregisterCallback{
		public void onResult(boolean result);
	}
}
