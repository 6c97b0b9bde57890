/*
 * Grid adapter with one row per Box. Each row shows the box name in a bold asset font, a check
 * icon on the box whose id equals MainActivity.selectedDeviceId, and a faded title and image for
 * inactive boxes. It reads the caller's list directly, so list changes appear when the grid
 * redraws.
 */
package com.sysazo.hotkiddo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    private final Activity context;
    private final ArrayList<Box> boxes;
    private LayoutInflater inflater;
    private Typeface font;

    public DeviceListAdapter(Activity context, ArrayList<Box> boxes) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The font is loaded from assets once per adapter, not once per row.
        this.font = Typeface.createFromAsset(this.context.getAssets(), "fonts/hotfont_bold.otf");
        this.boxes = boxes;
    }

    @Override
    public int getCount() {
        return boxes.size();
    }

    @Override
    public Object getItem(int position) {
        return boxes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the row id, so ids are not stable if the list is re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is ignored, so every
        // property below is set from scratch each time.
        View rowView = inflater.inflate(R.layout.device_item, null, true);
        TextView txtTitle = rowView.findViewById(R.id.device_name);
        ImageView bg = rowView.findViewById(R.id.box_image);
        try {
            txtTitle.setText(boxes.get(position).name);
            txtTitle.setTypeface(font);
            // Only the currently selected box gets the check icon; all other rows clear it.
            if (boxes.get(position).id.equals(MainActivity.selectedDeviceId)) {
                txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v_icon, 0);
            } else {
                txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            boolean active = boxes.get(position).active;
            // Inactive boxes are drawn at 20% opacity; active ones are reset to full, since state
            // is set on every call.
            if (!active) {
                txtTitle.setAlpha(0.2f);
                bg.setAlpha(0.2f);
            } else {
                txtTitle.setAlpha(1f);
                bg.setAlpha(1f);
            }

        } catch (Exception ex) {

        }

        return rowView;
    }
}
