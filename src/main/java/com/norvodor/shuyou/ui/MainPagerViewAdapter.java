/*
 * Supplies the four main tabs to a pager by position. FragmentStatePagerAdapter calls getItem
 * whenever it needs a page, so each call builds a new fragment instance. Positions outside 0 to 3
 * return null.
 */
package com.norvodor.shuyou.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MainPagerViewAdapter extends FragmentStatePagerAdapter{

	public MainPagerViewAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		switch(position){
		case 0:
			f = new MainTabTuiJianFragment();
			break;
		case 1:
			f = new MainTabClassfy();
			break;
		case 2:
			f = new MainTabFindFragment();
			break;
		case 3:
			f = new MainTabMyFragment();
			break;
		}
		return f;
	}

	@Override
	public int getCount() {
		// Must match the number of switch cases in getItem; otherwise the pager would receive a
		// null fragment.
		return 4;
	}

}
