/*
 * Handles one download per intent on an IntentService worker thread. It opens an HTTP connection
 * to FROM_URI with the given Accept header, refuses a non-200 answer or a content type listed as
 * unacceptable, and streams the body into TO_PATH. Each outcome is broadcast with FROM_URI and
 * TO_PATH: DOWNLOADING before copying starts, then DOWNLOADED, CANCELLED for a refused type, or
 * ERROR with the exception's message.
 */
package com.alvifen.maheralmuaiqly;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, replacing what is there, and broadcasts its progress.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String uri = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.alvifen.maheralmuaiqly.extra.UNACCEPTABLE_MIME_TYPES");
		Intent newIntent = new Intent();
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI", uri);
		newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH", toPath);
		File file = new File(toPath);
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			try
			{
				connection.setRequestProperty("Accept", intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.ACCEPT_HEADER"));
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				String type = connection.getContentType();
				// Parameters after ";" are dropped before comparing, so "text/html; charset=utf-8"
				// is checked as "text/html". A missing content type or a missing list lets the
				// download go ahead.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				{
					broadcast(newIntent, "CANCELLED");
					return;
				}
				broadcast(newIntent, "DOWNLOADING");
				// FileOutputStream truncates an existing file, so a new download replaces the old
				// bytes.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) > 0; )
						out.write(buffer, 0, count);
				}
				catch (IOException e)
				{
					// No partial file is left behind.
					file.delete();
					throw e;
				}
			}
			finally
			{
				connection.disconnect();
			}
			// AUTOPLAY is copied only onto the DOWNLOADED broadcast, since the earlier broadcasts
			// were sent as copies.
			newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.AUTOPLAY", intent.getBooleanExtra("com.alvifen.maheralmuaiqly.extra.AUTOPLAY", false));
			broadcast(newIntent, "DOWNLOADED");
		}
		catch (IOException e)
		{
			newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.ERROR_MESSAGE", e.getMessage());
			broadcast(newIntent, "ERROR");
		}
	}

	private void broadcast(Intent intent, String event)
	{
		// Each broadcast gets its own copy, as the intent is filled further after it is sent.
		sendBroadcast(new Intent(intent).setAction("com.alvifen.maheralmuaiqly.FileDownloader.broadcast." + event));
	}
}
