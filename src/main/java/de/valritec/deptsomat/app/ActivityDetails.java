/*
 * Fills a list from the model's debt entries through an adapter. An observer refills it whenever
 * the model reports new sums. On destroy it unregisters the observer and clears the new marks of
 * whatever the adapter holds.
 */
package de.valritec.deptsomat.app;

import android.os.Bundle;
import android.widget.ListView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.IObserver;
import de.valritec.deptsomat.array_adapter.ArrayAdapterDeptEntry;

/**
 * Lists the logged user's debt entries, newest first; with the extra username_details_filter only
 * those with that user. Leaving the screen clears the new marks of the entries shown.
 */
public class ActivityDetails extends ActivityABS {

	private ArrayAdapterDeptEntry adapterDeptEntries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		this.mainView = findViewById(R.id.list);

		// Null when the extra is absent, which getSortedDeptEntries treats as no filter.
		final String usernameFilter = getIntent().getStringExtra("username_details_filter");
		this.adapterDeptEntries = new ArrayAdapterDeptEntry(this, this.controller.getModel().getSortedDeptEntries(usernameFilter));
		((ListView) this.mainView).setAdapter(this.adapterDeptEntries);
		// Registered under the class's simple name, the same ID that onDestroy uses to remove it.
		this.controller.getModel().addDeptsEntriesSumObserver(new IObserver() {
			@Override
			public void valueChanged() {
				ActivityDetails.this.adapterDeptEntries.clear();
				ActivityDetails.this.adapterDeptEntries.addAll(ActivityDetails.this.controller.getModel().getSortedDeptEntries(usernameFilter));
				ActivityDetails.this.adapterDeptEntries.notifyDataSetChanged();
			}
		}, getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		// Removed first, because removeNewMarks starts a refresh whose data must not reach this
		// closing screen's adapter.
		this.controller.getModel().removeDeptsEntriesSumObserver(getClass().getSimpleName());
		// Uses the adapter's current items, so entries added by a later refresh count too; null
		// means the answer is not handled.
		this.controller.getModel().removeNewMarks(this.adapterDeptEntries.getItems(), null);
		super.onDestroy();
	}
}
