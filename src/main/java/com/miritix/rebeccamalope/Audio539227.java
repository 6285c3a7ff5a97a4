package com.miritix.rebeccamalope;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
  * An activity that shows a playlist of audio tracks and controls their playback.
  */
public class Audio539227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;

    // Intent extras
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    // Instance variables - initial values
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Instance variables - collaborators
    // Service for audio playback
    private AudioService audioService;

    // Service for audio file caching
    private AudioCacheService audioCacheService;

    // Playlist that backs the list view
    private Playlist playlist;

    // Instance variables - controls
    // Now playing section
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Recycler view
    protected RecyclerView recyclerView;

    // Layout manager
    protected LinearLayoutManager layoutManager;

    // Instance variables - message indexes
    private int pendingType = -1;       // sound type when waiting for a permission (-1 for none)
    /**
     * pendingType holds menu group 1, 2 or 3 and also serves as the permission request code. -1 in
     * either field means nothing is pending.
     */
    private int pendingTrackIndex = -1; // track index when waiting for a permission (-1 for none)

    /** The type of player that should be loaded if a stream is set to play. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The localized status text. Remembered here in case the view is recreated. */
    private String statusText;

    /** Toast that gives information to the user. */
    private Toast toast = null;

    // Instance variables - color resources
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Used until applyThemeColors, called at the end of onCreate, replaces them. An alpha of 0xdf
     * is 223 of 255, about 87% opaque white.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    // Instance variables - service
    // Connection to the audio service
    private boolean serviceBound = false;

    // Binding in progress?
    private boolean bindRequested = false;

    // Broadcast receiver for audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Local broadcast manager (for the service receivers)
    private LocalBroadcastManager localBroadcastManager;

    // Task for syncing cache item states with the playlist
    private CacheSyncTask cacheTask;

    // Instance variables - preferences
    // Context menu items
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Indicates whether to show a share action on the toolbar
    private boolean showShareAction = true;

    // Indicates whether the first track should be played once the playlist is shown
    private boolean refreshPending;

    // Instance variables - status (for UI)
    private boolean startProgressWhenReady;        // true means the progress animation should be turned on when the menu item is ready
    private boolean needRefreshAction;       // true enables the refresh action on the action bar; false hides it
    private boolean playlistExpandable;                 // does the playlist need to be expanded by the playlist manager?
    private MenuItem refreshMenuItem;    // menu item that shows progress for the refresh action

    /** Item for which track info is being retrieved. */
    AudioItem pendingTrackInfoItem;

    /** Indicates whether track info is currently shown. */
    boolean showingTrackInfo;

    /** View inside the dialog that shows metadata information for a track. */
    private View trackInfoView;

    /** Title for showing track info. */
    String trackInfoTitle;

    /** Album for showing track info. */
    String trackInfoAlbum;

    /** Artist for showing track info. */
    String trackInfoArtist;

    /** Year for showing track info. */
    String trackInfoYear;

    /** Shoutcast information for showing track info. */
    String trackInfoShoutcast;

    /** Description for showing track info. */
    String trackInfoDescription;

    /** For scrolling stream info dialog. */
    int trackInfoScrollY;

    /** Task for getting metadata about the track. */
    ItemLoadTask metadataTask;

    /** Handler for posting work to the UI thread. */
    private final Handler handler = new Handler();

    /** Stream URL that new track info requests are compared against. */
    volatile String lastBadHtml;

    // Instance variables - listener for audio service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's serviceRef may resolve to null, which is why audioService is
            // null-checked below even though serviceBound is set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the UI
            refreshPlaybackUi();

            // Blinking is otherwise started only by a Paused broadcast. On reconnecting to a
            // service that is already paused on this playlist, it has to be started here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Pass the playlist to the service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSame as ours is adopted, so the list shows
                // the service's current index and state. A null or empty one is replaced by ours.
                // A different non-empty one is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Check whether the playlist is the one that the service is playing right now
                    if (playlist.isSame(servicePlaylist))
                    {
                        // Update track information
                        playlist = servicePlaylist;

                        // Reset the service
                        audioService.seekPosition = 0;
                        audioService.setResumeOnStart(false);

                        // Update the recycler view adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Update the service audio playlist
                    audioService.setPlaylist(playlist);

                    // Reset the audio service
                    audioService.seekPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                // Play the preset track?
                if (autoPlayTrack >= 0)
                {
                    // Select the preset track
                    playTrackAt(autoPlayTrack);

                    // Reset playlist flags
                    autoPlayTrack = -1;
                    // Both flags are one-shot. autoPlayTrack wins over refreshPending, and both
                    // are dropped so a later reconnect does not restart playback. If playlist is
                    // still null here, autoPlayTrack stays set until refreshPlaylistView runs.
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    // Play the first track
                    playTrackAt(0);

                    // Reset playlist flags
                    refreshPending = false;
                }
            }

            // Update the shuffle/repeat indicators
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Instance variables - audio cache listener
    private boolean cacheBound;
    private AudioCacheApi cacheCallback;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Runs on every cache-service connection. selectCache must come first so that
            // mergeAndDelete folds the per-activity file into the app-wide cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Use the persisted cache for the app
            audioCacheService.selectCache("audio_cache.dat");

            // Merge the Audio539227 cache into the app's cache
            audioCacheService.mergeAndDelete("Audio539227_cache.dat");

            // Bring the cache items in line with the playlist
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            cacheCallback = null;
        }
    };

    // Instance variables - receivers
    /** Set ringtone service broadcast receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Playlist manager service broadcast receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Visibility state of the blinking current time
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick applies the stored state and then flips it. Starting from false, the
                // first tick hides the time and the next shows it.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // onStop nulls seekBar, so this check is what ends the once-a-second polling after the
            // activity stops.
            if (audioService == null || seekBar == null)
            {
                return;
            }

            // Get and update the current position
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(formatTime(position));
            }
            else
            {
                // -1 means the service has no position yet. The label shows 0:00 instead of
                // formatting -1.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Schedule the next update, if appropriate
            if (audioService.isPlaying())
            {
                // The next tick is scheduled only while playing. After a pause or stop,
                // refreshPlaybackUi is what posts a new first tick.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Instance variables - deferred actions
    private int autoPlayTrack = -1;    // track to play on startup based on the intent

    // Display rotation at creation time
    private int displayRotation = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one used by setSoundWithWriteSettingsPermission. The result code
        // is not used; whether access was granted is read again via canWriteSettings.
        switch (requestCode)
        {
            // Write settings intent result
            case 50:
                // Check whether the request was granted
                if (canWriteSettings())
                {
                    // Reissue pending ringtone request, if any
                    if (pendingType != -1 && pendingTrackIndex != -1)
                    {
                        // Continues with the saved type and index. That method keeps or clears the
                        // pending pair itself.
                        setSoundWithStoragePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    // Clear pending ringtone request
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Call the superclass
        super.onBackPressed();
    }

    /**
      * Listens for individual controls.
      * @param v the view that was clicked
      */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)                          // Play button pressed
        {
            // Start the Audio Service if necessary
            if (audioService != null)
            {
                // Update the service's audio playlist
                audioService.setPlaylist(playlist);

                // Reset the audio service's seek position
                audioService.seekPosition = 0;

                // This will start the service, if it's not already running
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Falls back to track 0 when there is no playlist. setPlaylist above receives null
                // in that case.
                playIntent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYER_TYPE", 0);
                // Starting the service with the play action keeps it running after this activity
                // unbinds in onStop. A service that is only bound stops when its last client
                // unbinds.
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)                // Pause button pressed
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)                 // Stop button pressed
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)                 // Previous button pressed
        {
            // Prev and next go to the service only when it plays this playlist. Otherwise only the
            // local selection moves and nothing starts playing.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Move current track to previous and refresh the list view
                if (playlist != null)
                {
                    playlist.moveToPrevious();

                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)                 // Next button pressed
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Move current track to next and refresh the list view
                if (playlist != null)
                {
                    playlist.moveToNext(Playlist.TriggerReason.MANUAL);

                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)    // Shuffle indicator
        {
            // Any mode other than SEQUENTIAL counts as on, so the next press turns shuffle off.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)     // Repeat indicator
        {
            // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
      * Listens for context menu selection.
      * @param item the selected menu item
      */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items carry the playlist position as their item id and the action as their
        // group id (see onCreateItemContextMenu). An id of -1 is not one of ours.
        int index = item.getItemId();

        if (index == -1)
        {
            // Ignore the call
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 double as the pending sound types and the permission request codes.
            // Type 3 (alarm) becomes ringtone type 4 in setAsSound.
            case 1:      // ringtone set
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        // With write-settings access granted, only the storage permission remains.
                        // Otherwise the settings screen is asked for first, and onActivityResult
                        // resumes the flow.
                        setSoundWithStoragePermission(1, index);
                    }
                    else
                    {
                        setSoundWithWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:      // notification sound set
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(2, index);
                    }
                    else
                    {
                        setSoundWithWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:      // alarm sound set
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(3, index);
                    }
                    else
                    {
                        setSoundWithWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:      // share
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        // Get the item index
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Compile a message to share
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, ColorResolver.getDisplayName(this, accentColor));
                            }

                            // Issue the share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the item and opens progress dialog 3. onPrepareDialog starts the
            // metadata task for pendingTrackInfoItem.
            case 6:      // show track information/metadata
                // Make sure there's a playlist
                if (playlist != null)
                {
                    // Get the track index
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Save the item
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:     // pin and play
                if (playlist != null)
                {
                    // Get the item based on the track index
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote items that are not live streams can be pinned. Local files and
                    // streams are ignored.
                    if (audioItem != null && audioItem.isRemoteFile() && !audioItem.type.isLiveStream())
                    {
                        // Create the autoplay intent for the item
                        int requestCode = IdGenerator.nextId();
                        // The service should start at this index, in the playlist with this id,
                        // once the download finishes.
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.miritix.rebeccamalope.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", index);
                        intent.putExtra("com.miritix.rebeccamalope.extra.PLAYER_TYPE", 0);

                        // Include relevant playlist metadata
                        if (p != null)
                        {
                            // Put in the playlist ID
                            intent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_MANAGER_PREFIX", Audio539227_PlaylistManager.getActionPrefix());

                        // Put in the title, if any
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.miritix.rebeccamalope.extra.TITLE", title);
                        }

                        // Create a load intent to load the audio service with the appropriate playlist
                        Intent loadIntent = Audio539227_PlaylistManager.createLoadIntent(this, "Audio539227_playlist.json");
                        // Each PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT,
                        // an equal intent (extras are ignored in that comparison) under the same code
                        // would return the existing PendingIntent with its old extras.
                        intent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null)
                        {
                            // When the cache service is bound, it is called directly. Otherwise an
                            // equivalent DOWNLOAD intent with the autoplay PendingIntent starts
                            // it.
                            if (audioCacheService != null)
                            {
                                // Pin and play the item
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Use the audio cache service to pin and play the item
                                Intent cacheIntent = new Intent("com.miritix.rebeccamalope.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:     // pin audio
                if (playlist != null)
                {
                    // Get the item based on the track index
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemoteFile() && !audioItem.type.isLiveStream())
                    {
                        // Same two paths as pin and play, but without autoplay.
                        if (audioCacheService == null)
                        {
                            // Use the audio cache service to pin the item
                            Intent cacheIntent = new Intent("com.miritix.rebeccamalope.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:     // unpin audio
                // Unlike pin and delete, unpin has no intent path, so it has no effect while the
                // cache service is unbound.
                if (playlist != null && audioCacheService != null)
                {
                    // Get the item based on the track index
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:     // pause
                if (audioService != null && playlist != null)
                {
                    // See whether the item is the current one
                    // Pause, stop and rewind act only when the chosen row is the service's current
                    // track in this same playlist.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Reset service playlist state
                        audioService.seekPosition = 0;
                        audioService.setResumeOnStart(false);

                        // Pause playback via the audio service
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:     // stop
                if (audioService != null && playlist != null)
                {
                    // See whether the item is the current one
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Reset service playlist state
                        audioService.seekPosition = 0;
                        audioService.setResumeOnStart(false);

                        // Stop playback via the audio service
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewinds the current track if it is the one playing. In both cases the cache weight
            // of the row's URI is reset to 0 when the cache service is bound, and the list is
            // redrawn.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean needUpdate = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Reset service playlist state
                        audioService.seekPosition = 0;
                        audioService.setResumeOnStart(false);

                        // Rewind the current track
                        audioService.seekTo(0);

                        // Set cache item weight
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemWeight(playlist.getUri(index), 0);
                        }

                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Set cache item weight
                        audioCacheService.setItemWeight(playlist.getUri(index), 0);

                        needUpdate = true;
                    }

                    if (needUpdate)
                    {
                        // Update list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:     // delete cached audio
                if (playlist != null)
                {
                    // Get the item based on the track index
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            // Use the audio cache service to delete the item
                            Intent intent = new Intent("com.miritix.rebeccamalope.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Call the superclass to handle it
                return super.onContextItemSelected(item);
        }

        // Done processing here
        return true;
    }

    /**
      * Creates the activity.
      * @param savedInstanceState a mapping from the most recently supplied state
      */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the superclass
        super.onCreate(savedInstanceState);

        // Instantiate the local broadcast manager (for the service receivers)
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio539227_activity_title);

        ViewStub timeline = (ViewStub) findViewById(R.id.music_controls);
        if (timeline != null)
        {
            // With NO_ID, the inflated root keeps the id from the music_controls layout instead of
            // taking the stub's id.
            timeline.setLayoutResource(R.layout.music_controls);
            timeline.setInflatedId(View.NO_ID);
            if (timeline.inflate() == null)
            {
                timeline.setVisibility(View.GONE);
            }
        }

        // Attach click listeners
        if (playButton == null)
        {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is assumed present from here on. Later methods call getAdapter on it
        // without a null check.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Item changes never resize the RecyclerView itself, which lets it skip a full layout on
        // updates.
        recyclerView.setHasFixedSize(true);

        // Specify a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color
        if (accentColor == -1)
        {
            // -1 marks the accent color as not resolved yet.
            accentColor = ColorResolver.getAccentColor(this);
        }

        // Initialize instance variables
        boolean needRefreshing = false;

        // Read saved instance state
        if (savedInstanceState != null)
        {
            // Track information
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match the one written in onSaveInstanceState. A mismatch silently
            // loses that value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                // A saved pending item means a track-info request was in progress, so the playlist
                // is loaded with no age allowance.
                needRefreshing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set the now playing text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Progress and refresh actions
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Deal with intent extras
        Intent intent = getIntent();
        if (intent != null)
        {
            // Get auto-play track
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
        }

        // There's never a plan to refresh a playlist on startup
        refreshPending = false;

        // Start going through the initialization steps
        if (!Audio539227_PlaylistManager.isLoading(this))
        {
            // Check whether the playlist is expandable based on the resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539227_track_types, R.array.Audio539227_track_files);

            // Max age is 0 when restoring track info or a pending request. Otherwise it is one
            // day.
            if (playlistExpandable)
            {
                // The refresh/expand action to be shown
                needRefreshAction = true;

                // Load the playlist in the background as soon as possible
                loadPlaylistWithMaxAge(showingTrackInfo || needRefreshing ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Create an expander that builds a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same prefix, source, modes and caller as expandPlaylist. Keep the two
                // in step so both paths build the same kind of playlist.
                expander.id = "Audio539227/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this, R.array.Audio539227_track_files, R.array.Audio539227_track_titles, R.array.Audio539227_track_descriptions, R.array.Audio539227_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Populate the audio list
                refreshPlaylistView();
            }
        }
        else
        {
            // The refresh/expand action to be shown
            if (savedInstanceState == null)
            {
                // Worked out only on a fresh start. After a restore, the saved flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539227_track_types, R.array.Audio539227_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before, for example across a rotation, gets its
            // spinner back. startRefreshAnimation defers this if the menu is not built yet.
            if (Audio539227_PlaylistManager.isExpanding(this))
            {
                // Show the progress
                startRefreshAnimation();
            }
        }

        // Control the hardware audio buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply the theme
        applyThemeColors(-1);
    }

    /**
      * Creates internal dialogs.
      * @param dialogId the dialog ID
      */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
            // Dialog 2 shows the gathered info, and dialog 3 is the progress shown while it is
            // fetched.
            case 2:      // track info
                trackInfoView = LayoutInflater.from(Audio539227.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        // User closed the dialog
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // User cancelled the dialog
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:      // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes the dialog instead of only dismissing it, so the managed
                // dialog is not restored after a configuration change.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // User cancelled the dialog
                        if (metadataTask != null)
                        {
                            // Cancel the metadata retrieval task
                            metadataTask.cancel(true);
                            // The task and the pending item are cleared together. A cancelled task
                            // reports no result.
                            metadataTask = null;

                            // Clear the pending item
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
      * Creates the options menu.
      * @param menu the options menu
      */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or remove the share item
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Show or remove the refresh item
        if (needRefreshAction)
        {
            // refreshMenuItem is valid only for this menu instance and is replaced whenever the
            // menu is recreated.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Confirm whether the deferred progress indicator needs to be activated
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called on a delayed load of ads. */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Called just before the activity is destroyed. */
    @Override
    public void onDestroy()
    {
        // Clean up the metadata task
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        // Call superclass
        super.onDestroy();
    }

    /**
      * Listens for options menu item selections.
      * @param item the selected menu item
      */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Based on the action bar item clicked
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // Expand the playlist
                saveListScroll();
                // The scroll position is saved first so that refreshPlaylistView can restore it
                // after the expanded list arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                // Done processing
                processed = true;
                break;

            case R.id.repeat_mode_all:
                // Set up the playlist for repeating all tracks
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Turns off repeat
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set up the playlist for repeating the current track
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.share:
                // Set the default share message
                String message = "";

                // The service's text is used only when it is ready. The placeholder "no track"
                // text is never shared as a title.
                if (audioService != null && audioService.isPrepared())
                {
                    // Get the track name
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    // Append the URL of the current item
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only URL items add their address, separated by a space when a title precedes
                    // it.
                    if (currentItem != null && currentItem.hasWebUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Compile a message
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Format an appropriate string if there's nothing to share yet
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ColorResolver.getDisplayName(this, accentColor));
                }

                // Issue the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                // Done processing
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                // processed stays false for both shuffle items, so super.onOptionsItemSelected
                // also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Done processing
                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Call the superclass
        super.onPause();

        // Remember the list scroll location
        saveListScroll();

        // Paired with onRetainCustomNonConfigurationInstance, which sets the flag during a
        // configuration change. Pausing resets it.
        retainingInstance = false;
    }

    /**
      * Listens for the user tapping on a list item.
      * @param position the position of the selected item
      */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        // Play the selected track
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
      * Listens for creation of the list view context menu.
      * @param menu     the menu to be populated
      * @param position the list position of the selected item
      */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Only show context menu if there's a playlist entry at the given position
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Each item's id is the row position and its group is the action.
                // onContextItemSelected reads both back.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // This runs on every showDialog, so each field is written again and every optional row is
        // hidden when its value is null or empty.
        super.onPrepareDialog(dialogId, dialog);

        // Inject the text identifying the selected stream and description
        if (dialogId == 2)
        {
            // Only process if track info is shown
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // Stream title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore previous scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text has been laid out.
                                // Scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // Get the item whose track info was requested
            AudioItem currentItem = pendingTrackInfoItem;
            if (currentItem != null)
            {
                // Stream info for a live stream is fetched only when isNewHtml says its URL
                // differs from lastBadHtml. Otherwise the dialog opens at once with empty stream
                // info.
                if (currentItem.type.isLiveStream())
                {
                    // Is the stream URL different?
                    if (isNewHtml(currentItem.uri))
                    {
                        // Get the stream info
                        pendingTrackInfoItem = currentItem;
                        ItemInfoTask infoTask = new ItemInfoTask(new Audio539227_ItemInfoResultCallback(this, currentItem));
                        metadataTask = infoTask;
                        infoTask.execute(currentItem.uri);
                    }
                    else
                    {
                        // Show empty track info
                        handler.post(new Audio539227_TrackInfoFallbackRunnable(this, currentItem));
                    }
                }
                else
                {
                    // Generate track info based on the metadata
                    pendingTrackInfoItem = currentItem;
                    InfoCallback listener = new Audio539227_TrackDetailsCallback(this, currentItem);

                    if (currentItem.isAsset())
                    {
                        // Read the metadata of the asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;

                        try
                        {
                            String assetLoc = currentItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets under a playlist folder are opened by relative path. For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3". An empty
                            // folder leaves the uri as is.
                            if (folder != null && !"".equals(folder))
                            {
                                assetLoc = folder + "/" + assetLoc;
                            }
                            // openFd works only for assets stored uncompressed. A compressed asset
                            // throws here and takes the catch path, which closes the progress
                            // dialog.
                            AssetFileDescriptor afd = getAssets().openFd(assetLoc);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // Dismiss progress
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else
                    {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        metadataTask = task;
                        task.execute(currentItem.uri);
                    }
                }
            }
            else
            {
                // No item means nothing to fetch, for example after a restore where the parcel was
                // not saved. The progress dialog is simply closed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /** May modify the menu after creation, but the super-class must be called. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get a reference to the shuffle menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            // Check the item of the current shuffle mode
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int shuffleItemId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuOn = shuffleMenu.findItem(shuffleItemId);
                if (shuffleMenuOn != null)
                {
                    shuffleMenuOn.setChecked(true);
                }
            }
        }

        // Get a reference to the repeat menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            // Check the item of the current repeat mode
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatMenuOn = repeatMenu.findItem(repeatItemId);
                if (repeatMenuOn != null)
                {
                    repeatMenuOn.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:      // ringtone
                // grantResults can be empty if the request was interrupted, which counts as
                // denied. Request code 3 (alarm) maps to ringtone type 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:      // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:      // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear any pending actions
        pendingType = -1;
        // The pending request is dropped whatever the result, so a denied permission needs a fresh
        // menu choice.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Call superclass
        super.onRestart();

        // Is the playlist expandable?
        if (playlistExpandable)
        {
            AdBanner.refreshInterstitial();

            // Reload or expand the playlist based on its status
            PlaylistStatus status = Audio539227_PlaylistManager.readStatus(this);
            // EXPANDED playlists are expanded again, and SAVED ones are reloaded with the one-day
            // limit. Any other status leaves the current list as it is.
            if (status == PlaylistStatus.EXPANDED)
            {
                // Refresh the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
      * Restores instance state.
      * @param savedInstanceState a mapping from the most recently supplied state
      */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call the superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        // Call the superclass
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // A configuration change is occurring
        retainingInstance = true;

        // Call the superclass
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Call the superclass
        super.onSaveInstanceState(savedInstanceState);

        // Pending item
        if (pendingTrackInfoItem != null)
        {
            // Saved only when a request is pending. onCreate treats its presence as "request in
            // progress".
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Track information
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is captured only while the info dialog is showing. Otherwise
                // the key is absent and the restore defaults it to 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress and refresh actions
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Now playing text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Call the superclass
        super.onStart();

        // Determine the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the Audio Service if necessary
        if (!serviceBound && !bindRequested)
        {
            // Set before binding so that a second onStart before onServiceConnected does not bind
            // twice. onStop clears it together with serviceBound.
            bindRequested = true;
            Intent playIntent = new Intent("com.miritix.rebeccamalope.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYER_TYPE", 0);
            // bindService hands this intent to onBind, not onStartCommand. The service is created
            // but not started, so the START action and the PLAYER_TYPE extra are not delivered as
            // a start command.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the Audio Cache Service if necessary
        if (!cacheBound)
        {
            startService(new Intent("com.miritix.rebeccamalope.AudioCache.action.START", null, this, AudioCacheService.class));
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if (audioServiceReceiver == null)
        {
            // Create a filter for the broadcast receiver intents
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register set ringtone service broadcast receiver
        if (setRingtoneReceiver == null)
        {
            // Create a filter for the broadcast receiver intents
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.rebeccamalope.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistManagerReceiver == null)
        {
            // Create a filter for the broadcast receiver intents
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the view
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Call the superclass
        super.onStop();

        // If there's an expandable playlist that isn't being saved yet
        if (playlistExpandable && !Audio539227_PlaylistManager.isSaving(this))
        {
            // Save the playlist
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheTask != null)
        {
            // Stopping the activity ends any cache sync. Its onPostExecute also checks isCancelled
            // before touching the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the Audio Service if necessary, also while the binding is still on its way
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // Both flags are cleared together so that the next onStart binds again.
            bindRequested = false;
        }

        // Unbind from the Audio Cache Service if necessary
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Remove the audio service broadcast receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone service broadcast receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager service broadcast receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up pointers to views
        trackTitleView = null;
        // Clearing seekBar ends the progressUpdater chain at its next tick. trackTitleView is
        // looked up again on next use.
        seekBar = null;

        // Stop progress bar
        stopRefreshAnimation();
    }

    /* Called when the toolbar colors are available. */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no swatch color. The timeline background then keeps its current color, but the
        // tints are still recomputed.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout timeline = ((LinearLayout) findViewById(R.id.music_controls));
            if (timeline != null)
            {
                timeline.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Refreshes the contents of the entire playlist view.
     */
    private void refreshPlaylistView()
    {
        // Make sure the list view is valid
        if (recyclerView == null)
        {
            return;
        }

        // Rebuild the list view
        if (recyclerView.getAdapter() == null)
        {
            // Install the adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539227));
        }
        else
        {
            // Update the adapter manually
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // The adapter is created once and then only given the new playlist, which keeps
                // the layout manager's state.
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous scroll position
        restoreListScroll();

        // Bring the cache items in line with the new playlist
        startCacheSync();

        // Process autoplay
        if (playlist != null && audioService != null)
        {
            // Autoplay starts only if the service is stopped, or paused on a different playlist
            // (&& binds tighter than ||). A service paused on this playlist stays paused, and one
            // playing anything is never interrupted.
            if (autoPlayTrack >= 0)
            {
                // See whether audio service is playing the same playlist
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                // Is the service stopped, or paused on another playlist?  If so, start playing the playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }

                // Reset the autoplay flag
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                // See whether audio service is playing the same playlist
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                // Is the service stopped, or paused on another playlist?  If so, start playing the playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    // refreshPending plays from the first track under the same conditions. It is
                    // cleared below either way, so it acts at most once per load.
                    playTrackAt(0);
                }
            }

            // Reset new playlist play request flag
            refreshPending = false;
        }
    }

    /**
      * Receives audio service broadcasts and updates the playback controls.
      */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
          * Receives audio service broadcasts and handles them.
          * @param context the context in which the receiver is running
          * @param intent the Intent
          */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the broadcast type
            String action = intent.getAction();

            // Ignore events for other playlists
            if (!isPlayingThisPlaylist())
            {
                // Every broadcast, including ERROR, is dropped while the service plays another
                // playlist or nothing at all.
                return;
            }

            // Respond based on the action
            if ("com.miritix.rebeccamalope.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.miritix.rebeccamalope.extra.STATE");

                // state must be the exact name of a PlaybackState constant. Enum.valueOf throws on
                // a missing extra (null) or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        // Stop blinking the current time
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // Reset the now playing area
                        resetSeekBar();
                        updatePlayPauseVisibility(false);

                        // Stop blinking the current time
                        stopBlinking();

                        // Clear the status text if necessary
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is blanked only if it is not already the "no track"
                            // placeholder, so that placeholder survives a stop.
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Update seekBar
                        refreshPlaybackUi();

                        updatePlayPauseVisibility(true);

                        // Stop blinking the current time
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Refresh the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                // Mirror the playback state on the cache items
                startCacheSync();
            }
            else if ("com.miritix.rebeccamalope.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the playback position
                if (seekBar != null)
                {
                    int currentLocation = intent.getIntExtra("com.miritix.rebeccamalope.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentLocation);
                    setCurrentTime(formatTime(currentLocation));
                }
            }
            else if ("com.miritix.rebeccamalope.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Show the "now playing" text
                String nowPlayingText = intent.getStringExtra("com.miritix.rebeccamalope.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // While stopped, a non-empty text is blanked unless the current title is the
                    // placeholder. An empty or null text always becomes the placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.miritix.rebeccamalope.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.miritix.rebeccamalope.broadcast.ERROR".equals(action))
            {
                // Show the error message
                String message = intent.getStringExtra("com.miritix.rebeccamalope.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
      * Receiver for audio cache service broadcasts; the broadcasts are ignored.
      */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
      * Receives set ringtone service broadcasts.
      */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
          * Receives set ringtone service broadcasts; no action is taken on them.
          * @param context the context in which the receiver is running
          * @param intent the Intent
          */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the broadcast type
            String action = intent.getAction();

            if (!"com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.miritix.rebeccamalope.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
      * Receives playlist manager broadcasts and updates the playlist.
      */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
          * Receives playlist manager broadcasts and handles them.
          * @param context the context in which the receiver is running
          * @param intent the Intent
          */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the broadcast type
            String action = intent.getAction();

            // Both flags below are computed against the old playlist, before the field is
            // replaced. The service is updated only if it had no playlist or was already on this
            // one.
            if ("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Remember whether the audio service has no playlist or the same one, so it can be updated
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // Remember playback modes from the current playlist
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Set the active playlist
                Playlist p = Audio539227_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // The loaded playlist takes the repeat and shuffle modes captured above, not
                    // the ones stored with it.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Pass the playlist on to the audio service
                    syncServicePlaylist(playlist);

                    // Refresh the playlist
                    refreshPlaylistView();

                    // Update the shuffle/repeat indicators
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Save the current playlist
                    savePlaylist();

                    // Ensure the newly loaded playlist is passed to the service
                    if (updateServicePlaylist)
                    {
                        // Update the service audio playlist
                        audioService.setPlaylist(playlist);

                        // Reset the audio service
                        audioService.seekPosition = 0;
                    }

                    // Update the playback controls
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Remember whether the audio service has no playlist or the same one, so it can be updated
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // Remember playback modes from the current playlist
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Set the active playlist
                Playlist p = Audio539227_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Pass the playlist on to the audio service
                    syncServicePlaylist(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();

                    // Update the shuffle/repeat indicators
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (updateServicePlaylist)
                    {
                        // Update the service audio playlist
                        audioService.setPlaylist(playlist);

                        // Reset the audio service
                        audioService.seekPosition = 0;
                    }
                }

                // Stop showing progress
                stopRefreshAnimation();
            }
            else if ("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.miritix.rebeccamalope.Audio539227.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Check the status that caused the error
                String statusString = intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only ERROR_EXPANDING has to stop the spinner started by expandPlaylist.
                    switch (PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_EXPANDING:
                            // Stop showing progress
                            stopRefreshAnimation();
                            break;

                        default:
                            // Fail quietly
                            break;
                    }
                }
            }
        }
    }

    /**
      * Passes a newly loaded playlist to the audio service, keeping the service's
      * current track selected in it when the service plays the same playlist.
      * @param newPlaylist the newly loaded playlist
      */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded playlist to the service without losing the service's position. If
        // the service's playlist equals the field playlist, only playbackState is copied over. If
        // the service plays some other playlist, nothing is touched. Otherwise the service's
        // current track is found again in newPlaylist. Callers set the field playlist to
        // newPlaylist before calling.
        if (audioService != null && newPlaylist != null)
        {
            // Get a reference to the playlist that the service is playing
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {

                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        // The service is playing a different playlist, so its playlist is left in
                        // place and newPlaylist is not pushed to it.
                        return;
                    }

                    // Make sure the index is valid
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is looked up by identity and then by
                    // URI. For example, if the service sits at index 3 but its current item is now
                    // 5th in the new list, indexOf returns 4.
                    if (newIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // See if the item can be found in the new playlist
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1)
                            {
                                // Finally, see if the item can be found by its URI
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // Mark the matching item as the current track
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        // An index of -1 (item not found, or no current item) leaves newPlaylist's
                        // own current index unchanged.
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Update the playlist state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the playlist on the audio service
            audioService.setPlaylist(newPlaylist);

            // Reset the audio service
            audioService.seekPosition = 0;
        }
    }

    /**
      * Gets the shuffle mode that should be used for playback.  This can be the
      * preference, the current playlist, the audio service or the default (sequential).
      * @return the shuffle mode that should be used for playback
      */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        // getSavedShuffleMode defaults to SEQUENTIAL's name when nothing is stored. The playlist,
        // service and default fallbacks below apply only if getPrefs yields null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                // Use the playlist shuffle setting
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                // Use the shuffle mode from the audio service
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                // Use the default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
      * Gets the repeat mode that should be used for playback.  This can be the
      * preference, the current playlist, the audio service or the default (off).
      * @return the repeat mode that should be used for playback
      */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                // Use the playlist repeat setting
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                // Use the repeat mode from the audio service
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                // Use the default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
      * Gets the shuffle mode saved on the device, if any.
      * @return the saved shuffle mode
      */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored string must be a ShuffleMode constant name, as written by setShuffleMode,
            // or valueOf throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
      * Gets the repeat mode saved on the device, if any.
      * @return the saved repeat mode
      */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored string must be a RepeatMode constant name, as written by setRepeatMode,
            // or valueOf throws.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
      * Gets the audio activity preference file.
      * @return the requested shared preferences file
      */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.miritix.rebeccamalope.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
      * Checks to see whether audio service is playing the track list being viewed
      * @return true if audio service is playing this playlist, or false otherwise
      */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
      * Checks to see whether app has permission to change system settings.
      * @return true if app can write system settings, or false otherwise
      */
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 there is no runtime WRITE_SETTINGS check, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
      * Checks to see whether the phone service is available.
      * @return true the phone service is available, or false otherwise
      */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE hides the
        // ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
      * Checks whether external storage is mounted.
      * @return true if external storage is mounted, or false otherwise
      */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
      * Checks whether a cached file exists for the given file name.
      * @param fileName the name of the cached file
      * @return true if the cache service is available and the file exists
      */
    private boolean isCachedFilePresent(String fileName)
    {
        // The checks short-circuit, so getItemFilePath is never called with a null or empty name
        // or without a bound cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemFilePath(fileName)).exists();
    }

    /**
      * Checks whether the URL differs from the one last found not to be a stream info page.
      */
    private boolean isNewHtml(String url)
    {
        // A null URL never counts as new. Any other URL is new unless it equals lastBadHtml, which
        // is also null-safe when lastBadHtml is null.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Formats a playback position for display. */
    private static String formatTime(int time)
    {
        return TimeFormat.formatTime(time);
    }

    private void savePlaylist()
    {
        // Message service to save the current playlist
        Intent saveIntent = new Intent("com.miritix.rebeccamalope.Audio539227.PlaylistManager.action.SAVE", null, this, Audio539227_PlaylistManager.class);
        // The file name matches the one used by load and expand. setCurrentPlaylist must run
        // before startService so the manager finds this playlist when the save action arrives.
        saveIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", "Audio539227_playlist.json");

        // Pass over the current playlist to save
        Audio539227_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the updated playlist
        startService(saveIntent);
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        // Create an intent with a load playlist action
        Intent loadIntent = new Intent("com.miritix.rebeccamalope.Audio539227.PlaylistManager.action.LOAD", null, this, Audio539227_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", "Audio539227_playlist.json");
        // Passed as a long. The manager reads the age limit from this extra.
        loadIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Load the playlist
        startService(loadIntent);
    }

    /**
     * Expands the playlist by starting a service call.
     */
    private void expandPlaylist()
    {
        // Create an expand intent
        Intent expandIntent = new Intent("com.miritix.rebeccamalope.Audio539227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539227_PlaylistManager.class);

        // Create an expander whose playlist is passed to the playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio539227/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager receives an empty-built playlist with the current modes. It fills it from
        // the four resource arrays passed below.
        Audio539227_PlaylistManager.setCurrentPlaylist(expander.build());

        // Include static audio list resource IDs for parsing
        expandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539227_track_files);
        expandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539227_track_titles);
        expandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539227_track_descriptions);
        expandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539227_track_types);

        expandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", "Audio539227_playlist.json");
        // The expanded playlist is written to the same file that loadPlaylistWithMaxAge reads.
        expandIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show some progress
        startRefreshAnimation();
    }

    /**
     * Sets the track title view.
     */
    private void setTrackTitle(String nowPlayingText)
    {
        // Save the now playing text
        statusText = nowPlayingText;

        // Show the text if there's a text view
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Starts a cache sync task, replacing any that is still running.
     */
    private void startCacheSync()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }

        // owner is assigned before execute, as the task requires
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Save audio list view scroll position (which is the first item
     * at the top) and the playlist state.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            // Get the position of the first item, or 0 if invalid
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), when no row is fully visible, is saved as 0 so that
            // restoreListScroll always gets a valid start.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Save the position
            SharedPreferences activityState = getPreferences(MODE_PRIVATE);
            if (activityState != null)
            {
                SharedPreferences.Editor editor = activityState.edit();
                if (editor != null)
                {
                    // Save the list position
                    editor.putInt("listIndex", listIndex);

                    // Save the playlist state
                    if (playlist != null)
                    {
                        // playbackState must be non-null, since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restore audio list view scroll position.
     */
    private void restoreListScroll()
    {
        // Retrieve the saved list view scroll position and set it
        SharedPreferences activityState = getPreferences(MODE_PRIVATE);
        if (activityState != null)
        {
            int listIndex = activityState.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                // Set the position
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shows progress on the refresh action, or defers it until the action is ready.
     */
    private void startRefreshAnimation()
    {
        // If the menu is not built yet, the flag makes onCreateOptionsMenu start the spinner once
        // the refresh item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            // No more action is needed
            startProgressWhenReady = false;
        }
        else
        {
            // Try again after the action bar is set up
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops showing progress on the refresh action.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // No more action is needed
        startProgressWhenReady = false;
    }

    /**
     * Prepare the audio playback controls. For this to work properly,
     * both the service and the UI element must be initialized.
     */
    private void refreshPlaybackUi()
    {
        // Make sure that there's always a reference to the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Exit if there's no seek bar
        if (seekBar == null)
        {
            return;
        }

        // seekBar is fetched again above on every call because onStop clears it. The controls are
        // live only when the service plays this playlist.
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            // Refresh the UI elements based on the service's status
            if (audioService.isPrepared())
            {
                // The bar's range is the track duration, in the same units as getCurrentPosition
                // and the POSITION_CHANGED extra.
                seekBar.setMax(audioService.getDuration());

                // Set the now playing text
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    // The service text replaces the title only if no title view has been found yet
                    // or the placeholder is showing. A custom status or error message is kept.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get the current position from the service
                int currentLocation = audioService.getCurrentPosition();

                // Update the seek bar
                if (currentLocation != -1)
                {
                    seekBar.setProgress(currentLocation);
                    setCurrentTime(formatTime(currentLocation));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Set the total time label
                int totalTime = audioService.getDuration();
                // A duration of -1 (unknown) shows as 0:00.
                setTotalTime(totalTime != -1 ? formatTime(totalTime) : "0:00");

                // Keep updating the seek bar while playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Set a seek listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int location, boolean fromUser)
                {
                    // If this came from the user, update the audio service and the current time
                    if (fromUser && audioService != null)
                    {
                        // Dragging seeks the service only for this playlist. The time label
                        // follows the thumb either way.
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(location);
                        }
                        setCurrentTime(formatTime(location));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Update the play/pause button based on whether the audio service is playing
            updatePlayPauseVisibility(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stop blinking the current time
            stopBlinking();

            // Refresh the list view
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Update the play/pause button for whatever the currently displayed playlist is (pause if same and playing, or play otherwise).
     * @param playing if true, show pause action, or show play if false
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        // The pause button shows only when something is playing and it is this playlist. Every
        // other case shows play.
        boolean showPause = playing && isPlayingThisPlaylist();

        // Set the play button visibility
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                // The play button should hide
                playButton.setVisibility(View.GONE);
            }
            else
            {
                // The play button should show
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set the pause button visibility
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                // Show the pause button
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hide the pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
      * Adjusts the button tint for shuffle.
      * @param shuffleMode the shuffle mode that was just set
      */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
      * Adjusts the button tint for repeat.  The icon may change based on the repeat mode.
      * @param repeatMode the repeat mode that was just set
      */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
      * Sets the shuffle mode.
      * @param shuffleMode the shuffle mode that should be set
      * @param message message to show, or null for none
      */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update shuffle mode on the current playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Reshuffle
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update shuffle mode on the service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Reshuffle unless the service's playlist has the same items as the current one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameShuffle(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        // Replace shuffle icon
        updateShuffleIcon(shuffleMode);

        // Update shuffle setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Give feedback
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
      * Sets the repeat mode.  The mode can be turned off, repeat everything,
      * or repeat current track only.
      * @param repeatMode the repeat mode that should be set
      * @param message message to show, or null for none
      */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Replace repeat icon
        updateRepeatIcon(repeatMode);

        // Update repeat setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Stop blinking the current time.
     */
    private void stopBlinking()
    {
        if (blinker == null || currentTimeView == null)
        {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the total time for the media.
     * @param timeString the total time for the media as a formatted string
     */
    private void setTotalTime(String timeString)
    {
        // Show the time if there's a total time view
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Sets the current time for the media.
     * @param timeString the current time for the media as a formatted string
     */
    private void setCurrentTime(String timeString)
    {
        // Show the time if there's a current time view
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Starts the audio service to play the track at the given index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The index is stored even when no adapter item or service exists. In that case
            // nothing plays, but the selection moves.
            playlist.setCurrentIndex(index);
        }

        // Get the selected audio item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Adapter positions are assumed to equal playlist indexes.
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

        // If there is an item and a service to play it
        if (selectedItem != null && audioService != null)
        {
            // Update the service's audio playlist
            audioService.setPlaylist(playlist);

            // Reset the audio service's seek position
            audioService.seekPosition = 0;
            audioService.setResumeOnStart(false);

            // Start playback via the audio service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", index);
            // Once the play request is sent, trackTitleView is cleared below. That forces
            // setTrackTitle to look the view up again and makes refreshPlaybackUi's null check
            // pass, so the service's text replaces the old title.
            startService(playIntent);

            // Reset title until track status is obtained
            trackTitleView = null;

            // Bind to the audio service
            if (!serviceBound)
            {
                bindRequested = true;
                // Binding with the play intent leads to onServiceConnected, which refreshes the
                // controls. When already bound, they are refreshed directly.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
      * Sets a track as ringtone, notification sound or alarm sound.
      * @param position the index of the track in the playlist
      * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound
      */
    private void setAsSound(int position, int ringtoneType)
    {
        // Abort if there's no external storage
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Abort if there's no playlist
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the audio item
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used
        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure there's a phone function if user wants to set ringtone
        // Only ringtones need telephony. Notification and alarm sounds can still be set on devices
        // without a phone.
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the ringtone, notification, or alarm sound
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    /** Gets a localized name for the sound type, for display. */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only 1, 2 and 4 are valid. Passing a menu group such as 3 directly throws, so
                // callers must map alarm to 4 first.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /** Asks for the permission to write system settings before setting a sound. */
    private void setSoundWithWriteSettingsPermission(int soundType, int trackIndex)
    {
        // Save for later
        pendingType = soundType;
        pendingTrackIndex = trackIndex;

        // Show why the permission is needed and then request the permission
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User approved the dialog
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI decides which app the write-settings screen
                        // shows. It must match the app's package name.
                        permissionIntent.setData(Uri.parse("package:com.miritix.rebeccamalope"));
                        // Handled by case 50 in onActivityResult. The pending pair is kept until
                        // then.
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled the dialog
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // User cancelled the dialog
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Sets a sound, asking for the permission to write external storage first if needed. */
    private void setSoundWithStoragePermission(int soundType, int trackIndex)
    {
        // Save for later
        pendingType = soundType;
        pendingTrackIndex = trackIndex;

        // Check whether there's a need to request the permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Explain to the user why the permission is needed
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without a rationale the permission is requested directly, with soundType as the
            // request code.
            if (showRationale)
            {
                // Show why the permission is needed and then request the permission
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User approved the dialog
                                ActivityCompat.requestPermissions(Audio539227.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User cancelled the dialog
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The result is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (soundType)
            {
                // Already granted, so the type is mapped right away: 1 to 1, 2 to 2, 3 to 4. Any
                // other value sets nothing.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear any pending actions
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Shows a two-choice dialog. */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /** Shows a toast with the specified message. */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so a new message replaces the previous text instead of
            // queuing another toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Fills the track info fields for a track with optional stream info. */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the station title after a blank line. For example,
            // "Radio" and "Song A" give "Radio", an empty line, then "Song A".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // An onlineStatus of 0 means offline, and any other value means online. The fields
            // fill the formatted status lines.
            shoutcastText = new StringBuilder()
                    .append(getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked for streams so that onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Replaces the progress dialog with the track info dialog. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The pending fields are cleared at once rather than in the posted runnable, so a state
        // saved meanwhile no longer restarts this lookup.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /** Clears the pending track info request, so onSaveInstanceState stops saving a finished one. */
    void resetTrackInfo()
    {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /** Starts newly filled track info fields at the top. onPrepareDialog puts them in the views. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** Scrolls the track info panel to its position while the panel is showing. */
    void showTrackInfoPanel()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private void applyThemeColors(int textColor)
    {
        // Get adjusted active tint
        if (textColor == -1)
        {
            // Make sure there is a toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a swatch color, the active tint comes from the toolbar theme's primary text
            // color. With no toolbar theme, the previous tint is kept.
            if (toolbarTheme != 0)
            {
                Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                activeTint = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        }
        else
        {
            activeTint = textColor;
        }

        // Get adjusted inactive tint
        inactiveTint = activeTint;
        // Inactive starts equal to active and is derived from it only when a toolbar theme exists.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveTint = ThemeUtils.getSecondaryColor(themedContext, activeTint);
        }

        // Apply tint on controls
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null)
        {
            playIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null)
        {
            pauseIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeTint);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null)
        {
            prevIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null)
        {
            nextIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(activeTint);
        }
    }

    @Override
    protected void setContentView()
    {
        // Set the layout for this activity
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio539227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Build a string that indicates the currently playing audio.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // For title "T", album "A" and artist "B", the text is "T (A, B)", followed by the URI for
        // URL items. The result is always wrapped in listening_to, even when empty.
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Build a string using the title and additional metadata
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Do the string values have content?
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Missing parts are skipped without leaving stray commas. Artist and year alone
                // give "T (B, year)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Metadata exists
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Append the URL, if the item has one to share
                if (item.hasWebUrl())
                {
                    // If there's a title, then add a space
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else
            {
                // Use the URI instead of the title
                String titleUrl = item.uri;
                if (titleUrl != null && titleUrl.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        // An item with no title and no URI still yields the listening_to text around an empty
        // string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean retainingInstance = false;

    /**
      * Brings the cache item states in line with the playlist and the playback state.
      */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * owner must be assigned before execute. doInBackground reads it, and the activity's
         * fields through it, on a background thread.
         */
        Audio539227 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // True when any cache item changed. onPostExecute then redraws the list.
            boolean result = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean canUseCache = NetworkUtils.isCacheAllowed();
                boolean canDownload = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    // When another playlist is playing, AudioItem.empty() is used so that no row
                    // here counts as the playing item.
                    boolean isCurrentPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();

                    // Update each item's status
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem currentItem = owner.playlist.getItem(i);
                        if (currentItem == null)
                        {
                            continue;
                        }

                        String filename = currentItem.uri;
                        boolean isPlayingItem = currentItem.matches(playingItem);

                        // Check the cache entry
                        if (owner.audioCacheService.isTracked(filename))
                        {
                            CacheItem item = owner.audioCacheService.getCacheItem(filename);
                            // A pinned item whose file is gone, or which cannot use the cache
                            // right now, gets unpinned. A DOWNLOADED item with its file present
                            // becomes pinned, and without it goes back to NONE.
                            if (item.pinned)
                            {
                                // Unpin the item if its file isn't present
                                if (!(canUseCache && owner.isCachedFilePresent(item.fileName)))
                                {
                                    owner.audioCacheService.setItemPinned(filename, false);
                                    result = true;
                                }
                            }
                            else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                // Update the item based on whether the file is actually present or not
                                if (canUseCache && owner.isCachedFilePresent(item.fileName))
                                {
                                    owner.audioCacheService.setItemPinned(filename, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.NONE);
                                }
                                result = true;
                            }

                            // Check the status of queued and playing items
                            CacheItem.CacheItemStatus status = item.status;
                            // Queued downloads resume only when downloading is allowed and the
                            // item is remote and not a live stream.
                            if (canDownload && status == CacheItem.CacheItemStatus.QUEUED)
                            {
                                if (currentItem.isRemoteFile() && !currentItem.type.isLiveStream())
                                {
                                    owner.audioCacheService.download(currentItem.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!isCurrentPlaylist || !isPlayingItem))
                            {
                                // The item is no longer the one playing
                                owner.audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.STOPPED);
                                // A PLAYING or STREAMING status left on a track that is no longer
                                // playing is set to STOPPED.
                                result = true;
                            }
                        }

                        // Mirror the playback state on the cache item of the playing track
                        if (isCurrentPlaylist && isPlayingItem)
                        {
                            // The playing track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused. When stopped, its status is left as it
                            // is.
                            CacheItem.CacheItemStatus newState;
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheItemStatus.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheItemStatus.PLAYING;
                                }
                            }
                            else
                            {
                                if (!owner.audioService.isPaused())
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheItemStatus.PAUSED;
                            }

                            owner.audioCacheService.setItemStatus(filename, newState);
                            result = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the pin and download consistency pass runs.
                    int trackCount = owner.playlist.size();

                    // Update each item's status
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem currentItem = owner.playlist.getItem(i);
                        if (currentItem == null)
                        {
                            continue;
                        }

                        String filename = currentItem.uri;
                        if (owner.audioCacheService.isTracked(filename))
                        {
                            CacheItem item = owner.audioCacheService.getCacheItem(filename);
                            if (item.pinned)
                            {
                                if (canUseCache && owner.isCachedFilePresent(item.fileName))
                                {
                                    continue;
                                }
                                owner.audioCacheService.setItemPinned(filename, false);
                            }
                            else
                            {
                                if (item.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (canUseCache && owner.isCachedFilePresent(item.fileName))
                                {
                                    owner.audioCacheService.setItemPinned(filename, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast and unboxing cannot fail.
            Boolean changed = (Boolean) result;

            // Refresh the list if any cache item changed
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                // The list is redrawn only for an uncancelled run that changed something, and only
                // while the view still exists.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
