package com.sysazo.hotkiddo;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Each test is a new start of the app against the stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    StandInServer server;

    /**
     * Serves the folder. ChannelsService is made again, as in a new process, so that it reads the
     * stand-in's address and holds nothing of an earlier test.
     */
    void serve(String folder) throws Exception {
        server = Launcher.serve(folder);
        Constructor<ChannelsService> constructor = ChannelsService.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = ChannelsService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A copy of the sample folder with another feed.
     */
    String folderWith(String feed) throws Exception {
        File folder = temp.newFolder();
        new File(folder, "HotKidsRc").mkdir();
        Files.write(new File(folder, "HotKidsRc/KidsRC.json").toPath(), feed.getBytes("UTF-8"));
        Files.copy(new File("stubs/sample/devices.json").toPath(), new File(folder, "devices.json").toPath());
        return folder.getPath();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Launcher.runUntil(condition, 20000));
    }

    /**
     * Starts MainActivity on the sample and waits for the grid and the box picker to fill.
     */
    MainActivity startMain() throws Exception {
        if (server == null) {
            serve("stubs/sample");
        }
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> grid(main).getCount() > 0 && picker() != null);
        return main;
    }

    static ListAdapter grid(MainActivity main) {
        return ((GridView) main.findViewById(R.id.linear_channels_grid)).getAdapter();
    }

    static DeviceListDialog picker() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof DeviceListDialog && dialog.isShowing()) {
                return (DeviceListDialog) dialog;
            }
        }
        return null;
    }
}
