/*
 * Builds a plain ListView at runtime. Its rows are the titles ThemeResolver gives for each index
 * of activity_000_classes, and a tap starts the activity whose class name sits at the tapped
 * index, resolved inside the app's package.
 */
package com.mivorio.dev38828.app424010;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the pages of R.array.activity_000_classes by their titles and opens the one
 * tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Static, so AdManager.initializeAds runs once per process, not once for every HomeActivity
     * created.
     */
    private static boolean adsInitialized = false;
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!adsInitialized) {
            adsInitialized = true;
            AdManager.initializeAds(getApplicationContext());
        }
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Titles line up index for index with classNames, which onItemClick relies on to map a
            // row position back to a class.
            titles[i] = ThemeResolver.getTitle(this, i);
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An entry X becomes the class package-name.X. A name with no such activity makes
        // startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
