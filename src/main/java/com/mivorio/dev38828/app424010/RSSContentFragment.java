/*
 * Shows one feed item in a WebView under its title and date. The view shows the item's HTML text
 * or, when openLinkInApp is set, loads the item's url, which the refresh menu item can then
 * reload. All values travel in the arguments bundle, so the system can recreate the fragment with
 * the same content.
 */
package com.mivorio.dev38828.app424010;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One page of the item pager: the item's title, its date and its HTML, or its link opened in the
 * app, which the refresh item reloads.
 */
public class RSSContentFragment extends Fragment {

    private WebView webView;

    public static Fragment newInstance(String title, String url, String text, String relativeDate,
                                       boolean openLinkInApp) {
        // These keys must match the ones onCreateView reads.
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("text", text);
        args.putString("date", relativeDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        final RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.rss_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.rss_date)).setText(args.getString("date"));
        webView = (WebView) view.findViewById(R.id.rss_webview);
        if (args.getBoolean("openLinkInApp")) {
            // Only this mode joins the options menu, so refresh is handled only for pages loaded
            // from the url.
            setHasOptionsMenu(true);
            // A plain WebViewClient keeps followed links inside this WebView instead of handing
            // them to a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(args.getString("url"));
        } else {
            // Using the item url as the base lets relative links and images in the HTML resolve
            // against it.
            webView.loadDataWithBaseURL(args.getString("url"), args.getString("text"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
