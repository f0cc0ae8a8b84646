/*
 * Stand-in for JavaSteam's DepotDownloader and Steam's content servers. On its own thread it
 * copies each added app's folder from the content folder (see SteamClient) into the item's install
 * directory, reporting every file and the fraction of bytes done. An app the licenses don't cover,
 * or one without content, fails the download. close() stops it.
 */
package in.dragonbra.javasteam.depotdownloader;

import in.dragonbra.javasteam.depotdownloader.data.DownloadItem;
import in.dragonbra.javasteam.steam.handlers.steamapps.License;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DepotDownloader implements Closeable {
    private final SteamClient client;
    private final List<?> licenses;
    private final List<IDownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DownloadItem> items = new ArrayList<>();
    private final CompletableFuture<Void> completion = new CompletableFuture<>();
    private volatile boolean closed;

    /**
     * The debug flag is ignored in this stub, whereas JavaSteam uses it to turn on extra logging.
     */
    public DepotDownloader(SteamClient client, List<?> licenses, boolean debug) {
        this.client = client;
        this.licenses = licenses;
    }

    public void addListener(IDownloadListener listener) {
        listeners.add(listener);
    }

    public void add(DownloadItem item) {
        items.add(item);
    }

    /** Starts downloading what was added. */
    public void finishAdding() {
        Thread worker = new Thread(() -> {
            try {
                for (DownloadItem item : items) download(item);
                completion.complete(null);
            } catch (Exception e) {
                completion.completeExceptionally(e);
            }
        }, "DepotDownloader");
        worker.setDaemon(true);
        worker.start();
    }

    public CompletableFuture<Void> getCompletion() {
        return completion;
    }

    @Override
    public void close() {
        closed = true;
    }

    private void download(DownloadItem item) throws IOException {
        int appId = item.getAppId();
        File root = client.getContentRoot();
        File source = root == null ? null : new File(root, String.valueOf(appId));
        if (!isLicensed(appId) || !source.isDirectory()) {
            IOException error = new IOException("No content available for app " + appId + ".");
            for (IDownloadListener listener : listeners) listener.onDownloadFailed(item, error);
            throw error;
        }
        for (IDownloadListener listener : listeners) listener.onStatusUpdate("Downloading app " + appId + "...");

        Path from = source.toPath();
        Path to = new File(item.getInstallDirectory()).toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        long total = 0L;
        for (Path file : files) total += Files.size(file);
        long done = 0L;
        for (Path file : files) {
            if (closed) throw new IOException("Download stopped.");
            String name = from.relativize(file).toString();
            Path target = to.resolve(name);
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            long size = Files.size(file);
            done += size;
            float fraction = total > 0 ? done / (float) total : 1f;
            for (IDownloadListener listener : listeners) {
                // This stub passes the app id where JavaSteam gives a depot id. It sends one chunk
                // event per file, with the file size as both the compressed and the uncompressed
                // byte count, where JavaSteam reports each compressed chunk.
                listener.onFileCompleted(appId, name, fraction);
                listener.onChunkCompleted(appId, fraction, size, size);
            }
        }
    }

    private boolean isLicensed(int appId) {
        for (Object license : licenses) {
            if (license instanceof License && ((License) license).getAppId() == appId) return true;
        }
        return false;
    }
}
