/*
 * Stand-in for JavaSteam's AppItem: a whole app to download. The stand-in uses the app id and
 * the install directory; the other options are accepted as SteamInstaller gives them.
 */
package in.dragonbra.javasteam.depotdownloader.data;

public class AppItem extends DownloadItem {
    public AppItem(int appId, boolean option1, String installDirectory, String branch,
                   String branchPassword, boolean option2, String os, boolean option3,
                   String architecture, boolean option4, String language, boolean option5) {
        super(appId, installDirectory);
    }
}
