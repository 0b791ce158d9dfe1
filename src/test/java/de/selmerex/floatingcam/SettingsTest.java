package de.selmerex.floatingcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void opensSettingsWithCamerasAndSortedResolutions() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("select_camera", "1").putInt("battery_level", 15)
                .putStringSet("resolutionEntries_1", new HashSet<>(Arrays.asList("1920x1080", "320x240", "640x480")))
                .commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");

        QuickPrefsActivity activity = Robolectric.setupActivity(QuickPrefsActivity.class);

        assertNull(ShadowToast.getLatestToast());
        assertEquals("a1b2", prefs.getString(QuickPrefsActivity.DEVICEID, null));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, prefs.getString(QuickPrefsActivity.DEVICENAME, null));
        ListPreference cameras = (ListPreference) activity.findPreference("select_camera");
        assertArrayEquals(new CharSequence[] {"Cam 0", "Cam 1"}, cameras.getEntries());
        ListPreference resolutions = (ListPreference) activity.findPreference("photo_resolution");
        assertArrayEquals(new CharSequence[] {"320x240", "640x480", "1920x1080"}, resolutions.getEntryValues());
        assertEquals(3, prefs.getStringSet("resolutionEntries_0", null).size());
        assertEquals("Stop at battery level (15%)", activity.findPreference("battery_level").getTitle());
    }
}
