package de.valritec.deptsomat.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.valritec.deptsomat.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTestBase {

	private static View page(ActivityUser user, int position) {
		return ((ViewPagerAdapter) ((ViewPager) user.findViewById(R.id.viewpager)).getAdapter()).getItem(position).getView();
	}

	private static String name(ListView list, int position) {
		return text(row(list, position), R.id.text1);
	}

	/** Fills the dialog's fields, saves, and returns the error of the field that got one. */
	private static String save(Dialog dialog, int saveId, String... fieldsAndValues) {
		EditText errorView = null;
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			EditText field = (EditText) dialog.findViewById(Integer.parseInt(fieldsAndValues[i]));
			field.setText(fieldsAndValues[i + 1]);
			field.setError(null);
		}
		dialog.findViewById(saveId).performClick();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			EditText field = (EditText) dialog.findViewById(Integer.parseInt(fieldsAndValues[i]));
			errorView = errorView == null && field.getError() != null ? field : errorView;
		}
		return errorView == null ? null : errorView.getError().toString();
	}

	private static final String FIELD_1 = String.valueOf(R.id.change_user_data_1);
	private static final String FIELD_2 = String.valueOf(R.id.change_user_data_2);

	@Test
	public void theProfileIsEditedFieldByFieldAndThePasswordChanged() {
		String anna = newUser("Anna");
		startLoggedIn(anna);
		ActivityUser user = start(ActivityUser.class, null);
		ListView profile = (ListView) page(user, 0).findViewById(R.id.list);
		assertEquals(anna, name(profile, 0));
		assertEquals("Anna Muster", name(profile, 1));
		assertEquals("0170 123", name(profile, 2));

		shadowOf(profile).performItemClick(0);
		assertEquals("Email-Adresse falsch bestätigt!", save(ShadowDialog.getLatestDialog(), R.id.button_change_user_data_save,
				FIELD_1, "anna.neu" + anna, FIELD_2, anna));

		shadowOf(profile).performItemClick(1);
		Dialog name = ShadowDialog.getLatestDialog();
		assertEquals("Dieses Feld ist erforderlich", save(name, R.id.button_change_user_data_save, FIELD_1, "Annika", FIELD_2, ""));
		assertEquals(null, save(name, R.id.button_change_user_data_save, FIELD_1, "Annika", FIELD_2, "Schmidt"));
		waitFor(() -> "Deine Daten wurden geändert.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Annika Schmidt", name(profile, 1));

		shadowOf(profile).performItemClick(2);
		assertEquals(null, save(ShadowDialog.getLatestDialog(), R.id.button_change_user_data_save, FIELD_1, "0171 9"));
		waitFor(() -> "0171 9".equals(name(profile, 2)));

		page(user, 0).findViewById(R.id.button).performClick();
		Dialog pw = ShadowDialog.getLatestDialog();
		assertEquals("Passwort zu kurz! (mind. 8 Zeichen)", save(pw, R.id.button_change_user_data_save, FIELD_1, "kurz", FIELD_2, "kurz"));
		assertEquals("Passwort falsch bestätigt!", save(pw, R.id.button_change_user_data_save, FIELD_1, "langesPasswort", FIELD_2, "anderes"));
		assertEquals(null, save(pw, R.id.button_change_user_data_save, FIELD_1, "langesPasswort", FIELD_2, "langesPasswort"));
		waitFor(() -> "Dein Passwort wurde geändert.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void groupsAreCreatedEditedViewedLeftAndDeleted() throws Exception {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		String carl = newUser("Carl");
		String bertsGroup = group(bert, anna);
		startLoggedIn(anna);
		ActivityUser user = start(ActivityUser.class, null);
		ListView groups = (ListView) page(user, 1).findViewById(R.id.list);
		assertEquals(1, groups.getCount());

		page(user, 1).findViewById(R.id.button).performClick();
		String wg = "WG " + System.nanoTime();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_create_group)).setText(wg);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_create_group).performClick();
		waitFor(() -> groups.getCount() == 2);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals(wg, text(edit.getWindow().getDecorView(), R.id.tvGroupName));
		EditText add = (EditText) edit.findViewById(R.id.user_info_change_group_user);
		add.setText(anna);
		edit.findViewById(R.id.button_add_user).performClick();
		assertEquals("Bereits in der Gruppe!", add.getError().toString());
		add.setText("niemand@example.org");
		edit.findViewById(R.id.button_add_user).performClick();
		waitFor(() -> add.getError() != null && add.isEnabled());
		assertEquals("Unbekannte Email-Adresse!", add.getError().toString());
		add.setText(carl);
		edit.findViewById(R.id.button_add_user).performClick();
		ListView members = (ListView) edit.findViewById(R.id.user_info_change_group);
		waitFor(() -> members.getCount() == 1);
		assertEquals(View.VISIBLE, members.getAdapter().getView(0, null, members).findViewById(R.id.text2).getVisibility());
		edit.findViewById(R.id.user_info_change_group_save).performClick();
		waitFor(() -> this.controller.getModel().getGroup(wg).getUserToConfirm().size() == 1);

		int wgRow = name(groups, 0).equals(wg) ? 0 : 1;
		shadowOf(groups).performItemClick(wgRow);
		Dialog again = ShadowDialog.getLatestDialog();
		ListView againMembers = (ListView) again.findViewById(R.id.user_info_change_group);
		againMembers.setItemChecked(0, true);
		((ActionMode) field(againMembers, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.action_delete, 0);
		again.findViewById(R.id.user_info_change_group_save).performClick();
		waitFor(() -> this.controller.getModel().getGroup(wg).getSortedUserAllExAdmin().isEmpty());

		// A user found after his edit dialog was closed joins none of another group's dialog.
		shadowOf(groups).performItemClick(wgRow);
		Dialog closed = ShadowDialog.getLatestDialog();
		((EditText) closed.findViewById(R.id.user_info_change_group_user)).setText(carl);
		closed.findViewById(R.id.button_add_user).performClick();
		closed.dismiss();
		shadowOf(groups).performItemClick(1 - wgRow);
		Dialog view = ShadowDialog.getLatestDialog();
		waitFor(() -> closed.findViewById(R.id.user_info_change_group_user).isEnabled());
		assertEquals(1, ((ListView) view.findViewById(R.id.user_info_display_group)).getCount());
		assertEquals("Admin: Bert Muster", text(view.getWindow().getDecorView(), R.id.user_info_display_group_admin));
		view.findViewById(R.id.user_info_display_group_leave).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> groups.getCount() == 1);
		assertEquals(null, this.controller.getModel().getGroup(bertsGroup));

		pickAction(user, groups, 0, R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> groups.getCount() == 0);
	}

	@Test
	public void anInvitedUserAcceptsOrDeclinesWhenAScreenResumes() {
		String anna = newUser("Anna");
		String bert = newUser("Bert");
		String accepted = group(bert);
		String declined = group(bert);
		as(bert, "EDIT_GROUP", "schuldomat_group", accepted, "usernames_add", "[\"" + anna + "\"]", "usernames_delete", "[]", "user_left", "0");
		startLoggedIn(anna);
		ActivityController<ActivityUser> user = Robolectric.buildActivity(ActivityUser.class).setup();
		assertEquals("Bert Muster lädt dich in die Gruppe " + accepted + " ein. Willst du beitreten?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> this.controller.getModel().getGroup(accepted).isInUserValid(this.controller.getModel().getUserLogged()));

		as(bert, "EDIT_GROUP", "schuldomat_group", declined, "usernames_add", "[\"" + anna + "\"]", "usernames_delete", "[]", "user_left", "0");
		user.get().kickOffRefresh();
		waitFor(() -> this.controller.getModel().getGroup(declined) != null);
		user.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> this.controller.getModel().getGroup(declined) == null);
		assertEquals(1, this.controller.getModel().getSortedGroups().size());
	}
}
