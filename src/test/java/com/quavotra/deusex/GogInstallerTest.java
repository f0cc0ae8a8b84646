/*
 * Drives the GOG installer paths through bridge commands on the simulated device: picked
 * installers, installers found by the storage scan, mod installers, an invalid file and
 * cancellation. Each test reads the resulting snapshot and checks the extracted files.
 */
package com.quavotra.deusex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import host.DeviceHost;

import org.junit.Test;

public class GogInstallerTest extends HostTest {
    /**
     * The path is relative to the module directory, where the tests run.
     */
    static final String GAME_SETUP = "src/test/resources/gog/setup_deus_ex_goty_test.exe";

    @Test
    public void pickedInstallerBecomesTheGameRoot() throws Exception {
        // Storage access is granted so the picked file and the scan can read shared storage.
        start(true);
        Map<String, String> s = run("bridgePickGogInstaller " + GAME_SETUP);
        File root = new File(ext(), "DeusEx");
        assertEquals("1", s.get("game_valid"));
        assertEquals(root.getAbsolutePath(), s.get("game_root"));
        // The installer's app/ contents are moved up into the root, so Maps sits directly under
        // DeusEx and no app folder remains.
        assertTrue(new File(root, "Maps/00_Intro.dx").isFile());
        assertFalse(new File(root, "app").exists());
    }

    @Test
    public void installerFoundByTheScanIsExtracted() throws Exception {
        start(true);
        File found = new File(storage, "Download/setup_deus_ex_goty.exe");
        found.getParentFile().mkdirs();
        Files.copy(new File(GAME_SETUP).toPath(), found.toPath());
        // The copy is padded to 50 MiB before the scan, which is then expected to report it as
        // gog_path.
        try (RandomAccessFile grown = new RandomAccessFile(found, "rw")) {
            grown.setLength(50L * 1024 * 1024);
        }
        assertEquals(found.getAbsolutePath(), run("bridgeStartAutoScan").get("gog_path"));
        Map<String, String> s = run("bridgeStartGogExtractFound");
        assertEquals("1", s.get("game_valid"));
        // After a successful extraction the found path is cleared from the snapshot.
        assertEquals("", s.get("gog_path"));
    }

    @Test
    public void modInstallerIsInstalledAndSelected() throws Exception {
        // A valid game root is placed in shared storage before start, so the mod installer has a
        // game to install into.
        game(new File(tmp.getRoot(), "storage/DeusEx"));
        start(true);
        Map<String, String> s = run("bridgePickModArchive src/test/resources/gog/GMDX_test_setup.exe");
        // The mod id comes from the installer's file name, lowercased with its extension removed.
        assertEquals("gmdx_test_setup", s.get("installed_mod"));
        assertTrue(new File(storage, "mods/gmdx_test_setup/System/GMDX.u").isFile());
        assertTrue(new File(storage, "mods/gmdx_test_setup/mod.json").isFile());
        assertEquals("gmdx_test_setup", ModManager.getSelectedModId(activity));
    }

    @Test
    public void fileThatIsNoInstallerEndsWithInnoextractsMessage() throws Exception {
        start(true);
        File fake = write(new File(tmp.getRoot(), "setup.exe"), "MZ not an installer");
        Map<String, String> s = run("bridgePickGogInstaller " + fake);
        // innoextract's first line on standard error becomes the error, and the task ends no
        // longer busy.
        assertEquals("Not a supported Inno Setup installer!", s.get("error"));
        assertEquals("0", s.get("busy"));
    }

    @Test
    public void cancelStopsTheExtraction() throws Exception {
        start(true);
        // The command is issued without waiting, so the cancel reaches the extraction while it is
        // still running.
        DeviceHost.call("bridgePickGogInstaller " + GAME_SETUP);
        QuavoTraActivity.bridgeCancelTask();
        Map<String, String> s = DeviceHost.awaitTask();
        assertEquals("Extraction cancelled.", s.get("error"));
        // A cancelled extraction leaves no valid game.
        assertEquals("0", s.get("game_valid"));
    }
}
