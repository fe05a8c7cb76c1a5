/*
 * Operations on a cache of per-track records, implemented by AudioCacheMap. There, one key, the
 * track's uri, serves every method whatever the parameter is called. Setters create a record, and
 * getters answer neutral values for unknown keys.
 */
package com.alvifen.maheralmuaiqly;

import com.alvifen.maheralmuaiqly.CacheItem.Status;

public interface AudioCacheStore
{
	public interface CacheListener
	{
		void onCacheChange(String fileName, Status status);
	}

	CacheItem getItem(String fileName);
	String getDirectory();
	void setListener(CacheListener listener);
	void setProgress(String fileName, int progress);
	void setProgressStatus(String fileName, int progress, Status status);
	void setStatus(String fileName, Status status);
	void setPath(String uri, String path);
	void setDownloaded(String uri, boolean downloaded);
	boolean contains(String uri);
	boolean isCached(String uri);
	Status getStatus(String uri);
	String getPath(String uri);
	String getFileName(String uri);
	String createPath(String uri);
}
