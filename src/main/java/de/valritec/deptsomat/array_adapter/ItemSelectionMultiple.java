/*
 * Lets a ListView enter multi-select mode and run one menu action on all checked items. The
 * constructor registers the object as the list's MultiChoiceModeListener, so Android calls the
 * callbacks below. Each check change toggles the position in selectedItems. Choosing a menu item
 * collects the adapter items at those positions and passes them, with the menu item id, to
 * triggerAction, which subclasses implement. Finishing the mode then clears the selection.
 */
package de.valritec.deptsomat.array_adapter;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Abstract class for handling multiple item selections enabling context menus for performing certain
 * actions on those items.
 */
public abstract class ItemSelectionMultiple<I> implements AbsListView.MultiChoiceModeListener{
    private final ArrayAdapterObjectABS<I> arrayAdapter;
    /**
     * Replaced rather than cleared when the action mode ends, so each mode starts with no
     * selection.
     */
    private SparseBooleanArray selectedItems;

    public ItemSelectionMultiple(ArrayAdapterObjectABS<I> arrayAdapter, ListView listView){
        this.arrayAdapter = arrayAdapter;

        this.selectedItems = new SparseBooleanArray();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
    }

    /* Selection */
    private void toggleSelection(int position){
        // Ignores the checked flag Android passes in and relies on each call flipping the state;
        // positions are deleted, not set to false, so size() counts only selected items.
        if(!isItemSelected(position))
            this.selectedItems.put(position, true);
        else
            this.selectedItems.delete(position);
    }

    private void removeSelection(){
        this.selectedItems = new SparseBooleanArray();
    }

    private int getSelectedCount(){
        return this.selectedItems.size();
    }

    private int [] getSelectedItemPositions(){
        int [] ret = new int[getSelectedCount()];
        // keyAt returns positions in ascending order, so items reach triggerAction in list order.
        for(int i = 0; i < getSelectedCount(); ++i)
            ret[i] = this.selectedItems.keyAt(i);
        return ret;
    }

    private boolean isItemSelected(int position){
        // SparseBooleanArray.get returns false for a position never put.
        return this.selectedItems.get(position);
    }
    /* end: Selection */

    /* Callbacks for MultiChoiceModeListener-interface */
    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        // The menu comes from the first row's getContextMenu, so it is the same for every
        // selection.
        mode.getMenuInflater().inflate(arrayAdapter.getContextMenu(0), menu);
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
        toggleSelection(position);
        // Title shows the running count, e.g. "3 ausgewählt" after three checks.
        mode.setTitle(getSelectedCount() + " ausgewählt");
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        ArrayList<I> list = new ArrayList<>();
        for(int selectedItemPosition : this.getSelectedItemPositions())
            list.add(arrayAdapter.getItem(selectedItemPosition));
        // triggerAction is skipped when nothing is selected; finish() still ends the mode, which
        // calls onDestroyActionMode and clears the selection.
        if(!list.isEmpty())
            this.triggerAction(item.getItemId(), list);
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        this.removeSelection();
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // Returning false tells Android the menu was not changed.
        return false;
    }
    /* end: Callbacks for MultiChoiceModeListener-interface */

    protected abstract void triggerAction(int menuItemId, ArrayList<I> items);
}
