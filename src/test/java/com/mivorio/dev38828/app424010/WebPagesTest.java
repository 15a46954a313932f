/*
 * Runs each behaviour of the WebView pages against every page in PAGES. open builds a page through
 * Robolectric, and its WebView is read through ShadowWebView. Link handling is driven by calling
 * the page's WebViewClient directly through click. What the page did is read from that call's
 * result, the next started activity, or the latest toast. Page names also prefix the string
 * resource names that string looks up at run time.
 */
package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

/** The nine WebView pages: one design in nine copies, so each test runs its job through every page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Must stay in the same order as CLASSES. open maps a name to its class by index, and the
     * saved-state test pairs the two arrays by index.
     */
    private static final String[] PAGES = {"Html22900", "Html23007", "Html23008", "Html23009", "Html23603",
            "Html23627", "Website307098", "Website385720", "Website387029"};
    private static final Class<?>[] CLASSES = {Html22900.class, Html23007.class, Html23008.class, Html23009.class,
            Html23603.class, Html23627.class, Website307098.class, Website385720.class, Website387029.class};
    /**
     * Extra naming the asset path a page loads instead of its start page, as the mivorio link test
     * shows.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev38828.app424010.NAVIGATION_PAGE";
    // link, intent action, toast when no app takes it
    private static final String[][] APP_LINKS = {
            {"tel:5550100", Intent.ACTION_DIAL, "dialer_not_available"},
            {"sms:5550100", Intent.ACTION_VIEW, "no_app_found_to_open_url"},
            {"smsto:5550100", Intent.ACTION_SENDTO, "no_app_found_to_open_url"},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "no_email_clients_configured"},
            {"geo:52.5,13.4", Intent.ACTION_VIEW, "no_app_found_to_open_map_location"},
            {"market://details?id=x.y", Intent.ACTION_VIEW, "no_app_found_to_open_market_link"},
            {"vnd.youtube:abc123", Intent.ACTION_VIEW, "no_app_found_to_open_url"}};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Activity open(String page, Intent intent) {
        // An unknown name gives index -1 and an ArrayIndexOutOfBoundsException here. The given
        // intent is retargeted at the page's class, so a started intent can be reused with its
        // extras.
        Class<? extends Activity> type = CLASSES[Arrays.asList(PAGES).indexOf(page)].asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        // Drains the main looper so work posted during setup has run before the test reads the
        // WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Activity open(String page) {
        return open(page, new Intent());
    }

    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    private static ShadowWebView web(Activity page) {
        return shadowOf(webView(page));
    }

    private static boolean click(Activity page, String url) {
        // Calls the client as WebView would for a navigation. True means the page handled the link
        // itself; false means the WebView should load it.
        WebViewClient client = web(page).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView(page), url);
    }

    private String string(String name) {
        // Looks the resource up by name because per-page names are built from page names. An
        // unknown name gives id 0, and getString then throws.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    @Test
    public void homeOpensEachPageWithItsTitleAndStartUrlAndUpReturnsHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        for (String page : PAGES) {
            int index = classes.indexOf(page);
            // The home label at the class's index must be that page's title, so the label and
            // class arrays share one order.
            assertEquals(string(page + "_activity_title"), list.getItemAtPosition(index));
            list.performItemClick(null, index, index);
            Activity activity = open(page, shadowOf(home).getNextStartedActivity());
            assertEquals(string(page + "_activity_title"), ((MivorioActivity) activity).getSupportActionBar().getTitle());
            // Html pages start at their bundled asset index page and Website pages at a web
            // address. The exact URL must also equal the page's _webview_content string.
            String start = page.startsWith("Html") ? "file:///android_asset/" + page + "/index.html" : "http://";
            assertTrue(web(activity).getLastLoadedUrl().startsWith(start));
            assertEquals(string(page + "_webview_content"), web(activity).getLastLoadedUrl());
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void mivorioLinkOpensTheNamedPageAtItsAssetPage() throws Exception {
        for (int i = 0; i < PAGES.length; i++) {
            // Each page links to the next one, and the last wraps to the first, so every page is
            // both a source and a target once.
            String target = PAGES[(i + 1) % PAGES.length];
            Activity page = open(PAGES[i]);
            assertTrue(click(page, "mivorio://" + target + "/page2.html"));
            Intent started = shadowOf(page).getNextStartedActivity();
            // The mivorio host names the target class in this app's package, and the path becomes
            // the NAVIGATION_PAGE extra. For example, a link to Html23007/page2.html starts
            // Html23007 with /page2.html.
            assertEquals(app.getPackageName() + "." + target, started.getComponent().getClassName());
            assertEquals("/page2.html", started.getStringExtra(NAVIGATION_PAGE));
            Activity opened = open(target, started);
            assertEquals("file:///android_asset/" + target + "/page2.html", web(opened).getLastLoadedUrl());
            // Opening the asset throws if page2.html isn't bundled, so the loaded URL is shown to
            // point at a real file.
            app.getAssets().open(target + "/page2.html").close();
        }
    }

    @Test
    public void mivorioLinkToNoPageShowsTheFailureToast() {
        for (String name : PAGES) {
            Activity page = open(name);
            // The link is still reported as handled, but no class has that name, so nothing starts
            // and a failure toast quotes the whole link.
            assertTrue(click(page, "mivorio://Nowhere/index.html"));
            assertNull(shadowOf(page).getNextStartedActivity());
            assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://Nowhere/index.html"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinksStartTheMatchingIntent() {
        for (String name : PAGES) {
            Activity page = open(name);
            for (String[] link : APP_LINKS) {
                // Each scheme becomes its own intent carrying the link unchanged as data: tel
                // dials, smsto sends to, and the rest are viewed.
                assertTrue(click(page, link[0]));
                Intent started = shadowOf(page).getNextStartedActivity();
                assertEquals(name + " " + link[0], link[1], started.getAction());
                assertEquals(Uri.parse(link[0]), started.getData());
            }
        }
    }

    @Test
    public void appLinksNoAppTakesShowThePagesToast() {
        // checkActivities makes startActivity fail when nothing resolves the intent. Each link
        // therefore reaches the page's no-app path and shows its own toast.
        shadowOf(app).checkActivities(true);
        for (String name : PAGES) {
            Activity page = open(name);
            for (String[] link : APP_LINKS) {
                assertTrue(click(page, link[0]));
                assertEquals(name + " " + link[0], string(link[2]), ShadowToast.getTextOfLatestToast());
            }
            // The last link leaves a toast with the same text the download should show, so it is
            // cleared to make the download check meaningful.
            ShadowToast.reset();
            web(page).getDownloadListener().onDownloadStart("http://example.com/a.pdf", "agent", "", "application/pdf", 10);
            assertEquals(name, string("no_app_found_to_open_url"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void savedStateHoldsTheViewHierarchy() {
        for (int i = 0; i < PAGES.length; i++) {
            Bundle state = new Bundle();
            // The bundle under this key is the window's saved view state. Its presence shows that
            // each page passes saving on to the platform.
            Robolectric.buildActivity(CLASSES[i].asSubclass(Activity.class)).setup().saveInstanceState(state);
            assertNotNull(PAGES[i], state.getBundle("android:viewHierarchyState"));
        }
    }

    @Test
    public void ordinaryLinksLoadInTheWebViewAndAboutBlankReplaysTheLastLink() {
        for (String name : PAGES) {
            Activity page = open(name);
            // Asset links, including one under the webkit folder, are left for the WebView to
            // load.
            assertFalse(click(page, "file:///android_asset/" + name + "/page2.html"));
            assertFalse(click(page, "file:///android_asset/webkit/"));
            // about:blank is intercepted and the last link seen is handled again. After page2.html
            // it reloads that page; after a tel link it starts the dial intent again.
            assertTrue(click(page, "about:blank"));
            assertEquals("file:///android_asset/" + name + "/page2.html", web(page).getLastLoadedUrl());
            assertTrue(click(page, "tel:5550100"));
            shadowOf(page).getNextStartedActivity();
            assertTrue(click(page, "about:blank"));
            assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
            // An empty link is swallowed: reported as handled, with nothing started.
            assertTrue(click(page, ""));
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }

    @Test
    public void downloadIsHandedToAViewerForItsType() {
        for (String name : PAGES) {
            Activity page = open(name);
            // The download goes to an app for its MIME type, with the download URL as data.
            web(page).getDownloadListener().onDownloadStart("http://example.com/a.pdf", "agent", "", "application/pdf", 10);
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/pdf", started.getType());
            assertEquals(Uri.parse("http://example.com/a.pdf"), started.getData());
        }
    }

    @Test
    public void backWalksThePageHistory() {
        for (String name : PAGES) {
            Activity page = open(name);
            // Two history entries let the WebView go back, so back steps it once and keeps the
            // activity open.
            web(page).pushEntryToHistory("file:///android_asset/" + name + "/index.html");
            web(page).pushEntryToHistory("file:///android_asset/" + name + "/page2.html");
            assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, web(page).getGoBackInvocations());
            assertFalse(page.isFinishing());
        }
    }

    @Test
    public void refreshReloadsAndShowsItsSpinnerWhileAPageLoads() {
        for (String name : PAGES) {
            Activity page = open(name);
            shadowOf(page).clickMenuItem(R.id.refresh);
            assertEquals(1, web(page).getReloadInvocations());
            MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            WebViewClient client = web(page).getWebViewClient();
            // The refresh item's action view is expanded as a spinner while a page loads and
            // collapsed when the page finishes.
            client.onPageStarted(webView(page), "file:///android_asset/" + name + "/index.html", null);
            assertTrue(name, refresh.isActionViewExpanded());
            client.onPageFinished(webView(page), "file:///android_asset/" + name + "/index.html");
            assertFalse(name, refresh.isActionViewExpanded());
        }
    }

    @Test
    public void websitePagesWithAdsShowTheStandInBanner() {
        // Ads are initialised before the pages open. Website385720 must end up with an empty
        // banner layout, and the others with one view reading Ad.
        AdManager.initializeAds(app);
        for (String name : new String[] {"Website307098", "Website387029", "Website385720"}) {
            LinearLayout banner = (LinearLayout) open(name).findViewById(R.id.contentAdLayout);
            if (name.equals("Website385720")) {
                assertEquals(0, banner.getChildCount());
            } else {
                assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
            }
        }
    }

    @Test
    public void locationPromptsAreDenied() {
        for (String name : PAGES) {
            // The answer starts true so the test fails if the callback is never called. Allowing
            // or retaining would also leave it true.
            final boolean[] answer = {true};
            web(open(name)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com", new GeolocationPermissions.Callback() {
                @Override
                public void invoke(String origin, boolean allow, boolean retain) {
                    answer[0] = allow || retain;
                }
            });
            assertFalse(name, answer[0]);
        }
    }
}
