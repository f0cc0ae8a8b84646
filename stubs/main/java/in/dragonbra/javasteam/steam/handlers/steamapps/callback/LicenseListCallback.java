/* Stand-in for JavaSteam's LicenseListCallback: the licenses sent after a logon. */
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.steam.handlers.steamapps.License;

import java.util.List;

public class LicenseListCallback {
    private final List<License> licenseList;

    public LicenseListCallback(List<License> licenseList) {
        this.licenseList = licenseList;
    }

    public List<License> getLicenseList() {
        return licenseList;
    }
}
