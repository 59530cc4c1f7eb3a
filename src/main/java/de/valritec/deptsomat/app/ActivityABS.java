/*
 * Base for every screen. It swaps mainView for a progress panel while a request runs, then shows a
 * retry panel when an answer comes back as a return error. The common server actions go through
 * the Model held by the Controller. Each action passes a callback that ends in doOnPostExecute,
 * which hides the progress, shows the answer's text and offers retry on a return error. Subclasses
 * must set mainView before any progress or retry call, since both panels are inserted into
 * mainView's parent.
 */
package de.valritec.deptsomat.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.Group;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.application.Model;
import de.valritec.deptsomat.application.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of all screens: progress and retry display, messages, refresh, and the dialogs that every
 * screen may need (contact, change password, group invitations, version).
 */
public abstract class ActivityABS extends AppCompatActivity {

	/**
	 * The Application object, cast in onCreate; every screen reaches the same Model through it.
	 */
	protected Controller controller;
	/**
	 * The view that the progress display takes the place of; set by each screen.
	 */
	protected View mainView;
	protected Menu menu;
	/**
	 * Inflated on first use by showProgress(int) and kept; null until then.
	 */
	private View progressView;
	/**
	 * Inflated on first use by showRetry and kept, so showRetry(false) alone already adds a hidden
	 * retry panel.
	 */
	private View retryView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the app's Application class is a Controller.
		this.controller = (Controller) getApplication();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled here so that every screen whose menu has the refresh action gets it without its
		// own code.
		if (item.getItemId() == R.id.action_refresh) {
			kickOffRefresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The message is set on each call, so one panel serves refreshing, changing the password and
	 * joining a group.
	 */
	public void showProgress(int textRes) {
		if (this.progressView == null) {
			this.progressView = addBesideMainView(R.layout.progress);
		}
		((TextView) this.progressView.findViewById(R.id.progress_message)).setText(textRes);
		showProgress(true);
	}

	public void showProgress(boolean show) {
		// GONE rather than INVISIBLE, so the progress panel takes the space mainView leaves.
		this.mainView.setVisibility(show ? View.GONE : View.VISIBLE);
		// Before showProgress(int) has ever run there is no panel, and false only brings mainView
		// back.
		if (this.progressView != null) {
			this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isShowingProgress() {
		return this.progressView != null && this.progressView.getVisibility() == View.VISIBLE;
	}

	public void showMessage(Message msg) {
		if (msg.getMessage() != null) {
			Toast.makeText(this, msg.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void showRetry(boolean show) {
		if (this.retryView == null) {
			this.retryView = addBesideMainView(R.layout.retry);
		}
		this.retryView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The View parameter is not read.
	 */
	public void onRetry(View view) {
		// Hidden first so the retry panel does not stay on screen beside the new progress display.
		showRetry(false);
		kickOffRefresh();
	}

	void kickOffRefresh() {
		showProgress(R.string.progress_refreshing);
		// The answer arrives later through the callback; doOnPostExecute ends the progress display
		// begun above.
		this.controller.getModel().executeUserGroupsDeptsRefresh(new INetworkCallback() {
			@Override
			public void onTaskReceived(Message msg) {
				doOnPostExecute(msg);
			}
		});
	}

	/**
	 * Ends the progress display and shows the answer; a return error offers retry.
	 */
	void doOnPostExecute(Message msg) {
		showProgress(false);
		// Runs before the retry check, so a return error shows both its text and the retry panel.
		showMessage(msg);
		if (msg.isReturnError()) {
			showRetry(true);
		}
	}

	public void showUserContact(User user) {
		// The title is the user's name; the username and mobile number are formatted into
		// info_contact.
		new AlertDialog.Builder(this)
				.setTitle(user.getName())
				.setMessage(getString(R.string.info_contact, user.getUsername(), user.getMobileNumber()))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Asks for a new password; once the service took it, it is stored for the next login.
	 */
	void handleChangePw() {
		final Dialog popupChange = new Dialog(this);
		popupChange.setContentView(R.layout.popup_change_user_data);
		popupChange.setTitle(R.string.action_change_password);
		// The popup's two generic fields are turned into password and confirmation fields below.
		final EditText pwView = (EditText) popupChange.findViewById(R.id.change_user_data_1);
		final EditText pwConfirmView = (EditText) popupChange.findViewById(R.id.change_user_data_2);
		pwView.setHint(R.string.prompt_password);
		pwView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwConfirmView.setHint(R.string.prompt_password_confirm);
		pwConfirmView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		popupChange.findViewById(R.id.button_change_user_data_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read once so that the callback stores the digest of exactly the password that
				// was sent.
				final String pw = pwView.getText().toString();
				try {
					// changePw runs all checks synchronously and throws before any request is
					// made, so invalid input keeps the popup open.
					ActivityABS.this.controller.getModel().changePw(pw, pwConfirmView.getText().toString(), new INetworkCallback() {
						@Override
						public void onTaskReceived(Message msg) {
							if (msg.isSuccess()) {
								// Only after the service accepted it, and in the same digest form
								// that Model.digest produces.
								ActivityABS.this.controller.setStoredPrefs(Controller.STORED_PW, Model.digest(pw));
							}
							doOnPostExecute(msg);
						}
					});
				} catch (DeptsomatException e) {
					// Only a confirmation mismatch goes on the second field. Every other check
					// error, such as empty, shorter than eight characters or with outer spaces,
					// goes on the first.
					EditText errorView = e.getDeptsomatMessage().getMessageNr() == Message.errorPasswordNotConfirmed ? pwConfirmView : pwView;
					errorView.setError(e.getDeptsomatMessage().getMessage());
					errorView.requestFocus();
					return;
				}
				// Dismissed only once the request has started; the callback ends the progress
				// through doOnPostExecute.
				popupChange.dismiss();
				showProgress(R.string.progress_changing_pw);
			}
		});
		popupChange.show();
	}

	/**
	 * Asks about each group to which the logged user is invited.
	 */
	void showConfirmGroupJoinDialog() {
		// Each invited group gets its own dialog, so several invitations show as several dialogs
		// at once.
		for (Group group : this.controller.getModel().getSortedGroups()) {
			if (group.getUserToConfirm().contains(this.controller.getModel().getUserLogged())) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.info_group_join)
						.setMessage(getString(R.string.question_join_group, group.getName(), group.getUserAdmin().getName()))
						.setPositiveButton(R.string.action_join, joinGroupListener(group, true))
						.setNegativeButton(R.string.action_decline, joinGroupListener(group, false))
						.show();
			}
		}
	}

	/**
	 * Accepting and declining both use joinGroup, which differs only in the join flag, and both
	 * end in a full data refresh.
	 */
	private DialogInterface.OnClickListener joinGroupListener(final Group group, final boolean join) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showProgress(R.string.progress_joining_group);
				ActivityABS.this.controller.getModel().joinGroup(group, join, new INetworkCallback() {
					@Override
					public void onTaskReceived(Message msg) {
						doOnPostExecute(msg);
					}
				});
			}
		};
	}

	/**
	 * Asks the service for the newest version code, at most once a day when onlyOncePerDay is set,
	 * and tells when a newer version exists.
	 */
	void kickOffcheckForNewVersion(boolean onlyOncePerDay) {
		// A text of year, month and day, compared as text with the stored date of the last
		// successful check.
		final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(new Date());
		// Without onlyOncePerDay the check always runs.
		if (onlyOncePerDay && today.equals(this.controller.getStoredPrefs(Controller.STORED_LAST_VERSION_CHECK_DATE))) {
			return;
		}
		this.controller.getModel().getVersionCode(new INetworkCallback() {
			@Override
			public void onTaskReceived(Message msg) {
				msg = ActivityABS.this.controller.isNewVersion(msg);
				if (msg.isSuccess()) {
					// The date is stored only on success, so a failed check runs again on the same
					// day.
					ActivityABS.this.controller.setStoredPrefs(Controller.STORED_LAST_VERSION_CHECK_DATE, today);
				}
				// The message's object is put into the dialog text.
				if (msg.getMessageNr() == Message.infoNewVersionAvailable) {
					new AlertDialog.Builder(ActivityABS.this)
							.setTitle(R.string.info_new_version)
							.setMessage(getString(R.string.info_new_version_detailed, msg.getObject()))
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			}
		});
	}

	void showVersionInfoDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_version_info, this.controller.getCurrentVersionName()))
				.setMessage(R.string.info_version_news)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	void hideKeyboard(View view) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Progress and retry are added to the parent of mainView, so that each screen's layout needs
	 * neither.
	 */
	private View addBesideMainView(int layout) {
		// mainView's parent must be a ViewGroup, or the cast throws; the new view is appended
		// after the parent's existing children.
		ViewGroup parent = (ViewGroup) this.mainView.getParent();
		// attachToRoot is false so the parent supplies layout params without adding the view;
		// addView then adds it once.
		View view = getLayoutInflater().inflate(layout, parent, false);
		parent.addView(view);
		return view;
	}
}
