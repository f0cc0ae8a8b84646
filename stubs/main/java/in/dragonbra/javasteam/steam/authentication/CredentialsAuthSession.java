/*
 * Stand-in for JavaSteam's CredentialsAuthSession. Its poll asks the authenticator for a Steam
 * Guard device code. A code of five letters or digits approves the sign-in; any other, the empty
 * one included, is refused by asking again with previousCodeWasIncorrect=true. The code is
 * answered asynchronously, as a server does, so the next request comes after the caller has
 * handled the submitted one.
 */
package in.dragonbra.javasteam.steam.authentication;

import java.util.concurrent.CompletableFuture;

public class CredentialsAuthSession {
    private final AuthSessionDetails details;

    CredentialsAuthSession(AuthSessionDetails details) {
        this.details = details;
    }

    public CompletableFuture<AuthPollResult> pollingWaitForResult() {
        return askForCode(false);
    }

    private CompletableFuture<AuthPollResult> askForCode(boolean previousCodeWasIncorrect) {
        return details.authenticator.getDeviceCode(previousCodeWasIncorrect).thenComposeAsync(code ->
                code != null && code.matches("[A-Za-z0-9]{5}")
                        ? CompletableFuture.completedFuture(new AuthPollResult(details.username))
                        : askForCode(true));
    }
}
