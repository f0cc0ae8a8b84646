/* Stand-in for JavaSteam's IDownloadListener: progress of a DepotDownloader. */
package in.dragonbra.javasteam.depotdownloader;

import in.dragonbra.javasteam.depotdownloader.data.DownloadItem;

public interface IDownloadListener {
    void onStatusUpdate(String message);

    void onChunkCompleted(int depotId, float depotPercentComplete, long compressedBytes, long uncompressedBytes);

    void onFileCompleted(int depotId, String fileName, float fileProgress);

    void onDownloadFailed(DownloadItem item, Throwable error);
}
