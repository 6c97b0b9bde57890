/*
 * Base for the app's screens. onCreate reads the device ID, opens the "my_prefs" preferences, and
 * builds the progress spinner, a Wi-Fi alert dialog and the slide animations, then adds
 * keyboard-hiding touch listeners and the app font across the view tree. Between onStart and
 * onStop it listens for "WEBSOCKET_BROADCAST_ACTION" broadcasts, which go to handleBroadcast, and
 * for Wi-Fi changes, and it binds WebSocketService through webSocketConnection. mBound and
 * webSocketMessenger are the shared binding state. They are set when the service connects and
 * cleared when it disconnects, when Wi-Fi drops or when the screen stops.
 */
package com.sysazo.hotkiddo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class BaseActivity extends AppCompatActivity implements CustomReceiver {
    public static final String SEARCH_MODE = "SEARCH_MODE";
    public static final String NORMAL_MODE = "NORMAL_MODE";
    public static final String KEYBOARD_MODE = "KEYBOARD_NUM_MODE";
    
    public static final int LINEAR_MODE = 1;
    public static final int VOD_MODE = 2;
    public static final int RECORDINGS_MODE = 3;
    
    public static final String SELECTED_DEVICE_ID = "Selected device id";

    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected, so it may only be used while
     * mBound is true.
     */
    protected Messenger webSocketMessenger;
    public static final int SEARCH_CHANNEL = 2, CHANGE_CHANNEL_MODE = 1;
    /**
     * Guards every unbindService call in this class, so the same binding is not released twice.
     */
    protected boolean mBound = false;
    protected ResponseReceiver receiver;
    /**
     * Static, so it reflects whichever BaseActivity screen was last paused or resumed anywhere in
     * the app, not this instance alone.
     */
    private static boolean mIsInForegroundMode;
    protected SharedPreferences settings;
    protected SharedPreferences.Editor editor;
    protected Animation slideLeftIn, slideLeftOut, slideUpIn, slideUpOut, slideDownIn, slideDownOut;
    protected TransparentProgressDialog pd;
    public static final String HOT_KIDS_LINEAR = "Hot Kids Linear";
    protected boolean vibrateOnTouch = false;
    protected UtilService utilService = UtilService.getInstance();
    /**
     * Secure ANDROID_ID of the device, rewritten by every onCreate and shared statically.
     */
    public static String ID;
    protected WifiManager wifiManager;
    protected CustomAlertDialog alertDialog;
    protected WifiReceiver mWifiReceiver;

    /**
     * The editor is opened here and kept in a field for later use, so lint's check for an
     * uncommitted edit is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        settings = getSharedPreferences("my_prefs", MODE_PRIVATE);
        editor = settings.edit();
        pd = new TransparentProgressDialog(this, R.drawable.spinner);
        mWifiReceiver = new WifiReceiver();
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Its OK button opens the system Wi-Fi settings and its cancel button finishes this
        // screen.
        alertDialog = new CustomAlertDialog(this, getResources().getString(R.string.attention),
                getResources().getString(R.string.wifi_error), getResources().getString(R.string.wifi), getResources().getString(R.string.exit), new CustomAlertDialog.CustomAlertDialogInterface() {
            @Override
            public void onOKClicked() {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

            @Override
            public void onCancelClicked() {
                finish();
            }
        });
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in_anim);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out_anim);
        slideUpIn = AnimationUtils.loadAnimation(this, R.anim.slide_up_in_anim);
        slideUpOut = AnimationUtils.loadAnimation(this, R.anim.slide_up_out_anim);
        slideDownIn = AnimationUtils.loadAnimation(this, R.anim.slide_down_in_anim);
        slideDownOut = AnimationUtils.loadAnimation(this, R.anim.slide_down_out_anim);
        // The first child of the decor view is the root handed to setupUI and setFont, so both
        // walk the whole window content below it.
        setupUI(((ViewGroup) getWindow().getDecorView()).getChildAt(0));
        utilService.setFont(this, ((ViewGroup) getWindow().getDecorView()).getChildAt(0));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // ResponseReceiver passes each broadcast with this action and the default category on to
        // handleBroadcast.
        IntentFilter filter = new IntentFilter("WEBSOCKET_BROADCAST_ACTION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiver();
        registerReceiver(receiver, filter);
        // BIND_AUTO_CREATE creates the service if needed; the Messenger arrives later and
        // asynchronously in webSocketConnection.onServiceConnected.
        Intent intent = new Intent(this, WebSocketService.class);
        bindService(intent, webSocketConnection, Context.BIND_AUTO_CREATE);
        // Scan results are accepted here but ignored by WifiReceiver; only Wi-Fi state and network
        // state changes act.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, mIntentFilter);
        // If Wi-Fi is already off when the screen starts, this shows the alert at once instead of
        // waiting for a broadcast.
        checkConnectivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // webSocketMessenger is null unless bound, so the message is only sent while a binding
        // exists.
        if (mBound) {
            // Create and send a message to the service
            Message msg = Message.obtain(null, 2, 0, 0);
            // A failed send is only logged, and the unbind below still runs.
            try {
                webSocketMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Release the connection to prevent leaks
            unbindService(webSocketConnection);
            mBound = false;
        }
        // Both receivers were registered in onStart, and Android throws when unregistering a
        // receiver that is not registered, so onStart must always run before onStop.
        unregisterReceiver(receiver);
        unregisterReceiver(mWifiReceiver);
        // The spinner is dismissed so it does not stay attached to a window that is going away.
        if (pd.isShowing())
            pd.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by other code through isInForeground.
        mIsInForegroundMode = false;
        if (pd.isShowing())
            pd.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForegroundMode = true;
    }

    public static boolean isInForeground() {
        return mIsInForegroundMode;
    }

    /**
     * Returns without effect when no view has focus, since there is then no window token to hide
     * the keyboard from.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(
                focused.getWindowToken(), 0);
    }

    /**
     * Walks the tree depth first: every view that is not an EditText gets a touch listener that
     * hides the keyboard, replacing any touch listener it already had. For example, a layout
     * holding a TextView and an EditText gives the layout and the TextView the listener, but not
     * the EditText.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(BaseActivity.this);
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection webSocketConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is wrapped in a Messenger so messages can be sent to the service. The
            // bound flag is set before handleWebSocketConnection runs, so that callback already
            // sees the binding as usable.
            webSocketMessenger = new Messenger(service);
            mBound = true;
            handleWebSocketConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service is lost unexpectedly; clearing both fields stops onStop
            // from sending to a dead Messenger.
            webSocketMessenger = null;
            mBound = false;
        }
    };

    protected class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(context, intent);
        }
    }

    /**
     * With Wi-Fi on, it binds the service and hides any open alert. With Wi-Fi off, it shows the
     * alert once, resetting its message first, and never shows it twice.
     */
    private void checkConnectivity() {
        if (wifiManager.isWifiEnabled()) {
            Intent intent = new Intent(this, WebSocketService.class);
            bindService(intent, webSocketConnection, Context.BIND_AUTO_CREATE);
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } else if (!alertDialog.isShowing()) {
            alertDialog.setMessage(getResources().getString(R.string.wifi_error));
            alertDialog.show();
        }
    }

    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi state and network state changes are handled. Scan results do nothing here.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Network state changes carry a NetworkInfo. When the intent carries none, the
                // Wi-Fi enabled state decides instead.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    NetworkInfo.State wifiState = networkInfo.getState();
                    // Only DISCONNECTED acts here: the binding is dropped first, then the alert is
                    // shown if it is not already open. Other states leave both untouched.
                    if (wifiState == NetworkInfo.State.DISCONNECTED) {
                        if (mBound) {
                            unbindService(webSocketConnection);
                            mBound = false;
                        }
                        if (!alertDialog.isShowing()) {
                            alertDialog.setMessage(getResources().getString(R.string.wifi_error));
                            alertDialog.show();
                        }
                    }
                } else if (!wifiManager.isWifiEnabled()) {
                    // Same unbind-then-alert steps as the DISCONNECTED case, taken when no
                    // NetworkInfo came with the intent and Wi-Fi is off.
                    if (mBound) {
                        unbindService(webSocketConnection);
                        mBound = false;
                    }
                    if (!alertDialog.isShowing()) {
                        alertDialog.setMessage(getResources().getString(R.string.wifi_error));
                        alertDialog.show();
                    }
                }
            }
        }
    }
}
