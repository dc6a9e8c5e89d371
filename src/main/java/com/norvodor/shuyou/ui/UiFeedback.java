/*
 * Collects feedback text and an optional contact and sends them as an asynchronous request tagged
 * 1099. The screen closes once the reply reports success. onCreate sets the layout, the header bar
 * and the two input fields. The header listener either closes the screen or builds the parameter
 * map and starts the request. onTaskComplete then matches tag 1099 and checks the reply code.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;

import java.util.HashMap;

public class UiFeedback extends BaseUi {
	private ImageView img_head_ico; // 头部bar区左侧图标。默认为返回
	private Button head_button;	// “发送”按钮
	private TextView tv_head_title;	// 界面名称
	
	private EditText feedback;
	private EditText call;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.feedback);
		initHeadView();
		setHeadTitle("意见反馈");
		feedback = (EditText)findViewById(R.id.feedback);
		call =(EditText)findViewById(R.id.call);
	}

	//----------------头部Bar区域代码----------------
	/**
	 * 头部Bar初始化
	 */
	private void initHeadView() {
		MyClickListener myListener = new MyClickListener();

		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);											
		img_head_ico.setOnClickListener(myListener);
		
		
		
		head_button = (Button)findViewById(R.id.head_button);
		head_button.setOnClickListener(myListener);
		
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(myListener);
		

	}
	
	/**
	 * 设置界面标题
	 */
	private void setHeadTitle(String title){
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	

	
	/**
	 * 任务完成通知
	 */
	@Override
	public void onTaskComplete(int tag, BaseMessage msg) {
		super.onTaskComplete(tag, msg);
		
		// Only tag 1099, the one the send button uses, is handled here; any other tag does nothing
		// beyond the base call.
		switch (tag) {
		case 1099:
			// Success means code "10000" after trimming; any other code leaves the screen open and
			// shows no message here.
			if(msg.getCode().trim().equals("10000")){
				toast("我们已收到您的反馈，感谢您对书友的支持，我们会更加努力！");
				finish();
			}
			break;
		
		
		
		default:
			break;
		}
	}

	/**
	 * 头部按钮事件监听类
	 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 点击“返回”图标和标题都可以点击返回
		     case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				UiFeedback.this.finish();
				break;
				// 点击“发送”按钮
		     case R.id.head_button:
				String feedtext=feedback.getText().toString().trim();
				String phone=call.getText().toString().trim();
				HashMap<String, String> urlParams=new HashMap<String, String>();
		    	 if(feedtext.length()>0){
					 urlParams.put("textContent",feedtext);
					 // Contact is added only when non-empty, so a blank phone field sends just
					 // "textContent".
					 if(phone.length()>0){
						 urlParams.put("contact", phone);			   
					 }
					 // An exception while starting the request is printed and swallowed, so the
					 // user sees no message and stays on this screen.
					 try {

						doTaskAsync(1099, "http://www.booksite.example:6001/reader/feedback", urlParams);

					} catch (Exception e) {
							e.printStackTrace();
					    }
		    	 }
					
				 

				 else {
					// Blank or whitespace-only feedback sends nothing and shows this reminder
					// instead.
					toast("您还没有提出宝贵意见呢~");
			     }
				break;

			default:
				break;
			}

		}
	}

}
