/*
 * Shows groups in a list, either in a bare TextView layout with only the name, or in a layout that
 * also has a description line saying whether the logged-in user is admin or member. The admin flag
 * also picks the row's context menu: delete for admins, leave for members.
 */
package de.valritec.deptsomat.array_adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.Group;

import java.util.ArrayList;

/**
 * Adapter for interfacing {@link Group}s to listViews
 */
public class ArrayAdapterGroup extends ArrayAdapterObjectABS<Group> {
    public ArrayAdapterGroup(Context context, ArrayList<Group> values, int layout)
    {
        super(context, layout, values);
    }

    @Override
    protected void setTextView(View convertView, int position){
        TextView textView;
        TextView description;
        Group group = getItem(position);
        // A bare TextView row passes the cast; any other layout throws, and the catch looks up
        // text1 and description inside it instead.
        try{
            textView = (TextView) convertView;
        } catch(Exception e){
            textView = (TextView) convertView.findViewById(R.id.text1);
            description = (TextView) convertView.findViewById(R.id.description);
            if(group.isLoggedUserAdmin())
                description.setText(getContext().getString(R.string.info_group_admin, ""));
            else
                description.setText(R.string.info_group_member);
        }
        textView.setText(group.getName());
    }

    @Override
    public int getContextMenu(int itemPosition){
        return (getItem(itemPosition).isLoggedUserAdmin()) ?
                R.menu.context_delete : R.menu.context_leave;
    }
}
