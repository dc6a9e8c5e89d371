/*
 * Classification tab: it inflates its layout and sends the search and scan icons to one listener,
 * which opens the matching activity through the host's overlay method. The host activity must be a
 * BaseFragmentUi, because the listener casts it without checking. onTextViewClick opens the book
 * list in category mode, using the clicked view's tag as the query.
 */
package com.norvodor.shuyou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.zxing.CaptureActivity;

public class MainTabClassfy extends Fragment{
	
	private ImageView search = null;
	private ImageView sao = null;
	
	private MyClickListener myClick = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent, so its root layout parameters come from the
		// container it is later added to.
		View v = inflater.inflate(R.layout.classify, null);
		initView(v);
		return v;
	}

	public void onTextViewClick(View v) {
		// The tapped view's tag must be a String holding the category label; any other tag type
		// throws ClassCastException.
		String tagName = (String) v.getTag();
		// 点击分类图标后采取标签搜索方式进入搜索书籍列表
		Intent intent = new Intent(getActivity(), UiBookList.class);
		Bundle bundle = new Bundle();
		// 将标签传递给书籍列表页面
        bundle.putString("query code", tagName);
        bundle.putInt("search mode", UiBookList.LAUNCH_MODE_BOOK_CLASSFY);
        intent.putExtras(bundle);
        startActivity(intent);
	}

	
	private void initView(View view) {
		myClick = new MyClickListener();
		
		search = (ImageView)view.findViewById(R.id.search);
		search.setOnClickListener(myClick);
		
		sao = (ImageView)view.findViewById(R.id.sao);
		sao.setOnClickListener(myClick);
		
	}

	
	private class MyClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Both icons share one listener instance, so the view ID decides which activity to
			// overlay.
			switch (v.getId()) {
			case R.id.search:
				((BaseFragmentUi)getActivity()).overlay(UiBookSearchList.class);
				break;
				
			case R.id.sao:
				((BaseFragmentUi)getActivity()).overlay(CaptureActivity.class);
				break;
				
			default:
				break;
			}
		}
		
	}
	
}
