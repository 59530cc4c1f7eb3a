package de.valritec.deptsomat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.Model;
import de.valritec.deptsomat.service.GCMInstanceIDService;
import de.valritec.deptsomat.service.NotificationDismissService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class VersionPushTest extends AppTestBase {

	private static List<String> dialogTitles() {
		List<String> ret = new ArrayList<>();
		for (Dialog each : ShadowAlertDialog.getShownDialogs()) {
			ret.add(shadowOf((AlertDialog) each).getTitle().toString());
		}
		return ret;
	}

	private static void push(String activity) {
		Intent message = new Intent().putExtra("title", "Neuer Eintrag").putExtra("message", "Bert hat bezahlt").putExtra("activity", activity);
		Robolectric.buildService(GCMInstanceIDService.GCMService.class, message).create().startCommand(0, 1);
	}

	private String token() throws Exception {
		return InstanceID.getInstance(this.controller).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
	}

	@Test
	public void aNewerVersionIsToldAtMostOnceADayAndWhatIsNewOnceAfterAnUpdate() {
		String anna = newUser("Anna");
		service.versionCode = 2;
		try {
			ActivityMain main = startLoggedIn(anna).get();
			String today = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(new Date());
			waitFor(() -> today.equals(this.controller.getStoredPrefs(Controller.STORED_LAST_VERSION_CHECK_DATE)));
			assertEquals(List.of("Neu in Version 1.0", "Neue Version"), dialogTitles());
			assertEquals("Version 2 ist verfügbar. Bitte aktualisiere die App.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			main.onBackPressed();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> !this.controller.getModel().isLoggedIn());
			int shown = dialogTitles().size();
			startLoggedIn(anna);
			assertEquals(shown, dialogTitles().size());
		} finally {
			service.versionCode = 1;
		}
	}

	@Test
	public void theTokenIsRegisteredAfterLoginAndAgainOnARefresh() throws Exception {
		startLoggedIn(newUser("Anna"));
		String first = token();
		waitFor(() -> first.equals(this.controller.getModel().getUserLogged().getGcmRegId()));

		InstanceID.getInstance(this.controller).deleteToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
		Robolectric.buildService(GCMInstanceIDService.class).create().startCommand(0, 1);
		waitFor(() -> !first.equals(this.controller.getModel().getUserLogged().getGcmRegId()));
		assertEquals(token(), this.controller.getModel().getUserLogged().getGcmRegId());
	}

	@Test
	public void aMessageRefreshesTheOverviewAndNotifiesUnlessJustRefresh() {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		group(anna, bert);
		ActivityMain main = startLoggedIn(anna).get();
		ListView list = (ListView) main.findViewById(R.id.overview_list_get_from);
		NotificationManager notifications = (NotificationManager) this.controller.getSystemService(Context.NOTIFICATION_SERVICE);

		entry(bert, "3.00", "Kaffee", anna);
		push("just_refresh");
		waitFor(() -> list.getCount() == 1);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		push("user");
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("user", open.getStringExtra("activity"));
		main.onNewIntent(open);
		assertEquals(ActivityUser.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMessageLogsInAndDismissingItLogsOutWhenNoScreenIsOpen() throws Exception {
		this.controller.setStoredPrefs(Controller.STORED_USERNAME, newUser("Anna"));
		this.controller.setStoredPrefs(Controller.STORED_PW, Model.digest(PW));
		push(null);
		waitFor(() -> this.controller.getModel().isLoggedIn());
		NotificationManager notifications = (NotificationManager) this.controller.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);

		notification.deleteIntent.send();
		waitFor(() -> shadowOf(this.controller).peekNextStartedService() != null);
		Intent dismiss = shadowOf(this.controller).getNextStartedService();
		assertEquals(NotificationDismissService.class.getName(), dismiss.getComponent().getClassName());
		assertFalse(this.controller.isLoggedInDialog());
		Robolectric.buildIntentService(NotificationDismissService.class, dismiss).create().startCommand(0, 1);
		waitFor(() -> !this.controller.getModel().isLoggedIn());
		assertTrue(this.controller.getStoredPrefs(Controller.STORED_PW).length() > 0);
	}
}
