/*
 * Serves fixed, prebuilt views as ViewPager pages, adding them to and removing them from the
 * container as the pager asks.
 */
package com.norvodor.shuyou.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages are the views passed in, in order; page i is listViews.get(i).
 */
public class MainViewPagerAdapter extends PagerAdapter {

	private List<View> mListViews;

	public MainViewPagerAdapter(List<View> listViews) {
		mListViews = listViews;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view stays in the list, so it can be added again later.
		container.removeView(mListViews.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view itself is the page key, which isViewFromObject then compares by identity.
		container.addView(mListViews.get(position), 0);
		return mListViews.get(position);
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
