/*
 * Stand-in for JavaSteam's CredentialsAuthSession. Its poll asks the authenticator for one Steam
 * Guard device code; a non-empty code approves the sign-in, an empty one fails it.
 */
package in.dragonbra.javasteam.steam.authentication;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class CredentialsAuthSession {
    private final AuthSessionDetails details;

    CredentialsAuthSession(AuthSessionDetails details) {
        this.details = details;
    }

    public CompletableFuture<AuthPollResult> pollingWaitForResult() {
        return details.authenticator.getDeviceCode(false).thenApply(code -> {
            if (code == null || code.trim().isEmpty()) {
                throw new CompletionException(new IllegalStateException("No Steam Guard code given."));
            }
            return new AuthPollResult(details.username);
        });
    }
}
