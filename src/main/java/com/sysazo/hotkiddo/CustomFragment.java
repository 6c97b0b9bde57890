/*
 * Contract for fragments hosted by an activity, which forwards back presses, done and menu clicks,
 * and view creation to them.
 */
package com.sysazo.hotkiddo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface CustomFragment {
    public boolean handleBackPressed();
    public void handleDoneClick();
    public void handleMenuClick(Boolean isLinear);
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
