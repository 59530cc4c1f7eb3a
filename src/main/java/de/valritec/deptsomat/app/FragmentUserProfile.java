/*
 * Shows the logged-in user's username, full name and mobile number as a three-row list and lets
 * each be changed in a dialog. The rows are added in the order of the USERDATA constants, so one
 * constant is both the row an observer updates and the list position a tap passes to
 * onCallChangeUserData. Three observers on the logged user, keyed by the class's simple name, each
 * refresh one row and are removed in onDestroyView. The change dialog requires the first field,
 * calls editUserData with only the values for its case, and shows a thrown DeptsomatException as
 * an error on one of its two fields.
 */
package de.valritec.deptsomat.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.IObserver;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.array_adapter.ArrayAdapterMixedData;
import de.valritec.deptsomat.array_adapter.MixedData;

import java.util.ArrayList;

public class FragmentUserProfile extends Fragment {
    /**
     * These indices must match the order of the userData.add calls below; reordering either side
     * makes observers update the wrong row and taps open the wrong dialog.
     */
    private static final int USERDATA_USERNAME = 0;
    private static final int USERDATA_FULL_NAME = 1;
    private static final int USERDATA_MOBILE = 2;

    private Controller controller;
    private ActivityABS activityABS;

    /**
     * The platform recreates fragments through a public no-argument constructor, so this one has
     * to stay.
     */
    public FragmentUserProfile() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same layout as the group list is reused; only the button's label and action differ.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_user, container, false);

        activityABS = (ActivityABS) getActivity();
        controller = (Controller) activityABS.getApplicationContext();

        Button btnChangePw = (Button)view.findViewById(R.id.button);
        btnChangePw.setText(R.string.action_change_password);
        btnChangePw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password change is handed to the activity and not handled in this fragment.
                activityABS.handleChangePw();
            }
        });

        // The list is final because the observers capture it and change its entries in place with
        // setValue before notifying the adapter.
        final ArrayList<MixedData> userData = new ArrayList<>();
        userData.add(new MixedData(getString(R.string.prompt_username), controller.getModel().getUserLogged().getUsername()));
        userData.add(new MixedData(getString(R.string.prompt_name), controller.getModel().getUserLogged().getName()));
        userData.add(new MixedData(getString(R.string.prompt_mobile_number), controller.getModel().getUserLogged().getMobileNumber()));
        final ArrayAdapterMixedData adapterUserData = new ArrayAdapterMixedData(getContext(), userData);

        controller.getModel().getUserLogged().addUsernameObserver(new IObserver() {
            @Override
            public void valueChanged() {
                // Only the username row is rewritten from the model, then the adapter redraws.
                userData.get(USERDATA_USERNAME).setValue(controller.getModel().getUserLogged().getUsername());
                adapterUserData.notifyDataSetChanged();
            }
        }, this.getClass().getSimpleName());

        controller.getModel().getUserLogged().addFullNameObserver(new IObserver() {
            @Override
            public void valueChanged() {
                userData.get(USERDATA_FULL_NAME).setValue(controller.getModel().getUserLogged().getName());
                adapterUserData.notifyDataSetChanged();
            }
        }, this.getClass().getSimpleName());

        controller.getModel().getUserLogged().addMobileNumberObserver(new IObserver() {
            @Override
            public void valueChanged() {
                userData.get(USERDATA_MOBILE).setValue(controller.getModel().getUserLogged().getMobileNumber());
                adapterUserData.notifyDataSetChanged();
            }
        }, this.getClass().getSimpleName());

        ListView listUserData = (ListView) view.findViewById(R.id.list);
        listUserData.setAdapter(adapterUserData);
        listUserData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position becomes the dialog's use case; with three rows it is
                    // always 0, 1 or 2.
                    onCallChangeUserData(position);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The three observers are removed with the same key they were added under, before the view
        // is torn down.
        controller.getModel().getUserLogged().removeUsernameObserver(this.getClass().getSimpleName());
        controller.getModel().getUserLogged().removeFullNameObserver(this.getClass().getSimpleName());
        controller.getModel().getUserLogged().removeMobileNumberObserver(this.getClass().getSimpleName());
        super.onDestroyView();
    }

    private void onCallChangeUserData(final int usecase) {
        // A new dialog is built on every tap, so hints, input types and the hidden second field
        // never leak between use cases.
        final Dialog popupChange = new Dialog(activityABS);

        popupChange.setContentView(R.layout.popup_change_user_data);
        final EditText changeUserData1 = (EditText) popupChange.findViewById(R.id.change_user_data_1);
        final EditText changeUserData2 = (EditText) popupChange.findViewById(R.id.change_user_data_2);

        // The switch configures title, hints and keyboard types per field; username asks for the
        // address twice, full name for first and last name.
        switch (usecase) {
            case USERDATA_USERNAME:
                popupChange.setTitle(R.string.action_change_email);
                changeUserData1.setHint(R.string.prompt_username);
                changeUserData1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                changeUserData2.setHint(R.string.prompt_username_confirm);
                changeUserData2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case USERDATA_FULL_NAME:
                popupChange.setTitle(R.string.action_change_full_name);
                changeUserData1.setHint(R.string.prompt_first_name);
                changeUserData1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                changeUserData2.setHint(R.string.prompt_name);
                changeUserData2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
            case USERDATA_MOBILE:
                popupChange.setTitle(R.string.action_change_mobile);
                changeUserData1.setHint(R.string.prompt_mobile_number);
                changeUserData1.setInputType(InputType.TYPE_CLASS_PHONE);
                // The mobile number needs one field, so the second is hidden, and no error is ever
                // routed to it in this case.
                changeUserData2.setVisibility(View.GONE);
                break;
        }

        ImageButton buttonSave = (ImageButton) popupChange.findViewById(R.id.button_change_user_data_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel1 and cancel2 collect the error text for the first and second field; if
                // both were set, only the first field's error would be shown.
                String input2, cancel1 = null, cancel2 = null;

                String input1 = changeUserData1.getText().toString();
                // An empty first field sets the required error and skips the model call entirely.
                if (TextUtils.isEmpty(input1)) cancel1 = getString(R.string.error_field_required);

                if (cancel1 == null) {
                    // One callback serves all three cases: success shows the message, a return
                    // error offers retry, and any other failure reopens this dialog with the
                    // message on the first field.
                    INetworkCallback networkCallback = new INetworkCallback() {
                        @Override
                        public void onTaskReceived(Message msg) {
                            activityABS.showProgress(false);
                            if (msg.isSuccess()) {
                                activityABS.showMessage(msg);
                            }
                            else if (msg.isReturnError()) {
                                activityABS.showRetry(true);
                                activityABS.showMessage(msg);
                            }
                            else {
                                popupChange.show();
                                changeUserData1.setError(msg.getMessage());
                            }
                        }
                    };

                    switch (usecase) {
                        case USERDATA_USERNAME:
                            try {
                                // Only the username and its confirmation are passed; the null
                                // arguments leave the other fields unchanged.
                                controller.getModel().editUserData(input1, changeUserData2.getText().toString(), null, null, null, networkCallback);

                            } catch (DeptsomatException ex) {
                                // errorUsernameNotConfirmed is routed to the confirmation field,
                                // and every other message to the first field.
                                if (ex.getDeptsomatMessage().getMessageNr() == Message.errorUsernameNotConfirmed) cancel2 = ex.getDeptsomatMessage().getMessage();
                                else cancel1 = ex.getDeptsomatMessage().getMessage();
                                // The break inside the catch leaves the switch, skipping dismiss
                                // and progress, so the dialog stays open and shows the error
                                // below.
                                break;
                            }
                            popupChange.dismiss();
                            activityABS.showProgress(R.string.progress_changing_user_data);
                            break;
                        case USERDATA_FULL_NAME:
                            // The last name is read only for this case, because the other cases do
                            // not use the second field's text this way.
                            input2 = changeUserData2.getText().toString();
                            try {
                                controller.getModel().editUserData(null, null, input1, input2, null, networkCallback);
                            } catch (DeptsomatException ex) {
                                // If the last name is empty, the exception's message is ignored
                                // and the second field gets the required error; for example first
                                // "Ann" with last "" marks only the second field.
                                if (TextUtils.isEmpty(input2)) cancel2 = getString(R.string.error_field_required);
                                else cancel1 = ex.getDeptsomatMessage().getMessage();
                                break;
                            }
                            popupChange.dismiss();
                            activityABS.showProgress(R.string.progress_changing_user_data);
                            break;
                        case USERDATA_MOBILE:
                            try {
                                // Only the mobile number is passed; any exception's message goes
                                // to the single visible field.
                                controller.getModel().editUserData(null, null, null, null, input1, networkCallback);
                            } catch (DeptsomatException ex) {
                                cancel1 = ex.getDeptsomatMessage().getMessage();
                                break;
                            }
                            popupChange.dismiss();
                            activityABS.showProgress(R.string.progress_changing_user_data);
                            break;
                    }
                }

                // Only one field shows an error at a time, and it also takes focus so the user can
                // correct it directly.
                if (cancel1 != null) {
                    changeUserData1.setError(cancel1);
                    changeUserData1.requestFocus();
                }
                else if (cancel2 != null) {
                    changeUserData2.setError(cancel2);
                    changeUserData2.requestFocus();
                }
            }
        });
        popupChange.show();
    }
}
