/*
 * Holds one CacheItem per uri key in a HashMap and lets callers read or change single fields of an
 * item, creating the item on the first write. Reading an unknown key answers a fresh neutral
 * CacheItem without adding it, so contains stays false until some setter runs. Only status changes
 * reach the listener. The map converts to and from a Parcel, which AudioCacheSaver writes to a
 * file and AudioCacheLoader reads back. The listener is not part of that parcel.
 */
package com.alvifen.maheralmuaiqly;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvifen.maheralmuaiqly.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items keyed by their uri. Parcelable, so that it can be saved and loaded.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	static public final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * The item of uri, added when the map does not hold it yet.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			item.fileName = getFileName(uri);
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fileName)
	{
		CacheItem item = items.get(fileName);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.alvifen.maheralmuaiqly/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String fileName, int progress)
	{
		item(fileName).progress = progress;
	}

	@Override
	public void setProgressStatus(String fileName, int progress, Status status)
	{
		// Progress is stored before the status, so a listener called from setStatus already sees
		// the new progress.
		setProgress(fileName, progress);
		setStatus(fileName, status);
	}

	@Override
	public void setStatus(String fileName, Status status)
	{
		item(fileName).status = status;
		if (listener != null)
			listener.onCacheChange(fileName, status);
	}

	@Override
	public void setPath(String uri, String path)
	{
		item(uri).path = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded)
	{
		item(uri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri)
	{
		return getItem(uri).downloaded;
	}

	@Override
	public Status getStatus(String uri)
	{
		return getItem(uri).status;
	}

	@Override
	public String getPath(String uri)
	{
		return getItem(uri).path;
	}

	@Override
	public String getFileName(String uri)
	{
		return Uri.parse(uri).getLastPathSegment();
	}

	@Override
	public String createPath(String uri)
	{
		return new File(getDirectory(), getFileName(uri)).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The layout is the entry count, then for each entry the key, fileName, path, status name,
		// progress, and downloaded as 1 or 0. createFromParcel must read the same fields in the
		// same order. Two entries give the count 2 followed by twelve values.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.fileName);
			out.writeString(item.path);
			// The status goes by name, so reordering the enum keeps saved files readable. A
			// renamed or removed constant makes valueOf throw on load.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem();
				String uri = in.readString();
				item.fileName = in.readString();
				item.path = in.readString();
				item.status = Status.valueOf(in.readString());
				item.progress = in.readInt();
				item.downloaded = in.readInt() != 0;
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
