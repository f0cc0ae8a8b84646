/*
 * Looks for a folder on device storage whose System subfolder holds both DeusEx.u and Engine.u,
 * remembers it, and maps document-picker tree selections to such a folder. discoverGameRoot tries
 * the remembered path, then the app's own external files folder, then fixed folder names under
 * each storage root, and last a breadth-first walk that keeps the best-scoring valid folder.
 * Folder and file names are matched case-insensitively throughout. saveGameRoot writes the chosen
 * path to shared preferences, which getCachedGameRoot reads back, and also to text files in two
 * app folders. discoverGogInstaller separately looks for a large .exe installer in a few
 * download-style folders.
 */
package com.quavotra.deusex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Discovers the {@code DeusEx} game installation root (the folder containing
 * {@code System/}, {@code Maps/}, {@code Textures/}, ...).
 *
 * <p>Common folder names are checked first; otherwise a bounded subset of the
 * shared-storage tree is walked to find installs under other names.
 */
final class GameLocator {
    private static final String TAG = "QuavoTra";

    /**
     * The preferences file and key are shared by saveGameRoot and getCachedGameRoot, so both
     * methods must use the same pair.
     */
    private static final String PREFS_NAME = "quavotra_prefs";
    private static final String KEY_GAME_ROOT = "game_root";

    /** Plain text file containing the absolute path of the discovered game root. */
    private static final String CACHE_FILE = "quavotra_game_root.txt";

    /**
     * Storage roots are depth 0, so folders up to five levels below a root are checked, and only
     * folders above that depth are listed.
     */
    private static final int MAX_SCAN_DEPTH = 5;

    /**
     * Lower-case folder names the walk never enters; shouldSkipDir compares them with the
     * lower-cased child name.
     */
    private static final Set<String> SKIP_DIR_NAMES = new HashSet<>();
    static {
        SKIP_DIR_NAMES.add("dcim");
        SKIP_DIR_NAMES.add("pictures");
        SKIP_DIR_NAMES.add("movies");
        SKIP_DIR_NAMES.add("music");
        SKIP_DIR_NAMES.add("ringtones");
        SKIP_DIR_NAMES.add("notifications");
        SKIP_DIR_NAMES.add("alarms");
        SKIP_DIR_NAMES.add("podcasts");
        SKIP_DIR_NAMES.add("audiobooks");
        SKIP_DIR_NAMES.add("obb");
        SKIP_DIR_NAMES.add("lost+found");
        SKIP_DIR_NAMES.add("system volume information");
        SKIP_DIR_NAMES.add("$recycle.bin");
    }

    private GameLocator() {}

    /**
     * On Android 11 and later only all-files access counts; on older versions either the read or
     * the write storage permission is enough.
     */
    static boolean hasStoragePermission(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Case-insensitive subdirectory lookup: {@code findSubdir(root, "System")} matches System/SYSTEM/system. */
    static File findSubdir(File parent, String name) {
        if (parent == null || !parent.isDirectory()) return null;
        // Tries the exact name first so the folder is only listed when that fails; the scan then
        // returns the first case-insensitive match in listing order, or null if the folder cannot
        // be listed.
        File exact = new File(parent, name);
        if (exact.isDirectory()) return exact;
        File[] children = parent.listFiles();
        if (children == null) return null;
        for (File c : children) {
            if (c.isDirectory() && c.getName().equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    /** Check whether a file exists inside {@code parent}, matching name case-insensitively. */
    private static boolean hasFile(File parent, String name) {
        if (parent == null || !parent.isDirectory()) return false;
        // Same exact-then-scan lookup as findSubdir, but only regular files match.
        File exact = new File(parent, name);
        if (exact.isFile()) return true;
        File[] children = parent.listFiles();
        if (children == null) return false;
        for (File c : children) {
            if (c.isFile() && c.getName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** A directory is a valid game root if it has {@code System/DeusEx.u} + {@code System/Engine.u}. */
    static boolean isValidGameRoot(File dir) {
        if (dir == null || !dir.isDirectory()) return false;
        File systemDir = findSubdir(dir, "System");
        return systemDir != null
                && hasFile(systemDir, "DeusEx.u")
                && hasFile(systemDir, "Engine.u");
    }

    /**
     * Ranks valid roots by which content folders sit beside System: 1 to start, plus 10 for Maps
     * and 5 each for Textures, Sounds and Music. The maximum of 26 is the value discoverGameRoot
     * accepts as good enough to stop early.
     */
    private static int scoreGameRoot(File root) {
        int score = 1;
        if (findSubdir(root, "Maps") != null) score += 10;
        if (findSubdir(root, "Textures") != null) score += 5;
        if (findSubdir(root, "Sounds") != null) score += 5;
        if (findSubdir(root, "Music") != null) score += 5;
        return score;
    }

    /** Return the previously-used game root from SharedPreferences, or {@code null}. */
    static File getCachedGameRoot(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String path = prefs.getString(KEY_GAME_ROOT, null);
        if (path == null || path.isEmpty()) return null;
        File f = new File(path);
        // The stored path is checked again, so a moved or deleted install falls through to the
        // other strategies instead of being returned.
        return isValidGameRoot(f) ? f : null;
    }

    /** Detect a private install at {@code Android/data/<pkg>/files/DeusEx} or similar. */
    static File findPrivateGameRoot(Context ctx) {
        // Null when shared storage is not currently available.
        File privateData = ctx.getExternalFilesDir(null);
        if (privateData == null) return null;
        // Checked in order, so a DeusEx subfolder wins over the files folder itself.
        File[] candidates = {
                new File(privateData, "DeusEx"),
                new File(privateData, "Deus Ex"),
                privateData,  // The user may have placed System/ directly here.
        };
        for (File c : candidates) {
            if (isValidGameRoot(c)) return c;
        }
        return null;
    }

    /**
     * Persist the discovered game root to {@link SharedPreferences} and to a
     * cache file in two locations:
     *
     * <ol>
     *   <li>{@code <ExternalFilesDir>/quavotra_game_root.txt}</li>
     *   <li>{@code <FilesDir>/quavotra_game_root.txt}</li>
     * </ol>
     *
     * Each cache file contains a single UTF-8 line with the absolute path.
     */
    static void saveGameRoot(Context ctx, File root) {
        if (root == null) return;
        String path = root.getAbsolutePath();

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_GAME_ROOT, path)
                .apply();

        // Write to both disk locations.
        writeCacheFile(ctx.getExternalFilesDir(null), path);
        // Internal storage copy; the two writes are independent, so a failure on external storage
        // does not stop this one.
        writeCacheFile(ctx.getFilesDir(), path);

        Log.i(TAG, "Saved game root: " + path);
    }

    /** Write a single-line cache file with the given game root path. */
    private static void writeCacheFile(File dir, String path) {
        if (dir == null) return;
        // Creates the folder if needed and returns quietly if that fails.
        if (!dir.isDirectory() && !dir.mkdirs()) return;

        File cache = new File(dir, CACHE_FILE);
        // Overwrites any earlier cache file; try-with-resources closes the stream even when the
        // write throws.
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write((path + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Failed to write " + cache.getAbsolutePath()
                    + ": " + e.getMessage());
        }
    }

    /**
     * Discover the game root. Returns {@code null} if no valid root was found.
     *
     * <p>Strategies (in order):
     * <ol>
     *   <li>Cached value from SharedPreferences</li>
     *   <li>Private install path ({@code Android/data/<pkg>/files/DeusEx})</li>
     *   <li>Common folder names under each storage root</li>
     *   <li>Bounded walk across storage roots (handles renamed install dirs)</li>
     * </ol>
     */
    static File discoverGameRoot(Context ctx) {
        File cached = getCachedGameRoot(ctx);
        if (cached != null) return cached;

        File priv = findPrivateGameRoot(ctx);
        if (priv != null) return priv;

        // Storage roots are collected once and shared by the name checks and the walk.
        List<File> roots = collectStorageRoots(ctx);

        for (File base : roots) {
            // Fixed names are tried without scoring; the first valid folder, in root order and
            // then list order, is returned at once.
            File[] candidates = {
                    new File(base, "QuavoTra"),
                    new File(base, "DeusEx"),
                    new File(base, "Deus Ex"),
                    new File(base, "Deus Ex GOTY"),
                    new File(base, "Games/DeusEx"),
                    new File(base, "Games/Deus Ex"),
                    new File(base, "Games/Deus Ex GOTY"),
                    new File(base, "Download/DeusEx"),
                    new File(base, "Download/Deus Ex"),
                    new File(base, "Download/Deus Ex GOTY"),
                    new File(base, "Downloads/DeusEx"),
                    new File(base, "Downloads/Deus Ex"),
            };
            for (File c : candidates) {
                if (isValidGameRoot(c)) return c;
            }
        }

        // Visited folders are keyed by canonical path, so a folder reached through a symlink or a
        // second mount path is checked only once.
        Set<String> visited = new HashSet<>();
        // The FIFO queue gives breadth-first order, so shallower folders are checked before deeper
        // ones.
        Deque<Node> queue = new ArrayDeque<>();
        for (File base : roots) {
            if (base != null && base.isDirectory() && base.canRead()) {
                queue.add(new Node(base, 0));
            }
        }

        File best = null;
        int bestScore = -1;
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            String canonical;
            try {
                canonical = node.dir.getCanonicalPath();
            } catch (IOException e) {
                // When the canonical path cannot be resolved, the absolute path serves as the
                // visit key.
                canonical = node.dir.getAbsolutePath();
            }
            if (!visited.add(canonical)) continue;

            // A valid root is never descended into, so copies nested inside it are not considered.
            if (isValidGameRoot(node.dir)) {
                int score = scoreGameRoot(node.dir);
                // Strict greater-than keeps the earlier root on ties, which in breadth-first order
                // is the shallower one.
                if (score > bestScore) {
                    bestScore = score;
                    best = node.dir;
                    // 26 is the highest score scoreGameRoot can give (1 + 10 + 5 + 5 + 5), so no
                    // later folder could beat it.
                    if (score >= 26) return best;
                }
                continue;
            }

            // Folders at the depth limit are checked themselves but not listed.
            if (node.depth >= MAX_SCAN_DEPTH) continue;
            File[] children = node.dir.listFiles();
            // listFiles gives null for folders that cannot be read, and these are skipped.
            if (children == null) continue;
            for (File child : children) {
                if (!child.isDirectory()) continue;
                if (shouldSkipDir(ctx, child)) continue;
                queue.add(new Node(child, node.depth + 1));
            }
        }
        // Null when the walk found no valid root.
        return best;
    }

    /**
     * Queue entry pairing a folder with its distance from the storage root it was reached from.
     */
    private static class Node {
        final File dir;
        final int depth;
        Node(File dir, int depth) { this.dir = dir; this.depth = depth; }
    }

    /**
     * Order matters because the name checks and the walk visit roots in list order: primary
     * external storage first, then the fixed emulated path, then other volumes under /storage
     * except emulated and self, then the app's own external files folders.
     */
    private static List<File> collectStorageRoots(Context ctx) {
        List<File> roots = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        addRoot(roots, seen, Environment.getExternalStorageDirectory());
        addRoot(roots, seen, new File("/storage/emulated/0"));

        File[] storages = new File("/storage").listFiles();
        if (storages != null) {
            for (File s : storages) {
                String name = s.getName();
                if (!name.equals("emulated") && !name.equals("self") && s.isDirectory()) {
                    addRoot(roots, seen, s);
                }
            }
        }

        File[] extra = ctx.getExternalFilesDirs(null);
        if (extra != null) {
            for (File f : extra) {
                if (f != null) addRoot(roots, seen, f);
            }
        }
        return roots;
    }

    /**
     * Drops null and non-directory entries and any absolute path already added; paths that differ
     * only through symlinks are not merged here.
     */
    private static void addRoot(List<File> roots, Set<String> seen, File f) {
        if (f == null || !f.isDirectory()) return;
        if (seen.add(f.getAbsolutePath())) {
            roots.add(f);
        }
    }

    private static boolean shouldSkipDir(Context ctx, File dir) {
        String name = dir.getName().toLowerCase(Locale.ROOT);
        // Hidden folders and the listed media and system folder names are never entered.
        if (name.startsWith(".")) return true;
        if (SKIP_DIR_NAMES.contains(name)) return true;

        String path = dir.getAbsolutePath();
        // Android/obb and Android/data are entered only when the app's own external files folder
        // lies below them, so the walk can still reach a private install.
        if (path.endsWith("/Android/obb") || path.endsWith("/Android/data")) {
            File privateData = ctx.getExternalFilesDir(null);
            if (privateData != null && privateData.getAbsolutePath().startsWith(path)) {
                return false;
            }
            return true;
        }
        // Below Android/data, only paths that contain this app's package name are kept.
        if (path.contains("/Android/data/")
                && !path.contains("/Android/data/" + ctx.getPackageName())) {
            return true;
        }

        // Folders named like game content subfolders are not entered; their parent is checked for
        // validity first, so walking into them finds nothing more.
        if (name.equals("maps") || name.equals("textures") || name.equals("sounds")
                || name.equals("music") || name.equals("system") || name.equals("save")) {
            return true;
        }
        return false;
    }

    /** Resolve a SAF tree URI to a filesystem path, if possible. */
    static File resolveTreeUri(Context ctx, Uri treeUri) {
        // A null URI, or one that is not a tree URI, gives null.
        if (treeUri == null) return null;
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (docId == null || docId.isEmpty()) return null;
        // The picked folder may be the game root, its parent or its System subfolder; these cases
        // are tried in that order.
        File picked = resolveDocumentId(docId);

        if (isValidGameRoot(picked)) return picked;
        File[] children = picked.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory() && isValidGameRoot(c)) return c;
            }
        }
        // Picking System itself resolves to its parent when that parent is a valid root.
        if ("system".equalsIgnoreCase(picked.getName())
                && isValidGameRoot(picked.getParentFile())) {
            return picked.getParentFile();
        }
        return null;
    }

    /**
     * Maps an external-storage document id to a path. The part before the first colon is the
     * volume and the rest is a relative path. "primary" maps to primary external storage, and any
     * other volume to /storage/<volume>. For example, "primary:Games/DeusEx" becomes
     * <external storage>/Games/DeusEx.
     */
    static File resolveDocumentId(String docId) {
        // Without a colon, the whole id is the volume and the result is the volume root; for
        // example "primary" maps to external storage itself.
        int colon = docId.indexOf(':');
        String type = colon >= 0 ? docId.substring(0, colon) : docId;
        String subPath = colon >= 0 ? docId.substring(colon + 1) : "";

        File base;
        if ("primary".equalsIgnoreCase(type)) {
            base = Environment.getExternalStorageDirectory();
        } else {
            base = new File("/storage/" + type);
        }
        return subPath.isEmpty() ? base : new File(base, subPath);
    }

    /**
     * Looks only directly inside Download, Downloads, QuavoTra and Games under each storage root,
     * and in the root itself, without recursion, for an .exe whose lower-case name contains deus
     * or setup_. The largest match of at least 50 MiB wins, and null comes back when none
     * qualifies.
     */
    static File discoverGogInstaller(Context ctx) {
        List<File> roots = collectStorageRoots(ctx);
        List<File> candidates = new ArrayList<>();
        for (File root : roots) {
            if (root == null) continue;
            candidates.add(new File(root, "Download"));
            candidates.add(new File(root, "Downloads"));
            candidates.add(new File(root, "QuavoTra"));
            candidates.add(new File(root, "Games"));
            candidates.add(root);
        }

        File best = null;
        long bestSize = 0L;
        for (File dir : candidates) {
            if (!dir.isDirectory() || !dir.canRead()) continue;
            File[] children = dir.listFiles();
            if (children == null) continue;
            for (File child : children) {
                if (!child.isFile()) continue;
                String name = child.getName().toLowerCase(Locale.US);
                if (name.endsWith(".exe")
                        && (name.contains("deus") || name.contains("setup_"))) {
                    long size = child.length();
                    // 50 MiB is 52,428,800 bytes; on equal sizes the file found first is kept.
                    if (size >= 50L * 1024L * 1024L && size > bestSize) {
                        best = child;
                        bestSize = size;
                    }
                }
            }
        }
        return best;
    }
}
