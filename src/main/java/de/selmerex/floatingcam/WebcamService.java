package de.selmerex.floatingcam;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The webcam: a floating camera preview that takes a picture at a fixed interval and writes it
 * into the picture folder, named by the time in milliseconds.
 */
public class WebcamService extends Service
        implements SurfaceHolder.Callback, Camera.PictureCallback, Runnable {

    private static final String LOG = "WebcamService";

    /** Time between two pictures, in milliseconds. */
    public static final long INTERVAL = 10000;

    /** Width and height of the floating preview, in dp. */
    public static final float PREVIEW_SIZE = 96;

    private final Handler handler = new Handler();
    private SharedPreferences sharedPrefs;
    private Camera camera;
    private SurfaceView preview;

    @Override
    public void onCreate() {
        super.onCreate();
        // a restart asked for while no webcam was running must not restart a later one
        Singleton.instance().setRestart(false);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (camera == null) {
            startWebcam();
        }
        return START_STICKY;
    }

    private void startWebcam() {
        camera = Camera.open(Integer.parseInt(sharedPrefs.getString("select_camera", "0")));
        String resolution = sharedPrefs.getString("photo_resolution", null);
        if (resolution != null) {
            String[] size = resolution.split("x");
            Camera.Parameters params = camera.getParameters();
            params.setPictureSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            camera.setParameters(params);
        }

        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        int size = Math.round(PixelHelper.dp2Px(PREVIEW_SIZE, this));
        int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (sharedPrefs.getBoolean("keep_screen_on", false)) {
            windowFlags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_PHONE, windowFlags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        getWindowManager().addView(preview, params);

        sharedPrefs.edit().putLong(QuickPrefsActivity.STATUS, QuickPrefsActivity.RUNNING)
                .putLong(QuickPrefsActivity.STARTTIME, System.currentTimeMillis()).apply();

        // tapping the running notification stops the webcam through QuickPrefsActivity
        Intent stop = new Intent(this, QuickPrefsActivity.class);
        stop.putExtra(QuickPrefsActivity.NOTIFICATION, QuickPrefsActivity.NOTIFICATION_ID);
        PendingIntent stopIntent = PendingIntent.getActivity(this, QuickPrefsActivity.NOTIFICATION_ID, stop, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.notification_min);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.running));
        builder.setOngoing(true);
        builder.setContentIntent(stopIntent);
        startForeground(QuickPrefsActivity.NOTIFICATION_ID, builder.build());

        handler.postDelayed(this, INTERVAL);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(LOG, "no preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** Takes the next picture, or stops the webcam when the battery or the free space is low. */
    @Override
    public void run() {
        if (isBelowLimits()) {
            sharedPrefs.edit().putLong(QuickPrefsActivity.STATUS, QuickPrefsActivity.STOPPED).apply();
            // QuickPrefsActivity cancels the notifications when it stops the webcam, and may show
            // the start notification under the same id; a stop of its own removes its own.
            stopForeground(true);
            stopSelf();
            return;
        }
        camera.takePicture(null, null, this);
    }

    private boolean isBelowLimits() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level < sharedPrefs.getInt("battery_level", 0)) {
                return true;
            }
        }
        File dir = FileUtils.getPictureBasedir(sharedPrefs);
        long free = dir.getTotalSpace() == 0 ? 0 : dir.getUsableSpace() * 100 / dir.getTotalSpace();
        return free < sharedPrefs.getInt("free_memory", 0);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        File file = new File(FileUtils.getPictureBasedir(sharedPrefs), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(LOG, "cannot write " + file, e);
        }
        cam.startPreview();
        handler.postDelayed(this, INTERVAL);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(this);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            getWindowManager().removeView(preview);
        }
        // the notification under NOTIFICATION_ID may be the start notification by now: keep it
        stopForeground(STOP_FOREGROUND_DETACH);
        super.onDestroy();
        if (Singleton.instance().isRestart()) {
            Singleton.instance().setRestart(false);
            startService(new Intent(this, WebcamService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
