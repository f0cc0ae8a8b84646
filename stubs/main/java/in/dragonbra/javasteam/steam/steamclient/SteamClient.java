/*
 * Stand-in for JavaSteam's SteamClient and the Steam servers behind it, in-process. Callbacks are
 * queued here and dispatched by CallbackManager.runWaitCallbacks. The folder named by the system
 * property steam.content.dir stands for Steam's content servers: one subfolder per app id that
 * the account owns.
 */
package in.dragonbra.javasteam.steam.steamclient;

import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SteamClient {
    public static final String CONTENT_DIR_PROPERTY = "steam.content.dir";

    private final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
    private final SteamUser steamUser = new SteamUser(this);
    private volatile boolean connected;

    public void connect() {
        connected = true;
        postCallback(new ConnectedCallback());
    }

    /** Ends the session. */
    public void disconnect() {
        if (connected) {
            connected = false;
            postCallback(new DisconnectedCallback(true));
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public <T> T getHandler(Class<T> type) {
        return type.isInstance(steamUser) ? type.cast(steamUser) : null;
    }

    public void postCallback(Object callback) {
        callbacks.add(callback);
    }

    /** The next queued callback, or null when none arrives within the timeout. */
    public Object waitForCallback(long timeoutMs) throws InterruptedException {
        return callbacks.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The folder standing for the content servers, or null when the property is not set. */
    public File getContentRoot() {
        String dir = System.getProperty(CONTENT_DIR_PROPERTY);
        return dir == null || dir.isEmpty() ? null : new File(dir);
    }
}
