/*
 * Hosts a WebView that shows a page from the app's assets, a restored session or a string-resource
 * URL, and sends taps on tel, mailto, geo, market, vnd.youtube, sms and app-specific links out to
 * other apps through intents. PageWebViewClient decides each navigation in handleUrl and records
 * the decided URL in lastUrl, so a later about:blank navigation can replay or reload it.
 * PageChromeClient answers page geolocation requests, parking the callback and origin in fields
 * until the dialog or onRequestPermissionsResult (request code 1) settles them. Lifecycle methods
 * pause and resume the WebView by reflection and start or stop cookie syncing, while onPageStarted
 * and onPageFinished expand and collapse the refresh item's action view.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website387029 extends MivorioActivity
{
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver.
	 */
	int activityIndex = -1;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

	WebView webView;

	private final class PageChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate, e.g. an estimate of 1 MB yields a 2 MB quota; the
			// current and total quotas are not consulted.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}


		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both fine and coarse location must already be granted to allow at once; retain
				// is false, so the WebView asks again on the next request.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website387029.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED)
						&& (android.support.v4.content.ContextCompat.checkSelfPermission(Website387029.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Kept for the dialog listeners and onRequestPermissionsResult to answer
					// later; a second prompt before the first is answered replaces these values.
					geoCallback = callback;
					geoOrigin = origin;

					// A rationale is due when the user has denied before, so the dialog explains
					// the request before asking again.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website387029.this, locationPermissions[0])
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website387029.this, locationPermissions[1]))
					{
						String promptText = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the case onRequestPermissionsResult
										// treats as the geolocation answer.
										ActivityCompat.requestPermissions(Website387029.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog without a button denies, so the WebView callback
						// is not left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website387029.this)
								.setMessage(promptText)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);

						builder.create().show();
					}
					else
					{
						// No rationale needed: ask the system directly, with the same request
						// code.
						ActivityCompat.requestPermissions(Website387029.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// Geolocation off: every origin is denied and the choice is not retained.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient
	{
		/**
		 * Last URL handled or handed off; the about:blank branch of handleUrl replays or reloads
		 * it.
		 */
		String lastUrl = "";

		/**
		 * Records the URI before trying, so lastUrl is set even when no app can handle it; any
		 * exception becomes a toast and a false result.
		 */
		private boolean openWithIntent(Uri uri, String scheme)
		{
			boolean launchedOK;

			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.buildSmsIntent(uri, scheme);
				startActivity(intent);
				launchedOK = true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				launchedOK = false;
			}
			return launchedOK;
		}


		/**
		 * A zero errorMessageResId suppresses the toast on failure; lastUrl is updated before the
		 * attempt, as in openWithIntent.
		 */
		private boolean startActivityWithAction(String action, Uri data, int errorMessageResId)
		{
			boolean launchedOK;

			lastUrl = data.toString();

			try
			{
				final Intent intentActivity = new Intent(action, data);
				startActivity(intentActivity);
				launchedOK = true;
			}
			catch (Exception ex)
			{
				if (errorMessageResId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				}
				launchedOK = false;
			}
			return launchedOK;
		}


		/**
		 * Handles app links, action schemes and external browser URI handling
		 */
		private boolean handleUrl(WebView view, Uri clickUri)
		{
			// Returns true when the WebView must not load the URL itself and false to let it load;
			// the scheme branches fall through to the final true.
			String scheme = clickUri.getScheme();
			String clickUriString = clickUri.toString();

			// App-specific links are checked ahead of every scheme branch and always end with
			// true.
			if (UriUtils.isMivorioUri(clickUri))
			{
				if (!IntentHelper.openUri(Website387029.this, clickUri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(clickUri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = clickUri.toString();
				return true;
			}
			else  if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in without placing the call.
				final Uri dialUri = IntentFactory.buildUri(UriUtils.toDialUri(clickUri), 5432);
				startActivityWithAction(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
			}
			else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// Reached only when externalHandling is off; otherwise sms and smsto fall to the
				// external branch. The scheme picks the SMS intent's action.
				final Uri smsUri = IntentFactory.buildUri(clickUri, 5432);
				openWithIntent(smsUri, scheme);
			}
			else if ("mailto".equals(scheme))
			{
				// Mail and map links use ACTION_VIEW, each with its own failure message.
				final Uri emailUri = IntentFactory.buildUri(clickUri, 5418);
				startActivityWithAction(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
			}
			else if ("geo".equals(scheme))
			{
				final Uri mapsUri = IntentFactory.buildUri(clickUri, 5418);
				startActivityWithAction(Intent.ACTION_VIEW, mapsUri, R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme))
			{
				final Uri marketUri = IntentFactory.buildUri(clickUri, 5432);
				startActivityWithAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(scheme))
			{
				final Uri youTubeUri = IntentFactory.buildUri(clickUri, 5383);
				startActivityWithAction(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
			}
			else if (externalHandling)
			{
				Uri externalUri = null;
				String externalUrlString = null;

				// An exception anywhere in this block skips to the failure toasts below; a missing
				// app for openUrl is caught inside and still returns true.
				try
				{
					if (UriUtils.canLoadInWebView(clickUri))
					{
						lastUrl = clickUriString;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(clickUri);
					externalUrlString = externalUri.toString();

					try
					{
						IntentHelper.openUrl(view.getContext(), externalUrlString);
					}
					catch (ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrlString;
					return true;
				}
				catch (Exception ex)
				{
					// Ignore exception, the failure is reported below
				}

				// The failure message names the external URI if one was built, otherwise the
				// clicked URI; each path here ends returning true, so the WebView does not load
				// it.
				if (UriUtils.canLoadInWebView(clickUri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(clickUri))), Toast.LENGTH_SHORT).show();
				}
				else if (externalUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrlString;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(clickUri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = clickUriString;
			}
			else
			{
				// The asset webkit root is loaded as is, without touching lastUrl.
				if (!"file:///android_asset/webkit/".equals(clickUriString))
				{
					// An about:blank that follows an intent-style link, e.g. lastUrl "tel:555",
					// re-runs handleUrl on that link; otherwise lastUrl is reloaded, and the blank
					// page itself is never shown.
					if ("about:blank".equalsIgnoreCase(clickUriString))
					{
						Uri uri = Uri.parse(lastUrl);
						boolean redirectFromIntentUrl = false;

						if (uri != null)
						{
							scheme = uri.getScheme();

							if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)
									|| "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
							{
								redirectFromIntentUrl = true;
							}
						}

						if (redirectFromIntentUrl)
						{
							this.handleUrl(view, uri);
						}
						else
						{
							view.loadUrl(lastUrl);
						}
						return true;
					}
					// Ordinary URLs load in the WebView and become the replay target.
					lastUrl = clickUriString;
					return false;
				}
				return false;
			}
			return true;
		}

		/**
		 * API 24 and later deliver a request object; both overloads funnel into handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return this.handleUrl(view, request.getUrl());
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean overridden;

			// A null or empty URL is swallowed without loading, and lastUrl takes that value.
			if (url == null || url.equals(""))
			{
				overridden = true;
				lastUrl = url;
			}
			else
			{
				overridden = this.handleUrl(view, Uri.parse(url));
			}
			return overridden;
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}


		@Override
		public void onLoadResource(WebView view, String url)
		{
		}


		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Paired with onPageStarted: pageLoading lets onCreateOptionsMenu start the indicator
			// when the menu appears mid-load.
			pageLoading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			startRefreshIcon();
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
	}


	/**
	 * Null until the options menu is created, so every use checks it.
	 */
	MenuItem refreshItem;

	private int menuIndex = -1;

	/**
	 * When false, handleUrl keeps web links in the WebView and handles sms links itself.
	 */
	private boolean externalHandling = false;
	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Index 0 is fine and index 1 coarse location; the geolocation prompt checks each by index.
	 */
	private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		String pageToLoad = "";
		super.onCreate(savedInstanceState);
		// -1 marks an activity index not yet resolved.
		if (activityIndex == -1)
		{
			activityIndex = ThemeResolver.resolveActivityIndex(this);
		}

		setToolbarTitle(R.string.Website387029_activity_title);

		// Must run before any CookieSyncManager.getInstance call in the page and lifecycle
		// callbacks.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage path built from the package name under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Lollipop and later: compatibility mode lets secure pages load some insecure content,
			// and third-party cookies are accepted for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives five zoom settings; on-screen zoom buttons stay hidden, so only pinch
		// zoom shows.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are first offered to an app for the MIME type, then opened as a plain URL,
		// then reported by toast if neither works.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					try
					{
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Intent intent = this.getIntent();
		if (intent != null)
		{
			pageToLoad = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
		}
		if (pageToLoad != null && !pageToLoad.equals(""))
		{
			pageToLoad = "file:///android_asset/Website387029" + pageToLoad;
			webView.loadUrl(pageToLoad);
		}
		else  if (savedInstanceState != null)
		{
			// Restores the WebView history saved by onSaveInstanceState.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			// No extra and no saved state: load the default address from the string resource.
			webView.loadUrl(getString(R.string.Website387029_webview_content));
		}

		// Display a content ad for this activity
		AdManager.showBannerAdWithDirection(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		this.refreshItem = menu.findItem(R.id.refresh);
		// A page that began loading before the menu existed still gets the refresh indicator.
		if (pageLoading)
		{
			this.startRefreshIcon();
		}


		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.showBannerAdWithDirection(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView's history first; only with no history does the activity handle
		// it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean selectionProcessed;

		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// The null check keeps a refresh tap before the view exists from failing; the
					// item is reported handled either way.
					webView.reload();
				}
				selectionProcessed = true;
				break;

			default:
				selectionProcessed = super.onOptionsItemSelected(item);
				break;
		}
		return selectionProcessed;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The WebView's own pause and resume are reached by reflection; a missing method or a
		// failing call is ignored.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((this.geoCallback != null) && (this.geoOrigin != null))
				{
					boolean allowed = false;

					// An empty result, as when a request is interrupted, denies; any entry not
					// granted denies as well.
					if (grantResults.length > 0)
					{
						allowed = true;
						for (int grantResult : grantResults)
						{
							if (grantResult != PackageManager.PERMISSION_GRANTED)
							{
								allowed = false;
								break;
							}
						}
					}
					this.geoCallback.invoke(this.geoOrigin, allowed, false);
					// Cleared so a later result with code 1 does not answer the same callback
					// twice.
					this.geoCallback = null;
					this.geoOrigin = null;
				}
				else
				{
					// Nothing pending: the result goes to the superclass.
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        // The same bundle is passed to restoreState in onCreate when no navigation extra is given.
        webView.saveState(outState);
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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static checker with the "material" key.
		return Website387029.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Calls a no-argument public WebView method by name; does nothing when the view is not yet
	 * created.
	 */
	private void invokeWebViewMethod(String methodName)
	{
        if (this.webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
	}

	protected final void startRefreshIcon()
	{
		// Does nothing before the menu is created; onCreateOptionsMenu covers that case through
		// pageLoading.
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Analytics title is the same string resource as the toolbar title.
		return getString(R.string.Website387029_activity_title);
	}
}
