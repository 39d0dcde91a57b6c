/*
 * Turns DrawerItem objects into drawer rows from a single layout. For each row it decides between
 * header and item by whether the DrawerItem has a title.
 */
package com.jaltefen.fuelcalculator;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the drawer rows: a header row shows its title in bold, an item row its icon and name.
 */
public class DrawerArrayAdapter extends ArrayAdapter<DrawerItem> {
    private final int layoutResID;

    public DrawerArrayAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is; a new one is inflated only when the list offers none.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.imgDrawerItemIcon);
        TextView text = (TextView) view.findViewById(R.id.txtDrawerItemText);

        if (item.getTitle() != null) {
            // Both branches set icon visibility and typeface, since a recycled view may come from
            // the other kind of row; without the reset an item could stay bold or a header could
            // keep an icon.
            icon.setVisibility(View.GONE);
            text.setText(item.getTitle());
            text.setTypeface(null, Typeface.BOLD);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(item.getImgResID());
            text.setText(item.getItemName());
            text.setTypeface(null, Typeface.NORMAL);
        }
        return view;
    }
}
