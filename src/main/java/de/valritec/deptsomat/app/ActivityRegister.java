/*
 * Registration screen: the register menu action reads seven form fields and passes them, with the
 * installed version code, to the model's register call. Input the model rejects comes back at once
 * as a DeptsomatException, which is turned into an error on the matching field. A server reply
 * comes later through the callback. On success the callback stores the username and the digested
 * password and opens the main screen for login. On failure it empties both password fields and
 * shows the error. Progress display, messages, the controller and the menu field all come from
 * ActivityABS.
 */
package de.valritec.deptsomat.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.application.Model;

import java.util.HashMap;

public class ActivityRegister extends ActivityABS {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);
		this.mainView = findViewById(R.id.register_form);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.register, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Only the register action is handled here; every other item falls through to the base
		// class.
		case R.id.action_register:
			onRegister();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void onRegister() {
		// The fields are final so the anonymous callback can still reach them when the reply
		// arrives, long after this method has returned.
		final EditText eTRegUsername = (EditText) findViewById(R.id.register_username);
		final EditText eTRegUsernameConfirm = (EditText) findViewById(R.id.register_username_confirm);
		final EditText eTRegFirstName = (EditText) findViewById(R.id.register_first_name);
		final EditText eTRegName = (EditText) findViewById(R.id.register_name);
		final EditText eTRegMobileNumber = (EditText) findViewById(R.id.register_mobile_number);
		final EditText eTRegPassword = (EditText) findViewById(R.id.register_password);
		final EditText eTRegPasswordConfirm = (EditText) findViewById(R.id.register_password_confirm);


		EditText focusView = null;

		// Old errors are cleared first, so after this attempt only the field named by the new
		// exception carries an error.
		eTRegUsername.setError(null);
		eTRegUsernameConfirm.setError(null);
		eTRegPassword.setError(null);
		eTRegPasswordConfirm.setError(null);
		eTRegFirstName.setError(null);
		eTRegName.setError(null);
		eTRegMobileNumber.setError(null);

		try {
			// Validation errors are thrown from this call before any callback exists; only input
			// that passes reaches the network and later the callback below.
			controller.getModel().register(
					eTRegUsername.getText().toString(), 
					eTRegUsernameConfirm.getText().toString(), 
					eTRegPassword.getText().toString(), 
					eTRegPasswordConfirm.getText().toString(), 
					eTRegFirstName.getText().toString(), 
					eTRegName.getText().toString(), 
					eTRegMobileNumber.getText().toString(), 
					controller.getCurrentVersionCode(), new INetworkCallback() {
						@Override
						public void onTaskReceived(Message msg) {
							if(msg.isSuccess()) {
								showProgress(false);
								showMessage(msg);

								// Username and password are read from the fields again at reply
								// time, not at the moment the request was sent.
								handleStartMainAct(eTRegUsername.getText().toString(), eTRegPassword.getText().toString());
							} else {
								// Every server-side failure empties both password fields, so the
								// user must type the password again before retrying.
								eTRegPassword.setText(null);
								eTRegPasswordConfirm.setText(null);

								// errorUsernameAlreadyExisting is shown on the username field
								// instead of as a general message.
								if(msg.getMessageNr() == Message.errorUsernameAlreadyExisting) {
									eTRegUsername.setError(msg.getMessage());
									eTRegUsername.requestFocus();								
								} else {
									showMessage(msg);
								}
								showProgress(false);
							}
						}
					}
					);
			// Reached only when register did not throw; the callback turns the progress display
			// off again on both success and failure.
			showProgress(R.string.progress_registering);
		} catch (DeptsomatException e) {
			// Each validation message number selects the field that gets the error and the focus.
			// Numbers not listed leave focusView null and are shown as a general message instead.
			switch (e.getDeptsomatMessage().getMessageNr()) {
			case Message.errorUsernameInvalid:
			case Message.errorUsernameProvide:
				focusView = eTRegUsername;
				break;
			case Message.errorUsernameNotConfirmed:
				focusView = eTRegUsernameConfirm;
				break;
			case Message.errorPasswordInvalid:
			case Message.errorPasswordProvide:
			case Message.errorPasswordTooShort:
				// For these password errors both password fields are emptied, while
				// errorPasswordNotConfirmed empties only the confirmation.
				eTRegPassword.setText(null);
				eTRegPasswordConfirm.setText(null);
				focusView = eTRegPassword;
				break;
			case Message.errorPasswordNotConfirmed:
				eTRegPasswordConfirm.setText(null);
				focusView = eTRegPasswordConfirm;
				break;
			case Message.errorFirstNameProvide:
				focusView = eTRegFirstName;
				break;
			case Message.errorNameProvide:
				focusView = eTRegName;
				break;
			case Message.errorMobileProvide:
				focusView = eTRegMobileNumber;
				break;
			default:
				showMessage(e.getDeptsomatMessage());
				break;
			}

			// Null only in the default case, whose message was already shown above.
			if(focusView != null) {
				focusView.setError(e.getDeptsomatMessage().getMessage());
				focusView.requestFocus();
			}
		}
	}

	/**
	 * Stores the credentials that Controller.login reads for automatic login, then opens
	 * ActivityMain with ACTION=LOGIN. Calling finish removes this screen, so Back does not return
	 * to the registration form.
	 */
	private void handleStartMainAct(String username, String pw) {
		// Store initial username and password
		HashMap<String, String> dataToStore = new HashMap<>();
		dataToStore.put(Controller.STORED_USERNAME, username);
		// Only the digest of the password is kept, and login sends that stored value unchanged to
		// the model.
		dataToStore.put(Controller.STORED_PW, Model.digest(pw));
		controller.setStoredPrefs(dataToStore);

		// Start Main
		Intent intent = new Intent(this, ActivityMain.class);
		intent.putExtra("ACTION", "LOGIN");
		startActivity(intent);
		finish();	
	}
}
