/*
 * Detects a vertical drag from finger-down to finger-up and reports it to the listener: a downward
 * pull at the top calls onRefresh, and an upward pull at the end calls onLoadMore when enabled.
 * Normal list scrolling still runs, because every event goes on to ListView.
 */
package com.norvodor.shuyou.push.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 聊天记录列表：在顶部下拉时加载更早的消息(onRefresh)，允许时在底部上拉加载更多(onLoadMore)
 */
public class MsgListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private final static int PULL_DISTANCE = 50; // dp

	private IXListViewListener mListViewListener;
	private boolean mEnablePullLoad;
	/**
	 * -1 means no drag is in progress, since any raw screen Y is zero or more.
	 */
	private float mLastY = -1;

	public MsgListView(Context context) {
		super(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	// 加载完成，等待下一次下拉
	public void stopRefresh() {
		mLastY = -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Threshold in pixels: 50 dp at density 2 is 100 px.
			float pull = PULL_DISTANCE * getResources().getDisplayMetrics().density;
			if (mLastY >= 0 && mListViewListener != null) {
				// The list counts as at the top when the first item is shown and its top is not
				// above the padding.
				if (ev.getRawY() - mLastY > pull && getFirstVisiblePosition() == 0
						&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop())) {
					mListViewListener.onRefresh();
				} else if (mEnablePullLoad && mLastY - ev.getRawY() > pull && getLastVisiblePosition() == getCount() - 1) {
					mListViewListener.onLoadMore();
				}
			}
			mLastY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
