/*
 * A background task that fetches the /7.html status page from the host of a stream URL and parses
 * its seven comma-separated fields into a TrackMetadata. Failures are reported to onMetadataError
 * from the worker thread with an error id, and the result, possibly empty, always reaches
 * onTrackMetadataLoaded on the UI thread.
 */
package com.mivorio.dev540217.app705188;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's Shoutcast-style /7.html page, whose body is one line
 * "current,status,peak,max,unique,bitrate,song title". The result always arrives, on the UI thread:
 * {@link TrackMetadata#empty()} when the page could not be had.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

	/** Stream status callbacks. */
	interface LoadCallback {
		void onTrackMetadataLoaded(TrackMetadata metadata);

		/**
		 * Called off the UI thread, before the empty result, with the stream URL and an error id: -1 the
		 * page is not a status page, -2 the server could not be reached or read, -3 it answered an HTTP
		 * error. The screens remember the URL for -1 and -3 and don't ask that server again.
		 */
		void onMetadataError(String url, int errorId);
	}

	private final LoadCallback callback;

	MetadataFetchTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		// Only the first URL is used.
		String url = urls[0];
		String page;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// Shoutcast servers send the stream instead of the page unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status other than 200, such as 404, counts as an HTTP error (-3).
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					callback.onMetadataError(url, -3);
					return TrackMetadata.empty();
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// Reads the whole body into memory, which is fine because the page is a single
				// line.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				// Decoding happens only after all bytes are in, so a multi-byte character split
				// across reads is not broken.
				page = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			callback.onMetadataError(url, -2);
			return TrackMetadata.empty();
		}
		// The song title may itself hold commas, so only the first six split.
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			// The six numbers are trimmed before parsing; the title is kept as sent.
			return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			callback.onMetadataError(url, -1);
			return TrackMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// Runs on the UI thread for every outcome, after any onMetadataError call.
		callback.onTrackMetadataLoaded(metadata);
	}
}
