package com.quavotra.deusex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import host.DeviceHost;

import org.junit.After;
import org.junit.Test;

public class SteamDownloadTest extends HostTest {
    /** The content folder standing for Steam's servers, with app 6910 in it. */
    void ownGame() throws Exception {
        File content = tmp.newFolder("steam");
        game(new File(content, "6910"));
        write(new File(content, "6910/Maps/00_Intro.dx"), "map");
        System.setProperty("steam.content.dir", content.getAbsolutePath());
    }

    @After
    public void forgetContent() {
        // The property is global to the JVM, so it is cleared after each test and a later test
        // without ownGame sees no content.
        System.clearProperty("steam.content.dir");
    }

    @Test
    public void credentialsAndGuardCodeDownloadTheGame() throws Exception {
        ownGame();
        start(true);
        assertEquals("1", run("bridgeStartSteamCredentials user secret").get("guard"));
        // "12x" is not five letters or digits, so the sign-in asks again for a code; this shows as
        // guard_bad, while guard stays set.
        Map<String, String> s = run("bridgeSubmitSteamGuard 12x");
        assertEquals("1", s.get("guard"));
        assertEquals("1", s.get("guard_bad"));
        s = run("bridgeSubmitSteamGuard 12345");
        assertEquals("1", s.get("game_valid"));
        assertEquals(new File(ext(), "DeusEx").getAbsolutePath(), s.get("game_root"));
        assertTrue(new File(ext(), "DeusEx/Maps/00_Intro.dx").isFile());
    }

    @Test
    public void qrImageIsShownUntilTheDownload() throws Exception {
        ownGame();
        start(true);
        DeviceHost.call("bridgeStartSteamQr");
        long deadline = System.currentTimeMillis() + 20000;
        // qr_seq stays "0" until the first QR image exists; the loop polls every 20 ms for at most
        // 20 seconds.
        while (DeviceHost.snapshot().get("qr_seq").equals("0")) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        int[] dims = new int[2];
        byte[] rgba = QuavoTraActivity.bridgeGetSteamQrRgba(dims);
        assertTrue(dims[0] > 0);
        assertEquals(dims[0] * dims[1] * 4, rgba.length);
        assertEquals("1", DeviceHost.awaitTask().get("game_valid"));
    }

    @Test
    public void emptyGuardCodeCancels() throws Exception {
        ownGame();
        start(true);
        run("bridgeStartSteamCredentials user secret");
        DeviceHost.call("bridgeSubmitSteamGuard");
        long deadline = System.currentTimeMillis() + 20000;
        Map<String, String> s;
        while ((s = DeviceHost.awaitTask()).get("busy").equals("1")) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        assertEquals("Cancelled by user.", s.get("error"));
        assertEquals("0", s.get("game_valid"));
    }

    @Test
    public void accountWithoutContentHasNoLicenses() throws Exception {
        start(true);
        run("bridgeStartSteamCredentials user secret");
        // Without ownGame there is no content folder, so the logon sends an empty license list.
        assertEquals("Could not retrieve license list from your Steam account.",
                run("bridgeSubmitSteamGuard 12345").get("error"));
    }
}
