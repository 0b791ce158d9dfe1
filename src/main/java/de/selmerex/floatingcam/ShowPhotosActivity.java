package de.selmerex.floatingcam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;

/**
 * A grid of the folder's pictures; a tap opens the picture in the image viewer.
 */
public class ShowPhotosActivity extends Activity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new PhotoListAdapter(this));
        grid.setOnItemClickListener(this);
        setContentView(grid);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // PhotoListAdapter tags each item view with its file's path.
        Uri picture = Uri.fromFile(new File((String) view.getTag()));
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(picture, "image/*"));
    }
}
