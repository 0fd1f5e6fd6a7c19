/*
 * Streams one multipart POST. The constructor opens the connection and sets headers, each
 * addFormField or addFilePart call writes one part in call order, and finish() closes the body and
 * reads the reply. Text goes through writer, while file bytes go straight to the outputStream
 * beneath it, so writer is flushed before raw bytes are written. Calls must follow that order, and
 * finish() runs once because it closes the stream.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

/**
 * Posts a multipart/form-data request: form fields and files, sent with the session cookies that
 * the sign-in stored ("dmdcookies"). finish() returns the response body.
 */
public class MultipartUploader {

	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private final String charset;
	private HttpURLConnection connection;
	private OutputStream outputStream;
	private PrintWriter writer;

	public MultipartUploader(Context context, String requestUrl, String charset) throws IOException {
		this.charset = charset;
		// The current time makes the boundary unlikely to occur inside a part.
		boundary = "----DMDBoundary" + System.currentTimeMillis();

		connection = (HttpURLConnection) new URL(requestUrl).openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		// Chunked streaming sends the body as it is written, so large files are not held in memory
		// and no length is needed up front.
		connection.setChunkedStreamingMode(8192);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		Set<String> cookies = context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE)
				.getStringSet("dmdcookies", null);
		if (cookies != null && !cookies.isEmpty())
			connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));

		outputStream = connection.getOutputStream();
		// autoflush applies only to println, which is not used, hence the explicit flushes.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--").append(boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--").append(boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
				.append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
		// The type is chosen by extension only: .txt is text/plain and anything else is
		// image/jpeg.
		writer.append("Content-Type: ").append(fileName.endsWith(".txt") ? "text/plain" : "image/jpeg")
				.append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		// Flushes the part headers before the file bytes so they reach the stream in order.
		writer.flush();

		InputStream in = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				outputStream.write(buffer, 0, read);
			outputStream.flush();
		} finally {
			in.close();
		}
		// The line break after the bytes ends the part before the next boundary.
		writer.append(LINE_FEED);
		writer.flush();
	}

	/** Ends the request and returns the server's answer; a status other than 200 throws. */
	public String finish() throws IOException {
		// A boundary followed by "--" closes the body; closing writer also closes the connection's
		// output stream.
		writer.append("--").append(boundary).append("--").append(LINE_FEED);
		writer.close();

		try {
			// getResponseCode completes the request and waits for the reply.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("Server returned status " + status);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				response.append(line).append("\n");
			reader.close();
			return response.toString();
		} finally {
			// Runs whether the status check threw or the body was read.
			connection.disconnect();
		}
	}
}
