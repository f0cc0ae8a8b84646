/*
 * Checks a GitHub repository's release list for a build newer than the running one, downloads its
 * APK into the cache with length and SHA-256 checks, and hands the file to the platform package
 * installer. check and download each start their own background thread and report back through the
 * MAIN handler, so their callbacks run on the main thread. Private shared preferences hold the
 * last check time and one skipped tag, which shouldAutoCheck and check read. The intended order is
 * check, then download of the returned Release, then install of the resulting file from an
 * Activity once canInstallPackages allows it.
 */
package com.quavotra.deusex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal GitHub Releases updater.
 *
 * The checker asks the GitHub Releases API, compares the newest tag with
 * this build's versionName, and downloads the matching APK asset with
 * size and SHA-256 verification.
 */
final class UpdateChecker {

    /**
     * REPO is the owner/name path shared by the browser page and the API address.
     */
    static final String REPO = "example-owner/QuavoTra-Android";
    static final String RELEASES_PAGE = "https://github.com/" + REPO + "/releases";
    private static final String API_URL =
            "https://api.github.com/repos/" + REPO + "/releases?per_page=15";
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long AUTO_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /**
     * last_check holds epoch milliseconds and skipped_tag holds a raw release tag, exactly as
     * published.
     */
    private static final String PREFS = "quavotra_update";
    private static final String PREF_LAST_CHECK = "last_check";
    private static final String PREF_SKIPPED_TAG = "skipped_tag";

    /**
     * This is the action of the broadcast the installer's PendingIntent fires; install limits that
     * intent to this package.
     */
    static final String ACTION_INSTALL_STATUS = "com.quavotra.deusex.UPDATE_INSTALL_STATUS";

    /**
     * Every callback is posted through this handler, so callers receive results on the main
     * looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UpdateChecker() {}

    // ------------------------------------------------------------------ data

    /** One published release the updater considers installable. */
    static final class Release {
        /**
         * The defaults hold until fetchBestRelease overwrites them from the release JSON.
         */
        String tag = "";
        String name = "";
        String notes = "";
        String pageUrl = RELEASES_PAGE;
        String apkName = "";
        String apkUrl = "";
        /**
         * This is the expected byte length from the asset. A value of 0 means unknown and turns
         * off the length check in download.
         */
        long size = 0L;
        /** Lower-case hex SHA-256 from the asset, empty when none is published. */
        String sha256 = "";
    }

    /**
     * It is called once per check on the main thread. An error leaves the release null, and both
     * arguments null means no newer release was accepted.
     */
    interface CheckCallback {
        void onResult(Release updateOrNull, String errorOrNull);
    }

    /**
     * Progress arrives at most about every 120 ms, and each download ends with exactly one onDone
     * or one onError.
     */
    interface DownloadCallback {
        void onProgress(long downloaded, long total);
        void onDone(File apk);
        void onError(String message);
    }

    // ------------------------------------------------------------- versions

    /** Version name of the running build, e.g. "2.1", or "0" when unknown. */
    static String currentVersionName(final Context context) {
        // A missing package or a null versionName both fall back to "0", which parses as [0], so
        // any tag with a positive number compares newer.
        try {
            final PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "0";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "0";
        }
    }

    /** "v2.1-rc3" -> [2, 1]. Unparseable text yields {0}, never a crash. */
    static int[] parseVersion(final String versionName) {
        // Only the first run of digits and dots is used: "v2.1-rc3" matches "2.1" and ignores the
        // 3, while text with no digit gives {0}.
        final Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)*)")
                .matcher(versionName == null ? "" : versionName);
        if (!m.find()) return new int[]{0};
        final String[] parts = m.group(1).split("\\.");
        final int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // The regex leaves only digits here, so this catch handles parts too large for an
                // int; for example, "99999999999" becomes 0.
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ignored) {
                out[i] = 0;
            }
        }
        return out;
    }

    /** -1, 0 or 1 comparing dotted versions ("2.0" == "2", "2.1" > "2.0.9"). */
    static int compareVersions(final int[] a, final int[] b) {
        // Missing trailing parts count as 0, so [2] equals [2, 0, 0]. With [2, 1] against [2, 0,
        // 9], the second part decides, 1 > 0, giving 1.
        final int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            final int x = i < a.length ? a[i] : 0;
            final int y = i < b.length ? b[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    // ------------------------------------------------------------ housekeeping

    static boolean shouldAutoCheck(final Context context) {
        final long last = prefs(context).getLong(PREF_LAST_CHECK, 0L);
        // With no stored time, last is 0 and the first call returns true. A clock set backwards
        // makes the difference negative and postpones the check.
        return System.currentTimeMillis() - last >= AUTO_CHECK_INTERVAL_MS;
    }

    static void skipVersion(final Context context, final String tag) {
        // Only one tag is remembered, so skipping a newer version replaces the earlier choice.
        prefs(context).edit().putString(PREF_SKIPPED_TAG, tag).apply();
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- check

    /**
     * Fetches the release list and calls back on the main thread with the
     * newest release strictly newer than the running build. {@code updateOrNull}
     * is null when up to date, when only a previously skipped version is
     * available (unless {@code includeSkipped}), or on network/parse failure.
     */
    static void check(final Context context,
                      final boolean includeSkipped,
                      final CheckCallback callback) {
        // The application context and current version are read on the calling thread; only the
        // network work runs in the background.
        final Context app = context.getApplicationContext();
        final String current = currentVersionName(app);
        new Thread(() -> {
            String error = null;
            Release update = null;
            try {
                final Release latest = fetchBestRelease();
                // The time is stored only after a successful fetch, so a failed fetch leaves
                // shouldAutoCheck free to try again.
                prefs(app).edit().putLong(PREF_LAST_CHECK, System.currentTimeMillis()).apply();
                if (latest != null
                        && compareVersions(parseVersion(latest.tag),
                                           parseVersion(current)) > 0) {
                    // The skipped tag is compared as exact text, so "v2.1" and "2.1" count as
                    // different tags.
                    final boolean skipped = latest.tag.equals(
                            prefs(app).getString(PREF_SKIPPED_TAG, ""));
                    if (includeSkipped || !skipped) update = latest;
                }
            } catch (Exception e) {
                // error stays null on success, including when no update is found.
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            final Release finalUpdate = update;
            final String finalError = error;
            // The results are copied into final locals because the lambda can capture only
            // effectively final variables.
            MAIN.post(() -> callback.onResult(finalUpdate, finalError));
        }, "QuavoTra-UpdateCheck").start();
    }

    /** Walks the releases API and returns the highest non-draft release with an APK. */
    private static Release fetchBestRelease() throws Exception {
        // Only the first 15 releases the API returns are examined.
        // The system property points the check at another server, such as a local stand-in.
        final HttpURLConnection conn = open(System.getProperty("quavotra.releases.url", API_URL));
        // Any status other than 200 throws "GitHub HTTP <code>", which check passes on as its
        // error text.
        try {
            final int code = conn.getResponseCode();
            if (code != 200) throw new IOException("GitHub HTTP " + code);
            final String body = readAll(conn.getInputStream());
            final JSONArray releases = new JSONArray(body);
            Release best = null;
            int[] bestVer = null;
            // Releases are ranked by parsed tag, not by the order the API lists them, so v2.0,
            // v2.1 and v1.9 yield v2.1. On equal versions the first one listed is kept, because
            // only a strictly greater version replaces best.
            for (int i = 0; i < releases.length(); i++) {
                final JSONObject rel = releases.getJSONObject(i);
                // Only drafts are skipped here; a release without any .apk asset is skipped next.
                if (rel.optBoolean("draft", false)) continue;
                final JSONObject apk = pickApkAsset(rel.optJSONArray("assets"));
                if (apk == null) continue;
                final String tag = rel.optString("tag_name", "");
                final int[] ver = parseVersion(tag);
                // bestVer is non-null whenever best is, because the two are always set together.
                if (best == null || compareVersions(ver, bestVer) > 0) {
                    final Release candidate = new Release();
                    candidate.tag = tag;
                    candidate.name = rel.optString("name", tag);
                    candidate.notes = rel.optString("body", "");
                    candidate.pageUrl = rel.optString("html_url", RELEASES_PAGE);
                    candidate.apkName = apk.optString("name", "quavoTra.apk");
                    candidate.apkUrl = apk.optString("browser_download_url", "");
                    candidate.size = apk.optLong("size", 0L);
                    final String digest = apk.optString("digest", "");
                    // A "sha256:<hex>" digest has its 7-character prefix removed and the rest
                    // lower-cased to match hex(). Any other form leaves sha256 empty, which turns
                    // off the hash check.
                    if (digest.startsWith("sha256:")) {
                        candidate.sha256 = digest.substring(7).toLowerCase(Locale.ROOT);
                    }
                    // A candidate without a download URL is dropped, and the earlier best stays.
                    if (!candidate.apkUrl.isEmpty()) {
                        best = candidate;
                        bestVer = ver;
                    }
                }
            }
            return best;
        } finally {
            conn.disconnect();
        }
    }

    /** Prefers the APK built for this device's primary ABI, then any APK. */
    private static JSONObject pickApkAsset(final JSONArray assets) {
        if (assets == null) return null;
        // The first supported ABI is the device's preferred one, for example "arm64-v8a", so an
        // asset named "app-arm64-v8a.apk" is returned at once.
        final String abi = Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0].toLowerCase(Locale.ROOT) : "";
        JSONObject any = null;
        for (int i = 0; i < assets.length(); i++) {
            final JSONObject asset = assets.optJSONObject(i);
            if (asset == null) continue;
            final String name = asset.optString("name", "").toLowerCase(Locale.ROOT);
            if (!name.endsWith(".apk")) continue;
            // The ABI test is a substring match. A non-matching APK is only kept in any as a
            // fallback until a matching one appears.
            if (!abi.isEmpty() && name.contains(abi)) return asset;
            if (any == null) any = asset;
        }
        // The result is null when no asset name ends in .apk.
        return any;
    }

    // -------------------------------------------------------------- download

    /** Starts a background download; also deletes APKs left by earlier updates. */
    static AtomicBoolean download(final Context context,
                                   final Release release,
                                   final DownloadCallback callback) {
        // The returned flag is the cancel handle. Setting it true makes the copy loop stop at its
        // next chunk, and onError then receives "cancelled".
        final Context app = context.getApplicationContext();
        final AtomicBoolean cancel = new AtomicBoolean(false);
        new Thread(() -> {
            final File dir = new File(app.getCacheDir(), "updates");
            // The file names include the raw tag. Bytes go to the .part file first and are renamed
            // only after every check passes, so the final name never holds a partial download.
            final File out = new File(dir, "quavoTra-" + release.tag + ".apk");
            final File part = new File(dir, "quavoTra-" + release.tag + ".apk.part");
            try {
                // The whole updates folder is cleared before writing, including any earlier .part
                // or finished APK.
                deleteOldUpdates(dir);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                final HttpURLConnection conn = open(release.apkUrl);
                try {
                    final int code = conn.getResponseCode();
                    if (code != 200) throw new IOException("HTTP " + code);
                    // total is Content-Length when the server sends one and otherwise the asset
                    // size. It may be 0 in onProgress, meaning unknown.
                    final long total = conn.getContentLengthLong() > 0
                            ? conn.getContentLengthLong() : release.size;
                    final MessageDigest md = MessageDigest.getInstance("SHA-256");
                    long done = 0L;
                    long lastProgress = 0L;
                    try (InputStream in = conn.getInputStream();
                         OutputStream fos = new FileOutputStream(part)) {
                        final byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            // Cancel is checked after each read returns, so a stalled read only
                            // ends at the 20 s read timeout.
                            if (cancel.get()) throw new IOException("cancelled");
                            fos.write(buf, 0, n);
                            md.update(buf, 0, n);
                            done += n;
                            final long now = System.currentTimeMillis();
                            // Progress posts are limited to one per 120 ms, so the last chunks may
                            // never be reported before onDone.
                            if (now - lastProgress > 120) {
                                lastProgress = now;
                                // The counters are copied into finals so the lambda can capture
                                // them.
                                final long d = done, t = total;
                                MAIN.post(() -> callback.onProgress(d, t));
                            }
                        }
                    }
                    // The length is enforced only when the asset size was known. For example,
                    // 1,000 of 2,000 bytes fails with "incomplete download (1000/2000)".
                    if (release.size > 0 && done != release.size) {
                        throw new IOException("incomplete download (" + done + "/" + release.size + ")");
                    }
                    // The hash is compared only when the release published one; hex produces lower
                    // case to match it.
                    if (!release.sha256.isEmpty()
                            && !release.sha256.equals(hex(md.digest()))) {
                        throw new IOException("SHA-256 mismatch");
                    }
                } finally {
                    conn.disconnect();
                }
                // Any existing file with the final name is removed so the rename has a free
                // target.
                if (out.exists() && !out.delete()) throw new IOException("cannot replace " + out);
                if (!part.renameTo(out)) throw new IOException("cannot finalize " + out);
                MAIN.post(() -> callback.onDone(out));
            } catch (Exception e) {
                // The partial file is removed on any failure, including cancel and hash mismatch.
                // The message is "cancelled" whenever the flag was set, whichever exception ended
                // the download.
                part.delete();
                final String message = cancel.get() ? "cancelled"
                        : (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                MAIN.post(() -> callback.onError(message));
            }
        }, "QuavoTra-UpdateDownload").start();
        return cancel;
    }

    private static void deleteOldUpdates(final File dir) {
        // listFiles returns null when the folder does not exist yet, for example before the first
        // download.
        final File[] old = dir.listFiles();
        if (old == null) return;
        // Deletion results are ignored, so an undeletable entry does not stop the download.
        for (File f : old)
            f.delete();
    }

    // --------------------------------------------------------------- install

    /** True when the OS currently lets QuavoTra launch the package installer. */
    static boolean canInstallPackages(final Context context) {
        // This reflects the user's install-unknown-apps setting for this app, which can change
        // while the app runs.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it. The outcome is broadcast as
     * ACTION_INSTALL_STATUS to this package, where AndroidBridge's receiver handles it.
     */
    static void install(final Activity activity, final File apk) throws IOException {
        final PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        final PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Declaring the size up front lets the installer reserve space before the stream is
        // written.
        params.setSize(apk.length());
        // The session ID is also used as the PendingIntent request code, so each install gets its
        // own intent.
        final int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                final byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync flushes the written bytes to the session before the stream closes and the
                // session is committed.
                session.fsync(out);
            }
            final Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(activity.getPackageName());
            // Mutable, so the installer can add its status extras.
            final PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // commit returns at once; the install result arrives later as a broadcast through this
            // IntentSender.
            session.commit(pending.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // A failed write or commit abandons the session before the exception is rethrown to
            // the caller.
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    // ---------------------------------------------------------------- plumb

    private static HttpURLConnection open(final String url) throws IOException {
        // Each request gets a 10 s connect timeout, a 20 s read timeout, followed redirects, and
        // GitHub's JSON media type. A User-Agent header is set because the GitHub API rejects
        // requests without one.
        final HttpURLConnection conn =
                (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "QuavoTra-Android-Updater");
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        return conn;
    }

    private static String readAll(final InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read fails.
        try (InputStream stream = in) {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = stream.read(buf)) > 0) bos.write(buf, 0, n);
            // The bytes are decoded as UTF-8, the encoding of the JSON body.
            return bos.toString("UTF-8");
        }
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lower-case hex digits. %02x prints a negative Byte as its unsigned
        // value, so 0xAB gives "ab".
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
