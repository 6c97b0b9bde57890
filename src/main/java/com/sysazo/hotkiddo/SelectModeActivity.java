/*
 * Mode chooser started for a result. Each of the three mode buttons sets its BaseActivity mode
 * constant as the result code before finishing. Any other clicked view, which here is only
 * removeChannelMode, finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.sysazo.hotkiddo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * A button per mode finishes with that mode's code as the result. removeChannelMode just closes.
 */
public class SelectModeActivity extends Activity implements View.OnClickListener {

    private View linearModeBtn, vodModeBtn, recordingsModeBtn;
    private UtilService utilService = UtilService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_mode_layout);
        linearModeBtn = findViewById(R.id.linearModeBtn);
        vodModeBtn = findViewById(R.id.vodModeBtn);
        recordingsModeBtn = findViewById(R.id.recordingsModeBtn);
        linearModeBtn.setOnClickListener(this);
        vodModeBtn.setOnClickListener(this);
        recordingsModeBtn.setOnClickListener(this);
        findViewById(R.id.removeChannelMode).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        utilService.performClick(this);
        // Views are compared by identity with the ones kept in onCreate, so the remove button
        // matches none of them.
        if (v == linearModeBtn) {
            setResult(BaseActivity.LINEAR_MODE);
        } else if (v == vodModeBtn) {
            setResult(BaseActivity.VOD_MODE);
        } else if (v == recordingsModeBtn) {
            setResult(BaseActivity.RECORDINGS_MODE);
        }
        // Runs for every click, including the remove button.
        finish();
    }
}
