/*
 * Shows one row per DeptsEntriesSum: the other user and the amount, a description line, and a
 * "new" marker. The entry type picks both the row's colour and text and, in getContextMenu, the
 * menu for the row. The two types awaiting a payback confirmation are blue; every other type is
 * black or red depending on the overall balance sign.
 */
package de.valritec.deptsomat.array_adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.app.ActivityABS;
import de.valritec.deptsomat.application.DeptEntry;
import de.valritec.deptsomat.application.DeptsEntriesSum;

import java.util.ArrayList;

public class ArrayAdapterDeptsEntriesSum extends ArrayAdapterObjectABS<DeptsEntriesSum> {
    public ArrayAdapterDeptsEntriesSum(ActivityABS context){
        // Starts with an empty list, so rows appear only once items are added to the adapter.
        super(context, R.layout.listview_depts_entries_sum, new ArrayList<DeptsEntriesSum>());
    }

    @Override
    protected void setTextView(View convertView, int position){
        TextView item = (TextView) convertView.findViewById(R.id.text1);
        TextView description = (TextView) convertView.findViewById(R.id.description);

        DeptsEntriesSum des = getItem(position);
        // The same amount string is shown for every type; only colour and description tell the
        // direction.
        item.setText(getContext().getString(R.string.info_depts_entries_sum, des.getUserInvolved().getName(), des.getAmount().toString()));

        // TYPE_TO_CONFIRM and TYPE_TO_GET_CONFIRMED mark pending paybacks; any other type falls
        // back to the overall balance sign.
        switch(des.getType()){
            case DeptEntry.TYPE_TO_CONFIRM:
                item.setTextColor(Color.BLUE);
                description.setText(R.string.info_to_confirm);
                break;
            case DeptEntry.TYPE_TO_GET_CONFIRMED:
                item.setTextColor(Color.BLUE);
                description.setText(R.string.info_to_get_confirmed);
                break;
            default:
                if(des.isOverallAsset()){
                    item.setTextColor(Color.BLACK);
                    description.setText(R.string.info_get_from);
                }
                else{
                    item.setTextColor(Color.RED);
                    description.setText(R.string.info_owe_to);
                }
                break;
        }

        View iV = convertView.findViewById(R.id.is_new);
        // INVISIBLE keeps the marker's space so rows stay aligned.
        if(des.hasNewDeptEntry())
            iV.setVisibility(View.VISIBLE);
        else
            iV.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getContextMenu(int itemPosition){
        // Follows the same three-way split as setTextView, so a pending row offers confirm or
        // abort and any other row offers a plain payback.
        switch(getItem(itemPosition).getType()){
            case DeptEntry.TYPE_TO_CONFIRM:
                return R.menu.context_confirm_payback;
            case DeptEntry.TYPE_TO_GET_CONFIRMED:
                return R.menu.context_abort_payback;
            default:
                return R.menu.context_payback;
        }
    }
}
