package de.valritec.deptsomat.service;

import android.app.IntentService;
import android.content.Intent;

import de.valritec.deptsomat.app.Controller;

/**
 * Service which is started when a user dismisses a notification.
 * Gets only started from NotificationDismissReceiver
 */
public class NotificationDismissService extends IntentService {

	public NotificationDismissService() {
		super("NotificationDismissService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The application context must be a Controller or this cast throws.
		Controller controller = (Controller) getApplicationContext();
		// Only log out if no login dialog is active and the user is logged in
		if (!controller.isLoggedInDialog() && controller.getModel().isLoggedIn())
			controller.logout(false, null); // User canceled the notification => will be logged out
	}

}
