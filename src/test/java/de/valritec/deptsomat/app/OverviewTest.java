/*
 * Tests the overview screen: the total and its colour, one row per person and state, the new
 * marks, and the details it opens. It also covers refresh, logout versus close, and cancelling a
 * running request with back. Each test sets up debts on the shared service and then logs in
 * through startLoggedIn. Answers that take a network round trip are awaited with waitFor before
 * asserting.
 */
package de.valritec.deptsomat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import de.valritec.deptsomat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class OverviewTest extends AppTestBase {

	@Test
	public void theOverviewShowsTheTotalAndOneRowPerPersonAndState() {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		String carl = newUser("Carl");
		group(anna, bert, carl);
		entry(anna, "12.50", "Kino", bert);
		entry(carl, "20.00", "Pizza", anna);
		ActivityMain main = startLoggedIn(anna).get();

		TextView total = (TextView) main.findViewById(R.id.overview_get);
		// The total is 12.50 lent minus 20.00 owed, so -7.50, shown in red with a leading space.
		assertEquals(" -7.50 €", total.getText().toString());
		assertEquals(Color.RED, total.getCurrentTextColor());
		assertEquals(View.GONE, main.findViewById(R.id.overview_empty).getVisibility());
		ListView list = (ListView) main.findViewById(R.id.overview_list_get_from);
		// The debt row comes first. Its new mark shows for the entry the other member inserted and
		// stays hidden for the row of the entry the user made.
		assertEquals(2, list.getCount());
		View owe = row(list, 0);
		assertEquals("Carl Muster: 20.00 €", text(owe, R.id.text1));
		assertEquals("schuldest du", text(owe, R.id.description));
		assertEquals(View.VISIBLE, owe.findViewById(R.id.is_new).getVisibility());
		View get = row(list, 1);
		assertEquals("Bert Muster: 12.50 €", text(get, R.id.text1));
		assertEquals(View.INVISIBLE, get.findViewById(R.id.is_new).getVisibility());
	}

	@Test
	public void withoutEntriesTheEmptyTextShows() {
		ActivityMain main = startLoggedIn(newUser("Anna")).get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.overview_empty).getVisibility());
		TextView total = (TextView) main.findViewById(R.id.overview_get);
		// With no entries the empty text shows, and the total is 0.00 in black.
		assertEquals(" 0.00 €", total.getText().toString());
		assertEquals(Color.BLACK, total.getCurrentTextColor());
	}

	@Test
	public void detailsListEntriesAndClearTheirNewMarksWhenLeft() {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		String carl = newUser("Carl");
		group(anna, bert, carl);
		entry(bert, "3.00", "Kaffee", anna);
		entry(carl, "4.00", "Tee", anna);
		entry(anna, "5.00", "Kuchen", carl);
		ActivityMain main = startLoggedIn(anna).get();
		ListView list = (ListView) main.findViewById(R.id.overview_list_get_from);

		main.findViewById(R.id.overview_get).performClick();
		// The total opens details without a filter, listing all three entries.
		Intent all = shadowOf(main).getNextStartedActivity();
		ListView details = (ListView) Robolectric.buildActivity(ActivityDetails.class, all).setup().get().findViewById(R.id.list);
		assertEquals(3, details.getCount());

		// One row nets 3.00 owed and the other nets 5.00 lent minus 4.00 owed. Their order is not
		// assumed, so Carl's row is found by its text.
		int carlRow = text(row(list, 0), R.id.text1).startsWith("Carl") ? 0 : 1;
		shadowOf(list).performItemClick(carlRow);
		Intent filtered = shadowOf(main).getNextStartedActivity();
		// The row click passes the person's username as the details filter, leaving that person's
		// two entries.
		assertEquals(carl, filtered.getStringExtra("username_details_filter"));
		ActivityController<ActivityDetails> carlDetails = Robolectric.buildActivity(ActivityDetails.class, filtered).setup();
		details = (ListView) carlDetails.get().findViewById(R.id.list);
		assertEquals(2, details.getCount());
		for (int i = 0; i < 2; i++) {
			View entry = row(details, i);
			boolean lent = text(entry, R.id.details_purpose).equals("Kuchen");
			assertEquals(lent ? "Schuldner: Carl Muster => 5.00€" : "Gläubiger: Carl Muster => 4.00€",
					text(entry, R.id.details_donor_recipient_amount));
			// The entry the user lent ("Kuchen") reads as Schuldner and is not new. The borrowed
			// one reads as Gläubiger and is new.
			assertEquals(lent ? View.INVISIBLE : View.VISIBLE, entry.findViewById(R.id.details_is_new).getVisibility());
		}

		// Destroying the filtered details clears the new marks of that person's entries. After the
		// round trip only that row loses its mark, and the other row keeps its own.
		carlDetails.pause().stop().destroy();
		waitFor(() -> row(list, carlRow).findViewById(R.id.is_new).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, row(list, 1 - carlRow).findViewById(R.id.is_new).getVisibility());
	}

	@Test
	public void refreshBringsWhatChangedAndKeepsTheDataWhenNothingDid() {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		group(anna, bert);
		entry(bert, "3.00", "Kaffee", anna);
		ActivityMain main = startLoggedIn(anna).get();
		ListView list = (ListView) main.findViewById(R.id.overview_list_get_from);
		Object before = list.getAdapter().getItem(0);

		shadowOf(main).clickMenuItem(R.id.action_refresh);
		assertTrue(main.isShowingProgress());
		waitFor(() -> !main.isShowingProgress());
		// When nothing changed, refresh keeps the same item object in the adapter.
		assertSame(before, list.getAdapter().getItem(0));

		entry(anna, "1.00", "Keks", bert);
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		waitFor(() -> !main.isShowingProgress());
		// A new 1.00 loan against the 3.00 debt brings a new item and a net of 3.00 - 1.00 = 2.00.
		assertNotSame(before, list.getAdapter().getItem(0));
		assertEquals("Bert Muster: 2.00 €", text(row(list, 0), R.id.text1));
	}

	@Test
	public void logoutForgetsThePasswordAndTheTokenAndCloseKeepsThem() throws Exception {
		String anna = newUser("Anna");
		ActivityMain main = startLoggedIn(anna).get();
		// Back plus confirm closes the overview and logs out the model, but the stored username
		// and password stay.
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);
		waitFor(() -> !this.controller.getModel().isLoggedIn());
		assertEquals(anna, this.controller.getStoredPrefs(Controller.STORED_USERNAME));
		assertFalse(this.controller.getStoredPrefs(Controller.STORED_PW).isEmpty());

		ActivityMain again = startLoggedIn(anna).get();
		// The second login waits for the messaging registration ID. The logout action then clears
		// the stored password and opens the login screen. The token fetched afterwards differs
		// from the saved one.
		waitFor(() -> !this.controller.getModel().getUserLogged().getGcmRegId().isEmpty());
		String token = this.controller.getModel().getUserLogged().getGcmRegId();
		shadowOf(again).clickMenuItem(R.id.action_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(again::isFinishing);
		assertEquals(ActivityLogin.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", this.controller.getStoredPrefs(Controller.STORED_PW));
		assertNotEquals(token, InstanceID.getInstance(this.controller).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null));
		assertFalse(this.controller.getModel().isLoggedIn());
	}

	@Test
	public void backWhileARequestRunsCancelsIt() {
		ActivityMain main = startLoggedIn(newUser("Anna")).get();
		// Back while the refresh shows progress cancels the request rather than leaving. Progress
		// goes away, the overview stays open, and the login is kept.
		synchronized (service) {
			shadowOf(main).clickMenuItem(R.id.action_refresh);
			assertTrue(main.isShowingProgress());
			main.onBackPressed();
		}
		assertFalse(main.isShowingProgress());
		assertFalse(main.isFinishing());
		assertTrue(this.controller.getModel().isLoggedIn());
	}
}
