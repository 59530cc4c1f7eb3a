/*
 * Shows users by name, and in layouts with more fields also the username and an extra text2 view
 * whose visibility depends on the group set with setCurrentFocusedGroup. Every row offers the
 * delete context menu.
 */
package de.valritec.deptsomat.array_adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.Group;
import de.valritec.deptsomat.application.User;

import java.util.ArrayList;

/**
 * Adapter for interfacing {@link User}s to listViews
 */
public class ArrayAdapterUser extends ArrayAdapterObjectABS<User> {
    /**
     * Must be set before rows of a non-TextView layout are drawn, because setTextView calls
     * isInUserValid on it there.
     */
    private Group currentFocusedGroup;

    public ArrayAdapterUser(Context context, ArrayList<User> values, int layout)
    {
        super(context, layout, values);
    }

    public void setCurrentFocusedGroup(Group group){
        this.currentFocusedGroup = group;
    }

    @Override
    protected void setTextView(View convertView, int position){
        TextView textView;
        TextView description;
        TextView textViewAdd;
        User user = getItem(position);
        try{
            textView = (TextView) convertView;
        } catch(Exception e){
            textView = (TextView) convertView.findViewById(R.id.text1);
            textViewAdd = (TextView) convertView.findViewById(R.id.text2);

            // text2 is visible only for users the focused group does not report as valid.
            if(this.currentFocusedGroup.isInUserValid(user))
                textViewAdd.setVisibility(View.INVISIBLE);
            else
                textViewAdd.setVisibility(View.VISIBLE);

            description = (TextView) convertView.findViewById(R.id.description);
            description.setText(user.getUsername());
        }
        textView.setText(user.getName());
    }

    @Override
    public int getContextMenu(int itemPosition)
    {
        // Returns the delete menu for every row, whatever the position.
        return R.menu.context_delete;
    }
}
