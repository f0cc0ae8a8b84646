/*
 * Receives progress, completion and failure of the update APK download for one release and writes
 * them into the bridge's fields under the bridge's monitor. onDone and onError both end the
 * "update" task. When install permission is missing, onDone parks the APK in pendingApk for
 * onResume to install. Otherwise it hands the APK to startApkInstall after releasing the monitor.
 */
package com.quavotra.deusex;

import java.io.File;

class UpdateDownloadCallback implements UpdateChecker.DownloadCallback {
    final AndroidBridge bridge;
    final UpdateChecker.Release release;

    UpdateDownloadCallback(AndroidBridge bridge, UpdateChecker.Release release) {
        this.bridge = bridge;
        this.release = release;
    }

    @Override
    public void onProgress(long done, long total) {
        synchronized (bridge) {
            // Ignores reports with an unknown total, so the bar keeps its last value; 25 MB of 50
            // MB gives 500 and "25.0 / 50.0 MB".
            if (total > 0) {
                bridge.permille = (int) Math.min(1000L, done * 1000L / total);
                bridge.status = String.format(java.util.Locale.ROOT,
                        "%s %s",
                        bridge.isPt() ? "Baixando" : "Downloading",
                        release.tag);
                bridge.detail = String.format(java.util.Locale.ROOT,
                        "%.1f / %.1f MB",
                        done / (1024.0 * 1024.0),
                        total / (1024.0 * 1024.0));
                bridge.bump();
            }
        }
    }

    @Override
    public void onDone(File apk) {
        synchronized (bridge) {
            bridge.busy = false;
            bridge.taskKind = "";
            bridge.permille = 1000;
            // Without permission the task still ends; needInstallPerm lets the UI offer
            // openInstallUnknownPermission.
            if (!UpdateChecker.canInstallPackages(bridge.activity)) {
                bridge.pendingApk = apk;
                bridge.needInstallPerm = true;
                bridge.status = bridge.isPt()
                        ? "Permita instalar apps desta fonte nos Ajustes do Android."
                        : "Allow QuavoTra to install unknown apps in Android Settings.";
                bridge.detail = "";
                bridge.bump();
                return;
            }
            bridge.pendingApk = null;
            bridge.needInstallPerm = false;
            bridge.status = bridge.isPt()
                    ? "Abrindo instalador do Android..."
                    : "Opening Android package installer...";
            bridge.bump();
        }
        // Called outside the monitor because it registers a receiver and starts the system
        // installer.
        bridge.startApkInstall(apk);
    }

    @Override
    public void onError(String message) {
        synchronized (bridge) {
            bridge.busy = false;
            bridge.taskKind = "";
            bridge.permille = 0;
            // A "cancelled" message comes from a user cancel, so it ends the task without an
            // error.
            if (!"cancelled".equals(message)) {
                bridge.lastError = (bridge.isPt() ? "Falha no download: " : "Download failed: ") + message;
            }
            bridge.bump();
        }
    }
}
