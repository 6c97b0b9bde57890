/*
 * Tests the rules behind the app's features: which channels and events the feed parse keeps, how a
 * bad feed fails, how a devices list moves the selected box, and what happens with Wi-Fi off at
 * start. Each test sets up a served folder, saved preferences or a broadcast, then waits for or
 * checks the visible outcome.
 */
package com.sysazo.hotkiddo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules and error paths that the features rest on.
 */
public class RulesTest extends AppTest {

    @Test
    public void feedParseDropsEndedEventsAndEmptyPostersRestoresAllowedAndRejectsABadChannel() throws Exception {
        // Channel 1 has an event that ended in 2000 and a running one with an empty PosterID.
        // Channel 2 has no events and is switched off in the saved settings.
        String folder = folderWith("[{\"ChannelID\":1,\"ZapNumber\":5,\"Channel\":\"A\",\"Events\":["
                + "{\"PosterID\":\"7\",\"StartTime\":\"20000101000000\",\"EndTime\":\"20000101010000\"},"
                + "{\"PosterID\":\"\",\"StartTime\":\"20000101000000\",\"EndTime\":\"20991231000000\"}]},"
                + "{\"ChannelID\":2,\"ZapNumber\":6,\"Channel\":\"B\",\"Events\":[]}]");
        serve(folder);
        // Commit, not apply, so the settings are written before the service reads them.
        prefs().edit().putString("Channel Settings", "{\"2\":false}").commit();
        List<Object> results = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        ChannelsService.getInstance().getLinearChannels(app).done(results::add);
        waitFor(() -> results.size() == 1);
        // Only channel 1 is left, holding just the running event, whose empty poster gives a null
        // posterUrl.
        List<Channel> allowed = (List<Channel>) results.get(0);
        assertEquals(1, allowed.size());
        assertEquals(1, allowed.get(0).events.size());
        assertNull(allowed.get(0).events.get(0).posterUrl);
        // Overwrites the served feed with a channel that has no ZapNumber.
        Files.write(Paths.get(folder, "HotKidsRc/KidsRC.json"), "[{\"ChannelID\":3,\"Channel\":\"C\",\"Events\":[]}]".getBytes("UTF-8"));
        // Passing true fetches again, so the parse fails with the JSON library's missing-key
        // message.
        ChannelsService.getInstance().getAllLinearChannels(app, true).fail(results::add);
        waitFor(() -> results.size() == 2);
        assertEquals("No value for ZapNumber", results.get(1));
        // Passing false gives its result with no wait: both channels from the first fetch,
        // including the disabled one.
        ChannelsService.getInstance().getAllLinearChannels(app, false).done(results::add);
        assertEquals(2, ((List<Channel>) results.get(2)).size());
    }

    @Test
    public void gridShowsNoChannelsTextWhenNoneIsAllowed() throws Exception {
        prefs().edit().putString("Channel Settings", "{\"10\":false,\"20\":false,\"30\":false}").commit();
        serve("stubs/sample");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.no_channels).getVisibility() == View.VISIBLE);
        assertEquals(0, grid(main).getCount());
    }

    @Test
    public void devicesListKeepsTheSavedBoxOnlyIfListedAndActiveAndOneBoxIsTheServer() throws Exception {
        MainActivity main = startMain();
        // Clears the picker shown at start, so a later non-null picker is a fresh one.
        picker().dismiss();
        MainActivity.selectedDeviceId = "b";
        // With "b" listed and its flag "0", the selection stays "b" and no picker opens.
        devices(main, "[[\"A\",\"a\",true],[\"B\",\"b\",\"0\"]]");
        assertEquals("b", MainActivity.selectedDeviceId);
        assertNull(picker());
        // With "b" flagged false, the selection moves to "a" and a picker opens.
        devices(main, "[[\"Z\",\"z\",true],[\"B\",\"b\",false],[\"A\",\"a\",true]]");
        assertEquals("a", MainActivity.selectedDeviceId);
        assertNotNull(picker());
        // A list with a single row sets the selection to "SERVER".
        devices(main, "[[\"A\",\"a\",true]]");
        assertEquals("SERVER", MainActivity.selectedDeviceId);
    }

    @Test
    public void wifiOffAtStartShowsTheWifiAlertAndExitLeaves() throws Exception {
        serve("stubs/sample");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        // Wi-Fi is turned off after create but before start, so the check in start sees it off.
        main.wifiManager.setWifiEnabled(false);
        controller.start();
        assertTrue(main.alertDialog.isShowing());
        main.alertDialog.findViewById(R.id.cancel).performClick();
        assertTrue(main.isFinishing());
    }

    private static void devices(MainActivity main, String rows) {
        main.handleBroadcast(main, new Intent("WEBSOCKET_BROADCAST_ACTION")
                .putExtra("WEBSOCKET_BROADCAST_MSG", "Devices List")
                .putExtra("WEBSOCKET_BROADCAST_DATA", "{\"Type\":\"Devices List\",\"Data\":" + rows + "}"));
    }
}
