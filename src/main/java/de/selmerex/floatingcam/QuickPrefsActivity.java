package de.selmerex.floatingcam;

import adrt.ADRTLogCatReader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.github.angads25.filepicker.controller.DialogSelectionListener;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings screen that starts and stops the webcam and upload services, shows the start
 * notification, and fills the camera and resolution lists.
 */
public class QuickPrefsActivity extends PreferenceActivity {

    private static final String LOG = "QuickPrefsActivity";

    public static final int PREFERENCES_CODE = 1002;
    
    public static final String NOTIFICATION = "NOTIFICATION";
    public static final int NOTIFICATION_ID = 1001;
    
    /**
     * "Status" holds STOPPED (0), LAUNCHED (1) or RUNNING (2).
     */
    public static final String STATUS = "Status";
    public static final long STOPPED = 0;
    public static final long RUNNING = 2;

    private Preference storageFolder;
    
	private SharedPreferences sharedPrefs;
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui"); //hook for ADRT
        super.onCreate(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        Bundle extras = getIntent().getExtras();
        
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id and name are overwritten on every creation of this screen.
        sharedPrefs.edit().putString(DEVICEID, deviceId).commit();
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        sharedPrefs.edit().putString(DEVICENAME, deviceName).commit();
        
        if (extras != null && extras.getString("LAUNCH") != null && extras.getString("LAUNCH").equals("YES")) {
        	Class<?> clazz = null;
        	try {
        		// Class.forName on the class's own name yields the same class. The checked
        		// exception is rethrown as an unchecked error.
        		clazz = Class.forName(WebcamService.class.getName());
        	} 
        	catch (ClassNotFoundException e) {
        		throw new NoClassDefFoundError(e.getMessage());
        	}
        	startService(new Intent(this, clazz)); 
        }
        
        // Any exception while wiring the preferences ends up in the toast below. Every preference
        // after the failing one is then left without its listener.
        try {
        	addPreferencesFromResource(R.xml.preferences);

            final CheckBoxPreference uploadPreference = (CheckBoxPreference) findPreference("enable_upload");
            uploadPreference.setOnPreferenceChangeListener(new EnableUploadListener());

            final Preference launchButton = findPreference("launch_button");
            launchButton.setOnPreferenceClickListener(new LaunchClickListener());

            final Preference quitButton = findPreference("quit_button");
            quitButton.setOnPreferenceClickListener(new QuitClickListener());

            // enable_notification defaults to false; true means the start notification is shown.
            boolean notificationEnabled = sharedPrefs.getBoolean("enable_notification", false);
            setStartNotificationVisibility(notificationEnabled);

            final CheckBoxPreference notificationPreference = (CheckBoxPreference) findPreference("enable_notification");
            notificationPreference.setOnPreferenceChangeListener(new NotificationChangeListener());

            storageFolder = findPreference("storage_folder");
			File baseDir = FileUtils.getPictureBasedir(sharedPrefs);
            storageFolder.setSummary(baseDir.getAbsolutePath());
            storageFolder
					.setOnPreferenceClickListener(new StorageFolderClickListener(baseDir));

            final Preference listPhotosButton = findPreference("list_photos_button");
            listPhotosButton.setOnPreferenceClickListener(new ListPhotosClickListener());

            final Preference rateButton = findPreference("rate_webcam");
            rateButton.setOnPreferenceClickListener(new RateClickListener());

            final Preference infoButton = findPreference("about_webcam");
            infoButton.setOnPreferenceClickListener(new AboutClickListener());

            
            final ListPreference listPreference = (ListPreference) findPreference("select_camera");
     
            
            // list all cameras and cache the picture sizes of each one
        	int numberOfCameras = Camera.getNumberOfCameras();
            final CharSequence[] cameraName = new CharSequence[numberOfCameras];
            final CharSequence[] cameraID = new CharSequence[numberOfCameras];
            for (int cam=0;cam<numberOfCameras;cam++) {
            	String str = "Cam " +cam;
            	cameraName[cam] = str;
            	
            	// Entry values are the plain indexes "0", "1", and so on, which are later read
            	// back with Integer.parseInt.
            	str = "" +cam;
            	cameraID[cam] = str;
            	
            	
            	boolean picsizeexists = isPicturesizesInCache(cam);
            	if (!picsizeexists) {
            		initPictureSizes(cam);
            	}
            }
            listPreference.setEntries(cameraName);
            listPreference.setEntryValues(cameraID);

            listPreference.setOnPreferenceChangeListener(new CameraChangeListener());
            
            // If the stored value does not parse, the toast is shown and camera 0 is used.
            int cameraid = 0;
            try {
            	cameraid = Integer.parseInt(sharedPrefs.getString("select_camera", "0"));
            }catch(Exception e) {
            	Toast.makeText(this, "Internal Error: "+e.toString(), Toast.LENGTH_LONG).show();
            }
         
            setupPictureSizes(cameraid);
            
  
         
            

            ////////////////////////////////////////////////////////
            //// BatteryLevel
            ////////////////////////////////////////////////////////
    		Preference battery = findPreference("battery_level");
    		BatteryLevelChangeListener batterylistener = new BatteryLevelChangeListener();
    	    
    		int oldVal = sharedPrefs.getInt("battery_level", 0);
    		// The title must contain "(", or substring throws. Only the text before the first "("
    		// is kept and "(NN%)" is appended. For example, "Battery (20%)" with a stored 15
    		// becomes "Battery (15%)".
    		String tmpstrTitle = battery.getTitle().toString();
    		int pos = tmpstrTitle.indexOf("(");
    		String strTitle = tmpstrTitle.substring(0, pos);
    		battery.setTitle(strTitle + "(" + oldVal + "%)");
    		battery.setOnPreferenceChangeListener(batterylistener);

            ////////////////////////////////////////////////////////
            //// FreeMemory
            ////////////////////////////////////////////////////////
    		Preference freememory = findPreference("free_memory");
       		FreeMemoryChangeListener freelistener = new FreeMemoryChangeListener();
    	    
    		// Both levels are read with getInt, so they must be stored as ints under these keys.
    		oldVal = sharedPrefs.getInt("free_memory", 0);
    		tmpstrTitle = freememory.getTitle().toString();
    		pos = tmpstrTitle.indexOf("(");
    		strTitle = tmpstrTitle.substring(0, pos);
    		freememory.setTitle(strTitle + "(" + oldVal + "%)");
    		freememory.setOnPreferenceChangeListener(freelistener);
            

            final Preference screenOnPreference = findPreference("keep_screen_on");
            screenOnPreference.setOnPreferenceChangeListener(new KeepScreenOnListener());
            
     
          
        }
        catch(Exception e) {
        	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void setStartNotificationVisibility(Boolean visible) {
        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Hiding cancels only NOTIFICATION_ID, while the stop paths below cancel every
        // notification of the app.
        if (!visible.booleanValue()) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        } else {

            Intent intent = null;
            Class clazz = null;
            try {
    			clazz = Class.forName(QuickPrefsActivity.class.getName());
            } 
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        	intent = new Intent(this, clazz);
        	// FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and refreshes its
        	// extras.
        	PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        	// Notification
        	String packageName = getPackageName();
        	RemoteViews remoteView = new RemoteViews(packageName, R.layout.camera_notification_not_running);
        	remoteView.setImageViewResource(R.id.image, R.drawable.notification_max);
        	// Tapping the start button sends a broadcast with action "Start_Camera" rather than
        	// opening a screen.
        	Intent startReceive = new Intent("Start_Camera");
        	PendingIntent startIntent = PendingIntent.getBroadcast(this, 0, startReceive, 0);
        	remoteView.setOnClickPendingIntent(R.id.notification_start_button, startIntent);

        	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.notification_min);
        	builder.setContent(remoteView);
        	// An ongoing notification cannot be swiped away; it goes only through cancel or
        	// cancelAll.
        	builder.setOngoing(true);
            builder.setContentIntent(pIntent);

            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
       }
    }
    
    private void initPictureSizes(int cameraid) {
        Camera cam = Camera.open(cameraid);
        Camera.Parameters params = cam.getParameters();
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        int size = pictureSizes.size();
        // The camera is released right after its parameters are read. The size list was already
        // fetched, so the loop below does not need the device.
        cam.release();
        String[] resolutionEntries = new String[size];

        int i = 0;
        for (Camera.Size pictureSize : pictureSizes) {
            int w = pictureSize.width;
            int h = pictureSize.height;
            String str = w + "x" + h;
            resolutionEntries[i] = str;
            i++;
        }
        // The HashSet drops duplicates and order; fillPictureSizes sorts the entries again before
        // showing them.
        Set<String> set = new HashSet<String>(Arrays.asList(resolutionEntries));
       
        // An empty size list stores an empty set, which isPicturesizesInCache treats as not
        // cached. That camera is then probed again on every check.
        sharedPrefs.edit().putStringSet("resolutionEntries_"+cameraid, set).commit();
    }
    
    private void setupPictureSizes(int cameraid) {
        // calculate resolutions for the detailed picture size:
        boolean picsizesexists = isPicturesizesInCache(cameraid);
        // Both branches end in fillPictureSizes; the other branch only probes the camera first.
        if (picsizesexists) {
        		fillPictureSizes(cameraid);
        }
        else {
            initPictureSizes(cameraid);
        	fillPictureSizes(cameraid);
        }
    }
    
    private boolean isPicturesizesInCache(int cameraid) {
        Set<String> set = sharedPrefs.getStringSet("resolutionEntries_"+cameraid, new HashSet<String>());
        int size = set.size();
        boolean picsizeexists = size > 0;
    	return picsizeexists;
    }
    
    private void fillPictureSizes(int cameraid) {
        Set<String> set = sharedPrefs.getStringSet("resolutionEntries_" + cameraid, new HashSet<String>());
        String[] resolutionEntries = new String[set.size()];
        resolutionEntries = set.toArray(resolutionEntries);
        // Sorts by pixel area, smallest first; each entry must be "WxH" with integer parts.
        Arrays.sort(resolutionEntries, new ResolutionComparator());
        ListPreference resolutionPreference = (ListPreference) findPreference("photo_resolution");
        resolutionPreference.setEntries(resolutionEntries);
        resolutionPreference.setEntryValues(resolutionEntries);
        resolutionPreference.notifyDependencyChange(true);
    }

    private void showPhotos() {
        Intent newIntent = null;
        Class clazz = null;
        try {
			clazz = Class.forName(ShowPhotosActivity.class.getName());
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        newIntent = new Intent(this, clazz);
        super.overridePendingTransition(R.anim.in_from_right, R.anim.fade_out);
        startActivity(newIntent);
    }
    
    private void showWebcamRating() {
        EasyRatingDialog rateDialog = new EasyRatingDialog(this);
        rateDialog.rateNow();
    }
    
    private void showWebcamInfo() {
        Intent newIntent = null;
        Class clazz = null;
        try {
			clazz = Class.forName(AboutActivity.class.getName());
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        newIntent = new Intent(this, clazz);

        startActivity(newIntent);
    }

    /**
     * The upload service starts only when all three NetworkUtils checks pass. Otherwise nothing
     * happens and no message is shown.
     */
    private void startUploadService() {
    	boolean eupload = NetworkUtils.isEnabledUploadService(this);
        if (eupload) {
        	boolean inet = NetworkUtils.isInternetAvailable(this);
        	if (inet) {
        		boolean wifi = NetworkUtils.isCheckedWifiUpload(this);
        		if (wifi) {
                    Intent intent = null;
                    Class clazz = null;
                    try {
                        clazz = Class.forName(UploadService.class.getName());
                    } 
                    catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                	intent = new Intent(this, clazz);
        	    	startService(intent); 
        		}
        	}
        }
    }

    private void stopUploadService() {
        Intent intent = null;
        Class clazz = null;
        try {
            clazz = Class.forName(UploadService.class.getName());
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    	intent = new Intent(this, clazz);
        stopService(intent); 
    }

    /**
     * The restart flag is set on the Singleton before the service is stopped, so it is in place
     * when the stop arrives.
     */
    public void updateCamera() {
        
    	//restart webcam:
    	Singleton.instance().setRestart(true);
    	stopWebcam();
    }

    private void updateCamera(String cam) {
        
    	//restart webcam:
    	Singleton.instance().setRestart(true);
    	stopWebcam();
    }

    
    @Override
	protected void onResume() {
    	super.onResume();
    	// on Resume: App is visible - in both scenarios: for create and resume
    	
        Bundle extras = getIntent().getExtras();

        // This check repeats the one in onCreate, so a fresh launch with LAUNCH=YES calls
        // startService twice. A running service then just receives another start command.
        if (extras != null && extras.getString("LAUNCH") != null && extras.getString("LAUNCH").equals("YES")) {
        	Class<?> clazz = null;
        	try {
        		clazz = Class.forName(WebcamService.class.getName());
        	} 
        	catch (ClassNotFoundException e) {
        		throw new NoClassDefFoundError(e.getMessage());
        	}
        	startService(new Intent(this, clazz));
        }

        try {
        	// With no extras, getExtras() is null and the call throws. The catch below swallows
        	// it, so such launches skip this block. A missing "NOTIFICATION" extra reads as 0 and
        	// does not match NOTIFICATION_ID.
        	if (getIntent().getExtras().getInt(NOTIFICATION) == NOTIFICATION_ID) {
        		
                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                
                // If Webcam-Service still (maybe) running try to set status to STOPPED (not running) and stop the service:
            	sharedPrefs.edit().putLong(STATUS, STOPPED).apply();
               	
                // and stop the service
        		Class<?> clazz = null;
        		try {
        			clazz = Class.forName(WebcamService.class.getName());
        		} 
        		catch (ClassNotFoundException e) {
        			throw new NoClassDefFoundError(e.getMessage());
        		}
        	  	stopService(new Intent(this, clazz));
        	  	
        	  	// and cancel the Notification
                NotificationManager mnm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // cancelAll also removes the start notification, whatever its setting.
                mnm.cancelAll();

                // and finally finish the Preference Activity
                finish();
        	}
        }
        catch(Exception e) {
        	e.getMessage();
        }
        
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	 	// Returns false for every menu item, so no item is handled here.
	 	return false;
	}

    
    private void startWebcam() {
    	// LAUNCHED is written before the service is asked to start.
    	sharedPrefs.edit().putLong(STATUS, LAUNCHED).apply();
    	Intent intent = null;
        Class clazz = null;
        try {
            clazz = Class.forName(WebcamService.class.getName());
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    	intent = new Intent(this, clazz);
    	startService(intent); 
	} 
    
    private void stopWebcam() {
    	// STOPPED is written first. All notifications, including the start notification, are then
    	// cancelled.
    	sharedPrefs.edit().putLong(STATUS, STOPPED).apply();
    	Intent intent = null;
        Class clazz = null;
        try {
            clazz = Class.forName(WebcamService.class.getName());
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        intent = new Intent(this, clazz);
    	stopService(intent);
    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }


    class EnableUploadListener implements Preference.OnPreferenceChangeListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // For a CheckBoxPreference, newValue is a Boolean. Returning true lets it be
            // persisted.
            Boolean checked = (Boolean) newValue;
            if(checked.booleanValue()) { // start the service
                activity.startUploadService();
            }
            else { //stop the service
                activity.stopUploadService();
            }
            return true;
        }
    }

    class LaunchClickListener implements Preference.OnPreferenceClickListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceClick(Preference preference) {
            
        	activity.startWebcam();
        	// And then hide the start notification:
			activity.setStartNotificationVisibility(false);

           	return true;
        }
    }    
    
    class QuitClickListener implements Preference.OnPreferenceClickListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	
            activity.stopWebcam();
            // show the start notification again if it is enabled:
            boolean notificationEnabled = activity.sharedPrefs.getBoolean("enable_notification", false);
            activity.setStartNotificationVisibility(notificationEnabled);
        	return true;
        }
    }    

    class NotificationChangeListener implements Preference.OnPreferenceChangeListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Boolean isChecked = (Boolean) newValue;
            // The listener runs before the new value is saved, so it uses newValue rather than the
            // preferences.
            activity.setStartNotificationVisibility(isChecked);
            return true;
        }
    }

    class StorageFolderClickListener implements Preference.OnPreferenceClickListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        private final File storageFolderPath;

        @Override
        public boolean onPreferenceClick(Preference preference) {
			new FilePickerHelper(activity, storageFolderPath)
					.showFilePicker(new FolderSelectionListener());
            return true;
        }

        StorageFolderClickListener(File storageFolderPath) {
            this.storageFolderPath = storageFolderPath;
        }

        class FolderSelectionListener implements
                DialogSelectionListener {
            final private StorageFolderClickListener listener = StorageFolderClickListener.this;

            @Override
            public void onSelectedFilePaths(String[] files) {
                // Each selected path is saved in turn, so with several selections the last one
                // wins.
                for (int i = 0; i < files.length; i++) {
                    String path = files[i];
                    Toast.makeText(listener.activity, path, Toast.LENGTH_LONG).show();
                    listener.activity.sharedPrefs.edit().putString(
                            "storage_folder", path).commit();
                    listener.activity.storageFolder.setSummary(path);
                }
            }
        }
    }

    class ListPhotosClickListener implements Preference.OnPreferenceClickListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	activity.showPhotos();
            return true;
        }
    }
    
    class RateClickListener implements Preference.OnPreferenceClickListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	activity.showWebcamRating();
            return true;
        }
    }
    
    class AboutClickListener implements Preference.OnPreferenceClickListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceClick(Preference preference) {
        	activity.showWebcamInfo();
            return true;
        }
    }
    
    class CameraChangeListener implements Preference.OnPreferenceChangeListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
        	String newStringValue = newValue.toString();
        	// The webcam restart is requested before the size list is rebuilt for the new camera.
        	// The new value is stored only after this listener returns true.
        	activity.updateCamera(newStringValue);
            int cameraid = 0;
            try {
            	cameraid = Integer.parseInt(newStringValue);
            }catch(Exception e) {
            	Toast.makeText(activity, "Internal Error: "+e.toString(), Toast.LENGTH_LONG).show();
            }
            activity.setupPictureSizes(cameraid);
            return true;
        }
    }
    
    class BatteryLevelChangeListener implements Preference.OnPreferenceChangeListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
			String strTitle = preference.getTitle().toString();
			int pos = strTitle.indexOf("(");
			strTitle = strTitle.substring(0, pos);
			preference.setTitle(strTitle + "(" + newValue + "%)");
            return true;
        }
    }

    class FreeMemoryChangeListener implements Preference.OnPreferenceChangeListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
			String strTitle = preference.getTitle().toString();
			int pos = strTitle.indexOf("(");
			strTitle = strTitle.substring(0, pos);
			preference.setTitle(strTitle + "(" + newValue + "%)");
            return true;
        }
    }

    class KeepScreenOnListener implements Preference.OnPreferenceChangeListener {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Any change to keep_screen_on stops the webcam with the restart flag set.
            activity.updateCamera();
            return true;
        }
    }


    class ResolutionComparator implements Comparator<String> {
        final private QuickPrefsActivity activity = QuickPrefsActivity.this;
        @Override
        public int compare(String o1, String o2) {
            String[] parts1 = o1.split("x");
            int width1 = Integer.parseInt(parts1[0]);
            int height1 = Integer.parseInt(parts1[1]);
            int area1 = width1 * height1;

            String[] parts2 = o2.split("x");
            int width2 = Integer.parseInt(parts2[0]);
            int height2 = Integer.parseInt(parts2[1]);
            int area2 = width2 * height2;

            // For example, "640x480" (area 307200) sorts before "1280x720" (area 921600).
            return Integer.compare(area1, area2);
        }
    }
    
    public static final String SIZE = "Size";
    public static final long LAUNCHED = 1;
    public static final String STARTTIME = "Starttime";
	public static final String DEVICENAME = "DEVICENAME";
	public static final String DEVICEID = "DEVICEID";

}
