/*
 * Binds a list of ShipmentException items to rows that each show a description and a check box,
 * reusing inflated rows through a ViewHolder stored as the row's tag. getView rebinds a holder on
 * every call, so its item and position always match what the row currently shows. The check box is
 * only set from the item's isChecked here and is never written back to the item.
 */
package com.zalritra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalritra.bean.ShipmentException;
import com.zalritra.delivery.R;

import java.util.List;

/**
 * The reasons of the report-problem form, one row each with a check box.
 */
public class ExceptionsAdapter extends BaseAdapter {

    /**
     * Caches the row's two child views so a reused row skips findViewById, and remembers the item
     * and position last bound to the row.
     */
    public static class ViewHolder {
        private final CheckBox checkBox;
        private final TextView description;
        /**
         * Reassigned on every bind, so after reuse this is the row's newest item, not the one it
         * was inflated for.
         */
        private ShipmentException shipmentException;
        private int position;

        ViewHolder(View row) {
            checkBox = (CheckBox) row.findViewById(R.id.exception_check_box);
            description = (TextView) row.findViewById(R.id.exception_description);
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public ShipmentException getShipmentException() {
            return shipmentException;
        }

        /**
         * Rows are reused, so a holder that showed position 3 may now show position 12; this
         * compares against the latest bind only.
         */
        public boolean isPosition(int position) {
            return this.position == position;
        }
    }

    private final Context context;
    private final List<ShipmentException> exceptions;

    public ExceptionsAdapter(Context context, List<ShipmentException> exceptions) {
        this.context = context;
        this.exceptions = exceptions;
    }

    /**
     * Returns the adapter's own list, the one passed to the constructor, so changes made through
     * it change what later getView calls draw.
     */
    public List<ShipmentException> getItems() {
        return exceptions;
    }

    @Override
    public int getCount() {
        return exceptions.size();
    }

    @Override
    public Object getItem(int position) {
        return exceptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // while leaving it to the ListView to attach.
            convertView = LayoutInflater.from(context).inflate(R.layout.exception_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.position = position;
        holder.shipmentException = exceptions.get(position);
        holder.description.setText(holder.shipmentException.getDescription());
        // Set on every bind; without it a reused row would keep the previous item's check mark.
        holder.checkBox.setChecked(holder.shipmentException.isChecked());
        return convertView;
    }
}
