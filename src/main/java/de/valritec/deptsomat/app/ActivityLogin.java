/*
 * Shows the login form, checks that username and password are not empty, saves the username and a
 * digest of the password to stored prefs, then starts ActivityMain with ACTION=LOGIN and finishes.
 * Errors from a login attempt come back as a Message in the "MSG" extra, through onCreate or
 * onNewIntent. handleIntent maps each message number to a field error, a blinking forgot-password
 * button, an account-activation dialog or a plain message. Forgot-password and register actions
 * are started from the same screen.
 */
package de.valritec.deptsomat.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.application.Model;

import java.util.HashMap;

public class ActivityLogin extends ActivityABS {
	
	private EditText usernameView, passwordView;
	private Button buttonForgotPw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		this.mainView = findViewById(R.id.login_form);
		this.buttonForgotPw = (Button)findViewById(R.id.forgot_pw_button);
		this.passwordView = (EditText)findViewById(R.id.password);		
		// Any editor action on the password field, such as the enter key, attempts a login and
		// consumes the event.
		this.passwordView.setOnEditorActionListener( new TextView.OnEditorActionListener() {		
		public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
			attemptLogin();
			return true;
		}});
		this.usernameView = (EditText)findViewById(R.id.userName); 
		
		// Must run after usernameView is assigned above, since handleIntent writes the stored
		// username into it.
		handleIntent( getIntent().getExtras() );
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Covers the case where this activity is reused and receives a new error message.
		handleIntent( intent.getExtras() );
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		
		this.menu = menu;			
		return true;
	}
		
	private void attemptLogin() {				
		// Clears the forgot-password button and field errors left by a previous attempt.
		this.buttonForgotPw.setVisibility(View.GONE);
		this.passwordView.setError(null);
		this.usernameView.setError(null);
		
		View errorView = null;				
		
		String username = usernameView.getText().toString();		
		String pw = passwordView.getText().toString();
		
		// Username is checked first, so with both fields empty only the username is flagged.
		if( TextUtils.isEmpty(username) ) {
			usernameView.setError(getString(R.string.error_field_required));
			errorView = usernameView;
		}
		else if( TextUtils.isEmpty(pw) ) {
			passwordView.setError(getString(R.string.error_field_required));
			errorView = passwordView;
		}		
		
		if( errorView != null ) {			
			errorView.requestFocus();
		} else {
			handleStartMainAct(username, pw);
		}
	}
	
	private void handleIntent( Bundle extras ){
		Message msg = null;
		if(extras != null){
			msg = (Message)extras.get("MSG");
		}
		// Prefills the stored username every time, whether or not a message arrived.
		this.usernameView.setText( controller.getStoredPrefs( Controller.STORED_USERNAME ) );
		
		if(msg != null){
			switch( msg.getMessageNr() ){
			
			case Message.errorPasswordIncorrect:				
				this.passwordView.setError( msg.getMessage() );
				this.passwordView.requestFocus();
				
				this.buttonForgotPw.setVisibility(View.VISIBLE);
				  				
				// Blinks the button: 500 ms per pass and 5 repeats in reverse mode give 6 passes,
				// about 3 seconds in total.
				final Animation animation = new AlphaAnimation(1.0F, 0.0F);
				animation.setDuration(500);
				animation.setInterpolator(new LinearInterpolator());
				animation.setRepeatCount(5);
				animation.setRepeatMode(Animation.REVERSE);
				this.buttonForgotPw.startAnimation(animation);
				
				break;
				
			// Both username errors are handled alike by falling through.
			case Message.errorUsernameIncorrect:
			case Message.errorUsernameProvide:						
				this.usernameView.setError( msg.getMessage() );
				this.usernameView.requestFocus();
				break;
			case Message.errorPasswordProvide:				
				this.passwordView.setError( msg.getMessage() );
				this.passwordView.requestFocus();
				break;
			case Message.errorAccountNotActivated:
				// Uses the stored username, which is the same value just written into the field.
				showAccountNotActivatedDialog( controller.getStoredPrefs( Controller.STORED_USERNAME ) );
				break;
			default :
				showMessage(msg);				
				break;				
			}
		}
	}
	
	private void handleStartMainAct( final String username, String pw ){
		HashMap<String, String> dataToStore = new HashMap<String, String>();
		dataToStore.put( Controller.STORED_USERNAME, username );					
		// Only the output of Model.digest is stored for the password; the typed text itself is not
		// put into prefs.
		dataToStore.put( Controller.STORED_PW, Model.digest(pw) );
		controller.setStoredPrefs( dataToStore );
		
		Intent intent = new Intent( ActivityLogin.this, ActivityMain.class );
		intent.putExtra("ACTION", "LOGIN");					
		startActivity( intent );
		// Finishing removes the login screen, so back from ActivityMain does not return here.
		finish();
	}
	
	private void showAccountNotActivatedDialog( final String username ){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( R.string.error_account_not_activated )
		.setTitle(R.string.action_activate_account)
        .setPositiveButton(R.string.action_send_email_anew, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	kickOffRedoRegisterConfirmation(username);
            }
        });
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}	
	
	private void kickOffRedoRegisterConfirmation( String username ){		
		// The result is only shown as a message; no progress indicator is used for this request.
		controller.getModel().redoRegisterConfirmation(username, new INetworkCallback() {			
			public void onTaskReceived(Message msg) {
				showMessage(msg);				
			}});			
	}

	public void onForgotPw( final View view ){
		usernameView.setError(null);
		passwordView.setError(null);
		this.buttonForgotPw.setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( R.string.question_forgot_pw )
		.setTitle(R.string.action_forgot_pw)
        .setPositiveButton(R.string.action_restore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	try {
					// Uses the username field's current text. A synchronous DeptsomatException
					// puts the error on that field and skips the progress. Otherwise progress
					// shows until the callback hides it, and the password field is cleared.
					controller.getModel().forgotPw( ActivityLogin.this.usernameView.getText().toString(), new INetworkCallback() {			
						public void onTaskReceived(Message msg) {
							showProgress(false);
							showMessage(msg);				
						}});
					
				} catch (DeptsomatException e) {
					ActivityLogin.this.usernameView.setError( e.getDeptsomatMessage().getMessage() );
					ActivityLogin.this.usernameView.requestFocus();
					return;
				}
				showProgress(R.string.progress_pw_resetting);
				ActivityLogin.this.passwordView.setText(null);
            }
        })
        .setNegativeButton(R.string.action_cancel, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void onLogin( View view ){
		attemptLogin();
	}
	
	public void onCallRegister( View view ){
		// Clears old errors before opening registration, so they are not still showing when the
		// user returns.
		usernameView.setError(null);
		passwordView.setError(null);
		
		startActivity( new Intent(this, ActivityRegister.class) );
	}
}
