/*
 * Runs save and load through AudioCacheService and its AudioCacheSaver and AudioCacheLoader
 * workers. A saved cache is written to a private file, survives a restart of the service and comes
 * back with the same values. The tests also check loads of a missing or unreadable file, a load
 * queued behind a running save, and the save that destroying starts after a load.
 */
package com.alvifen.maheralmuaiqly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alvifen.maheralmuaiqly.CacheItem.Status;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveLoadTest extends ServiceTest
{
	static final String FIRST = "http://127.0.0.1/tracks/001.mp3";
	static final String SECOND = "http://127.0.0.1/tracks/002.mp3";

	/** Saves two tracks under name, then stops that service and starts a new one. */
	private void saveTwoTracksAndRestart(String name)
	{
		// FIRST ends up downloaded with a path, while SECOND has only a status and so is not
		// cached.
		service.setStatus(FIRST, Status.DOWNLOADED);
		service.setPath(FIRST, "/cache/001.mp3");
		service.setDownloaded(FIRST, true);
		service.setStatus(SECOND, Status.ERROR);
		command(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", name);
		runWorker(AudioCacheSaver.class);
		// The restart builds a new service instance, so any state checked after a load came
		// through the file.
		controller.destroy();
		startService();
	}

	@Test
	public void saveWritesFileAndBroadcastsSaved()
	{
		saveTwoTracksAndRestart("tracks.dat");
		assertTrue(app.getFileStreamPath("tracks.dat").length() > 0);
		assertEquals("tracks.dat", received(AudioCacheService.BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));

		// With no FILENAME, the save goes to BACKUP_FILENAME.
		command(AudioCacheService.ACTION_SAVE_CACHE);
		runWorker(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath(AudioCacheService.BACKUP_FILENAME).exists());
		assertEquals(AudioCacheService.BACKUP_FILENAME, received(AudioCacheService.BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void loadRestoresTracksAndBroadcastsTheirChanges()
	{
		saveTwoTracksAndRestart("tracks.dat");
		command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "tracks.dat");
		runWorker(AudioCacheLoader.class);

		assertEquals("tracks.dat", received(AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(Status.DOWNLOADED, service.getStatus(FIRST));
		assertEquals("/cache/001.mp3", service.getPath(FIRST));
		assertTrue(service.isCached(FIRST));
		assertEquals(Status.ERROR, service.getStatus(SECOND));
		assertFalse(service.isCached(SECOND));

		List<Status> heard = new ArrayList<Status>();
		// After the load, status changes still reach both a new listener and the STATUS_CHANGE
		// broadcast, so the loaded map is connected to the service.
		service.setListener((fileName, status) -> heard.add(status));
		// Clearing earlier broadcasts leaves only the change made below for statuses to find.
		shadowOf(app).clearBroadcastIntents();
		service.setStatus(SECOND, Status.QUEUED);
		idle();
		assertEquals(Arrays.asList(Status.QUEUED), heard);
		assertEquals(Arrays.asList("QUEUED"), statuses(SECOND));
	}

	@Test
	public void loadOfNeverSavedOrUnreadableFileFails()
	{
		service.setStatus(FIRST, Status.READY);
		command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "never.dat");
		runWorker(AudioCacheLoader.class);
		// A name with no file behind it gives CANCELLED and keeps the current cache.
		assertEquals("never.dat", received(AudioCacheService.BROADCAST_CANCELLED).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(Status.READY, service.getStatus(FIRST));

		// A folder stands where the file should be, so it cannot be read.
		assertTrue(app.getFileStreamPath("broken.dat").mkdirs());
		command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "broken.dat");
		runWorker(AudioCacheLoader.class);
		// The directory passes the existence check but cannot be read as bytes, so the loader
		// broadcasts ERROR.
		assertNotNull(received(AudioCacheService.BROADCAST_ERROR));
		assertNull(received(AudioCacheService.BROADCAST_LOADED));
		assertEquals(Status.READY, service.getStatus(FIRST));
	}

	@Test
	public void loadDuringSaveWaitsForTheSave()
	{
		service.setStatus(FIRST, Status.DOWNLOADED);
		command(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", "tracks.dat");
		command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "tracks.dat");
		// The load is held back while the save runs: only the saver has been started so far.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());

		runWorker(AudioCacheSaver.class);
		// The loader runs after the saver, so it reads the file just written.
		runWorker(AudioCacheLoader.class);
		assertEquals("tracks.dat", received(AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.contains(FIRST));
	}

	@Test
	public void stopAfterLoadSavesUnderLoadedName()
	{
		saveTwoTracksAndRestart("tracks.dat");
		command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "tracks.dat");
		runWorker(AudioCacheLoader.class);
		controller.destroy();

		Intent save = shadowOf(app).getNextStartedService();
		// Destroying the service after a load starts a saver for the loaded file name, with the
		// current map as AUDIO_CACHE.
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("tracks.dat", save.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(((AudioCacheMap) save.getParcelableExtra(EXTRA + "AUDIO_CACHE")).isCached(FIRST));
	}
}
