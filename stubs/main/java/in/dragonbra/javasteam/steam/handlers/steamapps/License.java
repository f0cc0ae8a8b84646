/* Stand-in for one of the account's Steam licenses: here one license covers one app. */
package in.dragonbra.javasteam.steam.handlers.steamapps;

public class License {
    private final int appId;

    public License(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }
}
