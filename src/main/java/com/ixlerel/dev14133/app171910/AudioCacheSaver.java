/*
 * Runs save requests on the IntentService worker thread. For each one it looks up the cache
 * registered under the FILENAME extra and saves it with a fresh cancel flag, then reports SAVED,
 * CANCELLED or ERROR in a local broadcast that carries the request's extras. onStartCommand runs
 * on the main thread: it puts the service in the foreground on Android O and later, and it handles
 * CANCEL at once by cancelling the running save and stopping the service. The cancelable and
 * foreground fields are shared between the main-thread callbacks and the worker, and onDestroy
 * uses them to cancel and clean up.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheUpdater uses the same channel id and notification id, so both services post into
	 * one channel and one notification slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by onHandleIntent for the save in progress; onStartCommand and onDestroy read it on the
	 * main thread to cancel that save.
	 */
	private CancelableTask cancelable;
	/**
	 * Records that startForeground was called and not yet undone; onDestroy and onHandleIntent
	 * test it before calling stopForeground.
	 */
	private boolean foreground;
	
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O (API 26). This low-importance channel is
        // hidden on the lock screen and shows no badge, light or vibration.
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
    	// Cancels a save still running when the service is destroyed, so once save returns, the
    	// isCancelled check sends CANCELLED instead of SAVED.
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
    	// A null intent skips both the foreground step and CANCEL handling and goes straight to
    	// the superclass.
    	if (intent != null) {
    		// On Android O and later, every non-null request, CANCEL included, first puts the
    		// service in the foreground with the "saving" notification.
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
    			// CANCEL acts here on the main thread instead of waiting in the queue behind the
    			// save it should stop. It is still passed to super, which queues it, and that is
    			// why onHandleIntent returns early for it.
    			if (action.equals("com.ixlerel.dev14133.app171910.AudioCacheSaver.action.CANCEL")) {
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
    	// A CANCEL was handled in onStartCommand and is no save request.
    	if ("com.ixlerel.dev14133.app171910.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) return;
    	final String filename = intent.getStringExtra("com.ixlerel.dev14133.app171910.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        // An unknown cache, or a missing or empty filename, is reported as ERROR and nothing is
        // saved.
        if (cache == null || filename == null || filename.length() <= 0) {
	    	final Intent local = new Intent();
	    	local.setAction("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.ERROR");
	    	local.addCategory(Intent.CATEGORY_DEFAULT);
	        if (intent != null) local.putExtras(intent.getExtras());
	    	broadcaster.sendBroadcast(local);
        } else {
        	// Kept in a local too: onDestroy may null the field while the save runs.
        	final CancelableTask flag = cancelable = new CancelFlag();
        	try {
        		// save gets the flag that CANCEL or onDestroy can cancel from the main thread.
        		// After save returns, the flag decides between CANCELLED and SAVED.
        		cache.save(this, filename, flag);
        		if (flag.isCancelled()) {
        			final Intent local = new Intent();
                	local.setAction("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.CANCELLED");
                	local.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) local.putExtras(intent.getExtras());
                	broadcaster.sendBroadcast(local);
        		} else {
	            	final Intent local = new Intent();
	    	    	local.setAction("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.SAVED");
	    	    	local.addCategory(Intent.CATEGORY_DEFAULT);
	    	        if (intent != null) local.putExtras(intent.getExtras());
	        		broadcaster.sendBroadcast(local);
        		}
        	} catch (IOException e) {
        		// An IOException from save ends as an ERROR broadcast.
        		e.printStackTrace();
	        	final Intent local = new Intent();
		    	local.setAction("com.ixlerel.dev14133.app171910.AudioCacheSaver.broadcast.ERROR");
		    	local.addCategory(Intent.CATEGORY_DEFAULT);
		        if (intent != null) local.putExtras(intent.getExtras());
		    	broadcaster.sendBroadcast(local);
        	}
        }
        // Leaves the foreground once this request is done, whatever its outcome.
        if (foreground) {
    		stopForeground(true);
    		foreground = false;
        }
    }

}
