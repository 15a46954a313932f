/*
 * Maps in-app links onto the activities named in activity_000_classes, passing the link's path as
 * an extra. Also builds or starts intents for external links and SMS. openUri reports failure by
 * returning false, while openUrl lets ActivityNotFoundException reach the caller.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents for links: the app's own pages, other apps' views and SMS.
 */
public final class IntentHelper {
    /**
     * Extra key whose value is the link's path, such as /news.
     */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev38828.app424010.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens mivorio://&lt;Class&gt;/&lt;page&gt; as the page &lt;Class&gt; of activity_000_classes,
     * with NAVIGATION_PAGE = "/&lt;page&gt;". False when no such page can be started.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        for (String className : classNames) {
            // Only the host is compared, ignoring case, and the first matching entry wins.
            if (className.equalsIgnoreCase(host)) {
                Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + className);
                String page = uri.getPath();
                // A path of / or no path adds no extra, so the started page gets no
                // NAVIGATION_PAGE.
                if (page != null && page.length() > 1) {
                    intent.putExtra(NAVIGATION_PAGE, page);
                }
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // A listed class that is not a declared activity ends here, as false rather
                    // than an exception.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Views the URL in another app. Throws ActivityNotFoundException when none can.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The intent that composes a message to an sms: or smsto: Uri.
     */
    public static Intent buildSmsIntent(Uri uri, String scheme) {
        // smsto opens a message composer through SENDTO. sms, or any other scheme including null,
        // uses VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
