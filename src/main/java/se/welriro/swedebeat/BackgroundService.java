/*
 * Runs playback-stat upload in the background: onCreate puts the service in the foreground on
 * Android O and later, then starts a Handler loop that fires SendPlayBack off the main thread. The
 * first run comes one fifth of the interval after creation, and each run schedules the next, until
 * onDestroy removes the pending callback.
 */
package se.welriro.swedebeat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import se.welriro.swedebeat.dataproviders.PlayBackStatManager;
import se.welriro.swedebeat.util.Utils;

public class BackgroundService extends Service {

	/**
	 * Delay in milliseconds: 300000 is five minutes between uploads.
	 */
	private static int DATA_SYNC_INTERVAL = 300000;
	private String TAG = BackgroundService.class.getSimpleName();

	public static Runnable sendPlayBackRunnable;
	public Handler sendPlayBackHandler = null;

	private String channelId = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		// startForeground needs a notification channel from Android O on, so the channel is
		// registered before the notification is built; any exception is printed and swallowed, and
		// the timer still starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = Utils.createNotificationChannel(this);
			NotificationChannel mChannel =
					new NotificationChannel(channelId, getString(R.string.notif_playing_title), NotificationManager.IMPORTANCE_DEFAULT);
			try {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.createNotificationChannel(mChannel);
				startForeground(1, new NotificationCompat.Builder(this, channelId)
						.setSmallIcon(R.drawable.notif_playing)
						.setContentTitle("")
						.setContentText("").build());
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		sendPlayBackHandler = new Handler();
		// Static so the same Runnable object can be found and removed in onDestroy.
		sendPlayBackRunnable = new Runnable() {
			@Override
			public void run() {
				new SendPlayBack().execute();
				// Rescheduling inside run keeps the loop going; removeCallbacks only drops the
				// next pending post, not a run already under way.
				sendPlayBackHandler.postDelayed(sendPlayBackRunnable, DATA_SYNC_INTERVAL);
			}
		};
		// 300000 / 5 = 60000, so the first upload happens one minute after creation.
		sendPlayBackHandler.postDelayed(sendPlayBackRunnable, (DATA_SYNC_INTERVAL / 5));
	}

	@Override
	public void onDestroy() {
		sendPlayBackHandler.removeCallbacks(sendPlayBackRunnable);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	class SendPlayBack extends AsyncTask {
        protected Object doInBackground(Object... params) {
            // Without a network only a log line is written, and the next attempt waits for the
            // following interval.
            if (SwedebeatApp.getInstance().isNetworkAvailable())
            {
                PlayBackStatManager.getInstance().SendPlayBackData();
                Log.d(TAG, "Internet Available");
            } else 
            {
                Log.d(TAG, "No Internet");
            }
            return null;
        }
    }
}
