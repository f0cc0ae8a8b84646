/*
 * Exercises the update check and install against a releases folder standing for the release
 * server, with the running app at version 1.0. A newer apk with notes is offered and is written
 * into the package installer, with install permission or after it is granted. A changed apk fails
 * its digest. A restart soon after the start-up check makes no further check.
 */
package com.quavotra.deusex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import host.DeviceHost;

import org.junit.Test;

public class UpdateTest extends HostTest {
    byte[] apk;

    /** Starts and lets the start-up check end, so that its result comes before the user's. */
    void startChecked() throws Exception {
        start(true);
        while (UpdateChecker.shouldAutoCheck(activity)) Thread.sleep(20);
        DeviceHost.awaitTask();
    }

    /** Publishes release v1.1, then checks for updates as the user does. */
    Map<String, String> checkWithNewerRelease() throws Exception {
        startChecked();
        apk = "v1.1 package bytes".getBytes();
        Files.write(new File(releases, "v1.1.apk").toPath(), apk);
        write(new File(releases, "v1.1.txt"), "## Fixes\n**Faster** start");
        return run("bridgeCheckUpdates true");
    }

    @Test
    public void checkFindsTheNewerRelease() throws Exception {
        Map<String, String> s = checkWithNewerRelease();
        assertEquals("1", s.get("upd_avail"));
        assertEquals("v1.1", s.get("upd_tag"));
        assertEquals(String.valueOf(apk.length), s.get("upd_size"));
        // The heading marks ## and bold marks ** are dropped, and the line break comes back as a
        // backslash followed by n, giving Fixes\nFaster start.
        assertEquals("Fixes\\nFaster start", s.get("upd_notes"));
        assertEquals("New version available: v1.1", s.get("status"));
    }

    @Test
    public void downloadWithPermissionCommitsTheApk() throws Exception {
        checkWithNewerRelease();
        // Robolectric's package manager shadow now reports that this app may install packages.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Map<String, String> s = run("bridgeDownloadUpdate");
        assertEquals("Opening Android package installer...", s.get("status"));
        assertEquals("", s.get("error"));
        assertArrayEquals(apk, DeviceHost.InstallerSession.written.toByteArray());
    }

    @Test
    public void downloadWithoutPermissionWaitsForTheGrant() throws Exception {
        checkWithNewerRelease();
        Map<String, String> s = run("bridgeDownloadUpdate");
        assertEquals("1", s.get("need_install_perm"));
        assertEquals("1", s.get("pending_apk"));
        // Cleared so that the check below sees only bytes written after the grant.
        DeviceHost.InstallerSession.written.reset();
        s = run("bridgeOpenInstallUnknownPermission");
        assertEquals("0", s.get("pending_apk"));
        assertArrayEquals(apk, DeviceHost.InstallerSession.written.toByteArray());
    }

    @Test
    public void tamperedApkFailsTheDigest() throws Exception {
        checkWithNewerRelease();
        // The new bytes have the same length as the published ones, so the size still matches and
        // only the SHA-256 digest differs.
        Files.write(new File(releases, "v1.1.apk").toPath(), "v1.1 package BYTES".getBytes());
        assertEquals("Download failed: SHA-256 mismatch", run("bridgeDownloadUpdate").get("error"));
    }

    @Test
    public void nothingNewerMeansLatestVersion() throws Exception {
        startChecked();
        // v1.0 equals the running version, so it is not newer.
        write(new File(releases, "v1.0.apk"), "same version");
        Map<String, String> s = run("bridgeCheckUpdates true");
        assertEquals("0", s.get("upd_avail"));
        assertEquals("You are already on the latest version.", s.get("status"));
    }

    @Test
    public void restartSoonAfterACheckMakesNoBackgroundCheck() throws Exception {
        startChecked();
        Files.write(new File(releases, "v1.1.apk").toPath(), "v1.1 package bytes".getBytes());
        run("restartToLauncher");
        long end = System.currentTimeMillis() + 1500;
        // For 1.5 seconds no task may report an update, though v1.1 is published, which shows the
        // restart made no background check.
        while (System.currentTimeMillis() < end) {
            assertEquals("0", DeviceHost.awaitTask().get("upd_avail"));
            Thread.sleep(20);
        }
    }
}
