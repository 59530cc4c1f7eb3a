/*
 * Lists the recipients a DeptsInserter still offers and adds the one the user taps, then shows an
 * undo bar. The list comes from the inserter's sorted groups or users, depending on the category
 * argument. An observer registered on the inserter refills the list whenever the inserter reports
 * a change, and finishes the activity once nothing is left to choose. onDestroyView removes that
 * observer using the same key it was registered with.
 */
package de.valritec.deptsomat.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.DeptsInserter;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.IGroupUser;
import de.valritec.deptsomat.application.IObserver;
import de.valritec.deptsomat.array_adapter.ArrayAdapterIGroupUser;
import de.valritec.deptsomat.array_adapter.ArrayAdapterObjectABS;

/**
 * Lists groups or users that can be added as recipients, chosen by the FOCUSED_CAT argument:
 * IGroupUser.DESCR_GROUP for groups, anything else for users.
 */
public class FragmentAddRecipient extends Fragment {

	/**
	 * Set in onCreateView and shared by the click handler, the undo bar and the observer; it stays
	 * null when getDeptsInserter threw, which onDestroyView checks.
	 */
	private DeptsInserter di;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_add_recipient, container, false);

		// The application context is the app's Controller, which gives access to the shared Model.
		Controller controller = (Controller) this.getActivity()
				.getApplicationContext();
		try {
			// Without an inserter there is nothing to choose, so the chooser closes at once.
			di = controller.getModel().getDeptsInserter();
		} catch (DeptsomatException e) {
			this.getActivity().finish();
			return view;
		}

		final ArrayAdapterIGroupUser recipientsToChooseAdapter;
		if (this.getArguments().getInt("FOCUSED_CAT") == IGroupUser.DESCR_GROUP) {
			recipientsToChooseAdapter = new ArrayAdapterIGroupUser(this.getActivity(),
					di.getSortedRecipientGroupsToChoose());
		} else {
			recipientsToChooseAdapter = new ArrayAdapterIGroupUser(this.getActivity(),
					di.getSortedRecipientUsersToChoose());
		}

		ListView addRecipientList = (ListView) view
				.findViewById(R.id.add_recipient);
		addRecipientList.setAdapter(recipientsToChooseAdapter);
		addRecipientList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {

						IGroupUser item = recipientsToChooseAdapter.getItem(position);
						// If adding fails, the error is shown and no undo bar appears.
						try {
							di.addRecipient(item);
							showRevertAddingRecipients(item.getName(), view,
									recipientsToChooseAdapter);
						} catch (DeptsomatException e) {
							((ActivityABS) getActivity()).showMessage(e.getDeptsomatMessage());
						}
					}
				});

		// The key joins the class name and the category; for example, category 2 gives
		// "FragmentAddRecipient2". As a result, group and user choosers can observe the same
		// inserter at the same time.
		this.di.addRecipientsToChooseObserver(new IObserver() {

			@Override
			public void valueChanged() {
				// The list is rebuilt from scratch rather than patched, so it always matches the
				// inserter's current sorted list.
				recipientsToChooseAdapter.clear();

				if (FragmentAddRecipient.this.getArguments().getInt(
						"FOCUSED_CAT") == IGroupUser.DESCR_GROUP) {
					recipientsToChooseAdapter.addAll(di.getSortedRecipientGroupsToChoose());
				} else {
					recipientsToChooseAdapter.addAll(di.getSortedRecipientUsersToChoose());
				}

				recipientsToChooseAdapter.notifyDataSetChanged();

				// An empty list means nothing is left to add, so the whole chooser activity
				// closes.
				if (recipientsToChooseAdapter.isEmpty()) {
					FragmentAddRecipient.this.getActivity().finish();
				}
			}
		}, this.getClass().getSimpleName() + this.getArguments().getInt("FOCUSED_CAT"));

		return view;
	}

	@Override
	public void onDestroyView() {
		if (this.di != null) {
			this.di.removeRecipientsToChooseObserver(this.getClass().getSimpleName() + this.getArguments().getInt("FOCUSED_CAT"));
		}
		super.onDestroyView();
	}

	/**
	 * Tapping the bar reverts the inserter's last action, whichever recipient that was, and hides
	 * the bar. Left alone, the bar fades to 0.4 alpha over 6000 ms and then hides.
	 */
	private void showRevertAddingRecipients(final String userName,
			final View parentView, final ArrayAdapterObjectABS adapter) {
		final View undoView = parentView.findViewById(R.id.undobar);
		final TextView undoText = (TextView) parentView.findViewById(R.id.undobar_message);

		undoText.setText(this.getString(R.string.info_user_added, userName));
		undoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					di.revertLastAction();
					adapter.notifyDataSetChanged();
				} catch (DeptsomatException e) {
					((ActivityABS) getActivity()).showMessage(e.getDeptsomatMessage());
				}
				undoView.setVisibility(View.GONE);
			}
		});

		// Show and animate
		undoView.setVisibility(View.VISIBLE);
		// Alpha is reset to 1 so that a bar still fading from an earlier add becomes fully visible
		// again before its new six-second fade starts.
		undoView.setAlpha(1.0f);
		undoView.animate()
		.alpha(0.4f)
		.setDuration(6000)
		.withEndAction(new Runnable() {
			@Override
			public void run() {
				undoView.setVisibility(View.GONE);
			}
		});
	}
}
