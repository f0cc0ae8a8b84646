/*
 * Stand-in for JavaSteam's SteamAuthentication and Steam's sign-in server: a QR session, or a
 * credentials session for a non-empty user name and password.
 */
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

public class SteamAuthentication {
    private final SteamClient client;

    public SteamAuthentication(SteamClient client) {
        this.client = client;
    }

    public CompletableFuture<QrAuthSession> beginAuthSessionViaQR(AuthSessionDetails details) {
        if (!client.isConnected()) return notConnected();
        // The details are ignored here, whereas JavaSteam sends them to Steam's sign-in server.
        return CompletableFuture.completedFuture(new QrAuthSession());
    }

    public CompletableFuture<CredentialsAuthSession> beginAuthSessionViaCredentials(AuthSessionDetails details) {
        if (!client.isConnected()) return notConnected();
        if (details.username == null || details.username.isEmpty()
                || details.password == null || details.password.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid user name or password."));
        }
        return CompletableFuture.completedFuture(new CredentialsAuthSession(details));
    }

    private static <T> CompletableFuture<T> notConnected() {
        return CompletableFuture.failedFuture(new IllegalStateException("Not connected to Steam."));
    }
}
