/*
 * Static helpers for one HTTP download. The caller opens the connection with openConnection(), can
 * reject it by content type with hasUnacceptableType(), then passes it to download(), which writes
 * the body to a file and reports progress to a ProgressListener that can cancel.
 */
package com.mivorio.dev540217.app705188;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for FileDownloader.
 */
public final class HttpHelper {
	public interface ProgressListener {
		void addBytes(long num);

		/**
		 * fileSize is -1 when unknown. Returns true to stop the download.
		 */
		boolean onProgress(long fileSize);
	}

	/**
	 * Throttles onProgress calls; addBytes still gets every chunk.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Connects and checks the answer: an HTTP error status throws, so an error page is never
	 * saved. Headers that are null are not sent.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		if (accept != null)
			conn.setRequestProperty("Accept", accept);
		if (userAgent != null)
			conn.setRequestProperty("User-Agent", userAgent);
		// getResponseCode() sends the request and waits for the status line.
		final int status = conn.getResponseCode();
		// Any status from 400 up is rejected, and the connection is closed before the exception is
		// thrown.
		if (status >= 400) {
			conn.disconnect();
			throw new IOException("HTTP " + status + " for " + url);
		}
		return conn;
	}

	/**
	 * Compares the media type of the answer, without parameters such as charset.
	 */
	public static boolean hasUnacceptableType(HttpURLConnection conn, Collection<String> unacceptableTypes) {
		String type = conn.getContentType();
		if (type == null)
			return false;
		// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the set has to hold lower-case
		// types without parameters.
		final int semicolon = type.indexOf(';');
		if (semicolon >= 0)
			type = type.substring(0, semicolon);
		return unacceptableTypes.contains(type.trim().toLowerCase(Locale.US));
	}

	/**
	 * Streams the answer into target through a ".part" file that is renamed once complete, so a
	 * cancelled or failed download leaves no file behind. A cancel returns normally.
	 */
	public static void download(HttpURLConnection conn, File target, ProgressListener listener) throws IOException {
		// getContentLength() is -1 when the server sends no length or when it exceeds int range.
		final long fileSize = conn.getContentLength();
		final File part = new File(target.getPath() + ".part");
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(part);
			final byte[] buffer = new byte[8192];
			// Starting from 0 means the first chunk always triggers a report.
			long lastProgress = 0;
			// The listener is asked once before any byte is read, so it can cancel before the
			// transfer starts.
			boolean cancelled = listener.onProgress(fileSize);
			int count;
			while (!cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				listener.addBytes(count);
				final long now = System.currentTimeMillis();
				if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
					lastProgress = now;
					cancelled = listener.onProgress(fileSize);
				}
			}
			// The part file is closed before the rename, so the whole file is on disk when it
			// becomes the target.
			out.close();
			out = null;
			if (!cancelled) {
				if (!part.renameTo(target))
					throw new IOException("Unable to rename " + part + " to " + target);
				complete = true;
				// A final report after the rename, outside the throttle, lets the listener see the
				// finished total; its return value is ignored.
				listener.onProgress(fileSize);
			}
		} finally {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			// The connection is closed on every path, including a cancel or an exception.
			conn.disconnect();
			if (!complete)
				part.delete();
		}
	}
}
