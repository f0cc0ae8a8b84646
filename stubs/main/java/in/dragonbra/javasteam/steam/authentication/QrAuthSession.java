/*
 * Stand-in for JavaSteam's QrAuthSession. Each session carries a fresh challenge URL; its poll
 * completes as approved after a short wait, which stands for the phone's approval.
 */
package in.dragonbra.javasteam.steam.authentication;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class QrAuthSession {
    private static final long APPROVAL_DELAY_MS = 2000L;

    private final String clientId = UUID.randomUUID().toString().replace("-", "");
    private volatile IChallengeUrlChanged challengeUrlChanged;

    public String getChallengeUrl() {
        return "https://s.team/q/" + clientId;
    }

    public void setChallengeUrlChanged(IChallengeUrlChanged challengeUrlChanged) {
        this.challengeUrlChanged = challengeUrlChanged;
    }

    public CompletableFuture<AuthPollResult> pollingWaitForResult() {
        return CompletableFuture.supplyAsync(() -> new AuthPollResult("qr_" + clientId),
                CompletableFuture.delayedExecutor(APPROVAL_DELAY_MS, TimeUnit.MILLISECONDS));
    }
}
