/*
 * Base for activities that list entries of one feed whose URL a subclass supplies. On create and
 * resume, fetchFeed finds the channel row for that URL, and when last_update is blank, unreadable
 * or more than five minutes old, it blanks the stamp, starts YouTubeService and registers a
 * receiver for the processed broadcast. That receiver, on a final broadcast for the same URL,
 * hides the refresh indicator, unregisters itself and stamps last_update with the current time,
 * which drives the next five-minute check. A start receiver shows the indicator, and loader 1
 * feeds the channel's entries to the list through swapCursor.
 */
package com.mivorio.dev38828.app424010;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase
		extends MivorioRecyclerActivity
		implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver.
	 */
	int activityIndex = -1;

	/**
	 * This activity's own feed URL. Both receivers compare against it.
	 */
	private String feedUrl;
	/**
	 * -1 until fetchFeed reads the channel row; onCreateLoader filters entries by it.
	 */
	private long channelId = -1;
	/**
	 * Non-null while a fetch is in flight; fetchFeed starts nothing new until it is cleared.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	private MenuItem refreshMenuItem;

	/**
	 * Set when the indicator was requested before the menu existed; onCreateOptionsMenu then shows
	 * it.
	 */
	private boolean refreshing;

	public class YouTubeResponseReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);

			// The starting action shows the indicator with no URL check; other broadcasts must
			// name this feed's URL.
			if (intent.getAction().equals("com.mivorio.dev38828.app424010.intent.action.FEED_STARTING"))
			{
				showRefreshing();
			}
			else
			{
				if ((url == null) || !url.equals(feedUrl))
				{
					return;
				}
				// STARTING false marks the end: the receiver is dropped so fetchFeed can run
				// again, and the stamp restarts the five-minute window.
				if (!starting)
				{
					hideRefreshing();

					unregisterResponseReceiver();

					String lastUpdate = DateParser.now();
					ContentResolver resolver = YouTubeActivityBase.this.getContentResolver();
					ContentValues values = new ContentValues();

					values.put("last_update", lastUpdate);
					// Updates only the row whose _id equals channelId, passed as a string.
					resolver.update(YouTubeFeedContract.ChannelsContract.CONTENT_URI, values, "_id=?", new String[]
					{
							""  + YouTubeActivityBase.this.channelId
					});
				}
				else
				{
					YouTubeActivityBase.this.showRefreshing();

				}
			}
		}
	}

	public class YouTubeStartReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String url = intent.getStringExtra("URL");
			// Ignores start broadcasts for other feeds, and ones with no URL.
			if ((url != null) && (url.equals(feedUrl)))
			{
				YouTubeActivityBase.this.showRefreshing();
			}
		}
	}

	private void registerStartReceiver()
	{
		// Guards against double registration, since onCreate and onResume both call this; onPause
		// unregisters it and nulls the field.
		if (this.startReceiver == null)
		{
			IntentFilter startActionFilter = new IntentFilter("com.mivorio.dev38828.app424010.intent.action.FEED_STARTING");
			startActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.startReceiver = new YouTubeStartReceiver();
			registerReceiver(this.startReceiver, startActionFilter);
		}
	}

	protected abstract String getFeedUrl();

	protected final void unregisterResponseReceiver()
	{
		if (this.responseReceiver != null)
		{
			unregisterReceiver(this.responseReceiver);
			this.responseReceiver = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read first because both receivers and fetchFeed compare against it.
		feedUrl = getFeedUrl();

		if (this.activityIndex == -1)
		{
			this.activityIndex = ThemeResolver.resolveActivityIndex(this);
		}

		registerStartReceiver();

		fetchFeed(false, false);

		// The loader starts only for a non-empty URL; fetchFeed, called just before, has set
		// channelId if the row was found.
		if ((feedUrl != null) && (!feedUrl.equals("")))
		{
			getSupportLoaderManager().initLoader(1, null, this);
		}

		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	protected abstract void resetLoadingUi();

	public final void fetchFeed(boolean forceRefresh, boolean nextPage)
	{
		boolean needsRefresh = false;
		ContentResolver resolver;

		// Skips when a fetch is in flight or no URL is set.
		if ((this.responseReceiver == null) && (feedUrl != null) && (!feedUrl.equals("")))
		{
			resolver = getContentResolver();

			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			// The channel row is inserted by URL, queried back, and the id at the end of the
			// returned URI becomes channelId.
			Uri channelUri = resolver.insert(YouTubeFeedContract.ChannelsContract.CONTENT_URI, values);

			String nowFormatted = DateParser.now();
			Cursor cursor = resolver.query(channelUri, null, null, null, null);
			// A missing or empty cursor means no refresh, and any response receiver is dropped
			// below.
			if ((cursor != null) && (cursor.moveToFirst()))
			{
				channelId = ContentUris.parseId(channelUri);

				if (!forceRefresh)
				{
					String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
					// A blank stamp means no completed fetch; fetchFeed blanks it on start, so an
					// interrupted fetch refreshes next time.
					if ((lastUpdate == null) || (lastUpdate.equals("")))
					{
						needsRefresh = true;
					}
					else
					{
						Date lastUpdateDate = DateParser.parse(lastUpdate);
						if (lastUpdateDate != null)
						{
							Calendar updateCutOff = Calendar.getInstance();
							updateCutOff.setTime(lastUpdateDate);

							// Five-minute window: last update 10:00 gives a cutoff of 10:05; at
							// 10:06 compareTo is negative and a refresh runs, at 10:04 none does.
							updateCutOff.add(Calendar.MINUTE, 5);

							Date updateCutOffDate = updateCutOff.getTime();
							Date nowDate = DateParser.parse(nowFormatted);

							// Starts at -1, so an unparsable current time also forces a refresh.
							int result = -1;
							if (updateCutOffDate != null && nowDate != null)
							{
								result = updateCutOffDate.compareTo(nowDate);
							}
							if (result < 0)
							{
								needsRefresh = true;
							}
						}
						else
						{
							needsRefresh = true;
						}
					}
				}
				else
				{
					needsRefresh = true;
				}
				cursor.close();
			}
			else
			{
				needsRefresh = false;
			}
			if (needsRefresh)
			{
				if (!forceRefresh)
				{
					// Only automatic refreshes call prepareFeedLoad; a forced refresh goes
					// straight to the service.
					prepareFeedLoad();
				}
				IntentFilter filter = new IntentFilter("com.mivorio.dev38828.app424010.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				this.responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(this.responseReceiver, filter);

				// Blanked before the service starts, so a fetch that never finishes leaves the row
				// due for refresh.
				ContentValues blankValues = new ContentValues();
				blankValues.put("last_update", "");
				resolver.update(YouTubeFeedContract.ChannelsContract.CONTENT_URI, blankValues, "_id=?", new String[]
				{
						"" + channelId
				});

				Intent intentService = new Intent(this, YouTubeService.class);
				intentService.putExtra("URL", feedUrl);
				intentService.putExtra("CHANNEL_ID", this.channelId);
				// The service is asked to drop entries no longer in the feed and, when nextPage is
				// set, to fetch the next page.
				intentService.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
				intentService.putExtra("NEXT_PAGE", nextPage);
				startService(intentService);
			}
			else
			{
				unregisterResponseReceiver();
			}
		}
	}

	public final void refreshFeed()
	{
		fetchFeed(true, false);
	}


	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle)
	{
		// Entry columns read for the list, limited to this channel.
		String[] projection =
				{
						"_id", "title", "video_id", "description", "pubdate", "thumb"
				};
		String selection;
		String selectionId = Long.toString(this.channelId);
		String[] selectionArgs =
				{
						selectionId
				};
		String minDate = null;
		SharedPreferences refreshDates = getSharedPreferences("com.mivorio.dev38828.app424010.YouTubeRefreshDates", Context.MODE_PRIVATE);
		if (refreshDates != null)
		{
			// An optional minimum date is stored under the channel id as a string, e.g. key "7"
			// for channel 7.
			minDate = refreshDates.getString(selectionId, null);
		}

		selection = "channel_id = ?";
		if (minDate != null)
		{
			// With a minimum date, only entries updated at or after it are listed, and a second
			// argument is added.
			selection = selection + " AND last_update >= ?";
			selectionArgs = new String[]
					{
							selectionId, minDate
					};
		}

		return new android.support.v4.content.CursorLoader(this, YouTubeFeedContract.EntriesContract.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor)
	{
		switch (loader.getId())
		{
			// Only loader 1 feeds the list.
			case 1:
				swapCursor(cursor);
				break;
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
	{
		// Releases the list's cursor when the loader resets.
		swapCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Found by id in the menu; a refresh requested earlier is shown now.
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		if (this.refreshing)
		{
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean selectionProcessed;

		if (item.getItemId() == R.id.refresh)
		{
			// A menu refresh forces a fetch regardless of the five-minute window.
			refreshFeed();
			selectionProcessed = true;
		}
		else
		{
			selectionProcessed = super.onOptionsItemSelected(item);
		}
		return selectionProcessed;
	}

	protected abstract void prepareFeedLoad();

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Re-registers what onPause removed and checks the feed again.
		registerStartReceiver();

		fetchFeed(false, false);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Both receivers go, the indicator is hidden and the service is stopped; onResume reverses
		// this.
		if (this.startReceiver != null)
		{
			unregisterReceiver(this.startReceiver);
			this.startReceiver = null;
		}

		unregisterResponseReceiver();

		hideRefreshing();

		stopService(new Intent(this, YouTubeService.class));
	}

	/**
	 * With a menu, the action view expands and the pending flag clears; without one, the flag
	 * defers the display.
	 */
	protected final void showRefreshing()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshing = false;
		}
		else
		{
			// Menu not created yet; show the indicator once it is
			this.refreshing = true;
		}
	}

	protected final void hideRefreshing()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// resetLoadingUi runs even when the menu item is absent.
		resetLoadingUi();
		this.refreshing = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
