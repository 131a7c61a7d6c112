/*
 * Hosts the app's single screen: the navigation drawer, a toolbar search box and a content area
 * where one fragment at a time is swapped in. It answers the fragments' callbacks by choosing the
 * next fragment or by starting playback. Navigation runs through showFragment, which tags each
 * fragment with its simple class name, puts only non-menu screens on the back stack, and pops back
 * to an existing entry of the same name rather than adding another. On each resume it fills
 * missing song lengths and, once storage permission is granted, imports songs on a one-thread
 * executor, getting each BPM from tags or the native analyzer and pruning stored songs that can no
 * longer be found. It also registers for cloud messages, and at start it restores the last played
 * playlist through PlaylistDataProvider.
 */
package se.welriro.swedebeat;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import se.welriro.swedebeat.crossfade.CrossfadeFragment;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.fragments.BackupFragment;
import se.welriro.swedebeat.fragments.BaseFragment;
import se.welriro.swedebeat.fragments.LibraryFragment;
import se.welriro.swedebeat.fragments.NavigationDrawerFragment;
import se.welriro.swedebeat.fragments.NewsFragment;
import se.welriro.swedebeat.fragments.NewsItemFragment;
import se.welriro.swedebeat.fragments.PlaybackFragment;
import se.welriro.swedebeat.fragments.PlaybackFragmentCopy;
import se.welriro.swedebeat.fragments.PlaylistsFragment;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.fragments.SwedebeatLoginFragment;
import se.welriro.swedebeat.fragments.TutorialFragment;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.playlist.PlaylistDataProvider;
import se.welriro.swedebeat.playlist.PlaylistFragment;
import se.welriro.swedebeat.superpowered.SongInfo;
import se.welriro.swedebeat.superpowered.SuperPoweredAnalyzer;
import se.welriro.swedebeat.trim.TrimFragment;
import se.welriro.swedebeat.util.FileUtils;
import se.welriro.swedebeat.util.Mp3TagUtils;
import se.welriro.swedebeat.util.PublisPlayList;
import se.welriro.swedebeat.util.Utils;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity
                        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
                                    PlaylistsFragment.PlaylistsCallback,
                                    SwedebeatLoginFragment.LoginDetailsCallback,
                                    TutorialFragment.TutorialCallBack,
                                    LibraryFragment.LibraryCallback,
                                    NewsFragment.NewsItemCallback,
                                    PlaylistFragment.PlaylistCallback,
                                    SwedebeatFragment.SwedebeatCallback,
                                    PlaylistDataProvider.OnPlaylistChangedListener {
                                       
	private static final String TAG = MainActivity.class.getName();
	/**
	 * Request code given to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Request code for the storage permission prompt; onRequestPermissionsResult checks it before
	 * reading the two grant results.
	 */
	private static final int PERMISSIONS_EXTERNAL_STORAGE = 101;
	/**
	 * Set on the first permission request, so isStoragePermissionGranted prompts at most once for
	 * the life of this activity object.
	 */
	private boolean storagePermissionRequested;
	/**
	 * Set by enableBackNavigation; while true, the toolbar home button acts as back instead of
	 * opening the drawer.
	 */
	private boolean backNavigationEnabled;
	/**
	 * Limit on the 500 ms waits in searchForMusic while a download's BPM is being calculated. The
	 * count is shared by all rows of one query, so 100 allows about 50 seconds per media URI
	 * before that scan is abandoned.
	 */
	private static final int BPM_CALC_ATTEMPTS = 100;
	/**
	 * Keys in the "se.welriro.swedebeat" preferences; onCreate reads the playlist name and
	 * onPlaylistChanged reads the song index.
	 */
	public static final String LAST_PLAYED_PLAYLIST = "last_played_playlist";
	public static final String LAST_PLAYED_SONG_INDEX = "last_played_song_index";
	public static final String LAST_PLAYED_SONG_TIME = "last_played_song_time";
	/**
	 * Set to the newest activity in onCreate and never cleared, so getInstance returns the
	 * MainActivity created last.
	 */
	private static MainActivity instance;
	/**
	 * Search targets stored by the enableSearchBox overloads; the text watcher picks one by the
	 * type of the fragment on screen.
	 */
	private SwedebeatFragment swedebeatFragment;
	private LibraryFragment libraryFragment;
	private PlaylistsFragment playlistsFragment;
	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	public NavigationDrawerFragment mNavigationDrawerFragment;
    private SharedPreferences prefs;
    private PlaylistDataProvider dataProvider;
    EditText searchBox;
    TextView searchDone;
    /**
     * The last import task. importDeviceSongs starts a new one only when this is null or is
     * neither pending nor running, so repeated resumes never queue overlapping imports.
     */
    private AsyncTask<Void, Void, Void> task;
    LinearLayout searchLayout;
    private List<Song> list;
	/**
	 * Set through setCalculatingBPMOfDownload while a downloaded song's BPM is calculated;
	 * searchForMusic polls it and pauses its scan until it clears.
	 */
	private static AtomicBoolean calculatingBPMOfDownload = new AtomicBoolean(false);
    public static synchronized boolean isCalculatingBPMOfDownload() {
    	return calculatingBPMOfDownload.get();
    }
    public static synchronized void setCalculatingBPMOfDownload(boolean calculating) {
    	calculatingBPMOfDownload.set(calculating);
    }
    public static MainActivity getInstance() {
    	return instance;
    }
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * A single worker thread, so the song-length update and the import started in onResume run one
     * after the other and never at the same time.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * The device id last stored through Utils; onCreate replaces it with the current ANDROID_ID.
	 */
	public String android_id = "";

    /**
     * The target chosen by onNavigationDrawerItemSelected. Cases that find their screen already on
     * top leave it holding the previous choice.
     */
    private Fragment fragment=null;

    /**
     * Time of the last failed reachability check in checkInternetServices; Long.MAX_VALUE means no
     * failure has happened yet.
     */
    private long lastConnectionFailureTime = Long.MAX_VALUE; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		searchBox = findViewById(R.id.etSearchSong);
		searchDone = findViewById(R.id.searchDone);
		searchLayout = findViewById(R.id.searchLayout);
		// The search row stays hidden until one of the enableSearchBox overloads shows it.
		searchLayout.setVisibility(View.GONE);
		searchBox.setVisibility(View.GONE);
		searchDone.setVisibility(View.GONE);

		android_id = Utils.getDeviceId(this);
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// A null stored id only stores the current ANDROID_ID. A stored id that differs from it
		// logs the user out before the new id is saved.
		if(android_id == null) {
			android_id = deviceId;
			Utils.saveDeviceId(this, deviceId);
		}

		else if(!android_id.equals(deviceId)) {
			Utils.logOut(MainActivity.instance, true);
			android_id = deviceId;
			Utils.saveDeviceId(this, deviceId);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.showOverflowMenu();
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setMoveYaLogoVisible();
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				fragmentManager.findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		
		// With true, a missing or outdated Play Services shows a dialog once at start; onResume
		// checks again without a dialog.
		checkPlayServices(true);
        DrawerLayout container = findViewById(R.id.drawer_layout);
        container.setFocusable(true);
        container.setFocusableInTouchMode(true);
		searchDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every assignment in this class sets the label to "Clear", so the search branch
				// runs only while the label still shows its initial text. Emptying the box in the
				// Clear branch also fires the text watcher, which resets the search.
				if(searchDone.getText().equals("Clear")){
					searchBox.setText("");
					searchBox.requestFocus();
					Utils.showSoftKeyboard(MainActivity.this, searchBox);
				}
				else {
					// Requires at least two characters, the same threshold the text watcher uses:
					// "a" shows a toast, while "ab" searches. This branch always searches the
					// library fragment, whatever fragment is on screen.
					if (searchBox.getText().toString().length() >= 2) {
						libraryFragment.callSearch(searchBox.getText().toString(), false);
						searchDone.setText("Clear");
					} else {
						Toast.makeText(MainActivity.this, "Enter 2 characters atleast", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
					// The Clear button shows for any non-blank text and hides when the text trims
					// to empty.
					if(s.toString().trim().length()>= 1)
					clearTextVisible();
					else{
						searchDone.setText("Clear");
						searchDone.setVisibility(View.GONE);
					}

				// Dispatches on the fragment in the content area, using the reference stored by
				// the matching enableSearchBox call. Lengths are measured before trimming: "ab"
				// searches "ab", a single character does nothing, empty text resets with ("",
				// true), and two spaces search for "" with false.
				Fragment current = currentFragment();
				if(current instanceof LibraryFragment) {
					if(s.toString().length() >= 2)
					libraryFragment.callSearch(s.toString().trim(), false);
					else if (s.toString().length() < 1)
						libraryFragment.callSearch("", true);
				}else if(current instanceof PlaylistsFragment) {
					if(s.toString().length() >= 2)
					playlistsFragment.callSearch(s.toString().trim(), false);
					else if (s.toString().length() < 1)
						playlistsFragment.callSearch("", true);
				}else if(current instanceof SwedebeatFragment) {
					if(s.toString().length() >= 2)
					swedebeatFragment.callSearch(s.toString().trim(), false);
					else if (s.toString().length() < 1)
						swedebeatFragment.callSearch("", true);
				}
			}
		});

		// The provider gets this activity as its OnPlaylistChangedListener, and onPlaylistChanged
		// then reads the loaded playlist from it. A stored name with no matching playlist is
		// removed, so later starts skip the lookup.
		prefs = getSharedPreferences("se.welriro.swedebeat",MODE_PRIVATE);
		if(prefs.contains(MainActivity.LAST_PLAYED_PLAYLIST)){
			String lastPlaylist = prefs.getString(MainActivity.LAST_PLAYED_PLAYLIST, "");
			PlaylistsDatabase database = PlaylistsDatabase.getInstance();
			if(database.playlistExists(lastPlaylist)){
				dataProvider = new PlaylistDataProvider(lastPlaylist, PlaylistsDatabase.getInstance(), this);
				dataProvider.loadPlaylistFromDb();
			}else{
				prefs.edit().remove(MainActivity.LAST_PLAYED_PLAYLIST).apply();
			}
		}
	}

	/**
	 * Copies the "swedebeat" database file into a swedebeatDataBackUp folder on external storage.
	 * The copy happens only when storage is writable and only in the call that creates that
	 * folder. Any exception is printed and the method returns normally.
	 */
	private void backUpDatabase() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				File currentDB = getApplication().getDatabasePath("swedebeat");
				File backupDB = new File(sd, "swedebeatDataBackUp");
				File file = new File(backupDB, currentDB.getName());
				if (!backupDB.exists()) {
					backupDB.mkdirs();
					if (!file.exists()) {
						copyFile(currentDB, file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reverse of backUpDatabase: overwrites the live database file with the backup when the
	 * backup file exists and external storage is writable.
	 */
	private void restoreDatabaseBackup() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				File currentDB = getApplication().getDatabasePath("swedebeat");
				File dir = new File(sd, "swedebeatDataBackUp");
				File file = new File(dir, currentDB.getName());
				if (file.exists()) {
					copyFile(file, currentDB);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1 at the end of the stream; FileOutputStream
	 * creates dst or truncates it first.
	 */
	void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	private void clearTextVisible() {
		searchDone.setText("Clear");
		searchDone.setVisibility(View.VISIBLE);
	}

	private void hideKeyboard() {
		searchDone.setText("Clear");
		searchDone.setVisibility(View.GONE);
		searchBox.requestFocus();
		InputMethodManager inputMethodManager = ( InputMethodManager )getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
        		InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A "view" extra of "news" opens the news list; any other value, or no extra, leaves the
		// screen as it is.
		if(intent.hasExtra("view")) {
			if(intent.getStringExtra("view").length() > 0) {
				if(intent.getStringExtra("view").equals("news")) {
					showFragment(NewsFragment.newInstance());
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Queued on the shared executor ahead of the import below, so it finishes before the
		// import starts. Each song from getAllSongs with a length below 1 gets its length read
		// from the file's metadata.
		new AsyncTask<Void, Boolean, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Log.d(TAG, "Updating song lengths");
				PlaylistsDatabase db = PlaylistsDatabase.getInstance();
				for(Song song : db.getAllSongs()) {
					if(song.length < 1) {
						Log.e("OnResume : ", song.path);
						song.length = Utils.getSongLengthFromMetaData(song.path);
					}
				}
				Log.d(TAG, "Done updating song lengths");
				return null;
			}
		}.executeOnExecutor(executor);

		// The import is attempted on every resume once permission is granted; importDeviceSongs
		// skips the call while an earlier import is pending or running.
		if(isStoragePermissionGranted()) {
			importDeviceSongs();
		}

		// This check shows no dialog; without Play Services, registration is skipped. A device
		// with no stored registration id registers, and one with an id registers again only when
		// Utils reports that the server does not know it yet.
		if (checkPlayServices()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            Context context = getApplicationContext();
            String regid = Utils.getRegistrationId(context);

            if (regid.isEmpty()) {
            	if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                Utils.registerInBackground(gcm, context);
            } else {
                if(!Utils.registeredGCMWithServer(context)) {
                    Utils.registerInBackground(gcm, context);
                }
            }
            Log.d(TAG, "Regid: "+regid);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The home item acts as back only while enableBackNavigation(true) is in effect; otherwise
    	// it goes to the superclass.
    	Timber.d("onOptionsItemSelected backNavigationEnabled %s", backNavigationEnabled);
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home && backNavigationEnabled) {
        	onBackPressed();
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }

	
	/**
	 * Runs three stages on the executor. First it scans the external, internal and "phoneStorage"
	 * MediaStore volumes. Next it scans the files under external storage and the system root for
	 * songs not yet stored by path. Last it prunes stored songs that can no longer be found.
	 */
	private void importDeviceSongs() {
		try {
		if(task == null || 
				(task.getStatus()!=AsyncTask.Status.RUNNING && 
				task.getStatus()!=AsyncTask.Status.PENDING)) {
			task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					Log.d(TAG, "Import media");
					
					PlaylistsDatabase db = PlaylistsDatabase.getInstance();
					Log.d(TAG, "Get external content");
					searchForMusic(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, db);
					Log.d(TAG, "Get internal content");
					searchForMusic(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, db);
					Log.d(TAG, "Get HTC content");
					Uri uri = MediaStore.Audio.Media.getContentUri("phoneStorage");
				searchForMusic(uri, db);

				// Songs found in the file scan get their BPM only from the native analyzer, never
				// from tags, and are added only when analysis returns a result. Paths containing
				// WhatsApp, the app's package name or ringtones are skipped, as in searchForMusic.
				SuperPoweredAnalyzer libNativeAnalyzer = new SuperPoweredAnalyzer(getString(R.string.sp_license_key));
				ArrayList<Song> fileSongs = SongsManager.getPlayList(Environment.getExternalStorageDirectory().getPath());
				fileSongs.addAll(SongsManager.getPlayList(Environment.getRootDirectory().getPath()));
				for(Song s : fileSongs) {
					try {
						if(!db.songExistsByPath(s.path)) {
							if(!s.path.contains("WhatsApp") && !s.path.contains("se.welriro.swedebeat") && !s.path.contains("ringtones")){
								Log.d(TAG, "libNativeAnalyzer--"+s.path);
								s.length =  Utils.getSongLengthFromMetaData(s.path);
								// The path is marked before analysis and unmarked after it, so if
								// analyze throws, the mark stays and the path is not analyzed
								// again on later imports.
								if(!Utils.checkNAErrorPath(getApplicationContext(), s.path)){
									Utils.addNAErrorPath(getApplicationContext(), s.path);
									SongInfo si = libNativeAnalyzer.analyze(s.path);
									if(si != null) {
										s.bpm = Math.round(si.getBpm());
										db.addSong(s);
									}
									Utils.removeNAErrorPath(getApplicationContext(), s.path);
								}
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

					// Pruning pass; songs of type "swedebeat" are always kept.
					List<Song> dbSongs = db.getAllSongs();
					Uri[] uris = 
						new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
									MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 
									MediaStore.Audio.Media.getContentUri("phoneStorage") };
					
					for(Song s : dbSongs) {
						if(s.type.equals("swedebeat")) continue;
						// This section is to verify for songs that are deleted : START
						boolean songExists = false;

						// For the listed file types, a song is present only if its path, ignoring
						// case, matches a path from this import's file scan. Any other song is
						// present if any of the three volumes has a music row with the same title;
						// a song whose title appears only in the internal volume is still kept.
						if(FileUtils.isAac(s.path) || FileUtils.isAif(s.path) || FileUtils.isM4a(s.path) || FileUtils.isMp3(s.path) ||
								FileUtils.isOgg(s.path))
							for(Song sn : fileSongs){
								if(sn.path.equalsIgnoreCase(s.path)) {
									songExists = true;
									break;
								}
							}
						else
							for(Uri u : uris) {
                                try {
                                    Cursor c = getContentResolver().query(
                                            u,
                                            new String[] {
                                                    MediaStore.Audio.Media._ID },
                                            MediaStore.Audio.Media.IS_MUSIC + "!= 0 AND " + MediaStore.Audio.Media.TITLE + "=?",
                                            new String[] { s.name },
                                            null);
                                    // A null cursor, zero rows or a query that throws leaves
                                    // songExists false and moves on to the next volume.
                                    if(c != null) {
                                        if(c.getCount() > 0) {
                                            c.close();
                                            songExists = true;
                                            break;
                                        }
                                        c.close();
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
							}
						// This section is to verify for songs that are deleted : END
						
						if(!songExists)
							db.removeSong(s);
					}
					return null;
				}
			}.executeOnExecutor(executor);
		}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds this volume's songs to the database. The query keeps music rows over 200000 bytes whose
	 * MIME type is the one mapped from mp3 or ogg. An exception ends the scan of the whole volume,
	 * and the cursor is closed at the end either way.
	 */
	private void searchForMusic(Uri uri, PlaylistsDatabase db) {
		Cursor cur =null; 
		int attempts = 0;
		try {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			cur = getContentResolver().query(
					uri,
					MEDIA_COLUMNS,
					MediaStore.Audio.Media.IS_MUSIC + "!= 0 AND " +
						MediaStore.Audio.Media.SIZE + "> 200000 AND (" +
							MediaStore.Audio.Media.MIME_TYPE + "=? OR " +
							MediaStore.Audio.Media.MIME_TYPE + "=?)",
							new String[]{mime.getMimeTypeFromExtension("mp3"), mime.getMimeTypeFromExtension("ogg")},
							null);
			if(cur != null && cur.getCount() != 0){
				while(cur.moveToNext()){
					// attempts is not reset for each row, so the limit of 100 waits covers the
					// whole cursor; once it is exceeded, the cursor is closed and the volume is
					// abandoned.
					while (isCalculatingBPMOfDownload()) {
						Log.d(TAG, "Wait for download BPM calc to finish");
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// enough is enough, stop trying so it won't be looping forever
						if (attempts++ >= BPM_CALC_ATTEMPTS) {
							cur.close();
							return;
						}
					}

					// A row is imported only when the file exists, no stored song has the same
					// title, and the path avoids WhatsApp, the app's package name and ringtones.
					// Because matching is by title, a second file whose title is already stored is
					// skipped.
					File fileCheck = new File(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA)));
					Log.d(TAG, "Path: "+fileCheck.getPath());
					if(fileCheck.exists() && !db.songExists(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE)), null) &&
							!fileCheck.getPath().contains("WhatsApp") && !fileCheck.getPath().contains("se.welriro.swedebeat") &&
							!fileCheck.getPath().contains("ringtones")){

						// Tags are read for every name not ending in m4a or opus. A positive tag
						// BPM wins and is rounded, so 127.6 becomes 128. Otherwise the native
						// analyzer runs, unless the path is still marked from an earlier attempt,
						// in which case bpm stays 0.
						float bpmFromTag=0;
						if(!fileCheck.getName().endsWith("m4a") && !fileCheck.getName().endsWith("opus"))
							bpmFromTag = Mp3TagUtils.getBpmFromTag(fileCheck);
						int bpm=0;
						Log.d(TAG, "BPM From Tag: "+bpmFromTag+" for file - "+fileCheck);
						if(bpmFromTag>0) {
							bpm = Math.round(bpmFromTag);
						}
						else
						{
							Log.d(TAG, "libNativeAnalyzer--"+fileCheck.getAbsolutePath());
							SuperPoweredAnalyzer libNativeAnalyzer = new SuperPoweredAnalyzer(getString(R.string.sp_license_key));
							if(Utils.checkNAErrorPath(getApplicationContext(), fileCheck.getAbsolutePath())){
								bpm = 0;
							}else{
								// An exception from analyze skips the unmark and ends this
								// volume's scan through the outer catch, leaving the path marked
								// for later scans.
								Utils.addNAErrorPath(getApplicationContext(), fileCheck.getAbsolutePath());
								SongInfo si = libNativeAnalyzer.analyze(fileCheck.getAbsolutePath());
								if(si != null) {
									bpm = Math.round(si.getBpm());
								} else {
									bpm = 0;
								}
								Utils.removeNAErrorPath(getApplicationContext(), fileCheck.getAbsolutePath());
							}
						}
						// addSongToDb may still reject the song, for example when bpm is 0 for a
						// file not named m4a or opus.
						addSongToDb(cur, fileCheck, bpm, uri, db);
					}
				}
			} else {
				Log.d(TAG, "No media for uri "+uri.getPath());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(cur!=null) cur.close();
	}

	/**
	 * Builds a Song from the cursor row with its title, file path and BPM, the album as its
	 * playlist, and the length taken from file metadata.
	 */
	private void addSongToDb(Cursor cur, File fileCheck, int finalBpm, Uri uri, PlaylistsDatabase db) {
		Log.d(TAG, "Final BPM - "+finalBpm);
		String title = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE));
		String albumId = String.valueOf(cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
		String album = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		
		Song song = new Song(title, fileCheck.getPath(), finalBpm);
		song.playlist = album;
		song.length = Utils.getSongLengthFromMetaData(fileCheck.getPath());

		// m4a and opus files with bpm 0 default to 120, so they pass the check below. Other files
		// get padding data from their tags, and they are dropped when bpm is still 0 after
		// applyPaddingTags.
		if(!fileCheck.getName().endsWith("m4a") && !fileCheck.getName().endsWith("opus"))
			Mp3TagUtils.applyPaddingTags(fileCheck, song);
		else{
			if(song.bpm == 0)
				song.bpm = 120;
		}
		Log.d(TAG, "Song: "+song.name+" bpm: "+song.bpm+" length: "+song.length+" padding: "+song.encoderPadding);
		// don't add very short songs or songs without a bpm
		if(song.length > 5 && song.bpm > 0) {
			db.addSong(song);
		}
	}

	/**
	 * Maps a drawer item id to a fragment and a theme, then passes the fragment field to
	 * showFragment. The start item always reuses the shared PlaybackFragment. Downloads uses
	 * SwedebeatFragment.getInstance when that is non-null, and a new login fragment otherwise.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		switch (position) {
		case R.id.menu_start:
			fragment = PlaybackFragment.sharedInstance();
			setTheme(R.style.AppTheme_Start);
			setMoveYaLogo("action_bar_logo_start");
			break;
		case R.id.menu_library:
			// When the target is already shown, it is the fragment that showFragment gets, and
			// showFragment returns early.
			if(!alreadyOnTop(LibraryFragment.class)) {
				fragment = LibraryFragment.newInstance();
			} else {
				fragment = currentFragment();
			}
			setTheme(R.style.AppTheme_MyMusic);
			setMoveYaLogo("action_bar_logo_my_music");

			break;
		// Unlike the library case, the field is not set to the current fragment here, so
		// showFragment receives whatever was chosen last.
		case R.id.menu_playlists:
			if(!alreadyOnTop(PlaylistsFragment.class)) {
				fragment = PlaylistsFragment.newInstance();
			}
			setTheme(R.style.AppTheme_Playlist);
			setMoveYaLogo("action_bar_logo_playlist");
			break;
		case R.id.menu_downloads:
			fragment = SwedebeatFragment.getInstance();
			if (fragment == null) {
				fragment = SwedebeatLoginFragment.newInstance();
			}
			setTheme(R.style.AppTheme_Downloads);
			setMoveYaLogo("action_bar_logo_downloads");
			break;
		case R.id.menu_news:
			if(!alreadyOnTop(NewsFragment.class)) {
				fragment = NewsFragment.newInstance();
			}
			setTheme(R.style.AppTheme_News);
			setMoveYaLogo("action_bar_logo_news");
			break;
		case R.id.menu_backup:
			if(!alreadyOnTop(BackupFragment.class)) {
				fragment = BackupFragment.newInstance();
			}
            setTheme(R.style.AppTheme_Backup);
            setMoveYaLogo("action_bar_logo_backup");
            break;
        // The tutorial item changes neither the theme nor the logo.
        case R.id.menu_tutorial:
            if(!alreadyOnTop(TutorialFragment.class)) {
                fragment = TutorialFragment.newInstance();
            }
            break;
        // Opens the support URL in another app when one can handle it. The fragment field is left
        // as it is, so showFragment receives the previous choice again.
        case R.id.menu_about:
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
            if (isIntentAvailable(intent))
                startActivity(intent);
            break;
		}
		showFragment(fragment);
	}

    /**
     * Checking for a handler first avoids the ActivityNotFoundException that startActivity throws
     * when no app can open the URL.
     */
    private boolean isIntentAvailable(Intent intent) {
        return getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .size() > 0;
    }
	
	/**
	 * Compares simple class names, so PlaybackFragment and PlaybackFragmentCopy count as different
	 * screens; with nothing in the content area it returns false.
	 */
	private boolean alreadyOnTop(Class<?> newFragment) {
		Fragment fragment = currentFragment();
		if(fragment != null) {
			if(fragment.getClass().getSimpleName().equals(newFragment.getSimpleName())) {
				return true;
			}
		}
		return false;
	}

	private void showFragment(Fragment fragment) {
		showFragment(fragment, true);
	}

	/**
	 * A null fragment, or the one already shown, changes nothing. Otherwise the back stack is
	 * popped back to an entry tagged with the fragment's simple class name. If none exists, the
	 * fragment replaces the content and goes on the back stack only when it is not a menu screen.
	 * Because popping matches by class name, a new TrimFragment opened while one is stacked is
	 * discarded, and the stacked one returns with its old arguments.
	 */
	private void showFragment(Fragment fragment, boolean showMoveYaLogo) {
		try {
			Fragment current = currentFragment();
			if(fragment == null) {
				return;
			}
			if(current == fragment){
				return;
			}
			/* If fragment already on backstack pop the same from the backstack else add to the backstack */
			if(!fragmentManager.popBackStackImmediate(fragment.getClass().getSimpleName(), 0)) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.content, fragment, fragment.getClass().getSimpleName());
				if(!isMenu(fragment)){
					transaction.addToBackStack(fragment.getClass().getSimpleName());
					Log.e("Not Menu", "Yes");
				}
				transaction.commit();
			}
		}
		catch(Exception e) {
		}

		// The logo is hidden for PlaylistFragment screens, whatever showMoveYaLogo says.
		if (showMoveYaLogo && !(fragment instanceof PlaylistFragment))
			setMoveYaLogoVisible();
		else
			setMoveYaLogoInvisible();
	}

	/**
	 * Returns the fragment in R.id.content, or null before the first transaction.
	 */
	private Fragment currentFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment current = fragmentManager.findFragmentById(R.id.content);
		return current;
	}

	/**
	 * Menu screens are the drawer destinations. They never go on the back stack, so the stack
	 * holds only detail screens opened over them. Names are compared as strings, so a subclass
	 * with another name does not count.
	 */
	private boolean isMenu(Fragment fragment) {
		boolean isMenu = false;
		switch(fragment.getClass().getSimpleName()) {
			case "NewsFragment" :
			case "LibraryFragment" :
			case "BackupFragment" :
			case "PlaylistsFragment" :
			case "SwedebeatFragment" :
			case "PlaybackFragment" :
			case "SwedebeatLoginFragment" :
			case "TutorialFragment" :
				isMenu = true;
				break;
		}
		return isMenu;
	} 
	
	/**
	 * A BaseFragment may consume back first. On playback, back opens the home screen without
	 * finishing this activity, and on any other menu screen it goes to playback. A
	 * PlaylistFragment leads to a new PlaylistsFragment, and any other detail screen pops the back
	 * stack through super.
	 */
	@Override
	public void onBackPressed() {
		Fragment fragment = currentFragment();
		if(fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
			return;
		}
		if(fragment == null) {
			super.onBackPressed();
		} else {
			if(isMenu(fragment)) {
				if(fragment.getClass().getSimpleName().equalsIgnoreCase(PlaybackFragment.class.getSimpleName())) {
					Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_MAIN);
			        intent.addCategory(Intent.CATEGORY_HOME);
			        startActivity(intent);
				} else {
					onNavigationDrawerItemSelected(R.id.menu_start);
				}
			} else {
				if(fragment instanceof PlaylistFragment) {
					showFragment(PlaylistsFragment.newInstance());
				} else {
					super.onBackPressed();
				}
			}
		}
		// Logo visibility follows the fragment that was on screen when back was pressed, not the
		// one shown afterwards.
		if (fragment instanceof TrimFragment || fragment instanceof CrossfadeFragment || fragment instanceof PlaylistFragment)
		{
			setMoveYaLogoInvisible();
		}
		else
		{
			setMoveYaLogoVisible();
		}
	}

	@Override
	public void onPlaylistSelected(Playlist playlist) {
		startPlaybackFragment(playlist, 0);
	}
	
	@Override
	public void onShowPlaylistDetail(Playlist playlist) {
		showFragment(PlaylistFragment.newInstance(playlist.getName()), playlist.isSwedebeatType());
	}

	/**
	 * Stores the credentials through Utils before showing the shared SwedebeatFragment.
	 */
	@Override
	public void receiveLoginDetails(String email, String password) {
		SwedebeatFragment swbfragment = SwedebeatFragment.sharedInstance();
		fragment = swbfragment;
		Utils.saveCredentials(this, email, password);
		showFragment(fragment);
	}

	@Override
	public void onTutorialClick() {
		onNavigationDrawerItemSelected(R.id.menu_start);
	}

	@Override
	public void onImportFromSwedebeat() {
		showFragment(SwedebeatLoginFragment.newInstance());
	}
	
	@Override
	public void playPlaylist(Playlist toPlay) {
		startPlaybackFragment(toPlay, 0);
	}
	
	/**
	 * Removes the song of each playlist item from the database; a null playlist is ignored.
	 */
	@Override
	public void deletePlaylist(Playlist toDelete) {
		if(toDelete != null) {
			List<PlaylistItem> plItems = toDelete.getPlaylistItems();
			for(PlaylistItem pli : plItems) {
				Song toRemove = pli.getSong();
				PlaylistsDatabase.getInstance().removeSong(toRemove);		
			}
		}
	}

	@Override
	public void onAddSongsFromLibrary(Playlist playlist) {
		LibraryFragment libFragment = LibraryFragment.newInstance();
		libFragment.setPlaylist(playlist);
		showFragment(libFragment);
	}

	@Override
	public void onAddMultipleSongsFromLibrary(Playlist playlist) {
		LibraryFragment libFragment = LibraryFragment.newInstance();
		libFragment.setPlaylist(playlist);
		libFragment.selectMultipleSongsOrNot(true);
		showFragment(libFragment);
	}

	@Override
	public void onNewsItemSelected(JSONObject selected) {
		showFragment(NewsItemFragment.newInstance(selected));
	}

	@Override
	public void onPlaylistImportDone(Playlist playlist) {
		showFragment(PlaylistFragment.newInstance(playlist.getName()), playlist.isSwedebeatType());
	}
	
	@Override
	public void onPlayPlaylist(Playlist playlist, int startPosition) {
		startPlaybackFragment(playlist, startPosition);
	}
	@Override
	public void onCrossfadeEdit(Mixpoint mixpoint) {
		showFragment(CrossfadeFragment.newInstance(mixpoint));
	}

	@Override
	public void onSongEdit(String songPath, String playlistName, int pos) {
		showFragment(TrimFragment.newInstance(songPath, playlistName, pos));
	}

	/**
	 * Projection for searchForMusic; addSongToDb reads TITLE, ALBUM, ALBUM_ID and DATA from it by
	 * column name.
	 */
	private static final String[] MEDIA_COLUMNS = new String[] {
			MediaStore.Audio.Media.TITLE, 
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.DATA
	};

	private void setMoveYaLogo(String logoResourceName) {
	}

	private void setMoveYaLogoVisible() {
	}

	public void setMoveYaLogoInvisible() {
	}

	private void startPlaybackFragment( Playlist playlist, int startPosition) {
		startPlaybackFragment(playlist, startPosition, true);
	}
	
	/**
	 * GetActiveItemsPlayList converts startPosition, and a negative result falls back to the first
	 * item. The shared PlaybackFragment receives the playlist before it is shown.
	 */
	private void startPlaybackFragment(Playlist playlist, int startPosition, boolean autoplay) {
		PlaybackFragment player = PlaybackFragment.sharedInstance();
		setTheme(R.style.AppTheme_Start);
		setMoveYaLogo("action_bar_logo_start");
		
		int startPlaying = Playlist.GetActiveItemsPlayList(playlist, startPosition);
		if(startPlaying < 0) startPlaying = 0;
		player.startPlaylist(playlist, startPlaying, autoplay);
		showFragment(player);
	}
	/**
	 * Follows the same steps as the three-argument form, but with the shared PlaybackFragmentCopy.
	 */
	private void startPlaybackFragment(Playlist playlist, int startPosition, boolean autoplay, boolean enableNavigation) {
		PlaybackFragmentCopy player = PlaybackFragmentCopy.sharedInstance();
		setTheme(R.style.AppTheme_Start);
		setMoveYaLogo("action_bar_logo_start");

		int startPlaying = Playlist.GetActiveItemsPlayList(playlist, startPosition);
		if(startPlaying < 0) startPlaying = 0;
		player.startPlaylist(playlist, startPlaying, autoplay);
		showFragment(player);
	} 
	
	/**
	 * Like showFragment, but adds the fragment over the current one instead of replacing it, and
	 * it has no PlaylistFragment logo rule.
	 */
	private void showOldFragment(PlaybackFragmentCopy fragment, boolean showMoveYaLogo) {
		try {
			Fragment current = currentFragment();
			if(fragment == null) {
				return;
			}
			if(current == fragment){
				return;
			}
			/* If fragment already on backstack pop the same from the backstack else add to the backstack */
			if(!fragmentManager.popBackStackImmediate(fragment.getClass().getSimpleName(), 0)) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.content, fragment, fragment.getClass().getSimpleName());
				if(!isMenu(fragment)){
					transaction.addToBackStack(fragment.getClass().getSimpleName());
					Log.e("Not Menu", "Yes");
				}
				transaction.commit();
			}
		}
		catch(Exception e) {
		}

		if (showMoveYaLogo)
			setMoveYaLogoVisible();
		else
			setMoveYaLogoInvisible();
	}
	
	@Override
	public void onShowPlaylistDetailEnableNavigation(Playlist playlist, boolean startplaying) {
		startPlaybackFragment(playlist, 0, startplaying, startplaying);
	}

	@Override
	public void playPlaylistNavigation(Playlist toPlay) {
		startPlaybackFragment(toPlay, 0, true, true);
	}

	@Override
	public void onShowPlaylistDetailEnableNavigation(Playlist swbList, int startposition ,boolean startplaying) {
		startPlaybackFragment(swbList, startposition, startplaying, startplaying);
	}
	
	/**
	 * Hides the drawer indicator while back navigation is on; when there is no drawer toggle, the
	 * flag is left unchanged.
	 */
	public void enableBackNavigation(boolean enabled) {
		Timber.d("enableBackNavigation %s", enabled);
		if(mNavigationDrawerFragment != null && mNavigationDrawerFragment.getDrawerToggle() != null) {
			mNavigationDrawerFragment.getDrawerToggle().setDrawerIndicatorEnabled(!enabled);
			backNavigationEnabled = enabled;
		}			
	}

	@Override
	public void onPublishPlayList(Playlist playlist) {
		PublisPlayList.CreateAndPublish(this, playlist);
	}

	/**
	 * A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so the new login
	 * fragment is shown over no detail screens.
	 */
	@Override
	public void onLogOut() {

		if(fragmentManager!=null) {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			showFragment(SwedebeatLoginFragment.newInstance());

		} else {
			Toast.makeText(this, "Unable to login", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPlayVideo(String url) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * First asks for a viewer of the PDF type. If that throws, for example when no app handles
	 * PDFs, it retries with the URI alone and calls Utils.getRemoteFile again for it.
	 */
	@Override
	public void onOpenFile(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			intent.setDataAndType(Uri.parse(Utils.getRemoteFile(url, this)),"application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);

		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(Utils.getRemoteFile(url, this)));
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}
	
	private boolean checkPlayServices() {
		return checkPlayServices(false);
    }
	
	/**
	 * Without showDialog, any non-success result just returns false. With it, a recoverable error
	 * shows the Play Services resolution dialog and any other error shows a plain alert; both
	 * cases still return false.
	 */
	private boolean checkPlayServices(boolean showDialog) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
        	if(!showDialog) {
        		return false;
        	}
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
            	new AlertDialog.Builder(this)
				.setTitle(R.string.no_play_services_title)
				.setMessage(R.string.no_play_services_message)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
            }
            return false;
        }
        return true;
    }
	
	/**
	 * Checks that the login host resolves. On failure it can pause the shared player, shows an
	 * expired-login alert, records the time and logs out to the login screen.
	 */
	public boolean checkInternetServices(boolean pausePlay){
		boolean hostReachable = false;
		try {
			URL url = new URL(getResources().getString(R.string.login_url));
			// Any failure to parse the URL or resolve the host leaves hostReachable false. A lookup that
			// returns without throwing leads to the true branch.
			InetAddress address = InetAddress.getByName(url.getHost()); 
			hostReachable = !address.equals("");    
		}catch(Exception e){
		}
		if (!hostReachable){
			if (pausePlay)
				PlaybackFragment.sharedInstance().pauseCurrentSongInternally();
			
			// The MAX_VALUE test is needed because the current time minus MAX_VALUE is negative. A
			// failure within 900 ms of the previous one skips the alert: failures at 0 and 500 ms
			// show one alert, and failures at 0 and 1000 ms show two.
			if(lastConnectionFailureTime == Long.MAX_VALUE || System.currentTimeMillis() - lastConnectionFailureTime > 900) {
            	new AlertDialog.Builder(this)
				.setTitle(R.string.login_login)
				.setMessage(R.string.error_expired_login)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
            }

			lastConnectionFailureTime = System.currentTimeMillis();
			
			onLogOut();
			return false;
		} else {
			return true;
		}
	}

	 /**
	  * On a touch down while a view has focus, the event is dispatched first and focus is compared
	  * afterwards. The keyboard stays up when the touch lands inside the still-focused view, or
	  * when focus moved to another EditText or SearchView; otherwise the keyboard is hidden and
	  * focus cleared. Any exception is logged and the event reported as unhandled.
	  */
	 @Override
	    public boolean dispatchTouchEvent(MotionEvent event)  {

	        try {
	            if( event.getAction() == MotionEvent.ACTION_DOWN ) {
	                View v = getCurrentFocus();
	                if ( v != null ) {
	                    boolean ret = super.dispatchTouchEvent(event);
	                    View w = getCurrentFocus();
	                    // If dispatch removed focus, the view that had focus before the touch is
	                    // used.
	                    if(w == null) w=v;
	                    if ( w.equals(v)) {
	                        Rect outRect = new Rect();
	                        int coordinates[] = new int[2];
	                        v.getLocationOnScreen(coordinates);
	                        outRect.set(coordinates[0],coordinates[1],coordinates[0] + v.getWidth(), coordinates[1] + v.getHeight());
	                        if ( outRect.contains((int)event.getX(),(int)event.getY()))
	                            return ret;
	                    } else if( w instanceof EditText || w instanceof SearchView)
	                        return ret;

	                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
	                            .hideSoftInputFromWindow(w.getWindowToken(), 0);
	                    w.clearFocus();

	                    return ret;
	                }
	            }

	            return super.dispatchTouchEvent(event);
	        } catch (Exception e) {
	            Log.e(TAG, e.toString());
	            return false;
	        }
	    }

	public boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android 11 writing needs no permission, and it is never granted.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) &&
					checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG,"Permission is granted");
				return true;
			} else {
				Log.v(TAG,"Permission is revoked");
				// This only starts the request, once while the activity lives, and reports false.
				// The caller's import therefore waits until onResume runs again after the user
				// answers.
				if (!storagePermissionRequested) {
					storagePermissionRequested = true;
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_EXTERNAL_STORAGE);
				}
				return false;
			}
		}
		else {
			// Before Marshmallow, permissions are granted at install time.
			Log.v(TAG,"Permission is granted");
			return true;
		}
	}
	public String getAndroidId() {
		return android_id;
	}

	/**
	 * Only logs the two grants; the import runs on the next onResume, which follows the permission
	 * dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == PERMISSIONS_EXTERNAL_STORAGE && grantResults.length > 1 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
			Log.v(TAG,"Permission: "+permissions[0]+ " was "+grantResults[0]);
			Log.v(TAG,"Permission: "+permissions[1]+ " was "+grantResults[1]);
		}
	}
	/**
	 * Reopens the restored playlist without autoplay, and only when a song index is stored and the
	 * playlist has more than one item. An index past the end falls back to the start: index 7 in a
	 * 5-item playlist starts at 0.
	 */
	@Override
	public void onPlaylistChanged() {
		Playlist playlist = dataProvider.getPlaylist();
		if(playlist!=null){
			if(prefs.contains(MainActivity.LAST_PLAYED_SONG_INDEX)){
				if(playlist.getPlaylistItems().size() > 1) {
					int index = prefs.getInt(MainActivity.LAST_PLAYED_SONG_INDEX, 0);
					if(playlist.getPlaylistItems().size() > index) {
						startPlaybackFragment(playlist, index,false);
					}else {
						startPlaybackFragment(playlist, 0,false);
					}
				}
			}
		}
	}
	public void disableSearchBox(){
		if(searchLayout != null && searchBox != null) {
			searchBox.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
		}
		else
			Log.e("Its not initialised","Initialize it");
		setMoveYaLogoVisible();
	}
	/**
	 * The fragment is stored before the text is cleared, because setText("") fires the text
	 * watcher, which then resets the search of the matching fragment if it is on screen.
	 */
	public void enableSearchBox(final LibraryFragment libraryFragment, List<Song> list){

		this.libraryFragment = libraryFragment;
		this.list = list;
		searchBox.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.VISIBLE);
		searchBox.requestFocus();
		Utils.showSoftKeyboard(this, searchBox);
		searchBox.setText("");
		setMoveYaLogoInvisible();
		FlavorCustomizations.setSearchBoxStroke(searchLayout, ContextCompat.getColor(MainActivity.this,R.color.searchBoxColor));
	}
	public void enableSearchBox(final PlaylistsFragment playlistsFragment){
		this.playlistsFragment = playlistsFragment;
		searchBox.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.VISIBLE);
		searchBox.requestFocus();
		Utils.showSoftKeyboard(this, searchBox);
		searchBox.setText("");
		setMoveYaLogoInvisible();
		FlavorCustomizations.setSearchBoxStroke(searchLayout, ContextCompat.getColor(MainActivity.this,R.color.playlist_color));
	}
	public void enableSearchBox(final SwedebeatFragment swedebeatFragment){
		this.swedebeatFragment = swedebeatFragment;
		searchBox.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.VISIBLE);
		searchBox.requestFocus();
		Utils.showSoftKeyboard(this, searchBox);
		searchBox.setText("");
		setMoveYaLogoInvisible();
		FlavorCustomizations.setSearchBoxStroke(searchLayout, ContextCompat.getColor(MainActivity.this,R.color.bpm_green));
	}
}
