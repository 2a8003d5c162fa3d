package com.bellaria.lagunoerhalimahterbaik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Progress goes out as local broadcasts and is mirrored into SharedPreferences so other components
 * can query it.
 */
public class Audio598092_PlaylistManager extends IntentService {

	// actions
	public static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	// broadcasts
	public static final String BCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";

	// intent extras
	public static final String EXTRA_FILENAME =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.bellaria.lagunoerhalimahterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// shared playlist
	private static Playlist sharedPlaylist = null;	
    
    // temporary playlist and playlist builder
    private volatile Playlist.PlaylistFile playlistFile = null;
    /**
     * Volatile because the main thread reads and cancels these in onStartCommand and onDestroy
     * while the worker thread replaces them.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;
    
    // cancel flag
    private volatile boolean cancelled = false;
    
    // broadcaster
	private LocalBroadcastManager broadcaster;
	
    // status
    private volatile PlaylistState status =
    	PlaylistState.UNKNOWN;
	
	/**
	 * Constructor.
	 */
	public Audio598092_PlaylistManager () {
		super("Audio598092_PlaylistManager");
	} // end constructor
	
	/**
	 * Sets the shared playlist.
	 * <p>Used to load/save a reference to
	 * a playlist.
	 * 
	 * @param playlist		the playlist
	 */
	static void setSharedPlaylist (final Playlist playlist) {
		// Static, so the playlist outlives this service instance; EXPAND and SAVE work on it.
		sharedPlaylist = playlist;
	} // end setSharedPlaylist ()
	
	/**
	 * Returns the shared playlist.
	 * @return	the shared playlist
	 */
	static Playlist getSharedPlaylist () {
		return sharedPlaylist;
	} // end getSharedPlaylist ()
	
	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster =
			LocalBroadcastManager.getInstance(this);
	} // end onCreate ()
	
	/**
	 * A file being written while status is SAVING is left to finish; reads and writes under any
	 * other status are cancelled.
	 */
	@Override
	public void onDestroy () {
		// cancel any ongoing file operation or expansion when destroyed
		if (status != PlaylistState.SAVING &&
			playlistFile != null &&
			(playlistFile.state == Playlist.PlaylistFile.FileState.READING ||
		    playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))
		    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (playlistBuilder != null &&
			(playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.PENDING ||
			playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.RUNNING))
			playlistBuilder.cancel();
		super.onDestroy();
	} // end onDestroy ()
	
	@Override
	public int onStartCommand (
			final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, not in the queue, so it reaches the
			// operation running in onHandleIntent. The cancelled flag is only ever set to true, so
			// it stays set for this instance.
			if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (playlistFile != null)
		    	    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		    	if (playlistBuilder != null)
		    		playlistBuilder.cancel();
				stopSelf();
			} // end if
		} // end if
		// The cancel intent is still queued by super; onHandleIntent does nothing with
		// ACTION_CANCEL when it gets there.
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand ()

	@Override
	protected void onHandleIntent (final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		// load a local playlist file
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistState.LOADING);
			// extracts relevant parameters
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default limit is 86400000 ms, i.e. 24 hours; 0 or less disables the age check.
			final long maxAge =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			
			// nothing to load, cancel
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistState.ERROR_LOADING);
				broadcastError(filename, null);

			} // end if
			else {

				final Playlist playlist =
					loadPlaylistFile(filename, maxAge);

				// if cancelled in the meanwhile,
				// broadcast this and quit
				if (cancelled ||
				   (playlistFile != null && playlistFile.isCancelled()) ||
				   (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistState.CANCELLED_LOADING);
					broadcastError(filename, null);
				} // end if
				else if (playlist != null) {

					// loading completed properly
					if (playlist != null) {
						// if the playlist was successfully loaded
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// keep a reference to it in memory
						setSharedPlaylist(playlist);
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Sent after the shared playlist is set, so receivers can fetch it with
						// getSharedPlaylist.
						broadcaster.sendBroadcast(bcastIntent);
					} // end if
					
				} // end else-if
				
				// otherwise broadcast a failure to load
				// message along with the status
				else {
					// EXTRA_STATUS holds what loadPlaylistFile left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcastIntent);
				} // end else
			} // end else
		} // end if ...
		
		// expand the playlist
		else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the shared playlist, so a successful load or setSharedPlaylist
			// must come first.
			setStatus(PlaylistState.EXPANDING);
			// extracts relevant parameters
			final Playlist playlist = getSharedPlaylist();
			// nothing to expand
			if (playlist == null) {
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} // end if
			final String id = playlist.id;
			// All four resource ids are required; with the default 0, getStringArray throws
			// Resources.NotFoundException.
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descrResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs a non-empty filename and the extra set to true. A missing filename
			// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
			final boolean save = !"".equals(filename) ?
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			Playlist expPlaylist = null;

			// if cancelled before the beginning of expansion
			if (cancelled) {
				setStatus(PlaylistState.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} // end if
			// otherwise expand it from the resource arrays
			else if (playlist != null) {
				// getResources() may return null
				final Resources r = getResources();
				if (r != null) {
			    	playlistBuilder =
			    		new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (playlistBuilder != null) {
				    	final String[] files = r.getStringArray(filesResId);
				    	final String[] titles = r.getStringArray(titlesResId);
				    	final String[] descrs = r.getStringArray(descrResId);
				    	final String[] types = r.getStringArray(typesResId);
						// Source, format, label and extras are copied from the original; id and
						// name come through the constructor.
						playlistBuilder.source = playlist.source;
						playlistBuilder.format = playlist.format;
						playlistBuilder.label = playlist.label;
						playlistBuilder.extras = playlist.extras;
						expPlaylist = playlistBuilder
							.addTracks(files, titles, descrs, types).build();
					} // end if
				} // end if
			} // end else-if

			// if cancelled while expanding
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistState.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} // end if
			else if (expPlaylist != null) {
				// Order: EXPANDED status, AudioService told with the original playlist, shared
				// playlist replaced by the expanded one and broadcast, then the optional save,
				// which moves status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistState.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expPlaylist != null) {
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setSharedPlaylist(expPlaylist);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
					broadcaster.sendBroadcast(bcastIntent);
				} // end if
				// save the expanded playlist
				if (save) savePlaylist(expPlaylist, filename);
			} // end else-if
			else {
				// the playlist could not be expanded
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, id);
			} // end else
		} // end else-if
		
		// persist a playlist to local filesystem
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistState.SAVING);
			// extracts relevant parameters
			final Playlist playlist = getSharedPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null shared playlist or a missing or empty filename ends as ERROR_SAVING with
			// BCAST_ERROR.
			savePlaylist(playlist, filename);		
		
		} // end else-if
		
		// cancel any ongoing elaboration (wrong scope, do nothing)
		else if (ACTION_CANCEL.equals(action)) {
		} // end else-if
		
	} // end onHandleIntent ()
	
	/**
	 * Loads a local playlist file.
	 * <p>Also verifies whether it can be reused or
	 * whether it's already expired.
	 * 
	 * @param name		the name of the playlist file
	 * @param maxAge	maximum playlist age
	 * @return			the loaded playlist
	 */
	private Playlist loadPlaylistFile (final String name, final long maxAge) {
		// Returns null when the read is cancelled or failed, or when the file is stale or missing.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				
				// The time is taken before reading, so the read's own duration is not counted in
				// the age.
				final long now = System.currentTimeMillis();
				
				// read the local playlist file
				playlistFile.read(this, name);
				
				// skip if reading the playlist file
				// was cancelled or failed
				if (!playlistFile.isCancelled() &&
					playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
	
					// check the loaded playlist age
					final long age = now - playlistFile.timestamp;
					// if it is not too old
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						final Playlist playlist =
							new Playlist(playlistFile, this);
						setStatus(PlaylistState.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} // end if
					
					// otherwise discard it
					else {
						setStatus(PlaylistState.STALE);
					} // end else
				} // end if
				// a failed read that did not throw
				else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistState.ERROR_LOADING);
				} // end else-if
			} // end try
			catch (final FileNotFoundException e) {
				setStatus(PlaylistState.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
	        } // end catch
		} // end if
		return null;
	} // end loadPlaylistFile ()

    /**
     * Saves a playlist.
     * 
     * @param playlist		the playlist
     * @param filename		the playlist filename
     */
    private void savePlaylist (final Playlist playlist, final String filename) {
	    // Rejects a null playlist and a null or empty filename before any file is opened.
	    if (playlist == null ||
	    	filename == null || "".equals(filename)) {
	    	setStatus(PlaylistState.ERROR_SAVING);
	    	broadcastError(filename, null);
	    	return;
	    } // end if
	    setStatus(PlaylistState.SAVING);
    	// This replaces playlistFile; while status is SAVING, onDestroy does not cancel it.
    	playlistFile = new Playlist.PlaylistFile(playlist);
    	if (playlistFile == null) return;
		try {
			DataOutputStream dos = null;
			try {
	    	    // mark the file as being written
	    	    playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
	    	    // get and initialize the output streams
        	    dos = new DataOutputStream(new BufferedOutputStream(
        	    		openFileOutput(filename, Context.MODE_PRIVATE)));
				// write the playlist into the output stream
        	    playlistFile.write(dos);
        	    // COMPLETED is set before flush and close; an IOException from those in the
        	    // finally block still skips SAVED and ends as ERROR_SAVING.
        	    playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETED;
			} // end try
			catch (final IOException e) {
				playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
				// Rethrown so the outer catch reports ERROR_SAVING and broadcasts the error after
				// the stream is closed.
				throw e;
			} // end catch
			finally {
				if (dos != null) {
					try {
						dos.flush();
					} // end try
					finally {
						dos.close();
					} // end finally
				} // end if
			} // end finally
			setStatus(PlaylistState.SAVED);
			final Intent bcastIntent = new Intent();
			bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(bcastIntent);
	    } // end try
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
	    } // end catch
    } // end savePlaylist ()
    
    /**
     * Stores the status, so other activities
     * can check it.
     * 
     * @param status	the status
     */
    private void setStatus (final PlaylistState status) {
    	// The field is set first because broadcastError reads it. commit writes synchronously, so
    	// getStatus sees the new value once this returns.
    	this.status = status;
    	final SharedPreferences pref = getSharedPreferences(
    		"com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager", MODE_PRIVATE);
    	if (pref != null) {
    		final SharedPreferences.Editor e = pref.edit();
    		if (e != null) {
	    		e.putString("STATUS", status.name());
	    		e.putInt("PID", Process.myPid());
	    		e.commit();
    		} // end if
    	} // end if
    } // end setStatus ()
    
    /**
     * Static method to query the status from another activity.
     * 
     * @return	the status
     */
    static PlaylistState getStatus (final ContextWrapper context) {
    	// UNKNOWN when nothing is stored yet, or when it was stored by a process that has since
    	// ended, whose work can no longer finish. The value is stored by enum name, so renaming a
    	// PlaylistState constant makes valueOf throw for an old stored value.
    	PlaylistState status = PlaylistState.UNKNOWN;
    	final SharedPreferences pref = context.getSharedPreferences(
    		"com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager", MODE_PRIVATE);
    	if ((pref != null) && pref.contains("STATUS") && pref.getInt("PID", -1) == Process.myPid())
    		status = PlaylistState.valueOf(pref.getString("STATUS",
    			PlaylistState.UNKNOWN.name()));
    	return status;
    } // end getStatus ()
    
    /**
     * Returns whether or not there is an ongoing
     * playlist expansion service.
     * 
     * @param context	the context
     * @return			expanding
     */
    static boolean isExpanding (final ContextWrapper context) {
    	PlaylistState status = getStatus(context);
    	return status == PlaylistState.EXPANDING;
    } // end isExpanding ()
    
    /**
     * Returns whether or not there is an ongoing
     * loading or expansion service.
     * 
     * @param context	the context
     * @return			loading or expanding
     */
    static boolean isBusyLoading (final ContextWrapper context) {
    	PlaylistState status = getStatus(context);
    	return	status == PlaylistState.LOADING ||
    			status == PlaylistState.EXPANDING;
    } // end isBusyLoading ()
    
    /**
     * Returns whether or not there is an ongoing
     * saving or expansion service.
     * 
     * @param context	the context
     * @return			saving or expanding
     */
    static boolean isBusySaving (final ContextWrapper context) {
    	PlaylistState status = getStatus(context);
    	return	status == PlaylistState.SAVING ||
    			status == PlaylistState.EXPANDING;
    } // end isBusySaving ()
    
    /**
     * Static method to generate the intent to load a playlist.
     * 
     * @param context	the context
     * @param filename	the playlist filename
     */
    static Intent loadIntent (
    	final Context context, final String filename) {
    	final Intent intent = new Intent(
    		Audio598092_PlaylistManager.ACTION_LOAD, null, context,
    		Audio598092_PlaylistManager.class);
		intent.putExtra(
			Audio598092_PlaylistManager.EXTRA_FILENAME, filename);
		// ignore limit on playlist age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    } // end loadIntent ()

    /**
     * Broadcasts a loading error message.
     * 
     * @param filename	the playlist filename
     * @param id		the playlist id
     */
    private void broadcastError (final String filename, final String id) {
		// EXTRA_STATUS is the current field value, so callers set the status before calling this.
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(bcastIntent);
    } // broadcastError ()

	/**
	 * Get the action prefix.
	 * 
	 * @return the Intent action prefix
	 * @see #ACTION_LOAD
	 * @see #ACTION_SAVE
	 * @see #ACTION_EXPAND
	 * @see #BCAST_PLAYLIST_LOADED
	 * @see #BCAST_PLAYLIST_SAVED
	 * @see #BCAST_PLAYLIST_EXPANDED
	 */
	public static String getActionPrefix () {
		return "com.bellaria.lagunoerhalimahterbaik.Audio598092.PlaylistManager.";
	} // end getActionPrefix ()
	
} // end class Audio598092_PlaylistManager
