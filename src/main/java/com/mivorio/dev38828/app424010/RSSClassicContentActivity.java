/*
 * Classic detail screen: a WebViewPager whose pages are RSSContentFragment instances, each built
 * from a row of the item cursor that RSSContentActivity loads, with an options menu chosen by the
 * item on screen.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

	/**
	 * Uses the menu without refresh unless links open in the app and the item on screen has a
	 * link. Before the cursor is loaded, url stays empty, so the no-refresh menu is chosen.
	 */
	@Override
	protected final int getOptionsMenuResId() {
		String url = "";
        final Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && pager != null) {
        	cursor.moveToPosition(pager.getCurrentItem());
            final int urlColumn = cursor.getColumnIndexOrThrow("link");
            url = cursor.getString(urlColumn);
        }
		if (!openLinkInApp || url == null || url.equals("")) {
			return R.menu.rss_content_options_menu_no_refresh; 
		} else {
			return R.menu.rss_content_options_menu;
		}
	}
    
    @Override
    protected boolean isDetailActivity() {
    	return true;
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return new String[] {};
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}

	/**
	 * The pager view in rss_details_main must be a WebViewPager, or this cast throws.
	 */
	@Override
	protected final ViewPager createPager() {
		return (WebViewPager)findViewById(R.id.pager);
	}
	
	@Override
    protected final RssFragmentPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    public final class ClassicPagerAdapter extends RssFragmentPagerAdapter {
		public ClassicPagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		 /**
         * Override to provide fragment that displays the current item in a pager
         */
		@Override
        public final Fragment getFragment(Cursor cursor) {
            String title        = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String url          = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String text         = getContentText(cursor);
            String dateDiffStr  = "";
            String date         = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if (date != null && !date.equals("") ) {
                Date pubdate = DateParser.parse(date);
                Date datenow = new Date();
                if (pubdate != null) {
                    dateDiffStr = DateParser.formatRelative(pubdate, datenow);
                }
            }
            return RSSContentFragment.newInstance(title, url, text, dateDiffStr, openLinkInApp);
        }

	}

}
