/*
 * ListView that loads more items when the user reaches the bottom. It is its own scroll listener:
 * onScroll records positions, and onScrollStateChanged starts a load once scrolling stops with the
 * last row on screen. isLoading guards against repeat loads. loadingComplete clears it and hides
 * the footer, allDataLoadingComplete sets it and leaves it set, and showNoDataFind clears it and
 * shows a message with no spinner. setInterface must be called before the bottom is first reached,
 * because the listener is called directly.
 */
package com.norvodor.shuyou.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvodor.shuyou.R;

public class UpPullReFlashListView extends ListView implements AbsListView.OnScrollListener{
	
	int totalItemCount;
	int firstVisibleItem;
	int scrollState;
	boolean isLoading;
	int lastVisibleItem;
	private View footer;
	IReflashListener iReflashListener;
	private TextView txtViewLoading=null;
	private ProgressBar prgBarLoading=null;
	
	public UpPullReFlashListView(Context context) {
		super(context);
		initView(context);
	}
	
	public UpPullReFlashListView(Context context,AttributeSet attrs){
		super(context,attrs);
		initView(context);
	}

	public UpPullReFlashListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem=firstVisibleItem;
		this.totalItemCount=totalItemCount;
		// One past the last visible index. With first 10, visible 5 and total 15, it becomes 15
		// and matches totalItemCount; the footer counts in that total.
		this.lastVisibleItem=firstVisibleItem+visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Uses positions from the last onScroll and fires only when the state changes to idle.
		if(totalItemCount==lastVisibleItem && scrollState==SCROLL_STATE_IDLE){
			if(!isLoading){
				isLoading = true;
				footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
				txtViewLoading.setText("正在加载...");
				prgBarLoading.setVisibility(View.VISIBLE);
				iReflashListener.onLoad();
			}
		}
	}
	
	public void initView(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		footer = inflater.inflate(R.layout.footer_layout,null);
		footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
		// Added in the constructor, so the footer is in place before any adapter is set. The
		// hidden load_layout is shown only during loads and messages.
		this.addFooterView(footer);
		// Another setOnScrollListener call would replace this one and stop loading.
		this.setOnScrollListener(this);
		txtViewLoading=(TextView)footer.findViewById(R.id.text_loading);
		prgBarLoading=(ProgressBar)footer.findViewById(R.id.loading_progress);
	}
	public void loadingComplete(){
		isLoading = false;
		footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
	}
	public void allDataLoadingComplete(){
		// Sets the guard without showing the footer, so reaching the bottom no longer calls onLoad
		// until loadingComplete or showNoDataFind clears it.
		isLoading = true;
	}
	public void showNoDataFind(String msgVal){
		// Clears the guard, so reaching the bottom again starts a new load.
		isLoading = false;
		footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
		txtViewLoading.setText(msgVal);
		prgBarLoading.setVisibility(View.GONE);
	}

	public void setInterface(IReflashListener iReflashListener){
		this.iReflashListener = iReflashListener;
	}
	
	public interface IReflashListener{
		public void onLoad();
	}
}
