/*
 * Holds the state the UI shows and starts the long-running jobs: storage scan, GOG extraction,
 * Steam download, mod install, and update check and download. A user-started task takes the
 * monitor, sets busy, taskKind and status, and calls bump. Scan, extraction, Steam and mod work
 * then runs on one single-thread executor. It writes its result back under the same monitor and
 * calls bump again. The UI polls getSeq and rereads getSnapshotString, a key=value list, when the
 * number changes; QR pixels come separately from getSteamQrRgba. Activity callbacks feed
 * permission changes and picker results into the same flow. Cancellation goes through cancelFlag,
 * the update-download flag, and completing a pending Steam Guard future.
 */
package com.quavotra.deusex;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ponte entre a UI e o backend: varredura, extração GOG, download Steam,
 * mods e atualizações rodam aqui. O estado é exposto como um snapshot textual
 * (ver getSnapshotString) e stateSeq aumenta a cada mudança.
 */
final class AndroidBridge {
    private static final String TAG = "QuavoTra-Bridge";

    /**
     * Request codes handed to requestPermissions and startActivityForResult;
     * onRequestPermissionsResult and handleActivityResult dispatch on them, so each value must
     * stay distinct.
     */
    static final int REQ_STORAGE = 2001;
    static final int REQ_PICK_FOLDER = 2002;
    static final int REQ_PICK_GOG_EXE = 2003;
    static final int REQ_PICK_MOD_ARCHIVE = 2004;
    static final int REQ_PICK_MOD_FOLDER = 2005;

    final Activity activity;
    /**
     * A single thread means queued jobs run one after another in submission order; onDestroy shuts
     * it down with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by the GOG, Steam and mod tasks. Each task resets it to false when it starts.
     * cancelActiveTask, onDestroy and an empty Steam Guard code set it.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    /**
     * Every state change ends in bump, which raises this counter, so a changed value tells the
     * poller to fetch a new snapshot.
     */
    private final AtomicInteger stateSeq = new AtomicInteger(1);

    // ---- estado exposto no snapshot ----
    private boolean hasStoragePerm = false;
    private boolean gameValid = false;
    private String gameRoot = "";
    /**
     * These fields are package-private because UpdateDownloadCallback writes them directly, always
     * while holding this bridge's monitor.
     */
    boolean busy = false;
    String taskKind = "";
    /**
     * Progress in thousandths, 0..1000; -1 is set while a scan, a Steam connection or a
     * user-started update check has no measurable progress yet.
     */
    int permille = -1;
    String status = "";
    String detail = "";
    private String foundGogPath = "";
    private String foundGogLabel = "";
    String lastError = "";
    /**
     * Raised once per new QR image so the UI knows to fetch the pixels again; it goes back to 0
     * when download progress starts or the Steam task ends.
     */
    private int qrSeq = 0;
    /**
     * RGBA bytes, four per pixel, row by row, qrWidth by qrHeight; null when no QR is shown.
     */
    private byte[] qrRgba = null;
    private int qrWidth = 0;
    private int qrHeight = 0;
    private boolean guardPending = false;
    private boolean guardIsEmail = false;
    private boolean guardPrevIncorrect = false;
    private String guardDomain = "";
    /**
     * Handed to SteamInstaller for each Steam Guard request; submitSteamGuardCode,
     * cancelActiveTask or onDestroy complete it.
     */
    private java.util.concurrent.CompletableFuture<String> guardFuture = null;
    private String installedModId = "";
    private String appVersion = "";
    private boolean updateAvailable = false;
    private String updateTag = "";
    private long updateSize = 0L;
    private String updateNotes = "";
    /**
     * Kept from the last successful check so downloadAndInstallUpdate knows which release to
     * fetch.
     */
    private UpdateChecker.Release latestRelease = null;
    /**
     * A downloaded APK waiting for the install-unknown-apps permission; onResume installs it once
     * that permission is granted.
     */
    File pendingApk = null;
    boolean needInstallPerm = false;
    /**
     * Cancel flag returned by UpdateChecker.download; stays null until the first update download
     * starts.
     */
    private AtomicBoolean updateDownloadCancel = null;
    private BroadcastReceiver installReceiver = null;

    /**
     * Limits the background update check to one per bridge, however often checkUpdates(false) is
     * called.
     */
    private boolean autoChecked = false;

    private boolean autoScannedOnStart = false;

    /**
     * Reads the environment first, so gameValid and hasStoragePerm are current. With permission
     * but no valid game, it starts a scan right away. checkUpdates(false) tests shouldAutoCheck
     * again before it checks.
     */
    AndroidBridge(Activity activity) {
        this.activity = activity;
        this.appVersion = UpdateChecker.currentVersionName(activity);
        refreshEnvironmentLocked();
        if (!gameValid && hasStoragePerm && !autoScannedOnStart) {
            autoScannedOnStart = true;
            startAutoScan();
        }
        if (UpdateChecker.shouldAutoCheck(activity)) {
            checkUpdates(false);
        }
    }

    /**
     * Chooses Portuguese strings whenever the default locale's language starts with "pt", so pt-BR
     * and pt-PT both get them.
     */
    final boolean isPt() {
        String l = java.util.Locale.getDefault().getLanguage();
        return l != null && l.toLowerCase(java.util.Locale.ROOT).startsWith("pt");
    }

    /**
     * Keeps every snapshot value on one line. Backslashes are doubled first, so a literal
     * backslash-n in the value stays apart from an escaped newline. A real newline becomes
     * backslash-n and carriage returns are dropped: "a", newline, "b" becomes a\nb. Null becomes
     * "".
     */
    private static String escapeLine(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n");
    }

    /**
     * Synchronized even though the counter is atomic, so the bump cannot run while another thread
     * is partway through a state change.
     */
    final synchronized void bump() {
        stateSeq.incrementAndGet();
    }

    /**
     * Prefers the app-private game root and falls back to the cached root only with storage
     * permission. Either one must pass isValidGameRoot, or the game is marked missing. The method
     * does not call bump, so a change found here shows in the next snapshot but does not raise the
     * sequence itself.
     */
    private synchronized void refreshEnvironmentLocked() {
        hasStoragePerm = GameLocator.hasStoragePermission(activity);
        File root = GameLocator.findPrivateGameRoot(activity);
        if (root == null && hasStoragePerm) {
            root = GameLocator.getCachedGameRoot(activity);
        }
        if (root != null && GameLocator.isValidGameRoot(root)) {
            gameValid = true;
            gameRoot = root.getAbsolutePath();
        } else {
            gameValid = false;
            gameRoot = "";
        }
    }

    /**
     * Returns "" rather than a stale path when no valid game is known.
     */
    synchronized String getGameRootPath() {
        return gameValid ? gameRoot : "";
    }

    /**
     * A lock-free read, so a poller can check for changes without taking the monitor.
     */
    int getSeq() {
        return stateSeq.get();
    }

    /**
     * Refreshes the environment first, so perm, game_valid and game_root reflect the disk at read
     * time. The output has one key=value pair per line, with booleans written as 1 or 0 and
     * strings passed through escapeLine. All fields are read under one monitor hold, so the
     * snapshot is consistent with itself.
     */
    synchronized String getSnapshotString() {
        refreshEnvironmentLocked();
        StringBuilder sb = new StringBuilder(512);
        sb.append("seq=").append(stateSeq.get()).append('\n');
        sb.append("perm=").append(hasStoragePerm ? 1 : 0).append('\n');
        sb.append("game_valid=").append(gameValid ? 1 : 0).append('\n');
        sb.append("game_root=").append(escapeLine(gameRoot)).append('\n');
        sb.append("busy=").append(busy ? 1 : 0).append('\n');
        sb.append("task=").append(escapeLine(taskKind)).append('\n');
        sb.append("permille=").append(permille).append('\n');
        sb.append("status=").append(escapeLine(status)).append('\n');
        sb.append("detail=").append(escapeLine(detail)).append('\n');
        sb.append("gog_path=").append(escapeLine(foundGogPath)).append('\n');
        sb.append("gog_label=").append(escapeLine(foundGogLabel)).append('\n');
        sb.append("error=").append(escapeLine(lastError)).append('\n');
        sb.append("qr_seq=").append(qrSeq).append('\n');
        sb.append("guard=").append(guardPending ? 1 : 0).append('\n');
        sb.append("guard_email=").append(guardIsEmail ? 1 : 0).append('\n');
        sb.append("guard_bad=").append(guardPrevIncorrect ? 1 : 0).append('\n');
        sb.append("guard_domain=").append(escapeLine(guardDomain)).append('\n');
        sb.append("installed_mod=").append(escapeLine(installedModId)).append('\n');
        sb.append("app_version=").append(escapeLine(appVersion)).append('\n');
        sb.append("upd_avail=").append(updateAvailable ? 1 : 0).append('\n');
        sb.append("upd_tag=").append(escapeLine(updateTag)).append('\n');
        sb.append("upd_size=").append(updateSize).append('\n');
        sb.append("upd_notes=").append(escapeLine(updateNotes)).append('\n');
        sb.append("need_install_perm=").append(needInstallPerm ? 1 : 0).append('\n');
        // Reports only whether an APK is waiting, not its path.
        sb.append("pending_apk=").append(pendingApk != null ? 1 : 0).append('\n');
        return sb.toString();
    }

    /**
     * Writes width and height into dims when it has room for two values, then returns the stored
     * array itself. The result is null when no QR is active; qr_seq in the snapshot tells when to
     * call this again.
     */
    synchronized byte[] getSteamQrRgba(int[] dims) {
        if (dims != null && dims.length >= 2) {
            dims[0] = qrWidth;
            dims[1] = qrHeight;
        }
        return qrRgba;
    }

    /**
     * The UI calls this after it has reacted to installed_mod, so the same install is not reported
     * twice.
     */
    synchronized void consumeInstalledModId() {
        installedModId = "";
        bump();
    }

    /**
     * Also hides the install-permission prompt. pendingApk stays set, so a later onResume can
     * still install it.
     */
    synchronized void clearError() {
        lastError = "";
        needInstallPerm = false;
        bump();
    }

    /**
     * Reads the state under the monitor, then installs and scans outside it, because those steps
     * take the monitor themselves. pendingApk is cleared before installing, so a second resume
     * cannot start the same install again. A scan starts only when storage permission has just
     * been granted and no game is valid; otherwise bump makes the UI reread a snapshot the refresh
     * may have changed.
     */
    void onResume() {
        File apk = null;
        boolean wasPerm;
        boolean nowPerm;
        boolean validGame;
        synchronized (this) {
            wasPerm = hasStoragePerm;
            refreshEnvironmentLocked();
            nowPerm = hasStoragePerm;
            validGame = gameValid;
            apk = pendingApk;
        }
        if (apk != null && UpdateChecker.canInstallPackages(activity)) {
            synchronized (this) {
                pendingApk = null;
                needInstallPerm = false;
                bump();
            }
            startApkInstall(apk);
        }
        if (!wasPerm && nowPerm && !validGame) {
            startAutoScan();
        } else {
            bump();
        }
    }

    /**
     * Signals cancellation to every kind of task. It completes a waiting Steam Guard future with
     * "" so the Steam login gets an answer. shutdownNow then interrupts the worker. An
     * IllegalArgumentException from unregistering is ignored.
     */
    void onDestroy() {
        cancelFlag.set(true);
        if (updateDownloadCancel != null) updateDownloadCancel.set(true);
        synchronized (this) {
            if (guardFuture != null && !guardFuture.isDone()) {
                guardFuture.complete("");
            }
        }
        executor.shutdownNow();
        if (installReceiver != null) {
            try {
                activity.unregisterReceiver(installReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            installReceiver = null;
        }
    }

    /**
     * On Android 11 and above this opens the all-files-access screen for this package, and falls
     * back to the general list if that screen is missing. That grant comes back through onResume
     * rather than onRequestPermissionsResult. Older versions use the runtime permission dialog
     * with REQ_STORAGE.
     */
    void requestStoragePermission() {
        activity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    } catch (Exception ignored) {
                    }
                }
            } else {
                activity.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQ_STORAGE);
            }
        });
    }

    /**
     * Only the first result, for the read permission, decides whether to scan; a denial just bumps
     * so the UI rereads the snapshot.
     */
    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQ_STORAGE && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAutoScan();
        } else {
            bump();
        }
    }


    /**
     * Does nothing while another task is busy. The worker looks for the GOG installer only when no
     * game root was found. A found game is saved as the cached root and clears any earlier GOG
     * result.
     */
    void startAutoScan() {
        synchronized (this) {
            if (busy) return;
            busy = true;
            taskKind = "scan";
            permille = -1;
            lastError = "";
            status = isPt() ? "Procurando Deus Ex..." : "Searching for Deus Ex...";
            detail = isPt() ? "Verificando armazenamento interno e cartão SD..." : "Scanning internal storage and SD card...";
            bump();
        }
        executor.execute(() -> {
            OverlayInstaller.ensureInstalled(activity);
            File root = GameLocator.discoverGameRoot(activity);
            File gogInstaller = (root == null) ? GameLocator.discoverGogInstaller(activity) : null;
            synchronized (this) {
                busy = false;
                taskKind = "";
                permille = 0;
                if (root != null && GameLocator.isValidGameRoot(root)) {
                    GameLocator.saveGameRoot(activity, root);
                    gameValid = true;
                    gameRoot = root.getAbsolutePath();
                    foundGogPath = "";
                    foundGogLabel = "";
                    status = isPt() ? "Deus Ex encontrado!" : "Deus Ex found!";
                    detail = gameRoot;
                } else if (gogInstaller != null) {
                    foundGogPath = gogInstaller.getAbsolutePath();
                    // Builds a whole-megabyte label: an installer of 1,258,291,200 bytes is 1200
                    // MB, giving "name.exe (1200 MB)".
                    double sz = gogInstaller.length() / (1024.0 * 1024.0);
                    foundGogLabel = String.format(java.util.Locale.US, "%s (%.0f MB)", gogInstaller.getName(), sz);
                    status = isPt() ? "Instalador GOG encontrado!" : "GOG Installer found!";
                    detail = foundGogLabel;
                } else {
                    foundGogPath = "";
                    foundGogLabel = "";
                    status = isPt() ? "Deus Ex não encontrado." : "Deus Ex not found.";
                    detail = isPt() ? "Selecione o instalador GOG (.exe), baixe pela Steam ou escolha a pasta do jogo."
                            : "Select the GOG installer (.exe), download from Steam, or pick the game folder.";
                }
                bump();
            }
        });
    }

    void pickGameFolder() {
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                activity.startActivityForResult(intent, REQ_PICK_FOLDER);
            } catch (Exception e) {
                // Inside the lambda, this is the enclosing AndroidBridge, so this takes the same
                // monitor as the rest of the class.
                synchronized (this) {
                    lastError = isPt() ? "Não foi possível abrir o seletor de pastas." : "Could not open folder picker.";
                    bump();
                }
            }
        });
    }

    /**
     * Any file type is accepted; the result arrives in handleActivityResult under
     * REQ_PICK_GOG_EXE.
     */
    void pickGogInstaller() {
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                activity.startActivityForResult(intent, REQ_PICK_GOG_EXE);
            } catch (Exception e) {
                synchronized (this) {
                    lastError = isPt() ? "Não foi possível abrir o seletor de arquivos." : "Could not open file picker.";
                    bump();
                }
            }
        });
    }


    /**
     * Extracts the installer the auto-scan found. It does nothing while busy or when no installer
     * was found, and the label falls back to the file name.
     */
    void startGogExtractFound() {
        final String path;
        final String label;
        synchronized (this) {
            if (busy) return;
            if (foundGogPath.isEmpty()) return;
            path = foundGogPath;
            label = foundGogLabel.isEmpty() ? new File(path).getName() : foundGogLabel;
        }
        startGogExtraction(path, null, label);
    }

    /**
     * Callers pass either a filesystem path or a content Uri, with the other one null. The busy
     * check is repeated here because the caller's check and this one take the monitor at different
     * times.
     */
    private void startGogExtraction(String archivePath, Uri archiveUri, String label) {
        synchronized (this) {
            if (busy) return;
            busy = true;
            taskKind = "gog";
            permille = 0;
            lastError = "";
            cancelFlag.set(false);
            status = (isPt() ? "Extraindo " : "Extracting ") + label + "...";
            detail = "";
            bump();
        }
        final File outputDir = GogInstaller.getDefaultExtractDir(activity);
        // A one-element array so the progress lambda can update it; only the executor thread
        // touches it.
        final long[] lastUiMs = {0L};

        executor.execute(() -> {
            OverlayInstaller.ensureInstalled(activity);
            String error = GogInstaller.extractFromUriOrPath(
                    activity,
                    archivePath,
                    archiveUri,
                    outputDir,
                    (done, total, doneFiles, totalFiles, detailText) -> {
                        long now = System.currentTimeMillis();
                        // Limits UI updates to one every 80 ms, but always lets the last file
                        // through, so the bar ends on its final value.
                        if (now - lastUiMs[0] >= 80 || doneFiles == totalFiles) {
                            lastUiMs[0] = now;
                            // Uses bytes when the total is known, otherwise file counts. For
                            // example, 314,572,800 of 1,258,291,200 bytes gives 250, shown as "25%
                            // (300.0 / 1200.0 MB)  •  12/40".
                            int pm = (total > 0L)
                                    ? (int) Math.min(1000L, done * 1000L / total)
                                    : (totalFiles > 0 ? doneFiles * 1000 / totalFiles : 0);
                            double doneMb = done / (1024.0 * 1024.0);
                            double totalMb = total / (1024.0 * 1024.0);
                            synchronized (AndroidBridge.this) {
                                permille = pm;
                                status = String.format(java.util.Locale.US,
                                        "%d%%  (%.1f / %.1f MB)  •  %d/%d", pm / 10, doneMb, totalMb, doneFiles, totalFiles);
                                detail = detailText == null ? "" : detailText;
                                bump();
                            }
                        }
                        // Returning false asks the extractor to stop, which is how
                        // cancelActiveTask reaches it.
                        return !cancelFlag.get();
                    });

            synchronized (this) {
                busy = false;
                taskKind = "";
                // Success needs an empty error string and a valid game root in outputDir. A null
                // error counts as failure, and an empty error with missing game files gets the
                // default message.
                if (error == null || !error.isEmpty() || !GameLocator.isValidGameRoot(outputDir)) {
                    String message = error;
                    if (message == null || message.isEmpty())
                        message = isPt() ? "Extração concluída, mas System/DeusEx.u não foi encontrado."
                                : "Extraction finished, but System/DeusEx.u was not found.";
                    lastError = message;
                    permille = 0;
                    status = "";
                    detail = "";
                } else {
                    GameLocator.saveGameRoot(activity, outputDir);
                    gameValid = true;
                    gameRoot = outputDir.getAbsolutePath();
                    foundGogPath = "";
                    foundGogLabel = "";
                    permille = 1000;
                    status = isPt() ? "Extração concluída!" : "Extraction complete!";
                    detail = gameRoot;
                }
                bump();
            }
        });
    }

    /**
     * Clears any QR image and Steam Guard prompt left from an earlier attempt before the new login
     * begins.
     */
    void startSteamDownload(boolean useQrLogin, String userInput, String passInput) {
        synchronized (this) {
            if (busy) return;
            busy = true;
            taskKind = "steam";
            permille = -1;
            lastError = "";
            qrSeq = 0;
            qrRgba = null;
            qrWidth = 0;
            qrHeight = 0;
            guardPending = false;
            cancelFlag.set(false);
            status = isPt() ? "Conectando à Steam..." : "Connecting to Steam...";
            detail = "";
            bump();
        }
        final File outputDir = GogInstaller.getDefaultExtractDir(activity);
        final long[] lastUiMs = {0L};

        executor.execute(() -> {
            OverlayInstaller.ensureInstalled(activity);
            String error = SteamInstaller.downloadDeusEx(
                    activity,
                    useQrLogin,
                    userInput,
                    passInput,
                    outputDir,
                    cancelFlag,
                    new SteamInstaller.Listener() {
                        @Override
                        public void onStatus(String text) {
                            synchronized (AndroidBridge.this) {
                                status = text == null ? "" : text;
                                bump();
                            }
                        }

                        @Override
                        public void onQrBitmap(android.graphics.Bitmap bitmap) {
                            if (bitmap == null) return;
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            int[] ints = new int[width * height];
                            bitmap.getPixels(ints, 0, width, 0, 0, width, height);
                            byte[] rgba = new byte[width * height * 4];
                            for (int i = 0; i < ints.length; i++) {
                                int argb = ints[i];
                                int base = i * 4;
                                rgba[base] = (byte) ((argb >> 16) & 0xFF);
                                rgba[base + 1] = (byte) ((argb >> 8) & 0xFF);
                                rgba[base + 2] = (byte) (argb & 0xFF);
                                rgba[base + 3] = (byte) ((argb >>> 24) & 0xFF);
                            }
                            synchronized (AndroidBridge.this) {
                                qrRgba = rgba;
                                qrWidth = width;
                                qrHeight = height;
                                qrSeq++;
                                permille = 0;
                                bump();
                            }
                        }

                        @Override
                        public void onProgress(int pm, String detailText) {
                            long now = System.currentTimeMillis();
                            // Skips updates closer than 100 ms apart unless pm has reached 1000.
                            // The first progress report clears the QR, since login is over by
                            // then; pm 457 shows "Steam: 45.7%".
                            if (now - lastUiMs[0] < 100 && pm < 1000) return;
                            lastUiMs[0] = now;
                            synchronized (AndroidBridge.this) {
                                qrRgba = null;
                                qrWidth = 0;
                                qrHeight = 0;
                                qrSeq = 0;
                                permille = pm;
                                status = String.format(java.util.Locale.US, "Steam: %.1f%%", pm / 10.0);
                                detail = detailText == null ? "" : detailText;
                                bump();
                            }
                        }

                        @Override
                        public java.util.concurrent.CompletableFuture<String> requestSteamGuardCode(
                                boolean isEmail, String domain, boolean previousCodeIncorrect) {
                            // Each request gets a new future, which replaces any earlier one in
                            // guardFuture; guardPending makes the UI show the code prompt.
                            java.util.concurrent.CompletableFuture<String> future = new java.util.concurrent.CompletableFuture<>();
                            synchronized (AndroidBridge.this) {
                                guardFuture = future;
                                guardIsEmail = isEmail;
                                guardDomain = domain == null ? "" : domain;
                                guardPrevIncorrect = previousCodeIncorrect;
                                guardPending = true;
                                bump();
                            }
                            return future;
                        }
                    });

            synchronized (this) {
                busy = false;
                taskKind = "";
                qrRgba = null;
                qrWidth = 0;
                qrHeight = 0;
                qrSeq = 0;
                guardPending = false;
                // Here success means a null error and a valid game root in outputDir; any non-null
                // error string, even an empty one, is reported as failure.
                if (error != null || !GameLocator.isValidGameRoot(outputDir)) {
                    String message = error;
                    if (message == null)
                        message = isPt() ? "Falha no download da Steam." : "Steam download failed.";
                    lastError = message;
                    permille = 0;
                    status = "";
                    detail = "";
                } else {
                    GameLocator.saveGameRoot(activity, outputDir);
                    gameValid = true;
                    gameRoot = outputDir.getAbsolutePath();
                    permille = 1000;
                    status = isPt() ? "Download da Steam concluído!" : "Steam download complete!";
                    detail = gameRoot;
                }
                bump();
            }
        });
    }

    /**
     * An empty or null code also sets cancelFlag, so dismissing the prompt stops the download as
     * well as answering it. The future gets the trimmed code, or "" for null, and is then dropped
     * so later calls do not touch it.
     */
    synchronized void submitSteamGuardCode(String code) {
        guardPending = false;
        if (code == null || code.isEmpty()) {
            cancelFlag.set(true);
        }
        if (guardFuture != null) {
            guardFuture.complete(code != null ? code.trim() : "");
            guardFuture = null;
        }
        bump();
    }

    void pickModArchive() {
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                activity.startActivityForResult(intent, REQ_PICK_MOD_ARCHIVE);
            } catch (Exception e) {
                synchronized (this) {
                    lastError = isPt() ? "Não foi possível abrir o seletor de arquivos." : "Could not open file picker.";
                    bump();
                }
            }
        });
    }

    void pickModFolder() {
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, REQ_PICK_MOD_FOLDER);
            } catch (Exception e) {
                synchronized (this) {
                    lastError = isPt() ? "Não foi possível abrir o seletor de pastas." : "Could not open folder picker.";
                    bump();
                }
            }
        });
    }

    /**
     * Refreshes first and refuses to start without a valid game root or while busy. It starts at
     * 50 permille, and the installer callback replaces that. Any exception ends the task with the
     * exception's message, or its class name when there is no message.
     */
    private void startModInstall(Uri uri, boolean isFolder) {
        File root;
        synchronized (this) {
            refreshEnvironmentLocked();
            if (!gameValid || gameRoot.isEmpty() || busy) return;
            root = new File(gameRoot);
            busy = true;
            taskKind = "mod";
            permille = 50;
            lastError = "";
            cancelFlag.set(false);
            status = isPt() ? "Instalando Mod..." : "Installing Mod...";
            detail = "";
            bump();
        }

        executor.execute(() -> {
            try {
                ModInstaller.ProgressCallback cb = (s, p) -> {
                    synchronized (AndroidBridge.this) {
                        status = s == null ? "" : s;
                        permille = p;
                        bump();
                    }
                };
                ModManager.ModInfo info;
                if (isFolder) {
                    info = ModInstaller.installFolder(activity, root, uri, cancelFlag, cb);
                } else {
                    info = ModInstaller.installArchive(activity, root, uri, cancelFlag, cb);
                }
                // Ativamos o mod recém instalado automaticamente
                ModManager.setSelectedModId(activity, info.id);
                synchronized (AndroidBridge.this) {
                    busy = false;
                    taskKind = "";
                    permille = 1000;
                    installedModId = info.id;
                    status = (isPt() ? "Mod instalado: " : "Mod installed: ") + info.name;
                    detail = "";
                    bump();
                }
            } catch (Exception e) {
                synchronized (AndroidBridge.this) {
                    busy = false;
                    taskKind = "";
                    permille = 0;
                    lastError = (isPt() ? "Erro ao instalar mod: " : "Mod install failed: ")
                            + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                    status = "";
                    detail = "";
                    bump();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and ignores busy. It deletes the first listed mod whose id
     * matches, ignoring case. It returns false for an empty id, a missing game or no match.
     */
    boolean deleteMod(String id) {
        if (id == null || id.isEmpty()) return false;
        File root;
        synchronized (this) {
            refreshEnvironmentLocked();
            if (!gameValid || gameRoot.isEmpty()) return false;
            root = new File(gameRoot);
        }
        for (ModManager.ModInfo m : ModManager.listMods(root)) {
            if (m.id.equalsIgnoreCase(id)) {
                boolean ok = ModManager.deleteMod(activity, root, m);
                bump();
                return ok;
            }
        }
        return false;
    }

    /**
     * A check the user asked for is a task like the others and also offers a skipped version. A
     * background check runs once per bridge, when UpdateChecker.shouldAutoCheck allows it, and
     * leaves the task state alone.
     */
    void checkUpdates(boolean showUi) {
        synchronized (this) {
            if (showUi) {
                if (busy) return;
                busy = true;
                taskKind = "update";
                permille = -1;
                lastError = "";
                status = isPt() ? "Verificando atualizações..." : "Checking for updates...";
                detail = "";
                bump();
            } else {
                // A background check also stops here when shouldAutoCheck now says no.
                if (autoChecked || !UpdateChecker.shouldAutoCheck(activity)) return;
                autoChecked = true;
            }
        }
        // Called after the monitor is released; the result arrives in onUpdateChecked.
        UpdateChecker.check(activity, showUi, (rel, err) -> onUpdateChecked(showUi, rel, err));
    }

    /**
     * Task fields are reset only for a user-started check. A failed background check shows nothing
     * and keeps any update it found earlier. A null release with no error means no newer version,
     * which clears updateAvailable.
     */
    private void onUpdateChecked(boolean showUi, UpdateChecker.Release rel, String err) {
        synchronized (this) {
            if (showUi) {
                busy = false;
                taskKind = "";
                permille = 0;
            }
            if (err != null) {
                if (showUi) {
                    lastError = (isPt() ? "Falha ao verificar atualizações: " : "Update check failed: ") + err;
                }
            } else if (rel == null) {
                updateAvailable = false;
                latestRelease = null;
                if (showUi) {
                    status = isPt() ? "Você já está na versão mais recente." : "You are already on the latest version.";
                    detail = "v" + appVersion;
                }
            } else {
                latestRelease = rel;
                updateAvailable = true;
                updateTag = rel.tag != null ? rel.tag : "";
                updateSize = rel.size;
                updateNotes = sanitizeNotes(rel.notes);
                if (showUi) {
                    status = (isPt() ? "Nova versão disponível: " : "New version available: ") + updateTag;
                    detail = "";
                }
            }
            bump();
        }
    }

    /**
     * Strips simple Markdown for plain display: bold markers, backticks and heading hashes at line
     * starts. "## Fixes" and "**Faster** load" become "Fixes" and "Faster load". Text over 500
     * characters is cut and ends with "...".
     */
    private static String sanitizeNotes(String notes) {
        if (notes == null) return "";
        notes = notes.trim();
        notes = notes.replace("**", "").replace("`", "");
        notes = notes.replaceAll("(?m)^#{1,6}\\s*", "");
        if (notes.length() > 500) {
            notes = notes.substring(0, 500).trim() + "...";
        }
        return notes;
    }

    /**
     * Downloads the release found by the last check; UpdateDownloadCallback ends the task and
     * hands the APK to the installer.
     */
    synchronized void downloadAndInstallUpdate() {
        if (busy || latestRelease == null) return;
        busy = true;
        taskKind = "update";
        permille = 0;
        lastError = "";
        status = (isPt() ? "Baixando " : "Downloading ") + latestRelease.tag;
        detail = "";
        bump();
        // The returned flag is kept so cancelActiveTask and onDestroy can stop the download; the
        // callback is bound to the release chosen at this moment.
        updateDownloadCancel = UpdateChecker.download(activity, latestRelease,
                new UpdateDownloadCallback(this, latestRelease));
    }

    /**
     * Opens the per-app install-unknown-apps setting; once it is granted, onResume installs the
     * waiting APK.
     */
    void openInstallUnknownPermission() {
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } catch (Exception e) {
                synchronized (this) {
                    lastError = e.getMessage() != null ? e.getMessage() : "Settings unavailable";
                    bump();
                }
            }
        });
    }

    /**
     * The receiver is registered before installing, so the status broadcast from the installer is
     * caught.
     */
    final void startApkInstall(File apk) {
        registerInstallReceiver();
        try {
            UpdateChecker.install(activity, apk);
        } catch (Exception e) {
            synchronized (this) {
                lastError = (isPt() ? "Falha ao instalar APK: " : "APK install failed: ")
                        + e.getMessage();
                bump();
            }
        }
    }

    /**
     * One receiver serves until onDestroy unregisters it. On API 33 and above it is not exported;
     * below, it takes only broadcasts from holders of this app's signature permission. Either way
     * other apps cannot deliver to it.
     */
    private void registerInstallReceiver() {
        if (installReceiver != null) return;
        installReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without a status counts as a failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                switch (status) {
                    // The system needs the user to confirm. NEW_TASK is added before the
                    // confirmation screen is started from this receiver.
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirm != null) {
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(confirm);
                        }
                        break;
                    case PackageInstaller.STATUS_SUCCESS:
                        break;
                    // Any other status is shown with the system's message, or with the numeric
                    // status when there is none.
                    default:
                        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        synchronized (AndroidBridge.this) {
                            lastError = (isPt() ? "Instalação não concluída: " : "Install incomplete: ")
                                    + (msg != null ? msg : String.valueOf(status));
                            bump();
                        }
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter(UpdateChecker.ACTION_INSTALL_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(installReceiver, filter,
                    "com.quavotra.deusex.permission.UPDATE_INSTALL_STATUS", null);
        }
    }

    /**
     * The flags are set outside the monitor so a running job sees them at once. A pending Steam
     * Guard prompt is answered with "" so the login can end.
     */
    void cancelActiveTask() {
        cancelFlag.set(true);
        if (updateDownloadCancel != null) updateDownloadCancel.set(true);
        synchronized (this) {
            if (guardPending && guardFuture != null) {
                guardPending = false;
                guardFuture.complete("");
                guardFuture = null;
            }
            bump();
        }
    }

    /**
     * Returns true for the four picker request codes, even when the user cancelled, and false for
     * anything else so the activity can handle it.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PICK_FOLDER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A null result means the chosen folder could not be used as a game root; only the
                // error is set, and the known game root stays as it was.
                File root = GameLocator.resolveTreeUri(activity, data.getData());
                synchronized (this) {
                    if (root != null) {
                        GameLocator.saveGameRoot(activity, root);
                        gameValid = true;
                        gameRoot = root.getAbsolutePath();
                        foundGogPath = "";
                        foundGogLabel = "";
                        lastError = "";
                        status = isPt() ? "Pasta selecionada!" : "Folder selected!";
                        detail = gameRoot;
                    } else {
                        lastError = isPt() ? "Essa pasta não contém System/DeusEx.u e System/Engine.u."
                                : "Selected folder is missing System/DeusEx.u and System/Engine.u.";
                    }
                    bump();
                }
            }
            return true;
        }
        if (requestCode == REQ_PICK_GOG_EXE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // The Uri path: the archive path is null and a fixed label is shown.
                startGogExtraction(null, data.getData(), "GOG (.exe)");
            }
            return true;
        }
        if (requestCode == REQ_PICK_MOD_ARCHIVE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                startModInstall(data.getData(), false);
            }
            return true;
        }
        if (requestCode == REQ_PICK_MOD_FOLDER) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                startModInstall(data.getData(), true);
            }
            return true;
        }
        return false;
    }
}
