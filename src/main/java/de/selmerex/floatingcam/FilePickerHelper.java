package de.selmerex.floatingcam;

import android.app.Activity;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

/**
 * Shows a picker for one folder that opens at the given folder.
 */
public class FilePickerHelper {

    private final Activity activity;
    private final File folder;

    public FilePickerHelper(Activity activity, File folder) {
        this.activity = activity;
        this.folder = folder;
    }

    public void showFilePicker(DialogSelectionListener listener) {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.DIR_SELECT;
        // any folder may be chosen, on internal storage or a card
        properties.root = new File("/");
        properties.error_dir = properties.root;
        properties.offset = folder;
        FilePickerDialog dialog = new FilePickerDialog(activity, properties);
        dialog.setDialogSelectionListener(listener);
        dialog.show();
    }
}
