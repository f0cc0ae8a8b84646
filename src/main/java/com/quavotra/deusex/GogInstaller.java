package com.quavotra.deusex;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Extrai os instaladores offline do GOG (executáveis Inno Setup) com o innoextract, rodado como
 * processo: libinnoextract.so da pasta de bibliotecas nativas do app quando o build o traz, senão
 * innoextract do PATH.
 */
final class GogInstaller {
    /**
     * Called once per extracted file. Returning false asks the extraction to stop.
     */
    interface ProgressCallback {
        boolean onProgress(long doneBytes, long totalBytes, int doneFiles, int totalFiles, String currentName);
    }

    private GogInstaller() {}

    /** The game is extracted, and downloaded from Steam, into {@code <external files dir>/DeusEx}. */
    static File getDefaultExtractDir(Context context) {
        return new File(context.getExternalFilesDir(null), "DeusEx");
    }

    /**
     * A readable file path for a picked document: a file: URI, or an external-storage document id
     * mapped as GameLocator maps tree ids. Null when there is none.
     */
    static String tryResolvePathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        File file = null;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            file = new File(uri.getPath());
        } else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            try {
                file = GameLocator.resolveDocumentId(DocumentsContract.getDocumentId(uri));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return file != null && file.isFile() && file.canRead() ? file.getAbsolutePath() : null;
    }

    /**
     * Extracts the installer at path, or else the one behind uri, so that outputDir itself holds
     * the game's folders. Returns "" on success and a user-facing message otherwise, never null.
     */
    static String extractFromUriOrPath(Context context, String path, Uri uri, File outputDir,
                                       ProgressCallback callback) {
        final boolean pt = SteamInstaller.isPt();
        File installer = path != null ? new File(path) : null;
        File copy = null;
        try {
            if (installer == null || !installer.canRead()) {
                String resolved = tryResolvePathFromUri(context, uri);
                if (resolved != null) {
                    installer = new File(resolved);
                } else if (uri != null) {
                    // innoextract reads a file, so a content URI without a path is copied first.
                    copy = new File(context.getCacheDir(), "gog_" + System.currentTimeMillis() + ".exe");
                    copyUri(context, uri, copy);
                    installer = copy;
                } else {
                    return (pt ? "Instalador não encontrado: " : "Installer not found: ") + path;
                }
            }
            return extract(context, installer, outputDir, callback, pt);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return pt ? "Extração cancelada." : "Extraction cancelled.";
        } catch (IOException e) {
            return (pt ? "Falha na extração: " : "Extraction failed: ") + e.getMessage();
        } finally {
            if (copy != null) copy.delete();
        }
    }

    private static String extract(Context context, File installer, File outputDir,
                                  ProgressCallback callback, boolean pt)
            throws IOException, InterruptedException {
        String exe = innoextractCommand(context);
        File log = new File(context.getCacheDir(), "innoextract.log");

        // The listing comes first for the totals: one "SIZE path" line per file.
        Map<String, Long> sizes = new HashMap<>();
        long totalBytes = 0L;
        Process list = start(log, exe, "-s", "-l", "-m", "--list-sizes", installer.getAbsolutePath());
        try (BufferedReader reader = lines(list.getInputStream())) {
            String line;
            while ((line = reader.readLine()) != null) {
                int space = line.indexOf(' ');
                if (space <= 0) continue;
                try {
                    long size = Long.parseLong(line.substring(0, space));
                    sizes.put(line.substring(space + 1), size);
                    totalBytes += size;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (list.waitFor() != 0) return failure(log, list.exitValue());

        if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
            return (pt ? "Não foi possível criar pasta: " : "Could not create directory: ")
                    + outputDir.getAbsolutePath();
        }
        Process extraction = start(log, exe, "-q", "-e", "-m", "-d", outputDir.getAbsolutePath(),
                installer.getAbsolutePath());
        try (BufferedReader reader = lines(extraction.getInputStream())) {
            long doneBytes = 0L;
            int doneFiles = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                // One line per file:  - "app/System/DeusEx.u"
                int open = line.indexOf('"');
                int close = line.lastIndexOf('"');
                if (!line.startsWith(" - ") || open < 0 || close <= open) continue;
                String name = line.substring(open + 1, close);
                Long size = sizes.get(name);
                doneBytes += size != null ? size : 0L;
                doneFiles++;
                if (!callback.onProgress(doneBytes, totalBytes, doneFiles, sizes.size(), name)) {
                    extraction.destroy();
                    extraction.waitFor();
                    return pt ? "Extração cancelada." : "Extraction cancelled.";
                }
            }
        }
        if (extraction.waitFor() != 0) return failure(log, extraction.exitValue());

        // The installer's {app} files land under app/; they are moved up into outputDir.
        File app = new File(outputDir, "app");
        if (app.isDirectory()) moveInto(app, outputDir);
        return "";
    }

    private static String innoextractCommand(Context context) {
        String libDir = context.getApplicationInfo().nativeLibraryDir;
        if (libDir != null) {
            File bundled = new File(libDir, "libinnoextract.so");
            if (bundled.isFile()) return bundled.getAbsolutePath();
        }
        return "innoextract";
    }

    /** Standard error goes to a file, so a long warning list cannot block the process. */
    private static Process start(File log, String... command) throws IOException {
        return new ProcessBuilder(command).redirectError(log).start();
    }

    private static BufferedReader lines(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** innoextract's own first message, such as "Not a supported Inno Setup installer!". */
    private static String failure(File log, int exitCode) throws IOException {
        try (BufferedReader reader = lines(new FileInputStream(log))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) return line.trim();
            }
        }
        return "innoextract exit code " + exitCode;
    }

    /** Moves src's children into dst, merging folders present in both, then removes src. */
    private static void moveInto(File src, File dst) throws IOException {
        File[] children = src.listFiles();
        if (children != null) {
            for (File child : children) {
                File target = new File(dst, child.getName());
                if (child.isDirectory() && target.isDirectory()) {
                    moveInto(child, target);
                    continue;
                }
                ModManager.deleteRecursive(target);
                if (!child.renameTo(target)) throw new IOException("cannot move " + child + " to " + target);
            }
        }
        src.delete();
    }

    private static void copyUri(Context context, Uri uri, File dest) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(dest)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
