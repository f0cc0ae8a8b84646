/* Stand-in for JavaSteam's LogOnDetails: the account and token of a logon. */
package in.dragonbra.javasteam.steam.handlers.steamuser;

public class LogOnDetails {
    private String username;
    private String accessToken;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
