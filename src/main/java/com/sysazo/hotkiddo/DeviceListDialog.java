/*
 * Cancelable popup listing boxes in a grid, sorted with active boxes first and then by name.
 * Tapping an active box stores its id in MainActivity.selectedDeviceId, reports its position and
 * closes. Taps on inactive boxes do nothing. The adapter is built in onStart, so a list passed to
 * update appears the next time the dialog is shown.
 */
package com.sysazo.hotkiddo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceListDialog extends Dialog
  implements
  View.OnClickListener {

  public Activity c;
  public Dialog d;
  public GridView devicesListView;
  public ImageButton close;
  private DeviceListAdapter adapter;
  private ArrayList<Box> boxes;
  private DeviceListDialogInterface mInterface;
  private UtilService utilService = UtilService.getInstance();

  interface DeviceListDialogInterface {
    void onDeviceSelected(int position);
  }

  public DeviceListDialog(Activity a, ArrayList<Box> boxes, DeviceListDialogInterface mInterface) {
    super(a);
    this.c = a;
    this.boxes = boxes;
    // Sorts the caller's list in place, so the positions given to onDeviceSelected index that
    // sorted list.
    Collections.sort(this.boxes, new CustomComparator());
    this.mInterface  = mInterface;
  }

  public void update(ArrayList<Box> boxes) {
    this.boxes = boxes;
    Collections.sort(this.boxes, new CustomComparator());
  }

  public class CustomComparator implements Comparator<Box> {
    @Override
    public int compare(Box b1, Box b2) {
      // Activity ranks first and name breaks ties. For an active "B" against an inactive "A" it
      // returns -1, putting B first; two active boxes compare by name.
      return b1.active == b2.active ? b1.name.compareTo(b2.name) : b1.active ? -1 : 1;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    setContentView(R.layout.devices_popup);
    devicesListView = findViewById(R.id.device_list);

    setCancelable(true);

    devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Inactive entries ignore taps, which also skips click feedback and leaves the dialog
        // open.
        if (boxes.get(position).active) {
          utilService.performClick(c);
          MainActivity.selectedDeviceId = boxes.get(position).id;
          mInterface.onDeviceSelected(position);
          dismiss();
        }
      }
    });

    utilService.setFont(c, findViewById(R.id.alert2), 1);
    utilService.setFont(c, findViewById(R.id.alert1), 1);
    utilService.setFont(c, findViewById(R.id.popup_title), 1);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // A new adapter on each show picks up whatever list update last stored.
    adapter = new DeviceListAdapter(c, boxes);
    devicesListView.setAdapter(adapter);
  }

  @Override
  public void onClick(View v) {
    dismiss();
  }
}
