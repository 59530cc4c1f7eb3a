/*
 * Runs a two-step form for entering a shared expense: step one picks the donor, amount, purpose
 * and loan flag, and step two builds the recipient list through an autocomplete field plus
 * multi-select removal with an undo bar. All form state lives in the DeptsInserter taken from the
 * model, and the activity keeps its adapters in step with it through two observers, registered
 * under the class's simple name and removed under that same name in onDestroy. Saving validates
 * the list, shows a confirmation dialog, and then starts an asynchronous insert. Its result comes
 * back through doOnPostExecute, which sets one of the result codes below and finishes.
 */
package de.valritec.deptsomat.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.DeptsInserter;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.IGroupUser;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.IObserver;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.application.User;
import de.valritec.deptsomat.array_adapter.ArrayAdapterIGroupUser;
import de.valritec.deptsomat.array_adapter.ArrayAdapterUser;
import de.valritec.deptsomat.array_adapter.ItemSelectionMultiple;

import java.util.ArrayList;

public class ActivityGroupfinman extends ActivityABS {
	
	/**
	 * Result codes for the caller: 22 when no inserter could be obtained in onCreate, 20 after a
	 * successful insert, 21 when the returned message reports a return error.
	 */
	public final static int RESULT_NO_VALID_USERS_ERROR = 22;
	public final static int RESULT_SUCCESS = 20;
	public final static int RESULT_RETURN_ERROR = 21;
	
	/**
	 * Holds donor and recipients; every listener below reads from or writes to it, and its
	 * revertLastAction backs the undo bar.
	 */
	private DeptsInserter di;
	
	private View groupfinman1View;
	private View groupfinman2View;
	/**
	 * Stays null until the first recipient removal looks it up, so every use checks for null.
	 */
	private View undoView;	
	
	private ArrayAdapterUser donorAdapter;
	private Spinner donorView;
	private EditText purposeView;
	private EditText amountView;
	private Switch loanSwitch;
	
	private AutoCompleteTextView recipientsToChooseView;
	private ArrayAdapterIGroupUser recipientsToChooseAdapter; //alltogether
	private ListView recipientView;
	private ArrayAdapterUser recipientsAdapter; //all users which debts are going to be inserted into

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupfinman);
		
		// If the model cannot supply an inserter, the activity finishes here before any view field
		// is assigned, so di stays null and onDestroy must test it.
		try {
			di = controller.getModel().getDeptsInserter();
		} catch (DeptsomatException e1) {
			setResult(RESULT_NO_VALID_USERS_ERROR);
			finish();
			return;
		}
		
		groupfinman1View = findViewById(R.id.groupfinman1);
		// mainView always tracks the visible step; callGroupfinman2 and onBackPressed swap it
		// together with the view visibilities.
		this.mainView = groupfinman1View;
		
		groupfinman2View = findViewById(R.id.groupfinman2);
		
		//init form 1 donor
		donorAdapter = new ArrayAdapterUser(this, di.getSortedValidUser(), android.R.layout.simple_spinner_dropdown_item);
		donorView = (Spinner)findViewById(R.id.groupfinman1_payer);
		donorView.setAdapter(donorAdapter);
		donorView.setOnItemSelectedListener(
		new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					// A rejected donor is only logged, so the spinner keeps showing the choice
					// even though di did not accept it.
					di.setDonor( donorAdapter.getItem(position) );
				} catch (DeptsomatException e) {
					e.printStackTrace();
				}
			}			
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		 });
		 // Preselects the logged-in user as donor, which also fires the listener above and pushes
		 // that user into di.
		 donorView.setSelection(donorAdapter.getPosition(controller.getModel().getUserLogged()));
		 
		purposeView = (EditText)findViewById(R.id.groupfinman1_reason);
		amountView = (EditText)findViewById(R.id.groupfinman1_amount);			
		loanSwitch = (Switch)findViewById(R.id.groupfinman1_loan);
		
		//form 2 recipient input
		recipientsToChooseView = (AutoCompleteTextView) findViewById(R.id.groupfinman2_input_receiver);
		recipientsToChooseAdapter = new ArrayAdapterIGroupUser( this, di.getSortedRecipientsToChoose() );		
		recipientsToChooseView.setAdapter( recipientsToChooseAdapter );
		recipientsToChooseView.setOnItemClickListener(
		new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {										
				IGroupUser recipient = recipientsToChooseAdapter.getItem(position);
				//show recipient appears in recipients chosen
				recipientsToChooseView.setText(null);				
				hideRevertRemovingRecipients();
				
				try {
					di.addRecipient( recipient );
				} catch (DeptsomatException e) {
					showMessage(e.getDeptsomatMessage());
				}			
			}
		});
		// Rebuilds the candidate list from di on every change, then checkRecipientInput hides the
		// input once no candidates are left.
		di.addRecipientsToChooseObserver(
		new IObserver() {
			public void valueChanged() {
				recipientsToChooseAdapter.clear();
				recipientsToChooseAdapter.addAll( di.getSortedRecipientsToChoose() );
				recipientsToChooseAdapter.notifyDataSetChanged();		
				
				checkRecipientInput();
			}
		 }, getClass().getSimpleName() );
		

		//form 2 recipient output
		recipientsAdapter = new ArrayAdapterUser( this, di.getSortedRecipientsChosen() , android.R.layout.simple_list_item_activated_1);
		recipientView = (ListView)findViewById(R.id.groupfinman2_receiver);
		recipientView.setAdapter(recipientsAdapter);
		
		//implement mutli selection for removing recipients of ListView
		new ItemSelectionMultiple<User>(recipientsAdapter, recipientView) {					
			public void triggerAction(int selected, ArrayList<User> selection) {				
				di.removeRecipients(selection);
				
				if(selection.size()>1){
					showRevertRemovingRecipients( R.string.info_users_removed, String.valueOf(selection.size()) );
				} else {
					showRevertRemovingRecipients( R.string.info_user_removed, selection.get(0).getName() );
				}				
			}
		};
		
		di.addRecipientsChosenObserver(
		new IObserver() {
			public void valueChanged() {
				recipientsAdapter.clear();
				recipientsAdapter.addAll(di.getSortedRecipientsChosen());
				recipientsAdapter.notifyDataSetChanged();
			}
		 }, getClass().getSimpleName() );
	}
	
	@Override
	protected void onDestroy(){
		// di is null when onCreate finished early, in which case no observers were registered.
		if(di != null) {
			di.removeRecipientsToChooseObserver( getClass().getSimpleName() );
			di.removeRecipientsChosenObserver( getClass().getSimpleName() );
		}
		
		// Runs even when di is null, so the model is told to drop its chooser in every case.
		controller.getModel().killDonorRecipientChooser();		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.groupfinman, menu);
		this.menu = menu;	
		// Save stays hidden until step one validates in callGroupfinman2.
		this.menu.setGroupVisible(R.id.menu_group_save_entry, false);
		
		return true;
	}
	
	@Override
	public boolean  onOptionsItemSelected(MenuItem item) {	
		boolean back = true;
		
			switch( item.getItemId() ){
				case R.id.action_next:		
					callGroupfinman2();
					break;
				case R.id.action_save_entry:			
					attemptUpdateDepts();
					break;
				default:
					back = super.onOptionsItemSelected(item);
					break;
			}
		
		return back;
	}
	
	/**
	 * Checks amount before purpose and flags only the first empty one: with both empty, only the
	 * amount field gets the error. On success it swaps the menu groups from next to save and shows
	 * step two.
	 */
	private void callGroupfinman2(){
		purposeView.setError(null);
		amountView.setError(null);
		
		EditText errorView = null;
		
		if( TextUtils.isEmpty(amountView.getText() )) {
			errorView = amountView;
		}
		else if( TextUtils.isEmpty(purposeView.getText() )) {			
			errorView = purposeView;
		}		
		
		if( errorView!=null ) {
			errorView.setError(getString(R.string.error_field_required));
			errorView.requestFocus();
			
		} else {
			menu.setGroupVisible(R.id.menu_group_next, false);
			menu.setGroupVisible(R.id.menu_group_save_entry, true);
			
			mainView = groupfinman2View;
			groupfinman1View.setVisibility(View.GONE);
			groupfinman2View.setVisibility(View.VISIBLE);
			
			recipientsToChooseView.requestFocus();
		}
	}
	
	/**
	 * Hides any pending undo bar before leaving, so an undo cannot be applied after the chooser
	 * changes the lists.
	 */
	public void onCallAddRecipient(View view){
		try {
			hideRevertRemovingRecipients();
			startActivity( new Intent(this, ActivityRecipientChooser.class) );
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back has three levels: cancel running network tasks and hide progress, else return from
		// step two to step one, else the default behaviour.
		if(isShowingProgress()){
			controller.cancelActiveNetworkTasks();
			showProgress(false);
			
		} else if(groupfinman2View.getVisibility() == View.VISIBLE) {
			// Dropping the undo bar when going back keeps a stale undo from applying to a later
			// visit of step two.
			if(undoView != null) undoView.setVisibility(View.GONE);
			
			menu.setGroupVisible(R.id.menu_group_next, true);
			menu.setGroupVisible(R.id.menu_group_save_entry, false);
			
			mainView = groupfinman1View;
			groupfinman2View.setVisibility(View.GONE);
			groupfinman1View.setVisibility(View.VISIBLE);
			
			donorView.requestFocus();
		} else {
			super.onBackPressed();
		}
	}	
	
	private void hideRevertRemovingRecipients( ){
		if(undoView != null) undoView.setVisibility(View.GONE);
	}
	
	/**
	 *  Shows the undo bar for removed recipients; it fades out over 6 seconds and is hidden afterwards.
	 */
	private void showRevertRemovingRecipients( int StringId, String stringVariable ){
		// The click listener is replaced on each call, so a click always reverts di's most recent
		// action. Alpha is reset to 1.0 so that a second removal restarts the fade instead of
		// continuing the old one.
		if(undoView == null) undoView = findViewById(R.id.undobar);			

		TextView undoText = (TextView) findViewById(R.id.undobar_message);
		undoText.setText( getString( StringId, stringVariable ));

		undoView.setOnClickListener(
	    new View.OnClickListener() {
	        public void onClick(View view) {
	        	try {
					di.revertLastAction();
					recipientsAdapter.notifyDataSetChanged();
					recipientsToChooseAdapter.notifyDataSetChanged();
				} catch (DeptsomatException e) {
					showMessage(e.getDeptsomatMessage());
				}
	        	undoView.setVisibility(View.GONE);
	        }
	    });
		
		//fade out
		undoView.setVisibility(View.VISIBLE);
		undoView.setAlpha(1.0F);
		// Fades to 0.4 over 6000 ms rather than to zero; the end action then hides the bar.
		undoView.animate().alpha(0.4F).setDuration(6000).withEndAction(new Runnable() {						
			public void run() {
				undoView.setVisibility(View.GONE);				
			}
		});		
	}	
	
	private void attemptUpdateDepts() {
		recipientsToChooseView.setError(null);
		View errorView = null;
		
		// Uses the list's item count, so at least one chosen recipient is required before the
		// confirmation dialog opens.
		if(recipientView.getCount() < 1){
			errorView = recipientsToChooseView;
		}
		
		if(errorView != null){
			recipientsToChooseView.setError( getString( R.string.error_no_receiver )); 
			errorView.requestFocus();
		} else {
			showConfirmGoDialog();
		}
	}
	
	@Override
	void doOnPostExecute(Message msg){				
		showMessage(msg);
		if( msg.isSuccess() ){
			setResult(RESULT_SUCCESS);
			finish();
		} else if( msg.isReturnError() ) {
			setResult(RESULT_RETURN_ERROR);
			finish();
		} else {
			showProgress(false);
		}
	}
	
	/**
	 * Hides the autocomplete field, its add button and the keyboard when every candidate has
	 * already been chosen.
	 */
	private void checkRecipientInput(){		
		final View view = findViewById(R.id.groupfinman2_add_receiver);
		
		if( recipientsToChooseAdapter.isEmpty() ) {
			recipientsToChooseView.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
			
			hideKeyboard(recipientsToChooseView);
		} else {
			recipientsToChooseView.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	private void showConfirmGoDialog(){
		// Loan flag, normalised amount and purpose are read once when the dialog opens, so later
		// edits to the form do not affect this dialog.
		final boolean loan = loanSwitch.isChecked();
		final String amountUndivided = di.getAmountDecimal( amountView.getText().toString() );
		
		final String purpose = purposeView.getText().toString();

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.action_save_entry);
        dialog.setContentView(R.layout.popup_insert_depts);
        
        // These locals shadow the fields of the same names; inside this method they refer to the
        // dialog's views, not to the form's views.
        TextView donorView = (TextView)dialog.findViewById(R.id.payer);
        donorView.setText( di.getDonor().getName() );
        
        final TextView amountView = (TextView)dialog.findViewById(R.id.amount);
        setAmountViewTextInGoDialog(amountView, amountUndivided, loan);
        
        final Switch loanSwitch = (Switch)dialog.findViewById(R.id.loan);
        loanSwitch.setChecked(loan);
    	loanSwitch.setOnCheckedChangeListener(
		new CompoundButton.OnCheckedChangeListener () {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggling only changes the dialog's switch and the shown split. The form's
				// loanSwitch is left as it was.
				loanSwitch.setChecked(isChecked);
				setAmountViewTextInGoDialog(amountView, amountUndivided, isChecked);
			}
    	});
		
        ListView recipientsView = (ListView)dialog.findViewById(R.id.recipient);
        // A fresh adapter shows a snapshot of the chosen recipients taken when the dialog opens.
        recipientsView.setAdapter( new ArrayAdapterUser( this, di.getSortedRecipientsChosen() , android.R.layout.simple_list_item_activated_1) );
        
        TextView purposeView = (TextView)dialog.findViewById(R.id.reason);
        purposeView.setText(purpose);
        
        final ImageButton button = (ImageButton)dialog.findViewById(R.id.button_update_depts);
        button.setOnClickListener(
		new View.OnClickListener() {
			public void onClick(View v) {
				// The insert uses the dialog switch's current state. If insertDepts throws, the
				// message is shown and progress is never started.
				dialog.dismiss();
				
				try {
					di.insertDepts(amountUndivided, loanSwitch.isChecked(), purpose, new INetworkCallback() {			
						public void onTaskReceived(Message msg) {
							doOnPostExecute(msg);
						}});	
					
				} catch (DeptsomatException e) {
					showMessage(e.getDeptsomatMessage());
					return;
				}
				// Progress starts only after the call returns without error; doOnPostExecute later
				// hides it or finishes the activity.
				showProgress(R.string.progress_inserting);
			}
        });
        dialog.show();
	}
	
	private void setAmountViewTextInGoDialog(TextView amountView, String amountUndivided, boolean loan) {        
		String amountDivided = di.getDividedAmount(amountUndivided, loan);
        
        // When di's divided amount equals the undivided one, only the total is shown; otherwise
        // both the total and the per-recipient share appear.
        if(amountUndivided.equals(amountDivided)) {
        	amountView.setText( getString(R.string.info_x_euro, amountUndivided) );
        } else {
        	amountView.setText( getString(R.string.info_x_euro_y_per_recipient, amountUndivided, amountDivided) );
        }        
	}
}
