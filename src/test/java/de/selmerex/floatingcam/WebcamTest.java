package de.selmerex.floatingcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebcamTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private QuickPrefsActivity activity;

    @Before
    public void open() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        prefs.edit().putBoolean("enable_notification", true).commit();
        activity = Robolectric.setupActivity(QuickPrefsActivity.class);
    }

    private void click(String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
    }

    /** Starts the service that the app asked to start, as Android does. */
    private ServiceController<WebcamService> startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WebcamService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(WebcamService.class, intent).create().startCommand(0, 1);
    }

    private ServiceController<WebcamService> launch() {
        click("launch_button");
        return startedService();
    }

    /** The floating preview among the windows' views, or null. */
    private SurfaceView preview() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof SurfaceView) {
                return (SurfaceView) view;
            }
        }
        return null;
    }

    private int windowFlags() {
        return ((WindowManager.LayoutParams) preview().getLayoutParams()).flags;
    }

    private void stoppedWebcam(ServiceController<WebcamService> service) {
        assertEquals(QuickPrefsActivity.STOPPED, prefs.getLong(QuickPrefsActivity.STATUS, -1));
        assertEquals(WebcamService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(preview());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void launchRunsWebcamWithFloatingPreview() {
        assertNotNull(notifications.getNotification(QuickPrefsActivity.NOTIFICATION_ID));
        click("launch_button");
        assertEquals(QuickPrefsActivity.LAUNCHED, prefs.getLong(QuickPrefsActivity.STATUS, -1));
        assertEquals(0, notifications.size());

        WebcamService service = startedService().get();
        assertEquals(QuickPrefsActivity.RUNNING, prefs.getLong(QuickPrefsActivity.STATUS, -1));
        assertTrue(prefs.getLong(QuickPrefsActivity.STARTTIME, 0) > 0);
        SurfaceView preview = preview();
        // 96 dp at the hdpi density 1.5
        assertEquals(144, preview.getLayoutParams().width);
        assertEquals(WebcamService.PREVIEW_SIZE, PixelHelper.px2Dp(144, app), 0f);
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(service, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(QuickPrefsActivity.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void takesPicturesAtTheIntervalAtTheChosenResolution() {
        prefs.edit().putString("photo_resolution", "800x600").commit();
        WebcamService service = launch().get();
        Camera camera = ReflectionHelpers.getField(service, "camera");
        assertEquals(800, camera.getParameters().getPictureSize().width);

        long before = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebcamService.INTERVAL));
        String[] pictures = FileUtils.loadFileList(FileUtils.getPictureBasedir(prefs));
        assertEquals(1, pictures.length);
        assertTrue(Long.parseLong(pictures[0].replace(".jpg", "")) >= before);
    }

    @Test
    public void quitStopsWebcamAndBringsBackStartNotification() {
        ServiceController<WebcamService> service = launch();
        click("quit_button");
        stoppedWebcam(service);
        Notification start = notifications.getNotification(QuickPrefsActivity.NOTIFICATION_ID);
        assertEquals(R.layout.camera_notification_not_running, start.contentView.getLayoutId());
    }

    @Test
    public void startNotificationTogglesAndItsButtonStartsWebcam() throws Exception {
        click("enable_notification");
        assertEquals(0, notifications.size());
        click("enable_notification");
        assertEquals(1, notifications.size());

        PendingIntent.getBroadcast(app, 0, new Intent("Start_Camera"), PendingIntent.FLAG_NO_CREATE).send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("YES", screen.getStringExtra("LAUNCH"));
        Robolectric.buildActivity(QuickPrefsActivity.class, screen).setup();
        startedService();
        assertEquals(QuickPrefsActivity.RUNNING, prefs.getLong(QuickPrefsActivity.STATUS, -1));
    }

    @Test
    public void runningNotificationStopsWebcam() {
        ServiceController<WebcamService> service = launch();
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        Intent tap = shadowOf(running.contentIntent).getSavedIntent();

        QuickPrefsActivity screen = Robolectric.buildActivity(QuickPrefsActivity.class, tap).setup().get();
        stoppedWebcam(service);
        assertEquals(0, notifications.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraChangeRestartsWebcamOnceWithNewCamera() {
        ServiceController<WebcamService> service = launch();
        ListPreference cameras = (ListPreference) activity.findPreference("select_camera");
        // as the list's dialog does when camera 1 is picked
        prefs.edit().putStringSet("resolutionEntries_1", java.util.Collections.singleton("1920x1080")).commit();
        assertTrue(cameras.getOnPreferenceChangeListener().onPreferenceChange(cameras, "1"));
        cameras.setValue("1");
        ListPreference resolutions = (ListPreference) activity.findPreference("photo_resolution");
        assertEquals("1920x1080", resolutions.getEntries()[0]);
        stoppedWebcam(service);
        ServiceController<WebcamService> restarted = startedService();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        restarted.destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepScreenOnRestartsRunningWebcamOnly() {
        click("keep_screen_on");
        ServiceController<WebcamService> service = launch();
        service.destroy();
        assertNull(shadowOf(app).getNextStartedService());

        service = launch();
        click("keep_screen_on");
        click("keep_screen_on");
        stoppedWebcam(service);
        startedService();
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    private void setPercent(String key, int percent) {
        Preference preference = activity.findPreference(key);
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, percent));
        prefs.edit().putInt(key, percent).commit();
        assertTrue(preference.getTitle().toString().endsWith("(" + percent + "%)"));
    }

    @Test
    public void lowBatteryOrFreeSpaceStopsWebcam() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        setPercent("battery_level", 15);
        ServiceController<WebcamService> service = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebcamService.INTERVAL));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        setPercent("battery_level", 16);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebcamService.INTERVAL));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(QuickPrefsActivity.STOPPED, prefs.getLong(QuickPrefsActivity.STATUS, -1));

        setPercent("battery_level", 0);
        setPercent("free_memory", 100);
        service = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebcamService.INTERVAL));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, FileUtils.loadFileList(FileUtils.getPictureBasedir(prefs)).length);
    }
}
