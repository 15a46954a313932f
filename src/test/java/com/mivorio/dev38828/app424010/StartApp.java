/*
 * Resolves the app's launcher activity through the package manager rather than naming a class,
 * starts it through the full Robolectric lifecycle, and prints each entry of its
 * android.R.id.list. It asserts nothing. It fails only if no launcher activity resolves, the class
 * isn't an Activity, or the list view is absent.
 */
package com.mivorio.dev38828.app424010;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a start: launches the manifest's MAIN/LAUNCHER activity and prints what the
 * home screen lists. Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<?> activityClass = Class.forName(launcher.activityInfo.name);
        // The same intent, now aimed at the resolved class, is handed to the activity so it starts
        // as a launcher would.
        ActivityController<?> controller = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class),
                main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup();
        ListView list = (ListView) controller.get().getWindow().getDecorView().findViewById(android.R.id.list);
        System.out.println("Home screen (" + launcher.activityInfo.name + "):");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
