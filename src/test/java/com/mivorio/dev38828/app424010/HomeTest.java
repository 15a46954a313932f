package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeListsPageTitlesAndATapOpensThePage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getCount());
        int index = java.util.Arrays.asList(classes).indexOf("Map25759");
        assertEquals(home.getString(R.string.Map25759_activity_title), list.getItemAtPosition(index));
        list.performItemClick(null, index, index);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Map25759.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pageShowsItsTitleAndUpReturnsHome() {
        Activity page = Robolectric.buildActivity(Map25759.class).setup().get();
        assertEquals(page.getString(R.string.Map25759_activity_title), ((MivorioActivity) page).getSupportActionBar().getTitle());
        assertEquals(0, ThemeResolver.resolveActivityIndex(page) < 0 ? 1 : 0);
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
