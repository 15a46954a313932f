/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, share and
 * download it for offline playback. onStart picks the playlist and the track to show, binds the
 * audio player service and the audio cache service, and registers three local broadcast receivers;
 * onStop undoes all of it and clears the service references and some cached views. The fields
 * playlist and trackIndex are the state every helper reads; getCurrentFile turns them into the URL
 * that cache calls and broadcast filters compare against. Playback commands go to the player
 * service as intents through startService, while cache actions call the bound cache service
 * directly or fall back to a command intent when it is not connected. Player, downloader and cache
 * broadcasts then refresh the seek bar, status text, play/pause buttons and menu items, but only
 * when they concern the displayed track.
 */
package com.mivorio.dev38828.app424010;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev38828.app424010.AudioService.PlaybackState;
import com.mivorio.dev38828.app424010.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode; the playlist and trackIndex fields select what is shown, and
 * the service and receiver fields are only non-null between onStart and onStop.
 */
public class Podcast11993_Episode extends MivorioActivity {

	// True to allow the download options
	private static boolean downloadEnabled = true;

	// Used only for checking whether the parent activity can be reached.
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

	// Index of this activity in the activity class arrays, used for analytics
	int activityIndex = -1;

	/**
	 * The playlist that this item is part of. It comes from the playlist
	 * manager or, if playback is already underway, from the player service.
	 */
	private Playlist playlist;

	/**
	 * When false, onCreateOptionsMenu removes the share item; when true the share item is forced
	 * into the toolbar with a share icon.
	 */
	private boolean showShareOption = true;

	/**
	 * The index of the displayed track, or -1 if none has been chosen yet.
	 */
	private int trackIndex = -1;

	/**
	 * True only after onServiceConnected got a live service object; onStop unbinds when either
	 * this or serviceBinding is set.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is requested so onStart does not issue a second bind while the
	 * first is still pending.
	 */
	private boolean serviceBinding;
	/**
	 * Null until the connection delivers the service and again after disconnect or onStop, so
	 * every use is guarded by a null check.
	 */
	private AudioService playerService;
	/**
	 * The three receivers are created and registered in onStart and unregistered and cleared in
	 * onStop; a non-null value means registered.
	 */
	private AudioServiceReceiver playerReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Same bound/pending pair as for the player service, used by onStart and onStop to decide
	 * whether to bind or unbind the cache service.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Null while unbound; menu actions then fall back to sending command intents to the cache
	 * service.
	 */
	private AudioCacheService cacheService;

	/**
	 * Background color handed in by onToolbarSwatchReady and applied to the controls and header
	 * layouts.
	 */
	private int toolbarSwatch;

	// Fields for blinking time when paused
	private boolean blinkOn;

	/**
	 * These views live in the layout inflated from the ViewStub, so each helper looks them up
	 * lazily while null; onStop clears seekBar and statusText so they are looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Looked up on first use by setDownloadProgress or hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Filled in by onCreateOptionsMenu; they stay null until the menu exists, which is why the
	 * update methods check each one.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Use the local broadcast manager to ensure that the broadcasts we get
	// are sent from this app and not some other app or malicious content.
	private LocalBroadcastManager broadcastManager;

	/**
	 * STREAM until onStart reads the user's default play mode; the play button passes this value
	 * to playItem.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the controls and time texts; it keeps this starting value if applyToolbarColor
	 * cannot resolve a toolbar theme.
	 */
	private int toolbarColor = 0xDFFFFFFF;

	/**
	 * Single instances so updatePlayPauseButtons can swap the buttons container's click handler
	 * between them.
	 */
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();

	/**
	 * Plays the displayed track in the current player mode and records a play event for analytics.
	 */
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			playItem(playerMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast11993");
		}
	}

	/**
	 * Asks the service to pause, which only happens if it is playing the displayed track.
	 */
	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}


	/**
	 * Syncs the activity with the player service once bound: it either adopts the service's
	 * playlist or hands the service this activity's playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; if that reference already yields null
			// the connection is ignored and serviceBound stays false.
			LocalBinder binder = (LocalBinder) service;
			playerService = (AudioService) binder.serviceRef.get();
			if (playerService == null) {
				return;
			}

			serviceBound = true;
			// Seek position and duration can only be read now that playerService is set.
			updateSeekBar();

			if (playlist == null) {
				// Without a playlist of our own, use the service's playlist if it
				// belongs to this activity.
				Playlist newPlaylist = playerService.getPlaylist();
				// The service playlist is adopted only if it is tagged with player type 2 and its
				// class name matches this activity, exactly or by containing classNameKey; the
				// track shown becomes its current index.
				if (newPlaylist != null && newPlaylist.size() > 0) {
					if (playerService.getPlayerType() == 2) {
						String className = getClass().getName();
						if (className.equals(newPlaylist.className)
								|| className.contains(newPlaylist.classNameKey)) {
							playlist = newPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
			else {
				// Hand our playlist to the service unless it is already busy
				// with a different one.
				Playlist newPlaylist = playerService.getPlaylist();
				// An idle service with no playlist takes ours, tagged with player type 2 so later
				// connections recognise it.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.playerType = 2;
				}
				else if (playlist.isSameAs(newPlaylist)) {
					// Use the service's copy so we have the most current one.
					playlist = newPlaylist;
				}
				else if (newPlaylist.playbackState != PlaybackState.Preparing
						&& newPlaylist.playbackState != PlaybackState.Playing
						&& newPlaylist.playbackState != PlaybackState.Paused) {
					// A different playlist is replaced only when it is not preparing, playing or
					// paused; a busy service keeps its own playlist and this activity just
					// displays.
					playerService.setPlaylist(playlist);
					playerService.playerType = 2;
				}

				// The go-to-current-track and cache items depend on playerService, so
				// onPrepareOptionsMenu has to run again.
				supportInvalidateOptionsMenu();

				// If the current track is the one we show and the service is
				// paused, start the blinker.
				if (playerService != null && playlist.getCurrentIndex() == trackIndex
						&& playerService.state == PlaybackState.Paused) {
					// Matching indexes alone are not enough; the displayed item must also be the
					// very item the service holds before the paused time starts blinking.
					AudioItem syncItem = playlist.getCurrentItem();
					if (syncItem != null && syncItem.isSameAs(playerService.getCurrentItem())) {
						startBlinking();
					}
				}
			}
		}

		// serviceBinding is left as is here; onStop clears both flags when it unbinds.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			playerService = null;
		}
	};

	/**
	 * Loads the cache data once the cache service is bound and refreshes status, saved progress
	 * and menu items for the displayed track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			// Marked bound even if the reference yields null, so onStop still unbinds; all further
			// work needs a non-null service.
			cacheBound = true;
			if (cacheService != null) {
				// Load the app cache as well as this podcast's cache file.
				cacheService.selectCache("audio_cache.dat");
				cacheService.mergeFile("Podcast11993_cache.dat");
				if (playlist != null) {
					AudioItem syncItem = playlist.getItem(trackIndex);
					if (syncItem != null) {
						// The status line comes from the cache's state for this URL, for example
						// DOWNLOADED or DOWNLOADING.
						updateCacheStatus(syncItem.url);
						// Only use the cached progress if the player isn't handling this track.
						if (playerService == null
								|| !(playlist.isSameAs(playerService.getPlaylist()) && playerService.currentIndex == trackIndex)) {
							updateProgressFromCache(syncItem.url);
						}
					}
					// Download, cancel and delete visibility depend on the cache, which only
					// became available now.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs only while the service is playing or paused; the seek bar is updated only if
			// the service is on our playlist and the displayed track.
			if (seekBar != null && playerService != null
					&& (playerService.isPlaying() || playerService.isPaused())) {
				if (playlist != null && playlist.isSameAs(playerService.getPlaylist())
						&& playerService.currentIndex == trackIndex) {
					int position = playerService.getPosition();
					// A zero or negative position from the service is shown as the start, 0:00.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Reposts itself every 1000 ms only while playing, so pausing or stopping ends the
				// chain; once onStop clears seekBar the next run stops as well, and updateSeekBar
				// starts a new chain.
				if (playerService.isPlaying()) {
					seekBar.postDelayed(Podcast11993_Episode.this.progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All player, downloader and cache broadcasts are received through this local manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11993_activity_title);

		// Inflate the episode controls; hide the stub if that fails.
		ViewStub episodeHeader = (ViewStub) findViewById(R.id.music_controls);
		if (episodeHeader != null) {
			episodeHeader.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id declared in its own layout instead of
			// taking a new one.
			episodeHeader.setInflatedId(View.NO_ID);
			View inflatedLayout = episodeHeader.inflate();
			if (inflatedLayout == null) {
				episodeHeader.setVisibility(View.GONE);
			}
		}

		// The buttons are registered for the context menu so a long press opens the menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}

		// The container that holds both buttons.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Find this activity's index for analytics.
		if (activityIndex == -1) {
			int[] activityArrayRes = {R.array.activity_000_classes};
			String packageName = getPackageName() + ".";
			String podcastClassName = "com.mivorio.dev38828.app424010.Podcast11993";

			// The array of resources has one entry, so the outer loop runs once; break only leaves
			// the inner loop.
			for (int index = 0; index <= 0; index++) {
				int arrayRes = activityArrayRes[index];
				String[] activityClassNames = getResources().getStringArray(arrayRes);
				for (int valueIndex = 0, valueCount = activityClassNames.length; valueIndex < valueCount; valueIndex++) {
					String activityClassName = packageName + activityClassNames[valueIndex];
					if (podcastClassName.equals(activityClassName)) {
						activityIndex = valueIndex;
						break;
					}
				}
			}
		}

		if (savedInstanceState != null) {
			// getInt returns 0 if the key is absent; onSaveInstanceState always writes it, so
			// normally the stored index (possibly -1) comes back.
			trackIndex = savedInstanceState.getInt("Track");
			// On a new instance playlist is still null here, so this track is actually loaded by
			// onStart, which uses trackIndex because it is no longer -1.
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent myIntent = getIntent();
			if (myIntent != null) {
				// This local shadows the field; loadTrack sets the field only if the playlist has
				// an item at this index.
				int trackIndex = myIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11993_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Let the volume keys control media playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyToolbarColor to take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Shows go-to-current-track only when the service plays our playlist and its current track is
	 * not the one displayed; the menu is invalidated only when visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem == null) {
			return;
		}

		boolean needsUpdate = false;
		boolean currentState = goToTrackItem.isVisible();
		// Visible only if the service plays our playlist and its current
		// track is not the one displayed here.
		boolean updatedState = (playerService != null && trackIndex != -1 && isPlaylistActive()
				&& (playlist == null || playlist.getCurrentIndex() != trackIndex) ? true : false);

		if (currentState != updatedState) {
			needsUpdate = true;
			goToTrackItem.setVisible(updatedState);
		}

		if (needsUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Recomputes download, cancel-download and delete visibility for the displayed item and
	 * rebuilds the menu only if one of them changed.
	 */
	private void updateCacheMenuItems() {

		// Without a cache service or a playlist nothing about the file is known, so all three
		// items are hidden.
		if (cacheService == null || playlist == null) {
			boolean needsUpdate = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needsUpdate = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needsUpdate = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needsUpdate = true;
				}
			}

			if (needsUpdate) {
				supportInvalidateOptionsMenu();
			}
			return;
		}

		boolean needsUpdate = false;
		String currentFile = getCurrentFile();

		AudioItem item = playlist.getItem(trackIndex);
		// Downloadable means the item supports it and is not already cached; for example a cached
		// downloadable item hides download and cancel and shows delete.
		boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(currentFile);

		if (downloadItem != null) {
			boolean state = downloadItem.isVisible();
			boolean updatedState = isDownloadable && canDownload(currentFile);
			if (state != updatedState) {
				downloadItem.setVisible(updatedState);
				needsUpdate = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean state = cancelDownloadItem.isVisible();
			// Only DOWNLOADING shows cancel here, while onPrepareOptionsMenu, which runs after the
			// invalidation, also counts QUEUED through isDownloading.
			boolean updatedState = isDownloadable
					&& (cacheService != null && cacheService.getStatus(currentFile) == CacheState.DOWNLOADING);
			if (state != updatedState) {
				cancelDownloadItem.setVisible(updatedState);
				needsUpdate = true;
			}
		}

		if (deleteItem != null) {
			boolean state = deleteItem.isVisible();
			boolean updatedState = item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile());
			if (state != updatedState) {
				deleteItem.setVisible(updatedState);
				needsUpdate = true;
			}
		}

		if (needsUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	private SeekBar getSeekBar() {
		// The seek bar is in an inflated layout so look it up while it's null.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Only a positive saved position is applied; zero leaves the seek bar as it is.
	 */
	private void updateProgressFromCache(String path) {
		if (cacheService == null) {
			return;
		}

		int position = cacheService.getSavedPosition(path);
		if (position > 0 && getSeekBar() != null) {
			seekBar.setProgress(position);
			setCurrentTime(TimeFormat.format(position));
		}
	}

	@Override
	protected void onStart() {
		// Chooses the playlist and track, reads the play mode, binds both services and registers
		// the receivers; onStop reverses each step.
		super.onStart();

		if (playlist == null) {
			// An instance that has not been shown yet takes the playlist manager's current
			// playlist.
			playlist = Podcast11993_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index = -1;
			// A track already shown or restored from saved state wins over the TRACK_INDEX extra
			// of the launching intent.
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			}
			else {
				Intent myIntent = getIntent();
				if (myIntent != null) {
					index = myIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Read on every start so a change made in the preferences screen applies when the user
		// returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Bound but not started, with player type 2 in the extras; startAndBind later starts
			// it when playback begins.
			Intent serviceIntent = new Intent("com.mivorio.dev38828.app424010.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound so the cache service keeps running after onStop unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			// Load the app cache as well as this podcast's cache file.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeFile("Podcast11993_cache.dat");
		}

		if (playerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev38828.app424010.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev38828.app424010.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev38828.app424010.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev38828.app424010.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev38828.app424010.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev38828.app424010.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev38828.app424010.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev38828.app424010.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev38828.app424010.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// If the player service is not connected yet this only looks up the seek bar; the
		// connection callback runs it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Runs before cacheService is cleared below so the save request gets the live service.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
			playerService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (playerReceiver != null) {
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These cached views are looked up again by their helpers after the next start.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Handles a relaunch of this activity with a new TRACK_INDEX extra.
		if (intent != null) {
			// Set this on the activity in case we need to call getIntent() later.
			setIntent(intent);

			Playlist activityPlaylist = Podcast11993_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept when the manager has none.
			if (activityPlaylist != null) {
				playlist = activityPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	/* Support Methods */

	private boolean isPlaylistActive() {
		return playerService != null
				&& playlist != null
				&& playlist.isSameAs(playerService.getPlaylist());
	}

	/**
	 * Allows a download for states other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such as
	 * NONE, CANCELLED or ERROR; without a cache service it is always false.
	 */
	private boolean canDownload(String path) {
		if (cacheService == null) {
			return false;
		}

		CacheState state = cacheService.getStatus(path);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
				&& state != CacheState.PLAYING;
	}

	/**
	 * QUEUED counts as downloading so cancel is offered before the transfer starts.
	 */
	private boolean isDownloading(String path) {
		if (cacheService == null) {
			return false;
		}

		CacheState state = cacheService.getStatus(path);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds our playlist and its current index is the displayed track,
	 * whatever its playback state; callers check isPlaying or isPaused on their own.
	 */
	private boolean isCurrentTrackPlaying() {
		return playerService != null
				&& playlist != null
				&& playlist.isSameAs(playerService.getPlaylist())
				&& playerService.currentIndex == trackIndex;
	}

	/**
	 * Shows the playlist item at index and brings every part of the screen in line with it: texts,
	 * cache status, seek bar, menu items and play state; the player and cache broadcasts also call
	 * it when the track changes.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			// With no item at the index nothing changes, including trackIndex.
			return;
		}

		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String date = "";

		// A parsable date is shown relative to now at minute resolution with abbreviated units; an
		// unparsable one is shown as stored.
		if (item.date != null && item.date.length() > 0) {
			Date dateValue = DateParser.parse(item.date);
			Date currentDate = new Date();
			if (dateValue != null) {
				date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = item.date;
			}
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown one-based: index 0 of a 12-item playlist gives the arguments 1 and 12.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(text);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			if (description == null) {
				descriptionView.setText(getString(R.string.no_description));
			}
			else {
				descriptionView.setText(description);
			}
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		String artist = "";

		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Update the Cache Status view
		updateCacheStatus(item.url);

		// The download bar is kept only while the file is downloading, when PROGRESS broadcasts
		// keep it up to date.
		CacheState currentState = cacheService != null ? cacheService.getStatus(item.url) : CacheState.NONE;
		if (currentState != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		updateProgressFromCache(item.url);

		// Item duration is in seconds and is multiplied by 1000 to match the seek bar's
		// millisecond positions; 125 seconds gives a maximum of 125000.
		if (item.duration > 0) {
			setTotalTime(TimeFormat.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGoToTrackItem();

		updateCacheMenuItems();

		// Play/pause and status follow the service's current playback state.
		if (playerService != null) {
			updatePlayPauseButtons(playerService.isPlaying());
			PlaybackState state = playerService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();

				// A specific cache state such as STREAMING or DOWNLOADED takes precedence over the
				// generic PLAYING label.
				CacheState status = getCacheStateOr(getCurrentFile(), CacheState.PLAYING);
				setStatusState(status);
			}
			else if (state == PlaybackState.Paused) {
				startBlinking();
				setStatusState(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();

				CacheState status = getCacheStateOr(getCurrentFile(), CacheState.STOPPED);
				setStatusState(status);
			}
			else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						if (currentItem.isDownloadable()) {
							if (cacheService == null || !cacheService.isCached(currentItem.url)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		// The event category carries the activity title resolved from activityIndex, and the label
		// is the episode title.
		Analytics.trackEvent("Podcast (" + ThemeResolver.getTitle(this, activityIndex) + ")", "Show Track", title);
	}

	/**
	 * Applies a playback state reported for the displayed track, with the same mapping loadTrack
	 * uses: Playing starts the seek bar updates, Paused blinks the time, Stopped resets to 0:00.
	 */
	private void updatePlaybackState(PlaybackState state) {
		updatePlayPauseButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			setStatusState(getCacheStateOr(getCurrentFile(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused) {
			startBlinking();
			setStatusState(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			setStatusState(getCacheStateOr(getCurrentFile(), CacheState.STOPPED));
		}
		else if (state == PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isDownloadable()
						&& (cacheService == null || !cacheService.isCached(currentItem.url))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	// Stores the state, and the player position when known, in the cache.
	private void updateCacheState(String path, CacheState state) {
		if (path != null && cacheService != null && playlist != null) {
			int position;
			if (playerService != null) {
				position = playerService.getPosition();
			}
			else {
				// -1 marks that no position is known, so only the status is stored.
				position = -1;
			}
			if (position != -1) {
				cacheService.setProgressAndStatus(path, position, state);
				return;
			}
			cacheService.setStatus(path, state);
		}
	}

	/**
	 * Pauses only if the service is on our playlist and the displayed track; the cache is marked
	 * PAUSED right away and the PAUSE command goes to the service as an intent.
	 */
	private void pausePlayback() {
		if (playerService != null
				&& playlist != null
				&& playlist.isSameAs(playerService.getPlaylist())
				&& playerService.currentIndex == trackIndex) {
			// Set the paused state right away instead of waiting for the service.
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev38828.app424010.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Starts the displayed track in one of four ways: live or unavailable items play directly,
	 * cached items play from the cache, uncached items stream in STREAM mode, and otherwise a
	 * download is queued. Items that are local, or neither downloadable nor live or unavailable,
	 * match no branch and start nothing.
	 */
	private void playItem(PlayerMode playerMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (playerService != null) {
				// Update the service with the most recent version of the playlist.
				playerService.setPlaylist(playlist);
				playerService.playerType = 2;
				// Autoplay is turned on in the service before any command is sent.
				playerService.setAutoplay(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLive() || audioItem.isUnavailable()) {
					Intent intent = new Intent("com.mivorio.dev38828.app424010.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev38828.app424010.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 2);
					// Playback starts where the seek bar stands, for example SEEK_TO 90000 if the
					// bar shows 90000, and that position is also saved in the cache for later
					// visits.
					int startAt = getSeekPosition();
					intent.putExtra("com.mivorio.dev38828.app424010.extra.SEEK_TO", startAt);
					if (cacheService != null) {
						cacheService.setSavedPosition(audioItem.url, startAt);
					}
					setStatusState(CacheState.PLAYING);
					startAndBind(intent);
				}
				else if (!audioItem.isLocal() && audioItem.isDownloadable()) {
					if (cacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else if (cacheService.isCached(audioItem.url)) {
						Intent intent = new Intent("com.mivorio.dev38828.app424010.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev38828.app424010.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 2);
						int startAt = getSeekPosition();
						intent.putExtra("com.mivorio.dev38828.app424010.extra.SEEK_TO", startAt);
						cacheService.setSavedPosition(audioItem.url, startAt);
						// Shown as STREAMING when the service is already streaming this same file,
						// otherwise PLAYING.
						setStatusState(playerService != null && isCurrentFile(playerService.getCurrentItem().url) && playerService.isStreaming()
								? CacheState.STREAMING
								: CacheState.PLAYING);
						startAndBind(intent);
					}
					else if (playerMode == PlayerMode.STREAM) {
						Intent intent = new Intent("com.mivorio.dev38828.app424010.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev38828.app424010.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 2);
						int startAt = getSeekPosition();
						intent.putExtra("com.mivorio.dev38828.app424010.extra.SEEK_TO", startAt);
						cacheService.setSavedPosition(audioItem.url, startAt);
						// Shown as PLAYING when the service is already playing this file from
						// local storage, otherwise STREAMING.
						setStatusState(playerService != null && isCurrentFile(playerService.getCurrentItem().url) && playerService.isLocal()
								? CacheState.PLAYING
								: CacheState.STREAMING);
						startAndBind(intent);
					}
					else {
						// Download first; the item will be played from the cache.
						String sourceUri = audioItem.url;
						// No second download is queued for a file that is queued, downloading,
						// downloaded or playing.
						if (canDownload(sourceUri)) {
							if (sourceUri != null && sourceUri.length() > 0) {
								if (StorageCheck.isAvailable()) {
									// The seek position is saved first so playback from the cache
									// can start where the user left the bar.
									cacheService.setSavedPosition(audioItem.url, getSeekPosition());
									boolean stored = cacheService.download(sourceUri, true);
									if (!stored) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starting the service keeps it alive after the activity unbinds; binding when not bound makes
	 * onServiceConnected sync the screen, otherwise the seek bar is refreshed right away.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Exactly one of play or pause is visible, and the container's click runs the same action as
	 * the visible button.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			if (showPause) {
				buttonsView.setOnClickListener(pauseClick);
			}
			else {
				buttonsView.setOnClickListener(playClick);
			}
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE: View.GONE);
		}
	}

	/**
	 * The scheduled flag keeps the blink runnable from being posted twice.
	 */
	private void startBlinking() {
		if (blinker == null) {
			return;
		}

		if (!blinker.scheduled) {
			blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
			blinker.scheduled = true;
		}
	}

	/**
	 * Cancels the pending blink and makes the time visible again so it is never left hidden
	 * mid-blink; nothing happens before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker == null) {
			return;
		}

		if (currentTimeText != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.scheduled = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void updateCacheStatus(String path) {
		if (cacheService == null) {
			return;
		}

		setStatusState(cacheService.getStatus(path));
	}

	// The cached state of the file, or the fallback if there is none.
	private CacheState getCacheStateOr(String path, CacheState fallback) {
		CacheState state = cacheService != null ? cacheService.getStatus(path) : CacheState.NONE;
		if (state == CacheState.NONE) {
			state = fallback;
		}

		return state;
	}

	/**
	 * 0 when the seek bar cannot be found, so playback then starts at the beginning.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * The URL of the displayed item, or an empty string; the broadcast handlers reject empty URIs,
	 * so the empty string never matches a broadcast.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}

	private boolean isCurrentFile(String path) {
		return path != null && path.length() > 0
				&& path.equals(getCurrentFile());
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY leave the status line blank; any other state shows its own label.
	 */
	private void setStatusState(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (state != CacheState.STOPPED && state != CacheState.READY) {
				statusText.setText(state.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Shown only while unfinished: 40 of 100 is visible, 100 of 100 hides the bar.
	 */
	private void setDownloadProgress(int current, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(current);

			// Only show the progress while the download is incomplete.
			boolean visible = current < max;
			downloadProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again, then takes position and duration from the service when
	 * it is prepared and on the displayed track, and the position saved in the cache otherwise.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && playerService != null) {
			// True when the service is handling the track shown here.
			boolean isServiceActive = playlist != null && playlist.isSameAs(playerService.getPlaylist())
					&& playerService.currentIndex == trackIndex;
			if (playerService.isPrepared() && isServiceActive) {
				seekBar.setMax(playerService.getDuration());
				int position = playerService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = playerService.getDuration();
				setTotalTime(duration > 0 ? TimeFormat.format(duration) : "0:00");

				if (playerService.isPlaying()) {
					// Starts the once-per-second progress chain.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				// Use the progress saved in the cache instead.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int position = cacheService.getSavedPosition(item.url);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// With no cache or item the bar goes to zero and the time text keeps its
					// current value.
					seekBar.setProgress(0);
				}
			}

			// Replaced on every call, so only the latest listener is active.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags act; setProgress calls made by this code also fire this
					// callback and must not seek the player.
					if (fromUser && playerService != null) {
						if (playlist != null && playlist.isSameAs(playerService.getPlaylist())
								&& playerService.currentIndex == trackIndex) {
							// The player is moved only when it plays this track; otherwise the
							// position is only saved, and playItem later starts from it.
							playerService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
						if (cacheService != null) {
							cacheService.setSavedPosition(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {}
			});

			// Pause is shown only when the service is playing this very track.
			updatePlayPauseButtons(playerService.isPlaying() && isServiceActive);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Keeps references to the cache and go-to items so their visibility can be changed later
	 * without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The base class receives the inflater as well and completes the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes every item's visibility each time the menu is prepared, including after each
	 * supportInvalidateOptionsMenu call.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && playerService != null) {
				boolean isActive = playlist.isSameAs(playerService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Shown when the service plays our playlist and its current index is a real track
				// other than the displayed one.
				goToTrackItem.setVisible((isActive && index != -1 && index != trackIndex) ? true : false);
			}
			else {
				goToTrackItem.setVisible(false);
			}
		}

		// Download, cancel download and delete items
		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(currentFile);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentFile()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Handles toolbar and overflow actions; cache actions use the bound service when available and
	 * a command intent otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				int errorRes;
				if (playlist != null) {
					// Jumps to the playlist's current track; -1 means there is none, which shows a
					// toast instead.
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
						return true;
					}
					errorRes = R.string.no_current_track;
				}
				else {
					errorRes = R.string.error_no_playlist;
				}

				Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
				return true;

			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				}
				else {
					// Let the cache service handle the download when it starts.
					Intent commandIntent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					commandIntent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", getCurrentFile());
					commandIntent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", false);
					startService(commandIntent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				}
				else {
					Intent commandIntent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					commandIntent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", getCurrentFile());
					startService(commandIntent);
				}

				return true;

			case R.id.rewind:
				// Jump to the start of this item.
				if (isPlaylistActive()) {
					playerService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							cacheService.setSavedPosition(current.url, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev38828.app424010.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;

			// Builds "title (artist, album, date) url", leaving out empty parts; the date is added
			// only if it parses. If the playlist has no item at trackIndex the subject becomes an
			// empty string.
			case R.id.share:
				String shareText = "";
				String subject = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String trackText = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							// Example: artist and parsable date but no album give "title (artist,
							// formatted date) url".
							trackText += " (";

							if (hasArtist) {
								trackText += artist;

								if (hasAlbum) {
									trackText += ", " + album;
								}

								if (hasDate) {
									Date parseDate = DateParser.parse(date);
									if (parseDate != null) {
										CharSequence parsedDate = DateUtils.formatDateTime(this, parseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										trackText += ", " + parsedDate;
									}
								}
							}
							else if (hasAlbum) {
								trackText += album;

								if (hasDate) {
									Date parseDate = DateParser.parse(date);
									if (parseDate != null) {
										CharSequence parsedDate = DateUtils.formatDateTime(this, parseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										trackText += ", " + parsedDate;
									}
								}
							}
							else if (hasDate) {
								Date parseDate = DateParser.parse(date);
								if (parseDate != null) {
									CharSequence parsedDate = DateUtils.formatDateTime(this, parseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									trackText += parsedDate;
								}
							}

							trackText += ")";
						}

						trackText += " ";
						trackText += currentItem.url;

						shareText = trackText;
					}
					subject = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The subject is placed into the listening_to string and sent as plain text to any
				// app that accepts ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(intent);
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate so the same episode is shown after recreation.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Handles the long-press menu built in onCreateContextMenu, whose ids 11 to 19 map to the
	 * cases here. Cases that break instead of returning record the play analytics event at the
	 * end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh id keeps this pending intent from replacing one created for
						// another download.
						final int pendingIntentID = IdGenerator.next();

						// Starts playback once the download has finished.
						PendingIntent serviceIntent = Podcast11993.buildPlayPendingIntent(
								this,
								playlist,
								trackIndex,
								audioItem.title,
								pendingIntentID
						);

						if (cacheService != null) {
							// The pending intent goes with the download so playback starts once
							// the file is in the cache.
							cacheService.download(getCurrentFile(), false, true, serviceIntent);
						}
						else {
							intent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", getCurrentFile());
							// Without a bound cache service the same request is sent as extras:
							// AUTOPLAY true and the pending intent under AUTOPLAY_INTENT.
							intent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY_INTENT", serviceIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;

			case 12:
				// Download
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				}
				else {
					Intent commandIntent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					commandIntent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", getCurrentFile());
					commandIntent.putExtra("com.mivorio.dev38828.app424010.extra.AUTOPLAY", false);
					startService(commandIntent);
				}
				return true;

			case 13:
				// Cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case 14:
				// Stream
				playItem(PlayerMode.STREAM);
				break;

			case 15:
				// Play
				playItem(playerMode);
				break;

			case 16:
				// Pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case 17:
				// Stop
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev38828.app424010.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:
				// Rewind to the start of this item.
				if (isPlaylistActive()) {
					playerService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							cacheService.setSavedPosition(current.url, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case 19:
				// Delete
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				}
				else {
					Intent commandIntent = new Intent("com.mivorio.dev38828.app424010.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					commandIntent.putExtra("com.mivorio.dev38828.app424010.extra.FROM_URI", getCurrentFile());
					startService(commandIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast11993");
		return true;
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views from the current cache and
	 * player state, and only once the cache service is bound and a playlist is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable items that are not cached get the download, cancel and stream options;
			// cached or non-downloadable items get plain play controls.
			if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFile())) {

				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// No streaming while streaming, downloading, downloaded, playing or paused.
				String currentFile = getCurrentFile();
				boolean isStreamable = false;
				if (cacheService != null) {
					CacheState state = cacheService.getStatus(currentFile);
					isStreamable = state != CacheState.STREAMING
							&& state != CacheState.DOWNLOADING
							&& state != CacheState.DOWNLOADED
							&& state != CacheState.PLAYING
							&& state != CacheState.PAUSED;
				}

				if (isStreamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackPlaying also ensures playerService is not null before isPlaying is
				// called.
				if (isCurrentTrackPlaying() && playerService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (playerService.isPlaying() || playerService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}

			}
			else {
				if (playerService == null) {
					// With no service isCurrentTrackPlaying is false, so the negation
					// short-circuits and Play is added without touching playerService.
					if (!isCurrentTrackPlaying() || !playerService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isCurrentTrackPlaying() || !playerService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && playerService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (playerService.isPlaying() || playerService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the seek bar was already looked up and is past the
			// start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already in the menu so an item is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, textId);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int background, int color) {
		// -1 means there is no swatch, so the current backgrounds are kept.
		if (background != -1) {
			toolbarSwatch = background;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColor(color);
	}

	/**
	 * Tints the play and pause icons with SRC_IN and colors the time, status, track and date texts
	 * with the given color, or with the opaque primary color of the toolbar theme when passed -1.
	 */
	private void applyToolbarColor(int color) {

		// -1 means: take the color from the toolbar theme.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// Without a toolbar theme attribute, toolbarColor keeps its previous value.
			if (toolbarTheme != 0) {
				int primaryColor = ThemeUtils.resolvePrimaryColor(this, toolbarTheme);
				color = ThemeUtils.toOpaqueColor(primaryColor);
				toolbarColor = color;
			}
		}
		else {
			toolbarColor = color;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(toolbarColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(toolbarColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarColor);
		}
		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(toolbarColor);
		}
		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(toolbarColor);
		}
	}

	/**
	 * Blinks the current time when paused
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// blinkOn flips on every run, so successive runs alternate between visible and
			// invisible.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Applies cache service events to the screen; apart from LOADED, each event is acted on only
	 * when its URI equals the displayed file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILENAME");
				// Only the two cache files that this activity selects refresh the menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11993_cache.dat"))) {
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");

				if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev38828.app424010.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");

				// Only update if the download is for this activity's track.
				if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusState(CacheState.DOWNLOADED);
					// Also stores the player's current position with the DOWNLOADED state if a
					// player service is bound.
					updateCacheState(sourceUri, CacheState.DOWNLOADED);
				}
			}
			else if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.DELETED".equals(action)) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Show the regular status again after a while.
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (playerService != null) {
									if (playerService.isPlaying()) {
										setStatusState(CacheState.PLAYING);
									}
									else if (playerService.isPaused()) {
										setStatusState(CacheState.PAUSED);
									}
									else if (cacheService != null) {
										setStatusState(cacheService.getStatus(getCurrentFile()));
									}
								}
								else if (cacheService != null) {
									setStatusState(cacheService.getStatus(getCurrentFile()));
								}
								updateCacheMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast11993_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.CANCELLED".equals(action)) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0
						&& sourceUri.equals(getCurrentFile())) {
					setStatusState(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.ERROR".equals(action)) {
				String sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
				if (sourceUri != null && sourceUri.length() > 0
					&& sourceUri.equals(getCurrentFile())) {

					String errorMessage = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheState.ERROR);
					}

					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev38828.app424010.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file in the FILE extra, not FROM_URI.
				String sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILE");
				if (sourceUri != null && sourceUri.length() > 0
					&& sourceUri.equals(getCurrentFile())) {
					String serializedCacheState = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.STATUS");
					if (serializedCacheState != null) {
						// The STATUS extra must be a CacheState constant name, since valueOf
						// throws IllegalArgumentException for any other string.
						CacheState newState = CacheState.valueOf(serializedCacheState);
						setStatusState(newState);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Applies player service events to the screen, keeping the controls idle unless the service is
	 * on this activity's playlist and displayed track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev38828.app424010.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev38828.app424010.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev38828.app424010.extra.CURRENT_ITEM");
				// Applies the state only for player type 2 when the playlist's current index is
				// the displayed track and the broadcast item matches it; for example, if the
				// service moved to track 4 while track 2 is shown, the else branch resets the bar
				// and shows Play.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be a PlaybackState constant name; valueOf throws for
					// null or unknown strings.
					updatePlaybackState(PlaybackState.valueOf(state));

					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.mivorio.dev38828.app424010.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FILE");
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev38828.app424010.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
					// Saving each reported position lets the next visit or playItem resume from
					// it.
					if (cacheService != null) {
						cacheService.setSavedPosition(file, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev38828.app424010.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text.
			}
			else if ("com.mivorio.dev38828.app424010.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev38828.app424010.extra.TRACK_INDEX", -1);
				// A missing extra gives -1, which loadTrack ignores unless the playlist returns an
				// item for it.
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev38828.app424010.broadcast.ERROR".equals(action)) {
				if (playerService != null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress and outcome for the displayed file; broadcasts for other URIs are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			String sourceUri = null;

			if ("com.mivorio.dev38828.app424010.FileDownloader.broadcast.PROGRESS".equals(action)) {
				sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
				if (sourceUri != null
					&& sourceUri.length() > 0
					&& sourceUri.equals(getCurrentFile())) {
					long size = intent.getLongExtra("com.mivorio.dev38828.app424010.extra.PROGRESS_BYTES", 0L);
					long totalSize = intent.getLongExtra("com.mivorio.dev38828.app424010.extra.TOTAL_BYTES", 0L);

					// A known total shows "x of y" text and the progress bar, using scaled byte
					// counts for both values; an unknown total shows only the downloaded amount.
					if (totalSize > 0L) {
						setStatusMessage(TimeFormat.formatProgress(context, size, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
						setDownloadProgress(TimeFormat.scaleBytes(size), TimeFormat.scaleBytes(totalSize));
					}
					else {
						// The total size is unknown, so only show the downloaded size.
						setStatusMessage(TimeFormat.formatProgress(context, size, context.getString(R.string.downloading_x_bytesize)));
					}

					updateCacheMenuItems();
				}
			}
			// Show only if our track was cancelled.
			else if ("com.mivorio.dev38828.app424010.FileDownloader.broadcast.CANCELLED".equals(action)) {
				sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
				if (sourceUri != null
					&& sourceUri.length() > 0
					&& sourceUri.equals(getCurrentFile())) {
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev38828.app424010.FileDownloader.broadcast.ERROR".equals(action)) {
				sourceUri = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.FROM_URI");
				if (sourceUri != null
					&& sourceUri.length() > 0
					&& sourceUri.equals(getCurrentFile())) {

					String errorMessage = intent.getStringExtra("com.mivorio.dev38828.app424010.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheState.ERROR);
					}

					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11993_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same class array that onCreate searches for activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Shows the banner again once the delayed ad load finishes.
		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
