/*
 * Runs the app's main screen: a header with the logged-in user and the overall balance, and a list
 * of balances summed per involved user. onCreate reads each value from the model once and then
 * registers an observer that redraws it. Every observer uses getClass().getSimpleName() as its id,
 * and onDestroy removes them with that same id. Start-up goes through kickOffStart. It logs in
 * with stored credentials, and on success runs doLoggedInStuff; otherwise it shows a retry view or
 * hands over to ActivityLogin. The menu field is set in onCreateOptionsMenu and read by the
 * login-state observer, and the undo bar is driven by results from ActivityGroupfinman.
 */
package de.valritec.deptsomat.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.DeptsEntriesSum;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.IObserver;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.application.PhpConnect;
import de.valritec.deptsomat.application.User;
import de.valritec.deptsomat.array_adapter.ArrayAdapterDeptsEntriesSum;
import de.valritec.deptsomat.array_adapter.ItemSelectionSingle;

/**
 * Main starting up activity, responsible for "logging in" if necessary, {@link #kickOffStart(Bundle)}
 * <p/>
 * <p/>
 * Shows an entry overview list, {@link DeptsEntriesSum}
 * <p/>
 * <p/>
 * Uses {@link de.valritec.deptsomat.array_adapter.ArrayAdapterDeptsEntriesSum}
 * to handle depts list and updates from Model.
 * Also uses {@link de.valritec.deptsomat.array_adapter.ItemSelectionSingle} to show action bar and
 * handle actions related to the entries.
 * <p/>
 * <p/>
 * Also starts up other "main" activities controlled in {@link #onOptionsItemSelected(MenuItem)}
 */
public class ActivityMain extends ActivityABS {

    /**
     * Filled from getSortedDeptsEntriesSum in onCreate and refilled by the per-user-sums observer.
     * It is also the data source for the ListView and for ItemSelectionSingle, so item clicks read
     * entries from it by position.
     */
    private ArrayAdapterDeptsEntriesSum adapterDeptsList;
    /**
     * Shown only after ActivityGroupfinman returns RESULT_SUCCESS or RESULT_RETURN_ERROR, and hidden
     * again by its fade end action or a tap that reverts the last entry.
     */
    private View undoLastEntryView;

    /**
     * Builds the screen in sections: logged-in header, balance, per-user list, undo bar and create
     * button. Each section sets its views from the model, then registers an observer that repeats
     * the same update. Only after all of that does kickOffStart begin the login or refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which look up views inside this layout.
        setContentView(R.layout.activity_main);

        mainView = findViewById(R.id.main_overview);

        // Shared by the balance figure and its explanatory text. Passing null opens the details
        // screen without a user filter, unlike list taps, which pass the involved user.
        final View.OnClickListener clickListenerDetails = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStartDetailsAct(null);
            }
        };

        /*
         *  Header section that shows current logged in user
         */
        final TextView textViewLoggedInAs = (TextView) findViewById(R.id.overview_logged_in_as);
        // The same text is built here and in both observers below, so the header stays correct
        // whether the username or the full name changes.
        textViewLoggedInAs.setText(getString(
                R.string.info_logged_in_as,
                controller.getModel().getUserLogged().getName(),
                controller.getModel().getUserLogged().getUsername()
        ));
        // The id passed as the last argument must match the one used in onDestroy, or the observer
        // is never removed.
        controller.getModel().getUserLogged().addUsernameObserver(new IObserver() {
            @Override
            public void valueChanged() {
                textViewLoggedInAs.setText(getString(
                        R.string.info_logged_in_as,
                        controller.getModel().getUserLogged().getName(),
                        controller.getModel().getUserLogged().getUsername()
                ));
            }
        }, getClass().getSimpleName());
        controller.getModel().getUserLogged().addFullNameObserver(new IObserver() {
            @Override
            public void valueChanged() {
                textViewLoggedInAs.setText(getString(
                        R.string.info_logged_in_as,
                        controller.getModel().getUserLogged().getName(),
                        controller.getModel().getUserLogged().getUsername()
                ));
            }
        }, getClass().getSimpleName());

        /*
         * Header section that shows the aggregated debts
         */
        final TextView textViewGet = (TextView) findViewById(R.id.overview_get);
        textViewGet.setOnClickListener(clickListenerDetails);
        // A signum of -1 means the balance is negative. For example, -12.50 is drawn red, while 0
        // or 12.50 is drawn black.
        if (controller.getModel().getGets().signum() == -1) {
            textViewGet.setTextColor(Color.RED);
        } else {
            textViewGet.setTextColor(Color.BLACK);
        }
        // A leading space is joined to the amount before it goes into the format string, so
        // R.string.info_x_euro receives e.g. " 12.50".
        textViewGet.setText(getString(R.string.info_x_euro, " " + controller.getModel().getGets().toString()));
        controller.getModel().addGetsObserver(new IObserver() {
            @Override
            public void valueChanged() {
                if (controller.getModel().getGets().signum() == -1) {
                    textViewGet.setTextColor(Color.RED);
                } else {
                    textViewGet.setTextColor(Color.BLACK);
                }
                textViewGet.setText(getString(R.string.info_x_euro, " " + controller.getModel().getGets().toString()));
            }
        }, getClass().getSimpleName());
        // set onClick lister on explanatory text
        TextView textViewGetDescr = (TextView) findViewById(R.id.overview_get_info);
        textViewGetDescr.setOnClickListener(clickListenerDetails);

        /*
         * List section that shows the debts summed up by user involved
         */
        adapterDeptsList = new ArrayAdapterDeptsEntriesSum(this);
        // This is the initial fill only; the observer below repeats the clear, addAll and notify
        // steps on every model change.
        adapterDeptsList.addAll(controller.getModel().getSortedDeptsEntriesSum());
        adapterDeptsList.notifyDataSetChanged();
        View view = findViewById(R.id.overview_empty);
        // The empty-state hint is visible only while the adapter has no entries. The observer
        // repeats this check after each refill.
        if (adapterDeptsList.isEmpty()) { // show info when list is empty
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        controller.getModel().addDeptsEntriesSumObserver(new IObserver() { // Observer pattern, watcher on model changes
            @Override
            public void valueChanged() {
                // Clearing first is what stops sums from the previous model state from piling up
                // next to the new ones.
                adapterDeptsList.clear();
                adapterDeptsList.addAll(controller.getModel().getSortedDeptsEntriesSum());
                adapterDeptsList.notifyDataSetChanged();
                View view = findViewById(R.id.overview_empty);
                if (adapterDeptsList.isEmpty()) { // show info when list is empty
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }, getClass().getSimpleName());
        final ListView listDepts = (ListView) findViewById(R.id.overview_list_get_from);
        listDepts.setAdapter(adapterDeptsList);
        listDepts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { // switch to details act list filtered by involved user
                // The tapped row's involved user becomes the filter for the details screen, passed
                // on as a username.
                DeptsEntriesSum des = adapterDeptsList.getItem(position);
                handleStartDetailsAct(des.getUserInvolved());
            }
        });
        // The instance is not kept in a variable. It is built with the adapter and list view, and
        // its two overrides decide what each action id does and what title to show.
        new ItemSelectionSingle<DeptsEntriesSum>(adapterDeptsList, listDepts) {
            @Override
            public void triggerAction(final int itemID, final DeptsEntriesSum item) {
                // Each action id opens a dialog or the contact view for the selected row's user;
                // any other id does nothing.
                switch (itemID) {
                    case R.id.action_contact:
                        showUserContact(item.getUserInvolved());
                        break;
                    case R.id.action_abort_payback:
                        showAbortInitPaybackDialog(item);
                        break;
                    case R.id.action_confirm_payback:
                        showPaybackConfirmDialog(item);
                        break;
                    case R.id.action_unconfirm_payback:
                        showUnconfirmPaybackConfirmDialog(item);
                        break;
                    case R.id.action_payback:
                        showPaybackDialog(item);
                        break;
                }
            }

            @Override
            protected String setActionBarTitle(DeptsEntriesSum selectedItem) {
                return selectedItem.getUserInvolved().getName();
            }
        };

        /*
         * Handle undo last entry view
         */
        undoLastEntryView = findViewById(R.id.main_undobar);
        undoLastEntryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown and the bar hidden before the revert request starts, so a
                // hidden bar can't be tapped again. The callback hides progress and shows the
                // message whatever the outcome.
                showProgress(R.string.progress_revert_last_insert);
                undoLastEntryView.setVisibility(View.GONE);
                controller.getModel().revertLastEntry(new INetworkCallback() {
                    @Override
                    public void onTaskReceived(Message msg) {
                        showProgress(false);
                        showMessage(msg);
                    }
                });
            }
        });

        /*
         * Create new entry button handling
         * switch to groupfinman which manages gui steps to create a new depts entry
         */
        // only visible when user is logged in
        final Button btnCreateNewEntry = (Button) findViewById(R.id.mainButtonCreateEntry);
        // INVISIBLE rather than GONE keeps the button's layout space while logged out.
        btnCreateNewEntry.setVisibility(controller.getModel().isLoggedIn() ? View.VISIBLE : View.INVISIBLE);
        btnCreateNewEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the entry workflow. Its outcome returns through onActivityResult, which
                // may show the undo bar.
                Intent intent = new Intent(ActivityMain.this, ActivityGroupfinman.class);
                // Request code 1 is not checked in onActivityResult. Only ActivityGroupfinman's result
                // codes drive the behaviour there.
                startActivityForResult(intent, 1);
            }
        });
        // Observer pattern, watcher on model changes
        controller.getModel().addIsLoggedInObserver(new IObserver() {
            @Override
            public void valueChanged() {
                // One isLoggedIn value drives both the button and the two menu items, keeping them
                // in step.
                boolean visible = controller.getModel().isLoggedIn();
                btnCreateNewEntry.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                // Uses the menu field set in onCreateOptionsMenu. Before the menu is created it is
                // null; onCreateOptionsMenu then sets the visibility itself.
                if (menu != null) {
                    menu.findItem(R.id.action_user_info).setVisible(visible);
                    menu.findItem(R.id.action_refresh).setVisible(visible);
                }
            }
        }, getClass().getSimpleName());

        // The launch intent's extras may carry "ACTION", read by kickOffStart, and "activity",
        // read later by handleIntent.
        kickOffStart(getIntent().getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, in addition to the call made after a successful login in
        // doLoggedInStuff.
        showConfirmGroupJoinDialog();
    }

    @Override
    protected void onDestroy() {
        // Uses the same id the observers were registered with in onCreate, and removes them before
        // super.onDestroy.
        String observerID = getClass().getSimpleName();
        controller.getModel().removeDeptsEntriesSumObserver(observerID);
        controller.getModel().removeGetsObserver(observerID);
        controller.getModel().removeIsLoggedInObserver(observerID);
        controller.getModel().getUserLogged().removeUsernameObserver(observerID);
        controller.getModel().getUserLogged().removeFullNameObserver(observerID);
        super.onDestroy();
    }

    @Override
    public void onRetry(View view) {
        // The retry view is hidden first. A logged-in session only refreshes; otherwise the whole
        // start runs again with no extras, so the "LOGIN" progress text is never chosen from here.
        showRetry(false);
        if (controller.getModel().isLoggedIn()) {
            kickOffRefresh();
        } else {
            kickOffStart(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Extras of an intent delivered to this running activity take the same path as those
        // handled after login.
        Bundle extras = intent.getExtras();
        handleIntent(extras);
    }

    private void handleIntent(Bundle extras) {
        // check if the user activity was requested
        if (extras != null) {
            // Only the value "user" opens the user screen; missing extras or any other value do
            // nothing.
            if (extras.getString("activity") != null) {
                if ("user".equals(extras.getString("activity"))) {
                    handleStartUserAct();
                }
            }
        }
    }

    private void handleStartUserAct() {
        // ActivityUser is started on top of this activity without finishing it, and any progress
        // indicator is hidden.
        Intent intent = new Intent(ActivityMain.this, ActivityUser.class);
        startActivity(intent);
        showProgress(false);
    }

    // Switch to details activity
    private void handleStartDetailsAct(User userDetailsFilter) {
        // Does nothing while the model reports no entries. A non-null filter travels as the
        // "username_details_filter" extra; null opens the full list.
        if (controller.getModel().isDeptsEntriesAvailable()) {
            Intent intent = new Intent(ActivityMain.this, ActivityDetails.class);
            if (userDetailsFilter != null) {
                intent.putExtra("username_details_filter", userDetailsFilter.getUsername());
            }
            startActivity(intent);
            showProgress(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept in the field so the login-state observer can toggle these items later.
        this.menu = menu;

        // hide some menu entries when not logged in
        boolean visible = controller.getModel().isLoggedIn();
        // Sets visibility as the menu is created; later changes in login state are applied by the
        // observer in onCreate.
        this.menu.findItem(R.id.action_user_info).setVisible(visible);
        this.menu.findItem(R.id.action_refresh).setVisible(visible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two ids handled here; any other id's result comes from the
        // superclass.
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_user_info:
                // Checked again here, so the user screen opens only while logged in even if the
                // item is somehow triggered.
                if (controller.getModel().isLoggedIn()) {
                    handleStartUserAct();
                }
                break;
            case R.id.action_logout:
                // true asks to log out through the server; the back button passes false, which
                // only closes.
                attemptLogoutClose(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // While progress shows, back cancels the running network tasks. Without a login there is
        // nothing to stay on, so the activity finishes; with a login only the progress is hidden.
        // Without progress, back asks whether to close.
        if (isShowingProgress()) {
            controller.cancelActiveNetworkTasks();
            if (!controller.getModel().isLoggedIn()) {
                finish();
            } else {
                showProgress(false);
            }
        } else {
            attemptLogoutClose(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes coming back from ActivityGroupfinman: RESULT_NO_VALID_USERS_ERROR means no
        // group was selected or created. RESULT_SUCCESS and RESULT_RETURN_ERROR both show the undo
        // bar, and RESULT_RETURN_ERROR also shows the retry view.
        if (resultCode == ActivityGroupfinman.RESULT_NO_VALID_USERS_ERROR) {
            // Show user a dialog if no group was selected or created
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The positive button opens the user screen. The negative button has no listener, so
            // it only dismisses the dialog.
            builder.setTitle(R.string.info_no_group);
            builder.setMessage(R.string.info_no_group_detailed);
            builder.setPositiveButton(R.string.title_activity_user_info, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    handleStartUserAct();
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (resultCode == ActivityGroupfinman.RESULT_RETURN_ERROR
                || resultCode == ActivityGroupfinman.RESULT_SUCCESS) { // render undo bar
            // Alpha is reset to 1 so a bar shown again starts opaque. It then fades to 0.4 over
            // 40000 ms (40 seconds), after which the end action hides it.
            undoLastEntryView.setVisibility(View.VISIBLE);
            undoLastEntryView.setAlpha(1);
            undoLastEntryView.animate().alpha(.4f).setDuration(40000L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    undoLastEntryView.setVisibility(View.GONE);
                }
            });
            // An error result also shows the retry view, on top of the undo bar shown above.
            if (resultCode == ActivityGroupfinman.RESULT_RETURN_ERROR) {
                showRetry(true);
            }
        }
    }

    // Checks if username & password in preferences.
    private void kickOffStart(final Bundle extras) {
        // Both stored values must be non-empty to try a login. If either is missing, the login
        // screen opens with no message.
        String password = controller.getStoredPrefs(Controller.STORED_PW);
        String username = controller.getStoredPrefs(Controller.STORED_USERNAME);
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // The "ACTION" extra only affects which progress text is shown; "LOGIN" selects the
            // signing-in text.
            String action = null;
            if (extras != null) {
                action = extras.getString("ACTION");
            }
            // When already logged in, only the logged-in flag is set: no request is sent and
            // doLoggedInStuff does not run.
            if (!controller.getModel().isLoggedIn()) {
                try {
                    // The callback hides progress, shows the message and continues with
                    // doLoggedInStuff using the same extras. The returned boolean decides below
                    // whether refreshing progress is shown.
                    boolean ugdBackupApplied = controller.login(false, new INetworkCallback() {
                        @Override
                        public void onTaskReceived(Message msg) {
                            if (msg.isSuccess()) {
                                controller.setLoggedInDialog(true);
                                showProgress(false);
                                showMessage(msg);

                                doLoggedInStuff(extras);
                            } else {
                                int msgNr = msg.getMessageNr();
                                // These message numbers keep the user on this screen with a retry
                                // view. Any other failure number sends the user to the login
                                // screen, carrying the message.
                                if (msg.isReturnError()
                                        || msgNr == Message.errorMaintenance
                                        || msgNr == Message.errorObsoleteVersion
                                        || msgNr == Message.warningConnOff
                                        || msgNr == Message.errorNoConn
                                        || msgNr == Message.errorUnknown) {
                                    showProgress(false);
                                    showRetry(true);
                                    showMessage(msg);
                                } else {
                                    handleStartLoginAct(msg);
                                }
                            }
                        }
                    });
                    // Progress is shown after the request starts and hidden by the callback. If
                    // the login returned true and the action is not "LOGIN", no progress is shown
                    // at all.
                    if (action != null && action.equals("LOGIN")) {
                        showProgress(R.string.progress_signing_in);
                    } else if (!ugdBackupApplied) {
                        showProgress(R.string.progress_refreshing);
                    }
                } catch (DeptsomatException ex) {
                    // A DeptsomatException thrown by login goes straight to the login screen with
                    // the exception's message.
                    handleStartLoginAct(ex.getDeptsomatMessage());
                }
            } else {
                controller.setLoggedInDialog(true);
            }
        } else {
            handleStartLoginAct(null);
        }
    }

    private void doLoggedInStuff(Bundle extras) {
        // The intent is handled first, so a requested user screen opens even when a password
        // change is needed. In that case only handleChangePw runs, and the group-join dialog,
        // version check and news flash are skipped.
        handleIntent(extras);
        if (controller.getModel().getUserLogged().getUpdatePwRequired()) {
            handleChangePw();
        } else {
            showConfirmGroupJoinDialog();
            kickOffcheckForNewVersion(true);
            showVersionNewsFlash();
        }
    }

    private void attemptLogoutClose(boolean realLogout) {
        String message;
        int title;
        // The chosen title id serves both as the dialog title and as the positive button label.
        if (realLogout) {
            message = getString(R.string.question_logout);
            title = R.string.action_logout;
        } else {
            message = getString(R.string.question_close);
            title = R.string.action_close;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (realLogout) {
                            kickOffLogout();
                        } else {
                            kickOffClose();
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void kickOffClose() {
        // Closing clears the logged-in flag and calls logout(false) without a callback, then
        // finishes at once without waiting for any result.
        controller.setLoggedInDialog(false);
        controller.logout(false, null);
        finish();
    }

    // handles a button press regarding logging of the user out
    private void kickOffLogout() {
        // On success the flag is cleared and the login screen replaces this one; on failure only
        // the progress is hidden. The message is shown in both cases.
        showProgress(R.string.progress_signing_out);
        controller.logout(true, new INetworkCallback() {
            @Override
            public void onTaskReceived(Message msg) {
                if (msg.isSuccess()) {
                    controller.setLoggedInDialog(false);
                    handleStartLoginAct(msg);
                } else {
                    showProgress(false);
                }
                showMessage(msg);
            }
        });
    }

    // Add message to login activity on start so user is informed whats going on
    // and switch to login activity
    private void handleStartLoginAct(Message msg) {
        // Finishing after the start means back from the login screen does not return here. An
        // optional message travels as the "MSG" extra.
        Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
        if (msg != null) {
            intent.putExtra("MSG", msg);
        }
        startActivity(intent);
        finish();
    }

    // Building a confirmation message for the payback/equalizing dialog
    private void showPaybackDialog(final DeptsEntriesSum des) {
        String message;
        // isOverallAsset picks the wording and the use case. When true, ucDeleteDepts is sent with
        // the equalizing text; otherwise ucInitDeleteDepts is sent with the init-equalizing text.
        if (des.isOverallAsset()) {
            message = "Sollen alle Schulden, die <b>" + des.getUserInvolved().getName() + "</b> bei <b>Dir</b>" +
                    " hat, ausgegelichen werden?";
        } else {
            message = "Sollen alle Schulden, die <b>Du</b> bei <b>" + des.getUserInvolved().getName() + "</b>" +
                    " hast, ausgegelichen werden?";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Html.fromHtml turns the <b> tags in the message into bold text in the dialog.
        builder.setMessage(Html.fromHtml(message))
                .setTitle("Schuldenausgleich")
                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (des.isOverallAsset()) {
                            deptsHandling(des, PhpConnect.ucDeleteDepts, R.string.progress_equalizing);
                        } else {
                            deptsHandling(des, PhpConnect.ucInitDeleteDepts, R.string.progress_init_equalizing);
                        }
                    }
                })
                .setNegativeButton(R.string.action_no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // confirmation dialog for aborting a equalizing procedure
    private void showAbortInitPaybackDialog(final DeptsEntriesSum des) {
        // Yes sends ucAbortInitDeleteDepts for the selected row; No has no listener and only
        // dismisses.
        String message = "Soll die Initiierung des Schuldenausgleichs zwischen <b>Dir</b> und " +
                "<b>" + des.getUserInvolved().getName() + "</b> zurückgezogen werden?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(message))
                .setTitle("Schuldenausgleich")
                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deptsHandling(des, PhpConnect.ucAbortInitDeleteDepts, R.string.progress_abort_init_equalizing);
                    }
                })
                .setNegativeButton(R.string.action_no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // confirmation dialog to confirm a equalizing procedure
    private void showPaybackConfirmDialog(final DeptsEntriesSum des) {
        // Yes sends ucConfirmDeleteDepts for the selected row; No only dismisses.
        String message = "Soll der Schuldenausgleich zwischen <b>Dir</b> und " +
                "<b>" + des.getUserInvolved().getName() + "</b> bestätigt werden?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(message))
                .setTitle("Schuldenausgleich bestätigen")
                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deptsHandling(des, PhpConnect.ucConfirmDeleteDepts, R.string.progress_confirm_equalizing);
                    }
                })
                .setNegativeButton(R.string.action_no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // confirmation dialog to unconfirm a equalizing procedure
    private void showUnconfirmPaybackConfirmDialog(final DeptsEntriesSum des) {
        // Yes sends ucUnconfirmDeleteDepts for the selected row; No only dismisses.
        String message = "Soll der Schuldenausgleich zwischen <b>Dir</b> und " +
                "<b>" + des.getUserInvolved().getName() + "</b> zurückgewiesen werden?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(message))
                .setTitle("Schuldenausgleich zurückweisen")
                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deptsHandling(des, PhpConnect.ucUnconfirmDeleteDepts, R.string.progress_unconfirm_equalizing);
                    }
                })
                .setNegativeButton(R.string.action_no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Passes the use case to the model and shows the progress text, if any
    private void deptsHandling(DeptsEntriesSum des, String usecase, int statusText) {
        try {
            // The model starts the request, and its result message is handed to doOnPostExecute.
            // If this call throws, no progress indicator is shown.
            controller.getModel().deptsHandling(des, usecase, new INetworkCallback() {
                @Override
                public void onTaskReceived(Message msg) {
                    doOnPostExecute(msg);
                }
            });

            // A statusText of 0 starts the request without any progress indicator. The failure
            // path shows the model's message.
            if (statusText == 0) return;
            showProgress(statusText);
        } catch (DeptsomatException ex) {
            showMessage(ex.getDeptsomatMessage());
        }
    }

    // Accesses shared preferences and tests if a new version was installed. If so, inform the user about the changes
    private void showVersionNewsFlash() {
        // Any exception while parsing leaves lastVersion at 0, for example a missing stored value,
        // since Integer.parseInt(null) throws. With current code 5, the first run has 0 < 5, so it
        // stores "5" and shows the dialog; the next run has 5 < 5, which is false, so nothing is
        // shown.
        int currentVersion = controller.getCurrentVersionCode();
        int lastVersion = 0;
        try {
            lastVersion = Integer.parseInt(controller.getStoredPrefs(Controller.STORED_LAST_VERSION_NUMBER));
        } catch (Exception ignore) {

        }

        if (lastVersion < currentVersion) {
            // The new number is stored before the dialog is shown, so the dialog appears only once
            // per installed version.
            controller.setStoredPrefs(Controller.STORED_LAST_VERSION_NUMBER, String.valueOf(currentVersion));
            showVersionInfoDialog();
        }
    }
}
