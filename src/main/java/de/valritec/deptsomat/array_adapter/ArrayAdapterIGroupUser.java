/*
 * Lists group users and filters them as the user types. originalList keeps the full, unfiltered
 * set; the filter searches it and publishes matches by replacing the adapter's shown items. The
 * overridden clear, add and addAll change originalList too, so the filter keeps working after the
 * data changes. The filter itself calls the superclass versions so that its results never leak
 * into originalList.
 */
package de.valritec.deptsomat.array_adapter;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.IGroupUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Adapter for interfacing {@link IGroupUser}s to listViews
 */
public class ArrayAdapterIGroupUser extends ArrayAdapterObjectABS<IGroupUser> {
    /**
     * Full list the filter searches; the adapter's own items may be just the current matches.
     */
    private final ArrayList<IGroupUser> originalList;

    public ArrayAdapterIGroupUser(Context context, ArrayList<IGroupUser> values)
    {
        super(context, android.R.layout.simple_list_item_activated_1, values);

        // A copy, so later filtering of the shown items does not shrink this list.
        this.originalList = new ArrayList<>(values);
    }

    @Override
    public Filter getFilter(){
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<IGroupUser> resultsSuggestions;
                if(constraint != null) {
                    resultsSuggestions = new ArrayList<>();
                    // first search for full name matches beginning with constraint (case doesn't matter)
                    for (IGroupUser each : originalList) {
                        // Case-insensitive prefix match on the full name using German case rules;
                        // "ma" matches "Max M" but not "Emma".
                        if (each.getName().toLowerCase(Locale.GERMANY).startsWith(constraint.toString().toLowerCase(Locale.GERMANY)))
                            resultsSuggestions.add(each);
                    }
                    // then for full name containing constraint (case doesn't matter)
                    if (resultsSuggestions.isEmpty()) {
                        // Runs only when no name starts with the constraint, so "ma" then finds
                        // "Emma" by substring.
                        for (IGroupUser each : originalList) {
                            if (each.getName().toLowerCase(Locale.GERMANY).contains(constraint.toString().toLowerCase(Locale.GERMANY)))
                                resultsSuggestions.add(each);
                        }
                    }
                }
                else{
                    // With no constraint the full list is published, and it is the list object
                    // itself, not a copy.
                    resultsSuggestions = originalList;
                }

                FilterResults results = new FilterResults();
                results.values = resultsSuggestions;
                results.count = resultsSuggestions.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if(results != null) {
                    ArrayList<IGroupUser> newValues = (ArrayList<IGroupUser>)results.values;
                    if(newValues != null){
                        // Skips rebuilding and redrawing when the matches equal what is already
                        // shown.
                        if(!getItems().equals(newValues)) {
                            // Calls the superclass methods directly; the overrides would also
                            // empty originalList and fill it with only the matches.
                            ArrayAdapterIGroupUser.super.clear();
                            ArrayAdapterIGroupUser.super.addAll(newValues);
                            ArrayAdapterIGroupUser.this.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void setTextView(View convertView, int position){
        TextView textView;
        TextView description;
        IGroupUser gu = getItem(position);
        try{
            // A bare TextView row shows just the name; other layouts throw on the cast and get the
            // key in their description line.
            textView = (TextView) convertView;
        } catch(Exception e){
            textView = (TextView) convertView.findViewById(R.id.text1);
            description = (TextView) convertView.findViewById(R.id.description);
            description.setText(gu.getKey());
        }
        textView.setText(gu.getName());
    }

    @Override
    public void clear(){
        // Clears the unfiltered list too, so a later filter cannot bring back removed users.
        this.originalList.clear();
        super.clear();
    }

    @Override
    public void add(IGroupUser object){
        this.originalList.add(object);
        super.add(object);
    }

    @Override
    public void addAll(Collection<? extends IGroupUser> collection){
        this.originalList.addAll(collection);
        super.addAll(collection);
    }

    @Override
    public int getContextMenu(int itemPosition){
        return 0;
    }
}
