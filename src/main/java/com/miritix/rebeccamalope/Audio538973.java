/*
 * Shows one playlist of audio tracks with transport controls and a seek bar. Playback runs through
 * a bound AudioService, while AudioCacheService tracks downloads. The playlist is built from
 * resource arrays in onCreate or, when expandable, is loaded, expanded and saved by
 * Audio538973_PlaylistManager, which answers with local broadcasts and passes the playlist through
 * a static field. onStart binds both services and registers the receivers; onStop saves, cancels
 * the cache sync, unbinds and unregisters, so handlers check services and views for null. Shuffle
 * and repeat modes persist in a named preferences file, and the list position in the activity's
 * own preferences.
 */
package com.miritix.rebeccamalope;

import android.Manifest.permission;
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates, so taps on controls, taps on list rows and the rows'
 * context menus are all handled in this class.
 */
public class Audio538973 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys in the PREFERENCES_IDENTIFIER file. The shuffle mode is stored under PLAYLIST_MODE and
     * the repeat mode under REPEAT_MODE, each as an enum name read back with valueOf. Renaming a
     * ShuffleMode or RepeatMode constant therefore leaves an old stored value that valueOf rejects
     * with IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys written by saveListPosition into getPreferences(MODE_PRIVATE), the activity's own file.
     * That file is separate from the named file that the no-argument getPreferences returns.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * The playlist file name goes with each load, expand and save request sent to the playlist
     * manager. The cache file name is handed to mergeAndDelete once the cache service connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio538973_playlist.json";
    private static final String CACHEDATA_FILENAME = "Audio538973_cache.dat";

    /**
     * Name of the shared preferences file that getPreferences() opens in MODE_PRIVATE to hold the
     * shuffle and repeat modes.
     */
    private static final String PREFERENCES_IDENTIFIER = "com.miritix.rebeccamalope.AudioActivity";

    /**
     * Set from the return value of bindService in onStart, so a failed bind leaves it false and
     * onStop skips unbinding. It is also cleared when the connection drops.
     */
    private boolean cacheServiceBound;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
     * holds the parcelable item whose info was still loading when the state was saved.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Launch-intent extra naming the track to start once both the playlist and the service are
     * ready. onCreate reads it with a default of -1, meaning no track.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume or
     * drop a pending set-as request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms is 24 hours, the maximum age passed with a normal playlist load.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Ids of the managed dialogs: the info dialog and the indeterminate progress dialog shown
     * while its data loads. Both go through showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACKINFO_DLG = 2;
    private static final int DIALOG_TRACKINFO_PROGRESS = 3;

    /**
     * Context-menu group ids; each item's id is its row position. Groups 1 to 3 also serve as
     * permission request codes. requestRingtoneAction and onRequestPermissionsResult map them to
     * the ringtone type codes above; for example, MENU_GROUP_ALARM_SOUND (3) becomes ALARM_SOUND
     * (4).
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    private static boolean loggingEnabled = true;

    /**
     * Starts at -1 and is set to the accent color in onCreate. When no other share text is
     * available, the share text falls back to ColorResolver.getDisplayName with this value.
     */
    int defaultColor = -1;

    private Playlist playlist;
    /**
     * The pending set-as request, kept across the permission and settings round trips. A value of
     * -1 in both fields means no request, and the paths that finish or abandon the request reset
     * both.
     */
    private int ringtoneType = -1;
    private int trackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * 0xDFFFFFFF is white with alpha 0xDF. Both colors keep this value until
     * applyColorTheme assigns new ones.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Because binding is
     * asynchronous, code that calls it checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true once connected. serviceBindRequested covers the gap between bindService
     * and the connection, so onStart and playTrack don't bind twice. onStop unbinds if either flag
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state. Comparisons with the no_track string decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Switches for the context-menu entries. Each is checked both when the menu is built and again
     * when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, track 0 plays as soon as a playlist and a connected service are both present.
     * onCreate sets it false, and it is cleared once it has been acted on.
     */
    private boolean autoPlayPending;

    /**
     * Read in onCreateOptionsMenu to decide whether the share item is pinned to the toolbar or
     * removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Swatch color applied to the music-controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it. It is saved
     * across recreation, and while it is set, onCreate loads the playlist with a maximum age of 0
     * instead of 24 hours.
     */
    boolean trackInfoShowing;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog. onPrepareDialog and the scroll
     * save and restore look up their views inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for new content, read from the
     * live view in onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Phase of the paused-time blinker; each tick flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     * Dialog changes requested from task callbacks go through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Content of the info dialog, filled by showTrackInfo or MetadataInfoCallback. It is saved in
     * instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While non-null it is saved under KEY_GETTING_TRACK_INFO,
     * so a recreated progress dialog starts the fetch again.
     */
    AudioItem pendingAudioItem;

    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    ItemLoadTask pendingTask;

    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * playlistExpandable means the resource arrays are expanded by the playlist manager.
     * refreshNeeded keeps the refresh item in the options menu. refreshShowing records a spinner
     * requested before the menu item existed, so that onCreateOptionsMenu shows it.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean refreshShowing;
    /**
     * isNewHtml treats a uri equal to this value as already tried and skips the network fetch. The
     * field is volatile so that a write from another thread is seen.
     */
    volatile String lastBadHtml;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Track index from the launch intent, -1 when none. It is consumed once, by whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    private AudioCacheApi cacheItemTask;

    /**
     * Views found lazily by the setters. onStop drops the title view and the seek bar so they are
     * looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; audioService is checked for null
            // before each use below.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Draws the controls from the service's state before the playlist hand-off below, so
            // the seek bar and title show what is playing now.
            refreshPlaybackUi();

            // A service that is paused on this playlist restarts the blinking time label.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Hands playlists over. An empty service playlist takes this one. A service playing
            // the same playlist (isSame) is adopted, so the activity, adapter and service share
            // one instance and its index. A different playlist is left alone, so playback started
            // elsewhere is not replaced.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.seekPosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.seekPosition = 0;
                    audioService.setResumeOnStart(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play index wins over the pending flag. Either one is consumed
                // here, so it plays only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn now that the service can supply a mode when no
            // preferences are available.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // Selects the shared cache file, then passes this screen's own cache file to
            // mergeAndDelete before the sync task reads the cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHEDATA_FILENAME);

            // A fresh task is created on each connection. Its activity field must be set before
            // execute, because doInBackground reads the playlist and the services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio538973.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service reference is kept; only the bound flag and cacheItemTask are cleared.
            cacheServiceBound = false;
            cacheItemTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the label. blinkOn starts false, so the first tick hides the label
            // and the next shows it; stopProgressBlinker makes it visible again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the position on each run and reposts itself after 1000 ms only while the
            // service is playing, so the updates stop by themselves after a pause or stop.
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position, and the label then shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Stores the request, then checks the storage permission. Without the permission, the request
     * goes to the system, after an explanation if Android asks for one, and
     * onRequestPermissionsResult finishes it. With the permission, the menu group is mapped to a
     * type code, performSetAs runs and the request is cleared.
     */
    private void requestRingtoneAction(int type, int index) {
        ringtoneType = type;
        trackIndex = index;
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio538973.this,
                                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the explanation drops the pending
                                // request.
                                ringtoneType = -1;
                                trackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        trackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returns with the request still stored; the permission callback continues it.
            return;
        }

        // Example: group MENU_GROUP_NOTIFICATION_SOUND (2) becomes NOTIFICATION_SOUND (2), and
        // group 3 becomes ALARM_SOUND (4); any other group sets nothing.
        switch (type) {
            case MENU_GROUP_RINGTONE:
                performSetAs(index, RINGTONE);
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                performSetAs(index, NOTIFICATION_SOUND);
                break;

            case MENU_GROUP_ALARM_SOUND:
                performSetAs(index, ALARM_SOUND);
                break;

            default:
                break;
        }

        ringtoneType = -1;
        trackIndex = -1;
    }

    /**
     * Fills the info-dialog fields without showing anything. With Shoutcast data, an item titled
     * "Station" playing "Song" gets "Station", a blank line, then "Song". The test against
     * ShoutcastInfo.empty() compares references, so only that exact object counts as having no
     * data.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String trackTitle;
        String shoutcastInfoString = "";
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            String statusLine = "";
            // Any non-zero onlineStatus counts as online.
            if (shoutcastInfo.onlineStatus != 0) {
                statusLine = this.getString(R.string.metadata_status_online);
            } else {
                statusLine = this.getString(R.string.metadata_status_offline);
            }

            // Builds five lines (status, current and unique listeners, peak, maximum, and
            // bitrate), joined with the system line separator.
            shoutcastInfoString = statusLine +
                    lineSeparator +
                    this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                    lineSeparator +
                    this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                    lineSeparator +
                    this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                    lineSeparator +
                    this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackTitle = item.title;
        }

        trackInfoTitle = trackTitle;
        trackInfoShoutcast = shoutcastInfoString;

        // Artist, album and year are cleared so values from an earlier metadata lookup don't
        // appear for this item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending request at once, so a state save no longer records it. It then posts the
     * dialog swap to the handler, so the dialog calls run on the main thread whichever thread
     * calls this method. The posted code removes the progress dialog, fills the fields, resets the
     * scroll and shows the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACKINFO_PROGRESS);
                    showTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACKINFO_DLG);
                }
            });
        }
    }

    /**
     * Clears the pending track-info request, so onSaveInstanceState stops saving a finished one.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * Starts newly filled track-info fields at the top. onPrepareDialog puts them in the views.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Scrolls the track-info panel to its position while the panel is showing.
     */
    void showTrackInfoPanel() {
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    /**
     * Before API 23 the permission to change system settings is granted at install, so this
     * returns true. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the request and offers to open the system write-settings screen for this package. On
     * return, onActivityResult resumes or drops the request; declining drops it at once.
     */
    private void requestWriteSettingsAction(int type, int index) {
        ringtoneType = type;
        trackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app's own
                                // package.
                                Uri uri= Uri.parse("package:com.miritix.rebeccamalope");
                                intent.setData (uri);
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                ringtoneType = -1;
                                trackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        trackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener that switches on which. Back or a touch outside the dialog
     * goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * PHONE_TYPE_NONE, as on a Wi-Fi-only device, means no telephony; a missing TelephonyManager
     * is treated as having it. The result gates the ringtone menu entry and the ringtone path of
     * performSetAs.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {

            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon with the inactive tint. SHUFFLE changes
     * only the tint and keeps the icon already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's, persists it and shows a
     * toast. The service copy is shuffled only when there is no activity playlist or its order
     * differs (hasSameShuffle false). When both are the same adopted object, the single shuffle
     * above covers it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
                    !servicePlaylist.hasSameShuffle(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously. getShuffleMode reads this stored value first on each later
        // call.
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint. ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS the plain icon, both in the active tint. For ALL_TRACKS, the later SRC_IN filter
     * replaces the theme-color filter set just before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same order as setShuffleMode: service, activity playlist, indicator,
     * preferences, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * statusText is set before the view lookup, so it holds the text even if the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Playing counts only when the service holds this playlist, and exactly one of play and pause
     * is shown when both buttons exist. A service playing another screen's playlist leaves the
     * play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isMyPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMyPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMyPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri or for one equal to lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Returns false without a bound cache service or a non-empty file name. Otherwise it checks
     * whether the file at the service's path exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getItemFilePath(fileName)).exists();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the service holds the same playlist per isSame, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Sets the activity playlist's index, then needs both an adapter item at that index and a
     * service; without either, nothing else happens. The service gets this playlist at position 0
     * and the play action with the index extra. If the service is not yet bound, it is bound with
     * the same intent; otherwise the UI is redrawn at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        Intent intent = null;
        PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null) {
            item = listAdapter.getItem(trackIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.seekPosition = 0;
            audioService.setResumeOnStart(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping the title view makes refreshPlaybackUi take the service's now-playing text,
            // because that replacement runs when the title view is null.
            trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns null only when the preferences file is unavailable; otherwise it returns the stored
     * name, or OFF when nothing is stored. getRepeatMode's fallbacks to the playlist and the
     * service therefore apply only in that case.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            String savedMode = pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }

        return mode;
    }

    /**
     * Resolves the mode in this order: stored preference, activity playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns null only without a preferences file; otherwise the stored shuffle mode, or
     * SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            String savedMode = pref.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        return mode;
    }

    /**
     * Resolves the mode in this order: stored preference, activity playlist, service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets or updates the adapter, scrolls to the saved row, then handles auto-play when both a
     * playlist and a service exist. Without a pending request it returns early and leaves the flag
     * as it is.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio538973);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean audioServicePlaylistMatches = playlist.isSame(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a
                // different playlist. The index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistMatches)) {
                    playTrack(autoPlayTrackIndex);
                }

                // The index is consumed whether or not it played.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean audioServicePlaylistMatches = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylistMatches)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Reached only after auto-play has been acted on, so the flag clears once.
            autoPlayPending = false;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams can't be set, nor
     * ringtones on a device without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type code. ringtoneType here is a type code (1, 2 or 4), as
     * getRingtoneTypeName requires.
     */
    private void performSetAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Accepts only the type codes 1, 2 and 4. Any other value, including menu group 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int messageId = 0;
        switch (ringtoneType) {
            case ALARM_SOUND:
                messageId = R.string.alarm_sound;
                break;

            case NOTIFICATION_SOUND:
                messageId = R.string.notification_sound;
                break;

            case RINGTONE:
                messageId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(messageId);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (-1, as with an empty list). It
     * also stores the playlist's playback state and current index. It runs in onPause and before a
     * refresh.
     */
    private void saveListPosition() {
        if (playlistLayoutManager != null) {
            int position = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, 0 by default.
     */
    private void restoreListIndex() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int position = pref.getInt(PREF_LIST_INDEX, 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved file subject to maxAgeMillis. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.LOAD", null, this,
                Audio538973_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds a playlist with no tracks loaded here, with the same id as in onCreate and the
     * current modes, and stores it as the manager's loaded playlist. It then asks the manager to
     * expand the resource arrays into it and save the result. The spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio538973_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio538973/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio538973_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538973_track_files);
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538973_track_titles);
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538973_track_descriptions);
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538973_track_types);
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * With the menu item present, the spinner replaces it now. Otherwise refreshShowing records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshShowing = false;
        } else {
            refreshShowing = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshShowing = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service holds this playlist, the bar is
     * enabled. Once the service is prepared, the bar's max becomes the duration, the labels show
     * position and duration (0:00 for -1), and progress updates start if playing. A seek listener
     * is installed either way. Otherwise the controls reset to idle and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar =(SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // was dropped, no text was set, or the title shows no_track. An earlier error
                    // message in the title is therefore kept.
                    if ((trackTitleView == null || statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.formatTime(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlinker();
                // The rows redraw against the idle state.
                RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinker and makes the label visible, since a tick may have left it hidden. Does
     * nothing before the label view has been found.
     */
    private void stopProgressBlinker() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist goes to the manager through the static setLoadedPlaylist before the save
     * service starts, because only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.miritix.rebeccamalope.Audio538973.PlaylistManager.action.SAVE", null,this,
                Audio538973_PlaylistManager.class);
        saveIntent.putExtra("com.miritix.rebeccamalope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio538973_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Points the service at a newly loaded playlist while keeping its position. When the service
     * holds the identical playlist, only the playback state is copied. Otherwise, a service
     * playlist that is not the same playlist as the loaded one is left untouched. When the service
     * has no playlist, the loaded one is simply handed over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    // The index comes from the service playlist while it still matches the
                    // service's current item; otherwise the loaded list is searched by item, then
                    // by uri. Example: the service index is -1 but its current item is at position
                    // 5 of the loaded list, so the loaded index becomes 5. If neither search finds
                    // it, the index stays unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areEqual(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded playlist takes the service's playback state, so the rows show the
                // right status.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.seekPosition = 0;
        }
    }

    /**
     * A swatch of -1 takes the toolbar theme's primary text color when a toolbar theme exists;
     * otherwise activeColor keeps its value. The inactive color is the theme's secondary color
     * derived from the active one, or the active color when there is no toolbar theme. Controls
     * and labels get the active color; the shuffle and repeat indicators get the inactive one.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing messages.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Named shared file for the modes. Unlike getPreferences(MODE_PRIVATE), which holds the list
     * position, this file is not tied to the activity's class name.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_IDENTIFIER, MODE_PRIVATE);
    }

    /**
     * Shows the info dialog for the item with no Shoutcast data.
     */
    final class AssetFailureRunnable implements Runnable {
        final AudioItem audioItem;

        AssetFailureRunnable(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            showTrackInfoDialog(audioItem, null);
        }
    }

    /**
     * Removes the progress dialog from a posted runnable.
     */
    final class NoPendingItemRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(DIALOG_TRACKINFO_PROGRESS);
        }
    }

    /**
     * Reconciles the cache records with the playlist on a background thread, reading the
     * activity's fields directly. With a connected audio service it also corrects play states and
     * starts queued downloads; without one it only fixes pins. It returns whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio538973 activity;

        public CacheSyncTask() {
            super();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and changed stays
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The network policy is read once per run.
                boolean cacheAllowed = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying =
                            activity.playlist.isSame(activity.audioService.getPlaylist());

                    AudioItem currentAudioItem;
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item for the matches test below.
                    if (currentPlaylistPlaying) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel stops the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;

                            boolean currentItem = audioItem.matches(currentAudioItem);

                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(itemUri);
                                // Pins follow the file. A pinned item is unpinned when caching is
                                // not allowed or its file is gone. An unpinned DOWNLOADED item is
                                // pinned when its file exists and caching is allowed; otherwise it
                                // is reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued remote, non-live items are downloaded when downloads are
                                // allowed. A PLAYING or STREAMING record that is not the current
                                // item of this playlist is set to STOPPED.
                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                if (downloadAllowed && (cacheItemStatus == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (audioItem.isRemoteFile() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((cacheItemStatus == CacheItem.CacheItemStatus.PLAYING) ||
                                        (cacheItemStatus == CacheItem.CacheItemStatus.STREAMING)) &&
                                        (!currentPlaylistPlaying || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each such pass reports a change.
                            if (currentPlaylistPlaying && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin rules apply. continue skips items
                    // that need no change, so changed is set only when a record is written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.pinned) {
                                    if (cacheAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(itemUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter audioAdapter = activity.playlistView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Dispatches the control buttons. Play needs a connected service and starts the current index
     * (0 without a playlist). Previous and next go to the service only while it holds this
     * playlist; otherwise they move the local selection and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent = null;

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.seekPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.miritix.rebeccamalope.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.TriggerReason.MANUAL);
                RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * Negative positions are ignored; other positions go through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action, as
     * onContextItemSelected expects. The info entry needs an item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu. An id of -1 goes to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        // For the three set-as groups, the system-settings permission is checked first. Without
        // it, the settings screen is offered and onActivityResult continues the request.
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(MENU_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettingsAction(MENU_GROUP_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(MENU_GROUP_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsAction(MENU_GROUP_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAction(MENU_GROUP_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsAction(MENU_GROUP_ALARM_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play applies only to remote files that aren't live streams.
                    if (audioItem != null && audioItem.isRemoteFile() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep this PendingIntent and the nested load one
                        // from matching an earlier PendingIntent for an equal intent. Without
                        // FLAG_UPDATE_CURRENT, such a match would be reused with its old extras.
                        int autoplayRequestId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // The play request carries everything it needs as extras: index, player
                        // type, playlist id, the manager's action prefix, the title when present,
                        // and a PendingIntent that reloads the playlist file.
                        Intent playIntent = new Intent("com.miritix.rebeccamalope.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.miritix.rebeccamalope.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio538973_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.miritix.rebeccamalope.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio538973_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.miritix.rebeccamalope.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE stops whoever fires this PendingIntent from filling in or
                        // changing its extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                autoplayRequestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // A bound cache service gets a direct call. Otherwise a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                Context context = getApplicationContext();
                                intent = new Intent("com.miritix.rebeccamalope.AudioCache.action.DOWNLOAD",
                                        null, context, AudioCacheService.class);
                                intent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", true);
                                intent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Remote, non-live items only. The download goes through the bound service or,
                    // when it is unbound, through a DOWNLOAD intent with autoplay off.
                    if (audioItem != null && audioItem.isRemoteFile() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Context context = getApplicationContext();
                            intent = new Intent("com.miritix.rebeccamalope.AudioCache.action.DOWNLOAD",
                                    null, context, AudioCacheService.class);
                            intent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.miritix.rebeccamalope.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_CANCEL: {
                // Cancelling needs the bound service; there is no intent route for it here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play entries go through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_CACHED:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause acts only when the service holds this playlist and the row is its current
                // track. seekPosition 0 and no resume on start are set before the action is sent.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.seekPosition = 0;
                    audioService.setResumeOnStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                // Stop uses the same guard and settings as pause, then sends the stop action.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.seekPosition = 0;
                    audioService.setResumeOnStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_RESTART: {
                boolean adapterChanged = false;
                // For the current track, the service seeks to 0. For any row, the cache service
                // resets the item's weight to 0. The list is redrawn if either happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean localPlaylist = playlist.isSame(audioService.getPlaylist());

                    if (localPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.seekPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemWeight(playlist.getUri(index), 0);
                        }
                        adapterChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemWeight(playlist.getUri(index), 0);
                        adapterChanged = true;
                    }

                    if (adapterChanged) {
                        RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through the bound service, or through a DELETE intent when the
                        // service is unbound.
                        if (audioCacheService == null) {
                            Context context = getApplicationContext();
                            intent = new Intent("com.miritix.rebeccamalope.AudioCache.action.DELETE",
                                    null, context, AudioCacheService.class);
                            intent.putExtra("com.miritix.rebeccamalope.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    // The share text comes from buildNowPlayingText for the row. A missing item or
                    // playlist shows an error and sends nothing.
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorResolver.getDisplayName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingAudioItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_TRACKINFO_PROGRESS);
                    }
                }
                break;
            }

            default:
                // Unknown groups go to the base class; handled groups return true below.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio538973_activity_title);
    }

    /**
     * A swatch other than -1 colors the control bar. The text color drives the tints, and -1 falls
     * back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if writing is now allowed, the stored request restarts
        // through requestRingtoneAction, which may still ask for storage permission. Otherwise the
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((ringtoneType != -1) && (trackIndex != -1)) {
                    requestRingtoneAction(ringtoneType, trackIndex);
                }
            } else {
                ringtoneType = -1;
                trackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);

        boolean showingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio538973_activity_title);

        // Inflates the controls into the stub; NO_ID lets the inflated root keep the id from its
        // own layout. The button lookups below need the controls to be inflated first.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list and its layout manager must exist before any playlist is set, since
        // refreshPlaylistAdapter and the list-position helpers use them.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorResolver.getAccentColor(this);
        }

        // Restores the dialog, title and refresh state. A saved pending item makes
        // showingTrackInfo true, which makes the playlist load below use a maximum age of 0.
        if (savedInstanceData != null) {
            showingTrackInfo = savedInstanceData.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceData.getString(KEY_LAST_BAD_HTML);
            pendingAudioItem = (AudioItem) savedInstanceData.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceData.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceData.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist= savedInstanceData.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceData.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceData.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceData.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceData.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceData.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshShowing = savedInstanceData.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceData.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceData.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }

        // Cleared on each creation, so only a fresh trigger sets auto-play pending.
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist loads from the saved file, at most 24
        // hours old unless track info was showing; a non-expandable one is built now from the
        // resource arrays and set on the list. When the manager is busy, a fresh start only
        // recomputes the flags, and an expansion in progress shows the spinner.
        if (!Audio538973_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio538973_track_types,
                    R.array.Audio538973_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(!trackInfoShowing && !showingTrackInfo ?
                        PLAYLIST_MAX_AGE_MILLISECS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio538973/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this,
                        R.array.Audio538973_track_files,
                        R.array.Audio538973_track_titles,
                        R.array.Audio538973_track_descriptions,
                        R.array.Audio538973_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceData == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio538973_track_types,
                        R.array.Audio538973_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio538973_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyColorTheme(-1);
    }

    /**
     * Pins or removes the share item. Keeps the refresh item only when refreshNeeded, and shows a
     * spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshShowing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the dialog, title and refresh state. The scroll offset is read from the live view only
     * while the info dialog shows; otherwise no offset key is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingAudioItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingAudioItem);
        }

        state.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        state.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);

        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshShowing);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binds the audio service, starts and binds the cache service, registers the three local
     * receivers, then redraws the controls. Each step is guarded, so a repeated onStart doesn't
     * bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.miritix.rebeccamalope.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.miritix.rebeccamalope.extra.PLAYER_TYPE", 0);
            // The audio service is only bound here, with BIND_AUTO_CREATE, so this binding alone
            // keeps it alive; play requests start it explicitly.
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.miritix.rebeccamalope.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds it.
            this.startService(cacheIntent);
            cacheServiceBound = this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they get only broadcasts sent
        // within this app.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.rebeccamalope.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.rebeccamalope.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }

        }

        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position each time the screen leaves the foreground.
        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters, drops the cached views and hides
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio538973_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind was only requested, since the connection is registered as
        // soon as bindService is called.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the service reference before the base class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingAudioItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Runs on each showDialog. For the info dialog, each of artist, album, year, Shoutcast and
     * description hides its heading, divider and text when empty, and the title falls back to
     * track_has_no_title. For the progress dialog, it starts the fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dlg) {
        super.onPrepareDialog(dialogId, dlg);
        if (dialogId == DIALOG_TRACKINFO_DLG) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialogId == DIALOG_TRACKINFO_PROGRESS) {
            AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                // Live streams query the stream uri unless it equals lastBadHtml, in which case
                // the info dialog opens without Shoutcast data. Assets are read through an asset
                // file descriptor; other items load their metadata from the uri.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        ItemInfoResultCallback infoCallback = new ItemInfoResultCallback(this, audioItem);
                        ItemInfoTask infoTask = new ItemInfoTask(infoCallback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingAudioItem = audioItem;
                    TrackDetailsCallback infoCallback = new TrackDetailsCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
                        pendingTask = infoTask;
                        try {
                            String assetName = audioItem.uri;
                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            if (playlistFolder != null && !("".equals(playlistFolder))) {
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                                // empty or null folder leaves the uri as it is.
                                assetName = playlistFolder + "/" + assetName;

                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(infoCallback);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // There is no item to load, so a posted runnable removes the progress dialog,
                // rather than this call, and says the info could not be got.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The info dialog inflates a new trackInfoView on each creation, and both OK and cancel clear
     * trackInfoShowing. Cancelling the progress dialog cancels the task, drops the request and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        if (dialogId == DIALOG_TRACKINFO_DLG) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog =  new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
        } else if (dialogId == DIALOG_TRACKINFO_PROGRESS) {

            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
                        // removeDialog discards the cached dialog, so the next showDialog builds
                        // it again.
                        removeDialog(DIALOG_TRACKINFO_PROGRESS);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * Handles toolbar actions. Handled ones return true; the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            String shareText = "";
            // Share text prefers the service's prepared track: listening_to with its now-playing
            // text, unless that is empty or no_track, then its uri if it has a web URL. Otherwise
            // it uses the activity's current item, and finally the display name from defaultColor.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item = audioService.getCurrentItem();
                if (item != null) {
                    if (item.hasWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                }
            } else if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ColorResolver.getDisplayName(this, defaultColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);

        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. SEQUENTIAL maps to off, and any
        // repeat mode other than ALL_TRACKS or ONE_TRACK maps to off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }

                MenuItem checkedItem = subMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the menu groups 1 to 3 from requestRingtoneAction, mapped to type
        // codes here. A grant runs performSetAs for the stored trackIndex. The request is cleared
        // whatever the result.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    performSetAs(trackIndex, RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    performSetAs(trackIndex, NOTIFICATION_SOUND);
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    performSetAs(trackIndex, ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        ringtoneType = -1;
        trackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, a manager status of EXPANDED expands again, and
        // SAVED reloads with the 24-hour limit; other statuses do nothing.
        if (playlistExpandable) {
            AdBanner.refreshInterstitial();
            PlaylistStatus playlistStatus = Audio538973_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained; onPause clears the mark.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds share text wrapped in listening_to. A titled item gets its non-empty album, artist
     * and year in parentheses, comma-separated: "Song" with album "LP" and year "1999" gives "Song
     * (LP, 1999)". A web URL is appended after a space. An untitled item uses its uri, or an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String nowPlayingText = "";
        if (nowPlayingItem != null) {
            String trackTitle = nowPlayingItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = nowPlayingItem.album;
                String artist = nowPlayingItem.artist;
                String year = nowPlayingItem.year;

                boolean hasAlbumData =
                        (album != null) && (album.length() > 0);
                boolean hasArtistData =
                        (artist != null) && (artist.length() > 0);
                boolean hasYearData =
                        (year != null) && (year.length() > 0);

                if (hasAlbumData || hasArtistData || hasYearData) {
                    trackTitle += " (";
                    if (hasAlbumData) {
                        trackTitle += album;
                        if (hasArtistData) {
                            trackTitle += (", " + artist);
                        }

                        if (hasYearData) {
                            trackTitle += (", " + year);
                        }
                    } else if (hasArtistData) {
                        trackTitle += artist;

                        if (hasYearData) {
                            trackTitle += (", " + year);
                        }
                    } else if (hasYearData) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (nowPlayingItem.hasWebUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += nowPlayingItem.uri;
                }

                nowPlayingText = trackTitle;
            } else {
                String nowPlayingItemUri = nowPlayingItem.uri;
                if ((nowPlayingItemUri != null) && (nowPlayingItemUri.length() > 0)) {
                    nowPlayingText = nowPlayingItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    final class MetadataInfoCallback implements MetadataLoadCallback {
        final AudioItem audioItem;

        MetadataInfoCallback(AudioItem item) {
            audioItem = item;
        }

        /**
         * Fills the info fields from the loaded metadata, using the item's title when the loaded
         * one is empty. It swaps the progress dialog for the info dialog directly rather than
         * through the handler.
         */
        @Override
        public void onMetadataLoaded(String title, String artist, String album, String year) {
            pendingTask = null;
            pendingAudioItem = null;
            removeDialog(DIALOG_TRACKINFO_PROGRESS);

            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;

            trackInfoScrollY = 0;
            trackInfoShowing = true;
            showDialog(DIALOG_TRACKINFO_DLG);
        }
    }

    final class ItemInfoCallback implements TaskLoadCallback {
        final AudioItem audioItem;

        ItemInfoCallback(AudioItem item) {
            audioItem = item;
        }

        /**
         * Forwards the Shoutcast result to showTrackInfoDialog, which also clears the pending
         * request.
         */
        @Override
        public void onTaskLoaded(ShoutcastInfo shoutcastInfo) {
            showTrackInfoDialog(audioItem, shoutcastInfo);
        }
    }

    /**
     * Updates the controls from AudioService broadcasts and ignores them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.miritix.rebeccamalope.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.miritix.rebeccamalope.extra.STATE");
                // The STATE extra must be an exact PlaybackState constant name; valueOf rejects
                // anything else.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                // Paused shows play and blinks the time. Playing redraws everything. Preparing
                // shows pause and resets the time. Stopped resets the controls and blanks the
                // title unless it shows no_track.
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlinker();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar =(SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlinker();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.rebeccamalope.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.rebeccamalope.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("com.miritix.rebeccamalope.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.miritix.rebeccamalope.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, text that would replace
                // a title other than no_track is blanked instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.miritix.rebeccamalope.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.rebeccamalope.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.miritix.rebeccamalope.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Takes the playlists the manager loaded or expanded. PLAYLIST_NOT_LOADED starts an expansion,
     * and an ERROR with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistChanged = false;
            if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistChanged is computed before playlist is replaced, so it compares the
                // service with the old playlist. The modes are also read first, because
                // getRepeatMode and getShuffleMode can fall back to the playlist.
                playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio538973_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back with the current modes.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.seekPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the load branch, without the save and the blinker; the spinner is
                // hidden once the expansion result arrives.
                playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio538973_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.seekPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.miritix.rebeccamalope.Audio538973.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.miritix.rebeccamalope.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be an exact PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for ringtone results. Both actions are matched, but nothing changes on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.rebeccamalope.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miritix.rebeccamalope.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
