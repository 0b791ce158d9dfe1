package de.selmerex.floatingcam;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each new picture to the upload server, at once and then at a fixed interval.
 */
public class UploadService extends Service implements Runnable {

    private static final String LOG = "UploadService";

    /** Time between two upload rounds, in milliseconds. */
    public static final long INTERVAL = 60000;

    /** The time of the last picture uploaded. */
    public static final String LAST_UPLOAD = "last_upload";

    private final Handler handler = new Handler();
    // one worker, so that no two rounds send the same picture
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences sharedPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(this);
        handler.post(this);
        return START_STICKY;
    }

    @Override
    public void run() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                uploadNewPictures();
            }
        });
        handler.postDelayed(this, INTERVAL);
    }

    /** Uploads the pictures newer than the last one uploaded, oldest first; stops at a failure. */
    private void uploadNewPictures() {
        File dir = FileUtils.getPictureBasedir(sharedPrefs);
        for (String name : FileUtils.loadFileList(dir)) {
            long time;
            try {
                time = Long.parseLong(name.substring(0, name.indexOf('.')));
            } catch (NumberFormatException e) {
                continue;
            }
            if (time <= sharedPrefs.getLong(LAST_UPLOAD, 0)) {
                continue;
            }
            try {
                upload(new File(dir, name));
            } catch (IOException e) {
                Log.w(LOG, "upload of " + name + " failed", e);
                return;
            }
            sharedPrefs.edit().putLong(LAST_UPLOAD, time).commit();
        }
    }

    private void upload(File file) throws IOException {
        String query = "?device=" + URLEncoder.encode(sharedPrefs.getString(QuickPrefsActivity.DEVICEID, ""), "UTF-8")
                + "&name=" + URLEncoder.encode(sharedPrefs.getString(QuickPrefsActivity.DEVICENAME, ""), "UTF-8")
                + "&file=" + URLEncoder.encode(file.getName(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(sharedPrefs.getString("upload_url", "") + query).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            OutputStream out = connection.getOutputStream();
            try {
                Files.copy(file.toPath(), out);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("server answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(this);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
