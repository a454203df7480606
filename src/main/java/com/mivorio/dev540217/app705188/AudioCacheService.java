/*
 * Runs an Android service that keeps a map of audio items keyed by URL and answers CacheClient
 * queries by forwarding them to that map. It drives three helper services by intent:
 * FileDownloader fetches files, AudioCacheLoader reads a cache file and AudioCacheSaver writes
 * one. Commands arrive through onStartCommand or bound calls. Results come back as broadcasts
 * caught by the three inner receivers, which update item states and re-broadcast under this
 * service's own actions. The loading, saving and pending file-name fields tie these steps
 * together, so switching to another cache file first saves the current one and then loads the new
 * one.
 */
package com.mivorio.dev540217.app705188;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev540217.app705188.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheClient
{
	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM are recognised but do nothing there.
	 */
	public final static String ACTION_START = "com.mivorio.dev540217.app705188.AudioCache.action.START";
    public final static String ACTION_LOAD_CACHE = "com.mivorio.dev540217.app705188.AudioCache.action.LOAD_CACHE";	
    public final static String ACTION_SAVE_CACHE = "com.mivorio.dev540217.app705188.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_SET_ITEM = "com.mivorio.dev540217.app705188.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.mivorio.dev540217.app705188.AudioCache.action.DELETE";
    
    /**
     * Actions this service broadcasts; every one is sent with CATEGORY_DEFAULT added.
     */
    public final static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev540217.app705188.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev540217.app705188.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev540217.app705188.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev540217.app705188.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.mivorio.dev540217.app705188.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_SAVED = "com.mivorio.dev540217.app705188.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED = "com.mivorio.dev540217.app705188.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev540217.app705188.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_DELETED = "com.mivorio.dev540217.app705188.AudioCache.broadcast.DELETED";
    
    /**
     * Extra keys used in both directions: this service writes them into intents for the helper
     * services and reads the same keys back out of the helpers' broadcasts.
     */
    public final static String EXTRA_STATUS = "com.mivorio.dev540217.app705188.extra.STATUS";
    public final static String EXTRA_FILE = "com.mivorio.dev540217.app705188.extra.FILE";
    public final static String EXTRA_FROM_URI = "com.mivorio.dev540217.app705188.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev540217.app705188.extra.TO_PATH";
    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE";    
    public final static String EXTRA_FILENAME =  "com.mivorio.dev540217.app705188.extra.FILENAME";
    public final static String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app705188.extra.AUDIO_CACHE";
    public final static String EXTRA_AUTOPLAY = "com.mivorio.dev540217.app705188.extra.AUTOPLAY";	
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev540217.app705188.extra.OVERWRITE";	
	
	/**
	 * Mirrors FileDownloader progress into the cache and out to this service's own broadcasts.
	 * Each branch ignores URIs that are empty or not in the current cache, so a download whose
	 * item is missing from the map (for example after a cache file switch replaced it) leaves no
	 * trace.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.mivorio.dev540217.app705188.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            	if (uri != null && uri.length() > 0 && cache.isInCache(uri)) {
            		final String path = intent.getStringExtra(EXTRA_TO_PATH);
            		cache.setItemStatus(uri, CacheState.DOWNLOADING);
            		final Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_DOWNLOADING);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcast.putExtra(EXTRA_FROM_URI, uri);
            		broadcast.putExtra(EXTRA_TO_PATH, path);
            		AudioCacheService.this.sendBroadcast(broadcast);
            	}
        	}
        	if ("com.mivorio.dev540217.app705188.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
           		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            	if (uri != null && uri.length() > 0 && cache.isInCache(uri)) {
            		final String path = intent.getStringExtra(EXTRA_TO_PATH);
            	    // Marks the file as saved and DOWNLOADED, then reads back the autoplay flag
            	    // under the same key download() sent it with, and passes it on.
            	    cache.setItemSaved(uri, true);
            		cache.setItemStatus(uri, CacheState.DOWNLOADED);
            	    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            	    final Intent broadcast = new Intent();
            	    broadcast.setAction(BROADCAST_DOWNLOADED);
            	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	    broadcast.putExtra(EXTRA_FROM_URI, uri);
            	    broadcast.putExtra(EXTRA_TO_PATH, path);
            	    broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
                	AudioCacheService.this.sendBroadcast(broadcast);
            	}
        	} else if ("com.mivorio.dev540217.app705188.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            	if (uri != null && uri.length() > 0 && cache.isInCache(uri)) {
            		cache.setItemStatus(uri, CacheState.CANCELLED);
        	    }
        	} else if ("com.mivorio.dev540217.app705188.FileDownloader.broadcast.ERROR".equals(action)) { 
        		final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            	if (uri != null && uri.length() > 0 && cache.isInCache(uri)) {
            		cache.setItemStatus(uri, CacheState.ERROR);
        	    	final String path = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
	            	// Without a message the generic broadcastError is used, which carries an empty
	            	// EXTRA_FILE.
	            	if (path != null && path.length() > 0) {
	            		// the downloader's error message is passed on under EXTRA_FILE
	            		final Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_ERROR);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		broadcast.putExtra(EXTRA_FILE, path);
	            		AudioCacheService.this.sendBroadcast(broadcast);
	            	} else 
	            		broadcastError();
            	}
        	}
        }
    } 

	/**
	 * Finishes a save started by saveCache. Every outcome (saved, cancelled or failed) clears the
	 * saving state and then loads any pending file, so a cache-file switch requested through
	 * queueSave goes ahead even if the old file was not written. Broadcasts naming any file other
	 * than savingFileName are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.mivorio.dev540217.app705188.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if (filename != null && filename.equals(savingFileName)) {
            		final Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_SAVED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcast.putExtra(EXTRA_FILENAME, filename);
            		AudioCacheService.this.sendBroadcast(broadcast);
                	saving = false;
                	savingFileName = "";
                	if (pendingFileName != null && pendingFileName.length() > 0) {
                		// loadCache clears pendingFileName itself; the reset after it also drops
                		// the name when loadCache refuses it, for example because that file is
                		// already being loaded.
                		loadCache(pendingFileName);
                		pendingFileName = "";
                	}
            	}
        	} else if ("com.mivorio.dev540217.app705188.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if (filename != null && filename.equals(savingFileName)) {
            	    broadcastCancelled(filename);
            	    saving = false;
                	savingFileName = "";
                	if (pendingFileName != null && pendingFileName.length() > 0) {
                		loadCache(pendingFileName);
                		pendingFileName = "";
                	}
            	}
        	} else if ("com.mivorio.dev540217.app705188.AudioCacheSaver.broadcast.ERROR".equals(action)) { 
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if (filename != null && filename.equals(savingFileName)) {
            	    broadcastError();
            	    saving = false;
                	savingFileName = "";
                	if (pendingFileName != null && pendingFileName.length() > 0) {
                		loadCache(pendingFileName);
                		pendingFileName = "";
                	}
            	}
        	}
        }
    } 
    
    /**
     * Finishes a load started by loadCache. On success, the parcelled map from the broadcast
     * replaces the whole cache and its file becomes the target of later saves. It also gets a
     * fresh status listener, because it is a new object, not the map onCreate set up.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.mivorio.dev540217.app705188.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if (filename != null && filename.equals(loadingFileName)) {
            	    cacheFileName = filename;
            	    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
            	    // Clearing a matching pending name stops a later save completion from loading
            	    // this same file again.
            	    if (filename.equals(pendingFileName)) pendingFileName = "";
                	cache.setListener(new StatusListener() {
                		@Override
                		public final void onStatusChanged(String uri, CacheState newStatus) {
                			AudioCacheService.this.broadcastStatusChange(uri, newStatus);
                			if (listener != null)
			            		listener.onStatusChanged(uri, newStatus);
			            }
            		});
                	final Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	AudioCacheService.this.sendBroadcast(broadcast);
            	    loading = false;
                	loadingFileName = "";
            	}
        	} else if ("com.mivorio.dev540217.app705188.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if (filename != null && filename.equals(loadingFileName)) {
            	    broadcastCancelled(filename);
            	    loading = false;
                	loadingFileName = "";
            	}
        	} else if ("com.mivorio.dev540217.app705188.AudioCacheLoader.broadcast.ERROR".equals(action)) { 
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	if (filename != null && filename.equals(loadingFileName)) {
            	    broadcastError();
            	    loading = false;
                	loadingFileName = "";
            	}
        	}
        }
    }
            
    /**
     * The file the current map was loaded from; set only when a load succeeds, and the file saved
     * by queueSave and onDestroy. Empty means nothing has been loaded yet.
     */
    private String cacheFileName = "";
    /**
     * The file to load once the save in progress reports back.
     */
    private String pendingFileName = "";
	
	/**
	 * Delegate for every CacheClient call below; onDestroy sets it to null, which is why each
	 * forwarding method falls back to an empty item, an empty string, false or CacheState.NONE.
	 */
	private CacheClient cache = new AudioCacheMap();
	
	@Override
	public final CacheItem getCacheItem(String youTubeURL) {
	    return (cache != null) ? cache.getCacheItem(youTubeURL) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory() {
	    return (cache != null) ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final boolean isInCache(String youTubeURL) {
	    return (cache != null) ? cache.isInCache(youTubeURL) : false;
	}
	
	@Override
	public final boolean isCached(String youTubeURL) {
	    return (cache != null) ? cache.isCached(youTubeURL) : false;
	}
	
	@Override
	public final CacheState getItemStatus(String youTubeURL) {
	    return (cache != null) ? cache.getItemStatus(youTubeURL) : CacheState.NONE;
	}
	
	@Override
	public final String getItemPath(String youTubeURL) {
	    return (cache != null) ? cache.getItemPath(youTubeURL) : "";
	}
	
	@Override
	public final String getItemName(String youTubeURL) {
	    return (cache != null) ? cache.getItemName(youTubeURL) : "";
	}
	
	@Override
	public final void setItemProgress(String youTubeURL, int progress) {
	    // The setters silently do nothing once the cache is gone.
	    if (cache != null) cache.setItemProgress(youTubeURL, progress);
	}
	
	@Override
	public final void setItemStatusAndProgress(String youTubeURL, int progress, CacheState newStatus) {
	    if (cache != null) cache.setItemStatusAndProgress(youTubeURL, progress, newStatus);
	}
	
	@Override
	public final void setItemStatus(String youTubeURL, CacheState newStatus) {
	    if (cache != null) cache.setItemStatus(youTubeURL, newStatus);
	}
	
	@Override
	public final void setItemPath(String youTubeURL, String path) {
	    if (cache != null) cache.setItemPath(youTubeURL, path);
	}
	
	@Override
	public final void setItemSaved(String youTubeURL, boolean saved) {
	    if (cache != null) cache.setItemSaved(youTubeURL, saved);
	}

	@Override
	public final String createItemPath(String youTubeURL) {
	    return (cache != null) ? cache.createItemPath(youTubeURL) : "";
	}
	
    /**
     * loadingFileName and savingFileName name the operation in flight: the receivers act only on
     * broadcasts for those names, and loadCache and saveCache refuse to restart the same file
     * while it is in flight.
     */
    private boolean loading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
  
    private boolean saving;
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional single listener, called after the status-change broadcast for every change;
     * setListener replaces any earlier one.
     */
    private StatusListener listener;
    
    private final Handler handler = new Handler();
    
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
	@Override
    public void onCreate() {
    	// Replaces a missing map or the AudioCacheMap.EMPTY constant with a fresh map, so this
    	// service gets a map of its own.
    	if (cache == null || cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
    	}
    	// Routes status changes to a broadcast first and then to the external listener; the loader
    	// receiver installs the same pair on each newly loaded map.
    	cache.setListener(new StatusListener() {
    		@Override
    		public final void onStatusChanged(String uri, CacheState newStatus) {
    			AudioCacheService.this.broadcastStatusChange(uri, newStatus);
    			if (listener != null)
    				listener.onStatusChanged(uri, newStatus);
    		}
		});
		// Each receiver is registered at most once per instance. onDestroy unregisters it and
		// nulls the field. The saver and loader registrations also reset their in-flight names to
		// empty, so the equals checks in loadCache and saveCache start clear.
		if (downloaderReceiver == null) {
	    	IntentFilter ftpFilter = new IntentFilter("com.mivorio.dev540217.app705188.FileDownloader.broadcast.DOWNLOADED");
	    	ftpFilter.addAction("com.mivorio.dev540217.app705188.FileDownloader.broadcast.DOWNLOADING");
	    	ftpFilter.addAction("com.mivorio.dev540217.app705188.FileDownloader.broadcast.CANCELLED");
	    	ftpFilter.addAction("com.mivorio.dev540217.app705188.FileDownloader.broadcast.ERROR");
	    	ftpFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				MivorioApplication.registerAppReceiver(this, downloaderReceiver, ftpFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev540217.app705188.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev540217.app705188.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev540217.app705188.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();	
			if (saverReceiver != null) {
    			MivorioApplication.registerAppReceiver(this, saverReceiver, saverFilter);
    			saving = false;
	        	savingFileName = "";
			}
		}	
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev540217.app705188.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev540217.app705188.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev540217.app705188.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
    			MivorioApplication.registerAppReceiver(this, loaderReceiver, loaderFilter);
    			loading = false;
	        	loadingFileName = "";
			}
		}
	}
    
    @Override
    public void onDestroy() {
    	// Receivers are removed first, so this instance does not handle the result of the final
    	// save below.
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
	        savingFileName = "";
    	}
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
	        loadingFileName = "";
    	}
    	// The final save must run before cache is set to null, because saveCache does nothing
    	// without a cache. savingFileName was just reset, so an earlier save of the same file does
    	// not block this one. Nothing is saved if no file was ever loaded.
    	saveCache(cacheFileName);
    	if (cache != null)
    		cache.setListener(null);
    	cache = null;
    }
    
    /**
     * Error broadcast with an empty EXTRA_FILE and no message, used when the helper gave no
     * detail.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");        
      	sendBroadcast(intent);
    }

    
    /**
     * Starts AudioCacheLoader for filename unless the name is empty, there is no cache, or that
     * file is already being loaded. The result arrives later at AudioCacheLoaderReceiver, which
     * accepts it only while loadingFileName still matches.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
	        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        loading = true;
	        loadingFileName = filename;
	        startService(intent);
	        if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }
    
    /**
     * Passes the current map as a Parcelable extra to AudioCacheSaver along with the target name.
     * It skips empty names, a missing cache and a file that is already being saved.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
	        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
	        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        saving = true;
	        savingFileName = filename;
	        startService(intent);
        }
    }
    
    /**
     * Switches the service to another cache file; filename must not be null. With no file loaded
     * yet it just loads filename, and asking for the current file cancels any pending switch.
     * Otherwise the current file is saved first and filename is loaded when the saver reports
     * back. Example: with current 'a.dat', queueSave('b.dat') sets pending to 'b.dat' and saves
     * 'a.dat'. The SAVED, CANCELLED or ERROR broadcast for 'a.dat' then calls loadCache('b.dat'),
     * and LOADED makes 'b.dat' current.
     */
    public final void queueSave(String filename) {
    	if (filename.length() > 0) {
    	    if (cacheFileName == null || cacheFileName.length() == 0) {
    	    	loadCache(filename);
    	    } else {
    	    	if (filename.equals(cacheFileName)) {
    	    		pendingFileName = "";
    	    	} else {
	    	    	pendingFileName = filename;
	    	    	saveCache(cacheFileName);
    	    	}
    	    }
    	}
    }
    
    /**
     * Sends FileDownloader a CANCEL for uri only while the item is DOWNLOADING; items that are
     * QUEUED or in any other state are left alone. Any status change to CANCELLED arrives later
     * through FileDownloaderReceiver.
     */
    public final void cancelDownload(final String uri) {
    	if (cache != null && uri != null && uri.length() > 0) {
        	CacheState state = cache.getItemStatus(uri);
        	if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING) {
	            Intent intent = new Intent("com.mivorio.dev540217.app705188.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
	            intent.putExtra(EXTRA_FROM_URI, uri);
	            startService(intent);
        	}
    	}
    }
    
    /**
     * Returns false when there is nothing to delete: no cache, an empty uri, unwritable storage or
     * an item not marked cached. Otherwise it returns true at once, before any deletion finishes,
     * and the outcome is reported through FileDeleter's callback. An empty stored path returns
     * true with no change.
     */
    public final boolean deleteItem(final String uri) {
    	if (cache == null || uri == null || uri.length() == 0 || !StorageUtils.isWritable() || !cache.isCached(uri))
    		return false;
    	final String path = cache.getItemPath(uri);
    	if (path != null && path.length() > 0) {
	    	if (new File(path).exists()) {
				(new FileDeleter(
					new FileDeleter.Callback() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								// The cache is checked again here because onDestroy sets it to
								// null.
								if (cache != null) {
									cache.setItemSaved(uri, false);
									cache.setItemStatus(uri, CacheState.READY);
								}
								final Intent intent = new Intent();
								intent.setAction(BROADCAST_DELETED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(EXTRA_FROM_URI, uri);
								intent.putExtra(EXTRA_TO_PATH, path);
								AudioCacheService.this.sendBroadcast(intent);
							} else {
								// The failure broadcast carries the localised message and, under
								// EXTRA_FILE, the uri rather than the path.
								final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
								final Intent intent = new Intent();
								intent.setAction(BROADCAST_ERROR);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(EXTRA_ERROR_MESSAGE, message);
								intent.putExtra(EXTRA_FILE, uri);
								AudioCacheService.this.sendBroadcast(intent);
							}
						}
					}
				)).execute(path);
		    } else {
		    	// A file already missing from disk only resets the item to unsaved and READY; no
		    	// DELETED broadcast is sent.
		    	cache.setItemSaved(uri, false);
	    		cache.setItemStatus(uri, CacheState.READY);
		    }
    	}
        return true;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        	
        } else if (action.equals(ACTION_SAVE_CACHE)) {
        	final String filename = intent.getStringExtra(EXTRA_FILENAME); 
        	// An absent or empty name falls back to the fixed default cache file; loading below
        	// uses the same default.
        	saveCache((filename == null || filename.length() == 0) ? "com.mivorio.dev540217.app705188_cache.dat" : filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
        	final String filename = intent.getStringExtra(EXTRA_FILENAME); 
        	loadCache((filename == null || filename.length() == 0) ? "com.mivorio.dev540217.app705188_cache.dat" : filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) { 
	        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
	        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
	        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
	        download(uri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) { 
	        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
	        deleteItem(uri);
        }
    	// START_NOT_STICKY: the system does not recreate the service after killing it unless new
    	// start intents are pending.
    	return START_NOT_STICKY;
    }

    /**
     * Returns false for no cache, an empty uri or unwritable storage. When overwrite is false and
     * the cached file still exists on disk, nothing is downloaded: the item goes back to READY and
     * BROADCAST_ALREADY_IN_CACHE carries its path and the autoplay flag. Otherwise the item is
     * QUEUED, a new path is created under the cache directory and FileDownloader is started; its
     * broadcasts come back through FileDownloaderReceiver.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) return false;
	    if (!overwrite && cache.isCached(uri)) {
	    	final String path = cache.getItemPath(uri);
	    	if (new File(path).exists()) {
	    		cache.setItemStatus(uri, CacheState.READY);
	    		final Intent intent = new Intent();
	    		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra(EXTRA_FROM_URI, uri);
	    		intent.putExtra(EXTRA_TO_PATH, path);
	    		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
	    		sendBroadcast(intent);
	    		return true;
	    	}
	    }
    	if (!StorageUtils.isWritable()) 
    		return false;
    	cache.setItemStatus(uri, CacheState.QUEUED); 
        // Creates the cache directory before a path inside it is handed to the downloader.
        new File(cache.getCacheDirectory()).mkdirs();
        final String path = cache.createItemPath(uri);
        cache.setItemPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(uri));
        intent.putExtra("com.mivorio.dev540217.app705188.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The caller's overwrite flag only decides whether the cached-copy shortcut above is
        // skipped; the downloader is always sent false.
        intent.putExtra(EXTRA_OVERWRITE, false);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev540217.app705188.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        return true;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true makes the system call onRebind when a client binds again after all
    	// clients have unbound.
    	return true;
    }

    /**
     * Used by the saver and loader receivers for cancelled saves and loads; it carries the cache
     * file name, not a URI.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename); 
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name string, so receivers can rebuild it with
     * CacheState.valueOf.
     */
    final void broadcastStatusChange(String uri, CacheState newStatus) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newStatus.name()); 
        intent.putExtra(EXTRA_FILE, uri); 
        sendBroadcast(intent);
    }
    
    @Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}
}
