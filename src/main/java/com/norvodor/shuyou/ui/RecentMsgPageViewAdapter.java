/*
 * Creates the recent-message tab fragments by index for a ViewPager, with the tab count taken from
 * UiRecentMessag.
 */
package com.norvodor.shuyou.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Three tabs: 0 private chats, 1 group discussions, 2 reply notices, the indexes UiRecentMessag
 * reaches with instantiateItem.
 */
public class RecentMsgPageViewAdapter extends FragmentStatePagerAdapter{

	public RecentMsgPageViewAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int arg0) {
		// The state adapter calls this only when it holds no fragment for the position, so each
		// call builds a new one; other indexes give null.
		Fragment f = null;
		switch(arg0) {
		case 0:
			f = new RecentChatMsgFragement();
			break;
		case 1:
			f = new RecentGroupMsgFragment();
			break;
		case 2:
			f = new RecentReplyMsgFragement();
			break;
		default:
			break;
		}
		return f;
	}

	@Override
	public int getCount() {
		return UiRecentMessag.MAX_TAB_SIZE;
	}

}
