/*
 * Exercises AudioCacheService through the ServiceTest harness: its broadcast receivers, its use as
 * an AudioCacheStore by a bound client, neutral answers for unknown uris, status broadcasts,
 * deletion of cached files, and its state after being destroyed. The deletion tests wait for the
 * AsyncTask work before they check files and broadcasts.
 */
package com.alvifen.maheralmuaiqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import com.alvifen.maheralmuaiqly.CacheItem.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AudioCacheServiceTest extends ServiceTest
{
	static final String URI = "http://127.0.0.1/tracks/001.mp3";

	/**
	 * Counts only registered receivers whose class is nested inside AudioCacheService, so
	 * receivers from anywhere else are left out.
	 */
	private int serviceReceivers()
	{
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
		{
			if (wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == AudioCacheService.class)
				count++;
		}
		return count;
	}

	@Test
	public void startRegistersReceiversAndIsNotSticky()
	{
		// ServiceTest has already started the service before this test runs.
		assertEquals(3, serviceReceivers());
		assertEquals(Service.START_NOT_STICKY, command(AudioCacheService.ACTION_START));
	}

	@Test
	public void boundClientSetsAndReadsItemsAndHearsChanges()
	{
		@SuppressWarnings("unchecked")
		AudioCacheStore store = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		List<String> heard = new ArrayList<String>();
		store.setListener((fileName, status) -> heard.add(fileName + " " + status));

		assertFalse(store.contains(URI));
		// Setting a status is what adds the unknown uri.
		store.setStatus(URI, Status.QUEUED);
		assertTrue(store.contains(URI));
		store.setPath(URI, store.createPath(URI));
		store.setDownloaded(URI, true);
		store.setProgress(URI, 40);
		store.setProgressStatus(URI, 100, Status.DOWNLOADED);

		CacheItem item = store.getItem(URI);
		assertEquals("001.mp3", store.getFileName(URI));
		assertEquals(new File(store.getDirectory(), "001.mp3").getPath(), store.getPath(URI));
		assertEquals(100, item.progress);
		assertEquals(Status.DOWNLOADED, store.getStatus(URI));
		assertTrue(store.isCached(URI));
		// Only the two setStatus calls notify the listener; path, downloaded and progress changes
		// stay silent.
		assertEquals(Arrays.asList(URI + " QUEUED", URI + " DOWNLOADED"), heard);
	}

	@Test
	public void unknownUriAnswersNeutralValues()
	{
		assertSame(Status.NONE, service.getStatus(URI));
		assertEquals("", service.getPath(URI));
		assertEquals("", service.getItem(URI).path);
		assertFalse(service.isCached(URI));
		assertFalse(service.contains(URI));
	}

	@Test
	public void statusChangeIsBroadcast()
	{
		service.setStatus(URI, Status.DOWNLOADING);
		idle();
		assertEquals(Arrays.asList("DOWNLOADING"), statuses(URI));
	}

	private String downloaded() throws Exception
	{
		// Creates an empty file at the path the service derives for URI and records it as
		// downloaded, so the delete tests have a real file to remove.
		String path = service.createPath(URI);
		new File(path).getParentFile().mkdirs();
		assertTrue(new File(path).createNewFile());
		service.setStatus(URI, Status.DOWNLOADED);
		service.setPath(URI, path);
		service.setDownloaded(URI, true);
		return path;
	}

	private void finishDelete() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask's serial executor runs tasks one after another, so once this marker has run,
		// tasks queued before it have finished their background work. idle then runs their
		// main-thread results.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		idle();
	}

	@Test
	public void deleteRemovesFileAndBroadcasts() throws Exception
	{
		String path = downloaded();
		command(AudioCacheService.ACTION_DELETE, "FROM_URI", URI);
		finishDelete();

		assertFalse(new File(path).exists());
		assertEquals(Status.READY, service.getStatus(URI));
		assertFalse(service.isCached(URI));
		Intent deleted = received(AudioCacheService.BROADCAST_DELETED);
		assertEquals(URI, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void failedDeleteBroadcastsError() throws Exception
	{
		String path = downloaded();
		new File(path).delete();
		// File.delete cannot remove a directory that holds a file, so the delete fails while the
		// record still says cached.
		new File(path).mkdir();
		new File(path, "inside").createNewFile();
		command(AudioCacheService.ACTION_DELETE, "FROM_URI", URI);
		finishDelete();

		Intent error = received(AudioCacheService.BROADCAST_ERROR);
		assertEquals(app.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(URI, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(service.isCached(URI));
	}

	@Test
	public void deleteOfGoneFileResetsWithoutBroadcastAndEmptyUriChangesNothing() throws Exception
	{
		new File(downloaded()).delete();
		// An empty uri is ignored and leaves the record as it was.
		command(AudioCacheService.ACTION_DELETE, "FROM_URI", "");
		assertTrue(service.isCached(URI));
		// The file is already gone, so the record is reset at once and neither a DELETED nor an
		// ERROR broadcast is expected.
		command(AudioCacheService.ACTION_DELETE, "FROM_URI", URI);

		assertEquals(Status.READY, service.getStatus(URI));
		assertFalse(service.isCached(URI));
		assertNull(received(AudioCacheService.BROADCAST_DELETED));
		assertNull(received(AudioCacheService.BROADCAST_ERROR));
	}

	@Test
	public void stopUnregistersAndAnswersNeutralValues()
	{
		service.setStatus(URI, Status.READY);
		controller.destroy();

		assertEquals(0, serviceReceivers());
		// Destroying after only a setStatus call starts no worker, unlike destroying after a load
		// in SaveLoadTest.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Status.NONE, service.getStatus(URI));
		assertEquals("", service.getDirectory());
	}
}
