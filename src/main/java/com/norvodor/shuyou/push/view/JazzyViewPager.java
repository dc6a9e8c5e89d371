/*
 * A ViewPager that transforms the two pages on either side of the scroll position according to the
 * chosen effect. Adapters register each page object by position. On every scroll step the pager
 * looks up the left and right page views and resets their transforms. While the offset is strictly
 * between 0 and 1, it applies the effect as a function of that offset.
 */
package com.norvodor.shuyou.push.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * 带翻页特效的ViewPager：翻页时按所选特效变换左右两页
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut, RotateUp, RotateDown, Accordion
	}

	private TransitionEffect mEffect = TransitionEffect.Standard;

	/**
	 * Filled by the adapter's instantiateItem; entries are overwritten by position and never
	 * removed.
	 */
	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(position, obj);
	}

	public View findViewFromObject(int position) {
		Object o = mObjs.get(position);
		if (o == null || getAdapter() == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (getAdapter().isViewFromObject(v, o)) {
				return v;
			}
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		View left = findViewFromObject(position);
		View right = findViewFromObject(position + 1);
		// Both pages are reset on each step, so transforms from an earlier offset or effect never
		// pile up.
		if (left != null) {
			reset(left);
		}
		if (right != null) {
			reset(right);
		}
		// At offset 0 the pages have settled and stay reset; a missing neighbour also leaves both
		// untouched.
		if (left == null || right == null || offset == 0) {
			return;
		}
		int width = getWidth() + getPageMargin();
		int height = getHeight();
		switch (mEffect) {
		case Standard:
			break;
		case Tablet:
			// At offset 0.5 the left page is turned 15 degrees and the right page -15, and each
			// reaches 0 at its resting offset.
			left.setRotationY(30 * offset);
			right.setRotationY(-30 * (1 - offset));
			break;
		case CubeIn:
			// The pivots sit on the shared edge, so the two pages turn like faces of a cube.
			left.setPivotX(left.getWidth());
			left.setRotationY(-90 * offset);
			right.setPivotX(0);
			right.setRotationY(90 * (1 - offset));
			break;
		case CubeOut:
			left.setPivotX(left.getWidth());
			left.setRotationY(90 * offset);
			right.setPivotX(0);
			right.setRotationY(-90 * (1 - offset));
			break;
		case FlipVertical:
			// Translating by offsetPixels cancels the scroll, so the page flips in place; each
			// page hides once it is past halfway.
			left.setTranslationX(offsetPixels);
			left.setRotationX(180 * offset);
			left.setVisibility(offset < 0.5f ? View.VISIBLE : View.INVISIBLE);
			right.setTranslationX(offsetPixels - width);
			right.setRotationX(-180 * (1 - offset));
			right.setVisibility(offset < 0.5f ? View.INVISIBLE : View.VISIBLE);
			break;
		case FlipHorizontal:
			left.setTranslationX(offsetPixels);
			left.setRotationY(180 * offset);
			left.setVisibility(offset < 0.5f ? View.VISIBLE : View.INVISIBLE);
			right.setTranslationX(offsetPixels - width);
			right.setRotationY(-180 * (1 - offset));
			right.setVisibility(offset < 0.5f ? View.INVISIBLE : View.VISIBLE);
			break;
		case Stack:
			// Only the left page is transformed: it holds still and shrinks, to 0.9 at offset 0.5,
			// while the right page scrolls over it.
			left.setTranslationX(offsetPixels);
			left.setScaleX(1 - 0.2f * offset);
			left.setScaleY(1 - 0.2f * offset);
			break;
		case ZoomIn:
			// The left page grows to 1.5 and fades out, while the right page grows from half size
			// to full.
			left.setScaleX(1 + 0.5f * offset);
			left.setScaleY(1 + 0.5f * offset);
			left.setAlpha(1 - offset);
			right.setScaleX(0.5f + 0.5f * offset);
			right.setScaleY(0.5f + 0.5f * offset);
			break;
		case ZoomOut:
			left.setScaleX(1 - 0.5f * offset);
			left.setScaleY(1 - 0.5f * offset);
			right.setScaleX(1.5f - 0.5f * offset);
			right.setScaleY(1.5f - 0.5f * offset);
			right.setAlpha(offset);
			break;
		case RotateUp:
			// The pivot is on the top edge; RotateDown uses the bottom edge.
			left.setPivotY(0);
			left.setRotation(30 * offset);
			right.setPivotY(0);
			right.setRotation(-30 * (1 - offset));
			break;
		case RotateDown:
			left.setPivotY(height);
			left.setRotation(-30 * offset);
			right.setPivotY(height);
			right.setRotation(30 * (1 - offset));
			break;
		case Accordion:
			// Each page squeezes toward the shared edge, its width scale equal to its visible
			// share.
			left.setPivotX(left.getWidth());
			left.setScaleX(1 - offset);
			right.setPivotX(0);
			right.setScaleX(offset);
			break;
		}
	}

	private void reset(View v) {
		v.setPivotX(v.getWidth() / 2f);
		v.setPivotY(v.getHeight() / 2f);
		v.setRotation(0);
		v.setRotationX(0);
		v.setRotationY(0);
		v.setScaleX(1);
		v.setScaleY(1);
		v.setTranslationX(0);
		v.setAlpha(1);
		v.setVisibility(View.VISIBLE);
	}
}
