/*
 * Settings screen with two toggle buttons for key vibration and key sound. Each click passes the
 * flipped flag to UtilService.updateKeyboardState and then redraws from the static UtilService
 * flags, so a button shows whatever state the service ended up holding.
 */
package com.sysazo.hotkiddo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class KeyboardSettingsActivity extends Activity {

	private Button  vibrate, sound;
	private UtilService utilService = UtilService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyboard_settings);


        vibrate = findViewById(R.id.vibrate_switch);
        // Selected state mirrors the current flag when the screen opens.
        vibrate.setSelected(UtilService.vibrate);
        vibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context is passed so the saved setting is not tied to this
                // activity's lifetime.
                utilService.updateKeyboardState(getApplicationContext(), !UtilService.vibrate, UtilService.sound);
                vibrate.setSelected(UtilService.vibrate);
                setText(vibrate, UtilService.vibrate);
            }
        });

        sound = findViewById(R.id.sound_switch);
        sound.setSelected(UtilService.sound);
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utilService.updateKeyboardState(getApplicationContext(), UtilService.vibrate, !UtilService.sound);
                sound.setSelected(UtilService.sound);
                setText(sound, UtilService.sound);
            }
        });

        utilService.setFont(this, sound);
        utilService.setFont(this, vibrate);

        // Initial labels are set once both buttons have their fonts.
        setText(sound, UtilService.sound);
        setText(vibrate, UtilService.vibrate);
	}

    private void setText(Button button, boolean state) {
        final float scale = this.getResources().getDisplayMetrics().density;
        // Converts 30dp to pixels and rounds. At density 2.0 that is 30*2 + 0.5 = 60.5, which
        // truncates to 60.
        int dpAsPixels = (int) (30*scale + 0.5f);

        // The on state pads the left side, pushing the label right, and the off state pads the
        // right, pushing it left. The other side's padding is zeroed each time.
        if (state) {
            button.setText("כן");
            button.setPadding(dpAsPixels,0,0,0);
        } else {
            button.setText("לא");
            button.setPadding(0,0,dpAsPixels,0);
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
