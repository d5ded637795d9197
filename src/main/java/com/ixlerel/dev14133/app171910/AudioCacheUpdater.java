/*
 * Marks one entry of an audio cache file as downloaded. For a SET_DOWNLOADED request it loads the
 * cache named by AUDIO_CACHE_FILENAME into a new map, sets the path, downloaded flag and
 * DOWNLOADED status for KEY, and saves the map back under the same name. These steps run on the
 * IntentService worker, one request at a time, so two requests to this service never interleave
 * their load and save. onStartCommand shows the foreground notification on Android O and later,
 * and it handles CANCEL on the main thread by cancelling the running load or save through the
 * shared cancelable field. Each outcome is sent as a local SAVED, CANCELLED or ERROR broadcast
 * that carries the request's extras.
 */
package com.ixlerel.dev14133.app171910;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the cancel flag of the load or save in progress; onStartCommand and onDestroy cancel
	 * it from the main thread.
	 */
	private CancelableTask cancelable;
	private boolean foreground;
	
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	        NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	        nm.createNotificationChannel(channel);
        }
    }
    
    @Override
    public void onDestroy() {
    	// Cancels the flag of any running load or save before the service goes away.
    	if (cancelable != null) {
    		cancelable.cancel();
    		cancelable = null;
    	}
    	if (foreground) {
    		stopForeground(true);
    		foreground = false;
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    	        Notification notification = new NotificationCompat
    	                .Builder(getApplicationContext(), channelId)
    	    	        .setContentTitle(getString(R.string.audio_notification_saving))
    	    	        .setContentText("")
    	    	        .setCategory(NotificationCompat.CATEGORY_SERVICE)
    	    	        .setSmallIcon(R.drawable.ic_save_white_24dp)
    	    	        .setShowWhen(false).build();
    	        foreground = true;
    	        startForeground(notificationId, notification);
    		}
    		final String action = intent.getAction();
    		if (action != null) {
    			// CANCEL stops the current work at once instead of queuing behind it. Super still
    			// queues it, and onHandleIntent takes no action for it.
    			if (action.equals("com.ixlerel.dev14133.app171910.AudioCacheUpdater.action.CANCEL")) {
    		    	if (cancelable != null) cancelable.cancel();
    		    	stopForeground(true);
    		    	foreground = false;
    		    	stopSelf();
    		    	return super.onStartCommand(intent, flags, startId);
    			}
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each failed check leave the block early while still reaching the
        // foreground cleanup at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev14133.app171910.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
    			final String filename = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.AUDIO_CACHE_FILENAME");
    			// All three extras must be non-empty. For example, a request with KEY set and an
    			// empty PATH gets ERROR, and the cache file is neither read nor written.
    			if (filename == null || filename.length() <= 0) {
    		    	broadcastError(intent);
    				break handling;
    			}
    			final String key = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.KEY");
    			if (key == null || key.length() <= 0) {
    		    	broadcastError(intent);
    				break handling;
    			}
    			final String path = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.PATH");
    			if (path == null || path.length() <= 0) {
    		    	broadcastError(intent);
    				break handling;
    			}
    			// A fresh map is filled from the file on every request, so the update applies to
    			// the file's current contents.
    			final AudioCacheMap cache = new AudioCacheMap();

	        	cancelable = new CancelFlag();
		        try {
					cache.load(this, filename, cancelable);
		        	// The null test covers onDestroy clearing the field from the main thread
		        	// during the load.
		        	if (cancelable != null && cancelable.isCancelled()) {
		        		broadcastCancelled(intent);
	        			cancelable = null;
		        		break handling;
		        	}
		        	cancelable = null;
				} catch (FileNotFoundException e) {
					// A missing cache file is not an error
		        } catch (IOException e) {
			    	cancelable = null;
		        	e.printStackTrace();
		        	broadcastError(intent);
					break handling;
		        }
		        
    			// Reached after a successful load or a missing file; in the second case the update
    			// applies to the map as load left it.
    			cache.setPath(key, path);
    			cache.setDownloaded(key, true);
    			cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
    			
    			if (filename != null && filename.length() > 0) {
    	        	// Kept in a local too: onDestroy may null the field while the save runs.
    	        	final CancelableTask flag = cancelable = new CancelFlag();
		        	try {
		        		// After save returns, the flag decides the outcome: cancelled gives
		        		// CANCELLED; otherwise the field is cleared and SAVED is sent.
		        		cache.save(this, filename, flag);
		        		if (flag.isCancelled()) {
		        			broadcastCancelled(intent);
		        		} else {
			            	cancelable = null;
			            	final Intent local = new Intent();
			    	    	local.setAction("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.SAVED");
			    	    	local.addCategory(Intent.CATEGORY_DEFAULT);
			    	        if (intent != null) local.putExtras(intent.getExtras());
			        		broadcaster.sendBroadcast(local);
		        		}
		        	} catch (IOException e) {
		        		// An IOException from save gives an ERROR broadcast.
		        		e.printStackTrace();
		        		broadcastError(intent);
		        	}
    			} else broadcastError(intent);
            } else if ("com.ixlerel.dev14133.app171910.AudioCacheUpdater.action.CANCEL".equals(action)) {
                
            }
        }
        // Reached after every branch, including the early breaks, so the foreground notification
        // is removed when the request ends.
        if (foreground) {
    		stopForeground(true);
    		foreground = false;
        }
    }

    /**
     * Sends CANCELLED to in-app receivers with the request's extras copied, so they get back the
     * filename and key they asked about.
     */
    private void broadcastCancelled(Intent intent) {
    	final Intent local = new Intent();
    	local.setAction("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.CANCELLED");
    	local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) local.putExtras(intent.getExtras());
    	broadcaster.sendBroadcast(local);
    }

    /**
     * Works like broadcastCancelled but with the ERROR action; used for bad extras and for failed
     * loads or saves.
     */
    private void broadcastError(Intent intent) {
    	final Intent local = new Intent();
    	local.setAction("com.ixlerel.dev14133.app171910.AudioCacheUpdater.broadcast.ERROR");
    	local.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) local.putExtras(intent.getExtras());
    	broadcaster.sendBroadcast(local);
    }

}
