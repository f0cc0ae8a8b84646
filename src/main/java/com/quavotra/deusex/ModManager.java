/*
 * Manages game mods kept as folders under a "mods" directory next to the given app-private root,
 * and remembers one selected mod id in shared preferences. listMods scans that directory in
 * case-insensitive name order. It keeps non-hidden folders that have a mod.json or a recognised
 * game subfolder, and builds a ModInfo for each through readModInfo, where the manifest can
 * override the folder-derived name, version and script flag. findSelectedMod and deleteMod both
 * read the stored id and clear it when that mod is gone or being removed. sanitizeModId turns a
 * file or folder name into a lowercase id, and writeModManifest records a mod's details into
 * mod.json.
 */
package com.quavotra.deusex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class ModManager {
    private static final String PREFS_NAME = "quavotra_prefs";
    private static final String KEY_SELECTED_MOD = "selected_mod_id";
    private static final String MOD_MANIFEST = "mod.json";

    /**
     * Holds one mod folder's details; id is always the folder name, even when a manifest is
     * present, so it lines up with the folder and with the stored selection.
     */
    static final class ModInfo {
        final String id;
        final String name;
        final String version;
        final boolean hasCustomScripts;
        final File directory;

        ModInfo(String id, String name, String version, boolean hasCustomScripts, File directory) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.hasCustomScripts = hasCustomScripts;
            this.directory = directory;
        }
    }

    private ModManager() {
    }

    /**
     * Puts "mods" beside appPrivateRoot in its parent, or inside it when there is no parent; for
     * example /data/x/game gives /data/x/mods. Creating the directory is a side effect, a failed
     * mkdirs is ignored, and listMods checks isDirectory afterwards.
     */
    static File getModsRoot(File appPrivateRoot) {
        if (appPrivateRoot == null) {
            return null;
        }
        File parent = appPrivateRoot.getParentFile();
        File root = new File(parent != null ? parent : appPrivateRoot, "mods");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    /**
     * Returns an empty list, never null, when the root is null, missing or cannot be listed.
     */
    static List<ModInfo> listMods(File appPrivateRoot) {
        List<ModInfo> result = new ArrayList<>();
        File modsRoot = getModsRoot(appPrivateRoot);
        if (modsRoot == null || !modsRoot.isDirectory()) {
            return result;
        }
        File[] entries = modsRoot.listFiles();
        if (entries == null) {
            return result;
        }
        // Sorting on the lowercased name gives a case-insensitive order, such as "alpha", "Beta",
        // "gamma", whatever order listFiles returned.
        Arrays.sort(entries, Comparator.comparing((File f) -> f.getName().toLowerCase(Locale.ROOT)));
        for (File entry : entries) {
            if (!entry.isDirectory() || entry.getName().startsWith(".")) {
                continue;
            }
            if (!looksLikeModDir(entry)) {
                continue;
            }
            result.add(readModInfo(entry));
        }
        return result;
    }

    /**
     * A manifest file alone is enough; otherwise one of the probe names found through
     * GameLocator.findSubdir is enough.
     */
    static boolean looksLikeModDir(File dir) {
        if (new File(dir, MOD_MANIFEST).isFile()) {
            return true;
        }
        // Heuristic: any of the standard UE subdirs
        String[] probes = new String[]{"System", "Maps", "Textures", "Music", "Sounds"};
        for (String probe : probes) {
            if (GameLocator.findSubdir(dir, probe) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults come from the folder: id and name are the folder name, version is empty, and the
     * script flag is read from disk. The manifest replaces name only when it is non-blank,
     * replaces version whenever the file parses, and replaces the flag only when the key exists.
     */
    static ModInfo readModInfo(File dir) {
        String folderName = dir.getName();
        String id = folderName;
        String name = folderName;
        String version = "";
        boolean hasCustomScripts = hasModCustomScripts(dir);
        File manifest = new File(dir, MOD_MANIFEST);
        if (manifest.isFile()) {
            // A failed read or malformed JSON is swallowed, leaving the folder-derived values in
            // place.
            try {
                String raw = readTextFile(manifest);
                JSONObject obj = new JSONObject(raw);
                String mname = obj.optString("name", "").trim();
                if (!mname.isEmpty()) {
                    name = mname;
                }
                version = obj.optString("version", "").trim();
                if (obj.has("hasCustomScripts")) {
                    hasCustomScripts = obj.optBoolean("hasCustomScripts", hasCustomScripts);
                }
            } catch (Exception ignored) {
            }
        }
        return new ModInfo(id, name, version, hasCustomScripts, dir);
    }

    /**
     * The script flag is recomputed from the folder contents rather than passed in, and
     * installedAt holds the current time in milliseconds. A null version is written as an empty
     * string, JSON build errors are rethrown as IOException, and an existing manifest is
     * overwritten with two-space indented UTF-8 JSON.
     */
    static void writeModManifest(File modDir, String id, String name, String version) throws IOException {
        JSONObject obj = new JSONObject();
        String json;
        try {
            obj.put("id", id);
            obj.put("name", name);
            obj.put("version", version == null ? "" : version);
            obj.put("hasCustomScripts", hasModCustomScripts(modDir));
            obj.put("installedAt", System.currentTimeMillis());
            json = obj.toString(2);
        } catch (Exception e) {
            throw new IOException("Failed to build mod.json", e);
        }
        File manifest = new File(modDir, MOD_MANIFEST);
        try (FileOutputStream fos = new FileOutputStream(manifest)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * True only when the System folder, found through GameLocator.findSubdir, directly holds a
     * regular file with the checked name in any letter case; nested folders are not searched.
     */
    static boolean hasModCustomScripts(File modDir) {
        File systemDir = GameLocator.findSubdir(modDir, "System");
        if (systemDir == null) {
            return false;
        }
        File[] files = systemDir.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().equalsIgnoreCase("DeusEx.u")) {
                return true;
            }
        }
        return false;
    }

    static String getSelectedModId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String v = prefs.getString(KEY_SELECTED_MOD, "");
        // Keeps the contract that callers get an empty string, never null, when nothing is
        // selected.
        return v == null ? "" : v;
    }

    /**
     * A null id is stored as an empty string, which readers treat as no selection; apply() writes
     * asynchronously.
     */
    static void setSelectedModId(Context ctx, String id) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_SELECTED_MOD, id == null ? "" : id)
                .apply();
    }

    /**
     * Matches the stored id against a fresh listMods scan. If no folder matches any more, the
     * stale selection is cleared so later calls return early without scanning. Returns null both
     * when nothing is selected and when the mod has vanished.
     */
    static ModInfo findSelectedMod(Context ctx, File appPrivateRoot) {
        String id = getSelectedModId(ctx);
        if (id.isEmpty()) {
            return null;
        }
        for (ModInfo mod : listMods(appPrivateRoot)) {
            if (mod.id.equals(id)) {
                return mod;
            }
        }
        setSelectedModId(ctx, "");
        return null;
    }

    /**
     * Clears the selection first if this mod is selected, then deletes its folder and any
     * same-named copy under the external files dir's "mods". The result reflects only the main
     * folder's deletion, not the copy's.
     */
    static boolean deleteMod(Context ctx, File appPrivateRoot, ModInfo mod) {
        if (mod == null || mod.directory == null) {
            return false;
        }
        if (mod.id.equals(getSelectedModId(ctx))) {
            setSelectedModId(ctx, "");
        }
        boolean ok = deleteRecursive(mod.directory);
        File externalRoot = ctx.getExternalFilesDir(null);
        if (externalRoot != null) {
            File mirror = new File(new File(externalRoot, "mods"), mod.id);
            if (mirror.exists()) {
                deleteRecursive(mirror);
            }
        }
        return ok;
    }

    /**
     * Drops one trailing .zip, .7z or .exe extension, but not when the dot is the first character.
     * ASCII letters and digits are kept lowercased, runs of '-', '_' or space become a single '_',
     * and everything else is removed. Example: "My-Cool Mod_.ZIP" loses ".ZIP", builds
     * "my_cool_mod_", and ends as "my_cool_mod".
     */
    static String sanitizeModId(String input) {
        String base = input == null ? "" : input.trim();
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            String ext = base.substring(dot).toLowerCase(Locale.ROOT);
            if (ext.equals(".zip") || ext.equals(".7z") || ext.equals(".exe")) {
                base = base.substring(0, dot);
            }
        }
        StringBuilder sb = new StringBuilder();
        boolean lastWasSep = false;
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(Character.toLowerCase(c));
                lastWasSep = false;
            } else if (c == '-' || c == '_' || c == ' ') {
                // Separators before the first kept character are dropped, so "__abc" becomes
                // "abc".
                if (!lastWasSep && sb.length() > 0) {
                    sb.append('_');
                    lastWasSep = true;
                }
            }
        }
        // Only a single trailing underscore can remain at this point, because leading ones are
        // never added and repeats are collapsed.
        String cleaned = sb.toString().replaceAll("_+$", "");
        if (cleaned.isEmpty()) {
            // When nothing survives, as with "!!!.zip", the id becomes "mod_" plus the last five
            // digits of the current milliseconds, so these fallback ids are not guaranteed unique.
            return "mod_" + (System.currentTimeMillis() % 100000L);
        }
        return cleaned;
    }

    /**
     * A null or missing entry counts as success. Child results are ignored; the return value is
     * whether the entry itself was deleted, which fails for a directory that still has a child
     * left in it.
     */
    static boolean deleteRecursive(File entry) {
        if (entry == null || !entry.exists()) {
            return true;
        }
        if (entry.isDirectory()) {
            File[] children = entry.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return entry.delete();
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; the loop ends when read returns 0
     * or -1.
     */
    private static String readTextFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
