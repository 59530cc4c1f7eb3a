package de.valritec.deptsomat.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.app.ActivityMain;
import de.valritec.deptsomat.app.Controller;
import de.valritec.deptsomat.application.DeptsomatException;

/**
 * Requires the application object to be a Controller; the casts here fail with ClassCastException
 * otherwise.
 */
public class GCMInstanceIDService extends InstanceIDListenerService {

	@Override
	public void onTokenRefresh() {
		((Controller) getApplicationContext()).registerGCM(true);
	}

	/**
	 * A fixed NOTIFICATION_ID means each new message replaces the previous notification instead of
	 * stacking.
	 */
	public static class GCMService extends GcmListenerService {

		private static final int NOTIFICATION_ID = 1;

		@Override
		public void onMessageReceived(String from, Bundle data) {
			/*
        	Data payload:
        	Data:
        	    title (String): Appears as the content title of the notification.
        	    message (String): Appears as the content text.
        	    activity (String): Passed to the activity opened from the notification; "just_refresh" only refreshes without a notification
        	*/
			Controller controller = (Controller) getApplicationContext();
			// Login runs synchronously here; a failed login is only logged, and the notification
			// is still sent.
			if (!controller.getModel().isLoggedIn())
				try {controller.login(true, null);} // perform synchronous login if needed/possible
				catch (DeptsomatException e) {e.printStackTrace();}
			else controller.getModel().executeUserGroupsDeptsRefresh(null); // refresh data

			sendNotification(data.getString("title"), data.getString("message"), data.getString("activity"));
		}

		private void sendNotification(final String title, String msg, String activity) {
			// A null activity still produces a notification; only the exact value "just_refresh"
			// suppresses it.
			if (activity == null || !activity.equals("just_refresh")) { // Don't send notification if only a refresh is needed

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Intent contentIntent = new Intent(this, ActivityMain.class); // contentIntent is opened when the user clicks the notification
				contentIntent.putExtra("activity", activity); // Tells the activity to show specific app UI
				Intent deleteIntent = new Intent(this, NotificationDismissReceiver.class); // deleteIntent is a pendingIntent which intent is a broadcast, is triggered when notification gets removed

				NotificationCompat.Builder notificationBuilder =
						new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.ic_notification)
								.setContentTitle(title)
								.setTicker(title) // Text scrolling in status bar during first appearance of notification
								.setContentText(msg)
								.setAutoCancel(true) // Notification is canceled automatically when user clicked on it
								.setDefaults(NotificationCompat.DEFAULT_ALL);
				// Priority is only set on Jelly Bean or later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
				textStyle.setBigContentTitle(title);
				textStyle.bigText(msg);
				notificationBuilder.setStyle(textStyle);
				// Since the request code and flags are fixed, the PendingIntent is reused and
				// FLAG_UPDATE_CURRENT puts the latest activity extra into it.
				notificationBuilder.setContentIntent(PendingIntent.getActivity(
						this,
						0, // requestCode 0
						contentIntent,
						PendingIntent.FLAG_UPDATE_CURRENT // Replaces the extras of an existing PendingIntent
				));
				notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast( // Triggered when the user dismisses the notification
						this,
						0, // requestCode 0, since only one deleteIntent is needed
						deleteIntent,
						0 // no flags
				));
				notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
			}
		}

	}

}
