/*
 * Stores the app's playlists, songs, per-playlist items, crossfade mixpoints, analysed song info
 * and playback counts in one SQLite database, with a lazily created single instance. Public
 * methods take a read or write lock from one shared ReentrantReadWriteLock, open the database,
 * work inside a transaction where they change rows, and turn cursor rows into model objects
 * through shared private helpers. Saving a playlist always rewrites all its item rows and all its
 * mixpoint rows, so the Playlist object passed in is the full source of truth. Schema changes run
 * through onUpgrade and alterAllTables, which infers the current stage from the playbacks table's
 * column count.
 */
package se.welriro.swedebeat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.PlaybackStats;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.superpowered.SongInfo;
import se.welriro.swedebeat.util.Utils;

import timber.log.Timber;

public class PlaylistsDatabase extends SQLiteOpenHelper {

	/**
	 * Playlist and song type that marks rows the app owns; removePlaylist deletes such songs
	 * together with the playlist, and getAllSongs and cleanSubscription branch on it.
	 */
	public static final String SWEDEBEAT_TYPE = "swedebeat";
	private static final String PLAYLISTS_CREATE = "create table playlists(" +
			"id integer primary key autoincrement, " +
			"name text not null, " +
			"type text, " +
			"cover text, " +
			"sub_id integer," +
			"flat_icon_id integer)";
	private static final String SONGS_CREATE = "create table songs(" +
			"id integer primary key autoincrement, " +
			"name text not null, " +
			"path text not null, " +
			"bpm integer, " +
			"type text, " +
			"album_art text, " +
			"delay integer, " +
			"padding integer, " +
			"reference text, " +
			"artist text, " +
			"song_length integer, " +
			"sub_id integer," +
			"flat_icon_id integer)";
	/**
	 * Only read by getAllPreviousPlaylists for databases older than version 21; onCreate does not
	 * create this table.
	 */
	private static final String PLAYLISTS_SONGS_CREATE = "create table playlists_songs(" +
			"id integer primary key autoincrement, " +
			"playlist integer, " +
			"song integer, " +
			"song_index integer)";
	private static final String PLAYLIST_ITEMS_CREATE = "create table playlist_items(" +
			"id integer primary key autoincrement, " +
			"playlist integer, " +
			"song integer, " +
			"song_index integer, " +
			"customBpm integer , " +
			"startTime integer, " +
			"endTime integer, " +
			"sub_id integer, " +
			"flat_icon_id integer)";
	private static final String MIXPOINTS_CREATE = "create table mixpoints(" +
			"id integer primary key autoincrement, " +
			"playlist_name text not null, " +
			"crossfade_path_out text not null, " +
			"crossfade_path_in text not null, " +
			"crossfade_item_out integer not null, " +
			"crossfade_item_in integer not null, " +
			"crossfade_duration_seconds integer not null, " +
			"crossfade_fade_out_end real not null, " +
			"crossfade_fade_in_start real not null, " +
			"crossfade_fade_out_end_volume real not null, " +
			"crossfade_fade_out_start_volume real not null, " +
			"sub_id integer, " +
			"flat_icon_id integer)";

	/**
	 * Same column list and order as MIXPOINTS_CREATE, so upgradeMixpointSettings can copy
	 * mixpoints into it with a positional SELECT * before renaming it back to mixpoints.
	 */
	private static final String MIXPOINTS_CREATE_LATEST = "create table mixpoints_temp(" +
			"id integer primary key autoincrement, " +
			"playlist_name text not null, " +
			"crossfade_path_out text not null, " +
			"crossfade_path_in text not null, " +
			"crossfade_item_out integer not null, " +
			"crossfade_item_in integer not null, " +
			"crossfade_duration_seconds integer not null, " +
			"crossfade_fade_out_end real not null, " +
			"crossfade_fade_in_start real not null, " +
			"crossfade_fade_out_end_volume real not null, " +
			"crossfade_fade_out_start_volume real not null, " +
			"sub_id integer, " +
			"flat_icon_id integer)";

	/**
	 * The unique path lets addSongInfo replace the earlier row for the same file instead of adding
	 * a second one.
	 */
	private static final String SONG_INFO_CREATE = "create table song_info(" +
			"id integer primary key autoincrement, " +
			"path text not null unique, " +
			"artist text, " +
			"title text, " +
			"duration_samples integer not null, " +
			"duration_seconds real not null, " +
			"bpm real, " +
			"meta_bpm real, " +
			"waveform blob not null, " +
			"sub_id integer, " +
			"flat_icon_id integer)";

	/**
	 * A freshly created playbacks table has eight columns, so none of alterAllTables' count checks
	 * (5, 6 or 7) match it.
	 */
	private static final String PLAYBACKS_CREATE = "create table playbacks(" +
			"reference text not null, " +
			"song text, " +
			"artist text, " +
			"count integer, " +
			"date text, " +
			"sub_id integer," +
			"song_length integer, " +
			"flat_icon_id integer)";

	private static final String DB_NAME = "swedebeat";
	/**
	 * onUpgrade runs the alter and mixpoint steps only when the new version is 24, 25 or 26, so
	 * raising this number needs a matching branch there.
	 */
	private static final int DB_VERSION = 26;
	private static final String TABLE_PLAYLISTS = "playlists";
	private static final String TABLE_SONGS = "songs";
	private static final String TABLE_PLAYLISTS_SONGS = "playlists_songs";
	private static final String TABLE_PLAYLIST_ITEMS = "playlist_items";
	private static final String TABLE_MIXPOINTS = "mixpoints";
	private static final String TABLE_MIXPOINTS_TEMP = "mixpoints_temp";
	private static final String TABLE_SONG_INFO = "song_info";
 	private static final String TABLE_PLAYBACKS = "playbacks";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_COVER = "cover";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_BPM = "bpm";
	private static final String COLUMN_META_BPM = "meta_bpm";
	private static final String COLUMN_SONG = "song";
	private static final String COLUMN_PLAYLIST = "playlist";
	private static final String COLUMN_PLAYLIST_NAME = "playlist_name";
	private static final String COLUMN_INDEX = "song_index";
	private static final String COLUMN_CF_PATH_OUT = "crossfade_path_out";
	private static final String COLUMN_CF_PATH_IN = "crossfade_path_in";
	private static final String COLUMN_CF_ITEM_OUT = "crossfade_item_out";
	private static final String COLUMN_CF_ITEM_IN = "crossfade_item_in";
	private static final String COLUMN_CF_DURATION_SECONDS = "crossfade_duration_seconds";
	private static final String COLUMN_CF_FADE_OUT_END = "crossfade_fade_out_end";
	private static final String COLUMN_CF_FADE_IN_START = "crossfade_fade_in_start";
	private static final String COLUMN_CF_FADE_OUT_END_VOLUME = "crossfade_fade_out_end_volume";
	private static final String COLUMN_CF_FADE_IN_START_VOLUME = "crossfade_fade_out_start_volume";
	private static final String COLUMN_CF_ITEM_OUT_LATEST = "crossfade_item_out";
	private static final String COLUMN_CF_ITEM_IN_LATEST = "crossfade_item_out";
	private static final String COLUMN_ALBUM_ART = "album_art";
	private static final String COLUMN_DELAY = "delay";
	private static final String COLUMN_PADDING = "padding";
	private static final String COLUMN_ARTIST = "artist";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_DURATION_SAMPLES = "duration_samples";
	private static final String COLUMN_DURATION_SECONDS = "duration_seconds";
	private static final String COLUMN_WAVEFORM = "waveform";
	private static final String COLUMN_REFERENCE = "reference";
	private static final String COLUMN_COUNT = "count";
	private static final String COLUMN_DATE = "date";
	private static final String COLUMN_SONG_LENGTH = "song_length";
    private static final String COLUMN_START_TIME = "startTime";
    private static final String COLUMN_END_TIME = "endTime";
    private static final String COLUMN_CUSTOM_BPM = "customBpm";
	private static final String COLUMN_SUB_ID = "sub_id";
	private static final String COLUMN_FLAT_ICON_ID = "flat_icon_id";
	/**
	 * Created on the first getInstance call from the application context and reused afterwards.
	 */
	private static PlaylistsDatabase instance;
	/**
	 * One lock shared by every public method: readers run together while a writer runs alone. A
	 * thread holding the write lock may also take the read lock, so write methods can call read
	 * methods such as getPlaylist.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();

	private PlaylistsDatabase(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Lazily builds the helper; the database file itself is opened only when a get*Database call
	 * is made.
	 */
	public static PlaylistsDatabase getInstance() {
		if (instance == null) {
			instance = new PlaylistsDatabase(SwedebeatApp.getInstance());
		}

		return instance;
	}

	/**
	 * Creates every current table except playlists_songs, so a new install has the newest schema
	 * and no upgrade steps are needed.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(PLAYLISTS_CREATE);
		db.execSQL(SONGS_CREATE);
		db.execSQL(PLAYLIST_ITEMS_CREATE);
		db.execSQL(MIXPOINTS_CREATE);
		db.execSQL(SONG_INFO_CREATE);
		db.execSQL(PLAYBACKS_CREATE);
	}
	/**
	 * Brings older schemas up to date in stages and detects the stage from the number of columns
	 * in playbacks. Example: a table with 5 columns gets sub_id on six tables (now 6), then
	 * song_length on playbacks (now 7), then flat_icon_id on six tables (now 8), all in one call.
	 * Each stage is one try block, so if one ALTER throws, the remaining ALTERs of that stage are
	 * skipped. getAllPlaylists also calls this on every read, so it must stay harmless on an
	 * up-to-date schema.
	 */
	public void alterAllTables(SQLiteDatabase db){
		Cursor cursor   = db.rawQuery( "SELECT * FROM "+ TABLE_PLAYBACKS+"; " , null);
		int cols = cursor.getColumnCount();
		Log.e("Column Count",""+cols);
		if(cols == 5)
		{

			try{
				db.execSQL("ALTER TABLE "+TABLE_PLAYLISTS+" ADD COLUMN "+COLUMN_SUB_ID+" INTEGER DEFAULT 0 ");
				db.execSQL("ALTER TABLE "+TABLE_SONGS+" ADD COLUMN "+COLUMN_SUB_ID+" INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+TABLE_PLAYLIST_ITEMS+" ADD COLUMN "+COLUMN_SUB_ID+" INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+TABLE_PLAYBACKS+" ADD COLUMN "+COLUMN_SUB_ID+" INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+TABLE_MIXPOINTS+" ADD COLUMN "+COLUMN_SUB_ID+" INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE "+TABLE_SONG_INFO+" ADD COLUMN "+COLUMN_SUB_ID+" INTEGER DEFAULT 0");
			}catch (Exception e){
				e.printStackTrace();
			}


		}

		// The count is read again so a table that the first stage has just widened from 5 to 6
		// columns goes straight into the next stage.
		cursor   = db.rawQuery( "SELECT * FROM "+ TABLE_PLAYBACKS+"; " , null);
		cols = cursor.getColumnCount();

		if(cols == 6)
		{

			try{
				db.execSQL("ALTER TABLE "+TABLE_PLAYBACKS+" ADD COLUMN "+COLUMN_SONG_LENGTH+" INTEGER DEFAULT 0");

			}catch (Exception e){
				e.printStackTrace();
			}


		}

		cursor   = db.rawQuery( "SELECT * FROM "+ TABLE_PLAYBACKS+"; " , null);
		cols = cursor.getColumnCount();

		if(cols == 7)
		{

			try{
				db.execSQL("ALTER TABLE "+TABLE_PLAYLISTS+" ADD COLUMN "+COLUMN_FLAT_ICON_ID+" INTEGER DEFAULT 0 ");
				db.execSQL("ALTER TABLE "+TABLE_SONGS+" ADD COLUMN "+COLUMN_FLAT_ICON_ID+" INTEGER DEFAULT 0 ");
				db.execSQL("ALTER TABLE "+TABLE_PLAYLIST_ITEMS+" ADD COLUMN "+COLUMN_FLAT_ICON_ID+" INTEGER DEFAULT 0 ");
				db.execSQL("ALTER TABLE "+TABLE_PLAYBACKS+" ADD COLUMN "+COLUMN_FLAT_ICON_ID+" INTEGER DEFAULT 0 ");
				db.execSQL("ALTER TABLE "+TABLE_MIXPOINTS+" ADD COLUMN "+COLUMN_FLAT_ICON_ID+" INTEGER DEFAULT 0 ");
				db.execSQL("ALTER TABLE "+TABLE_SONG_INFO+" ADD COLUMN "+COLUMN_FLAT_ICON_ID+" INTEGER DEFAULT 0 ");
			}catch (Exception e){
				e.printStackTrace();
			}


		}
	}
	/**
	 * Called by SQLiteOpenHelper while the database is being opened, which can happen inside a
	 * method that already holds this thread's read lock.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Timber.w("Upgrading database from version %d to %d, copying all data", oldVersion, newVersion);

		// Release all read locks held by this thread during the upgrade and re-acquire them afterwards
		int numberOfLocks = readWriteLock.getReadHoldCount();
		for (int i = 0; i < numberOfLocks; i++) {
			readLock.unlock();
		}
		Log.e("Upgrading SQL","Yes");
		// Schemas up to version 23 are rebuilt from scratch: the playlists are read into memory
		// first, then every table is dropped and recreated, then the playlists are written back.
		if (oldVersion <= 23) {
			List<Playlist> allPlaylists = getAllPreviousPlaylists(db, oldVersion);

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SONGS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS_SONGS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST_ITEMS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MIXPOINTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SONG_INFO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYBACKS);
			onCreate(db);

			for (final Playlist playlist : allPlaylists) {
				for (final PlaylistItem item : playlist.getPlaylistItems()) {
					// Setting the song id to -1 makes updatePlaylistItems look the song up by path
					// and, since the songs table is now empty, insert a new song row and use its
					// new id.
					item.getSong().id = -1;
				}
				// The upgrade's own database object is passed so addPlaylist does not call
				// getWritableDatabase again while the helper is still opening.
				addPlaylist(playlist, db);
			}
		}

		// With DB_VERSION at 26, only the 26 branch runs when the upgrade comes from this helper;
		// each branch does the same two steps.
		if(newVersion == 24){
			alterAllTables(db);
			upgradeMixpointSettings(db);

		}
		if(newVersion == 25){
			alterAllTables(db);
			upgradeMixpointSettings(db);

		}
		if(newVersion == 26){
			alterAllTables(db);
			upgradeMixpointSettings(db);

		}

		// Takes back as many read holds as were released above, so the caller's later readUnlock
		// calls still balance.
		for (int i = 0; i < numberOfLocks; i++) {
			readLock.lock();
		}
	}

	public boolean addPlaylist(final Playlist playlist) {
		return addPlaylist(playlist, null);
	}

	/**
	 * Returns false without writing when a playlist with the same name already exists, which is
	 * what keeps playlist names unique. The playlist row, its items and its mixpoints are written
	 * in one transaction, and only a successful playlist insert marks it successful. The method
	 * returns false only for an existing name or a thrown exception.
	 */
	private boolean addPlaylist(final Playlist playlist, SQLiteDatabase db) {
		writeLock("addPlaylist");
		if (db == null) {
			db = getWritableDatabase();
		}
		Cursor cursor = null;
		try {
			cursor = db.query(true, TABLE_PLAYLISTS, new String[]{ COLUMN_NAME },
							  COLUMN_NAME + "=?", new String[]{ playlist.getName() }, null, null, null, null);
			// Returning here happens before beginTransaction, so no endTransaction is needed; the
			// finally block still closes the cursor and releases the lock.
			if (cursor.getCount() > 0) {
				return false;
			}

			db.beginTransaction();
			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, playlist.getName());
			if (playlist.getType() != null) {
				values.put(COLUMN_TYPE, playlist.getType());
			}
			if (playlist.getCover() != null) {
				values.put(COLUMN_COVER, playlist.getCover());
			}
			if (playlist.getSub_id() != null) {
				values.put(COLUMN_SUB_ID, playlist.getSub_id());
			}
			if(playlist.getFlatIcon_id() != null){
				values.put(COLUMN_FLAT_ICON_ID, playlist.getFlatIcon_id());
			}

			long playlistId = db.insert(TABLE_PLAYLISTS, null, values);

			if (playlistId != -1) {
				Timber.d("Playlist inserted");
				// false keeps each song's stored index where it is set (see updatePlaylistItems);
				// the mixpoints are then saved under the playlist's name.
				updatePlaylistItems(playlist, playlistId, db, false);
				updateMixpoints(db, playlist);
				db.setTransactionSuccessful();
				Timber.d("Transaction successful");
			}
			db.endTransaction();

			return true;
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
			db.endTransaction();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			writeUnlock("addPlaylist");
		}
	}

	/**
	 * A null name returns false before any lock is taken. When no playlist has that name, the
	 * empty transaction is still committed and true is returned.
	 */
	public boolean removePlaylist(final String name) {
		Timber.d("Delete playlist with name %s", name);
		if (name == null) {
			return false;
		}

		writeLock("removePlaylist");
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		Cursor songCursor = null;
		try {
			db.beginTransaction();
			cursor = db.query(true, TABLE_PLAYLISTS, new String[]{ COLUMN_ID, COLUMN_TYPE },
							  COLUMN_NAME + "=?", new String[]{ name }, null, null, null, null);
			if (cursor.moveToFirst()) {
				// Delete from playlists and playlist_items
				final long id = cursor.getLong(0);
				final String type = cursor.getString(1);
				Timber.d("Delete playlist with id %s and type %s", id, type);
				db.delete(TABLE_PLAYLISTS, COLUMN_ID + "=?", new String[]{ Long.toString(id) });

				// The song ids of an app-owned playlist are read before its item rows are deleted,
				// so those songs can be removed afterwards.
				if (type != null && type.equals(SWEDEBEAT_TYPE)) {
					// If swedebeat playlist remove songs aswell
					songCursor = db.query(TABLE_PLAYLIST_ITEMS, new String[]{ COLUMN_SONG }, COLUMN_PLAYLIST + "=?",
										  new String[]{ Long.toString(id) }, null, null, null, null);
					Timber.d("Song references %s", songCursor.getCount());
				}

				db.delete(TABLE_PLAYLIST_ITEMS, COLUMN_PLAYLIST + "=?", new String[]{ Long.toString(id) });

				if (type != null && type.equals(SWEDEBEAT_TYPE)) {
					while (songCursor.moveToNext()) {
						Timber.d("Delete song and reference with id %s", songCursor.getLong(0));
						// Deletes the song row and every item row that points to it, including
						// rows in other playlists, so no playlist keeps a reference to a deleted
						// song.
						db.delete(TABLE_SONGS, COLUMN_ID + "=?", new String[]{ Long.toString(songCursor.getLong(0)) });
						db.delete(TABLE_PLAYLIST_ITEMS, COLUMN_SONG + "=?", new String[]{ Long.toString(songCursor.getLong(0)) });
					}
				}

				// Mixpoints are keyed by playlist name rather than id, so they are deleted by
				// name.
				db.delete(TABLE_MIXPOINTS, COLUMN_PLAYLIST_NAME + "=?", new String[]{ name });
			}
			if (songCursor != null) {
				songCursor.close();
			}
			db.setTransactionSuccessful();
			db.endTransaction();

			return true;
		} catch (Exception e) {
			Timber.d(e, e.getMessage());
			db.endTransaction();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			writeUnlock("removePlaylist");
		}
	}

	/**
	 * Returns null when no playlist has that name. If an exception occurs after the playlist row
	 * has been read, the partly filled playlist is returned instead, because result is already
	 * set.
	 */
	public Playlist getPlaylist(final String name) {
		readLock("getPlaylist");
		final SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		Cursor songCursor = null;
		Cursor mixpointCursor = null;
		Playlist result = null;
		try {
			cursor = db.query(TABLE_PLAYLISTS, new String[]{ COLUMN_ID, COLUMN_NAME, COLUMN_TYPE, COLUMN_COVER,COLUMN_SUB_ID,COLUMN_FLAT_ICON_ID },
							  COLUMN_NAME + "=?", new String[]{ name }, null, null, null);

			if (cursor.moveToFirst()) {
				// Columns 4 and 5 are sub_id and flat_icon_id, in the order of the projection
				// above.
				result = new Playlist(cursor.getString(1), cursor.getString(2), cursor.getString(3),cursor.getInt(4),cursor.getInt(5));
				songCursor = getPlaylistItems(db, cursor.getLong(0));
				while (songCursor.moveToNext()) {
					Timber.d("getPlaylist song %s", songCursor.getString(0));
					// Rows without a song name are left out of the returned playlist.
					if (songCursor.getString(0) == null) {
						continue;
					}
					Song s = createSong(songCursor, result.getName());
					PlaylistItem item = createPlayListItem(songCursor, s);
					result.getPlaylistItems().add(item);
				}

				mixpointCursor = getMixpoints(db, cursor.getString(1));
				while (mixpointCursor.moveToNext()) {
					Mixpoint item = createMixpoint(mixpointCursor);
					// Mixpoints are keyed by their outgoing item index, so when two rows share an
					// outIndex the later row replaces the earlier one in the map.
					result.getMixpoints().put(item.outIndex(), item);
					Timber.d("getPlaylist put mixpoint %s", item);
				}
			}
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (songCursor != null) {
				songCursor.close();
			}
			if (mixpointCursor != null) {
				mixpointCursor.close();
			}

			readUnlock("getPlaylist");
		}

		return result;
	}

	/**
	 * Only name and type are written to the playlist row; cover, sub_id and flat_icon_id stay as
	 * stored. The items are then rewritten with indexes 0..n-1 in list order, and the mixpoints
	 * are replaced. If no row has the name, the transaction is not marked successful and the item
	 * writes are rolled back, but true is still returned; false comes only from an exception.
	 */
	public boolean updatePlaylist(final Playlist playlist) {
		writeLock("updatePlaylist");
		final SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			db.beginTransaction();

			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, playlist.getName());
			if (playlist.getType() != null) {
				values.put(COLUMN_TYPE, playlist.getType());
			}

			db.update(TABLE_PLAYLISTS, values, COLUMN_NAME + "=?", new String[]{ playlist.getName() });

			cursor = db.query(TABLE_PLAYLISTS, new String[]{ COLUMN_ID },
							  COLUMN_NAME + "=?", new String[]{ playlist.getName() }, null, null, null);

			if (cursor.moveToFirst()) {
				updatePlaylistItems(playlist, cursor.getLong(0), db, true);
				updateMixpoints(db, playlist);
				db.setTransactionSuccessful();
			}

			db.endTransaction();
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
			db.endTransaction();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			writeUnlock("updatePlaylist");
		}

		return true;
	}

	/**
	 * Replaces every item row of the playlist with rows built from playlist.getPlaylistItems(),
	 * adding any songs the songs table does not yet hold. The caller owns the transaction and the
	 * write lock.
	 */
	private static void updatePlaylistItems(final Playlist playlist, long playlistId, SQLiteDatabase db, boolean updateIndex) {
		// Delete old song references
		Timber.d("Delete old song references");
		db.delete(TABLE_PLAYLIST_ITEMS, COLUMN_PLAYLIST + "=?", new String[]{ Long.toString(playlistId) });

		final ContentValues values = new ContentValues();
		// One ContentValues is reused for all items, so a sub_id or flat_icon_id put for one item
		// stays on the later items unless a later item overwrites it.
		values.put(COLUMN_PLAYLIST, playlistId);

		int i = 0;
		for (final PlaylistItem item : playlist.getPlaylistItems()) {
			final Song s = item.getSong();
			final long songId;
			// A song without a positive id is matched by path, using the lowest id found; only
			// when no row has that path is a new song row inserted. SQLiteDatabase.insert returns
			// -1 on failure, and that value would then be stored as the song id.
			if (s.id <= 0) {
				Song checkSong = getSongByPath(db, s.path, playlist.getName());
				if(checkSong == null){
					songId = db.insert(TABLE_SONGS, null, getSongValues(s));
				}else {
					songId = checkSong.id;
					Log.e("found old song", "updatePlaylistItems: "+ String.valueOf(songId));
				}

			} else {
				songId = s.id;
			}
			// The playlist's sub_id and flat_icon_id take priority over the song's own values.
			if (playlist.getSub_id() != null){
				values.put(COLUMN_SUB_ID, playlist.getSub_id());
			}else{
				if(s.sub_id != null){
					values.put(COLUMN_SUB_ID, s.sub_id);
				}
			}
			if(playlist.getFlatIcon_id() != null){
				values.put(COLUMN_FLAT_ICON_ID, playlist.getFlatIcon_id());
			}else{
				if(s.flatIcon_id != null){
					values.put(COLUMN_FLAT_ICON_ID, s.flatIcon_id);
				}
			}
			values.put(COLUMN_SONG, songId);
			// Example with stored song indexes 5, -1 and 2: updateIndex true writes 0, 1, 2;
			// updateIndex false writes 5, 1 (the loop position, because -1 means unset), 2.
			if (updateIndex) {
				values.put(COLUMN_INDEX, i);
			} else {
				values.put(COLUMN_INDEX, s.index > -1 ? s.index : i);
			}
			values.put(COLUMN_CUSTOM_BPM, item.getCustomBpm());
            values.put(COLUMN_START_TIME, item.getTrimStartSamples());
            values.put(COLUMN_END_TIME, item.getTrimEndSamples());
			Timber.tag("INSERTSONG").e(String.valueOf(s.id));
			Timber.tag("INSERTSONG").e(values.toString());

			db.insert(TABLE_PLAYLIST_ITEMS, null, values);
			i++;
		}
	}

	/**
	 * Runs the column upgrade on the writable database before every full read, then passes null so
	 * the private overload opens the readable database under its read lock.
	 */
	public List<Playlist> getAllPlaylists() {

		SQLiteDatabase db = this.getWritableDatabase();
		alterAllTables(db);
		return getAllPlaylists(null);
	}

	private List<Playlist> getAllPlaylists(SQLiteDatabase db) {
		List<Playlist> result = new ArrayList<>();
		readLock("getAllPlaylists");
		if (db == null) {
			db = getReadableDatabase();
		}
		Cursor cursor = null;
		Cursor mixpointCursor = null;
		Cursor playlistCursor = null;

		try {


				// Distinct playlist rows sorted by name; each playlist's songs are loaded in
				// song_index order through getPlaylistItems.
				playlistCursor = db.query(true, TABLE_PLAYLISTS, new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_TYPE, COLUMN_COVER , COLUMN_SUB_ID, COLUMN_FLAT_ICON_ID},
						null, null, null, null, COLUMN_NAME, null);
				while (playlistCursor.moveToNext()) {

					Playlist p = new Playlist(playlistCursor.getString(1), playlistCursor.getString(2), playlistCursor.getString(3),playlistCursor.getInt(4),playlistCursor.getInt(5));
					result.add(p);


					cursor = getPlaylistItems(db, playlistCursor.getLong(0));

					while (cursor.moveToNext()) {
						Timber.d("getAllPlaylists song %s", cursor.getString(0));
						if (cursor.getString(0) == null) {
							continue;
						}
						Song s = createSong(cursor, p.getName());
						PlaylistItem item = createPlayListItem(cursor, s);
						p.getPlaylistItems().add(item);
					}

					mixpointCursor = getMixpoints(db, playlistCursor.getString(1));
					while (mixpointCursor.moveToNext()) {
						Mixpoint item = createMixpoint(mixpointCursor);
						p.getMixpoints().put(item.outIndex(), item );
						Timber.d("getAllPlaylists put mixpoint %s", item);
					}
				}




		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (playlistCursor != null){
				playlistCursor.close();
			}
			if (cursor != null) {
				cursor.close();
			}
			if (mixpointCursor != null) {
				mixpointCursor.close();
			}
			readUnlock("getAllPlaylists");
		}

		return result;
	}

	/**
	 * Expects a cursor shaped like getPlaylistItems: positions 0, 1 and 2 are the song's name,
	 * path and bpm, and the other fields are read by column name. The index comes from the
	 * playlist item row, not from the song row.
	 */
	private Song createSong(Cursor c, String playlistName) {
		Song song = new Song(c.getString(0), c.getString(1), c.getInt(2));
		song.index = c.getInt(c.getColumnIndex(COLUMN_INDEX));
		song.type = c.getString(c.getColumnIndex(COLUMN_TYPE));
		song.albumCover = c.getString(c.getColumnIndex(COLUMN_ALBUM_ART));
		song.length = c.getInt(c.getColumnIndex(COLUMN_SONG_LENGTH));
		song.reference = c.getString(c.getColumnIndex(COLUMN_REFERENCE));
		song.encoderDelay = c.getInt(c.getColumnIndex(COLUMN_DELAY));
		song.encoderPadding = c.getInt(c.getColumnIndex(COLUMN_PADDING));
		song.playlist = playlistName;
		song.artist = c.getString(c.getColumnIndex(COLUMN_ARTIST));
		song.id = c.getInt(c.getColumnIndex(COLUMN_ID));
		song.sub_id = c.getInt(c.getColumnIndex(COLUMN_SUB_ID));
		song.flatIcon_id = c.getInt(c.getColumnIndex(COLUMN_FLAT_ICON_ID));

		return song;
	}

	/**
	 * Inner join of items with songs, so an item whose song row is gone is not returned; the rows
	 * are sorted by song_index, which decides the playlist's order.
	 */
	private static Cursor getPlaylistItems(final SQLiteDatabase db, long playlistId) {
		String sql = "SELECT s.name, s.path, s.bpm, s.delay, s.padding, s.type, s.album_art, s.song_length, " +
				"s.reference, ps.song_index, s.artist, s.id, ps.customBpm, ps.startTime, ps.endTime, s.sub_id, s.flat_icon_id FROM " + TABLE_PLAYLIST_ITEMS +
				" AS ps JOIN " + TABLE_SONGS + " AS s ON ps." + COLUMN_SONG + "=s." + COLUMN_ID +
				" WHERE ps." + COLUMN_PLAYLIST + "=?" + " ORDER BY ps." + COLUMN_INDEX;
		return db.rawQuery(sql, new String[]{ Long.toString(playlistId) });
	}

	/**
	 * Each of custom bpm and trim start and end is copied only when its column is not NULL;
	 * otherwise the PlaylistItem keeps whatever value its constructor gives.
	 */
	private PlaylistItem createPlayListItem(Cursor c, Song s) {
		PlaylistItem item = new PlaylistItem(s);
		int customBpmIndex = c.getColumnIndex(COLUMN_CUSTOM_BPM);
		if (!c.isNull(customBpmIndex)) {
			item.setCustomBpm(c.getInt(customBpmIndex));
		}
		int startTimeIndex = c.getColumnIndex(COLUMN_START_TIME);
		if (!c.isNull(startTimeIndex)) {
			item.setTrimStartSamples(c.getLong(startTimeIndex));
		}
		int endTimeIndex = c.getColumnIndex(COLUMN_END_TIME);
		if (!c.isNull(endTimeIndex)) {
			item.setTrimEndSamples(c.getLong(endTimeIndex));
		}
		return item;
	}

	/**
	 * Only for update of db.
	 *
	 * @param oldVersion
	 */
	private List<Playlist> getAllPreviousPlaylists(SQLiteDatabase db, final int oldVersion) {
		readLock("getAllPreviousPlaylists");
		if (db == null) {
			db = getReadableDatabase();
		}
		Cursor cursor = null;
		Cursor playlistCursor = null;
		try {
			List<Playlist> result = new ArrayList<>();

			playlistCursor = db.query(true, TABLE_PLAYLISTS, new String[]{ COLUMN_ID, COLUMN_NAME, COLUMN_TYPE },
									  null, null, null, null, COLUMN_NAME, null);
			while (playlistCursor.moveToNext()) {

				Playlist p = new Playlist(playlistCursor.getString(1), playlistCursor.getString(2), null,null,null);
				result.add(p);

				if (oldVersion < 21) {
					String sql = "SELECT s.name, s.path, s.bpm, s.type, s.album_art, s.song_length, ps.song_index, s.id FROM " + TABLE_PLAYLISTS_SONGS +
								 " AS ps JOIN " + TABLE_SONGS + " AS s ON ps." + COLUMN_SONG + "=s." + COLUMN_ID +
								 " WHERE ps." + COLUMN_PLAYLIST + "=?" + " ORDER BY ps." + COLUMN_INDEX;
					cursor = db.rawQuery(sql, new String[]{ Long.toString(playlistCursor.getLong(0)) });
				} else {
					String sql = "SELECT s.name, s.path, s.bpm, s.type, s.album_art, s.song_length, ps.song_index, s.id, ps.customBpm, ps.startTime, ps.endTime FROM " + TABLE_PLAYLIST_ITEMS +
								 " AS ps JOIN " + TABLE_SONGS + " AS s ON ps." + COLUMN_SONG + "=s." + COLUMN_ID +
								 " WHERE ps." + COLUMN_PLAYLIST + "=?" + " ORDER BY ps." + COLUMN_INDEX;
					cursor = db.rawQuery(sql, new String[]{ Long.toString(playlistCursor.getLong(0)) });
				}


				while (cursor.moveToNext()) {
					Timber.d("Get song %s", cursor.getString(0));
					if (cursor.getString(0) == null) {
						continue;
					}
					// Column positions follow the SELECT above: 3 type, 4 album art, 5 song
					// length, and song_index is found by name.
					Song s = new Song(cursor.getString(0), cursor.getString(1), cursor.getInt(2));
					s.index = cursor.getInt(cursor.getColumnIndex(COLUMN_INDEX));
					if (cursor.getString(3) != null) {
						s.type = cursor.getString(3);
					}
					if (cursor.getString(4) != null) {
						s.albumCover = cursor.getString(4);
					}
					s.length = cursor.getInt(5);
					s.playlist = p.getName();

					PlaylistItem item = createPlayListItem(cursor, s);
					p.getPlaylistItems().add(item);
				}
				// Closed at the end of each playlist because the variable is reassigned for the
				// next one; the finally block covers a cursor left open by an exception.
				cursor.close();
			}

			return result;
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (playlistCursor != null) {
				playlistCursor.close();
			}
			readUnlock("getAllPreviousPlaylists");
		}
		return Collections.emptyList();
	}

	/**
	 * Returns every song row that has a name, including songs not used by any playlist. For
	 * app-owned songs it also looks up the name of a playlist of that type that contains the song,
	 * and the song's index in that playlist.
	 */
	public List<Song> getAllSongs() {
		readLock("getAllSongs");
		SQLiteDatabase db = getReadableDatabase();
		List<Song> result = new ArrayList<>();
		Cursor playlistSongsCursor = null;
		Cursor cursor = null;
		try {
			playlistSongsCursor = db.query(TABLE_SONGS, new String[]{ COLUMN_ID, COLUMN_NAME, COLUMN_PATH, COLUMN_BPM, COLUMN_TYPE,
					COLUMN_ALBUM_ART, COLUMN_SONG_LENGTH, COLUMN_DELAY, COLUMN_PADDING, COLUMN_REFERENCE, COLUMN_ARTIST ,COLUMN_SUB_ID,COLUMN_FLAT_ICON_ID},
					null, null, null, null, null, null);
			int playlistId = 0;
			while (playlistSongsCursor.moveToNext()) {
				Timber.d("Get song %s", playlistSongsCursor.getString(1));
				if (playlistSongsCursor.getString(1) == null) {
					continue;
				}
				Song s = new Song(playlistSongsCursor.getString(1), playlistSongsCursor.getString(2), playlistSongsCursor.getInt(3), playlistSongsCursor.getInt(11), playlistSongsCursor.getInt(12));
				s.id = playlistSongsCursor.getInt(playlistSongsCursor.getColumnIndex(COLUMN_ID));
				s.length = playlistSongsCursor.getInt(playlistSongsCursor.getColumnIndex(COLUMN_SONG_LENGTH));
				s.encoderDelay = playlistSongsCursor.getInt(playlistSongsCursor.getColumnIndex(COLUMN_DELAY));
				s.encoderPadding = playlistSongsCursor.getInt(playlistSongsCursor.getColumnIndex(COLUMN_PADDING));
				s.reference = playlistSongsCursor.getString(playlistSongsCursor.getColumnIndex(COLUMN_REFERENCE));
				s.artist = playlistSongsCursor.getString(playlistSongsCursor.getColumnIndex(COLUMN_ARTIST));

				if (playlistSongsCursor.getString(4) != null) {
					s.type = playlistSongsCursor.getString(4);
					if (s.type.equals(SWEDEBEAT_TYPE)) {
						String sql = "SELECT p." + COLUMN_NAME + ", p." + COLUMN_ID + " FROM " +
								TABLE_PLAYLISTS + " AS p JOIN " + TABLE_PLAYLIST_ITEMS + " AS ps ON p." + COLUMN_ID +
								"=ps." + COLUMN_PLAYLIST + " WHERE ps." + COLUMN_SONG + "=? AND p." + COLUMN_TYPE + "=?";
						cursor = db.rawQuery(sql, new String[]{ Integer.toString(playlistSongsCursor.getInt(0)), SWEDEBEAT_TYPE });
						// Only the first matching playlist is used when the song appears in
						// several.
						if (cursor.moveToFirst()) {
							s.playlist = cursor.getString(0);
							playlistId = cursor.getInt(1);
						}
						cursor.close();
						cursor = db.query(true, TABLE_PLAYLIST_ITEMS, new String[]{ COLUMN_INDEX },
								COLUMN_SONG + "=? AND " + COLUMN_PLAYLIST + "=?",
								new String[]{ Integer.toString(playlistSongsCursor.getInt(0)), Integer.toString(playlistId) },
								null, null, null, null);
						if (cursor.moveToFirst()) {
							s.index = cursor.getInt(0);
						}
						s.sub_id = playlistSongsCursor.getInt(playlistSongsCursor.getColumnIndex(COLUMN_SUB_ID));
						s.flatIcon_id = playlistSongsCursor.getInt(playlistSongsCursor.getColumnIndex(COLUMN_FLAT_ICON_ID));
					}
				}

				if (playlistSongsCursor.getString(5) != null) {
					s.albumCover = playlistSongsCursor.getString(5);
				}
				result.add(s);
			}
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (playlistSongsCursor != null) {
				playlistSongsCursor.close();
			}
			if (cursor != null) {
				cursor.close();
			}

			readUnlock("getAllSongs");
		}

		return result;
	}

	/**
	 * Names are unique through addPlaylist, so this is a plain existence check; an exception gives
	 * false.
	 */
	public boolean playlistExists(String name) {
		Timber.d("Check if playlist exists: %s", name);
		readLock("playlistExists");
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(true, TABLE_PLAYLISTS, new String[]{ COLUMN_ID, COLUMN_TYPE }, COLUMN_NAME + "=?",
							  new String[]{ name }, null, null, null, null);
			Timber.d("Found playlist: %s", cursor.getCount() > 0);
			return cursor.getCount() > 0;
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			readUnlock("playlistExists");
		}
		return false;
	}

	/**
	 * A non-empty reference is matched against the reference column; otherwise the song is matched
	 * by name. An exception gives false.
	 */
	public boolean songExists(String name, String reference) {
		readLock("songExists");
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			if (reference != null && reference.length() > 0) {
				cursor = db.query(true, TABLE_SONGS, new String[]{ COLUMN_ID }, COLUMN_REFERENCE + "=?",
								  new String[]{ reference }, null, null, null, null);
			} else {
				cursor = db.query(true, TABLE_SONGS, new String[]{ COLUMN_ID }, COLUMN_NAME + "=?",
									new String[]{ name }, null, null, null, null);
			}
			return cursor.getCount() > 0;
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			readUnlock("songExists");
		}
		return false;
	}

	/**
	 * The read lock is released on both branches: in finally when the path is not null, and in the
	 * else branch when it is. A null or empty path gives false without a query.
	 */
	public boolean songExistsByPath(String path) {
		boolean statusValue = false;
		readLock("songExistsByPath");
		SQLiteDatabase db = getReadableDatabase();
		if(path != null){
			Cursor cursor = null;
			try {
				if (path.length() > 0) {
					cursor = db.query(true, TABLE_SONGS, new String[]{ COLUMN_ID }, COLUMN_PATH + "=?",
							new String[]{ path }, null, null, null, null);
					statusValue =  cursor.getCount() > 0;
				}
			} catch (Exception e) {
				Timber.e(e, e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				readUnlock("songExistsByPath");
			}
		} else {
			readUnlock("songExistsByPath");
		}

		return statusValue;
	}

	/**
	 * Builds a songs row. Optional fields are added only when not null, so SQLite leaves those
	 * columns NULL. When the song has no type, its playlist name is stored as the type instead;
	 * for example a song with type null and playlist "Run" is saved with type "Run".
	 */
	private static ContentValues getSongValues(final Song song) {
		Timber.d("Add song: %s", song.name);
		final ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, song.name);
		values.put(COLUMN_PATH, song.path);
		values.put(COLUMN_BPM, song.bpm);
		values.put(COLUMN_DELAY, song.encoderDelay);
		values.put(COLUMN_PADDING, song.encoderPadding);
		values.put(COLUMN_SONG_LENGTH, song.length);
		values.put(COLUMN_REFERENCE, song.reference);
		if (song.albumCover != null) {
			values.put(COLUMN_ALBUM_ART, song.albumCover);
		}
		if(song.artist != null){
			values.put(COLUMN_ARTIST, song.artist);
		}
		if(song.sub_id != null){
			values.put(COLUMN_SUB_ID, song.sub_id);
		}
		if(song.flatIcon_id != null){
			values.put(COLUMN_FLAT_ICON_ID, song.flatIcon_id);
		}
		if (song.type != null) {
			values.put(COLUMN_TYPE, song.type);
		} else if (song.playlist != null) {
			values.put(COLUMN_TYPE, song.playlist);
		}

		return values;
	}

	/**
	 * Inserts the song as a new row without checking for an existing one; an exception rolls the
	 * transaction back and is only logged.
	 */
	public void addSong(final Song song) {
		writeLock("addSong");
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			db.insert(TABLE_SONGS, null, getSongValues(song));
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
			db.endTransaction();
		} finally {

			writeUnlock("addSong");
		}
	}

	/**
	 * The song row is found by positive id first, then by a non-empty reference, then by name. Its
	 * item rows in every playlist and its song_info row (matched by the song's path) are deleted
	 * in the same transaction. When nothing matches, the empty transaction is committed and true
	 * is still returned.
	 */
	public boolean removeSong(final Song song) {
		Timber.d("Delete song with name %s and ID = %s", song.name, song.id);
		writeLock("removeSong");
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			db.beginTransaction();

			if (song.id > 0) {
				cursor = db.query(true, TABLE_SONGS, new String[]{ COLUMN_ID }, COLUMN_ID + "=?",
								  new String[]{ Long.toString(song.id) }, null, null, null, null);
			} else if (song.reference != null && song.reference.length() > 0){
				cursor = db.query(true, TABLE_SONGS, new String[]{ COLUMN_ID }, COLUMN_REFERENCE + "=?",
						new String[]{ song.reference }, null, null, null, null);
			} else {
				cursor = db.query(true, TABLE_SONGS, new String[]{ COLUMN_ID }, COLUMN_NAME + "=?",
						new String[]{ song.name }, null, null, null, null);
			}

			if (cursor.moveToFirst()) {
				final long id = cursor.getLong(0);
				Timber.d("Delete song with id %s", id);
				db.delete(TABLE_SONGS, COLUMN_ID + "=?", new String[]{ Long.toString(id) });
				db.delete(TABLE_PLAYLIST_ITEMS, COLUMN_SONG + "=?", new String[]{ Long.toString(id) });
				db.delete(TABLE_SONG_INFO, COLUMN_PATH + "=?", new String[]{ song.path });
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			return true;
		} catch (Exception e) {
			Timber.d(e, e.getMessage());
			db.endTransaction();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			writeUnlock("removeSong");
		}
	}

	/**
	 * Stores a mixpoint as the only row for its playlist name, out index and in index: an existing
	 * row with the same three values is removed first. removeMixpoint takes the write lock again,
	 * which this thread already holds and may re-enter.
	 */
	public void addMixpoint(final Mixpoint mixpoint) {
		Timber.d("addMixpoint %s", mixpoint);
		ContentValues values = getMixpointValues(mixpoint,null, null);

		writeLock("addMixpoint");
		SQLiteDatabase db = getWritableDatabase();
		try {
			if(checkMixPointExists(mixpoint)){
				Log.e("Yes exits","Yes");
				removeMixpoint(mixpoint);
				Log.e("Yes exits","Deleted Now");
			}
			db.beginTransaction();
			db.insert(TABLE_MIXPOINTS, null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
			db.endTransaction();
		} finally {

			writeUnlock("addMixpoint");
		}
	}

	/**
	 * Has no lock of its own and relies on the caller's; any exception counts as "not found".
	 */
	private boolean checkMixPointExists(final Mixpoint mixpoint) {
	    int count = 0;
	    try{
            SQLiteDatabase mDatabase = getReadableDatabase();
            // Query Mixpoint exists or not
            String selectQuery = "SELECT * FROM " + TABLE_MIXPOINTS +
                    " WHERE " + COLUMN_PLAYLIST_NAME + " = ? AND " + COLUMN_CF_ITEM_OUT + " = ? AND " + COLUMN_CF_ITEM_IN + " = ?";
            Log.e("checkMixPointExists Url : ", selectQuery);
            Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{ mixpoint.playlistName(),
                    String.valueOf(mixpoint.outIndex()), String.valueOf(mixpoint.inIndex()) });
            Log.e("Cursor Count : ", cursor.getCount() + "");
            count = cursor.getCount();
            cursor.close();
        }catch (Exception e){
	        e.printStackTrace();
	        return false;
        }

		return count>0;
    }

	public void removeMixpoint(final Mixpoint mixpoint){
		writeLock("removeMixpoint");
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();

			db.delete(TABLE_MIXPOINTS, COLUMN_PLAYLIST_NAME + "=? AND " + COLUMN_CF_ITEM_OUT  + "=? AND " + COLUMN_CF_ITEM_IN  + "=?",
								  new String[]{ mixpoint.playlistName(), String.valueOf(mixpoint.outIndex()), String.valueOf(mixpoint.inIndex()) });

			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
			db.endTransaction();
		} finally {

			writeUnlock("removeMixpoint");
		}
	}

	/**
	 * Replaces all mixpoint rows saved under the playlist's name with the contents of its mixpoint
	 * map, stamping each with the playlist's sub_id and flat icon id. The caller owns the
	 * transaction.
	 */
	private static void updateMixpoints(SQLiteDatabase db, final Playlist playlist) {
		db.delete(TABLE_MIXPOINTS, COLUMN_PLAYLIST_NAME + "=?", new String[]{ playlist.getName() });

		for (final Mixpoint item : playlist.getMixpoints().values()) {
			db.insert(TABLE_MIXPOINTS, null, getMixpointValues(item, playlist.getSub_id(),playlist.getFlatIcon_id()));
		}
	}

	private static Cursor getMixpoints(SQLiteDatabase db, String playlistName) {
		return db.query(true, TABLE_MIXPOINTS, new String[]{
						COLUMN_PLAYLIST_NAME,
						COLUMN_CF_PATH_OUT,
						COLUMN_CF_PATH_IN,
						COLUMN_CF_ITEM_OUT,
						COLUMN_CF_ITEM_IN,
						COLUMN_CF_DURATION_SECONDS,
						COLUMN_CF_FADE_OUT_END,
						COLUMN_CF_FADE_IN_START,
						COLUMN_CF_FADE_OUT_END_VOLUME,
						COLUMN_CF_FADE_IN_START_VOLUME,
						COLUMN_SUB_ID,
						COLUMN_FLAT_ICON_ID},
				COLUMN_PLAYLIST_NAME + "=?", new String[]{ playlistName },
				null, null, null, null);
	}

	/**
	 * sub_id and flatIcon_id are optional; addMixpoint passes null for both, so those columns stay
	 * NULL for mixpoints added one at a time.
	 */
	private static ContentValues getMixpointValues(final Mixpoint mixpoint, Integer sub_id, Integer flatIcon_id) {
		final ContentValues values = new ContentValues();
		values.put(COLUMN_PLAYLIST_NAME, mixpoint.playlistName());
		values.put(COLUMN_CF_PATH_OUT, mixpoint.outSongPath());
		values.put(COLUMN_CF_PATH_IN, mixpoint.inSongPath());
		values.put(COLUMN_CF_ITEM_OUT, mixpoint.outIndex());
		values.put(COLUMN_CF_ITEM_IN, mixpoint.inIndex());
		values.put(COLUMN_CF_DURATION_SECONDS, mixpoint.durationSeconds());
		values.put(COLUMN_CF_FADE_OUT_END, mixpoint.fadeOutEnd());
		values.put(COLUMN_CF_FADE_IN_START, mixpoint.fadeInStart());
		values.put(COLUMN_CF_FADE_OUT_END_VOLUME, mixpoint.fadeOutEndVolume());
		values.put(COLUMN_CF_FADE_IN_START_VOLUME, mixpoint.fadeInStartVolume());
		if(sub_id != null){
			values.put(COLUMN_SUB_ID, sub_id);
		}
		if(flatIcon_id != null){
			values.put(COLUMN_FLAT_ICON_ID, flatIcon_id);
		}
		return values;
	}

	/**
	 * Reads every value by column name, so it works with any query whose projection includes these
	 * columns.
	 */
	private static Mixpoint createMixpoint(final Cursor c) {
		return Mixpoint.create(
				c.getString(c.getColumnIndex(COLUMN_PLAYLIST_NAME)),
				c.getString(c.getColumnIndex(COLUMN_CF_PATH_OUT)),
				c.getString(c.getColumnIndex(COLUMN_CF_PATH_IN)),
				c.getInt(c.getColumnIndex(COLUMN_CF_ITEM_OUT)),
				c.getInt(c.getColumnIndex(COLUMN_CF_ITEM_IN)),
				c.getInt(c.getColumnIndex(COLUMN_CF_DURATION_SECONDS)),
				c.getFloat(c.getColumnIndex(COLUMN_CF_FADE_OUT_END)),
				c.getFloat(c.getColumnIndex(COLUMN_CF_FADE_IN_START)),
				c.getFloat(c.getColumnIndex(COLUMN_CF_FADE_OUT_END_VOLUME)),
				c.getFloat(c.getColumnIndex(COLUMN_CF_FADE_IN_START_VOLUME))
		);
	}

	/**
	 * Uses the unique path column with CONFLICT_REPLACE, so analysing the same file again replaces
	 * its earlier row instead of failing.
	 */
	public void addSongInfo(final SongInfo info) {
		final ContentValues values = getSongInfoValues(info);

		writeLock("addSongInfo");
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			db.insertWithOnConflict(TABLE_SONG_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
			db.endTransaction();
		} finally {

			writeUnlock("addSongInfo");
		}
	}

	/**
	 * Returns null when no row has that path or when the query throws; the try-with-resources
	 * closes the cursor before the lock is released in finally.
	 */
	public SongInfo getSongInfo(final String path) {
		final String[] projection = {
				COLUMN_PATH,
				COLUMN_ARTIST,
				COLUMN_TITLE,
				COLUMN_DURATION_SAMPLES,
				COLUMN_DURATION_SECONDS,
				COLUMN_BPM,
				COLUMN_META_BPM,
				COLUMN_WAVEFORM,
				COLUMN_SUB_ID,
				COLUMN_FLAT_ICON_ID};

		readLock("getSongInfo");
		SQLiteDatabase db = getReadableDatabase();
		SongInfo result = null;
		try (Cursor c = db.query(true, TABLE_SONG_INFO, projection,
								 COLUMN_PATH + "=?", new String[]{ path }, null, null, null, null)) {
			if (c.moveToFirst()) {
				result = createSongInfo(c);
			}
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			readUnlock("getSongInfo");
		}

		return result;
	}

	/**
	 * Returns only name, path, bpm and id, for the lowest-id row with that path, or null when
	 * there is none or the query throws. It runs on the caller's database inside the caller's
	 * transaction.
	 */
	private static Song getSongByPath(final SQLiteDatabase db, final String path, String playListName) {
		final String[] whereArgs = { path };
		String sql = "SELECT s.name, s.path, s.bpm, s.id FROM " +
				TABLE_SONGS + " s WHERE s." + COLUMN_PATH + "=?" + " ORDER BY s." + COLUMN_ID;
		Song result = null;
		try (Cursor c = db.rawQuery(sql, whereArgs)) {
			if (c.moveToFirst()) {
				result = new Song(c.getString(0), c.getString(1), c.getInt(2));
				result.id = c.getInt(c.getColumnIndex(COLUMN_ID));
			}
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		}
		return result;
	}

	private static SongInfo createSongInfo(final Cursor c) {
		SongInfo info = new SongInfo(
				c.getString(c.getColumnIndex(COLUMN_PATH)),
				c.getString(c.getColumnIndex(COLUMN_ARTIST)),
				c.getString(c.getColumnIndex(COLUMN_TITLE)),
				c.getLong(c.getColumnIndex(COLUMN_DURATION_SAMPLES)),
				c.getDouble(c.getColumnIndex(COLUMN_DURATION_SECONDS)),
				c.getFloat(c.getColumnIndex(COLUMN_BPM)),
				c.getFloat(c.getColumnIndex(COLUMN_META_BPM)),
				c.getBlob(c.getColumnIndex(COLUMN_WAVEFORM))
		);
		info.setSub_id(c.getInt(c.getColumnIndex(COLUMN_SUB_ID)));
		info.setFlatIcon_id(c.getInt(c.getColumnIndex(COLUMN_FLAT_ICON_ID)));
		return info;
	}

	/**
	 * Unlike getSongValues, every field is put even when null, so a row replaced through
	 * addSongInfo loses any value that is now missing.
	 */
	private static ContentValues getSongInfoValues(final SongInfo info) {
		final ContentValues values = new ContentValues();
		values.put(COLUMN_PATH, info.getSongPath());
		values.put(COLUMN_ARTIST, info.getArtist());
		values.put(COLUMN_TITLE, info.getTitle());
		values.put(COLUMN_DURATION_SAMPLES, info.getDurationSamples());
		values.put(COLUMN_DURATION_SECONDS, info.getDurationSeconds());
		values.put(COLUMN_BPM, info.getBpm());
		values.put(COLUMN_META_BPM, info.getMetaBpm());
		values.put(COLUMN_WAVEFORM, info.getWaveform());
		values.put(COLUMN_SUB_ID, info.getSub_id());
		values.put(COLUMN_FLAT_ICON_ID, info.getFlatIcon_id());

		return values;
	}

	/**
	 * The row key is the string Utils.md5 returns for title + artist + the current UTC timestamp
	 * string, with a null title or artist treated as "". An existing row is therefore found only
	 * when the same title, artist and timestamp string occur again.
	 */
	public void insertUpdatePlayBackCount(Song item){
		String songTitle = item.name == null ? "" : item.name;
		String artistName = item.artist == null ? "" : item.artist;
		String timeStamp =  Utils.getUtcDateTimeAsString();
		String trackReference = Utils.md5(songTitle+artistName+timeStamp);
		if(trackReference.length() > 0)
		{
			int prevCount = getPlayBackCount(trackReference);
			ContentValues values = new ContentValues();
			Timber.tag("PlayBackCount").d("Prev count = %s", prevCount);
			// -1 from getPlayBackCount means no row: a new row starts at count 1. Otherwise only
			// the count column is updated, for example 3 becomes 4, and date, title and length
			// stay as first stored.
			if(prevCount == -1){
				values.put(COLUMN_REFERENCE, trackReference);
				values.put(COLUMN_SONG, songTitle);
				values.put(COLUMN_ARTIST, artistName);
				values.put(COLUMN_DATE, timeStamp);
				values.put(COLUMN_COUNT, 1);
				values.put(COLUMN_SONG_LENGTH, item.length);
			}else{
				values.put(COLUMN_COUNT, prevCount+1);
			}
			writeLock("insertUpdatePlayBackCount");
			SQLiteDatabase db = getWritableDatabase();
			try {
				db.beginTransaction();
				if(prevCount == -1){
					db.insert(TABLE_PLAYBACKS, null, values);
					Timber.tag("PlayBackCount").d("Inserted for date = %s and reference = %s and count = %s", timeStamp, songTitle,values.get(COLUMN_COUNT));
					Log.e("insertPlayBackCount", item.name);
				}else{
					db.update(TABLE_PLAYBACKS, values, COLUMN_REFERENCE+" = ? " , new String[]{trackReference});
					Timber.tag("PlayBackCount").d("Updated for date = %s and reference = %s and count = %s", timeStamp, songTitle,values.get(COLUMN_COUNT));
					Log.e("UpdatePlayBackCount", item.name);

				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				Timber.e(e, e.getMessage());
				db.endTransaction();
			} finally {

				writeUnlock("insertUpdatePlayBackCount");
			}

		}
	}

	/**
	 * Returns the stored count for the reference, or -1 when there is no row or the query throws.
	 */
	private int getPlayBackCount(String reference){
		int count = -1;
		readLock("getPlayBackCount");
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.query(true, TABLE_PLAYBACKS, new String[]{ COLUMN_COUNT }, COLUMN_REFERENCE +" = ?",
					new String[]{ reference }, null, null, null, null);
			if(cursor.getCount() > 0){
				cursor.moveToNext();
				count = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT));

			}
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			readUnlock("getPlayBackCount");
		}
		return count;
	}

	/**
	 * Reads the playbacks table as it is, one PlaybackStats per row, with no ordering; an
	 * exception returns the items read so far.
	 */
	public ArrayList<PlaybackStats> getAllPlayBackStats() {
		ArrayList<PlaybackStats> myPlayBacks = new ArrayList<>();
		readLock("getAllPlayBackStats");
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {

			cursor = db.query(true, TABLE_PLAYBACKS, new String[]{ COLUMN_REFERENCE, COLUMN_SONG, COLUMN_ARTIST, COLUMN_COUNT, COLUMN_DATE, COLUMN_SONG_LENGTH },
					null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				PlaybackStats item = new PlaybackStats();
				item.reference = cursor.getString(cursor.getColumnIndex(COLUMN_REFERENCE));
				item.songTitle = cursor.getString(cursor.getColumnIndex(COLUMN_SONG));
				item.artistName = cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST));
				item.count = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT));
				item.date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
				item.duration = cursor.getInt(cursor.getColumnIndex(COLUMN_SONG_LENGTH));
				myPlayBacks.add(item);
			}
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			readUnlock("getAllPlayBackStats");
		}

		return myPlayBacks;
	}

	/**
	 * Removes every playback row in one delete, without a transaction.
	 */
	public void removeAllPlayBackCountOnLogout() {
		writeLock("removeAllPlayBackCountOnLogout");
		SQLiteDatabase db = getReadableDatabase();
		try {
			db.delete(TABLE_PLAYBACKS, null, null);
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			writeUnlock("removeAllPlayBackCountOnLogout");
		}
	}

	public void removePlayBackCount(PlaybackStats item)
	{
		writeLock("removePlayBackCount");
		SQLiteDatabase db = getReadableDatabase();
		try {
			db.delete(TABLE_PLAYBACKS, COLUMN_REFERENCE  +" = ?", new String[]{item.reference});
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			writeUnlock("removePlayBackCount");
		}
	}

	/**
	 * Empties items, playlists, songs and playbacks; mixpoints and song_info are kept.
	 */
	public void cleanBeforeRestore(){
		writeLock("cleanBeforeRestore");
		SQLiteDatabase db = getReadableDatabase();
		try {
			db.delete(TABLE_PLAYLIST_ITEMS, null, null);
			db.delete(TABLE_PLAYLISTS, null, null);
			db.delete(TABLE_SONGS, null, null);
			db.delete(TABLE_PLAYBACKS, null, null);

		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			writeUnlock("cleanBeforeRestore");
		}
	}

	/**
	 * Does the same deletes as cleanBeforeRestore, then deletes the music folder from storage, all
	 * while holding the write lock.
	 */
	public void cleanOnLogout(){
		writeLock("cleanOnLogout");
		SQLiteDatabase db = getReadableDatabase();
		try {

			db.delete(TABLE_PLAYLIST_ITEMS, null, null);
			db.delete(TABLE_PLAYLISTS, null, null);
			db.delete(TABLE_SONGS, null, null);
			db.delete(TABLE_PLAYBACKS, null, null);
			Utils.deleteRecursive(Utils.getMusicFolder(SwedebeatApp.getInstance()));
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			writeUnlock("cleanOnLogout");
		}
	}

	/**
	 * Finds the items whose song carries the given sub_id in playlists of any type other than the
	 * app-owned one. A playlist whose type is NULL does not match, because NULL <> value is not
	 * true in SQL. For each row the playlist is loaded by name, passed to Playlist.moveSubsToLast
	 * and saved again with updatePlaylist, which rewrites the indexes from 0. A playlist with
	 * several matching items is therefore reloaded and saved once per item.
	 */
	public void cleanSubscription(Integer subId){
		writeLock("cleanSubscription");
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT  p."+COLUMN_ID+ ", p."+COLUMN_NAME+", ps." + COLUMN_INDEX + ", s." + COLUMN_PATH + ", s." + COLUMN_SUB_ID + " FROM " + TABLE_PLAYLIST_ITEMS +
				" AS ps  JOIN " + TABLE_SONGS + " AS s ON ps." + COLUMN_SONG + "=s." + COLUMN_ID +
				" JOIN " + TABLE_PLAYLISTS + " AS p" + " ON " + "ps." + COLUMN_PLAYLIST + "=p." + COLUMN_ID +

				" WHERE s."+COLUMN_SUB_ID+ "=?" + " and p." + COLUMN_TYPE + "<> ? ORDER BY ps." + COLUMN_INDEX;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[]{ subId.toString() , SWEDEBEAT_TYPE});
			while (cursor.moveToNext()) {

				// getPlaylist takes the read lock and updatePlaylist the write lock while this
				// thread already holds the write lock; ReentrantReadWriteLock allows both.
				Playlist p = getPlaylist(cursor.getString(1));
				Playlist.moveSubsToLast(p, subId);
				updatePlaylist(p);
			}

		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			writeUnlock("cleanSubscription");
		}
	}

	/**
	 * The method name is used only in the debug log. Every readLock must be paired with exactly
	 * one readUnlock, usually in a finally block, or other threads can never obtain the write
	 * lock.
	 */
	private void readLock(final String methodName) {
		Timber.d("%s - Aquire read lock", methodName);
		readLock.lock();
		Timber.d("read lock total: %s", readWriteLock.getReadHoldCount());
	}

	private void readUnlock(final String methodName) {
		Timber.d("%s - Release read lock", methodName);
		readLock.unlock();
		Timber.d("read lock total: %s", readWriteLock.getReadHoldCount());
	}

	private void writeLock(final String methodName) {
		Timber.d("%s - Aquire write lock", methodName);
		writeLock.lock();
		Timber.d("write lock total: %s", readWriteLock.getReadHoldCount());
	}

	private void writeUnlock(final String methodName) {
		Timber.d("%s - Release write lock", methodName);
		writeLock.unlock();
		Timber.d("write lock total: %s", readWriteLock.getReadHoldCount());
	}

	/**
	 * Rebuilds the mixpoints table by copying it into mixpoints_temp, dropping the original and
	 * renaming the copy. The copy uses SELECT *, so it depends on both tables having the same
	 * columns in the same order. If mixpoints_temp already exists, its CREATE throws and the
	 * remaining steps are skipped.
	 */
	private void upgradeMixpointSettings(SQLiteDatabase db){
		try{

			if(db != null){

				db.execSQL(MIXPOINTS_CREATE_LATEST);
				db.execSQL("INSERT INTO "+TABLE_MIXPOINTS_TEMP+" SELECT * from " + TABLE_MIXPOINTS);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_MIXPOINTS);
				db.execSQL("ALTER TABLE "+TABLE_MIXPOINTS_TEMP+" RENAME TO "+TABLE_MIXPOINTS);
			}else{
				Log.e("Database is not initialised", "Yes");
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads each playlist row with that name and saves it again with the given flat icon id. Names
	 * are unique through addPlaylist, so at most one playlist is normally matched.
	 */
	public void updatePlayListByName(String name, Integer iconId){
		writeLock("updatePlayListByNameForIconId");
		final SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_PLAYLISTS, new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_TYPE, COLUMN_COVER,COLUMN_SUB_ID,COLUMN_FLAT_ICON_ID},
					COLUMN_NAME + "=?", new String[]{name}, null, null, null);
			while (cursor.moveToNext()){
				updatePlaylist(getPlaylist(cursor.getString(1)), iconId);
			}

		} catch (Exception e) {
			Timber.e(e, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			writeUnlock("updatePlayListByNameForIconId");
		}
	}

	/**
	 * Behaves like updatePlaylist(Playlist), but also writes iconId to the playlist row and,
	 * through the matching updatePlaylistItems overload, to every item and song of the playlist. A
	 * null playlist, such as getPlaylist returns for an unknown name, throws inside the try, so
	 * the transaction is ended and false is returned.
	 */
	public boolean updatePlaylist(final Playlist playlist, Integer iconId) {
		writeLock("updatePlaylistForIconId");
		final SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			db.beginTransaction();

			final ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, playlist.getName());
			values.put(COLUMN_FLAT_ICON_ID, iconId);
			if (playlist.getType() != null) {
				values.put(COLUMN_TYPE, playlist.getType());
			}

			db.update(TABLE_PLAYLISTS, values, COLUMN_NAME + "=?", new String[]{ playlist.getName() });

			cursor = db.query(TABLE_PLAYLISTS, new String[]{ COLUMN_ID },
					COLUMN_NAME + "=?", new String[]{ playlist.getName() }, null, null, null);

			if (cursor.moveToFirst()) {
				updatePlaylistItems(playlist, cursor.getLong(0), db, true, iconId);
				updateMixpoints(db, playlist);
				db.setTransactionSuccessful();
			}

			db.endTransaction();
		} catch (Exception e) {
			Timber.e(e, e.getMessage());
			db.endTransaction();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			writeUnlock("updatePlaylistForIconId");
		}

		return true;
	}

	/**
	 * Same item rewrite as the four-argument overload, but flat_icon_id is always set to iconId
	 * instead of being taken from the playlist or song.
	 */
	private static void updatePlaylistItems(final Playlist playlist, long playlistId, SQLiteDatabase db, boolean updateIndex, Integer iconId) {
		// Delete old song references
		Timber.d("Delete old song references for icon id");
		db.delete(TABLE_PLAYLIST_ITEMS, COLUMN_PLAYLIST + "=?", new String[]{ Long.toString(playlistId) });

		final ContentValues values = new ContentValues();
		values.put(COLUMN_PLAYLIST, playlistId);

		int i = 0;
		for (final PlaylistItem item : playlist.getPlaylistItems()) {
			final Song s = item.getSong();
			final long songId;
			if (s.id <= 0) {
				Song checkSong = getSongByPath(db, s.path, playlist.getName());
				if(checkSong == null){
					songId = db.insert(TABLE_SONGS, null, getSongValues(s));
				}else {
					songId = checkSong.id;
					Log.e("found old song", "updatePlaylistItems: "+ String.valueOf(songId));
				}

			} else {
				songId = s.id;
			}
			// Each referenced song row is also given the icon id, so the songs table carries the
			// same icon as the playlist's item rows.
			ContentValues iconValues = new ContentValues();
			iconValues.put(COLUMN_FLAT_ICON_ID, iconId);
			db.update(TABLE_SONGS, iconValues, COLUMN_ID + "=?", new String[]{ String.valueOf(songId)});
			if (playlist.getSub_id() != null){
				values.put(COLUMN_SUB_ID, playlist.getSub_id());
			}else{
				if(s.sub_id != null){
					values.put(COLUMN_SUB_ID, s.sub_id);
				}
			}
			values.put(COLUMN_FLAT_ICON_ID, iconId);
			values.put(COLUMN_SONG, songId);
			if (updateIndex) {
				values.put(COLUMN_INDEX, i);
			} else {
				values.put(COLUMN_INDEX, s.index > -1 ? s.index : i);
			}
			values.put(COLUMN_CUSTOM_BPM, item.getCustomBpm());
			values.put(COLUMN_START_TIME, item.getTrimStartSamples());
			values.put(COLUMN_END_TIME, item.getTrimEndSamples());
			Timber.tag("INSERTSONG").e(String.valueOf(s.id));
			Timber.tag("INSERTSONG").e(values.toString());

			db.insert(TABLE_PLAYLIST_ITEMS, null, values);
			i++;
		}
	}

}
