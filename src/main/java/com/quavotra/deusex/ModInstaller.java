/*
 * Installs a Deus Ex mod from a picked archive or folder into the mods root. Each install first
 * unpacks or copies everything into a fresh `.staging_<millis>` directory under the mods root.
 * `finalizeModFromStaging` then strips installer leftovers, searches for the directory that holds
 * the mod's game subfolders and unpacks `NVTextures.7z` when it is present. It moves that
 * directory to `modsRoot/<sanitized id>` and writes the manifest. Both entry points delete the
 * staging directory in a `finally` block, so partial output never outlives a failure or a
 * cancellation. A shared `AtomicBoolean` is polled throughout for cancellation, and progress is
 * reported through `ProgressCallback`.
 */
package com.quavotra.deusex;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Instala mods a partir de arquivos locais (.zip, .7z, .exe do GOG) ou pasta
 * escolhida via SAF.
 */
final class ModInstaller {

    /**
     * Lower-cased names of the subdirectories whose presence marks a directory as a mod payload
     * root; comparison lower-cases each child name first, so `System` and `SYSTEM` both match.
     */
    private static final Set<String> MOD_SUBDIRS = new HashSet<>(Arrays.asList(
        "system", "maps", "textures", "music", "sounds"
    ));

    /**
     * Lower-cased top-level folder names accepted as a payload root only when the subdirectory
     * search finds nothing; matching is exact after lower-casing.
     */
    private static final Set<String> KNOWN_MOD_ROOT_NAMES = new HashSet<>(Arrays.asList(
        "gmdxv9", "gmdx", "hdtp", "new vision", "newvision", "tnm2", "tnm", "revision", "deusex", "shifter", "biomod"
    ));

    /**
     * The values passed as `permille` in this class range from 50 to 980.
     */
    interface ProgressCallback {
        void onProgress(String message, int permille);
    }

    private ModInstaller() { }

    /**
     * Picks an extractor from the lower-cased display name: names ending in `.exe` go to the GOG
     * extractor, names ending in `.7z` go to `extractSevenZ`, and everything else is treated as
     * ZIP. The result is then finalized. Throws `IOException` on failure or cancellation, and
     * staging is removed in every case.
     */
    static ModManager.ModInfo installArchive(Context context,
                                             File deusExDir,
                                             Uri sourceUri,
                                             AtomicBoolean cancelled,
                                             ProgressCallback onProgress) throws IOException {

        // `queryDisplayName` never returns null, so lower-casing here cannot fail; when no name is
        // found it yields `mod.zip`, which routes to the ZIP branch.
        String displayName = queryDisplayName(context, sourceUri);
        String nameLower = displayName.toLowerCase(Locale.ROOT);
        File modsRoot = ModManager.getModsRoot(deusExDir);
        if (modsRoot == null) throw new IOException("Mods directory unavailable.");

        // Staging lives inside the mods root, so the later `renameTo` stays on one filesystem. A
        // leftover directory with the same millisecond name makes `mkdirs` return false, and the
        // install fails here.
        File staging = new File(modsRoot, ".staging_" + System.currentTimeMillis());
        if (!staging.mkdirs()) throw new IOException("Failed to create staging directory.");

        try {
            onProgress.onProgress("Preparando arquivo: " + displayName, 50);

            // The `.exe` extractor writes straight into the staging root, not into `extracted`;
            // the payload search starts at the staging root, so both layouts are found.
            if (nameLower.endsWith(".exe")) {
                String fsPath = GogInstaller.tryResolvePathFromUri(context, sourceUri);
                String err = GogInstaller.extractFromUriOrPath(context, fsPath, sourceUri, staging,
                    (cur, total, index, count, entryName) -> {
                        // Maps byte progress onto 100..800, for example cur=50 and total=100 gives
                        // 100 + 350 = 450. An unknown total (0) reports a flat 300, and the
                        // callback returns false once cancellation is requested.
                        int p = total > 0 ? (int) Math.min(800, 100 + (700L * cur / total)) : 300;
                        onProgress.onProgress("Extraindo: " + (entryName != null ? entryName : displayName), p);
                        return !cancelled.get();
                    });
                // The extractor signals failure through a non-empty error string rather than an
                // exception; null or empty means success.
                if (err != null && !err.isEmpty()) {
                    throw new IOException("Falha ao extrair .exe: " + err);
                }
            } else if (nameLower.endsWith(".7z")) {
                File archiveFile = null;
                File tmp = null;
                // When the URI resolves to a readable filesystem path, the archive is read in
                // place; otherwise it is first copied into staging, because `SevenZFile` reads
                // from a file rather than a stream.
                String fsPath = GogInstaller.tryResolvePathFromUri(context, sourceUri);
                if (fsPath != null && new File(fsPath).canRead()) {
                    archiveFile = new File(fsPath);
                } else {
                    tmp = new File(staging, "_archive.7z");
                    copyUriToFile(context, sourceUri, tmp, cancelled, onProgress);
                    archiveFile = tmp;
                }
                File out = new File(staging, "extracted");
                out.mkdirs();
                // The 7z progress is placed in the 150..750 band.
                extractSevenZ(archiveFile, out, cancelled, onProgress, 150, 750);
                // Only a temporary copy is deleted here, never a user's original archive found via
                // `fsPath`; the `finally` block would also remove it along with staging.
                if (tmp != null && tmp.exists()) {
                    tmp.delete();
                }
            } else {
                // Assume ZIP (inclui .zip)
                File out = new File(staging, "extracted");
                // ZIP is streamed directly from the content resolver, so no temporary copy of the
                // archive is made.
                out.mkdirs();
                extractZipUri(context, sourceUri, out, cancelled, onProgress);
            }

            // Catches a cancellation that an extractor finished without raising as an exception,
            // before any files are moved into the mods root.
            if (cancelled.get()) throw new IOException("Instalação cancelada.");

            onProgress.onProgress("Organizando estrutura do mod...", 820);
            return finalizeModFromStaging(modsRoot, staging, displayName, cancelled, onProgress);
        } finally {
            // Runs after a successful `finalizeModFromStaging` too; by then the payload has
            // normally been renamed out of staging, and in the copy fallback this removes the
            // leftover source.
            ModManager.deleteRecursive(staging);
        }
    }

    /**
     * Same staging and finalize flow as `installArchive`, but the source is a folder tree. It is
     * copied via direct file access when the tree URI maps to a real directory, and through
     * `DocumentsContract` queries otherwise.
     */
    static ModManager.ModInfo installFolder(Context context,
                                            File deusExDir,
                                            Uri treeUri,
                                            AtomicBoolean cancelled,
                                            ProgressCallback onProgress) throws IOException {

        // May return null, or a path that is not a directory, and either case falls back to the
        // SAF copy below. The mod name defaults to `CustomMod` unless a folder or document name is
        // found.
        File sourceFolder = GameLocator.resolveTreeUri(context, treeUri);
        File modsRoot = ModManager.getModsRoot(deusExDir);
        if (modsRoot == null) throw new IOException("Mods directory unavailable.");

        File staging = new File(modsRoot, ".staging_" + System.currentTimeMillis());
        if (!staging.mkdirs()) throw new IOException("Failed to create staging directory.");

        String folderName = sourceFolder != null ? sourceFolder.getName() : "CustomMod";
        try {
            File extractedRoot = new File(staging, "extracted");
            extractedRoot.mkdirs();

            if (sourceFolder != null && sourceFolder.isDirectory()) {
                onProgress.onProgress("Copiando pasta do mod...", 200);
                copyDirectory(sourceFolder, extractedRoot, cancelled);
            } else {
                // SAF fallback: copy via DocumentsContract
                onProgress.onProgress("Importando arquivos via SAF...", 200);
                // Starts the SAF copy from the tree's root document, whose display name replaces
                // the default mod name when one is available.
                String docId = DocumentsContract.getTreeDocumentId(treeUri);
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                String displayName = queryDisplayName(context, docUri);
                if (displayName != null && !displayName.isEmpty()) folderName = displayName;
                copyDocumentTree(context, treeUri, docId, extractedRoot, cancelled);
            }
            if (cancelled.get()) throw new IOException("Instalação cancelada.");

            onProgress.onProgress("Organizando estrutura do mod...", 820);
            return finalizeModFromStaging(modsRoot, staging, folderName, cancelled, onProgress);
        } finally {
            ModManager.deleteRecursive(staging);
        }
    }

    /**
     * Turns staged content into an installed mod. The order matters: junk is removed before the
     * payload search, `NVTextures.7z` is unpacked before the move, and validation runs after the
     * move so that a failure deletes the target. An existing mod with the same sanitized id is
     * replaced.
     */
    private static ModManager.ModInfo finalizeModFromStaging(File modsRoot,
                                                             File stagingRoot,
                                                             String displayName,
                                                             AtomicBoolean cancelled,
                                                             ProgressCallback onProgress) throws IOException {

        // Removing installer folders such as `$PLUGINSDIR` first keeps them out of the copied mod.
        cleanupInstallerJunk(stagingRoot);

        File payloadRoot = findModPayloadRoot(stagingRoot);
        if (payloadRoot == null) {
            throw new IOException("Pasta System/, Maps/, Textures/, Music/ ou Sounds/ não encontrada no mod.");
        }

        // Extrai NVTextures.7z para dentro de Textures
        File nvTextures = findFileCaseInsensitive(payloadRoot, "NVTextures.7z");
        // Only the payload root's own direct files are searched. An existing `Textures` subfolder
        // is reused when found; otherwise one is created. The archive is deleted after extraction
        // so it is not installed with the mod.
        if (nvTextures != null) {
            onProgress.onProgress("Extraindo NVTextures.7z...", 850);
            File texturesDir = GameLocator.findSubdir(payloadRoot, "Textures");
            if (texturesDir == null) {
                texturesDir = new File(payloadRoot, "Textures");
                texturesDir.mkdirs();
            }
            extractSevenZ(nvTextures, texturesDir, cancelled, onProgress, 850, 950);
            nvTextures.delete();
        }

        // Only `.zip`, `.7z` and `.exe` suffixes are stripped, so `GMDX.zip` becomes `GMDX` and a
        // folder name passes through unchanged before sanitizing.
        String modName = stripExtension(displayName);
        String modId = ModManager.sanitizeModId(modName);
        File targetDir = new File(modsRoot, modId);
        // Any previous install with the same id is deleted outright before the new payload takes
        // its place.
        if (targetDir.exists()) {
            ModManager.deleteRecursive(targetDir);
        }
        // A rename is a cheap move within the same filesystem; if it fails, the payload is copied
        // instead, and the original stays in staging for the caller's cleanup.
        if (!payloadRoot.renameTo(targetDir)) {
            targetDir.mkdirs();
            copyDirectory(payloadRoot, targetDir, cancelled);
        }

        // On failed validation the freshly placed directory is removed, so no half-valid mod is
        // left in the mods root.
        if (!ModManager.looksLikeModDir(targetDir)) {
            ModManager.deleteRecursive(targetDir);
            throw new IOException("Conteúdo extraído não parece um mod válido de Deus Ex.");
        }

        onProgress.onProgress("Gerando mod.json...", 980);
        ModManager.writeModManifest(targetDir, modId, modName, "");
        return ModManager.readModInfo(targetDir);
    }

    /**
     * Returns the shallowest directory that directly contains one of `MOD_SUBDIRS`, or a folder
     * with a known mod name directly in `extracted` (or in `root` without it), or null when neither
     * exists.
     */
    private static File findModPayloadRoot(File root) {
        if (hasAnyModSubdir(root)) return root;

        // Both deques are used in FIFO order (`add` appends and `poll` takes the head), so the
        // search is breadth-first and each directory's depth stays aligned with it.
        ArrayDeque<File> queue = new ArrayDeque<>();
        ArrayDeque<Integer> depth = new ArrayDeque<>();
        queue.add(root);
        depth.add(0);

        while (!queue.isEmpty()) {
            File dir = queue.poll();
            int d = depth.poll();
            if (hasAnyModSubdir(dir)) return dir;
            // Directories at depth 4 are still tested but not expanded, so a payload nested at
            // most four levels below `root` is found.
            if (d >= 4) continue;
            File[] children = dir.listFiles();
            if (children == null) continue;
            for (File child : children) {
                // Dot-prefixed directories are never descended into.
                if (!child.isDirectory() || child.getName().startsWith(".")) continue;
                queue.add(child);
                depth.add(d + 1);
            }
        }

        // Fallback: known mod root name, among the children of `extracted` when staging has it
        File extracted = new File(root, "extracted");
        File[] children = (extracted.isDirectory() ? extracted : root).listFiles();
        // Reached only when no directory within the depth limit has a mod subdirectory; a
        // known-name child is accepted even if it is empty.
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && KNOWN_MOD_ROOT_NAMES.contains(child.getName().toLowerCase(Locale.ROOT))) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * False for null, for non-directories and for unreadable directories; only direct children are
     * checked.
     */
    private static boolean hasAnyModSubdir(File dir) {
        if (dir == null || !dir.isDirectory()) return false;
        File[] children = dir.listFiles();
        if (children == null) return false;
        for (File child : children) {
            if (child.isDirectory() && MOD_SUBDIRS.contains(child.getName().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the whole tree recursively and deletes NSIS-style work folders plus uninstallers,
     * `.nsi` scripts and shortcut files; every other file is left in place.
     */
    private static void cleanupInstallerJunk(File root) {
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            String lower = child.getName().toLowerCase(Locale.ROOT);
            if (child.isDirectory()) {
                if (lower.equals("$pluginsdir") || lower.equals("$temp")) {
                    ModManager.deleteRecursive(child);
                } else {
                    cleanupInstallerJunk(child);
                }
            } else if (lower.startsWith("uninstall")
                || lower.endsWith(".nsi")
                || lower.endsWith(".url")
                || lower.endsWith(".lnk")) {
                // The deletion result is ignored, so a file that cannot be removed stays in the
                // tree.
                child.delete();
            }
        }
    }

    /**
     * Reads the ZIP sequentially from the content stream, so entries are written in archive order
     * and no central directory lookup is needed.
     */
    private static void extractZipUri(Context context, Uri uri, File destDir,
                                      AtomicBoolean cancelled,
                                      ProgressCallback onProgress) throws IOException {
        // The trailing separator makes the prefix check reject sibling paths such as `dest2/x`
        // when the destination is `dest`.
        String destCanon = destDir.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[32 * 1024];
        int entryCount = 0;
        try (InputStream raw = context.getContentResolver().openInputStream(uri);
             InputStream buffered = new BufferedInputStream(raw);
             ZipArchiveInputStream zis = new ZipArchiveInputStream(buffered)) {
            ZipArchiveEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (cancelled.get()) throw new IOException("Cancelado.");
                File outFile = new File(destDir, entry.getName());
                // Any entry whose canonical path falls outside `destDir`, such as `../x`, aborts
                // the whole extraction; the destination directory itself is allowed.
                if (!outFile.getCanonicalPath().startsWith(destCanon)
                    && !outFile.getCanonicalPath().equals(destDir.getCanonicalPath())) {
                    throw new IOException("Entrada ZIP inválida: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // `zis.read` returns data only for the current entry and ends at that entry's
                // boundary, so each file receives exactly its own bytes.
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    int n;
                    while ((n = zis.read(buffer)) > 0) fos.write(buffer, 0, n);
                }
                entryCount++;
                // Reports on every 16th extracted file (when the low four bits of the count are
                // zero), at a fixed 350.
                if ((entryCount & 0x0F) == 0) {
                    onProgress.onProgress("Extraindo (" + entryCount + "): " + outFile.getName(), 350);
                }
            }
        }
    }

    /**
     * Extracts every 7z entry into `destDir` with the same containment rule as the ZIP path.
     * Progress stays between `startPermille` and `endPermille`.
     */
    private static void extractSevenZ(File archive, File destDir,
                                      AtomicBoolean cancelled,
                                      ProgressCallback onProgress,
                                      int startPermille, int endPermille) throws IOException {
        String destCanon = destDir.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[32 * 1024];
        int entryCount = 0;
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZ.getNextEntry()) != null) {
                if (cancelled.get()) throw new IOException("Cancelado.");
                File outFile = new File(destDir, entry.getName());
                if (!outFile.getCanonicalPath().startsWith(destCanon)
                    && !outFile.getCanonicalPath().equals(destDir.getCanonicalPath())) {
                    throw new IOException("Entrada 7z inválida: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    int n;
                    while ((n = sevenZ.read(buffer)) > 0) fos.write(buffer, 0, n);
                }
                entryCount++;
                if ((entryCount & 0x0F) == 0) {
                    // Advances half a point per entry and never exceeds the upper bound; for
                    // example, start 150, end 750 and 32 entries gives 150 + min(600, 16) = 166.
                    int permille = Math.min(endPermille,
                            startPermille + Math.min(endPermille - startPermille, entryCount / 2));
                    onProgress.onProgress("Extraindo 7z (" + entryCount + "): " + outFile.getName(), permille);
                }
            }
        }
    }

    /**
     * Copies a content URI into a local file, checking for cancellation after every read.
     */
    private static void copyUriToFile(Context context, Uri uri, File dest,
                                      AtomicBoolean cancelled,
                                      ProgressCallback onProgress) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(dest)) {
            // A resolver that returns no stream is reported as an error rather than producing an
            // empty file.
            if (in == null) throw new IOException("Não foi possível abrir o arquivo.");
            long copied = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (cancelled.get()) throw new IOException("Cancelado.");
                out.write(buffer, 0, n);
                copied += n;
                // Reports only when the running total is an exact multiple of 1 MiB (1048576
                // bytes), for example after sixteen full 64 KiB reads.
                if ((copied & 0xFFFFF) == 0) { // ~1MB
                    onProgress.onProgress("Copiando arquivo (" + (copied / (1024 * 1024)) + " MB)...", 120);
                }
            }
        }
    }

    /**
     * Recursively mirrors `src` into `dst`, overwriting files that already exist. Cancellation is
     * checked once per file or directory visited, not during a single file's copy.
     */
    private static void copyDirectory(File src, File dst, AtomicBoolean cancelled) throws IOException {
        if (cancelled.get()) throw new IOException("Cancelado.");
        if (src.isDirectory()) {
            if (!dst.exists()) dst.mkdirs();
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyDirectory(child, new File(dst, child.getName()), cancelled);
                }
            }
        } else {
            try (FileInputStream in = new FileInputStream(src);
                 FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        }
    }

    /**
     * Recreates a SAF document subtree under `dst`, recursing into each child whose MIME type is
     * the directory type. Cancellation is checked once per directory.
     */
    private static void copyDocumentTree(Context context, Uri treeUri, String docId, File dst,
                                         AtomicBoolean cancelled) throws IOException {
        if (cancelled.get()) throw new IOException("Cancelado.");
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        String[] projection = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        try (Cursor cursor = context.getContentResolver().query(
                childrenUri, projection, null, null, null)) {
            // A null cursor leaves this directory empty in the copy without raising an error.
            if (cursor == null) return;
            String dstCanon = dst.getCanonicalPath() + File.separator;
            while (cursor.moveToNext()) {
                String childId = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                // Each provider display name is used directly as the local file name; one that leads
                // outside `dst`, such as `../x`, aborts the copy, as in the ZIP path.
                if (!new File(dst, name).getCanonicalPath().startsWith(dstCanon)) {
                    throw new IOException("Entrada inválida: " + name);
                }
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    File child = new File(dst, name);
                    child.mkdirs();
                    copyDocumentTree(context, treeUri, childId, child, cancelled);
                } else {
                    Uri childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId);
                    File out = new File(dst, name);
                    try (InputStream in = context.getContentResolver().openInputStream(childUri);
                         FileOutputStream fos = new FileOutputStream(out)) {
                        // When the provider returns no stream, the output file is still created
                        // but left empty.
                        if (in != null) {
                            byte[] buf = new byte[32 * 1024];
                            int n;
                            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first direct child file whose name matches regardless of case, or null;
     * subdirectories are not searched.
     */
    private static File findFileCaseInsensitive(File dir, String name) {
        if (dir == null || !dir.isDirectory()) return null;
        File[] children = dir.listFiles();
        if (children == null) return null;
        for (File child : children) {
            if (child.isFile() && child.getName().equalsIgnoreCase(name)) return child;
        }
        return null;
    }

    /**
     * A leading dot (index 0) is never treated as an extension, so `.zip` is returned unchanged;
     * `Mod.v2.7z` becomes `Mod.v2`.
     */
    private static String stripExtension(String name) {
        if (name == null) return "Mod";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String ext = name.substring(dot).toLowerCase(Locale.ROOT);
            if (ext.equals(".zip") || ext.equals(".7z") || ext.equals(".exe")) {
                return name.substring(0, dot);
            }
        }
        return name;
    }

    /**
     * Prefers the provider's trimmed `DISPLAY_NAME`. If the query fails or returns nothing, it
     * falls back to the URI's last path segment, and finally to `mod.zip`, so the result is never
     * null or blank.
     */
    private static String queryDisplayName(Context context, Uri uri) {
        if (uri == null) return "mod.zip";
        try (Cursor c = context.getContentResolver().query(
                uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.trim().isEmpty()) return n.trim();
            }
        } catch (Exception ignored) {
        }
        // Reached when the query throws, returns no rows or returns a blank name.
        String leaf = uri.getLastPathSegment();
        if (leaf != null && !leaf.trim().isEmpty()) return leaf.trim();
        return "mod.zip";
    }
}
