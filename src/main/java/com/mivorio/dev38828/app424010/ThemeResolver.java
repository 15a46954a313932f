/*
 * Both methods read the activity_000_classes string array, whose entries are class names relative
 * to the application's package name.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;

/**
 * Looks a page up in R.array.activity_000_classes.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * This context's class's index in activity_000_classes, -1 if absent.
     */
    public static int resolveActivityIndex(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        String packagePrefix = context.getPackageName() + ".";
        for (int i = 0; i < classNames.length; i++) {
            // For example, with package name "a.b", the entry "Home" matches a context of class
            // a.b.Home.
            if (context.getClass().getName().equals(packagePrefix + classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title string (<Class>_activity_title) of the page at that index, "" if none.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        int resId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        // When no such string resource exists, the class name entry itself serves as the title.
        return resId != 0 ? context.getString(resId) : classNames[index];
    }
}
