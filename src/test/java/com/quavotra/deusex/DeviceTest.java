/*
 * Runs the game activity on the simulated device and checks launch arguments, overlay install
 * stamps, rumble on the device vibrator and rotation handling. Each test starts the host without
 * storage access, then changes intents, files, display state or SDLActivity's static context and
 * observes the results through the activity and the host.
 */
package com.quavotra.deusex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.view.Surface;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import host.DeviceHost;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

public class DeviceTest extends HostTest {
    /**
     * After "--game", the root is the second launch argument. This helper only works when a root
     * was found.
     */
    private String root() {
        return activity.getArguments()[1];
    }

    @Test
    public void launchRootComesFromExtrasThenBridgeThenPrivateThenCachedWithPermission() throws Exception {
        start(false);
        File cached = game(new File(storage, "Cached"));
        GameLocator.saveGameRoot(activity, cached);
        String fonts = new File(ext(), "dxlauncher/fonts").getAbsolutePath();
        // Without storage access the cached root in shared storage is ignored, and only the
        // launcher fonts path is passed.
        assertEquals(Arrays.asList("--launcher-fonts", fonts), Arrays.asList(activity.getArguments()));
        DeviceHost.setStorageAccess(true);
        // Once access is granted, the cached root is used.
        assertEquals(cached.getAbsolutePath(), root());
        File privateRoot = game(new File(ext(), "Deus Ex"));
        // A valid game under the app's external files dir takes precedence over the cached root.
        assertEquals(privateRoot.getAbsolutePath(), root());
        File picked = game(new File(storage, "Picked"));
        // A folder picked through the bridge takes precedence over the private root.
        DeviceHost.call("bridgePickGameFolder Picked");
        assertEquals(picked.getAbsolutePath(), root());
        // Intent extras take precedence over everything and are trimmed before they are passed on.
        activity.setIntent(new Intent().putExtra(QuavoTraActivity.EXTRA_GAME_ROOT, " /sd/dx ")
                .putExtra(QuavoTraActivity.EXTRA_LAUNCHER_FONTS, "/f")
                .putExtra(QuavoTraActivity.EXTRA_MOD_ID, " hdtp "));
        assertEquals(Arrays.asList("--game", "/sd/dx", "--launcher-fonts", "/f", "--mod", "hdtp"),
                Arrays.asList(activity.getArguments()));
        // Blank extras count as absent. The root falls back to the picked folder, the fonts fall
        // back to the default path and no --mod is added.
        activity.setIntent(new Intent().putExtra(QuavoTraActivity.EXTRA_GAME_ROOT, " ")
                .putExtra(QuavoTraActivity.EXTRA_LAUNCHER_FONTS, "").putExtra(QuavoTraActivity.EXTRA_MOD_ID, " "));
        assertEquals(Arrays.asList("--game", picked.getAbsolutePath(), "--launcher-fonts", fonts),
                Arrays.asList(activity.getArguments()));
    }

    @Test
    public void overlayStampSkipsTheCopyUntilAFileGoesMissingOrTheBuildChanges() throws Exception {
        start(false);
        File system = new File(ext(), "System");
        File stamp = new File(system, ".overlay_stamp");
        byte[] asset;
        try (InputStream in = activity.getAssets().open("dxcontroller/DXController.u")) {
            asset = in.readAllBytes();
        }
        // The first install after start has already written the stamp. So a changed DXController.u
        // survives this call, which shows the copy was skipped.
        File controller = write(new File(system, "DXController.u"), "changed");
        OverlayInstaller.ensureInstalled(activity);
        assertEquals("changed", new String(Files.readAllBytes(controller.toPath())));
        // Deleting any one overlay file triggers a full copy. The copy restores the deleted file
        // and also overwrites the changed controller with the asset.
        for (String removed : new String[]{"System/ptb/DeusEx.int", "dxlauncher/fonts/ShareTechMono-Regular.ttf"}) {
            write(controller, "changed");
            assertTrue(new File(ext(), removed).delete());
            OverlayInstaller.ensureInstalled(activity);
            assertTrue(new File(ext(), removed).isFile());
            assertArrayEquals(asset, Files.readAllBytes(controller.toPath()));
        }
        String current = new String(Files.readAllBytes(stamp.toPath()));
        // A stamp that does not match the current build forces the copy, and the copy rewrites the
        // stamp to its current value.
        write(stamp, "0:0\n");
        write(controller, "changed");
        OverlayInstaller.ensureInstalled(activity);
        assertArrayEquals(asset, Files.readAllBytes(controller.toPath()));
        assertEquals(current, new String(Files.readAllBytes(stamp.toPath())));
    }

    @Test
    public void rumbleDrivesTheDeviceVibratorAndPauseStopsIt() throws Exception {
        start(false);
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        assertEquals(RumbleHelper.CAP_DEVICE_VIBRATOR, QuavoTraActivity.rumbleGetCaps());
        QuavoTraActivity.rumbleDevice(1f, 0f, 100, RumbleHelper.PRIM_NONE);
        assertTrue(vibrator.isVibrating());
        // A 100 ms request with one full motor plays for 110 ms.
        assertEquals(110, vibrator.getMilliseconds());
        // Rumble uses media usage for its vibration attributes.
        assertEquals(VibrationAttributes.USAGE_MEDIA,
                ((VibrationAttributes) vibrator.getVibrationAttributesFromLastVibration()).getUsage());
        QuavoTraActivity.rumbleStopAll();
        assertTrue(vibrator.isCancelled());
        QuavoTraActivity.rumbleDevice(1f, 1f, 100, RumbleHelper.PRIM_NONE);
        assertTrue(vibrator.isVibrating());
        // Pausing the activity stops any running vibration.
        DeviceHost.pauseResume();
        assertFalse(vibrator.isVibrating());
        // The legacy gamepad path reports false here, where only the device vibrator is available.
        assertFalse(QuavoTraActivity.rumbleGamepadLegacy(1f, 1f, 100));
    }

    @Test
    public void rumbleBlendsMotorsAndFitsTheDurationToEachPreset() throws Exception {
        start(false);
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // Each row holds the low and high motor strengths in thousandths, the requested duration,
        // the preset and the expected vibration length in ms. For example, two motors at 0.5 over
        // 100 ms give 88 ms, and the thud preset fits 300 ms into 140 ms.
        int[][] cases = {
                {0, 1000, 100, RumbleHelper.PRIM_NONE, 110},
                {500, 500, 100, RumbleHelper.PRIM_NONE, 88},
                {5000, 5000, 300, RumbleHelper.PRIM_NONE, 280},
                {1000, 1000, 50, RumbleHelper.PRIM_TICK, 36},
                {100, 0, 10, RumbleHelper.PRIM_CLICK, 34},
                {1000, 1000, 300, RumbleHelper.PRIM_THUD, 140},
        };
        for (int[] c : cases) {
            QuavoTraActivity.rumbleDevice(c[0] / 1000f, c[1] / 1000f, c[2], c[3]);
            assertEquals(Arrays.toString(c), c[4], vibrator.getMilliseconds());
        }
        QuavoTraActivity.rumbleStopAll();
        // A strength of 0.05 on one motor does not start the vibrator.
        QuavoTraActivity.rumbleDevice(0.05f, 0f, 100, RumbleHelper.PRIM_NONE);
        assertFalse(vibrator.isVibrating());
        QuavoTraActivity.rumbleDevice(1f, 1f, 100, RumbleHelper.PRIM_NONE);
        // A zero duration cancels the vibration that is running.
        QuavoTraActivity.rumbleDevice(1f, 1f, 0, RumbleHelper.PRIM_NONE);
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void rotationFollowsTheDisplayAndTheEngineIsLockedToLandscape() throws Exception {
        start(false);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(Surface.ROTATION_270, QuavoTraActivity.getDisplayRotation());
        // A portrait request from the engine still leaves the activity on sensor landscape.
        DeviceHost.call("setOrientationBis 1280 720 true Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void withoutAnActivityRotationIsLandscapeAndTheSelectionIsKept() throws Exception {
        start(false);
        QuavoTraActivity.setSelectedMod("gmdx");
        // SDLActivity's context is swapped for the Application to simulate running without an
        // activity. The finally block restores it so that later calls see the activity again.
        ReflectionHelpers.setStaticField(SDLActivity.class, "sContext", RuntimeEnvironment.getApplication());
        try {
            // Without an activity, rotation is reported as ROTATION_90.
            assertEquals(Surface.ROTATION_90, QuavoTraActivity.getDisplayRotation());
            QuavoTraActivity.setSelectedMod("hdtp");
        } finally {
            ReflectionHelpers.setStaticField(SDLActivity.class, "sContext", activity);
        }
        // The "hdtp" selection made while no activity was present was not stored, so "gmdx"
        // remains.
        assertEquals("gmdx", ModManager.getSelectedModId(activity));
    }
}
