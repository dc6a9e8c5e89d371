/*
 * Serves a fixed list of prepared page views to a JazzyViewPager. As each page is attached, it
 * registers the page with the pager, so the pager can find the view for a position while drawing
 * transition effects.
 */
package com.norvodor.shuyou.push.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.norvodor.shuyou.push.view.JazzyViewPager;

import java.util.List;

/**
 * 表情页：每页一个GridView，页与位置登记给JazzyViewPager以做翻页特效
 */
public class FacePageAdeapter extends PagerAdapter {

	private List<View> lists;
	private JazzyViewPager mJazzy;

	public FacePageAdeapter(List<View> lists, JazzyViewPager jazzy) {
		this.lists = lists;
		this.mJazzy = jazzy;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page view is its own key object, so an identity comparison is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(lists.get(position));
		// Without this registration, findViewFromObject returns null for the position and no
		// effect is drawn.
		mJazzy.setObjectForPosition(lists.get(position), position);
		return lists.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(lists.get(position));
	}
}
