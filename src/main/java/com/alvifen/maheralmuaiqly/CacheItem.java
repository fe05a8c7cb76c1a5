package com.alvifen.maheralmuaiqly;

/**
 * One cached track.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	public String fileName = "";
	public String path = "";
	public Status status = Status.NONE;
	public int progress;
	public boolean downloaded;

	/**
	 * The neutral item, answered for a uri that is not in the cache.
	 */
	static public CacheItem empty()
	{
		return new CacheItem();
	}
}
