/*
 * Shows MixedData key/value pairs, with the value as the main text and the key as the description
 * line. A bare TextView row shows only the value.
 */
package de.valritec.deptsomat.array_adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.valritec.deptsomat.R;

import java.util.ArrayList;

/**
 * Adapter for interfacing {@link MixedData} key/value items to listViews
 */
public class ArrayAdapterMixedData extends ArrayAdapterObjectABS<MixedData> {
    public ArrayAdapterMixedData(Context context, ArrayList<MixedData> values)
    {
        super(context, R.layout.listview_item_with_description, values);
    }

    @Override
    protected void setTextView(View convertView, int position){
        TextView textView;
        TextView description;
        MixedData md = getItem(position);
        try{
            // Any layout that is not a TextView throws here, and the catch fills text1 and
            // description inside it.
            textView = (TextView) convertView;
        } catch(Exception e){
            textView = (TextView) convertView.findViewById(R.id.text1);
            description = (TextView) convertView.findViewById(R.id.description);
            description.setText(md.getKey());
        }
        textView.setText(md.getValue());
    }

    @Override
    public int getContextMenu(int itemPosition){
        return 0;
    }
}
