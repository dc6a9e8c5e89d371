/*
 * Supplies four pager pages, each a new ShuYouListFragment created when the state pager asks for
 * it.
 */
package com.norvodor.shuyou.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class FindMorePageViewAdapter extends FragmentStatePagerAdapter {


	public FindMorePageViewAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Stays null for positions outside 0 to 3; getCount keeps requests inside that range.
		Fragment f = null;
		switch (position) {
		case 0:
			f = new ShuYouListFragment();
			break;
		case 1:
			f = new ShuYouListFragment();
			break;
		case 2:
			f = new ShuYouListFragment();
			break;
		case 3:
			f = new ShuYouListFragment();
			break;
		default:
			break;
		}
		return f;
	}

	@Override
	public int getCount() {
		return 4;
	}

}
