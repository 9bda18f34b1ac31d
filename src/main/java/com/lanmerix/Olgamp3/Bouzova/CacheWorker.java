package com.lanmerix.Olgamp3.Bouzova;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the audio cache's workers share: each takes its ".action.CANCEL" as soon as it arrives,
 * like the playlist manager, and reports each request through local broadcasts named
 * "com.lanmerix.Olgamp3.Bouzova." + the worker's name + ".broadcast." + the result, which echo the
 * request's extras.
 */
abstract class CacheWorker extends IntentService {
	private final String prefix;
	// Workers started with startForegroundService show a notification while they work.
	private final boolean foreground;
	// Set once by a cancel intent; every request this instance handles afterwards is cancelled.
	volatile boolean cancelled;

	CacheWorker(String name, boolean foreground) {
		super(name);
		this.prefix = "com.lanmerix.Olgamp3.Bouzova." + name;
		this.foreground = foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (prefix + ".action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || (prefix + ".action.CANCEL").equals(intent.getAction())) {
			return;
		}
		if (foreground) {
			startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
		send(cancelled ? result("CANCELLED", intent) : work(intent));
		if (foreground) {
			stopForeground(true);
		}
	}

	/**
	 * Carries out one request and returns the broadcast that reports its result.
	 */
	abstract Intent work(Intent request);

	final Intent result(String name, Intent request) {
		Intent intent = new Intent(prefix + ".broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		return intent;
	}

	final void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
