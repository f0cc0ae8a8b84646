/*
 * Runs the SDL game activity, building its command-line arguments and exposing public static
 * methods that forward to the shared AndroidBridge and to RumbleHelper. getArguments fills --game,
 * --launcher-fonts and --mod from intent extras, then falls back to the bridge, GameLocator
 * lookups, the external fonts dir and the stored mod selection. onCreate installs overlay assets
 * and creates the bridge before SDL's own setup, and the lifecycle callbacks forward to the bridge
 * and stop rumble. Most static delegates read sBridge once into a local and do nothing, or return
 * a default, when it is null.
 */
package com.quavotra.deusex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lorvolin.port135854.Entry;
import org.libsdl.app.SDLActivity;

public class QuavoTraActivity extends SDLActivity {
    public static final String EXTRA_GAME_ROOT = "game_root";
    public static final String EXTRA_LAUNCHER_FONTS = "launcher_fonts";
    public static final String EXTRA_MOD_ID = "mod_id";

    /**
     * One bridge per process, shared by the lifecycle callbacks and the static delegates. It is
     * volatile so other threads see the latest assignment, and each delegate copies it once so it
     * cannot become null between the check and the call.
     */
    private static volatile AndroidBridge sBridge;

    @Override
    protected String[] getLibraries() {
        // Library names SDL loads, in this order.
        return new String[]{
                "SDL3",
                "main"
        };
    }

    @Override
    protected String[] getArguments() {
        // Each option is added only when a non-blank value was found, so a missing value leaves
        // the option out entirely instead of passing it empty.
        List<String> args = new ArrayList<>();

        Intent intent = getIntent();
        String gameRoot = intent == null ? null : intent.getStringExtra(EXTRA_GAME_ROOT);
        // Game root is taken in this order: intent extra, bridge, GameLocator's private root, and
        // the cached root only when storage permission is granted.
        if ((gameRoot == null || gameRoot.trim().isEmpty()) && sBridge != null) {
            gameRoot = sBridge.getGameRootPath();
        }
        if (gameRoot == null || gameRoot.trim().isEmpty()) {
            File privateRoot = GameLocator.findPrivateGameRoot(this);
            if (privateRoot != null) {
                gameRoot = privateRoot.getAbsolutePath();
            } else if (GameLocator.hasStoragePermission(this)) {
                File cached = GameLocator.getCachedGameRoot(this);
                if (cached != null) {
                    gameRoot = cached.getAbsolutePath();
                }
            }
        }

        if (gameRoot != null && !gameRoot.trim().isEmpty()) {
            args.add("--game");
            // Values are trimmed, so an extra of " /x/game " yields "--game" then "/x/game".
            args.add(gameRoot.trim());
        }

        String fonts = intent == null ? null : intent.getStringExtra(EXTRA_LAUNCHER_FONTS);
        // Defaults to the same dxlauncher/fonts folder that OverlayInstaller fills.
        if (fonts == null || fonts.trim().isEmpty()) {
            File externalRoot = getExternalFilesDir(null);
            if (externalRoot != null) {
                fonts = new File(externalRoot, "dxlauncher/fonts").getAbsolutePath();
            }
        }
        if (fonts != null && !fonts.trim().isEmpty()) {
            args.add("--launcher-fonts");
            args.add(fonts.trim());
        }

        String modId = intent == null ? null : intent.getStringExtra(EXTRA_MOD_ID);
        if (modId == null || modId.trim().isEmpty()) {
            // Without an explicit extra, the mod id comes from the selection ModManager stored.
            modId = ModManager.getSelectedModId(this);
        }
        if (modId != null && !modId.trim().isEmpty()) {
            args.add("--mod");
            args.add(modId.trim());
        }

        return args.toArray(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assets and the bridge are set up before super.onCreate so they already exist when SDL's
        // setup calls back into this class.
        OverlayInstaller.ensureInstalled(this);
        sBridge = new AndroidBridge(this);
        super.onCreate(savedInstanceState);
        Entry.show(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run again on resume; this is cheap when the stamp matches and restores overlay files
        // that were removed meanwhile.
        OverlayInstaller.ensureInstalled(this);
        if (sBridge != null) {
            sBridge.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Stops rumble before pausing so it does not keep running in the background.
        RumbleHelper.stopAll(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        RumbleHelper.stopAll(this);
        if (sBridge != null) {
            sBridge.onDestroy();
            // Clearing the field turns the static delegates into no-ops once the activity is gone.
            sBridge = null;
        }
        super.onDestroy();
        // When the activity is finishing for good the whole process exits, so a later launch
        // starts from a fresh process.
        if (isFinishing()) {
            System.exit(0);
        }
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (sBridge != null) {
            // The bridge sees permission results before the superclass handles them.
            sBridge.onRequestPermissionsResult(requestCode, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the bridge claims the request, the superclass never sees the result.
        if (sBridge != null && sBridge.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // Always lock to landscape, whatever SDL requests.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Reads the rotation through Activity.getDisplay on API 30 and later, and through the window
     * manager's default display before that. Falls back to ROTATION_90 when there is no activity
     * or display, which matches the forced landscape orientation.
     */
    public static int getDisplayRotation() {
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        if (activity == null) {
            return Surface.ROTATION_90;
        }

        Display display;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
        } else {
            display = activity.getWindowManager() == null ? null : activity.getWindowManager().getDefaultDisplay();
        }
        return display == null ? Surface.ROTATION_90 : display.getRotation();
    }

    /**
     * Stores the choice only when SDL's current context is an Activity; otherwise the call does
     * nothing. A null id is stored as an empty string.
     */
    public static void setSelectedMod(String modId) {
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        if (activity != null) {
            ModManager.setSelectedModId(activity, modId == null ? "" : modId);
        }
    }

    /**
     * Starts BootActivity with a cleared task, then finishes this activity on the UI thread. Its
     * onDestroy then runs with isFinishing true and exits the process.
     */
    public static void restartToLauncher() {
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        if (activity == null) {
            return;
        }
        Intent restart = new Intent(activity, BootActivity.class);
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(restart);
        activity.runOnUiThread(activity::finish);
    }

    /* ── AndroidBridge delegates ────────────────────────────────────────────── */

    public static int bridgeGetSeq() {
        // Without a bridge these return 0, an empty snapshot string and null pixels respectively.
        AndroidBridge b = sBridge;
        return b != null ? b.getSeq() : 0;
    }

    public static String bridgeGetSnapshot() {
        AndroidBridge b = sBridge;
        return b != null ? b.getSnapshotString() : "";
    }

    /**
     * outDims comes from the caller and is handed to the bridge unchanged.
     */
    public static byte[] bridgeGetSteamQrRgba(int[] outDims) {
        AndroidBridge b = sBridge;
        return b != null ? b.getSteamQrRgba(outDims) : null;
    }

    public static void bridgeRequestStoragePermission() {
        AndroidBridge b = sBridge;
        if (b != null) b.requestStoragePermission();
    }

    public static void bridgeStartAutoScan() {
        AndroidBridge b = sBridge;
        if (b != null) b.startAutoScan();
    }

    public static void bridgePickGameFolder() {
        AndroidBridge b = sBridge;
        if (b != null) b.pickGameFolder();
    }

    public static void bridgePickGogInstaller() {
        AndroidBridge b = sBridge;
        if (b != null) b.pickGogInstaller();
    }

    public static void bridgeStartGogExtractFound() {
        AndroidBridge b = sBridge;
        if (b != null) b.startGogExtractFound();
    }

    public static void bridgeStartSteamQr() {
        AndroidBridge b = sBridge;
        // The QR path passes true with no credentials, and the credentials path below passes false
        // with the user name and password.
        if (b != null) b.startSteamDownload(true, null, null);
    }

    public static void bridgeStartSteamCredentials(String user, String pass) {
        AndroidBridge b = sBridge;
        if (b != null) b.startSteamDownload(false, user, pass);
    }

    public static void bridgeSubmitSteamGuard(String code) {
        AndroidBridge b = sBridge;
        if (b != null) b.submitSteamGuardCode(code);
    }

    public static void bridgePickModArchive() {
        AndroidBridge b = sBridge;
        if (b != null) b.pickModArchive();
    }

    public static void bridgePickModFolder() {
        AndroidBridge b = sBridge;
        if (b != null) b.pickModFolder();
    }

    public static boolean bridgeDeleteMod(String id) {
        AndroidBridge b = sBridge;
        // Returns false when no bridge exists.
        return b != null && b.deleteMod(id);
    }

    public static void bridgeCheckUpdates(boolean force) {
        AndroidBridge b = sBridge;
        if (b != null) b.checkUpdates(force);
    }

    public static void bridgeDownloadUpdate() {
        AndroidBridge b = sBridge;
        if (b != null) b.downloadAndInstallUpdate();
    }

    public static void bridgeOpenInstallUnknownPermission() {
        AndroidBridge b = sBridge;
        if (b != null) b.openInstallUnknownPermission();
    }

    public static void bridgeCancelTask() {
        AndroidBridge b = sBridge;
        if (b != null) b.cancelActiveTask();
    }

    public static void bridgeClearError() {
        AndroidBridge b = sBridge;
        if (b != null) b.clearError();
    }

    public static void bridgeConsumeInstalledModId() {
        AndroidBridge b = sBridge;
        if (b != null) b.consumeInstalledModId();
    }

    /* ── RumbleHelper delegates ─────────────────────────────────────────────── */

    public static int rumbleGetCaps() {
        // These rumble calls use SDL's current context, while the legacy gamepad call below takes
        // none.
        return RumbleHelper.getCapabilities(getContext());
    }

    public static void rumbleDevice(float low, float high, int durationMs, int repeatCount) {
        RumbleHelper.rumbleDevice(getContext(), low, high, durationMs, repeatCount);
    }

    public static boolean rumbleGamepadLegacy(float low, float high, int durationMs) {
        return RumbleHelper.rumbleGamepadLegacy(low, high, durationMs);
    }

    public static void rumbleStopAll() {
        RumbleHelper.stopAll(getContext());
    }
}
