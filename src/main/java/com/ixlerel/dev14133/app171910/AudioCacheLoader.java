package com.ixlerel.dev14133.app171910;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named in the FILENAME extra into a new AudioCacheMap on the IntentService
 * worker thread and registers it with AudioCacheService under that name. It reports LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast, each carrying the request's extras
 * (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Set for each load; onDestroy cancels it so a running load stops early.
	 */
	private CancelableTask cancelable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	if (cancelable != null) {
    		cancelable.cancel();
    		cancelable = null;
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    	String result = "ERROR";
    	if (filename != null && filename.length() > 0) {
    		final AudioCacheMap cache = new AudioCacheMap();
    		final CancelableTask task = new CancelFlag();
    		cancelable = task;
    		try {
    			cache.load(this, filename, task);
    			if (task.isCancelled()) {
    				result = "CANCELLED";
    			} else {
    				AudioCacheService.registerCache(filename, cache);
    				result = "LOADED";
    			}
    		} catch (FileNotFoundException e) {
    			result = "FILE_NOT_FOUND";
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		cancelable = null;
    	}
    	final Intent local = new Intent();
    	local.setAction("com.ixlerel.dev14133.app171910.AudioCacheLoader.broadcast." + result);
    	local.addCategory(Intent.CATEGORY_DEFAULT);
    	if (intent.getExtras() != null) local.putExtras(intent.getExtras());
    	broadcaster.sendBroadcast(local);
    }

}
