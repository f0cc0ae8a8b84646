/*
 * Stand-in for JavaSteam's SteamUser handler and Steam's logon server. A logon with a token
 * answers OK and then the license list: one license per app folder in the content folder, none
 * when that folder is missing. A logon without a token is refused.
 */
package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamapps.License;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SteamUser {
    private final SteamClient client;

    public SteamUser(SteamClient client) {
        this.client = client;
    }

    public void logOn(LogOnDetails details) {
        String token = details.getAccessToken();
        if (token == null || token.isEmpty()) {
            client.postCallback(new LoggedOnCallback(EResult.AccessDenied));
            return;
        }
        client.postCallback(new LoggedOnCallback(EResult.OK));
        client.postCallback(new LicenseListCallback(ownedLicenses()));
    }

    private List<License> ownedLicenses() {
        List<License> licenses = new ArrayList<>();
        File root = client.getContentRoot();
        File[] apps = root == null ? null : root.listFiles();
        if (apps != null) {
            for (File app : apps) {
                if (app.isDirectory() && app.getName().matches("\\d+")) {
                    licenses.add(new License(Integer.parseInt(app.getName())));
                }
            }
        }
        return licenses;
    }
}
