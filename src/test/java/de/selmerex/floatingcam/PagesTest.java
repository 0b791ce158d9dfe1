package de.selmerex.floatingcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private QuickPrefsActivity activity;

    @Before
    public void open() {
        activity = Robolectric.setupActivity(QuickPrefsActivity.class);
    }

    private Intent click(String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void folderPickerOpensAtCurrentFolderAndSavesChoice() {
        File current = FileUtils.getPictureBasedir(prefs);
        File chosen = new File(current, "chosen");
        chosen.mkdir();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click("storage_folder");

        FilePickerDialog dialog = (FilePickerDialog) ShadowDialog.getLatestDialog();
        TextView path = dialog.findViewById(com.github.angads25.filepicker.R.id.dir_path);
        assertEquals(current.getAbsolutePath(), path.getText().toString());
        ListView list = dialog.findViewById(com.github.angads25.filepicker.R.id.fileList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (((TextView) item.findViewById(com.github.angads25.filepicker.R.id.fname)).getText().equals("chosen")) {
                item.findViewById(com.github.angads25.filepicker.R.id.file_mark).performClick();
            }
        }
        dialog.findViewById(com.github.angads25.filepicker.R.id.select).performClick();

        assertEquals(chosen.getAbsolutePath(), prefs.getString("storage_folder", null));
        assertEquals(chosen.getAbsolutePath(), activity.findPreference("storage_folder").getSummary());
        assertEquals(chosen, FileUtils.getPictureBasedir(prefs));
    }

    @Test
    public void listsPhotosNewestFirstAndOpensTappedOne() throws Exception {
        for (String name : new String[] {"1000.jpg", "3000.jpg", "2000.jpg", "notes.jpg"}) {
            folder.newFile(name);
        }
        prefs.edit().putString("storage_folder", folder.getRoot().getAbsolutePath()).commit();

        Intent intent = click("list_photos_button");
        Activity photos = Robolectric.buildActivity(ShowPhotosActivity.class, intent).setup().get();
        GridView grid = (GridView) content(photos);
        assertEquals(3, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        String label = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(3000));
        assertEquals(label, ((TextView) first.findViewById(R.id.text)).getText().toString());

        grid.performItemClick(first, 0, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Uri.fromFile(new File(folder.getRoot(), "3000.jpg")), view.getData());

        new File(folder.getRoot(), "2000.jpg").delete();
        grid.performItemClick(grid.getAdapter().getView(1, first, grid), 1, 1);
        assertEquals(Uri.fromFile(new File(folder.getRoot(), "2000.jpg")), shadowOf(app).getNextStartedActivity().getData());
    }

    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void rateOpensStorePage() {
        Intent store = click("rate_webcam");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=de.selmerex.floatingcam", store.getDataString());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        Intent intent = click("about_webcam");
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView text = (TextView) content(about);
        assertEquals("Floating Cam 1.0", text.getText().toString());
    }
}
