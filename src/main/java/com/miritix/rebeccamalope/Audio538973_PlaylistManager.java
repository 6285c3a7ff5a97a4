/*
 * An Android IntentService that loads a playlist from a file, rebuilds it from string-array
 * resources and saves it, reporting each outcome through local broadcasts. onHandleIntent runs
 * LOAD, EXPAND and SAVE requests one at a time on its worker thread, while onStartCommand catches
 * CANCEL on the main thread before queueing. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static helpers can report progress to other
 * components. The static loadedPlaylist is shared state: LOAD sets it, EXPAND reads and replaces
 * it and SAVE writes it out, so EXPAND and SAVE need an earlier successful LOAD.
 */
package com.miritix.rebeccamalope;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists: loading them from
 * files, expanding them and saving them. Results are reported back through
 * local broadcasts.
 */
public class Audio538973_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance and stays available to later requests
	 * until LOAD or EXPAND replaces it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.LoadTask loadTask;
	/**
	 * Set only by a CANCEL request; nothing here clears it, so later LOAD or EXPAND requests
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expandTask;

	public Audio538973_PlaylistManager() {
		super("Audio538973_PlaylistManager");
	}

	
	public static String getActionPrefix() {
		return "com.miritix.rebeccamalope.Audio538973.PlaylistManager.";
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call right after setStatus sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus stat) {
		SharedPreferences sp = getSharedPreferences(
				"com.miritix.rebeccamalope.Audio538973.PlaylistManager", Context.MODE_PRIVATE);
				
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				editor.commit();
			}
		}
	}
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		saveStatus("STATUS", stat);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
	    i.setAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
	    broadcaster.sendBroadcast(i);
	}
	
	/**
	 * The current status name travels with the error, so receivers can tell, for example,
	 * CANCELLED_LOADING from ERROR_LOADING; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
			i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(i);
	}	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				"com.miritix.rebeccamalope.Audio538973.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			String stat_text = sp.getString("STATUS", stat
					.name());
			stat = PlaylistStatus.valueOf(stat_text);
		}
		return stat;
	}
	
	static Playlist getLoadedPlaylist()  { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist pl)  { loadedPlaylist = pl; }
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static Intent buildLoadIntent(Context context, String filename) {
		// A max age of 0 disables the age check in loadPlaylist, whereas a LOAD intent without
		// this extra gets the 24-hour default.
		long default_max_age = 0;
		Intent intent = new Intent("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.LOAD", null,
				context, Audio538973_PlaylistManager.class);
		intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.MAX_AGE_MILLISECS", default_max_age);
		return intent;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// A save reuses loadTask, so the task is left alone while SAVING and only a pending or
		// running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending() )) {
				loadTask.mode = Playlist.LoadTask.LoadMode.CANCELLED;
			}
		}
		
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending() )) {
			expandTask.cancel();
		}
				
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.LOAD".equals(action)) {
				boolean error = false;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, well inside int range before
				// widening to long.
				final long maxAgeMillis = intent.getLongExtra("com.miritix.rebeccamalope.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				Playlist pl = null;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMillis);
				} else {
					error = true;
				}
				// Results are delivered only when the filename was usable and no cancel reached
				// the flag or either task; a null playlist here means stale, missing or failed,
				// which the not-loaded broadcast carries as its status.
				if (!error && !cancelled && (loadTask == null || !loadTask.isCancelled())
						&& (expandTask == null || !expandTask.isCancelled())) {
					if (pl != null) {
						loadedPlaylist = pl;
						// notify the requester
						broadcastPlaylistLoaded(filename, pl.id);
					} else {
						// notify the requester
						broadcastUnableToLoadPlaylist(filename);
					}
				} else {
					if (error) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					}
					broadcastError(filename, null);
				}

			} else if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist pl = null;
				setStatus(PlaylistStatus.EXPANDING);
				if (loadedPlaylist != null) {				
					String id = loadedPlaylist.id;
					// Each id defaults to 0, which names no resource, so the EXPAND intent must
					// supply all four string-array ids.
					int filesResId = intent.getIntExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.miritix.rebeccamalope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving is considered only for a non-empty filename; a null filename still
					// passes here, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.miritix.rebeccamalope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel received before expansion starts stops here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);		                   
						return;
					} else {						
						if (loadedPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (expandTask != null) {
									String [] files = r.getStringArray(filesResId);
									String [] titles = r.getStringArray(titleResId);
									String [] descriptions = r.getStringArray(descResId);
									String [] trackTypes = r.getStringArray(trackTypeResId);
									// The expanded playlist keeps the loaded playlist's author,
									// location, description and image.
									expandTask.author = loadedPlaylist.author;
									expandTask.location = loadedPlaylist.location;
									expandTask.description = loadedPlaylist.description;
									expandTask.image = loadedPlaylist.image;
									pl = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrived during building wins over a built playlist, which is
					// then discarded.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before it replaces loadedPlaylist and
						// before listeners are told.
						AudioService.onPlaylistExpanded(pl);
						loadedPlaylist = pl;
						broadcastPlaylistExpanded(pl.id);
						if (save) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} 

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);			
				String filename = intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME");
				// With no prior load, loadedPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			
			} else if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while another
	 * request is still being handled; super then queues the CANCEL intent, which onHandleIntent
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Watches for cancel requests: sets the cancelled flag and
		// cancels the load and expand tasks.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.mode = Playlist.LoadTask.LoadMode.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The playlist is wrapped in a LoadTask kept in loadTask, where onStartCommand and onDestroy
	 * can reach it; a null playlist, a null or empty filename, or an IOException all fall through
	 * to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.LoadTask(pl);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Loads the playlist stored in the given file, unless it is older than
	 * maxAgeMillis (a value of zero or less means no age limit).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loadTask = new Playlist.LoadTask();
		if (loadTask != null) {
			try {
				// The clock is read before opening, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loadTask.open(this, filename);
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {					
					long age = now - loadTask.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp two hours old, age is 7,200,000
					// and the playlist is FRESH; a timestamp in the future gives a negative age
					// and STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						pl = loadTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loadTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	
	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent i = new Intent();
	    i.setAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
	    i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    broadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistExpanded(String playlistId) {
		Intent i = new Intent();
	    i.setAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    broadcaster.sendBroadcast(i);
	}
	
	/**
	 * The status extra tells the receiver why nothing was loaded, such as STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void broadcastUnableToLoadPlaylist(String filename) {
		Intent i = new Intent();
	    i.setAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.STATUS", status.name());
	    i.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", filename);
	    broadcaster.sendBroadcast(i);
	}
}
