package de.valritec.deptsomat.array_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Base of all adapters: inflates the row layout and hands the row to the subclass to fill.
 *
 * @param <I> the type of the data
 */
public abstract class ArrayAdapterObjectABS<I> extends ArrayAdapter<I> {
    private final int layout;
    /**
     * The list the adapter works on, so it always holds the current items.
     */
    private final ArrayList<I> items;

    /**
     * The adapter and getItems work on the same list passed in here, not a copy, so changes made
     * through getItems show in the rows once the adapter is notified.
     */
    public ArrayAdapterObjectABS(Context context, int layout, ArrayList<I> values) {
        super(context, layout, values);
        this.layout = layout;
        this.items = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse a recycled row when one is given. Inflate without attaching, because the list
        // attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.layout, parent, false);
        }
        // This runs for recycled rows too, so the subclass must set every view of the row, not
        // only those that differ.
        setTextView(convertView, position);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout and filling as the shown row.
        return getView(position, convertView, parent);
    }

    public ArrayList<I> getItems() {
        return this.items;
    }

    protected abstract void setTextView(View convertView, int position);

    public abstract int getContextMenu(int position);
}
