/*
 * Abstract base for the app's fragments. onCreateView makes the progress dialog and then asks the
 * subclass for its view. onStart registers the broadcast receiver and binds the service, and
 * onStop undoes both. The service connection fills webSocketMessenger and mBound, which
 * UtilService.sendMsgToSocket takes as its messenger and bound arguments.
 * handleWebSocketConnection runs only once the messenger exists.
 */
package com.sysazo.hotkiddo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binds WebSocketService and receives its broadcasts between onStart and onStop, as BaseActivity
 * does, handing them to handleWebSocketConnection and handleBroadcast. The view comes from
 * createView.
 */
public abstract class BaseFragment extends Fragment implements CustomFragment, CustomReceiver {
    protected UtilService utilService = UtilService.getInstance();
    protected TransparentProgressDialog pd;
    protected Messenger webSocketMessenger;
    /**
     * True only from onServiceConnected until onServiceDisconnected or onStop; onStop reads it to
     * decide whether to call unbindService.
     */
    protected boolean mBound = false;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(context, intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made here because getActivity needs the fragment attached; each view creation makes a
        // new dialog.
        pd = new TransparentProgressDialog(getActivity(), R.drawable.spinner);
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action matches the one WebSocketService.broadcast puts on every intent, so all
        // socket events reach handleBroadcast while the fragment is started.
        getActivity().registerReceiver(receiver, new IntentFilter("WEBSOCKET_BROADCAST_ACTION"));
        getActivity().bindService(new Intent(getActivity(), WebSocketService.class), webSocketConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBound) {
            getActivity().unbindService(webSocketConnection);
            mBound = false;
        }
        // Pairs with the registration in onStart, so each start and stop cycle registers exactly
        // once.
        getActivity().unregisterReceiver(receiver);
    }

    private ServiceConnection webSocketConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            webSocketMessenger = new Messenger(service);
            mBound = true;
            // Runs after the messenger is set, so a subclass can send at once from it.
            handleWebSocketConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing these makes sendMsgToSocket's bound check drop later sends.
            webSocketMessenger = null;
            mBound = false;
        }
    };
}
