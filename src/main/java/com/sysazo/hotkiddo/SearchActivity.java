package com.sysazo.hotkiddo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a channel number and finishes with it as the result code, which MainActivity sends to
 * the box.
 */
public class SearchActivity extends Activity implements View.OnClickListener {

    private EditText channelNumber;
    private UtilService utilService = UtilService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        channelNumber = findViewById(R.id.channelNumber);
        findViewById(R.id.searchGoBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        utilService.performClick(this);
        String number = channelNumber.getText().toString();
        // An empty entry sends nothing and the screen stays.
        if (!number.equals("")) {
            setResult(Integer.parseInt(number));
            finish();
        }
    }
}
