/*
 * Checks the launcher's start-up through the host harness. Boot extracts the engine's System
 * files, a language file and the launcher fonts into external storage, and logs the arguments
 * handed to the engine. Once a game root exists and a mod is chosen, the argument list grows to
 * include them. It also checks the boot screen's title, and that restarting to the launcher opens
 * the boot screen and finishes the current activity.
 */
package com.quavotra.deusex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import host.DeviceHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends HostTest {
    @Test
    public void bootHandsTheEngineItsArguments() throws Exception {
        start(true);
        File ext = ext();
        assertTrue(new File(ext, "System/DXController.u").isFile());
        assertTrue(new File(ext, "System/ptb/DeusEx.int").isFile());
        assertTrue(new File(ext, "dxlauncher/fonts/ShareTechMono-Regular.ttf").isFile());
        String fonts = new File(ext, "dxlauncher/fonts").getAbsolutePath();
        // At boot only the fonts option is logged; the game and mod options are checked below,
        // once a root exists and a mod is chosen.
        assertTrue(ShadowLog.getLogsForTag("SDL").stream()
                .anyMatch(item -> item.msg.equals("main arguments: [--launcher-fonts, " + fonts + "]")));

        File root = game(new File(ext, "DeusEx"));
        QuavoTraActivity.setSelectedMod("gmdx");
        // The order is checked too: game, then fonts, then mod.
        assertEquals(Arrays.asList("--game", root.getAbsolutePath(), "--launcher-fonts", fonts, "--mod", "gmdx"),
                Arrays.asList(activity.getArguments()));
        assertEquals("1.0", DeviceHost.snapshot().get("app_version"));
    }

    @Test
    public void bootScreenShowsTheAppName() {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) boot.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("QuavoTra", ((TextView) layout.getChildAt(0)).getText().toString());
    }

    @Test
    public void restartToLauncherStartsBootAndFinishes() throws Exception {
        start(true);
        QuavoTraActivity.restartToLauncher();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
