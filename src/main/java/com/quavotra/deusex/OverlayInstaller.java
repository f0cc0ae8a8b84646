/*
 * Copies two .u files, the "ptb" asset folder and the launcher fonts from the APK assets into the
 * app's external files dir, skipping the work when a stamp file matches the current build.
 * ensureInstalled builds the stamp from versionCode and lastUpdateTime and asks isUpToDate, which
 * also requires a few sentinel files to exist. Otherwise every asset goes through installAsset,
 * which writes a ".tmp" sibling and renames it into place. The stamp is written only when every
 * copy succeeded, so a partial install is retried on the next call.
 */
package com.quavotra.deusex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class OverlayInstaller {
    private static final String TAG = "QuavoTra";
    // Stamp file in app's System dir; presence + matching build stamp = no work needed.
    private static final String STAMP_FILE = ".overlay_stamp";

    private OverlayInstaller() {
    }

    /**
     * Installs embedded DXController.u, DeusEx.u, the ptb files and the launcher fonts
     * into the app's external files dir.
     *
     * Cheap on warm launch: a single small file read in the happy path.
     */
    static void ensureInstalled(Context context) {
        // Without external storage nothing is installed and the method returns silently.
        File appRoot = context.getExternalFilesDir(null);
        if (appRoot == null) {
            return;
        }
        File systemDir = new File(appRoot, "System");
        if (!systemDir.isDirectory() && !systemDir.mkdirs()) {
            Log.w(TAG, "Failed to create app System dir: " + systemDir.getAbsolutePath());
            return;
        }

        String buildStamp = computeBuildStamp(context);
        File stamp = new File(systemDir, STAMP_FILE);
        File fontsDir = new File(appRoot, "dxlauncher/fonts");
        // A stamp mismatch or a missing sentinel file triggers a pass over every asset, though
        // installAsset still skips files already at the right size.
        if (isUpToDate(systemDir, fontsDir, stamp, buildStamp)) {
            return;
        }

        AssetManager am = context.getAssets();
        boolean ok = true;
        // Using &= rather than && means every asset is still attempted after an earlier failure.
        ok &= installAsset(am, "dxcontroller/DXController.u",
                new File(systemDir, "DXController.u"));
        ok &= installAsset(am, "dxcontroller/DeusEx.u",
                new File(systemDir, "DeusEx.u"));
        ok &= installAssetDir(am, "ptb", new File(systemDir, "ptb"));
        ok &= installAssetDir(am, "dxlauncher/fonts", fontsDir);

        if (ok) {
            writeStamp(stamp, buildStamp);
        }
    }

    /** Build identity = versionCode + APK lastUpdateTime. */
    private static String computeBuildStamp(Context context) {
        // Reinstalling the APK changes lastUpdateTime even when versionCode stays the same, so the
        // stamp changes and assets are rechecked.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode + ":" + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return "1:0";
        }
    }

    /**
     * Only representative files are checked, not every ptb or font file. Only the stamp's first
     * line is compared after trimming, so the newline that writeStamp adds does not matter, and
     * any read error counts as out of date.
     */
    private static boolean isUpToDate(File systemDir, File fontsDir, File stamp, String buildStamp) {
        if (!stamp.isFile()
                || !(new File(systemDir, "DXController.u").isFile()
                && new File(systemDir, "DeusEx.u").isFile()
                && new File(systemDir, "ptb/DeusEx.int").isFile()
                && new File(fontsDir, "BarlowSemiCondensed-Regular.ttf").isFile()
                && new File(fontsDir, "ShareTechMono-Regular.ttf").isFile())) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(stamp), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            return buildStamp.equals(line == null ? "" : line.trim());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A write failure is only logged, and the next call then repeats the install.
     */
    private static void writeStamp(File stamp, String buildStamp) {
        try (FileOutputStream fos = new FileOutputStream(stamp)) {
            fos.write((buildStamp + "\n").getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (IOException e) {
            Log.w(TAG, "Failed to write overlay stamp: " + e.getMessage());
        }
    }

    /**
     * An asset folder that lists as empty or null counts as success and creates no target folder.
     * Otherwise each listed name is joined with "/" into an asset path and copied through
     * installAsset.
     */
    private static boolean installAssetDir(AssetManager am, String assetDir, File targetDir) {
        String[] children;
        try {
            children = am.list(assetDir);
        } catch (IOException e) {
            Log.w(TAG, "Failed to list asset dir " + assetDir + ": " + e.getMessage());
            return false;
        }
        if (children == null || children.length == 0) {
            return true;
        }
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            Log.w(TAG, "Failed to create dir " + targetDir.getAbsolutePath());
            return false;
        }
        boolean ok = true;
        for (String name : children) {
            ok &= installAsset(am, assetDir + "/" + name, new File(targetDir, name));
        }
        return ok;
    }

    private static boolean installAsset(AssetManager am, String assetPath, File target) {
        // expectedSize stays -1 when openFd fails, which turns off the size shortcut below so the
        // file is always rewritten.
        long expectedSize = -1;
        try (AssetFileDescriptor afd = am.openFd(assetPath)) {
            expectedSize = afd.getLength();
        } catch (IOException ignored) {
            // Asset may be compressed; fall through to always-overwrite behaviour.
        }
        // An existing file with exactly the asset's length is kept without comparing contents; a
        // zero-length asset never takes this shortcut.
        if (expectedSize > 0 && target.isFile() && target.length() == expectedSize) {
            return true;
        }
        // Writing to a temp file first means an interrupted copy never leaves a truncated file
        // under the final name.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (InputStream in = am.open(assetPath);
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Failed to extract " + assetPath + ": " + e.getMessage());
            tmp.delete();
            return false;
        }
        // The rename is still attempted after a failed delete, and its result decides success.
        if (target.exists() && !target.delete()) {
            Log.w(TAG, "Failed to replace " + target.getAbsolutePath());
        }
        if (!tmp.renameTo(target)) {
            Log.w(TAG, "Failed to finalize " + target.getAbsolutePath());
            tmp.delete();
            return false;
        }
        return true;
    }
}
