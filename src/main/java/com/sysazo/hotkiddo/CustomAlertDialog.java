/*
 * A non-cancelable two-button dialog. Text and labels are stored by the constructor, update or
 * setMessage, and copied into the views in onStart, so changes show the next time the dialog is
 * shown. Either button plays click feedback, calls the matching callback and then dismisses.
 */
package com.sysazo.hotkiddo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class CustomAlertDialog extends Dialog
        implements
        View.OnClickListener {

    private Activity c;
    private Dialog d;
    private Button ok, cancel;
    private TextView content;
    private String contentText, title, okLabel, cancelLabel;
    private UtilService utilService = UtilService.getInstance();
    private CustomAlertDialogInterface cInterface;

    interface CustomAlertDialogInterface {
        void onOKClicked();

        void onCancelClicked();
    }

    public CustomAlertDialog(Activity a, String contentText, String title, String okLabel, String cancelLabel, CustomAlertDialogInterface cInterface) {
        super(a);
        this.c = a;
        this.contentText = contentText;
        this.title = title;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
        this.cInterface  = cInterface;
    }

    public void update(String contentText, String title, String okLabel, String cancelLabel, CustomAlertDialogInterface cInterface) {
        this.contentText = contentText;
        this.title = title;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
        this.cInterface  = cInterface;
    }

    public void setMessage(String message) {
        this.contentText = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.alert_dialog);
        // Back presses and outside taps do not close it, so only the two buttons do.
        setCancelable(false);
        ok = findViewById(R.id.ok);
        cancel = findViewById(R.id.cancel);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        content = findViewById(R.id.content);
        utilService.setFont(c, cancel, 2);
        utilService.setFont(c, content);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every show, which is what lets update and setMessage take effect after the first
        // display.
        content.setText(contentText);
        ok.setText(okLabel);
        cancel.setText(cancelLabel);
    }

    @Override
    public void onClick(View v) {
        utilService.performClick(c);
        // Buttons are told apart by view identity.
        if (v == ok) {
            cInterface.onOKClicked();
        } else if (v == cancel){
            cInterface.onCancelClicked();
        }
        // Dismisses after the callback, so the callback runs while the dialog is still showing.
        dismiss();
    }
}
