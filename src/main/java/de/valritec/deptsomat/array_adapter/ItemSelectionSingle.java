package de.valritec.deptsomat.array_adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.valritec.deptsomat.R;

/**
 * Delegate class to add single selection functionality and a context bar menu UI to a ArrayAdapterObject and ListView.
 * Additional implementation is required by overriding triggerAction(int, I item) and setActionBarTitle(I item).
 *
 * @param <I> the type of the data
 */
public abstract class ItemSelectionSingle<I> {

	// Final class members
	private final AdapterView.OnItemLongClickListener longClickListener;
	/**
	 * Captured before the long-click handler replaces it, so removeSelection() can put the
	 * original click behaviour back; may be null if none was set.
	 */
	private final AdapterView.OnItemClickListener listViewDefaultClickListener;
	private final ListView listView;
	private final ArrayAdapterObjectABS<I> arrayAdapter;
	/**
	 * Captured at construction so the accent selector used during selection can be undone.
	 */
	private final Drawable listViewDefaultSelector;

	// ActionBar
	private ActionMode actionMode;
	private Menu actionBarMenu;

	// Member variables
	private int selectedItemPosition = -1;

	/**
	 * Creates ItemSelectionSingle and initializes listView.
	 *
	 * @param arrayA - Used in ActionBarMode (selected item)
	 * @param listV  - Basic ListView where ActionBarMode should be attached to
	 */
	protected ItemSelectionSingle(final ArrayAdapterObjectABS<I> arrayA, final ListView listV) {
		arrayAdapter = arrayA;
		listView = listV;
		// Save default
		listViewDefaultSelector = listView.getSelector();
		listViewDefaultClickListener = listView.getOnItemClickListener();
		longClickListener = new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Set ListView to temporary selection mode in order to add some visual effects to selected ListItems
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setSelector(R.color.colorAccent);
				// Long clicks are disabled while an item is selected, so a second long click
				// cannot start another ActionMode on top of the running one.
				listView.setOnItemLongClickListener(null);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// actionMode and actionBarMenu are non-null here only because this
						// listener is installed after startSupportActionMode has run
						// onCreateActionMode.
						if (position != selectedItemPosition) { // Adjust ActionMode when multiple items are clicked
							changeActionBar(position);
							toggleSelection(position);
						} else { // End ActionMode by clicking selected item a second time
							actionMode.finish(); // -> onDestroyActionMode()
						}
					}
				});
				// The ActionBarMode instrumentation
				AppCompatActivity activity = (AppCompatActivity) listView.getContext(); // Cast to AppCompatActivity in order to use Support methods
				// startSupportActionMode calls onCreateActionMode synchronously, which sets
				// actionMode; toggleSelection below depends on that and would fail on a null
				// actionMode if the order were swapped.
				activity.startSupportActionMode(getActionMode(position)); // Call instance method actionModeCallback in order to pass position
				toggleSelection(position);
				return true;
			}
		};
		listView.setOnItemLongClickListener(longClickListener);
	}

	/**
	 * Simply sets actionBar Title depending on the given position.
	 * position is to guarantee if anything gets changed (title) by changing data in the overriding class
	 *
	 * @param position position in the array adapter
	 */
	private void toggleSelection(final int position) {
		// Also records the position that onActionItemClicked later uses to look up the selected
		// item; it stays -1 when nothing is selected.
		actionMode.setTitle(setActionBarTitle(arrayAdapter.getItem(position)));
		// Keep track of former position
		selectedItemPosition = position;
	}

	/**
	 * Restores the ListView to the state before entering ActionBarMode. No item should appear selected anymore.
	 */
	private void removeSelection() {
		// Resetting to -1 means the next click on any real position counts as a new selection,
		// never as "click the selected item again".
		selectedItemPosition = -1; // No item is selected
		listView.setOnItemLongClickListener(longClickListener);
		listView.setOnItemClickListener(listViewDefaultClickListener);
		listView.clearChoices();
		// Redraws visible rows so the cleared checked state disappears at once.
		listView.invalidateViews();
		listView.setSelector(listViewDefaultSelector);
		// Reset the choice mode once the pending view updates have run
		listView.post(new Runnable() {
			@Override
			public void run() {
				// Switching to CHOICE_MODE_NONE immediately would run before the invalidated views
				// redraw; posting it defers the switch until the queued updates are done.
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			}
		});
	}

	/**
	 * Whenever a different item is selected the ActionBar Menu gets cleared and re-inflated.
	 * This ensures there are only relevant items shown in the UI
	 *
	 * @param position - The position of the selected item in the Array
	 */
	private void changeActionBar(final int position) {
		// Rebuilds the menu from scratch because each item can have its own context menu resource.
		actionBarMenu.clear();
		MenuInflater menuInflater = actionMode.getMenuInflater();
		menuInflater.inflate(arrayAdapter.getContextMenu(position), actionBarMenu);
	}

	/**
	 * This method produces an callback instance of the ActionBarMode. It is important to pass the current position to
	 * access the item which is clicked.
	 *
	 * @param position Position of the item which is clicked
	 */
	private ActionMode.Callback getActionMode(final int position) {
		// position is captured per ActionMode; it only picks the initial menu, while later
		// selections go through changeActionBar.
		return new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				actionMode = mode;
				actionBarMenu = menu;
				MenuInflater menuInflater = mode.getMenuInflater();
				menuInflater.inflate(arrayAdapter.getContextMenu(position), menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False reports that the menu was not changed here; menu changes are done through
				// changeActionBar instead.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Uses selectedItemPosition rather than the captured position, so the action
				// targets the most recently clicked item.
				triggerAction(item.getItemId(), arrayAdapter.getItem(selectedItemPosition)); // ItemId to determine what action needs to be performed
				mode.finish(); // -> onDestroyActionMode()
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Remove ListView's selection mode and restore default behaviour
				removeSelection();
			}
		};
	}

	/**
	 * @param item - The item that should reflect the actionBar Title
	 * @return String as actionBar title depending on the given selected item
	 */
	protected abstract String setActionBarTitle(I item);

	/**
	 * @param itemId   - itemId from ActionBarMode
	 * @param selected - the currently selected item
	 */
	protected abstract void triggerAction(int itemId, I selected);

}
