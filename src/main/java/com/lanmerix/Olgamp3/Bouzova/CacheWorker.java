package com.lanmerix.Olgamp3.Bouzova;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the audio cache's workers share: each takes its cancel action as soon as it arrives, like
 * the playlist manager, and reports each request through local broadcasts that echo the request's
 * extras.
 */
abstract class CacheWorker extends IntentService {
	private final String cancelAction;
	private final String cancelledBroadcast;
	// Workers started with startForegroundService show a notification while they work.
	private final boolean foreground;
	// Set once by a cancel intent; every request this instance handles afterwards is cancelled.
	volatile boolean cancelled;

	CacheWorker(String name, String cancelAction, String cancelledBroadcast, boolean foreground) {
		super(name);
		this.cancelAction = cancelAction;
		this.cancelledBroadcast = cancelledBroadcast;
		this.foreground = foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && cancelAction.equals(intent.getAction())) {
			cancelled = true;
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || cancelAction.equals(intent.getAction())) {
			return;
		}
		if (foreground) {
			startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
		send(cancelled ? result(cancelledBroadcast, intent) : work(intent));
		if (foreground) {
			stopForeground(true);
		}
	}

	/**
	 * Carries out one request and returns the broadcast that reports its result.
	 */
	abstract Intent work(Intent request);

	final Intent result(String action, Intent request) {
		Intent intent = new Intent(action);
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
