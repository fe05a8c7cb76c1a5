/*
 * Runs on an IntentService worker thread. It flattens the AudioCacheMap from the AUDIO_CACHE extra
 * into a Parcel and writes its bytes to the private file named by FILENAME, where AudioCacheLoader
 * can read them back. It then sends one broadcast carrying FILENAME: SAVED on success, ERROR when
 * the file cannot be opened or written, or CANCELLED when no map was given.
 */
package com.alvifen.maheralmuaiqly;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given as its Parcel's bytes into the app's private file of the
 * given name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.alvifen.maheralmuaiqly.extra.AUDIO_CACHE");
		String action = "com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.CANCELLED";
		if (cache != null)
		{
			Parcel parcel = Parcel.obtain();
			// MODE_PRIVATE replaces any earlier content of the file.
			try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
			{
				cache.writeToParcel(parcel, 0);
				out.write(parcel.marshall());
				action = "com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e)
			{
				action = "com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.ERROR";
			}
			finally
			{
				parcel.recycle();
			}
		}
		Intent newIntent = new Intent();
		newIntent.setAction(action);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.FILENAME", filename);
		sendBroadcast(newIntent);
	}
}
