/*
 * Supplies the six category pages of the group screen. Position 0 to 5 gets a new GroupFragment
 * built with that same index, and getCount fixes the page count at six.
 */
package com.norvodor.shuyou.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class GroupPagerViewAdapter extends FragmentStatePagerAdapter{

	public GroupPagerViewAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions outside 0 to 5 return null; getCount keeps the pager within that range.
		Fragment f = null;
		switch(position) {
		case 0:
			f = GroupFragment.newInstance(0);
			break;
		case 1:
			f = GroupFragment.newInstance(1);
			break;
		case 2:
			f = GroupFragment.newInstance(2);
			break;
		case 3:
			f = GroupFragment.newInstance(3);
			break;
		case 4:
			f = GroupFragment.newInstance(4);
			break;
		case 5:
			f = GroupFragment.newInstance(5);
			break;
		default:
			break;
		}
		return f;
	}

	@Override
	public int getCount() {
		return 6;
	}

}
