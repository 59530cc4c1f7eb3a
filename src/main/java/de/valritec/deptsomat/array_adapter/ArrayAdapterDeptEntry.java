/*
 * Fills a dept-entry row: one line with the other party and amount, then purpose, original amount
 * with an optional loan note, creator with creation time, and a "new" marker. All four text lines
 * share one colour: black for assets, red for debts, and blue for any entry that is no longer
 * open.
 */
package de.valritec.deptsomat.array_adapter;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.app.ActivityABS;
import de.valritec.deptsomat.application.DeptEntry;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Adapter interfacing {@link DeptEntry}
 */
public class ArrayAdapterDeptEntry extends ArrayAdapterObjectABS<DeptEntry> {
    public ArrayAdapterDeptEntry(ActivityABS context, ArrayList<DeptEntry> values)
    {
        super(context, R.layout.listview_dept_entry, values);
    }

    @Override
    protected void setTextView(View convertView, int position){
        int detailsColor;
        DeptEntry item = getItem(position);

        TextView pra = (TextView) convertView.findViewById(R.id.details_donor_recipient_amount);
        // An asset shows the recipient as debtor ("Schuldner"); otherwise the donor is shown as
        // creditor ("Gläubiger").
        if(item.isAsset()) {
            detailsColor = Color.BLACK;
            pra.setText(Html.fromHtml("Schuldner: <b>" + item.getUserRecipient().getName() + "</b> => <b>" + item.getAmount().toString() + "€</b>"));
        } else {
            detailsColor = Color.RED;
            pra.setText(Html.fromHtml("Gläubiger: <b>" + item.getUserDonor().getName() + "</b> => <b>" + item.getAmount().toString() + "€</b>"));
        }
        // Checked after the asset branch so a closed entry is blue whatever its direction.
        if(!item.isOpen())
            detailsColor = Color.BLUE;
        pra.setTextColor(detailsColor);

        TextView p = (TextView) convertView.findViewById(R.id.details_purpose);
        p.setText(item.getPurpose());
        p.setTextColor(detailsColor);

        String loan = "";
        // The loan suffix goes into the format string as an argument and stays "" for entries that
        // are not loans.
        if(item.getLoan())
            loan = " (" + getContext().getText(R.string.prompt_loan).toString() + ")";
        TextView au = (TextView) convertView.findViewById(R.id.details_amount_undivided);
        au.setText(getContext().getString(R.string.info_dept_entry_original_amount, item.getAmountUndivided().toString(), loan));
        au.setTextColor(detailsColor);

        // Timestamp.valueOf accepts only the JDBC form "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
        // IllegalArgumentException otherwise.
        Timestamp ts = Timestamp.valueOf(item.getTimestampCreation());
        // Formats in the device's default locale and time zone.
        DateFormat formatter = DateFormat.getDateTimeInstance();
        TextView cd = (TextView) convertView.findViewById(R.id.details_creator_date);
        cd.setText(getContext().getString(R.string.info_dept_entry_creator, item.getUserCreator().getName(), formatter.format(ts)));
        cd.setTextColor(detailsColor);

        View iV = convertView.findViewById(R.id.details_is_new);
        // INVISIBLE instead of GONE keeps the marker's space, so rows line up whether or not an
        // entry is new.
        if(item.isNew())
            iV.setVisibility(View.VISIBLE);
        else
            iV.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getContextMenu(int itemPosition){
        return 0;
    }
}
