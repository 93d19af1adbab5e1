/*
 * Foreground service that keeps the MediaPlayer in MainActivity.mp playing under a partial wake
 * lock and shows a notification whose title follows the playback state. A start with the PLAY
 * action takes over that player and goes to the foreground. A start with any other action uses the
 * action text as the title, such as "Playing", "Stopped" or "Paused", and rebuilds the
 * notification. Destroying the service or removing its task releases the player, clears the action
 * of MainActivity.intentMain and switches the widgets off. The code relies on MainActivity's
 * static context, intentMain and textCancion being set.
 */
package com.privedor.simplemp3;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.privedor.simplemp3_1.R;

public class SimpleMP3Service extends Service implements MediaPlayer.OnPreparedListener {

	private static final String ACTION_PLAY = "com.privedor.simplemp3.action.PLAY";
	MediaPlayer mMediaPlayer = null;
	int id = 0;
	private NotificationCompat.Builder mBuilder;
	Intent intento;

	@SuppressLint("Wakelock")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			super.onStartCommand(intent, flags, startId);
			this.intento = intent;

			if (intento != null) {
				// An intent without an action throws here, and the catch below turns that into a
				// logged no-op.
				if (intento.getAction().equals(ACTION_PLAY)) {
					// The service and MainActivity share this player object, so releasing it in
					// onDestroy also frees MainActivity's player.
					mMediaPlayer = MainActivity.mp;
					mMediaPlayer.setWakeMode(getApplicationContext(),
							PowerManager.PARTIAL_WAKE_LOCK);
					mMediaPlayer.setOnPreparedListener(this);

					ShowNotification();
					startForeground(NOTIFICATION_ID, mBuilder.build());
				} else {
					UpdateNotification(intento.getAction());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Every notification uses this id, so each UpdateNotification call replaces the one shown
	 * before.
	 */
	public static final int NOTIFICATION_ID = 12;

	@SuppressLint("NewApi")
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("onPrepared", "");
	}

	@Override
	public IBinder onBind(Intent intent) {

		Log.d("onBind", "");
		return null;
	}

	@Override
	public void onDestroy() {

		try {

			super.onDestroy();
			stopForeground(true);

			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}

			// Clears the action of the shared MainActivity intent that the notification's
			// PendingIntent is built from.
			MainActivity.intentMain.setAction("");
			WidgetProvider.Off(MainActivity.context);

		} catch (Exception e) {
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		try {

			super.onTaskRemoved(intento);
			stopForeground(true);

			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}

			MainActivity.intentMain.setAction("");
			WidgetProvider.Off(MainActivity.context);

		} catch (Exception e) {
		}
	}

	private void ShowNotification() {

		try {

			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.audio_stop)
					.setContentTitle("Stopped")
					.setContentText(MainActivity.textCancion.getText());

			// This is the shared MainActivity.intentMain object, so the flags and category are set
			// on it in place, not on a copy.
			Intent resultIntent = MainActivity.intentMain;
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			resultIntent.addCategory(Intent.CATEGORY_OPENABLE);

			TaskStackBuilder stackBuilder = TaskStackBuilder
					.create(MainActivity.context);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each call.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void UpdateNotification(String title) {

		try {

			int icon = 0;

			// Any title other than these three leaves icon at 0.
			switch (title) {
			case "Playing":
				icon = R.drawable.audio_play;
				break;
			case "Stopped":
				icon = R.drawable.audio_stop;
				break;
			case "Paused":
				icon = R.drawable.audio_pause;
				break;
			}

			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(icon).setContentTitle(title)
					.setContentText(MainActivity.textCancion.getText());

			Intent resultIntent = MainActivity.intentMain;
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			resultIntent.addCategory(Intent.CATEGORY_OPENABLE);

			TaskStackBuilder stackBuilder = TaskStackBuilder
					.create(MainActivity.context);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);

			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);
			// Calling startForeground again with the same id updates the notification that is
			// already shown.
			startForeground(NOTIFICATION_ID, mBuilder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
