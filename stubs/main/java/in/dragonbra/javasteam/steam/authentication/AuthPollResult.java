/* Stand-in for JavaSteam's AuthPollResult: the account and refresh token of an approved sign-in. */
package in.dragonbra.javasteam.steam.authentication;

import java.util.UUID;

public class AuthPollResult {
    private final String accountName;
    private final String refreshToken;

    /** Each approved sign-in gets a fresh token. */
    AuthPollResult(String accountName) {
        this.accountName = accountName;
        this.refreshToken = UUID.randomUUID().toString();
    }

    public String getAccountName() {
        return accountName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
