/*
 * Receives the broadcast sent when the user dismisses the notification and forwards it to
 * NotificationDismissService.
 */
package de.valritec.deptsomat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcastreceiver to start the NotificationDismissService
 */
public class NotificationDismissReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The logout check itself runs in the IntentService's worker thread, not in this receiver.
		context.startService(new Intent(context, NotificationDismissService.class));
	}
}
