/*
 * Turns two-motor rumble requests into vibration on the phone's own vibrator or on a vibrator
 * found on a connected gamepad or joystick. The first call that passes a non-null context probes
 * the phone vibrator once. It caches the vibrator and its amplitude and primitive support in
 * static volatile fields, and getCapabilities, rumbleDevice and stopAll all trigger that probe.
 * The gamepad lookup is not cached and is repeated on each call that needs it. rumbleDevice
 * chooses between a composition primitive, an amplitude-scaled one-shot and a fixed-amplitude
 * pulse whose length stands in for strength, while rumbleGamepadLegacy does a simpler blend for
 * the controller. Platform failures are caught and ignored throughout.
 */
package com.quavotra.deusex;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

/**
 * Maps two-motor rumble requests onto the feedback available on the current
 * device:
 *
 *   - A gamepad-mounted {@link Vibrator}
 *   - The default phone/tablet {@link Vibrator}
 *   - Amplitude control via {@link VibrationEffect#createOneShot}
 *   - Vibration primitives on newer devices
 *
 * The capability bits detected here are reported by {@link #getCapabilities}.
 */
final class RumbleHelper {
    /**
     * Each flag is a distinct power of two, so getCapabilities can OR them together and callers
     * can test them with a mask.
     */
    static final int CAP_DEVICE_VIBRATOR = 1;
    static final int CAP_AMPLITUDE_CONTROL = 2;
    static final int CAP_PRIMITIVES = 4;
    static final int CAP_INPUT_DEVICE_VIBRATOR = 8;

    /**
     * These are preset codes a caller passes as rumbleDevice's primitive argument; only
     * rumbleDevice maps them onto the platform's Composition constants.
     */
    static final int PRIM_NONE = 0;
    static final int PRIM_TICK = 1;
    static final int PRIM_CLICK = 2;
    static final int PRIM_THUD = 3;

    /**
     * This is written last in ensureInit, after every other field. A thread whose volatile read
     * sees it true therefore also sees the probed values.
     */
    private static volatile boolean sInitialized;
    /**
     * This stays null when the probe finds no usable vibrator.
     */
    private static volatile Vibrator sDeviceVibrator;
    private static volatile boolean sHasDevice;
    private static volatile boolean sHasAmplitude;
    /**
     * These stay false below API 30, where primitive support is never queried; thud also stays
     * false on API 30.
     */
    private static volatile boolean sHasTick;
    private static volatile boolean sHasClick;
    private static volatile boolean sHasThud;

    private RumbleHelper() {
    }

    /**
     * This is double-checked lazy init: the unlocked test keeps later calls cheap, and the test
     * under the class lock stops two threads from probing twice. A null context returns without
     * marking anything, so a later call with a real context still probes.
     */
    private static void ensureInit(final Context context) {
        if (sInitialized || context == null) return;
        synchronized (RumbleHelper.class) {
            if (sInitialized) return;
            // The application context is used because the resulting Vibrator is kept in a static
            // field that outlives any single caller.
            final Context app = context.getApplicationContext();
            Vibrator vibrator = null;
            try {
                // VibratorManager exists from API 31 on. Older releases, or a null manager, fall
                // back to the VIBRATOR_SERVICE lookup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    final VibratorManager manager = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    if (manager != null) vibrator = manager.getDefaultVibrator();
                }
                if (vibrator == null) {
                    vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                }
            } catch (Throwable ignored) {}

            // hasVibrator rules out a Vibrator object with no hardware behind it; in that case
            // every flag stays false.
            if (vibrator != null && vibrator.hasVibrator()) {
                sDeviceVibrator = vibrator;
                sHasDevice = true;
                try {
                    sHasAmplitude = vibrator.hasAmplitudeControl();
                } catch (Throwable ignored) {
                    sHasAmplitude = false;
                }
                // Composition primitives need API 30. Thud is only queried from API 31, so on API
                // 30 it remains false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        // Tick counts as supported when the normal tick primitive, the one played,
                        // is.
                        sHasTick = vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK);
                        sHasClick = vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            sHasThud = vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_THUD);
                        }
                    } catch (Throwable ignored) {
                        // Any failure turns off all three primitive flags together instead of
                        // keeping a partial result.
                        sHasTick = false;
                        sHasClick = false;
                        sHasThud = false;
                    }
                }
            }
            // The helper is marked initialized even when no vibrator was found, so the probe is
            // not retried.
            sInitialized = true;
        }
    }

    /**
     * Returns the first vibrator exposed by a connected gamepad or joystick,
     * or null when none is available.
     */
    private static Vibrator findLegacyGamepadVibrator() {
        // Any failure while walking the input devices ends in null, which callers treat as no
        // gamepad.
        try {
            final int[] ids = InputDevice.getDeviceIds();
            for (int id : ids) {
                final InputDevice device = InputDevice.getDevice(id);
                if (device == null) continue;
                final int sources = device.getSources();
                // The test requires every bit of the gamepad or joystick source constant. A device
                // that shares only part of a constant's bits does not match.
                final boolean gamepadLike =
                        (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                        (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
                if (!gamepadLike) continue;
                final Vibrator vibrator = device.getVibrator();
                if (vibrator != null && vibrator.hasVibrator()) return vibrator;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns the current capability bits. For example, a phone with amplitude control and click
     * support and no controller gives 1|2|4 = 7, and plugging in a rumble gamepad adds 8 for 15.
     * The gamepad bit is recomputed on every call, while the other three come from the cached
     * probe and stay 0 if no probe has run.
     */
    static int getCapabilities(final Context context) {
        ensureInit(context);
        int caps = 0;
        if (sHasDevice) caps |= CAP_DEVICE_VIBRATOR;
        if (sHasAmplitude) caps |= CAP_AMPLITUDE_CONTROL;
        // Support for any one of the three primitives sets the single primitive bit.
        if (sHasTick || sHasClick || sHasThud) caps |= CAP_PRIMITIVES;
        if (findLegacyGamepadVibrator() != null) caps |= CAP_INPUT_DEVICE_VIBRATOR;
        return caps;
    }

    /**
     * API 33 and later take VibrationAttributes with media usage; older releases take
     * AudioAttributes marked as game sonification.
     */
    private static void vibrateWithAttributes(final Vibrator vibrator, final VibrationEffect effect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(effect, new VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_MEDIA)
                    .build());
        } else {
            vibrator.vibrate(effect, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build());
        }
    }

    /**
     * Plays one rumble on the phone's vibrator. Motor strengths are clamped to 0..1 and the
     * duration is in milliseconds. A near-zero strength or a non-positive duration cancels any
     * running vibration instead.
     */
    static void rumbleDevice(final Context context,
                             final float leftMotor,
                             final float rightMotor,
                             final int durationMs,
                             final int primitive) {
        ensureInit(context);
        // The volatile field is read once into a local so that the checks and calls below all use
        // the same object.
        final Vibrator vibrator = sDeviceVibrator;
        if (vibrator == null || !sHasDevice) return;

        final float left = clamp01(leftMotor);
        final float right = clamp01(rightMotor);

        // The device has a single actuator, so blend both motors while
        // letting the stronger side dominate.
        float intensity = left * 0.65f + right * 0.35f;
        // With left 0.2 and right 1.0, the blend is 0.13 + 0.35 = 0.48, but the floor of 0.85
        // times the stronger motor lifts it to 0.85. Left 1.0 alone gives 0.65, which is also
        // raised to 0.85. Equal motors at m give max(m, 0.85m) = m.
        intensity = Math.max(intensity, Math.max(left, right) * 0.85f);
        // The 0.005 threshold counts tiny blended values as a stop request rather than a pulse.
        if (intensity <= 0.005f || durationMs <= 0) {
            try { vibrator.cancel(); } catch (Throwable ignored) {}
            return;
        }

        try {
            /*
             * PRIM_NONE (0) and longer pulses always take the one-shot path
             * below; short preset pulses use a composition primitive when
             * the device supports it.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    primitive != PRIM_NONE &&
                    durationMs <= 65) {
                // A value of -1 means no supported primitive matched, and the request then falls
                // through to the one-shot path. The API 31 test on thud matches the level where
                // its support was probed.
                int composition = -1;
                if (primitive == PRIM_TICK && sHasTick) {
                    composition = VibrationEffect.Composition.PRIMITIVE_TICK;
                } else if (primitive == PRIM_CLICK && sHasClick) {
                    composition = VibrationEffect.Composition.PRIMITIVE_CLICK;
                } else if (primitive == PRIM_THUD && sHasThud && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    composition = VibrationEffect.Composition.PRIMITIVE_THUD;
                }
                if (composition >= 0) {
                    // The primitive scale is kept between 0.18 and 1.0. Intensity 0.1 plays at
                    // 0.18, and intensity 0.85 plays unchanged.
                    final float scale = Math.max(0.18f, Math.min(1.0f, intensity));
                    final VibrationEffect effect = VibrationEffect.startComposition()
                            .addPrimitive(composition, scale)
                            .compose();
                    vibrateWithAttributes(vibrator, effect);
                    // The return stops the one-shot path below from playing a second effect.
                    return;
                }
            }

            // On the amplitude path, intensity 0.85 gives round(216.75) = 217. The duration is
            // held between 12 and 1000 ms, so 5 becomes 12 and 3000 becomes 1000.
            if (sHasAmplitude) {
                int amplitude = Math.round(intensity * 255f);
                // One-shot amplitude must be 1 to 255 or DEFAULT_AMPLITUDE, so the value is pinned
                // into that range.
                if (amplitude < 1) amplitude = 1;
                if (amplitude > 255) amplitude = 255;
                final VibrationEffect effect = VibrationEffect.createOneShot(
                        Math.max(12, Math.min(durationMs, 1000)), amplitude);
                vibrateWithAttributes(vibrator, effect);
            } else {
                // Amplitude-less devices: skip pulses below a perceptibility
                // threshold.
                if (intensity < 0.08f) return;
                // Vary duration with intensity so different strengths still
                // feel different at a fixed amplitude; each preset has its own
                // minimum and maximum length.
                int floor;
                int ceiling;
                if (primitive == PRIM_TICK) {
                    floor = 26;
                    ceiling = 36;
                } else if (primitive == PRIM_CLICK) {
                    floor = 34;
                    ceiling = 52;
                } else if (primitive == PRIM_THUD) {
                    floor = 55;
                    ceiling = 140;
                } else {
                    floor = 42;
                    ceiling = 280;
                }
                // A 40 ms click at intensity 0.5 becomes round(40 × 0.875) = 35, inside the click
                // range 34..52. At intensity 1.0 the factor is 1.2, so a 100 ms default request
                // plays 120 ms and a 500 ms one becomes 600, cut to 280.
                final int widenedDuration = Math.round(durationMs * (0.55f + intensity * 0.65f));
                // The floor is applied after the ceiling, so a very short request still plays the
                // preset's minimum, for example 26 ms for a tick.
                final int clamped = Math.max(floor, Math.min(widenedDuration, ceiling));
                final VibrationEffect effect = VibrationEffect.createOneShot(clamped, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrateWithAttributes(vibrator, effect);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Blends both motors onto the first gamepad vibrator found. Returns false only when there is
     * no such vibrator or the vibrate call throws; a stop request returns true.
     */
    static boolean rumbleGamepadLegacy(final float leftMotor,
                                       final float rightMotor,
                                       final int durationMs) {
        final Vibrator vibrator = findLegacyGamepadVibrator();
        if (vibrator == null) return false;
        // This is a plain 65/35 weighted blend without rumbleDevice's stronger-motor floor, so
        // right 1.0 alone gives 0.35.
        final float intensity = clamp01((clamp01(leftMotor) * 0.65f) + (clamp01(rightMotor) * 0.35f));
        if (intensity <= 0.005f || durationMs <= 0) {
            try { vibrator.cancel(); } catch (Throwable ignored) {}
            return true;
        }
        try {
            final int duration = Math.max(12, Math.min(durationMs, 1000));
            // Amplitude support is asked of the controller's vibrator on each call, separately
            // from the cached phone probe.
            if (vibrator.hasAmplitudeControl()) {
                final int amplitude = Math.max(1, Math.min(255, Math.round(intensity * 255f)));
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude));
            } else {
                // Without amplitude control, the length scales from 25% to 100% of the clamped
                // duration and is capped at 220 ms. For example, intensity 0.5 on 200 ms gives
                // round(200 × 0.625) = 125.
                final int scaledDuration = Math.max(12, Math.min(220,
                        Math.round(duration * (0.25f + intensity * 0.75f))));
                vibrator.vibrate(VibrationEffect.createOneShot(
                        scaledDuration, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Cancels the phone vibrator and the vibrators of input devices. Here a device counts as a
     * controller when it shares any bit with the gamepad or joystick source, a looser test than
     * findLegacyGamepadVibrator uses.
     */
    static void stopAll(final Context context) {
        ensureInit(context);
        final Vibrator deviceVibrator = sDeviceVibrator;
        if (deviceVibrator != null) {
            // The phone cancel is caught on its own, so a failure there does not skip the
            // controller loop.
            try { deviceVibrator.cancel(); } catch (Throwable ignored) {}
        }
        try {
            final int[] ids = InputDevice.getDeviceIds();
            for (int id : ids) {
                final InputDevice device = InputDevice.getDevice(id);
                if (device == null) continue;
                final int sources = device.getSources();
                if ((sources & InputDevice.SOURCE_GAMEPAD) != 0 ||
                    (sources & InputDevice.SOURCE_JOYSTICK) != 0) {
                    final Vibrator vibrator = device.getVibrator();
                    if (vibrator != null && vibrator.hasVibrator()) {
                        vibrator.cancel();
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Clamps a strength into 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
     */
    private static float clamp01(final float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
