/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, download and use as
 * phone sounds through a bound audio service and a bound cache service. The playlist either comes
 * from a playlist manager service, which is started with load or expand intents and answers
 * through local broadcasts, or is built here from four string-array resources. The playlist field
 * is then shared with the audio service, the EpisodeAdapter and the manager. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them. The
 * connection callbacks handle autoplay and start CacheSyncTask, which reconciles cache records
 * with files on storage.
 */
package com.mivorio.dev38828.app424010;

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
import android.content.res.Resources;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Podcast11993 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeContextMenuListener {
	/**
	 * Theme index, resolved in onCreate while still -1, used to look up the fallback title for
	 * shared text.
	 */
	int activityIndex = -1;
	/**
	 * Pending set-as-sound request, kept across the write-settings and storage permission steps:
	 * the type is 1, 2 or 3 (ringtone, notification, alarm) and comes with the track index. -1 in
	 * both means no request is pending.
	 */
	private int ringtoneType = -1;
	private int ringtoneTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private int defaultFlagsA = 0xdfffffff;
	private int defaultFlagsB = 0xdfffffff;
	/**
	 * Playlist shown in the list. It is replaced by the manager's playlist on load or expand
	 * broadcasts, and by the service's own instance when the service already holds an equal
	 * playlist.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStore cacheSnapshot;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * audioServiceBound is set when the connection arrives; audioBindRequested is set from the
	 * bindService call until onStop. onStart binds only when both are false, and onStop unbinds
	 * when either is true.
	 */
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as the audio service flags, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered with
	 * localBroadcastManager: it is created and registered in onStart, then unregistered and nulled
	 * in onStop.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean shareEnabled = true;
	private LocalBroadcastManager localBroadcastManager;
	private boolean showShareAction = true;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it. Saved under StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the playlist comes from the playlist manager service rather than being built in
	 * onCreate; kept across recreation.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh menu item stays in the menu when it is built.
	 */
	private boolean needRefreshAction;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Requests playback of track 0 on the first service connection or list build. It is true only
	 * for a fresh launch that did not come from a notification, and it is cleared once autoplay
	 * has been considered.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	private String statusText;
	private boolean blinkOn = false;
	/**
	 * Created during construction of the activity, so the runnables posted to it run on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reconciliation task, started on each service connection and each cache LOADED broadcast;
	 * only the latest one is kept, and it is cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	int trackInfoScrollY;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 when the extra is absent or has already
	 * been used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the track info dialog (id 2) is meant to be showing; the dialog's OK and cancel
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Texts shown in dialog 2. showTrackInfo sets them, and the saved instance state keeps them
	 * across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3; it is saved and restored so that
	 * an interrupted fetch is known after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the stream url last reported with invalidShoutcast; isNewStreamUrl compares against it.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * When false, populateContextMenu leaves out the download entries.
	 */
	private static boolean showDownloadOptions = true;

	// Toggles the visibility of the current time view on each tick.
	private Blinker blinkCallback = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkOn is read before it is flipped. Starting from false, the first tick hides
				// the time view and the next one shows it.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and time text once per second while playing.
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				seekBar.setProgress(position);
				// A position of -1 is shown as 0:00, while the seek bar still receives the raw
				// value.
				if (position != -1) {
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				// The runnable reposts itself every 1000 ms only while the service reports
				// playing. The loop therefore ends by itself once playback stops or the seek bar
				// is nulled.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast11993.this.positionUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Request codes 1 to 3 are the set-as-sound types that setAsSoundWithPermission passes to
	 * requestPermissions. A granted storage permission resumes the pending request with the
	 * matching RingtoneManager type. An empty grantResults array counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(ringtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(ringtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(ringtoneTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including for request codes that
		// the superclass handles.
		ringtoneType = -1;
		ringtoneTrackIndex = -1;
	}

	/**
	 * Builds a service PendingIntent that tells AudioService to play playlistIndex with player
	 * type 2, carrying the playlist id, the manager's action prefix and an optional title. It also
	 * nests a second service PendingIntent for the manager's load intent on the same JSON file,
	 * with its own request code from IdGenerator. Context action 11 hands the result to the cache
	 * service as the autoplay intent for a download. The caller's requestCode keeps separate
	 * PendingIntents apart, because intents that differ only in extras would otherwise match.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int playlistIndex, String trackName, int requestCode) {
		Intent intent = new Intent("com.mivorio.dev38828.app424010.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev38828.app424010.extra.TRACK_INDEX", playlistIndex);
		intent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYLIST_MANAGER_PREFIX", Podcast11993_PlaylistManager.getActionPrefix());
		if (trackName != null && !trackName.isEmpty()) {
			intent.putExtra("com.mivorio.dev38828.app424010.extra.TITLE", trackName);
		}
		Intent loadIntent = Podcast11993_PlaylistManager.createLoadIntent(context, "Podcast11993_playlist.json");
		intent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Receives the connection from bindService in onStart or playTrack. The LocalBinder holds a
	 * reference to the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist equal to this one, the
				// activity adopts the service's instance so both share one current index and
				// state. If the service has no playlist or an empty one, this playlist is handed
				// over. A different non-empty playlist in the service is left untouched.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Cache states depend on the service's current item, so the reconciliation runs
				// again now that the service is known.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute(new Void[0]);
				}
				// Autoplay is handled here as well as in refreshList because the list may be built
				// before the service connects. An explicit AutoPlayTrack wins over
				// autoPlayOnStart. Both are cleared once used, so a reconnect does not start
				// playback again. As in refreshList, a track already playing is not interrupted.
				boolean isOkayToPlay = audioService.isStopped() || playlist.isSameAs(audioService.getPlaylist()) == false && audioService.isPaused();
				if (autoPlayTrack >= 0) {
					if (isOkayToPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (isOkayToPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			// Rebuilds the menu so goto_current_track reflects the newly connected service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file and merges the podcast's own cache file into it;
			// onStart repeats this when the connection already exists.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeFile("Podcast11993_cache.dat");
			// Reactivates the audio service when it is playing this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			// Reconciles cache records with storage now that the cache service is available.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			// audioCacheService keeps its reference here; onStop is where it is nulled.
			cacheBound = false;
			cacheSnapshot = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Sets up the list, restores dialog, status and refresh flags from the saved state, and reads
	 * AutoPlayTrack and fromNotification from the launching intent. The playlist then comes by one
	 * of three paths: wait for the manager that is already loading, ask the manager to load the
	 * saved file, or build the playlist here from resources and show it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11993_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// activityIndex starts at -1 on every new instance, so the theme index is resolved here.
		if (activityIndex == -1) {
			activityIndex = ThemeResolver.resolveActivityIndex(this);
		}
		boolean autoOpenTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a track info fetch was running when the state was saved; this
			// also changes the load age chosen below.
			autoOpenTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay applies only to a fresh launch: a restored instance, or one opened from a
		// notification, does not start playback.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the manager reports loading, nothing is started here, and playlist stays null
		// until a PlaylistManagerReceiver broadcast supplies one. On a fresh start the refresh
		// flags are recomputed; after recreation the restored ones are kept.
		if (Podcast11993_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11993_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks the manager to load the saved playlist with a one-day max age, or with 0
				// when the track info dialog was showing or being fetched at save time.
				loadPlaylist(!showingTrackInfo && !autoOpenTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A non-expandable playlist is built synchronously from four parallel string
				// arrays, one item per index.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = "Podcast11993/podcast_playlist_424010_38828_11993";
				playlistBuilder.state = Playlist.Builder.State.RUNNING;
				Resources resources = getResources();
				String[] filenames = resources.getStringArray(R.array.Podcast11993_track_files);
				String[] titles = resources.getStringArray(R.array.Podcast11993_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Podcast11993_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Podcast11993_track_types);
				playlistBuilder.items = null;
				playlistBuilder.state = Playlist.Builder.State.RUNNING;
				build:
				{
					// The four arrays must be non-null and of equal length; otherwise items stays
					// null while the timestamp and the DONE state are still set. Example: three
					// files, three titles and three descriptions but only two types leaves the
					// playlist without items.
					if (filenames != null && titles != null && descriptions != null && trackTypes != null
							&& filenames.length == titles.length && filenames.length == descriptions.length
							&& filenames.length == trackTypes.length) {
						playlistBuilder.items = new ArrayList<AudioItem>(filenames.length);
						for (int i = 0, n = filenames.length; i < n; i++) {
							if (playlistBuilder.state == Playlist.Builder.State.CANCELLED) {
								break build;
							}
							String filename = filenames[i];
							// Enum valueOf throws IllegalArgumentException when a type string is
							// not the name of a constant, which aborts onCreate.
							AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
							AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
							audioItemBuilder.url = filename;
							audioItemBuilder.title = titles[i];
							audioItemBuilder.description = descriptions[i];
							audioItemBuilder.type = trackType;
							AudioItem audioItem = audioItemBuilder.build();
							playlistBuilder.items.add(audioItem);
						}
					}
					playlistBuilder.timestamp = System.currentTimeMillis();
					playlistBuilder.state = Playlist.Builder.State.DONE;
				}
				playlistBuilder.ordering = Playlist.Ordering.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.activityClassName = "com.mivorio.dev38828.app424010.Podcast11993_Episode";
				playlist = playlistBuilder.build();
				// refreshList creates the adapter. Its autoplay needs the audio service; when the
				// service is not connected yet, onServiceConnected performs the autoplay instead.
				refreshList();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation is kept in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11993_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color was found, so the previous toolbarColor is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the transport buttons and the repeat indicator. Play, pause and stop need a
	 * connected service and send it intents. Previous and next go to the service only while it
	 * plays this playlist; otherwise they move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		if (v.getId() == R.id.play) {
			if (audioService != null) {
				// The service gets this playlist before the play intent so the index refers to it;
				// without a playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev38828.app424010.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 2);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				DebugAnalytics.logEvent("Podcast", "Play", "Podcast11993");
			}
		} else if (v.getId() == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (v.getId() == R.id.prev) {
			// With no playlist at all, both previous and next only show the no-playlist toast.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (v.getId() == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
			// starts from OFF, so the first tap sets ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only while the service plays a playlist equal to this one
		// and that playlist's current index is set.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean showMenuItem = false;
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (playingPlaylist && currentTrackIndex != -1) {
					showMenuItem = true;
				}
			}
			item.setVisible(showMenuItem);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share action is pinned to the toolbar when showShareAction is set and removed
		// otherwise.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only while a refresh action is wanted. A refresh that started
		// before the menu existed (refreshInProgress) begins its animation here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Items not handled here, the shuffle items among them, leave handled false and go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist == null || audioService == null) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (!playingPlaylist || currentTrackIndex == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						// The playlist is passed through the manager's static setter rather than
						// in the intent. CLEAR_TOP clears any activities above an existing episode
						// screen.
						Intent intent = new Intent(this, Podcast11993_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast11993_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				handled = true;
				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			// The repeat items apply only when there is a playlist, and they show no toast.
			case R.id.repeat_mode_single: {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh: {
				// The scroll position and playback state are saved before the manager replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				DebugAnalytics.logEvent("Podcast", "Refresh", "Podcast11993");
				DebugAnalytics.logDetail("Podcast", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.share: {
				// The share text is the now playing text (unless it equals the no_track string)
				// followed by the current item's url; otherwise the playlist's current item;
				// otherwise the activity title. Example: now playing Episode 4 with url u gives
				// listening_to(Episode 4), a space, then u.
				String msgBody = "";
				if (audioService != null && audioService.hasNowPlaying()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						msgBody = getString(R.string.listening_to, trackTitle);
					}
					AudioItem streamTrack = audioService.getCurrentItem();
					if (streamTrack != null) {
						if (msgBody.length() > 0) {
							msgBody = msgBody + " ";
						}
						msgBody = msgBody + streamTrack.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msgBody = buildTrackTitle(playlist.getCurrentItem());
				}
				if (msgBody.length() == 0) {
					msgBody = getString(R.string.listening_to, ThemeResolver.getTitle(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msgBody);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here are the ones onCreate reads; lastBadStreamUrl is stored under
		// LastBad7Html.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing. Otherwise it is not
		// saved, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the pending request moves on to
	 * the storage permission step; if it is still refused, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (ringtoneType != -1 && ringtoneTrackIndex != -1) {
					setAsSoundWithPermission(ringtoneType, ringtoneTrackIndex);
				}
			} else {
				ringtoneType = -1;
				ringtoneTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is set during a configuration change and cleared again in the next
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished track info fetch, then forgets its item and the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause records the list scroll and playback state in the activity's preferences.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is refreshed on return. EXPANDED status expands it from resources
		// again, SAVED reloads the file with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.hasConsent();
			PlaylistStatus status = Podcast11993_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	/**
	 * Binds both services and registers the four local receivers. The guards keep repeated onStart
	 * calls from binding or registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev38828.app424010.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while it is bound.
			Intent cacheServiceIntent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeFile("Podcast11993_cache.dat");
		}
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev38828.app424010.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev38828.app424010.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev38828.app424010.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev38828.app424010.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
	 * stops the sync task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean isSaving = Podcast11993_PlaylistManager.isSaving(this);
			if (!isSaving) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		// The adapter drops the cache before requestSave and before the cache reference is nulled,
		// so no row reads from an unbound service.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		// requestSave receives the service instance before it is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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
		// setStatusText looks trackTitleView up again. With seekBar null, the position updater and
		// the POSITION_CHANGED handling do nothing.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while the info is
	 * fetched. OK and cancel on dialog 2 both clear showingTrackInfo, so the dialog is neither
	 * refilled nor saved as showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
				// next showDialog(3) builds it fresh.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For dialog 2, fills the info view from the trackInfo fields. For dialog 3, starts the fetch
	 * for pendingTrackInfoItem, whose callbacks end in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Nothing is filled unless the dialog is meant to show and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// A null or empty title falls back to the no-title string.
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// The artist, album, year, shoutcast and description sections each show their
				// heading, rule and text only when the text is non-empty; otherwise all three are
				// GONE.
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored by a posted runnable, so it runs after the new
						// text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				break;
			}
			case 3: {
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						// For live streams, a url equal to lastBadStreamUrl skips the remote fetch and
						// shows the dialog with ShoutcastInfo.empty().
						if (isNewStreamUrl(audioItem.url)) {
							pendingTrackInfoItem = audioItem;
							TrackInfoTaskCallback trackInfoTaskCallback = new TrackInfoTaskCallback() {
								@Override
								public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
									showTrackInfo(audioItem, shoutcastInfo);
								}

								@Override
								public void onTrackInfoFailed(String url, boolean invalidShoutcast) {
									// Failure work goes through the handler, which was created
									// with the activity on the main thread. lastBadStreamUrl records
									// the url only when invalidShoutcast is set.
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
												showTrackInfo(audioItem, null);
											}
										});
									}
									if (invalidShoutcast && url != null) {
										lastBadStreamUrl = url;
									}
								}
							};
							// trackInfoTask is stored so that cancelling the progress dialog, or
							// onDestroy, can cancel it.
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoTaskCallback);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						} else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						// Non-live items use an asset task when the item is an asset and a stream
						// task otherwise; both report through the same callback.
						pendingTrackInfoItem = audioItem;
						TrackInfoTaskCallback trackInfoTaskCallback = new TrackInfoTaskCallback() {
							@Override
							public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(audioItem, shoutcastInfo);
							}

							// Failure is handled as in the live-stream callback above.
							@Override
							public void onTrackInfoFailed(String url, boolean invalidShoutcast) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(audioItem, null);
										}
									});
								}
								if (invalidShoutcast && url != null) {
									lastBadStreamUrl = url;
								}
							}
						};
						if (audioItem.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoTaskCallback);
							trackInfoTask = task;
							try {
								String trackUri = audioItem.url;
								// The asset path is prefixed with the playlist folder when one is
								// set. Example: folder f and url a.mp3 open f/a.mp3.
								String preferredAssetFolder = playlist.folder;
								String assetFileName = trackUri;
								if (preferredAssetFolder != null && !"".equals(preferredAssetFolder)) {
									assetFileName = preferredAssetFolder + "/" + trackUri;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetFileName);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(audioItem, null);
										}
									});
								}
							}
						} else {
							StreamTrackInfoTask task = new StreamTrackInfoTask(trackInfoTaskCallback);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// Without an item there is nothing to fetch. The progress dialog is removed
					// through the handler, after this prepare call has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					DebugAnalytics.logDetail("Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible) in this activity's
	 * private preferences. With a playlist, it also stores the playback state name and the current
	 * index. refreshList reads listIndex back, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						String playerStateName = playlist.playbackState.name();
						editor.putString("playerState", playerStateName);
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the JSON file, passing maxAge as MAX_AGE_MILLISECS.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
	 * follows.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.action.LOAD", null, this, Podcast11993_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.FILENAME", "Podcast11993_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four string-array resources and save it
	 * afterwards. The manager's current playlist is first set to an item-less template with this
	 * playlist's path, ordering and modes. The PLAYLIST_EXPANDED broadcast stops the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11993_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = "Podcast11993/podcast_playlist_424010_38828_11993";
		playlistBuilder.ordering = Playlist.Ordering.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = "com.mivorio.dev38828.app424010.Podcast11993_Episode";
		Podcast11993_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandPlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11993_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11993_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11993_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11993_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.FILENAME", "Podcast11993_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.action.SAVE", null, this, Podcast11993_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.FILENAME", "Podcast11993_playlist.json");
		// The playlist reaches the manager through its static current playlist, set before the
		// SAVE intent is sent.
		Podcast11993_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Shows playlist in the list, creating the adapter on first use and otherwise swapping its
	 * playlist and cache, then scrolls to the saved listIndex. When the audio service is
	 * connected, it also performs any pending autoplay under the same conditions as
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
			} else {
				EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Without the service, the autoplay flags stay set for onServiceConnected.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || isPlaylistPlaying == false && audioService.isPaused()) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayOnStart) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || isPlaylistPlaying == false && audioService.isPaused()) {
						playTrack(0);
					}
				} else {
					return;
				}
				// Reached after either autoplay branch, so autoplay happens at most once per
				// start.
				autoPlayOnStart = false;
			}
		}
	}

	private void startRefreshAnimation() {
		// When the menu item does not exist yet, the request is remembered in refreshInProgress
		// for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private boolean isPlayingPlaylist() {
		// True when the service is connected and plays a playlist equal to this one.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Starts from SEQUENTIAL. When mode is null it falls back to the playlist's mode, then the
		// service's, then SEQUENTIAL.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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
	 * Plays the track at trackIndex, from the cache's saved position when that is 0 or more. If
	 * the connection has dropped, the play intent doubles as the bind intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The current index is set even when playback cannot start.
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter's playlist; without an adapter, an item or a service,
		// nothing is played.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			if (adapter.playlist != null) {
				audioItem = adapter.playlist.getItem(trackIndex);
			}
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev38828.app424010.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int cachePosition = audioCacheService.getSavedPosition(audioItem.url);
				if (cachePosition >= 0) {
					intent.putExtra("com.mivorio.dev38828.app424010.extra.SEEK_TO", cachePosition);
				}
			}
			startService(intent);
			// trackTitleView is dropped so the next status text looks the view up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Builds share text: the title, then whichever of album, artist and a formatted date exist, in
	 * parentheses, then the url, all wrapped in the listening_to string. Example: title T, album
	 * A, no artist and date d give T (A, formatted d) url. Without a title the url alone is used;
	 * with neither, the format receives an empty string.
	 */
	private String buildTrackTitle(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasDate = false;
				if (date != null && date.length() > 0) {
					hasDate = true;
				}
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							Date dateAdded = DateParser.parse(date);
							// Dates are formatted for the device locale in abbreviated form, date
							// part only.
							title += ", " + DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							Date dateAdded = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						Date dateAdded = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.url;
				trackTitle = title;
			} else if (audioItem.url != null && audioItem.url.length() > 0) {
				trackTitle = audioItem.url;
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	@Override
	public void openEpisode(int position) {
		// Negative positions are ignored. The episode screen opens through the interstitial ad
		// callback, with the playlist passed through the manager's static setter.
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast11993_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast11993_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitialAd(this, new InterstitialAdShowCallback(this, intent));
	}

	/**
	 * Builds the long-press menu for row index. The group id encodes the action and the item id
	 * carries the track index, which onContextItemSelected reads back. Without the cache service,
	 * only the share entry is offered.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isPlaylistPlaying = false;
				if (audioService != null) {
					// Pause, stop and rewind from the service apply only when the service plays
					// this playlist and this row is its current track.
					isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				}
				// Remote, non-local items that are not cached get download, cancel and stream
				// entries chosen from their cache state. All other items get play controls and,
				// when cached, a delete entry.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isCached(audioItem.url)) {
					if (showDownloadOptions) {
						boolean canStartDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheState cacheState = audioCacheService.getStatus(audioItem.url);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also withheld while the
							// item is streaming.
							canStartDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
									&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
						}
						if (canStartDownload) {
							if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					boolean canCancelDownload = false;
					if (audioCacheService != null) {
						canCancelDownload = audioCacheService.getStatus(audioItem.url) == CacheItem.CacheState.DOWNLOADING;
					}
					if (canCancelDownload) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStartStreaming = false;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheState = audioCacheService.getStatus(audioItem.url);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStartStreaming = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
					}
					if (canStartStreaming) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					if (isPlaylistPlaying && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Rewind needs a position past 0: the service's position for the current
					// track, or the saved cache position otherwise.
					if (isPlaylistPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(audioItem.url) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Here the playlist's own playbackState decides. Play is offered unless this
					// row is current and playing; pause while playing or preparing; stop unless
					// stopped.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!isPlaylistPlaying || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isPlaylistPlaying) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getSavedPosition(audioItem.url) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null) {
						if (audioCacheService.isCached(audioItem.url)) {
							menu.add(19, index, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getAnalyticsEvent() {
		// Returns podcast_event.
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Dispatches on the group id set in populateContextMenu, using the item id as the track index;
	 * -1 and unknown groups go to the superclass. Cases that break without acting still return
	 * true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int action = item.getGroupId();
		switch (action) {
			case 1: {
				// Groups 1 to 3 set the track as ringtone, notification or alarm when that kind is
				// allowed. The write-settings check comes first, then the storage permission in
				// setAsSoundWithPermission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String msgBody = buildTrackTitle(audioItem);
							if (msgBody.length() == 0) {
								msgBody = getString(R.string.listening_to, ThemeResolver.getTitle(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msgBody);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			case 6: {
				// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
				// starts the fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				// Download and play applies only to remote, non-live items. A fresh request code
				// keeps the autoplay PendingIntent distinct from earlier ones. The download goes
				// to the bound cache service, or through a start intent when that service is not
				// connected.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
						int requestCode = IdGenerator.next();
						PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						DebugAnalytics.logEvent("Podcast", "Play", "Podcast11993");
						return true;
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Stream and play share playTrack.
				playTrack(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				DebugAnalytics.logEvent("Podcast", "Play", "Podcast11993");
				return true;
			}
			case 16: {
				// Pause and stop act only when this row is the current track of the playlist the
				// service plays.
				if (audioService != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isPlaylistPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isPlaylistPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 18: {
				// Rewind: for the current track the service also seeks to 0. In both cases the
				// saved cache position is reset to 0 and the list is redrawn, but only while the
				// cache service is connected or the track is current.
				boolean actionHandledAsAsync = false;
				if (audioService != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isPlaylistPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setSavedPosition(playlist.getUrl(trackIndex), 0);
						}
						actionHandledAsAsync = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setSavedPosition(playlist.getUrl(trackIndex), 0);
							actionHandledAsAsync = true;
						}
					}
					if (actionHandledAsAsync) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: {
				// Delete goes to the bound cache service, or through a DELETE intent when it is
				// not connected; the DELETED broadcast then shows a toast.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Clears the fetch state at once. Then, on the handler's thread, it closes the progress
	 * dialog, fills the trackInfo fields and shows dialog 2. Remote info is used only when it is
	 * not the ShoutcastInfo.empty() instance, compared by reference. It adds the remote title
	 * after two line breaks and a block with online or offline status, listeners, peak, maximum
	 * and bitrate. Artist, album and year are cleared, and the scroll goes back to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						if (shoutcastInfo.getTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Any non-zero status counts as online.
						int shoutcastStatusStringId = shoutcastInfo.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						String shoutcastInfoText = getString(shoutcastStatusStringId) + lineSeparator;
						shoutcastInfoText += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;
						shoutcastInfoText += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator;
						shoutcastInfoText += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator;
						shoutcastInfoText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						trackInfoShoutcast = shoutcastInfoText;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The log says Invalid 7.html when the url equals lastBadStreamUrl or is null.
					String message = isNewStreamUrl(audioItem.url) ? "Valid 7.html" : "Invalid 7.html";
					DebugAnalytics.logDetail("Podcast", "Show Track Info", message);
				}
			});
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadStreamUrl. A null lastBadStreamUrl
	 * makes every non-null string new.
	 */
	private boolean isNewStreamUrl(String url) {
		boolean newUrl = false;
		if (url != null && url.equals(lastBadStreamUrl) == false) {
			newUrl = true;
		}
		return newUrl;
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				Playlist currentPlaylist = playlist;
				boolean samePlaylist = true;
				// Unless the two are the same instance, the current playlist is compared field by
				// field with the service's. Any difference in path, id, source, folder, modes,
				// order, update time, items or name marks them as different.
				if (currentPlaylist != audioPlaylist) {
					if (currentPlaylist instanceof Playlist) {
						if (!EqualityUtils.equal(audioPlaylist.path, currentPlaylist.path)
								|| !EqualityUtils.equal(audioPlaylist.id, currentPlaylist.id)
								|| !EqualityUtils.equal(audioPlaylist.source, currentPlaylist.source)
								|| !EqualityUtils.equal(audioPlaylist.folder, currentPlaylist.folder)
								|| !EqualityUtils.equal(audioPlaylist.shuffleMode, currentPlaylist.shuffleMode)
								|| !EqualityUtils.equal(audioPlaylist.order, currentPlaylist.order)
								|| !EqualityUtils.equal(audioPlaylist.repeatMode, currentPlaylist.repeatMode)
								|| !EqualityUtils.equal(audioPlaylist.updated, currentPlaylist.updated)
								|| !EqualityUtils.equal(audioPlaylist.items, currentPlaylist.items)
								|| !EqualityUtils.equal(audioPlaylist.name, currentPlaylist.name)) {
							samePlaylist = false;
						}
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					// When they differ and the service's playlist is not the same as newPlaylist,
					// nothing is handed over.
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int audioTrackIndex = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only if its item has the url of the service's
					// current item. Otherwise the current item is searched for in newPlaylist,
					// first by equals and then by url. Example: service index 2 points at another
					// url and the current item sits at 5 in newPlaylist, so index 5 is used.
					if (audioTrackIndex == -1 || !AudioItem.sameUrl(audioPlaylist.getItem(audioTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							audioTrackIndex = -1;
							if (newPlaylist.items != null) {
								for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
									if (currentTrack.equals(newPlaylist.items.get(i))) {
										audioTrackIndex = i;
										break;
									}
								}
							}
							if (audioTrackIndex == -1) {
								audioTrackIndex = newPlaylist.indexOf(currentTrack.url);
							}
						} else {
							audioTrackIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves newPlaylist's index unchanged.
					if (newPlaylist.isValidIndex(audioTrackIndex)) {
						newPlaylist.setCurrentIndex(audioTrackIndex);
					}
				}
				// Copies the service's playback state so populateContextMenu and the rows read the
				// live state.
				newPlaylist.playbackState = audioService.getState();
			}
			// If the service has no playlist, newPlaylist is handed over without any index
			// matching.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Records the pending request, then asks for storage permission if it is missing. The type
	 * doubles as the permission request code, matching cases 1 to 3 in onRequestPermissionsResult.
	 * When the system wants a rationale, a dialog explains it first and its OK requests the
	 * permission; the negative button or cancel drops the request. With permission already held,
	 * the sound is set at once and the request cleared.
	 */
	private void setAsSoundWithPermission(final int type, final int trackIndex) {
		ringtoneType = type;
		ringtoneTrackIndex = trackIndex;
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast11993.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										ringtoneType = -1;
										ringtoneTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								ringtoneType = -1;
								ringtoneTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			ringtoneType = -1;
			ringtoneTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and, for a ringtone, that the device has a phone radio.
	 * Each failed check shows a toast. Otherwise SetRingtoneService starts with the item, the
	 * playlist folder and the type.
	 */
	private void setTrackAsSound(int index, int type) {
		String sdCardState = Environment.getExternalStorageState();
		boolean hasSdCard = Environment.MEDIA_MOUNTED.equals(sdCardState);
		if (hasSdCard) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						String ringtoneTypeName = getSoundTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone = true;
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							int phoneType = telephonyManager.getPhoneType();
							hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
						}
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							String text = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						} else {
							Intent copyIntent = new Intent(this, SetRingtoneService.class);
							copyIntent.putExtra("com.mivorio.dev38828.app424010.SetRingtoneService.AUDIO_ITEM", audioItem);
							copyIntent.putExtra("com.mivorio.dev38828.app424010.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							copyIntent.putExtra("com.mivorio.dev38828.app424010.SetRingtoneService.RINGTONE_TYPE", type);
							startService(copyIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(type);
			String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Build.VERSION_CODES.M there is no runtime grant to check, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Records the pending request and asks the user to open the write-settings screen for this
	 * package. The result returns to onActivityResult with request code 50; the negative button or
	 * cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		ringtoneType = type;
		ringtoneTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev38828.app424010"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								ringtoneType = -1;
								ringtoneTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ringtoneType = -1;
						ringtoneTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * separate named preferences file. It then shows toastText if that is non-empty. The single
	 * Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev38828.app424010.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	private void setStatusText(String statusText) {
		// statusText is kept so onSaveInstanceState can save it and onCreate can show it again.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Audio service broadcasts are ignored unless the service plays this playlist.
			if (isPlayingPlaylist() == false) {
				return;
			}
			if ("com.mivorio.dev38828.app424010.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev38828.app424010.extra.STATE");
				intent.getIntExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 0);
				// State changes redraw every row so the controls follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev38828.app424010.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and the time text only while a seek bar is
				// set.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev38828.app424010.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormat.format(position));
					}
				}
			} else if (!"com.mivorio.dev38828.app424010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
					&& !"com.mivorio.dev38828.app424010.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev38828.app424010.broadcast.ERROR".equals(action)) {
				// The branch condition reduces to ERROR alone, so now-playing text and track
				// changes are ignored. A non-null error message replaces the status text.
				String errorMsg = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setStatusText(errorMsg);
				}
			}
		}
	}

	/**
	 * Redraws the list on cache status changes, shows toasts for deletions of this playlist's
	 * items and for errors, and reruns the reconciliation when either cache file finishes loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.mivorio.dev38828.app424010.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
					String trackUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
					if (trackUri != null && trackUri.length() > 0) {
						if (playlist != null) {
							playlist.indexOf(trackUri);
						}
					}
				} else {
					if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.DELETED".equals(action)) {
						String fromUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
						if (fromUri != null && fromUri.length() > 0) {
							if (playlist != null) {
								int trackIndex = playlist.indexOf(fromUri);
								// The toast appears only for urls that belong to this playlist.
								if (trackIndex != -1) {
									String message = getString(R.string.downloaded_file_deleted);
									Toast.makeText(Podcast11993.this, message, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.LOADED".equals(action)) {
							String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
							// Only the two cache files this activity selects trigger a resync.
							if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11993_cache.dat"))) {
								cacheSyncTask = new CacheSyncTask();
								if (cacheSyncTask != null) {
									cacheSyncTask.execute(new Void[0]);
								}
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						} else if (!"com.mivorio.dev38828.app424010.AudioCache.broadcast.CANCELLED".equals(action)
								&& "com.mivorio.dev38828.app424010.AudioCache.broadcast.ERROR".equals(action)) {
							// The condition reduces to ERROR alone, so CANCELLED is ignored.
							String errorMsg = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.ERROR_MESSAGE");
							if (errorMsg != null && errorMsg.length() > 0) {
								Toast.makeText(Podcast11993.this, errorMsg, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev38828.app424010.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev38828.app424010.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles manager results. On LOADED and EXPANDED, the manager's playlist replaces this one
	 * with repeat OFF and the current shuffle mode. It is then synced with the service, shown, and
	 * given to the service when the service had no playlist or an equal one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isOkayToPlay = false;
				// Checked against the old playlist, before it is replaced.
				if (audioService != null) {
					isOkayToPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11993_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// The loaded playlist is written back to its file through the manager.
					savePlaylist();
					if (isOkayToPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, the playlist is rebuilt from resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isOkayToPlay = false;
				if (audioService != null) {
					isOkayToPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11993_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// There is no save here, because the expand intent asked the manager to save
					// after expanding.
					if (isOkayToPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev38828.app424010.Podcast11993.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStringValue = intent.getStringExtra("com.mivorio.dev38828.app424010.PlaylistManager.extra.STATUS");
				if (statusStringValue != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// constant. Only an expanding error needs the refresh animation stopped.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStringValue);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Off the main thread, reconciles the cache service's records for this playlist's items with
	 * the files on storage. With the audio service connected, it also re-requests queued
	 * downloads, marks stale playing or streaming records STOPPED, and sets the current track's
	 * record from the player state. It returns whether any record changed, and onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean refreshList = false;
			// onStop may null the field meanwhile, so the instance is read once.
			AudioCacheService audioCacheService = Podcast11993.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean exists = false;
				String state = Environment.getExternalStorageState();
				// Files are checked only while external storage is mounted, read-only included.
				// Otherwise downloaded records are unpinned and DOWNLOADED states are reset.
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					exists = true;
				}
				boolean hasEnoughStorage = StorageCheck.hasEnoughSpace();
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, the empty item makes isCurrentItem false
					// for every row.
					AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.url;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						if (audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// A record with the downloaded flag whose file is gone is unpinned. A
							// DOWNLOADED state without the flag is pinned when the file exists and
							// reset to NONE when it does not. Example: a file removed from storage
							// gives NONE.
							if (cacheItem.downloaded) {
								boolean wasDownloaded = false;
								if (exists && audioCacheService != null && cacheItem.key != null && cacheItem.key.length() > 0) {
									File file = new File(audioCacheService.getFilePath(cacheItem.key));
									if (file.exists()) {
										wasDownloaded = true;
									}
								}
								if (wasDownloaded == false) {
									audioCacheService.setPinned(uri, false);
									refreshList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean wasDownloaded = false;
								if (exists && audioCacheService != null && cacheItem.key != null && cacheItem.key.length() > 0) {
									File file = new File(audioCacheService.getFilePath(cacheItem.key));
									if (file.exists()) {
										wasDownloaded = true;
									}
								}
								if (wasDownloaded) {
									audioCacheService.setPinned(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								refreshList = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued remote, non-live items are requested again only when
							// StorageCheck reports enough space.
							if (hasEnoughStorage && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote()) {
									if (audioItem.source.isLiveStream() == false) {
										audioCacheService.download(audioItem.url, false);
									}
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// Playing or streaming marks belong only to the track the service
								// is on; any other record with them becomes STOPPED.
								if (isPlaylistPlaying == false || isCurrentItem == false) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									refreshList = true;
								}
							}
						}
						// The current track's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED when paused, and unchanged otherwise.
						if (isPlaylistPlaying && isCurrentItem) {
							CacheItem.CacheState playbackCacheState = null;
							if (audioService.isPlaying()) {
								boolean isStreaming = audioService.isStreaming();
								if (isStreaming) {
									playbackCacheState = CacheItem.CacheState.STREAMING;
								} else {
									playbackCacheState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (audioService.isPaused()) {
									playbackCacheState = CacheItem.CacheState.PAUSED;
								}
							}
							if (playbackCacheState != null) {
								audioCacheService.setStatus(uri, playbackCacheState);
								refreshList = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run.
					int n = playlist.size();
					for (int i = 0; i < n && isCancelled() == false; i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.url;
						if (audioCacheService.contains(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								boolean wasDownloaded = false;
								if (exists && audioCacheService != null && cacheItem.key != null && cacheItem.key.length() > 0) {
									File file = new File(audioCacheService.getFilePath(cacheItem.key));
									if (file.exists()) {
										wasDownloaded = true;
									}
								}
								if (wasDownloaded == false) {
									audioCacheService.setPinned(uri, false);
									refreshList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean wasDownloaded = false;
								if (exists && audioCacheService != null && cacheItem.key != null && cacheItem.key.length() > 0) {
									File file = new File(audioCacheService.getFilePath(cacheItem.key));
									if (file.exists()) {
										wasDownloaded = true;
									}
								}
								if (wasDownloaded) {
									audioCacheService.setPinned(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								refreshList = true;
							}
						}
					}
				}
			}
			return new Boolean(refreshList);
		}

		@Override
		protected final void onPostExecute(Boolean refreshList) {
			// A cancelled task, or a run with no changed records, leaves the list as it is.
			if (isCancelled() == false && refreshList && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
