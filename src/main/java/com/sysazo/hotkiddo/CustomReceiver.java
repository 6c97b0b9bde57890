/*
 * Callbacks for a component that reacts to a web socket connection and to broadcast intents.
 */
package com.sysazo.hotkiddo;

import android.content.Context;
import android.content.Intent;

public interface CustomReceiver {
    public void handleWebSocketConnection();
    public void handleBroadcast(Context context, Intent intent);
}
