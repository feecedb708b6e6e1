/*
 * Fetches the request's FROM_URI into TO_PATH through an 8 KB buffer, checking the inherited
 * stopped flag before each read. Every step goes out through broadcast(), so receivers get back
 * all of the request's extras. A reply status of 400 or more, or a media type listed in
 * UNACCEPTABLE_MIME_TYPES, is turned into an IOException. That path deletes the target and reports
 * ERROR, and a cancel deletes it too.
 */
package com.PrilaTo.TheBestOfAlanWalkeroffline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S). Each step is reported through a local broadcast
 * that carries the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends StoppableIntentService {
	private static final String EXTRA_PREFIX = "com.example.TheBestOfAlanWalkeroffline.extra.";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// DOWNLOADING is sent before the existence check, so a kept file yields DOWNLOADING and
		// then DOWNLOADED with no PROGRESS in between.
		broadcast("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.DOWNLOADING", intent);
		// An existing file is kept unless the request asks to overwrite it.
		if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
			broadcast("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.DOWNLOADED", intent);
			return;
		}

		// Declared outside the try so that the finally block can disconnect even when a later step
		// throws.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
			String acceptHeader = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			// getResponseCode sends the request, so a 404, for example, becomes an IOException
			// carrying "HTTP 404" and the status message.
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());

			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "Text/HTML; charset=utf-8" is looked up as
			// "text/html", so list entries must be lower case and carry no parameters.
			if ((contentType != null) && (unacceptableMimeTypes != null)
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type: " + contentType);

			// getContentLength gives -1 when the length is unknown, and receivers then see a
			// TOTAL_BYTES of -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				// A cancel takes effect before the next read, after at most one more 8192-byte
				// chunk has been written.
				for (int n; !stopped && ((n = in.read(buffer)) > 0); ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					// At most two progress broadcasts a second.
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first chunk always broadcasts; the
					// final count is not always sent.
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						// A copy is sent so that the progress extras never reach the request used
						// for the later broadcasts.
						broadcast("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.PROGRESS", new Intent(intent)
								.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
								.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
					}
				}
			}

			if (stopped) {
				target.delete();
				broadcast("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.CANCELLED", intent);
			}else {
				broadcast("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.DOWNLOADED", intent);
			}
		} catch (IOException e) {
			// Keep no partial or unacceptable file.
			target.delete();
			// The message comes from the exception and can be null.
			broadcast("com.example.TheBestOfAlanWalkeroffline.FileDownloader.broadcast.ERROR", new Intent(intent)
					.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
