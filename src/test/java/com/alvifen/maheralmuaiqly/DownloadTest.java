/*
 * Downloads from a local HTTP server through AudioCacheService and FileDownloader. It checks the
 * status sequence, the saved bytes, the broadcasts and their extras, skipping of cached tracks,
 * overwriting, refusal of HTML, HTTP errors and an empty uri. Each download runs the command and
 * then the started worker, so the worker's broadcasts are in place before the assertions.
 */
package com.alvifen.maheralmuaiqly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alvifen.maheralmuaiqly.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class DownloadTest extends ServiceTest
{
	private HttpServer server;
	/**
	 * Volatile because the server's own thread reads it while a test may replace it.
	 */
	private volatile byte[] track = { 1, 2, 3 };
	private String base;

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only paths under /tracks/ are handled. A path ending in ".html" gets a page typed
		// "text/html; charset=utf-8", and any other path gets the current track typed
		// "audio/mpeg". The server answers other paths, such as /missing.mp3, with 404.
		server.createContext("/tracks/", exchange ->
		{
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = page ? "<html></html>".getBytes("UTF-8") : track;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void download(String uri, boolean overwrite)
	{
		command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", uri, "OVERWRITE", overwrite, "AUTOPLAY", true);
		runWorker(FileDownloader.class);
	}

	@Test
	public void downloadStoresServedTracks() throws Exception
	{
		String uri = base + "/tracks/001.mp3";
		download(uri, false);

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertEquals(service.createPath(uri), service.getPath(uri));
		assertArrayEquals(track, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(uri, received(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED).getBooleanExtra(EXTRA + "AUTOPLAY", false));

		String second = base + "/tracks/002.mp3";
		download(second, false);
		assertTrue(service.isCached(second));
		// A second track is cached beside the first without removing the first track's file.
		assertTrue(new File(service.getPath(uri)).exists());
	}

	@Test
	public void cachedTrackIsNotFetchedAgain()
	{
		String uri = base + "/tracks/001.mp3";
		download(uri, false);
		// Without OVERWRITE, a cached uri starts no worker and is answered with ALREADY_IN_CACHE.
		command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", uri, "AUTOPLAY", true);

		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Status.READY, service.getStatus(uri));
		Intent cached = received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(service.getPath(uri), cached.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(cached.getBooleanExtra(EXTRA + "AUTOPLAY", false));
	}

	@Test
	public void overwriteFetchesAgain() throws Exception
	{
		String uri = base + "/tracks/001.mp3";
		download(uri, false);
		// New bytes of a different length show that the second download replaced the file rather
		// than adding to it.
		track = new byte[] { 9, 8 };
		download(uri, true);
		assertArrayEquals(track, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
	}

	@Test
	public void htmlIsRefused()
	{
		String uri = base + "/tracks/page.html";
		download(uri, false);
		// FileDownloader stops before it opens the output file, so no file exists at the derived
		// path.
		assertEquals(Status.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void httpErrorIsBroadcast()
	{
		String uri = base + "/missing.mp3";
		download(uri, false);
		assertEquals(Status.ERROR, service.getStatus(uri));
		// FileDownloader builds the message "404 Not Found" from the response code and message;
		// the test reads it from the FILE extra.
		assertEquals("404 Not Found", received(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "FILE"));
		assertFalse(new File(service.getPath(uri)).exists());
	}

	@Test
	public void emptyUriStartsNothing()
	{
		command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", "");
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}
