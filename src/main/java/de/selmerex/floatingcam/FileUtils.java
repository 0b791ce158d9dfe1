package de.selmerex.floatingcam;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Finds the picture folder and its pictures.
 */
public class FileUtils {

    /**
     * The folder of the "storage_folder" setting, else "Webcam" in the public Pictures folder;
     * created when missing.
     */
    public static File getPictureBasedir(SharedPreferences prefs) {
        String folder = prefs.getString("storage_folder", null);
        File dir = folder != null ? new File(folder) : new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Webcam");
        dir.mkdirs();
        return dir;
    }

    /**
     * The names of the .jpg files of the folder sorted by name, so oldest first; empty for a
     * missing folder.
     */
    public static String[] loadFileList(File dir) {
        String[] names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg");
            }
        });
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }
}
