/* Stand-in for JavaSteam's CallbackManager: hands a client's queued callbacks to subscribers. */
package in.dragonbra.javasteam.steam.steamclient.callbackmgr;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CallbackManager {
    private final SteamClient client;
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    public CallbackManager(SteamClient client) {
        this.client = client;
    }

    /** Closing the result ends the subscription. */
    public <T> Closeable subscribe(Class<T> type, Consumer<T> callback) {
        Subscription<T> subscription = new Subscription<>(type, callback);
        subscriptions.add(subscription);
        return () -> subscriptions.remove(subscription);
    }

    /** Waits up to timeoutMs for one callback and dispatches it to the matching subscribers. */
    public void runWaitCallbacks(long timeoutMs) {
        Object callback;
        try {
            callback = client.waitForCallback(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (callback == null) return;
        for (Subscription<?> subscription : subscriptions) {
            subscription.deliver(callback);
        }
    }

    private static final class Subscription<T> {
        final Class<T> type;
        final Consumer<T> callback;

        Subscription(Class<T> type, Consumer<T> callback) {
            this.type = type;
            this.callback = callback;
        }

        void deliver(Object message) {
            if (type.isInstance(message)) callback.accept(type.cast(message));
        }
    }
}
