/*
 * Runs an Android service that owns an in-memory audio cache map and coordinates three helper
 * services, a saver, a loader and a file downloader, by starting them with intents and listening
 * for their result broadcasts. Each result is checked against the filename or URI the service is
 * tracking and then re-sent under this service's own AudioCache broadcast actions. Cache status
 * changes are forwarded both as STATUS_CHANGE broadcasts and to an optional listener. A load
 * requested while a save is running is parked in pendingFileName and started once that save ends.
 * The AudioCacheStore getters and setters delegate to the current map and fall back to empty
 * values once onDestroy has cleared it.
 */
package com.alvifen.maheralmuaiqly;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.alvifen.maheralmuaiqly.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Replaced wholesale when the loader delivers a new map, so any listener must be attached
	 * again to the new instance.
	 */
	AudioCacheStore cache; // Save by Parcel
	/**
	 * Name of the last file loaded successfully; onDestroy saves the cache back under it, and
	 * while it stays empty startSave ignores that call.
	 */
	String loadedFileName = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Filename of the load in flight; loader broadcasts carrying any other name are ignored, and
	 * it is reset to empty when the load finishes, is cancelled or fails.
	 */
	private String loadingFileName;
	private boolean loading;
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFileName;
	/**
	 * Read by onStartCommand to decide whether a load must wait for the current save to finish.
	 */
	private boolean saving;
	/**
	 * Load deferred because a save was running; emptied once it is started or once a load for the
	 * same name has completed.
	 */
	String pendingFileName = "";
	/**
	 * External observer set through setListener; it is called after the status broadcast for every
	 * cache change.
	 */
	private AudioCacheStore.CacheListener listener;
	private final Handler handler = new Handler();

	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
				if ( filename != null && filename.equals( loadingFileName ) )
				{
					loadedFileName = filename;
					// The extra must be an AudioCacheMap or the cast throws; the previous map is
					// dropped, so its listener no longer reaches this service.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.alvifen.maheralmuaiqly.extra.AUDIO_CACHE");
					// A load for this name has just completed, so a deferred request for the same
					// file would only repeat it after the next save.
					if ( filename.equals( pendingFileName ) )
						pendingFileName = "";
					// The freshly unparcelled map carries no listener, so the same relay used in
					// onCreate is attached again.
					cache.setListener( new AudioCacheStore.CacheListener()
					{
						@Override
						public void onCacheChange(String fileName, Status status) 
						{
							broadcastStatus(fileName, status);
							if (listener != null)
								listener.onCacheChange(fileName, status);
						}
					} );
					// Re-sends the loader's result under this service's own action so clients only
					// have to listen to AudioCache broadcasts.
					Intent newIntent = new Intent();
					newIntent.setAction(AudioCacheService.BROADCAST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.FILENAME", filename);
					sendBroadcast(newIntent);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
				if ( filename != null && filename.equals( loadingFileName ) )
				{
					broadcastCancelled( filename );
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
				if ( filename != null && filename.equals( loadingFileName ) )
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
				if ( filename != null && filename.equals( savingFileName ) )
				{
					Intent newIntent = new Intent();
					newIntent.setAction(AudioCacheService.BROADCAST_SAVED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.FILENAME", filename);
					sendBroadcast(newIntent);
					saving = false;
					savingFileName = "";
					// A load deferred while this save ran is started now; the cancelled and error
					// branches below do the same, so a pending load is never left waiting on a
					// save that has ended.
					if ( pendingFileName != null && pendingFileName.length() > 0 )
					{
						startLoad( pendingFileName );
						pendingFileName = "";
					}
				}
			}
			else if ("com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
				if ( filename != null && filename.equals( savingFileName ) )
				{
					broadcastCancelled( filename );
					saving = false;
					savingFileName = "";
					if ( pendingFileName != null && pendingFileName.length() > 0 )
					{
						startLoad( pendingFileName );
						pendingFileName = "";
					}
				}
			}
			else if ("com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
				if ( filename != null && filename.equals( savingFileName ) )
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					if ( pendingFileName != null && pendingFileName.length() > 0 )
					{
						startLoad( pendingFileName );
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.alvifen.maheralmuaiqly.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					// Downloader broadcasts for URIs that have no entry in the cache are ignored.
					if (cache.contains(uri))
					{
						final String toPath  = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH");
						cache.setStatus(uri, Status.DOWNLOADING);
						Intent newIntent = new Intent();
						newIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI", uri);
						newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH",  toPath);
						sendBroadcast(newIntent);
					}
				}
			}
			if ("com.alvifen.maheralmuaiqly.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (cache.contains(uri))
					{
						final String toPath  = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH");
						// The downloaded flag is set before the status so anything reacting to the
						// DOWNLOADED status already sees the entry as cached.
						cache.setDownloaded(uri, true);
						cache.setStatus(uri, Status.DOWNLOADED);
						// The autoplay flag is carried through from the download request so the
						// receiver of the relayed broadcast can decide whether to start playback.
						boolean autoPlay = intent.getBooleanExtra("com.alvifen.maheralmuaiqly.extra.AUTOPLAY", false);
						Intent newIntent = new Intent();
						newIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI", uri);
						newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH",  toPath);
						newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.AUTOPLAY", autoPlay);
						sendBroadcast(newIntent);
					}
				}
			}
			else if ("com.alvifen.maheralmuaiqly.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (cache.contains(uri))
						cache.setStatus(uri, Status.CANCELLED);
				}
			}
			else if ("com.alvifen.maheralmuaiqly.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (cache.contains(uri))
					{
						cache.setStatus(uri, Status.ERROR);
						// A non-empty error message from the downloader is forwarded in the FILE
						// extra; otherwise the generic error broadcast with an empty FILE is sent.
						String errorMessage = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.ERROR_MESSAGE");
						if ( errorMessage != null && errorMessage.length() > 0 )
						{
							Intent newIntent = new Intent();
							newIntent.setAction(AudioCacheService.BROADCAST_ERROR);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							newIntent.putExtra("com.alvifen.maheralmuaiqly.extra.FILE", errorMessage);
							sendBroadcast(newIntent);
						}
						else
						{
							broadcastError();
						}
					}
				}
			}
		}
	}

	public AudioCacheService() 
	{
		// A map exists from construction on, so the delegating getters work even before onCreate
		// runs.
		cache = new AudioCacheMap();
	}

	/**
	 * Default save and load file used whenever an intent omits the FILENAME extra or leaves it
	 * empty.
	 */
	static public final String BACKUP_FILENAME      = "com.alvifen.maheralmuaiqly_cache.dat";

	static public final String ACTION_START		= "com.alvifen.maheralmuaiqly" + ".AudioCache.action.START";
	static public final String ACTION_SAVE_CACHE   = "com.alvifen.maheralmuaiqly" + ".AudioCache.action.SAVE_CACHE";
	static public final String ACTION_LOAD_CACHE   = "com.alvifen.maheralmuaiqly" + ".AudioCache.action.LOAD_CACHE";
	static public final String ACTION_SET_ITEM     = "com.alvifen.maheralmuaiqly" + ".AudioCache.action.SET_ITEM";
	static public final String ACTION_DOWNLOAD     = "com.alvifen.maheralmuaiqly" + ".AudioCache.action.DOWNLOAD";
	static public final String ACTION_DELETE       = "com.alvifen.maheralmuaiqly" + ".AudioCache.action.DELETE";

	static public final String BROADCAST_SAVED		= "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.SAVED";
	static public final String BROADCAST_LOADED	= "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.LOADED";
	static public final String BROADCAST_STATUS_CHANGE		= "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.STATUS_CHANGE";
	static public final String BROADCAST_ALREADY_IN_CACHE = "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	static public final String BROADCAST_DOWNLOADING	= "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.DOWNLOADING";
	static public final String BROADCAST_CANCELLED	= "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.CANCELLED";
	static public final String BROADCAST_DOWNLOADED	= "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.DOWNLOADED";
	static public final String BROADCAST_DELETED	= "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.DELETED";
	static public final String BROADCAST_ERROR     = "com.alvifen.maheralmuaiqly" + ".AudioCache.broadcast.ERROR";

	// uri : public URI into cache
	// fileName : local filename in cache directory
	// path : local filesystem path to cached item

	private FileDownloaderReceiver downloaderReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding clients receive a binder wrapping this instance, so they can call the
		// AudioCacheStore methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	} // onBind()

	@Override
	public void onCreate()
	{
		// A missing cache or the shared EMPTY map is replaced so that listeners and writes never
		// land on the shared empty instance.
		if ( cache == null || cache == AudioCacheMap.EMPTY )
			cache = new AudioCacheMap();
		// Every status change in the map becomes a STATUS_CHANGE broadcast followed by a call to
		// the external listener, if one is set.
		cache.setListener( new AudioCacheStore.CacheListener()
		{
			@Override
			public void onCacheChange(String fileName, Status status) 
			{
				broadcastStatus( fileName, status );
				if (listener != null)
					listener.onCacheChange( fileName, status );
			}
		} );
		// Each receiver is registered only once; the null checks guard against registering the
		// same receiver twice.
		if ( downloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.alvifen.maheralmuaiqly.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.alvifen.maheralmuaiqly.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.alvifen.maheralmuaiqly.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.alvifen.maheralmuaiqly.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		if ( saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.alvifen.maheralmuaiqly.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if ( loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.alvifen.maheralmuaiqly.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	} // onCreate()

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33 on, dynamic receivers need an export flag; NOT_EXPORTED keeps broadcasts
		// from other apps out of these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy()
	{
		if ( downloaderReceiver != null )
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null )
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if ( loaderReceiver != null )
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The receivers are already unregistered, so this instance never hears the SAVED reply;
		// savingFileName was just cleared, so startSave's duplicate check cannot skip this save,
		// and it must run before the cache is nulled below.
		startSave( loadedFileName );
		if (cache != null)
			cache.setListener( null );
		cache = null;
	} // onDestroy()

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if(action.equals(ACTION_START))
		{
		}		
		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
			// An empty or missing name falls back to BACKUP_FILENAME, so for example a bare
			// SAVE_CACHE intent writes the default backup file.
			if (filename == null || filename.length() == 0)
				filename = BACKUP_FILENAME;
			startSave( filename );
		}
		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = BACKUP_FILENAME;
			// While a save is running the load is only recorded; the saver receiver starts it when
			// the save ends, so the file is not read while it is being written.
			if ( saving )
				pendingFileName = filename;
			else
				startLoad( filename );
		}
		else if(action.equals(ACTION_SET_ITEM))
		{
		}
		else if(action.equals(ACTION_DOWNLOAD))
		{
			String from_uri = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.alvifen.maheralmuaiqly.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.alvifen.maheralmuaiqly.extra.AUTOPLAY", false);
			startDownload(from_uri, overwrite, autoPlay); // uri, overwrite, autoplay
		}
		else if(action.equals(ACTION_DELETE))
		{
			String from_uri = intent.getStringExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI");
			startDelete(from_uri);
		}
		// The system will not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public final CacheItem getItem(String fileName)
	{
		// Delegating accessors: each returns the map's answer or an empty default such as an empty
		// item, an empty string, false or NONE once onDestroy has set the cache to null.
		if (cache != null)
			return cache.getItem(fileName);
		return CacheItem.empty();
	}

	@Override
	public final String getDirectory()
	{
		if (cache != null)
			return cache.getDirectory();
		return "";
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		// Only stored here; the map's own listener, set in onCreate or after a load, calls it.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fileName, int progress)
	{
		if (cache != null)
			cache.setProgress(fileName, progress);
	}

	@Override
	public final void setProgressStatus(String fileName, int progress,
			Status status)
	{
		if (cache != null)
			cache.setProgressStatus(fileName, progress, status);
	}

	@Override
	public final void setStatus(String fileName, Status status)
	{
		if (cache != null)
			cache.setStatus(fileName, status);
	}

	@Override
	public final void setPath(String uri, String path)
	{
		if (cache != null)
			cache.setPath(uri, path);
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	@Override
	public final boolean contains(String uri)
	{
		if (cache != null)
			return cache.contains(uri);
		return false;
	}

	@Override
	public final boolean isCached(String uri)
	{
		if (cache != null)
			return cache.isCached(uri);
		return false;
	}

	@Override
	public final Status getStatus(String uri)
	{
		if (cache != null)
			return cache.getStatus(uri);
		return Status.NONE;
	}

	@Override
	public final String getPath(String uri)
	{
		if (cache != null)
			return cache.getPath(uri);
		return "";
	}

	@Override
	public final String getFileName(String uri)
	{
		if (cache != null)
			return cache.getFileName(uri);
		return "";
	}

	@Override
	public final String createPath(String uri)
	{
		if (cache != null)
			return cache.createPath(uri);
		return "";
	}

	final void broadcastStatus(String filename, Status status)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so receivers rebuild it with Status.valueOf.
		intent.putExtra("com.alvifen.maheralmuaiqly.extra.STATUS", status.name());
		intent.putExtra("com.alvifen.maheralmuaiqly.extra.FILE", filename);
		sendBroadcast(intent);
	}

	final void broadcastError()
	{
		// Generic failure with an empty FILE extra, used when no file or message is known.
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvifen.maheralmuaiqly.extra.FILE", "");
		sendBroadcast(intent);
	}


	final void startSave(String filename)
	{
		// Nothing is saved for an empty name or when the cache is gone after onDestroy.
		if (filename != null && filename.length() > 0 && cache != null )
		{
			// A second request for the file already being saved is dropped; two bare SAVE_CACHE
			// intents in a row start only one save of BACKUP_FILENAME until the first reports
			// back.
			if ( !filename.equals (savingFileName) )
			{
				Intent intent = new Intent(this, AudioCacheSaver.class); 
				// The map is passed as a Parcelable extra, so the cache must be an AudioCacheMap
				// here.
				intent.putExtra("com.alvifen.maheralmuaiqly.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.alvifen.maheralmuaiqly.extra.FILENAME", filename);
				saving = true;
				savingFileName = filename;
				startService( intent );
			}
		}
	}

	final void startLoad(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null )
		{
			// Repeated requests for the file already loading are ignored until the loader reports
			// back.
			if ( !filename.equals (loadingFileName) )
			{
				Intent intent = new Intent(this, AudioCacheLoader.class); 
				intent.putExtra("com.alvifen.maheralmuaiqly.extra.FILENAME", filename);
				loading = true;
				loadingFileName = filename;
				startService( intent );
				// Starting the load directly satisfies any deferred request for the same file.
				if ( filename.equals( pendingFileName ) )
					pendingFileName = "";
			}
		}
	}

	/**
	 * Returns true when the file is already on disk and ALREADY_IN_CACHE was broadcast, or when a
	 * download was started; false for a missing cache, an empty URI or no network.
	 */
	public final boolean startDownload(final String uri, boolean overwrite, boolean autoPlay)
	{
		boolean retValue = false;
		if (cache != null)
		{
			if (uri != null && uri.length() > 0)
			{
				boolean bCached = false;
				// With overwrite set the cache check is skipped and a fresh download always
				// follows when the network is available.
				if (!overwrite && cache.isCached(uri))
				{
					String filename = cache.getPath(uri);
					File file = new File(filename);
					// An entry marked cached whose file has vanished falls through to a new
					// download.
					if ( file.exists() )
					{
						// Avoid download if it is already cached.
						bCached = true;
						cache.setStatus(uri, Status.READY);
						Intent intent = new Intent();
						intent.setAction( BROADCAST_ALREADY_IN_CACHE );
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI", uri);
						intent.putExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH", filename);
						intent.putExtra("com.alvifen.maheralmuaiqly.extra.AUTOPLAY", autoPlay);
						sendBroadcast(intent);
						retValue = true;
					}
				}
				if (!bCached)
				{
					if (NetworkUtil.isNetworkAvailable())
					{
						cache.setStatus(uri, Status.QUEUED);
						// The cache directory is created before the path is handed to the
						// downloader, which writes into it.
						new File(cache.getDirectory()).mkdirs();
						// The path is generated and stored before the intent is built, and the
						// intent reads it back from the cache.
						String pathname = cache.createPath( uri );
						cache.setPath(uri, pathname);
						Intent intent = new Intent( this, FileDownloader.class );
						intent.putExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI", uri);
						intent.putExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH", cache.getPath(uri));
						intent.putExtra("com.alvifen.maheralmuaiqly.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.alvifen.maheralmuaiqly.extra.AUTOPLAY", autoPlay);
						intent.putExtra("com.alvifen.maheralmuaiqly.extra.OVERWRITE", false);
						// HTML responses are rejected, so an error page served at an audio URL is
						// not saved as audio.
						ArrayList<String> unacceptable = new ArrayList<String>(); // unacceptable MIME types
						unacceptable.add("text/html");
						intent.putStringArrayListExtra("com.alvifen.maheralmuaiqly.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
						startService( intent );
						retValue = true;
					}
				}
			}
		}
		return retValue;
	}

	public final boolean startDelete(final String uri)
	{
		// Returns true for any URI the cache marks as cached once the network check passes, even
		// when its path is empty and nothing is deleted; otherwise false.
		boolean retValue = false;
		if (cache != null)
		{
			if (uri != null && uri.length() > 0)
			{
				if (NetworkUtil.isNetworkAvailable())
				{
					if (cache.isCached(uri))
					{
						final String path = cache.getPath(uri);
						if (path != null && path.length() > 0)
						{
							File file = new File(path);
							if (file.exists())
							{
								// Deletion runs in DeleteTask, and the callback updates the cache
								// and sends the result broadcast once the file is gone or the
								// delete has failed.
								new DeleteTask(new DeleteTask.DeleteCallback()
								{
									@Override
									public void onDeleted(boolean deleted)
									{
										if (deleted)
										{
											cache.setDownloaded(uri, false);
											// After deletion the entry stays in the map as not
											// downloaded with READY status, so it can be
											// downloaded again.
											cache.setStatus(uri, Status.READY);
											Intent intent = new Intent();
											intent.setAction(AudioCacheService.BROADCAST_DELETED);
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.putExtra("com.alvifen.maheralmuaiqly.extra.FROM_URI", uri);
											intent.putExtra("com.alvifen.maheralmuaiqly.extra.TO_PATH",  path);
											sendBroadcast(intent);
										}
										else
										{
											// The failure message is built from a string resource
											// with the path filled in and sent in ERROR_MESSAGE,
											// with the URI in FILE.
											final String err = getString(R.string.unable_to_delete_file, path); 
											Intent intent = new Intent();
											intent.setAction(AudioCacheService.BROADCAST_ERROR);
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.putExtra("com.alvifen.maheralmuaiqly.extra.ERROR_MESSAGE", err);
											intent.putExtra("com.alvifen.maheralmuaiqly.extra.FILE", uri);
											sendBroadcast(intent);
										}
									}
								}).execute(path);
							}
							else
							{
								// A missing file is treated as already deleted: only the cache
								// flags are reset and no broadcast is sent.
								cache.setDownloaded(uri, false);
								cache.setStatus(uri, Status.READY);
							}
						}
						retValue = true;
					}
				}
			}
		}
		return retValue;
	}

	final void broadcastCancelled(String filename)
	{
		// Used for both loader and saver cancellations, so receivers tell them apart only by the
		// filename extra.
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alvifen.maheralmuaiqly.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

};
