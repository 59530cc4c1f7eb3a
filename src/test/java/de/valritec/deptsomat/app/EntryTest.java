/*
 * Tests the entry editor and the overview's settle-up and contact actions end to end under
 * Robolectric. Users, groups and debts are first set up directly on the shared service through the
 * base class helpers, and only then does the app log in. Each test drives the real activities by
 * clicks, menu items and long-press context bars. Network answers are awaited by idling the main
 * looper before row texts are asserted. Because the service is shared across tests, every test
 * creates fresh users whose usernames carry a counter.
 */
package de.valritec.deptsomat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class EntryTest extends AppTestBase {

	/**
	 * Joins a row's title and description as "title / description", so one assertion or wait
	 * condition checks both. The row is built twice through the adapter, each time with no
	 * recycled view.
	 */
	private static String sum(ListView list, int position) {
		return text(row(list, position), R.id.text1) + " / " + text(row(list, position), R.id.description);
	}

	/**
	 * Confirms the newest alert dialog with its positive button. Callers use it right after an
	 * action that asks before acting.
	 */
	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aNewEntryIsBuiltSavedAndUndoneFromTheOverview() throws Exception {
		String anna = newUser("Anna");
		// Names after the group's, so that the group sorts first among those to choose.
		group(anna, newUser("Hugo"), newUser("Ida"), newUser("Jan"));
		// startLoggedIn waits until the model is logged in and no progress shows, so the group and
		// its three members are loaded before the create button is pressed.
		ActivityMain main = startLoggedIn(anna).get();
		main.findViewById(R.id.mainButtonCreateEntry).performClick();
		// The overview starts the editor for a result. The request is kept so that its intent can
		// be handed back through receiveResult at the end of the test.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ActivityGroupfinman entry = start(ActivityGroupfinman.class, request.intent);

		assertEquals("Anna Muster", ((User) ((Spinner) entry.findViewById(R.id.groupfinman1_payer)).getSelectedItem()).getName());
		((EditText) entry.findViewById(R.id.groupfinman1_amount)).setText("30");
		((EditText) entry.findViewById(R.id.groupfinman1_reason)).setText("Essen");
		// action_next leaves the first page (payer, amount, reason) for the recipient page checked
		// just below.
		shadowOf(entry).clickMenuItem(R.id.action_next);
		assertEquals(View.VISIBLE, entry.findViewById(R.id.groupfinman2).getVisibility());

		entry.onCallAddRecipient(null);
		ActivityRecipientChooser chooser = start(ActivityRecipientChooser.class, shadowOf(entry).getNextStartedActivity());
		ListView users = (ListView) chooser.findViewById(R.id.add_recipient);
		// The chooser offers three rows. Clicking the first adds that person to the editor's
		// recipient list at once, so the count is already 1 while the chooser is still open.
		assertEquals(3, users.getCount());
		shadowOf(users).performItemClick(0);
		ListView chosen = (ListView) entry.findViewById(R.id.groupfinman2_receiver);
		assertEquals(1, chosen.getCount());
		View undo = chooser.findViewById(R.id.undobar);
		assertEquals("Hugo Muster hinzugefügt", text(undo, R.id.undobar_message));
		// The undo bar takes the added recipient out again (count back to 0). The row is then
		// clicked once more, so one recipient stays when action_done closes the chooser.
		undo.performClick();
		assertEquals(0, chosen.getCount());
		shadowOf(users).performItemClick(0);
		shadowOf(chooser).clickMenuItem(R.id.action_done);
		assertTrue(chooser.isFinishing());

		AutoCompleteTextView byName = (AutoCompleteTextView) entry.findViewById(R.id.groupfinman2_input_receiver);
		// The autocomplete filters as text is typed: "x" matches nothing, while "Ida" matches one
		// entry. Picking position 0 adds it, raising the count to 2, and "Gru" then adds the
		// group, raising it to 3.
		byName.setText("x");
		assertEquals(0, byName.getAdapter().getCount());
		// Ida stands after the group in the full list.
		byName.setText("Ida");
		assertEquals(1, byName.getAdapter().getCount());
		byName.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals(2, chosen.getCount());
		byName.setText("Gru");
		byName.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals(3, chosen.getCount());
		// A recipient made payer leaves the recipients.
		entry.onBackPressed();
		Spinner payer = (Spinner) entry.findViewById(R.id.groupfinman1_payer);
		// Payer index 1 is a person already among the recipients. Idling the looper lets the
		// spinner's selection callback run, which drops that person (3 to 2). After going back to
		// index 0, re-adding "Hugo" restores 3, which shows index 1 was that person.
		payer.setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, chosen.getCount());
		payer.setSelection(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(entry).clickMenuItem(R.id.action_next);
		byName.setText("Hugo");
		byName.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals(3, chosen.getCount());

		// Checking row 0 opens the list's multi-choice action mode, reached by reflection through
		// mChoiceActionMode. Delete removes "Hugo Muster" and the undo bar puts him back.
		chosen.setItemChecked(0, true);
		((ActionMode) field(chosen, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.action_delete, 0);
		assertEquals(2, chosen.getCount());
		undo = entry.findViewById(R.id.undobar);
		assertEquals("Hugo Muster entfernt", text(undo, R.id.undobar_message));
		undo.performClick();
		assertEquals(3, chosen.getCount());

		shadowOf(entry).clickMenuItem(R.id.action_save_entry);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// 30.00 € at 7.50 € per recipient is 30 / 7.50 = 4 shares.
		assertEquals("30.00 € (7.50 € pro Empfänger)", text(confirm.getWindow().getDecorView(), R.id.amount));
		confirm.findViewById(R.id.button_update_depts).performClick();
		// Saving is a network request, so the test waits for the editor to finish before reading
		// its result code.
		waitFor(entry::isFinishing);
		assertEquals(ActivityGroupfinman.RESULT_SUCCESS, shadowOf(entry).getResultCode());

		ListView list = (ListView) main.findViewById(R.id.overview_list_get_from);
		assertEquals(3, list.getCount());
		assertEquals("Hugo Muster: 7.50 € / bekommst du", sum(list, 0));
		// Passing the saved result back makes the overview show its undo bar. Clicking it undoes
		// the entry on the service, and the list empties once that answer arrives.
		shadowOf(main).receiveResult(request.intent, ActivityGroupfinman.RESULT_SUCCESS, null);
		View undoEntry = main.findViewById(R.id.main_undobar);
		assertEquals(View.VISIBLE, undoEntry.getVisibility());
		undoEntry.performClick();
		waitFor(() -> list.getCount() == 0);
	}

	@Test
	public void withoutAGroupTheOverviewOffersTheGroups() {
		ActivityMain main = startLoggedIn(newUser("Anna")).get();
		main.findViewById(R.id.mainButtonCreateEntry).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ActivityGroupfinman entry = start(ActivityGroupfinman.class, request.intent);
		// With no group, the editor finishes during setup with RESULT_NO_VALID_USERS_ERROR. A
		// chooser started without an intent also finishes at once.
		assertEquals(ActivityGroupfinman.RESULT_NO_VALID_USERS_ERROR, shadowOf(entry).getResultCode());
		assertTrue(start(ActivityRecipientChooser.class, null).isFinishing());
		// The error result makes the overview ask a question. Answering yes and idling the looper
		// starts ActivityUser.
		shadowOf(main).receiveResult(request.intent, shadowOf(entry).getResultCode(), null);
		yes();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(ActivityUser.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settlingUpPaysBackOrWaitsForTheOtherSide() throws Exception {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		String carl = newUser("Carl");
		group(anna, bert, carl);
		// The logged-in user lends 12.50 and owes 20.00, so the debt row sorts to position 0 and
		// the claim row to position 1.
		entry(anna, "12.50", "Kino", bert);
		entry(carl, "20.00", "Pizza", anna);
		ActivityMain main = startLoggedIn(anna).get();
		ListView list = (ListView) main.findViewById(R.id.overview_list_get_from);

		// Paying back the 12.50 claim settles it at once and leaves one row. Paying back the debt
		// instead waits for the other side, and aborting returns it to "schuldest du".
		pickAction(main, list, 1, R.id.action_payback);
		yes();
		waitFor(() -> list.getCount() == 1);

		pickAction(main, list, 0, R.id.action_payback);
		yes();
		waitFor(() -> sum(list, 0).equals("Carl Muster: 20.00 € / Ausgleich wartet auf Bestätigung"));
		pickAction(main, list, 0, R.id.action_abort_payback);
		yes();
		waitFor(() -> sum(list, 0).equals("Carl Muster: 20.00 € / schuldest du"));

		entry(anna, "8.00", "Taxi", bert);
		main.kickOffRefresh();
		waitFor(() -> list.getCount() == 2);
		// The second sum belongs to the second member. That member starts a settlement of those
		// IDs on the service, which the overview then shows as "Ausgleich zu bestätigen".
		String ids = this.controller.getModel().getSortedDeptsEntriesSum().get(1).getIDs();
		as(bert, "DELETE_DEPTS-INIT", "ids", ids, "username_involved", anna);
		main.kickOffRefresh();
		waitFor(() -> sum(list, 0).equals("Bert Muster: 8.00 € / Ausgleich zu bestätigen"));
		// Unconfirming puts the row back as "bekommst du" at position 1. A second settlement start
		// followed by confirming removes it, leaving one row.
		pickAction(main, list, 0, R.id.action_unconfirm_payback);
		yes();
		waitFor(() -> sum(list, 1).equals("Bert Muster: 8.00 € / bekommst du"));
		as(bert, "DELETE_DEPTS-INIT", "ids", ids, "username_involved", anna);
		main.kickOffRefresh();
		waitFor(() -> sum(list, 0).startsWith("Bert"));
		pickAction(main, list, 0, R.id.action_confirm_payback);
		yes();
		waitFor(() -> list.getCount() == 1);
	}

	@Test
	public void contactShowsNameMailAndMobile() throws Exception {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		group(anna, bert);
		entry(anna, "1.00", "Keks", bert);
		ActivityMain main = startLoggedIn(anna).get();
		// The contact action shows the member's name as the title, and the email and the mobile
		// number set by newUser as the message.
		pickAction(main, (ListView) main.findViewById(R.id.overview_list_get_from), 0, R.id.action_contact);
		AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bert Muster", shadowOf(contact).getTitle().toString());
		assertEquals("Email: " + bert + "\nMobil: 0170 123", shadowOf(contact).getMessage().toString());
	}
}
