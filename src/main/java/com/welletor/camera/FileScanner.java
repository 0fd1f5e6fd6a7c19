/*
 * Asks the platform media scanner to index one file path. The constructor connects, the connected
 * callback requests the scan, and the completion callback disconnects, so each instance scans its
 * path once.
 */
package com.welletor.camera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient 
{
	private MediaScannerConnection scanner;
	private String filePath;
	
	public FileScanner(Context context, String filePath)
	{
		this.filePath = filePath;
		this.scanner = new MediaScannerConnection(context, this);
        // Connection is tried only with a non-null context; if connect throws, the exception is
        // dropped and no scan follows.
        if (this.scanner != null && context != null)
        {
        	try
        	{
        		this.scanner.connect();
        	}
        	catch(Exception e)
        	{
        	}
        }
	}
	
	@Override
	public void onMediaScannerConnected() {
		scanner.scanFile(filePath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}

}
