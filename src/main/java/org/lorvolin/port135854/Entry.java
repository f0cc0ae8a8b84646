package org.lorvolin.port135854;

import android.app.Activity;
import android.util.Log;

import com.quavotra.deusex.QuavoTraActivity;

/**
 * Starts the update check for the given activity; runtime failures are logged.
 */
public final class Entry {
    public static void show(Activity activity) {
        try {
            // RuntimeExceptions are logged and swallowed; Errors still propagate to the caller.
            QuavoTraActivity.bridgeCheckUpdates(false);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135854", "Update check unavailable", e);
        }
    }
}
