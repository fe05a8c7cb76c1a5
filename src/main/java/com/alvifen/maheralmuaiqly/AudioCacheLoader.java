/*
 * Runs on an IntentService worker thread. It reads the named private file, rebuilds an
 * AudioCacheMap from its bytes through the map's CREATOR and sends one broadcast per request,
 * always carrying FILENAME. The broadcast is LOADED with the map as AUDIO_CACHE, CANCELLED when no
 * such file exists, or ERROR when reading or parsing fails.
 */
package com.alvifen.maheralmuaiqly;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads an AudioCacheMap back from the app's private file that AudioCacheSaver wrote.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
		File file = getFileStreamPath(filename);
		Intent newIntent = new Intent();
		// CANCELLED is the default and stays when the file is missing, because only the branch
		// below changes the action.
		newIntent.setAction("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.CANCELLED");
		if (file.exists())
		{
			Parcel parcel = Parcel.obtain();
			try
			{
				byte[] bytes = Files.readAllBytes(file.toPath());
				parcel.unmarshall(bytes, 0, bytes.length);
				// Rewinds so that createFromParcel starts reading at the first byte.
				parcel.setDataPosition(0);
				newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
				newIntent.setAction("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.LOADED");
			}
			catch (Exception e)
			{
				// Unreadable or not a saved cache.
				newIntent.setAction("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.ERROR");
			}
			finally
			{
				parcel.recycle();
			}
		}
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.FILENAME", filename);
		sendBroadcast(newIntent);
	}
}
