/*
 * Stand-in for the device and for the engine's launcher screen. Robolectric is the Android host
 * here; this class plays the device's part (Android's launcher, the document pickers, the
 * Settings screens) and the launcher screen's part, which the native engine draws on a device.
 *
 * It launches BootActivity as Android's launcher does, builds the QuavoTraActivity that
 * BootActivity starts, prints what the SDL stand-in logged and the bridge snapshot, then reads
 * commands from standard input, one a line: a public static method of QuavoTraActivity (or the
 * engine's setOrientationBis) with its arguments, called the way the engine's launcher calls it.
 * Where the code opens a system screen, the host answers as a user would: a folder picker gets
 * the tree URI "primary:<path>" for the path typed after the arguments (a path under the storage
 * root), a file picker the file URI of the typed path, a Settings screen the grant it asks for;
 * no path cancels a picker. Once the task that a command started is no longer busy (or waits for a
 * Steam Guard code), the snapshot is printed again. "quit" ends the program.
 *
 *   java ... host.DeviceHost [--storage DIR] [--releases DIR]
 *
 * --storage names the folder standing for the device's shared storage (default "storage");
 * --releases names the folder of APKs that the releases stand-in (ReleasesServer) serves, an empty
 * one by default, so that update checks never leave this machine. Other stand-ins
 * take -D system properties given to java, such as -Dsteam.content.dir=DIR.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import com.quavotra.deusex.BootActivity;
import com.quavotra.deusex.QuavoTraActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.InstallerSession.class)
public class DeviceHost {
    /** The device's package installer: keeps the bytes a session receives and reports success. */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        public static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            written.reset();
            return written;
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The device's external storage documents provider, for the document URIs that the host's
     * pickers hand out: a document's children and its display name, and its bytes.
     */
    public static class StorageDocuments extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(uri);
            File file = documentFile(id);
            if (!uri.getPath().endsWith("/children")) {
                MatrixCursor one = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
                one.addRow(new Object[]{file.getName()});
                return one;
            }
            MatrixCursor children = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE});
            File[] files = file.listFiles();
            for (File child : files == null ? new File[0] : files) {
                children.addRow(new Object[]{id + "/" + child.getName(), child.getName(),
                        child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"});
            }
            return children;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(documentFile(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        private static File documentFile(String id) {
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static ActivityController<QuavoTraActivity> game;
    private static ReleasesServer releasesServer;

    public static void main(String[] args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            System.setProperty("host." + args[i].substring(2), args[i + 1]);
        }
        Result result = new JUnitCore().run(DeviceHost.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        File storage = new File(System.getProperty("host.storage", "storage")).getAbsoluteFile();
        prepareDevice(storage, false);
        String releases = System.getProperty("host.releases");
        serveReleases(releases != null ? new File(releases)
                : Files.createTempDirectory("releases").toFile());

        launch();
        printLaunch();
        print(awaitTask());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line.trim());
            try {
                Object result = call(line);
                if (result != null) System.out.println("-> " + describe(result));
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace(System.out);
            } catch (Exception e) {
                System.out.println("!! " + e);
            }
            print(awaitTask());
        }
        releasesServer.close();
    }

    /** Serves the APKs of folder as the releases list that UpdateChecker reads. */
    public static void serveReleases(File folder) throws IOException {
        if (releasesServer != null) releasesServer.close();
        releasesServer = new ReleasesServer(folder);
        System.setProperty("quavotra.releases.url", releasesServer.releasesUrl());
    }

    /** Shared storage at storage; all-files access granted or not, as on a fresh install. */
    public static void prepareDevice(File storage, boolean storageAccess) {
        storage.mkdirs();
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Robolectric.setupContentProvider(StorageDocuments.class, "com.android.externalstorage.documents");
        setStorageAccess(storageAccess);
    }

    public static void setStorageAccess(boolean granted) {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Starts BootActivity as Android's launcher does, then the activity it hands over to. */
    public static QuavoTraActivity launch() throws InterruptedException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), BootActivity.class);
        Activity boot = Robolectric.buildActivity(BootActivity.class, main).setup().get();
        Intent next;
        long deadline = System.currentTimeMillis() + 30000;
        while ((next = shadowOf(boot).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("BootActivity started nothing");
            idle();
        }
        game = Robolectric.buildActivity(QuavoTraActivity.class, next).setup();
        // A device ties an activity's context to its display; Robolectric's is tied to none.
        Object context = game.get().getBaseContext();
        ReflectionHelpers.setField(context, "mContextType",
                ReflectionHelpers.getStaticField(context.getClass(), "CONTEXT_TYPE_ACTIVITY"));
        return game.get();
    }

    /**
     * Calls the command's method with its arguments, then answers the screens it opened with the
     * word after them. Returns the method's result.
     */
    public static Object call(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        Method method = null;
        for (Method candidate : QuavoTraActivity.class.getMethods()) {
            if (candidate.getName().equals(words.get(0)) && (Modifier.isStatic(candidate.getModifiers())
                    || candidate.getName().equals("setOrientationBis"))) {
                method = candidate;
            }
        }
        if (method == null) throw new IllegalArgumentException("no such command: " + words.get(0));
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String word = i + 1 < words.size() ? words.get(i + 1) : "";
            if (types[i] == int[].class) values[i] = new int[2];
            else if (types[i] == int.class) values[i] = Integer.parseInt(word);
            else if (types[i] == float.class) values[i] = Float.parseFloat(word);
            else if (types[i] == boolean.class) values[i] = Boolean.parseBoolean(word);
            else values[i] = word;
        }
        Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : game.get(), values);
        if (types.length == 1 && types[0] == int[].class) {
            System.out.println("-> dims " + Arrays.toString((int[]) values[0]));
        }
        answerScreens(types.length + 1 < words.size() ? words.get(types.length + 1) : null);
        return result;
    }

    /** Answers what the game activity started, as the user and the system would. */
    public static void answerScreens(String answer) throws InterruptedException {
        idle();
        Activity activity = game.get();
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            String action = started.getAction() == null ? "" : started.getAction();
            if (action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE) || action.equals(Intent.ACTION_OPEN_DOCUMENT)) {
                Uri picked = answer == null ? null : action.equals(Intent.ACTION_OPEN_DOCUMENT)
                        ? Uri.fromFile(new File(answer).getAbsoluteFile())
                        : DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                        "primary:" + answer);
                shadowOf(activity).receiveResult(started, picked == null ? Activity.RESULT_CANCELED
                        : Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
            } else if (action.equals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)) {
                setStorageAccess(true);
                pauseResume();
            } else if (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                pauseResume();
            } else if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(BootActivity.class.getName())) {
                // Back to the launcher: the finishing game activity is left as it is, since its
                // onDestroy ends the process.
                launch();
                printLaunch();
                activity = game.get();
            } else {
                System.out.println("started: " + started);
            }
        }
    }

    /** The user leaves the game activity and comes back to it. */
    public static void pauseResume() {
        game.pause().resume();
    }

    /** Waits, running the main looper, until no task is busy or one waits for a Steam Guard code. */
    public static Map<String, String> awaitTask() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            idle();
            Map<String, String> snapshot = snapshot();
            if (!"1".equals(snapshot.get("busy")) || "1".equals(snapshot.get("guard"))) return snapshot;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("still busy: " + snapshot);
        }
    }

    public static Map<String, String> snapshot() {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : QuavoTraActivity.bridgeGetSnapshot().split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return values;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static void printLaunch() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) System.out.println("SDL: " + item.msg);
        ShadowLog.clear();
    }

    private static void print(Map<String, String> snapshot) {
        snapshot.forEach((key, value) -> System.out.println("  " + key + "=" + value));
    }

    private static String describe(Object result) {
        return result instanceof byte[] ? ((byte[]) result).length + " bytes" : String.valueOf(result);
    }
}
