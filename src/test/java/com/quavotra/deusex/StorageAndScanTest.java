/*
 * Covers how the launcher finds a Deus Ex install in shared storage. It asks for all-files access,
 * scans the common folder names and then walks storage within limits, and accepts a folder the
 * user picks. It also checks which resumes and permission results start a scan, and the
 * case-insensitive checks and document-id mapping in GameLocator. A root is valid once it has
 * System/DeusEx.u and System/Engine.u, in any letter case.
 */
package com.quavotra.deusex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import host.DeviceHost;

import org.junit.Test;

public class StorageAndScanTest extends HostTest {
    @Test
    public void storagePermissionOpensSettingsAndTheGrantStartsAScan() throws Exception {
        start(false);
        File root = game(new File(storage, "DeusEx"));
        QuavoTraActivity.bridgeRequestStoragePermission();
        // Idling the main looper lets work queued there by the request run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        DeviceHost.answerScreens(null);
        // The task that follows reports the permission as held and finds the game placed at
        // storage/DeusEx.
        Map<String, String> s = DeviceHost.awaitTask();
        assertEquals("1", s.get("perm"));
        assertEquals(root.getAbsolutePath(), s.get("game_root"));
    }

    @Test
    public void scanFindsCommonNamesBeforeTheWalkAndReportsNotFound() throws Exception {
        start(true);
        assertEquals("Deus Ex not found.", DeviceHost.snapshot().get("status"));
        // Both folders are valid, and Copy even has a Maps folder, but the common name Games/Deus
        // Ex GOTY is tried before the walk and wins.
        File common = game(new File(storage, "Games/Deus Ex GOTY"));
        File walked = game(new File(storage, "Copy"));
        new File(walked, "Maps").mkdir();
        Map<String, String> s = run("bridgeStartAutoScan");
        assertEquals("Deus Ex found!", s.get("status"));
        assertEquals(common.getAbsolutePath(), s.get("game_root"));
        ModManager.deleteRecursive(common);
        // With the common-name folder gone, the walk finds Copy, and the chosen root is saved to
        // quavotra_game_root.txt with a trailing newline.
        assertEquals(walked.getAbsolutePath(), run("bridgeStartAutoScan").get("game_root"));
        assertEquals(walked + "\n", new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "quavotra_game_root.txt").toPath())));
    }

    @Test
    public void pickedFolderItsChildOrItsSystemFolderBecomesTheRoot() throws Exception {
        start(true);
        File a = game(new File(storage, "A"));
        File b = game(new File(storage, "B/Deus Ex"));
        File c = game(new File(storage, "C"));
        new File(storage, "D").mkdir();
        assertEquals(a.getAbsolutePath(), run("bridgePickGameFolder A").get("game_root"));
        // B is not valid itself, so its valid child Deus Ex is taken; C/System resolves to its
        // parent C.
        assertEquals(b.getAbsolutePath(), run("bridgePickGameFolder B").get("game_root"));
        assertEquals(c.getAbsolutePath(), run("bridgePickGameFolder C/System").get("game_root"));
        Map<String, String> s = run("bridgePickGameFolder D");
        assertEquals("Selected folder is missing System/DeusEx.u and System/Engine.u.", s.get("error"));
        // A failed pick keeps the previous root, here C.
        assertEquals(c.getAbsolutePath(), s.get("game_root"));
    }

    @Test
    public void onlyANewGrantWithoutAGameStartsAScan() throws Exception {
        start(true);
        // Status is cleared so that a scan, which rewrites it, would show.
        bridge().status = "";
        DeviceHost.pauseResume();
        assertEquals("", DeviceHost.awaitTask().get("status"));
        DeviceHost.setStorageAccess(false);
        DeviceHost.pauseResume();
        game(new File(ext(), "DeusEx"));
        DeviceHost.setStorageAccess(true);
        DeviceHost.pauseResume();
        // Access is newly granted here, yet a resume still starts no scan; only the granted
        // permission result below does, and a denied one does not.
        assertEquals("", DeviceHost.awaitTask().get("status"));
        activity.onRequestPermissionsResult(AndroidBridge.REQ_STORAGE, new String[0],
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("", DeviceHost.awaitTask().get("status"));
        activity.onRequestPermissionsResult(AndroidBridge.REQ_STORAGE, new String[0],
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Deus Ex found!", DeviceHost.awaitTask().get("status"));
    }

    @Test
    public void walkSkipsMediaHiddenAppDataGameFoldersAndDepthAndPrefersFullerInstalls() throws Exception {
        start(false);
        for (String dir : new String[]{"DCIM/x", ".hidden/x", "Android/data/org.other/x", "Maps/x", "a/b/c/d/e/f"}) {
            game(new File(storage, dir));
        }
        // Each game lies where the walk does not look: under DCIM, a hidden folder, another app's
        // Android/data folder or a folder named Maps, or six levels down at a/b/c/d/e/f. So
        // nothing is found.
        assertNull(GameLocator.discoverGameRoot(activity));
        File depth5 = game(new File(storage, "a/b/c/d/e"));
        // At five levels down, a/b/c/d/e is still within the walk's depth.
        assertEquals(depth5, GameLocator.discoverGameRoot(activity));
        File partial = game(new File(storage, "Partial"));
        new File(partial, "Maps").mkdir();
        File full = game(new File(storage, "x/Full"));
        for (String dir : new String[]{"MAPS", "textures", "Sounds", "music"}) new File(full, dir).mkdir();
        // Full has four content folders in mixed case against Partial's single Maps, so the fuller
        // install wins though its path is deeper.
        assertEquals(full, GameLocator.discoverGameRoot(activity));
    }

    @Test
    public void lookupsIgnoreCaseAndDocumentIdsMapToVolumes() throws Exception {
        start(false);
        File root = new File(storage, "Mixed");
        write(new File(root, "SYSTEM/deusex.U"), "u");
        // Letter case is ignored, but Engine.u is still needed beside DeusEx.u.
        assertFalse(GameLocator.isValidGameRoot(root));
        write(new File(root, "SYSTEM/ENGINE.u"), "u");
        assertTrue(GameLocator.isValidGameRoot(root));
        assertEquals(new File(root, "SYSTEM"), GameLocator.findSubdir(root, "system"));
        // In this harness, primary: maps to the storage folder, while other volume ids map under
        // /storage.
        assertEquals(root, GameLocator.resolveDocumentId("primary:Mixed"));
        assertEquals(new File("/storage/1A2B-3C4D/Games"), GameLocator.resolveDocumentId("1A2B-3C4D:Games"));
        assertEquals(new File("/storage/1A2B-3C4D"), GameLocator.resolveDocumentId("1A2B-3C4D"));
    }
}
