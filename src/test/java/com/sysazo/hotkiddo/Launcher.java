package com.sysazo.hotkiddo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs MainActivity under Robolectric against the stand-in of stubs/ on the sample
 * folder (or -Dfolder=...), doing only the system's part, and prints what the grid shows and what
 * the box server got. -Dstopped=true stops the stand-in before the app starts.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Starts the stand-in on the folder, points the app at it and registers WebSocketService's
     * binder for bindService, which the system does on a device.
     */
    static StandInServer serve(String folder) throws Exception {
        StandInServer server = new StandInServer(new File(folder));
        System.setProperty("hotkiddo.base_url", server.httpUrl);
        System.setProperty("hotkiddo.socket_url", server.socketUrl);
        Application app = RuntimeEnvironment.getApplication();
        WebSocketService service = Robolectric.setupService(WebSocketService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class), service.onBind(null));
        return server;
    }

    /**
     * Runs the main looper, as the system does while the app is up, until the condition holds or
     * the time is over, and tells whether it held.
     */
    static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    @Test
    public void start() throws Exception {
        StandInServer server = serve(System.getProperty("folder", "stubs/sample"));
        if (Boolean.getBoolean("stopped")) {
            server.stop();
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        runUntil(() -> false, 12000);
        ListAdapter grid = ((GridView) activity.findViewById(R.id.linear_channels_grid)).getAdapter();
        System.out.println("Grid: " + grid.getCount() + " channels");
        for (int i = 0; i < grid.getCount(); i++) {
            Channel channel = (Channel) grid.getItem(i);
            String poster = channel.events.size() > 0 && channel.events.get(0).posterUrl != null ? channel.events.get(0).posterUrl : "placeholder";
            System.out.println("  " + channel.zapNumber + " " + channel.name + ", logo " + channel.logoUrl + ", poster " + poster);
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog == activity.alertDialog && dialog.isShowing()) {
                System.out.println("Alert: " + ((android.widget.TextView) dialog.findViewById(R.id.content)).getText());
            } else if (dialog instanceof DeviceListDialog) {
                ListAdapter boxes = ((DeviceListDialog) dialog).devicesListView.getAdapter();
                for (int i = 0; i < boxes.getCount(); i++) {
                    Box box = (Box) boxes.getItem(i);
                    System.out.println("Picker: " + box.name + " (" + box.id + (box.active ? ")" : ", off)"));
                }
            }
        }
        System.out.println("Selected box: " + MainActivity.selectedDeviceId);
        System.out.println("Box server got: " + server.commands);
        server.stop();
    }
}
