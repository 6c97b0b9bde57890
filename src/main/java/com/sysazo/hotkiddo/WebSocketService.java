/*
 * Keeps one WebSocketClient, driven by messages that reach the handler through the bound
 * Messenger. connect builds a client only when there is none or the old one is closed. send builds
 * a JSON frame from the Bundle plus the selected device id and the client id. The client's
 * callbacks turn each socket event into a broadcast, named by the frame's Type field or by a fixed
 * event name. Message 2 drops the client, so the next message 1 builds a new one.
 */
package com.sysazo.hotkiddo;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * Holds the websocket to the box server. Bound through a Messenger: message 1 connects, 2 closes
 * and 3 sends the Bundle's "msg" and "mode". Every frame and every open, close and error is
 * broadcast as WEBSOCKET_BROADCAST_ACTION.
 */
public class WebSocketService extends Service {
    private WebSocketClient client;
    /**
     * Created on the main thread when the service is made, so handleMessage and the posted
     * broadcasts run there. Other what values are ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                connect();
            } else if (msg.what == 2) {
                if (client != null) {
                    client.close();
                    // Nulling after close lets connect build a fresh client; until then send's
                    // null check drops every frame.
                    client = null;
                }
            } else if (msg.what == 3) {
                send(msg.getData());
            }
        }
    };
    private final Messenger messenger = new Messenger(handler);

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Opens the socket to the "hotkiddo.socket_url" setting unless one is open or opening.
     */
    private void connect() {
        // A client that is still opening is not closed, so repeated connect messages don't open a
        // second socket.
        if (client != null && !client.isClosed()) {
            return;
        }
        // The address comes from the hotkiddo.socket_url system property, with a built-in default
        // when it is unset.
        client = new WebSocketClient(URI.create(System.getProperty("hotkiddo.socket_url", "ws://kidsremote.example:8080"))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                broadcast("WEBSOCKET_SERVER_CONNECTED", "");
            }

            @Override
            public void onMessage(String message) {
                try {
                    // A frame that is not JSON or has no Type throws and is dropped without a
                    // broadcast; otherwise the whole text goes out as the data.
                    broadcast(new JSONObject(message).getString("Type"), message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                broadcast("WEBSOCKET_SERVER_DICONNECTED", reason);
            }

            @Override
            public void onError(Exception ex) {
                // String.valueOf turns a null message into the text "null" instead of a null
                // extra.
                broadcast("WEBSOCKET_SERVER_CONNECTION_ERROR", String.valueOf(ex.getMessage()));
            }
        };
        client.connect();
    }

    private void send(Bundle data) {
        // Frames sent before the socket opens or after it closes are dropped silently.
        if (client == null || !client.isOpen()) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("Msg", data.getString("msg"));
            obj.put("Mode", data.getString("mode"));
            // The static fields are read at send time, so a box chosen after connecting is used
            // from then on.
            obj.put("DeviceID", MainActivity.selectedDeviceId);
            obj.put("ClientID", BaseActivity.ID);
            client.send(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The socket's callbacks run on its own thread; the broadcast goes out from the main thread.
     */
    private void broadcast(String msg, String data) {
        final Intent intent = new Intent("WEBSOCKET_BROADCAST_ACTION");
        intent.putExtra("WEBSOCKET_BROADCAST_MSG", msg);
        intent.putExtra("WEBSOCKET_BROADCAST_DATA", data);
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }
}
