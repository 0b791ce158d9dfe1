package de.selmerex.floatingcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private QuickPrefsActivity activity;

    @Before
    public void open() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        activity = Robolectric.setupActivity(QuickPrefsActivity.class);
    }

    private void setNetwork(int type, boolean connected) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Ticks enable_upload and gives the service started, or null. */
    private Intent tickUpload() {
        activity.findPreference("enable_upload").performClick(activity.getPreferenceScreen());
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void uploadStartsOnlyWithServerAndWifi() {
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertNull(tickUpload());
        tickUpload();
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        prefs.edit().putString("upload_url", "http://127.0.0.1:9/").commit();
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertNull(tickUpload());
        tickUpload();
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertNull(tickUpload());
        tickUpload();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(UploadService.class.getName(), tickUpload().getComponent().getClassName());
    }

    private static void awaitSize(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 200 && list.size() < size; i++) {
            Thread.sleep(50);
        }
        assertEquals(size, list.size());
    }

    @Test
    public void uploadsEachNewPictureOnceAndRetriesAfterFailure() throws Exception {
        final List<String> requests = new CopyOnWriteArrayList<>();
        final List<String> stored = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestURI().getRawQuery());
            // the first upload fails
            boolean ok = requests.size() > 1;
            if (ok) {
                stored.add(exchange.getRequestURI().getRawQuery() + " " + new String(body, "UTF-8"));
            }
            exchange.sendResponseHeaders(ok ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        try {
            for (String name : new String[] {"1000.jpg", "2000.jpg", "notes.jpg"}) {
                Files.write(folder.newFile(name).toPath(), name.getBytes("UTF-8"));
            }
            prefs.edit().putString("storage_folder", folder.getRoot().getAbsolutePath())
                    .putString("upload_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/up").commit();
            setNetwork(ConnectivityManager.TYPE_WIFI, true);
            ServiceController<UploadService> service =
                    Robolectric.buildService(UploadService.class, tickUpload()).create().startCommand(0, 1);

            shadowOf(Looper.getMainLooper()).idle();
            awaitSize(requests, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UploadService.INTERVAL));
            awaitSize(stored, 2);
            Files.write(new File(folder.getRoot(), "3000.jpg").toPath(), "3000.jpg".getBytes("UTF-8"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UploadService.INTERVAL));
            awaitSize(stored, 3);
            service.destroy();

            String device = "device=a1b2&name=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
            assertEquals(Arrays.asList(device + "&file=1000.jpg 1000.jpg", device + "&file=2000.jpg 2000.jpg",
                    device + "&file=3000.jpg 3000.jpg"), stored);
        } finally {
            server.stop(0);
        }
    }
}
