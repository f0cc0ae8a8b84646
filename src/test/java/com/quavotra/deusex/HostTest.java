package com.quavotra.deusex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import host.DeviceHost;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Starts the program the way the device does and drives it through the host's commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.InstallerSession.class)
public abstract class HostTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File storage;
    File releases;
    QuavoTraActivity activity;

    /** Launches with shared storage in a fresh folder and waits for the start-up tasks. */
    QuavoTraActivity start(boolean storageAccess) throws Exception {
        storage = new File(tmp.getRoot(), "storage");
        DeviceHost.prepareDevice(storage, storageAccess);
        DeviceHost.serveReleases(releases = tmp.newFolder("releases"));
        activity = DeviceHost.launch();
        DeviceHost.awaitTask();
        return activity;
    }

    /** Calls one command as the engine's launcher does and returns the snapshot once it is done. */
    static Map<String, String> run(String command) throws Exception {
        DeviceHost.call(command);
        return DeviceHost.awaitTask();
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A folder holding the two files that make a valid game root. */
    static File game(File root) throws IOException {
        write(new File(root, "System/DeusEx.u"), "u");
        write(new File(root, "System/Engine.u"), "u");
        return root;
    }

    File ext() {
        return activity.getExternalFilesDir(null);
    }

    /** The bridge of the running game activity. */
    static AndroidBridge bridge() {
        return ReflectionHelpers.getStaticField(QuavoTraActivity.class, "sBridge");
    }
}
