/*
 * Single shared instance. The static vibrate and sound flags are loaded by initKeyboardState,
 * written by updateKeyboardState and read by performClick on each key press. sendMsgToSocket wraps
 * a text and a mode into message 3 for WebSocketService's handler. The setFont pair walks a view
 * tree and sets the regular font, or picks bold for a single TextView.
 */
package com.sysazo.hotkiddo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Key feedback, fonts and messages to WebSocketService, shared by every screen.
 */
public class UtilService {

    /**
     * Created when the class loads, so getInstance needs no lock and never returns null.
     */
    private static UtilService instance = new UtilService();
    /**
     * Static, so every screen sees the last choice. Saved in "my_prefs" and false when unset.
     */
    public static boolean vibrate = false;
    public static boolean sound = false;

    public static UtilService getInstance() {
        return instance;
    }

    private UtilService() {
    }

    public void initKeyboardState(Context context) {
        SharedPreferences settings = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Missing keys fall back to false, so a fresh install has neither vibration nor sound.
        vibrate = settings.getBoolean("vibrate", false);
        sound = settings.getBoolean("sound", false);
    }

    public void updateKeyboardState(Context context, boolean vibrate, boolean sound) {
        UtilService.vibrate = vibrate;
        UtilService.sound = sound;
        SharedPreferences.Editor editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("vibrate", vibrate);
        editor.putBoolean("sound", sound);
        // commit writes synchronously, so the flags are on disk before the method returns.
        editor.commit();
    }

    public void performClick(Context context) {
        // A 50 millisecond pulse per click.
        if (vibrate) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        }
        if (sound) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    /**
     * Sends message 3 with "msg" and "mode" to WebSocketService. Nothing is sent while not bound.
     */
    public void sendMsgToSocket(String msg, String mode, boolean bound, Messenger messenger) {
        // When not bound, the messenger may be null, and it is never touched.
        if (!bound) {
            return;
        }
        // What 3 selects the send branch in WebSocketService's handler, which reads only the
        // Bundle; the two zero arguments go unused there.
        Message message = Message.obtain(null, 3, 0, 0);
        Bundle data = new Bundle();
        data.putString("msg", msg);
        data.putString("mode", mode);
        message.setData(data);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged, and the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Puts the regular font on every TextView under the view.
     */
    public void setFont(Context context, View view) {
        if (view instanceof TextView) {
            setFont(context, (TextView) view, 1);
        } else if (view instanceof ViewGroup) {
            // Recursion covers nested groups at any depth; views that are neither TextView nor
            // ViewGroup are skipped.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setFont(context, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Type 2 is bold, any other type regular.
     */
    public void setFont(Context context, TextView view, int type) {
        String font = type == 2 ? "fonts/hotfont_bold.otf" : "fonts/hotfont_regular.otf";
        // The typeface is loaded from assets anew on each call.
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
    }
}
