/*
 * A ListView with a pull-down refresh header and a load-more footer, both built in code. Scroll
 * callbacks record the visible range, and coming to rest at the bottom fires onLoad once, guarded
 * by isLoading. Touch events move the header through NONE, PULL, RELESE and REFLASHING by changing
 * its top padding, and a release past the threshold fires onReflash. The owner calls setInterface
 * before any scroll or touch, then ends each cycle with reflashComplete or one of the loading
 * methods.
 */
package com.norvodor.shuyou.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新（位置 0 的头部）、上拉加载更多（底部）的列表
 */
public class ReFlashListView extends ListView implements AbsListView.OnScrollListener {

	private static final int NONE = 0;// 正常状态
	private static final int PULL = 1;// 下拉状态
	private static final int RELESE = 2;// 提示释放状态
	private static final int REFLASHING = 3;// 刷新状态

	private LinearLayout header;
	private TextView headerTip;
	private ProgressBar headerProgress;
	private int headerHeight;
	private LinearLayout footer;
	private LinearLayout footerLayout;
	private TextView footerTip;
	private ProgressBar footerProgress;

	int firstVisibleItem;
	int lastVisibleItem;
	int totalItemCount;
	int scrollState;
	boolean isRemark;// 是否在列表顶部按下
	int startY;
	int state;
	boolean isLoading;
	IReflashListener iReflashListener;

	public ReFlashListView(Context context) {
		super(context);
		initView(context);
	}

	public ReFlashListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ReFlashListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		header.addView(headerProgress);
		headerTip = new TextView(context);
		headerTip.setText("下拉可以刷新");
		headerTip.setPadding(pad, pad, pad, pad);
		header.addView(headerTip);
		// Measuring unconstrained gives the header's natural height before layout, and a top
		// padding of minus that height hides it above the list.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		topPadding(-headerHeight);
		this.addHeaderView(header);

		footer = new LinearLayout(context);
		footerLayout = new LinearLayout(context);
		footerLayout.setGravity(Gravity.CENTER);
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerLayout.addView(footerProgress);
		footerTip = new TextView(context);
		footerTip.setText("正在加载...");
		footerTip.setPadding(pad, pad, pad, pad);
		footerLayout.addView(footerTip);
		// The footer row stays in the list while its content is GONE, so the adapter still counts
		// it.
		footerLayout.setVisibility(View.GONE);
		footer.addView(footerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.addFooterView(footer);
		this.setOnScrollListener(this);
	}

	private void topPadding(int topPadding) {
		header.setPadding(header.getPaddingLeft(), topPadding, header.getPaddingRight(), header.getPaddingBottom());
		header.invalidate();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// lastVisibleItem is one past the last visible position, including the header and footer
		// rows that totalItemCount counts.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Loading starts only when the list stops at the bottom: first 3 with 9 visible in a
		// 12-row total gives 12 == 12 and fires onLoad. isLoading blocks repeats.
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {
				isLoading = true;
				footerTip.setText("正在加载...");
				footerProgress.setVisibility(View.VISIBLE);
				footerLayout.setVisibility(View.VISIBLE);
				iReflashListener.onLoad();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only if the press lands while the header is the first visible
			// item, and startY anchors the drag distance.
			if (firstVisibleItem == 0) {
				isRemark = true;
				startY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			onMove(ev);
			break;
		case MotionEvent.ACTION_UP:
			// A release past the threshold refreshes and keeps the header shown until
			// reflashComplete. A release short of it snaps the header back out of view.
			if (state == RELESE) {
				state = REFLASHING;
				reflashViewByState();
				iReflashListener.onReflash();
			} else if (state == PULL) {
				state = NONE;
				isRemark = false;
				reflashViewByState();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	// 下拉过程中改变头部状态
	private void onMove(MotionEvent ev) {
		if (!isRemark) {
			return;
		}
		// space is the drag distance, and the header's padding follows the finger. With a 50 px
		// header and a 120 px drag, the padding is 70 and the state becomes RELESE, since 120 >
		// 80.
		int space = (int) ev.getY() - startY;
		int topPadding = space - headerHeight;
		switch (state) {
		case NONE:
			if (space > 0) {
				state = PULL;
				reflashViewByState();
				iReflashListener.onPull();
			}
			break;
		case PULL:
			topPadding(topPadding);
			if (space > headerHeight + 30) {
				state = RELESE;
				reflashViewByState();
			}
			break;
		case RELESE:
			topPadding(topPadding);
			// Dragging back above the start cancels the pull, and dropping under the threshold
			// returns to PULL.
			if (space <= 0) {
				state = NONE;
				isRemark = false;
				reflashViewByState();
			} else if (space < headerHeight + 30) {
				state = PULL;
				reflashViewByState();
			}
			break;
		}
	}

	/**
	 * Applies the view side of state: NONE hides the header and REFLASHING pins it at padding 0.
	 * PULL and RELESE only change the tip, since onMove sets the padding.
	 */
	private void reflashViewByState() {
		switch (state) {
		case NONE:
			topPadding(-headerHeight);
			headerTip.setText("下拉可以刷新");
			headerProgress.setVisibility(View.GONE);
			break;
		case PULL:
			headerTip.setText("下拉可以刷新");
			headerProgress.setVisibility(View.GONE);
			break;
		case RELESE:
			headerTip.setText("松开可以刷新");
			headerProgress.setVisibility(View.GONE);
			break;
		case REFLASHING:
			topPadding(0);
			headerTip.setText("正在刷新...");
			headerProgress.setVisibility(View.VISIBLE);
			break;
		}
	}

	// 下拉刷新结束
	public void reflashComplete() {
		state = NONE;
		isRemark = false;
		reflashViewByState();
	}

	// 一页加载结束
	public void loadingComplete() {
		isLoading = false;
		footerLayout.setVisibility(View.GONE);
	}

	// 已无更多数据：不再加载
	public void allDataLoadingComplete() {
		// isLoading stays set here, so onLoad is not called again until loadingComplete clears it.
		isLoading = true;
		footerLayout.setVisibility(View.GONE);
	}

	// 没有任何数据
	public void noDataLoaded() {
		isLoading = true;
		footerTip.setText("暂无数据");
		footerProgress.setVisibility(View.GONE);
		footerLayout.setVisibility(View.VISIBLE);
	}

	public void setInterface(IReflashListener iReflashListener) {
		this.iReflashListener = iReflashListener;
	}

	public interface IReflashListener {
		public void onReflash();

		public void onLoad();

		public void onPull();
	}
}
