/* Stand-in for JavaSteam's DownloadItem: what is downloaded, and where to. */
package in.dragonbra.javasteam.depotdownloader.data;

public class DownloadItem {
    private final int appId;
    private final String installDirectory;

    protected DownloadItem(int appId, String installDirectory) {
        this.appId = appId;
        this.installDirectory = installDirectory;
    }

    public int getAppId() {
        return appId;
    }

    public String getInstallDirectory() {
        return installDirectory;
    }
}
