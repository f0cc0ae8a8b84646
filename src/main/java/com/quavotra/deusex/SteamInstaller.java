/*
 * Signs a user into Steam, either with a QR code shown on screen or with username, password and
 * Steam Guard codes, then downloads Deus Ex GOTY into a chosen folder. downloadDeusEx runs the
 * whole flow on the calling thread and blocks it, while a daemon thread pumps Steam callbacks that
 * count down latches and fill atomic holders the caller polls. The steps run in a fixed order:
 * connect, authenticate, log on with the refresh token, wait for the license list, then pass that
 * list to DepotDownloader. Status text, progress and QR images go out through Listener, and a
 * shared cancel flag is checked in every wait loop. The result is null on success or a message in
 * Portuguese or English, chosen by isPt.
 */
package com.quavotra.deusex;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import in.dragonbra.javasteam.depotdownloader.DepotDownloader;
import in.dragonbra.javasteam.depotdownloader.IDownloadListener;
import in.dragonbra.javasteam.depotdownloader.data.AppItem;
import in.dragonbra.javasteam.depotdownloader.data.DownloadItem;
import in.dragonbra.javasteam.enums.EOSType;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesAuthSteamclient;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthSessionDetails;
import in.dragonbra.javasteam.steam.authentication.CredentialsAuthSession;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
import in.dragonbra.javasteam.steam.authentication.QrAuthSession;
import in.dragonbra.javasteam.steam.authentication.SteamAuthentication;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;

import java.io.Closeable;
import java.io.File;
import java.security.Security;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SteamInstaller
{
    /**
     * Steam app id used both in the download request and in the license-check status text.
     */
    public static final int DEUS_EX_GOTY_APP_ID = 6910;

    // Replace the platform "BC" provider with the bundled BouncyCastle provider.
    static {
        try {
            Security.removeProvider("BC");
            Security.addProvider(new BouncyCastleProvider());
        } catch (Throwable ignored) {
        }
    }

    private SteamInstaller()
    {
    }

    /**
     * Callbacks through which downloadDeusEx reports to the UI; some calls come from library
     * callbacks (QR refresh, Steam Guard prompts, download events) rather than straight from
     * downloadDeusEx, so an implementation should not assume which thread calls it.
     */
    public interface Listener
    {
        void onStatus(String message);

        /**
         * progressMilli is always clamped to 0..1000 by the callers here, one unit per tenth of a
         * percent; label is either a depot summary or a file name.
         */
        void onProgress(int progressMilli, String label);

        /**
         * Receives a newly rendered image when the QR session starts and again whenever its
         * challenge URL changes; it is never called with null.
         */
        void onQrBitmap(Bitmap bitmap);

        /**
         * The future's value is handed back to authentication as the Steam Guard code, so the UI
         * may complete it later after the user types the code.
         */
        CompletableFuture<String> requestSteamGuardCode(boolean byEmail, String emailDomain, boolean previousCodeWasIncorrect);
    }

    /**
     * Renders content as a QR code requested at sizePx by sizePx, returning null rather than
     * throwing on any encoding or bitmap failure, so callers just skip the image.
     */
    public static Bitmap generateQrBitmap(final String content, final int sizePx)
    {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A margin of one module keeps a thin white border around the code, which scanners
            // need to find its edges.
            hints.put(EncodeHintType.MARGIN, 1);

            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);

            // The bitmap takes the matrix's own size, so the pixel array always matches what was
            // encoded even if that differs from sizePx.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    // Row-major fill at index y*width+x: set modules become opaque black, others
                    // opaque white. With width 360, pixel (5, 2) lands at index 725.
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the whole sign-in and download synchronously, blocking the caller for the entire flow.
     * Returns null only when the download completes and the folder passes
     * GameLocator.isValidGameRoot; failures inside the main flow come back as messages instead of
     * being thrown.
     */
    public static String downloadDeusEx(final Context context,
                                        final boolean useQrLogin,
                                        final String username,
                                        final String password,
                                        final File installDir,
                                        final AtomicBoolean cancelRequested,
                                        final Listener listener)
    {
        // Language is read once so every message of one run uses the same language.
        final boolean pt = isPt();

        SteamClient steamClient = new SteamClient();
        CallbackManager manager = new CallbackManager(steamClient);

        // Cleared in the finally block to stop the callback pump.
        AtomicBoolean runningCallbacks = new AtomicBoolean(true);
        // Each latch opens once: connectedLatch on connect or an early disconnect, logonLatch on
        // the logon result or an early disconnect, licenseListLatch on the first license list.
        CountDownLatch connectedLatch = new CountDownLatch(1);
        CountDownLatch logonLatch = new CountDownLatch(1);
        CountDownLatch licenseListLatch = new CountDownLatch(1);

        AtomicReference<String> disconnectedReason = new AtomicReference<>(null);
        AtomicReference<EResult> logonResult = new AtomicReference<>(null);
        AtomicReference<List> licenseListHolder = new AtomicReference<>(null);

        Closeable subConnected = manager.subscribe(
                ConnectedCallback.class,
                cb -> {
                    Log.i("QuavoTra_Steam", "ConnectedCallback received");
                    connectedLatch.countDown();
                });

        Closeable subDisconnected = manager.subscribe(
                DisconnectedCallback.class,
                cb -> {
                    Log.i("QuavoTra_Steam", "DisconnectedCallback received, userInitiated=" + cb.isUserInitiated());
                    // A disconnect before the logon result also releases the connect and logon
                    // waits, so a failed connect ends early instead of running into the 20 s
                    // timeout, and a dropped connection does not leave the logon wait hanging.
                    // Disconnects after the logon result are ignored here.
                    if (logonLatch.getCount() > 0) {
                        disconnectedReason.compareAndSet(null, pt ? "Desconectado da Steam." : "Disconnected from Steam.");
                        connectedLatch.countDown();
                        logonLatch.countDown();
                    }
                });

        Closeable subLogon = manager.subscribe(
                LoggedOnCallback.class,
                cb -> {
                    Log.i("QuavoTra_Steam", "LoggedOnCallback result=" + cb.getResult());
                    // The result is stored before the countdown, so the waiting thread sees it as
                    // soon as the latch opens.
                    logonResult.set(cb.getResult());
                    logonLatch.countDown();
                });

        Closeable subLicenses = manager.subscribe(
                LicenseListCallback.class,
                cb -> {
                    Log.i("QuavoTra_Steam", "LicenseListCallback count=" + (cb.getLicenseList() != null ? cb.getLicenseList().size() : 0));
                    // The list may be null; the caller treats null and empty alike as failure.
                    // Only the first callback opens the latch, but later ones still replace the
                    // held list.
                    licenseListHolder.set(cb.getLicenseList());
                    licenseListLatch.countDown();
                });

        // Dispatches Steam callbacks until the flow finishes or is cancelled.
        Thread callbackPump = new Thread(
                () -> {
                    // Each pass waits at most 300 ms for callbacks, so the loop notices the stop
                    // or cancel flag within about that long; exceptions are logged so one failing
                    // callback does not end the pump.
                    while (runningCallbacks.get() && !cancelRequested.get()) {
                        try {
                            manager.runWaitCallbacks(300L);
                        } catch (Throwable t) {
                            Log.e("QuavoTra_Steam", "runWaitCallbacks error", t);
                        }
                    }
                },
                "QuavoTra-SteamCallbacks");
        // Daemon, so a pump still running cannot keep the process alive.
        callbackPump.setDaemon(true);
        callbackPump.start();

        try {
            Log.i("QuavoTra_Steam", "Calling steamClient.connect()");
            listener.onStatus(pt ? "Conectando aos servidores da Steam..." : "Connecting to Steam servers...");
            steamClient.connect();

            long elapsed = 0L;
            // Polls in 300 ms slices to check cancellation; elapsed counts only the slices, so the
            // timeout fires on the 67th slice, at 20100 ms.
            while (!connectedLatch.await(300L, TimeUnit.MILLISECONDS)) {
                if (cancelRequested.get()) {
                    return pt ? "Cancelado pelo usuário." : "Cancelled by user.";
                }

                elapsed += 300L;
                if (elapsed >= 20000L) {
                    return pt ? "Tempo esgotado ao conectar na Steam." : "Timed out connecting to Steam.";
                }
            }

            // The latch may have been opened by a disconnect rather than a connect; this check
            // tells the two apart.
            if (disconnectedReason.get() != null) {
                return disconnectedReason.get();
            }

            SteamAuthentication steamAuthentication = new SteamAuthentication(steamClient);

            AuthSessionDetails details = new AuthSessionDetails();
            // Presents the session as a Steam desktop client on Windows 10.
            details.platformType = SteammessagesAuthSteamclient.EAuthTokenPlatformType.k_EAuthTokenPlatformType_SteamClient;
            details.clientOSType = EOSType.Windows10;
            details.deviceFriendlyName = "quavoTra Android";
            details.persistentSession = false;

            AuthPollResult authPollResult;

            if (useQrLogin) {
                listener.onStatus(pt ? "Gerando QR Code Steam..." : "Generating Steam QR Code...");
                // Starting the session is bounded at 20 s; a timeout or failure lands in the outer
                // catch.
                QrAuthSession qrSession = steamAuthentication.beginAuthSessionViaQR(details).get(20L, TimeUnit.SECONDS);

                Bitmap bitmap = generateQrBitmap(qrSession.getChallengeUrl(), 360);
                if (bitmap != null) {
                    listener.onQrBitmap(bitmap);
                }

                // When the session reports a new challenge URL, the image is rendered and sent
                // again so the displayed code matches the current one.
                qrSession.setChallengeUrlChanged(session -> {
                    Bitmap refreshed = generateQrBitmap(session.getChallengeUrl(), 360);
                    if (refreshed != null) {
                        listener.onQrBitmap(refreshed);
                    }
                });

                listener.onStatus(pt
                        ? "Escaneie o QR Code no app oficial da Steam no celular e confirme o login."
                        : "Scan the QR Code with the official Steam mobile app and approve login.");

                CompletableFuture<AuthPollResult> pollFuture = qrSession.pollingWaitForResult();

                // Polls the future every 250 ms instead of blocking on get so cancellation is
                // noticed; the future is cancelled before returning.
                while (!pollFuture.isDone()) {
                    if (cancelRequested.get()) {
                        pollFuture.cancel(true);
                        return pt ? "Cancelado pelo usuário." : "Cancelled by user.";
                    }
                    Thread.sleep(250L);
                }

                // The future is already done, so get returns at once or rethrows its failure
                // wrapped in ExecutionException, which the outer catch turns into a message.
                authPollResult = pollFuture.get();
            } else {
                details.username = username;
                details.password = password;

                // Steam Guard prompts are forwarded to the listener; acceptDeviceConfirmation only
                // shows a status and returns true at once.
                details.authenticator = new IAuthenticator() {
                    @Override
                    public CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect) {
                        // Device codes pass null for the email domain; email codes pass the email
                        // as the second argument.
                        return listener.requestSteamGuardCode(false, null, previousCodeWasIncorrect);
                    }

                    @Override
                    public CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect) {
                        return listener.requestSteamGuardCode(true, email, previousCodeWasIncorrect);
                    }

                    @Override
                    public CompletableFuture<Boolean> acceptDeviceConfirmation() {
                        listener.onStatus(pt
                                ? "Confirme o login no app da Steam no seu celular..."
                                : "Approve the login in your Steam mobile app...");
                        return CompletableFuture.completedFuture(true);
                    }
                };

                listener.onStatus(pt ? "Autenticando na Steam..." : "Authenticating with Steam...");
                // Starting the credentials session is bounded at 25 s; its failures surface as
                // exceptions from get and reach the outer catch.
                CredentialsAuthSession credentialSession = steamAuthentication.beginAuthSessionViaCredentials(details).get(25L, TimeUnit.SECONDS);
                CompletableFuture<AuthPollResult> pollFuture = credentialSession.pollingWaitForResult();

                while (!pollFuture.isDone()) {
                    if (cancelRequested.get()) {
                        pollFuture.cancel(true);
                        return pt ? "Cancelado pelo usuário." : "Cancelled by user.";
                    }
                    Thread.sleep(250L);
                }

                authPollResult = pollFuture.get();
            }

            listener.onStatus(pt ? "Entrando na conta Steam..." : "Logging into Steam account...");

            SteamUser steamUser = steamClient.getHandler(SteamUser.class);
            if (steamUser == null) {
                return pt ? "Falha interna no handler SteamUser." : "Internal SteamUser handler failure.";
            }

            LogOnDetails logOnDetails = new LogOnDetails();
            // The account name comes from the poll result, not the username parameter, so QR
            // logins, which have no typed username, work too; the refresh token is passed as the
            // logon access token.
            logOnDetails.setUsername(authPollResult.getAccountName());
            logOnDetails.setAccessToken(authPollResult.getRefreshToken());
            steamUser.logOn(logOnDetails);

            // This wait has no time limit: it ends on a logon result, on a disconnect before that
            // result, or on cancellation.
            while (!logonLatch.await(300L, TimeUnit.MILLISECONDS)) {
                if (cancelRequested.get()) {
                    return pt ? "Cancelado pelo usuário." : "Cancelled by user.";
                }
            }

            // A missing result also fails here, since null is not OK; after a disconnect the
            // disconnect is the reason given.
            if (logonResult.get() != EResult.OK) {
                if (disconnectedReason.get() != null) return disconnectedReason.get();
                return (pt ? "Falha no login Steam: " : "Steam logon failed: ") + logonResult.get();
            }

            listener.onStatus(pt ? "Verificando licença de Deus Ex (6910)..." : "Checking Deus Ex (6910) license...");

            long waitLicensesMs = 0L;
            // Bounded at 50 slices of 300 ms, about 15 s; on timeout the loop only breaks, and the
            // null check below reports the missing list.
            while (!licenseListLatch.await(300L, TimeUnit.MILLISECONDS)) {
                if (cancelRequested.get()) {
                    return pt ? "Cancelado pelo usuário." : "Cancelled by user.";
                }

                waitLicensesMs += 300L;
                if (waitLicensesMs >= 15000L) {
                    break;
                }
            }

            List licenseList = licenseListHolder.get();
            if (licenseList == null || licenseList.isEmpty()) {
                return pt
                        ? "Não foi possível obter a lista de licenças da sua conta Steam."
                        : "Could not retrieve license list from your Steam account.";
            }

            // mkdirs returns false for a folder that already exists, so exists is checked first; a
            // present folder skips mkdirs entirely.
            if (!installDir.exists() && !installDir.mkdirs()) {
                return (pt ? "Não foi possível criar pasta: " : "Could not create directory: ")
                        + installDir.getAbsolutePath();
            }

            listener.onStatus(pt ? "Baixando Deus Ex da Steam..." : "Downloading Deus Ex from Steam...");

            AtomicReference<String> downloadFailure = new AtomicReference<>(null);

            // Try-with-resources closes the downloader on every exit, including the cancel return
            // inside the loop below.
            try (DepotDownloader downloader = new DepotDownloader(steamClient, licenseList, true)) {
                downloader.addListener(new IDownloadListener() {
                    @Override
                    public void onStatusUpdate(String message) {
                        if (message != null && !message.isEmpty()) {
                            listener.onStatus(message);
                        }
                    }

                    @Override
                    public void onChunkCompleted(int depotId, float depotPercentComplete, long compressedBytes, long uncompressedBytes) {
                        // Treats the float as a fraction: 0.4567 gives 457 and the label "Depot 7
                        // - 45.7%"; values outside 0..1 are clamped to 0 or 1000.
                        int progressMilli = Math.max(0, Math.min(1000, Math.round(depotPercentComplete * 1000f)));
                        listener.onProgress(progressMilli,
                                String.format(Locale.US, "Depot %d - %.1f%%", depotId, depotPercentComplete * 100f));
                    }

                    @Override
                    public void onFileCompleted(int depotId, String fileName, float fileProgress) {
                        // Same scaling as for chunks; both callbacks feed the one progress range,
                        // so the value shown can switch between depot and file progress.
                        int progressMilli = Math.max(0, Math.min(1000, Math.round(fileProgress * 1000f)));
                        listener.onProgress(progressMilli, fileName);
                    }

                    @Override
                    public void onDownloadFailed(DownloadItem item, Throwable error) {
                        String message = error != null && error.getMessage() != null
                                ? error.getMessage()
                                : "Download error";
                        // Only the first failure is kept; it is returned after completion in place
                        // of the folder check.
                        downloadFailure.compareAndSet(null, message);
                    }
                });

                AppItem appItem =
                        new AppItem(
                                DEUS_EX_GOTY_APP_ID,
                                false,
                                installDir.getAbsolutePath(),
                                "public",
                                null,
                                false,
                                "windows",
                                false,
                                null,
                                false,
                                null,
                                false);

                downloader.add(appItem);
                downloader.finishAdding();

                CompletableFuture<Void> completion = downloader.getCompletion();
                // Polled every 300 ms for cancellation; get afterwards rethrows any failure of the
                // download future into the outer catch.
                while (!completion.isDone()) {
                    if (cancelRequested.get()) {
                        return pt ? "Cancelado pelo usuário." : "Cancelled by user.";
                    }
                    Thread.sleep(300L);
                }

                completion.get();
            }

            if (downloadFailure.get() != null) {
                return downloadFailure.get();
            }

            // A finished download is still checked on disk, so a folder without the game files is
            // reported with its path.
            if (!GameLocator.isValidGameRoot(installDir)) {
                return (pt
                        ? "Download concluído, mas os arquivos de Deus Ex não foram encontrados em "
                        : "Download finished, but Deus Ex files were not found in ")
                        + installDir.getAbsolutePath();
            }

            return null;

        } catch (Throwable t) {
            // Message fallback: the exception's own message, then its cause's, then the class
            // name; a TimeoutException with no message and no cause becomes "Steam error:
            // TimeoutException".
            String message = t.getMessage();
            Throwable cause = t.getCause();

            if ((message == null || message.isEmpty()) && cause != null) {
                message = cause.getMessage();
            }

            if (message == null || message.isEmpty()) {
                message = t.getClass().getSimpleName();
            }

            return (pt ? "Erro Steam: " : "Steam error: ") + message;
        } finally {
            // Runs on every exit from the try, success or not: stops the pump, drops the
            // subscriptions and disconnects, each step guarded so one failure does not skip the
            // rest.
            runningCallbacks.set(false);

            try { subConnected.close(); } catch (Throwable ignored) { }
            try { subDisconnected.close(); } catch (Throwable ignored) { }
            try { subLogon.close(); } catch (Throwable ignored) { }
            try { subLicenses.close(); } catch (Throwable ignored) { }

            try { steamClient.disconnect(); } catch (Throwable ignored) { }
        }
    }

    /**
     * Matches any Portuguese locale, such as pt-BR or pt-PT, since only the language part is
     * compared.
     */
    static boolean isPt()
    {
        String lang = Locale.getDefault().getLanguage();
        return "pt".equalsIgnoreCase(lang);
    }
}
