package de.selmerex.floatingcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the picture files of the configured folder, each labelled with the date parsed from its
 * name.
 */
public class PhotoListAdapter extends BaseAdapter {
	
	private Context context;
    private final LayoutInflater mInflater;
    private final List<Item> mItems = new ArrayList<Item>();
    private SimpleDateFormat sdf;
	private SharedPreferences sharedPrefs;
	private File baseDir;

    public PhotoListAdapter(Context context) {
    	this.context = context;
    	mInflater = LayoutInflater.from(context);
    	sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    	sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// The folder is read only once, here. A later change of the storage folder shows up only
    	// in a newly created adapter.
    	baseDir = FileUtils.getPictureBasedir(sharedPrefs);
    	refreshList();
    }
    
    public void refreshList() {
    	mItems.clear();
        String[] names = FileUtils.loadFileList(baseDir);
        // Walks the names from last to first, so the list shows them in reverse of the order
        // loadFileList returns. Each item keeps its original array index as its id.
        for(int i = names.length - 1; i >= 0 ; i--) {
        	// A name with no dot, or whose part before the first dot is not a number, throws here.
        	// It is skipped silently, so it never appears in the list.
        	try {
	        	String filename = names[i];
	        	
	        	// the file name (without extension) is the timestamp in milliseconds
	        	long filedate = Long.parseLong(filename.substring(0, filename.indexOf(".")));
	        	String fileDateStr = sdf.format(new Date(filedate));
	        	mItems.add(new Item(i, fileDateStr, filename));
        	}
        	catch(Exception e) {
        		
        	}
        }
    }

    public int getCount() {
        return mItems.size();
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return mItems.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.photo_item, parent, false);
            // Caches the child views of the item
            view.setTag(R.id.picture, view.findViewById(R.id.picture));
            view.setTag(R.id.text, view.findViewById(R.id.text));
            view.setTag(R.id.background, view.findViewById(R.id.background));
        } else {
            view = convertView;
        }

        SquareImageView picture = (SquareImageView)view.getTag(R.id.picture);
        TextView text = (TextView)view.getTag(R.id.text);
        SquareImageView background = (SquareImageView)view.getTag(R.id.background);

        Item item = getItem(position);
        
        // names[i] still carries its extension; only the timestamp parse drops it.
        String fullFilename = baseDir.getAbsolutePath() + "/" + item.filename;
        File imgFile = new File(fullFilename);
	    // When the file is missing, the view still takes its path, but shows no picture.
	    if(imgFile.exists()){
	    	view.setTag(imgFile.getAbsolutePath());
	    	picture.setImageFile(imgFile);
	    	picture.setTag(background);
	    	// The picture starts scaled to zero and fully transparent over an opaque background.
	    	// The background view is stored as the picture's tag, so code holding only the picture
	    	// can reach it.
	    	picture.setScaleX(0);
	    	picture.setScaleY(0);
	    	picture.setAlpha(0f);
	    	background.setAlpha(1f);
	    } else {
	    	view.setTag(imgFile.getAbsolutePath());
	    	picture.setImageDrawable(null);
	    	background.setAlpha(1f);
	    }
        
        text.setText(item.name);

        return view;
    }

    private static class Item {
        public final long id;
        public final String name;
        public final String filename;

        Item(long id, String name, String filename) {
            this.id = id;
            this.name = name;
            this.filename = filename;
        }

    }

}
