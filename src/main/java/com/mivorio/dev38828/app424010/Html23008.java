/*
 * Hosts a single WebView that shows either a bundled asset page named by an intent extra, a state
 * saved by the WebView, or a default URL from resources, in that order of preference. onCreate
 * configures scripting, storage, zoom, cookies and downloads, and the lifecycle methods forward
 * pause and resume to the WebView and the cookie syncer. NavigationClient decides for each link
 * whether to hand it to another app through an intent or to let the WebView load it, and keeps
 * lastUrl so an about:blank load can be undone or a special link relaunched. ChromeClient answers
 * geolocation prompts, parking the callback in fields while a permission dialog or request is
 * pending. The pageLoading flag and refreshItem tie page start and finish events to the refresh
 * menu's loading indicator.
 */
package com.mivorio.dev38828.app424010;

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
import android.view.MenuInflater;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html23008 extends MivorioActivity {

	WebView webView;

	MenuItem refreshItem;

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for, so a page estimating 5 MB gets a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
			// While geolocationEnabled keeps its initial false value, every prompt is denied in
			// the else branch.
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted; invoke(origin, true,
				// false) allows this origin without retaining the decision.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(
						Html23008.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(
								Html23008.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Use the geolocation permission we already have
					callback.invoke(origin, true, false);
				} else {
					// Kept in fields so the dialog listeners can answer the page after this method
					// returns; a newer prompt overwrites any pair still pending.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// Request the geolocation permission
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html23008.this,
							android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html23008.this,
							android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Enlighten the user as to why we need their location.
						String msg = getString(R.string.location_permission_request);
						// One listener serves both dialog buttons and tells them apart by the
						// which argument.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Uses request code 1, the same code as the direct request
										// in the else branch below.
										ActivityCompat.requestPermissions(Html23008.this, locationPermissions, 1);
										break;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// If the dialog is cancelled, we consider that a denial
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html23008.this);
						// Cancel and the negative button lead to the same denial, so a dismissed
						// dialog never leaves the page waiting.
						builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html23008.this, locationPermissions, 1);
					}
				}
			} else {
				// Denies without retaining, so the page can prompt again later.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; a missing
	 * method or an exception thrown by the call is silently ignored, and nothing happens while
	 * webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Method may not exist; don't do anything.
			}
		}
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ReachabilityChecker
			parentChecker = new MivorioActivity.ReachabilityChecker();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html23008_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private int lastState = -1;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView after the superclass, then stops cookie syncing; onResume undoes both
		// steps in the same order.
		invokeWebViewMethod("onPause");
		// Depends on CookieSyncManager.createInstance having run in onCreate, which the lifecycle
		// calls before any onPause.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The saved state is read back by restoreState in onCreate, but only when the launch
		// intent carries no page extra.
		webView.saveState(outState);
	}

	/**
	 * -1 marks an index not yet resolved; onCreate fills it in.
	 */
	int activityIndex = -1;

	private boolean useExternalHandler = false;
	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;

	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static String[] locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// activityIndex starts as -1, so this activity's index replaces it here.
		if (activityIndex == -1)
		{
			// Replaced once; a value other than -1 is left as it is.
			activityIndex = ThemeResolver.resolveActivityIndex(this);
		}

		setToolbarTitle(R.string.Html23008_activity_title);

		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		// Expects the layout set by setContentView to contain webView1; every later line
		// dereferences it.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new NavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package com.example gives
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies exist only from API 21, so older devices skip
		// both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Runs on API levels above ECLAIR_MR1 only.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives all four zoom and viewport settings; on-screen controls stay hidden even
		// when zoom is on, leaving pinch gestures as the only way to zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false); // Always hide controls
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands each download to an app that views the URL with its MIME type; if none exists,
		// IntentHelper.openUrl is tried, and a toast appears only when both fail.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException err) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String sourcePage = "";
		Intent intentLaunched = getIntent();
		if(intentLaunched != null) {
			// getStringExtra returns null when the extra is absent, which the check below treats
			// like an empty string.
			sourcePage = intentLaunched.getStringExtra(IntentHelper.NAVIGATION_PAGE);
		}
		if(sourcePage != null && !sourcePage.equals("")) {
			String path = "file:///android_asset/Html23008" + sourcePage;
			webView.loadUrl(path);
		} else {
			// A page extra takes priority over saved state, so a relaunch with an extra discards
			// the restored history.
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html23008_webview_content));
			}
		}
	}

	@Override
	protected void setContentView()
	{
		// Set the layout
		setContentView(R.layout.webview_main);
	}

	protected final void showLoadingIndicator()
	{
		// Show the loading indicator
		if (refreshItem != null) {
			// The expanded action view of the refresh item serves as the loading indicator.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// A page may start loading before the menu exists; this catches up on the indicator that
		// onPageStarted could not show.
		if (pageLoading)
		{
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				// Reports the item as handled even when webView is null.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; only with no history left does the key reach the
		// activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private final class NavigationClient extends WebViewClient {

		/**
		 * Starts empty and is updated by every branch that decides a link, giving the about:blank
		 * recovery in handleUrl a URL to return to.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url)
		{

		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{

		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{

			// API 24 and later deliver a WebResourceRequest; both overloads share handleUrl.
			return handleUrl(view, request.getUrl());

		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is consumed without loading and is still recorded as lastUrl.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		private boolean launchUri(Uri data, String type) {
			// Recorded before the launch, so it is kept even when no app accepts the intent.
			lastUrl = data.toString();
			try {
				// The scheme, sms or smsto, is passed as the type; any exception from building or
				// starting the intent ends in a toast and a false result.
				Intent intent = IntentHelper.buildSmsIntent(data, type);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A failureMessageId of 0 suppresses the toast; lastUrl is set whether or not the launch
		 * succeeds.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int failureMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failureMessageId != 0) {
					Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the link is consumed here and false when the WebView should load it.
		 * The Mivorio check comes first, and sms links are handled here only when
		 * useExternalHandler is off.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Checked before any scheme, so a link it accepts never reaches the tel or other
			// branches.
			if (UriUtils.isMivorioUri(uri)) {
				// This is an Mivorio link
				if (!IntentHelper.openUri(Html23008.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// The url uses tel scheme. Open the phone dialer.
				Uri target = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
				// The link counts as consumed even if no dialer exists; the failure shows only as
				// a toast.
				launchIntentWithFallback(Intent.ACTION_DIAL, target, R.string.dialer_not_available);
				return true;

		    } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
		    	// The url uses sms scheme. Launch sms composing activity.
				Uri target = IntentFactory.buildUri(uri, 5432);
				// Reached only when useExternalHandler is off; with it on, sms and smsto links
				// fall through to the external-handler block.
				launchUri(target, scheme);
				return true;
		    } else if ("mailto".equals(scheme)) {
				Uri target = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_email_clients_configured);
				return true;
	        } else if ("geo".equals(scheme)) {
				Uri target = IntentFactory.buildUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri target = IntentFactory.buildUri(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri target = IntentFactory.buildUri(uri, 5383);
				launchIntentWithFallback(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_url);
				return true;
		    } else if (useExternalHandler) {
		    	String fallbackUrl = null;
		    	Uri fallbackUri = null;
		    	// Try to open the url in an external app
		    	try {
		    		// Check if we should open an external app or if the URL is supported
					if (UriUtils.canLoadInWebView(uri)) {
						// Let the WebView load it.
						lastUrl = uriString;
						return false;
					}

					// A failure in this conversion leaves fallbackUri null, which the catch block
					// uses to pick its message.
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

	    			// Even when opening fails, the external form becomes lastUrl.
	    			lastUrl = fallbackUrl; // Use fallback for relative url resolution
		    		return true;
		    	}
		    	catch (Exception e) {
		    		// Three outcomes: a loadable URI gets a formatted message, a converted
		    		// fallback gets its own toast and early return, anything else gets the plain
		    		// display name.
		    		String message;

					if (UriUtils.canLoadInWebView(uri)) {
						message = getString(R.string.failed_to_open_url,
							UriUtils.formatForDisplay(UriUtils.getDisplayName(uri)));
					}
					else if (fallbackUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.getDisplayName(fallbackUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					}
					else {
						message = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri));
					}

					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

	    			lastUrl = uriString; // Use uri for relative url resolution
		    		return true;
		    	}
		    }

			// Exact match only; any path below this folder falls through to the checks after it.
			if ("file:///android_asset/webkit/".equals(uriString)){
				// The url belongs to the webview.
				return false; // Let the web view finish the load
			}

			// After a tel link, for example, lastUrl is the tel URI, so a following about:blank
			// reopens the dialer; after a normal page it reloads that page instead.
			if ("about:blank".equalsIgnoreCase(uriString)) {
				// Get the last loaded extended scheme
				Uri lastUri = Uri.parse(lastUrl);

				String lastScheme = lastUri != null ? lastUri.getScheme() : null;
				boolean isExtendedScheme = "mivorio".equals(lastScheme)
						|| "tel".equals(lastScheme)
						|| "mailto".equals(lastScheme)
						|| "geo".equals(lastScheme)
						|| "market".equals(lastScheme)
						|| "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme)
						|| "smsto".equals(lastScheme);

				// The tel, mailto, geo, market and vnd.youtube branches, and sms or smsto while
				// useExternalHandler is off, return before this about:blank check, so relaunching
				// them does not recurse here again.
				if (isExtendedScheme) {
					// Launch the indicated extended scheme link
					handleUrl(view, lastUri);
				}
				else {
					// Revert webview to last URL
					view.loadUrl(lastUrl);
				}

				// The blank page itself is never loaded.
				return true;
			}

			// Ordinary links are recorded and left to the WebView.
			lastUrl = uriString;

			return false;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
	        // Clearing the flag first lets a menu created later skip the indicator.
	        pageLoading = false;

	        if (refreshItem != null)
	        {
	        	// Hide the loading indicator
	            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	        }

            // Pushes cookies set during the load to storage once the page finishes.
            CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
	        pageLoading = true;

	        // Does nothing visible until onCreateOptionsMenu has set refreshItem; the flag covers
	        // that gap.
	        showLoadingIndicator();
		}
	}
}
