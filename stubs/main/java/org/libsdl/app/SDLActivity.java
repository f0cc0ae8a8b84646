/*
 * Stand-in for SDL's Android activity and the native engine behind it. SDL's Java classes are not
 * served by any registry and the engine is not rebuilt here, so this class only does SDL's start in
 * plain form: it keeps the running activity for getContext(), takes getLibraries() and
 * getArguments() the way SDL does before it loads the libraries and calls the engine's main, and
 * logs both under the tag "SDL". No native code is loaded.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    private static volatile Context sContext;

    /** The libraries SDL would load, in order. */
    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    /** The arguments handed to the engine's main. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** Called by the engine when it sets up its window. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        for (String library : getLibraries()) {
            Log.i(TAG, "library: " + library);
        }
        Log.i(TAG, "main arguments: " + Arrays.toString(getArguments()));
    }
}
