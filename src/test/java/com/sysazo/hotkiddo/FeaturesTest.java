/*
 * Robolectric feature tests. Each starts MainActivity against the served stubs folder, then drives
 * views, activities and broadcasts. Each checks what the grid, dialogs, preferences and the
 * server's command log show. Loading and socket traffic finish asynchronously, so checks wait
 * through waitFor, which runs the main looper until a condition holds. The upkeep test moves the
 * looper clock with idleFor instead.
 */
package com.sysazo.hotkiddo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One test a feature, each run from a new start of the app.
 */
public class FeaturesTest extends AppTest {

    @Test
    public void startShowsTheAllowedChannelsWithZapNumberLogoAndPosterOrPlaceholder() throws Exception {
        // Saved before start, so channel 30 is disallowed and the sample's three channels show as
        // two cells.
        prefs().edit().putString("Channel Settings", "{\"30\":false}").commit();
        MainActivity main = startMain();
        GridView grid = (GridView) main.findViewById(R.id.linear_channels_grid);
        // Waits until both cells are laid out, the first logo is set and the first poster has been
        // replaced by a loaded image.
        waitFor(() -> grid.getChildCount() == 2 && image(grid.getChildAt(0), R.id.channelLogo) != null
                && image(grid.getChildAt(0), R.id.channelPoster) != R.drawable.kiddo_placeholder);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("24", ((TextView) grid.getChildAt(1).findViewById(R.id.channelZapNumber)).getText().toString());
        // The second cell keeps the placeholder, which the helper reports as its resource id
        // rather than -1.
        assertEquals(R.drawable.kiddo_placeholder, (int) image(grid.getChildAt(1), R.id.channelPoster));
    }

    /**
     * The resource an ImageView shows, -1 for a loaded image, null for none.
     */
    private static Integer image(View cell, int id) {
        Drawable drawable = ((ImageView) cell.findViewById(id)).getDrawable();
        // The shadow gives the resource the drawable was created from, so no bitmaps need
        // comparing.
        return drawable == null ? null : shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void tapOnAChannelZapsTheSelectedBox() throws Exception {
        MainActivity main = startMain();
        ((GridView) main.findViewById(R.id.linear_channels_grid)).performItemClick(null, 2, 2);
        // Each logged command names the box, the number and the mode, so this also proves the
        // default box box-kids was targeted.
        waitFor(() -> server.commands.contains("box box-kids <- 36 (Hot Kids Linear)"));
    }

    @Test
    public void pauseTogglesItsLookAndSendsItsKey() throws Exception {
        MainActivity main = startMain();
        View pause = main.findViewById(R.id.pauseBtn);
        pause.performClick();
        // The selected state carries the paused look; the second click turns it back.
        assertTrue(pause.isSelected());
        waitFor(() -> server.commands.contains("box box-kids <- 63241 (NORMAL_MODE)"));
        pause.performClick();
        assertFalse(pause.isSelected());
    }

    @Test
    public void withTheServersDownTheLoadFailureIsToastedAndTheBoxAlertShows() throws Exception {
        // Stopping right after serving leaves the app's addresses set but nothing listening, so
        // every request is refused.
        serve("stubs/sample");
        server.stop();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Both the load failure toast and the box alert must appear; the toast text is the refused
        // connection's message.
        waitFor(() -> main.alertDialog.isShowing() && "Connection refused".equals(ShadowToast.getTextOfLatestToast()));
        TextView content = (TextView) main.alertDialog.findViewById(R.id.content);
        assertEquals(main.getString(R.string.box_error), content.getText().toString());
        // The second call waits for the first and then fails on its own fetch.
        List<Object> failures = new ArrayList<>();
        ChannelsService.getInstance().getAllLinearChannels(main, false).fail(failures::add);
        ChannelsService.getInstance().getAllLinearChannels(main, false).fail(failures::add);
        // One failure per call is needed, so neither call may be left pending behind the other.
        waitFor(() -> failures.size() == 2);
    }

    @Test
    public void pickerListsActiveBoxesFirstAndSelectsOnlyAnActiveOne() throws Exception {
        MainActivity main = startMain();
        DeviceListDialog picker = picker();
        ListAdapter boxes = picker.devicesListView.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < boxes.getCount(); i++) {
            names.add(((Box) boxes.getItem(i)).name);
        }
        // Active boxes come first, so Bedroom at position 2 is the inactive one.
        assertEquals("[Kids room, Living room, Bedroom]", names.toString());
        // Start has already selected box-kids before any tap.
        assertEquals("box-kids", MainActivity.selectedDeviceId);
        // Tapping the inactive box leaves the picker open.
        picker.devicesListView.performItemClick(null, 2, 2);
        assertTrue(picker.isShowing());
        picker.devicesListView.performItemClick(null, 1, 1);
        assertFalse(picker.isShowing());
        assertEquals("box-living", MainActivity.selectedDeviceId);
        // The choice is stored under "Selected device id" in my_prefs, so it outlives the process.
        assertEquals("box-living", prefs().getString("Selected device id", null));
        // The settings button shows the same picker instance again.
        main.findViewById(R.id.boxSettingsBtn).performClick();
        assertTrue(picker.isShowing());
    }

    @Test
    public void drawerOpensAndBackClosesItBeforeLeaving() throws Exception {
        MainActivity main = startMain();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.drawerToggle).performClick();
        // The drawer slides as frames are drawn; computeScroll is a frame's part of that.
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.RIGHT);
        });
        // The first back press only closes the drawer, which is why the activity is still not
        // finishing after it.
        main.onBackPressed();
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(Gravity.RIGHT);
        });
        assertFalse(main.isFinishing());
        // With the drawer closed, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void channelSettingsFlipOneOrAllAndTheGridFollows() throws Exception {
        MainActivity main = startMain();
        // Started while MainActivity runs, so a flip can be seen in its live grid.
        ChannelSettingsActivity settings = Robolectric.setupActivity(ChannelSettingsActivity.class);
        ListView list = (ListView) settings.findViewById(R.id.channelsList);
        View selectAll = settings.findViewById(R.id.selectAll);
        // Three rows and select-all checked, since nothing is disallowed yet.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertTrue(selectAll.isSelected());
        // getView without a convertView builds a fresh row for the first channel, id 10 in the
        // saved JSON below.
        View allowed = list.getAdapter().getView(0, null, list).findViewById(R.id.channelCHB);
        assertTrue(allowed.isSelected());
        allowed.performClick();
        assertFalse(allowed.isSelected());
        assertFalse(selectAll.isSelected());
        assertEquals(2, grid(main).getCount());
        // The saved map lists every channel id, with only 10 switched off.
        assertEquals("{\"10\":false,\"20\":true,\"30\":true}", prefs().getString("Channel Settings", null));
        // Select-all turns every channel back on, so the grid returns to three cells.
        selectAll.performClick();
        assertEquals(3, grid(main).getCount());
    }

    @Test
    public void keyboardSettingsAreSavedAndMakeClicksVibrate() throws Exception {
        KeyboardSettingsActivity keyboard = Robolectric.setupActivity(KeyboardSettingsActivity.class);
        View vibrate = keyboard.findViewById(R.id.vibrate_switch);
        // The switch click must both select the switch and store the choice, which the rest of the
        // test relies on.
        vibrate.performClick();
        assertTrue(vibrate.isSelected());
        // As in a new process, the choice comes back from the settings.
        UtilService.vibrate = false;
        MainActivity main = startMain();
        main.findViewById(R.id.pauseBtn).performClick();
        // The vibrator runs only if performClick saw vibrate true again, restored from my_prefs
        // during start.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void searchSendsTheEnteredNumberAndNothingWhenEmpty() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.searchBtn).performClick();
        // The intent MainActivity started for a result, reused to build each search screen.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BaseActivity.SEARCH_CHANNEL, started.requestCode);
        SearchActivity backedOut = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        // Backing out leaves RESULT_CANCELED, whose value is 0; the final assertion checks that
        // this sent no zap to 0.
        backedOut.onBackPressed();
        shadowOf(main).receiveResult(started.intent, shadowOf(backedOut).getResultCode(), null);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        // An empty field keeps the screen open.
        search.findViewById(R.id.searchGoBtn).performClick();
        assertFalse(search.isFinishing());
        ((EditText) search.findViewById(R.id.channelNumber)).setText("24");
        // With 24 entered, the result code is 24 and the screen finishes.
        search.findViewById(R.id.searchGoBtn).performClick();
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(search).getResultCode(), null);
        // MainActivity turns result code 24 into a zap on the selected box.
        waitFor(() -> server.commands.contains("box box-kids <- 24 (Hot Kids Linear)"));
        assertFalse(server.commands.contains("box box-kids <- 0 (Hot Kids Linear)"));
    }

    @Test
    public void modeScreenReturnsTheChosenModeOrJustCloses() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.selectChannelMode).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BaseActivity.CHANGE_CHANNEL_MODE, started.requestCode);
        SelectModeActivity mode = Robolectric.buildActivity(SelectModeActivity.class, started.intent).setup().get();
        mode.findViewById(R.id.vodModeBtn).performClick();
        assertTrue(mode.isFinishing());
        // The VOD button's constant came back as the result code.
        assertEquals(BaseActivity.VOD_MODE, shadowOf(mode).getResultCode());
        SelectModeActivity closed = Robolectric.buildActivity(SelectModeActivity.class, started.intent).setup().get();
        // The remove button sets no result, so the code stays RESULT_CANCELED.
        closed.findViewById(R.id.removeChannelMode).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test
    public void wifiDisconnectUnbindsAndShowsTheWifiAlert() throws Exception {
        MainActivity main = startMain();
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        // The broadcast carries a disconnected Wi-Fi network info under EXTRA_NETWORK_INFO.
        main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        waitFor(() -> main.alertDialog.isShowing());
        // The service must already be unbound by the time the alert shows.
        assertFalse(main.mBound);
        TextView content = (TextView) main.alertDialog.findViewById(R.id.content);
        assertEquals(main.getString(R.string.wifi_error), content.getText().toString());
        main.alertDialog.findViewById(R.id.ok).performClick();
        // The alert's OK button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void upkeepDropsEndedEventsEveryMinuteAndReloadsTheFeedEvery12Hours() throws Exception {
        // Copies the sample feed into a temporary folder, so the test can rewrite it later without
        // touching stubs.
        String folder = folderWith(new String(Files.readAllBytes(Paths.get("stubs/sample/HotKidsRc/KidsRC.json")), "UTF-8"));
        serve(folder);
        MainActivity main = startMain();
        List<ArrayList<Channel>> updates = new ArrayList<>();
        // Collects each channel list pushed to listeners from here on.
        ChannelsService.getInstance().registerForChanges(updates::add);
        Channel first = (Channel) grid(main).getItem(0);
        // Ends the first channel's first event one second ago, so the next upkeep pass drops it.
        first.events.get(0).endTime = new Date(System.currentTimeMillis() - 1000);
        // Sixty seconds of looper time run one upkeep pass. It reports one update and leaves that
        // channel with no events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, updates.size());
        assertEquals(0, first.events.size());
        // A feed of a single channel with zap number 48, so a reload is visible in the grid.
        Files.write(Paths.get(folder, "HotKidsRc/KidsRC.json"), "[{\"ChannelID\":40,\"ZapNumber\":48,\"Channel\":\"New\",\"Events\":[]}]".getBytes("UTF-8"));
        // Twelve hours of looper time start the feed reload. The fetch then completes
        // asynchronously, hence the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12));
        waitFor(() -> grid(main).getCount() == 1 && ((Channel) grid(main).getItem(0)).zapNumber == 48);
    }
}
