/*
 * Tests the register and login screens under Robolectric against the shared service. It checks
 * that field errors appear one at a time, that the login is stored in prefs, and the flows for a
 * not yet activated account and a forgotten password. A login goes through the login screen, which
 * finishes and starts the overview. The overview then performs the network login. A failed login
 * ends the overview, and the login screen it starts next is built from that intent, which carries
 * the error shown on the fields.
 */
package de.valritec.deptsomat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.Model;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	/**
	 * Sets a field's text and returns the view, so a caller can later read its error. The overload
	 * below does the same for dialog fields.
	 */
	private static EditText text(android.app.Activity activity, int id, String value) {
		EditText view = (EditText) activity.findViewById(id);
		view.setText(value);
		return view;
	}

	private static EditText text(Dialog dialog, int id, String value) {
		EditText view = (EditText) dialog.findViewById(id);
		view.setText(value);
		return view;
	}

	/** Logs in through the login screen; returns the overview it starts. */
	private static ActivityMain login(String username, String pw) {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		text(login, R.id.userName, username);
		// The IME done action submits the form like the login button. The screen finishes right
		// away, before any network answer.
		text(login, R.id.password, pw).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(login.isFinishing());
		return startMain(shadowOf(login).getNextStartedActivity()).get();
	}

	/** Logs in and returns the login screen that the failed login leads back to. */
	private static ActivityLogin failedLogin(String username, String pw) {
		// The overview only finishes once the service has refused the login, so the test waits for
		// that before rebuilding the login screen from the intent it started.
		ActivityMain main = login(username, pw);
		waitFor(main::isFinishing);
		return Robolectric.buildActivity(ActivityLogin.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void registerChecksTheFieldsThenStoresTheLoginAndLogsIn() {
		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		// nanoTime keeps the address unused on the shared service across tests and runs.
		String username = "reg" + System.nanoTime() + "@example.org";
		EditText usernameView = text(register, R.id.register_username, "keine-adresse");
		// Each register click stops at the first invalid field. Here that is the malformed
		// address, then "kurz" (4 characters, under the 8 required), then the empty mobile number.
		shadowOf(register).clickMenuItem(R.id.action_register);
		assertEquals("Ungültige Email-Adresse!", usernameView.getError().toString());

		usernameView.setText(username);
		text(register, R.id.register_username_confirm, username);
		EditText pwView = text(register, R.id.register_password, "kurz");
		shadowOf(register).clickMenuItem(R.id.action_register);
		assertEquals("Passwort zu kurz! (mind. 8 Zeichen)", pwView.getError().toString());

		pwView.setText(PW);
		text(register, R.id.register_password_confirm, PW);
		text(register, R.id.register_first_name, "Emil");
		text(register, R.id.register_name, "Muster");
		EditText mobileView = text(register, R.id.register_mobile_number, "");
		shadowOf(register).clickMenuItem(R.id.action_register);
		assertEquals("Bitte Mobil-Nummer angeben!", mobileView.getError().toString());

		mobileView.setText("0170 1");
		shadowOf(register).clickMenuItem(R.id.action_register);
		// A successful register stores the username and the password digest, then starts the
		// overview with ACTION "LOGIN". That overview logs in with the stored data.
		waitFor(register::isFinishing);
		assertEquals(username, this.controller.getStoredPrefs(Controller.STORED_USERNAME));
		assertEquals(Model.digest(PW), this.controller.getStoredPrefs(Controller.STORED_PW));
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals("LOGIN", next.getStringExtra("ACTION"));
		startMain(next);
		waitFor(() -> this.controller.getModel().isLoggedIn());
		assertEquals("Emil Muster", this.controller.getModel().getUserLogged().getName());
	}

	@Test
	public void registeringATakenUsernameShowsTheErrorOnTheField() {
		String username = newUser("Fritz");
		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		EditText usernameView = text(register, R.id.register_username, username);
		text(register, R.id.register_username_confirm, username);
		EditText pwView = text(register, R.id.register_password, PW);
		text(register, R.id.register_password_confirm, PW);
		text(register, R.id.register_first_name, "Fritz");
		text(register, R.id.register_name, "Muster");
		text(register, R.id.register_mobile_number, "0170 2");
		shadowOf(register).clickMenuItem(R.id.action_register);
		// The taken address is only reported by the service, so the error arrives later. After it
		// arrives the password field is cleared and the screen stays open.
		waitFor(() -> usernameView.getError() != null);
		assertEquals("Ein Konto mit dieser Email-Adresse existiert bereits!", usernameView.getError().toString());
		assertEquals("", pwView.getText().toString());
		assertFalse(register.isFinishing());
	}

	@Test
	public void loginAsksForEmptyFieldsFirst() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		EditText usernameView = text(login, R.id.userName, "");
		// onLogin checks the username before the password, and starts nothing while either is
		// empty.
		login.onLogin(null);
		assertEquals("Dieses Feld ist erforderlich", usernameView.getError().toString());
		usernameView.setText("x@example.org");
		login.onLogin(null);
		assertEquals("Dieses Feld ist erforderlich", ((EditText) login.findViewById(R.id.password)).getError().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordGoesOnThePasswordAndTheForgotButtonBlinks() {
		// A wrong password puts the error on the password field and shows the forgot button.
		ActivityLogin login = failedLogin(newUser("Bert"), "falsch12345");
		assertEquals("Falsches Passwort!", ((EditText) login.findViewById(R.id.password)).getError().toString());
		View forgot = login.findViewById(R.id.forgot_pw_button);
		assertEquals(View.VISIBLE, forgot.getVisibility());
	}

	@Test
	public void unknownUserGoesOnTheUsername() {
		ActivityLogin login = failedLogin("niemand" + System.nanoTime() + "@example.org", PW);
		assertEquals("Unbekannte Email-Adresse!", ((EditText) login.findViewById(R.id.userName)).getError().toString());
	}

	@Test
	public void notActivatedAccountOffersToResendTheConfirmation() {
		String username = newUser("Carl");
		// The test deactivates the account directly in the service's account map. Confirming the
		// resend dialog leads to the "aktiviert" toast, and the account ends up active.
		service.accounts.get(username).active = false;
		failedLogin(username, PW);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shadowOf(dialog).getMessage().toString(),
				"Dein Konto ist noch nicht aktiviert. Soll die Bestätigungs-Email erneut gesendet werden?");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Dein Konto ist aktiviert.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(service.accounts.get(username).active);
	}

	@Test
	public void forgotPasswordResetsItAndTheNextLoginAsksForANewOne() {
		String username = newUser("Dora");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		text(login, R.id.userName, username);
		login.onForgotPw(null);
		// The new password appears only on System.out, so output is captured while the request
		// runs. The finally block restores the console even if the wait fails.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> ("Ein neues Passwort wurde an " + username + " gesendet.").equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setOut(console);
		}
		// Pulls the password following "FORGOT_PW <username>: ". The username is quoted so its
		// dots match only themselves.
		Matcher newPw = Pattern.compile("FORGOT_PW " + Pattern.quote(username) + ": (\\S+)").matcher(printed.toString());
		assertTrue(newPw.find());

		login(username, newPw.group(1));
		waitFor(() -> this.controller.getModel().isLoggedIn());
		// Logging in with the reset password makes the app ask for a new one. Saving it stores its
		// digest and clears the update-required flag.
		Dialog changePw = ShadowDialog.getLatestDialog();
		text(changePw, R.id.change_user_data_1, "neuesPasswort");
		text(changePw, R.id.change_user_data_2, "neuesPasswort");
		changePw.findViewById(R.id.button_change_user_data_save).performClick();
		waitFor(() -> "Dein Passwort wurde geändert.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Model.digest("neuesPasswort"), this.controller.getStoredPrefs(Controller.STORED_PW));
		assertFalse(this.controller.getModel().getUserLogged().getUpdatePwRequired());
	}
}
