/*
 * Shows a screen with a fixed header title and the book name passed in the launching intent under
 * "bookname"; tapping the header icon or title finishes it.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseUi;

public class UiWeiduInfo extends BaseUi {
	  
	private ImageView img_head_ico;  
	private Button  head_button;
	private TextView tv_head_title;
	private TextView tv_book_name;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.book_weidu_info);
		  
		// initHeadView must run first, because it also binds tv_book_name, which is set just
		// below.
		initHeadView();
		setHeadTitle("精华阅读");		
		// Throws if the activity is started without extras; a missing "bookname" alone yields
		// null, which setText shows as empty text.
		String bookName = getIntent().getExtras().getString("bookname");
		tv_book_name.setText(bookName);
	}  
	
	private void initHeadView()
	{
		MyClickListener clickListener = new MyClickListener();  
		
		img_head_ico = (ImageView)findViewById(R.id.img_head_bar_icon);  
		img_head_ico.setOnClickListener(clickListener); 
		
		head_button = (Button)findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener); 
		// Hidden but still wired to the listener, whose default branch ignores it.
		head_button.setVisibility(View.GONE);
		 
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener); 
		
		tv_book_name = (TextView)findViewById(R.id.tv_book_name);
	}
	
	private void setHeadTitle(String title)
	{
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Only the header icon and title ids close the screen; every other view falls to the default
	 * branch.
	 */
	private class MyClickListener implements View.OnClickListener{

		 public void onClick(View v)
		 {
		    switch(v.getId())
		    {  
			    case R.id.img_head_bar_icon:  
			    case R.id.tv_head_bar_title:
			    	
			    	UiWeiduInfo.this.finish(); 
					break;
			    default:  
					break;
			} 
		} 
	}   
}
