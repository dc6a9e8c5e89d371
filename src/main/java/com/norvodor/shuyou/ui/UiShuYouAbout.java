/*
 * Shows a static about screen. onCreate loads the layout, sets up the header with its extra button
 * hidden, and sets the title; tapping the header icon or title finishes the activity.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseUi;

public class UiShuYouAbout extends BaseUi {
	  
	private ImageView img_head_ico;  
	private Button  head_button;
	private TextView tv_head_title;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shuyou_about);
		
		initHeadView();
		
		setHeadTitle("关于");
		
	}  
	
	private void initHeadView()
	{
		MyClickListener clickListener = new MyClickListener();  
		
		img_head_ico = (ImageView)findViewById(R.id.img_head_bar_icon); 
		img_head_ico.setOnClickListener(clickListener); 
		
		head_button = (Button)findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener); 
		// The button still gets the listener but stays hidden, and its id falls to the default
		// branch, so a click would do nothing anyway.
		head_button.setVisibility(View.GONE);
		 
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener); 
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
	 * Shared by the icon, the button and the title; only the icon and title ids close the screen.
	 */
	private class MyClickListener implements View.OnClickListener{

		 public void onClick(View v)
		 {
		    switch(v.getId())
		    {  
			    case R.id.img_head_bar_icon:  
			    case R.id.tv_head_bar_title:
			    	
			    	UiShuYouAbout.this.finish(); 
					break;
			    default:  
					break;
			} 
		} 
	}   
}
