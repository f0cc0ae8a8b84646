/*
 * Exercises mod installation end to end through the host's bridge commands. Mods come from .zip
 * and .7z archives built on the fly and from picked folders, and the tests cover payload
 * discovery, path refusal, replacing an existing id, cancellation and deletion. ModManager's pure
 * helpers, id sanitizing, mod.json reading and mod listing are also checked directly against
 * hand-made folders. startWithGame must run first in the host tests, since it creates the game
 * root and sets the mods folder they check.
 */
package com.quavotra.deusex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.DeviceHost;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ModsTest extends HostTest {
    /**
     * This is the mods folder under the app's external files dir, the target of every install in
     * these tests.
     */
    private File mods;

    private void startWithGame() throws Exception {
        start(false);
        game(new File(ext(), "DeusEx"));
        mods = new File(ext(), "mods");
    }

    /** A .zip or .7z holding each name with its content (a String or the bytes of a File). */
    private File pack(String name, Object... entries) throws IOException {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        SevenZOutputFile sevenZ = name.endsWith(".7z") ? new SevenZOutputFile(file) : null;
        ZipOutputStream zip = sevenZ == null ? new ZipOutputStream(new FileOutputStream(file)) : null;
        // Entries come in name/content pairs, so the index moves two at a time.
        for (int i = 0; i < entries.length; i += 2) {
            Object v = entries[i + 1];
            // A File value is stored as its bytes, which lets one archive be nested inside
            // another.
            byte[] data = v instanceof File ? Files.readAllBytes(((File) v).toPath())
                    : ((String) v).getBytes(StandardCharsets.UTF_8);
            if (zip != null) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(data);
            } else {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName((String) entries[i]);
                sevenZ.putArchiveEntry(entry);
                sevenZ.write(data);
                sevenZ.closeArchiveEntry();
            }
        }
        if (zip != null) zip.close();
        else sevenZ.close();
        return file;
    }

    private static String ids(File gameRoot) {
        return ModManager.listMods(gameRoot).stream().map(m -> m.id).collect(Collectors.joining(","));
    }

    private static Map<String, String> install(File archive) throws Exception {
        // The path is quoted because archive names such as "GMDX v9.zip" contain spaces.
        return run("bridgePickModArchive \"" + archive + "\"");
    }

    @Test
    public void modsInstallFromArchivesAndFoldersAndTheSelectionReachesTheNextLaunch() throws Exception {
        startWithGame();
        // "GMDX v9.zip" becomes the id gmdx_v9, and the GMDX wrapper folder is stripped so Maps
        // sits directly in the mod folder.
        Map<String, String> s = install(pack("GMDX v9.zip", "GMDX/System/GMDX.u", "u", "GMDX/Maps/01.dx", "m"));
        assertEquals("gmdx_v9", s.get("installed_mod"));
        assertEquals("Mod installed: GMDX v9", s.get("status"));
        assertTrue(new File(mods, "gmdx_v9/Maps/01.dx").isFile());
        File nv = pack("nv/NVTextures.7z", "NV.utx", "t");
        // The nested NVTextures.7z is unpacked. Its loose .utx lands under Textures, and the
        // nested archive itself is not kept.
        assertEquals("new_vision", install(pack("New Vision.7z", "System/NV.int", "i", "NVTextures.7z", nv))
                .get("installed_mod"));
        assertTrue(new File(mods, "new_vision/Textures/NV.utx").isFile());
        assertFalse(new File(mods, "new_vision/NVTextures.7z").exists());
        write(new File(storage, "Shifter/System/DeusEx.u"), "u");
        assertEquals("shifter", run("bridgePickModFolder Shifter").get("installed_mod"));
        // A folder that carries System/DeusEx.u is flagged as having custom scripts.
        assertTrue(ModManager.readModInfo(new File(mods, "shifter")).hasCustomScripts);
        assertEquals("gmdx_v9,new_vision,shifter", ids(new File(ext(), "DeusEx")));

        assertEquals("shifter", ModManager.getSelectedModId(activity));
        // Deletion ignores case and clears the selection when the selected mod is the one removed.
        // A second delete finds nothing and returns false.
        assertTrue(QuavoTraActivity.bridgeDeleteMod("SHIFTER"));
        assertFalse(new File(mods, "shifter").exists());
        assertEquals("", ModManager.getSelectedModId(activity));
        assertFalse(QuavoTraActivity.bridgeDeleteMod("shifter"));

        QuavoTraActivity.setSelectedMod("new_vision");
        ShadowLog.clear();
        DeviceHost.launch();
        // After a relaunch, the logged SDL argument list ends with the stored selection.
        assertTrue(ShadowLog.getLogsForTag("SDL").stream()
                .anyMatch(item -> item.msg.endsWith(", --mod, new_vision]")));
    }

    @Test
    public void cancelClearErrorAndConsumeInstalledModId() throws Exception {
        startWithGame();
        File zip = pack("Mod.zip", "Maps/a.dx", "a");
        AndroidBridge bridge = bridge();
        // The call and the cancel happen inside one synchronized block on the bridge.
        synchronized (bridge) {
            DeviceHost.call("bridgePickModArchive " + zip);
            QuavoTraActivity.bridgeCancelTask();
        }
        assertEquals("Mod install failed: Cancelado.", DeviceHost.awaitTask().get("error"));
        // A cancelled install leaves the mods folder empty.
        assertArrayEquals(new String[0], mods.list());
        assertEquals("", run("bridgeClearError").get("error"));
        // The same archive installs afterwards, with its id taken from the file name. Consuming
        // the installed id then empties that field.
        assertEquals("mod", install(zip).get("installed_mod"));
        assertEquals("", run("bridgeConsumeInstalledModId").get("installed_mod"));
    }

    /** A documents provider whose display names lead up three folders where they say "up_". */
    public static class NamesLeadingUp extends DeviceHost.StorageDocuments {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new CursorWrapper(super.query(uri, projection, selection, args, order)) {
                @Override
                public String getString(int column) {
                    String value = super.getString(column);
                    return column == 1 ? value.replace("up_", "../../../") : value;
                }
            };
        }
    }

    @Test
    public void entriesLeavingTheFolderAreRefused() throws Exception {
        startWithGame();
        // Entries containing ../ are refused for both zip and 7z, and the error names the entry.
        assertEquals("Mod install failed: Entrada ZIP inválida: ../../../out.txt",
                install(pack("evil.zip", "Maps/a.dx", "a", "../../../out.txt", "x")).get("error"));
        assertEquals("Mod install failed: Entrada 7z inválida: ../../../out.txt",
                install(pack("evil.7z", "Maps/a.dx", "a", "../../../out.txt", "x")).get("error"));
        write(new File(storage, "Mod/Maps/a.dx"), "a");
        write(new File(storage, "Mod/up_out.txt"), "x");
        // Registering the provider under the external-storage authority routes the folder pick
        // through the rewritten names.
        Robolectric.setupContentProvider(NamesLeadingUp.class, "com.android.externalstorage.documents");
        assertEquals("Mod install failed: Entrada inválida: ../../../out.txt",
                run("bridgePickModFolder Mod").get("error"));
        // Nothing is written outside the mods folder, and no partial mod is left in it.
        assertFalse(new File(ext(), "out.txt").exists());
        assertArrayEquals(new String[0], mods.list());
    }

    @Test
    public void payloadIsFoundUnderWrappersWithoutInstallerJunkAndReplacesTheSameId() throws Exception {
        startWithGame();
        install(pack("Wrap.zip", "a/b/Mod/Textures/old.utx", "o"));
        // Reinstalling the same id replaces the old content. The a/b/Mod wrappers are stripped,
        // and Uninstall.exe and $PLUGINSDIR are dropped.
        install(pack("Wrap.zip", "a/b/Mod/Textures/new.utx", "n", "a/b/Mod/Uninstall.exe", "x",
                "a/b/Mod/$PLUGINSDIR/p.dll", "p"));
        String[] names = new File(mods, "wrap").list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"Textures", "mod.json"}, names);
        assertArrayEquals(new String[]{"new.utx"}, new File(mods, "wrap/Textures").list());
        // An archive with none of the content folders fails with this message.
        assertEquals("Mod install failed: Pasta System/, Maps/, Textures/, Music/ ou Sounds/ não encontrada no mod.",
                install(pack("Notes.zip", "readme.txt", "r")).get("error"));
    }

    @Test
    public void modIdsAreSanitized() {
        // Extensions such as .zip and .exe are removed, letters are lowercased, spaces and hyphens
        // become underscores and dots vanish, so "v1.2" turns into "v12".
        assertEquals("my_cool_mod_v12", ModManager.sanitizeModId("My Cool-Mod v1.2.zip"));
        // Runs of separators collapse to one underscore, edge underscores are trimmed and the
        // extension match ignores case.
        assertEquals("gmdx_v9", ModManager.sanitizeModId("  __GMDX -- v9_.7Z "));
        assertEquals("modv2", ModManager.sanitizeModId("Mod.v2.exe"));
        // .rar is not stripped, so its letters stay in the id.
        assertEquals("tnmrar", ModManager.sanitizeModId("TNM.rar"));
        assertEquals("zip", ModManager.sanitizeModId(".zip"));
        // When no usable character is left, or the input is null, the id falls back to mod_
        // followed by up to five digits.
        assertTrue(ModManager.sanitizeModId("!!!").matches("mod_\\d{1,5}"));
        assertTrue(ModManager.sanitizeModId(null).matches("mod_\\d{1,5}"));
    }

    private static String info(File dir) {
        ModManager.ModInfo m = ModManager.readModInfo(dir);
        return m.id + "|" + m.name + "|" + m.version + "|" + m.hasCustomScripts;
    }

    @Test
    public void modJsonOverridesNameVersionAndScriptsButNeverTheId() throws Exception {
        File dir = new File(tmp.getRoot(), "mods/Real Id");
        File json = write(new File(dir, "mod.json"),
                "{\"id\":\"other\",\"name\":\" Nice \",\"version\":\" 2 \",\"hasCustomScripts\":true}");
        // The id is always the folder name, whatever mod.json says. Name and version are trimmed.
        assertEquals("Real Id|Nice|2|true", info(dir));
        write(new File(dir, "System/DeusEx.u"), "u");
        write(json, "{\"name\":\" \",\"hasCustomScripts\":false}");
        // A blank name falls back to the folder name. An explicit false in mod.json wins even when
        // System/DeusEx.u is present.
        assertEquals("Real Id|Real Id||false", info(dir));
        write(json, "not json");
        // Unparseable JSON falls back to defaults, and custom scripts are then detected from
        // System/DeusEx.u.
        assertEquals("Real Id|Real Id||true", info(dir));
        ModManager.writeModManifest(dir, "real_id", "Real", null);
        // The written manifest stores real_id, yet reading still reports the folder name as the
        // id.
        assertEquals("Real Id|Real||true", info(dir));
        assertTrue(new String(Files.readAllBytes(json.toPath())).contains("\"id\": \"real_id\""));
    }

    @Test
    public void modListIsSortedAndSkipsHiddenPlainAndNonModEntries() throws Exception {
        File mods = new File(tmp.getRoot(), "mods");
        new File(mods, "B/Maps").mkdirs();
        write(new File(mods, "a/mod.json"), "{}");
        new File(mods, ".staging_1/Maps").mkdirs();
        new File(mods, "notes").mkdirs();
        write(new File(mods, "file.txt"), "x");
        // Only B, with Maps, and a, with mod.json, count. The hidden staging folder, the empty
        // folder and the plain file are skipped, and the order ignores case.
        assertEquals("a,B", ids(new File(tmp.getRoot(), "DeusEx")));
    }
}
