/*
 * Lets the reader enter a new nickname and returns it to the screen that started this one for a
 * result. The header button trims the input and, when it is not empty, finishes with RESULT_OK and
 * the text under "nickname"; the back icon and the title finish without a result.
 */
package com.norvodor.shuyou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseUi;

public class UiEditnickname extends BaseUi {

	private ImageView img_head_ico; // 头部布局
	private TextView tv_head_title;
	private EditText newnickname;
	private Button head_button;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editnickname);
		initHeadView();
		setHeadTitle("设置昵称");
		newnickname = (EditText) findViewById(R.id.new_nickname);
	}    
	
	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		head_button = (Button) findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	/* 设置头部信息 */
	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	/* 头部事件响应 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			case R.id.head_button:
				String name=newnickname.getText().toString().trim();
				// A blank name keeps the screen open with a hint, so this button never returns an
				// empty nickname.
				if(name.length()>0){
					Bundle param=new Bundle();
					param.putString("nickname", name);
					// The launching intent is reused as the result; UiEditReaderInfo reads the
					// "nickname" extra in its request-1 branch.
					Intent intent=getIntent();
					UiEditnickname.this.setResult(RESULT_OK, intent.putExtras(param));
					finish();
				}else{
					UiEditnickname.this.toast("您还没有起个名字呢~");
				}
				break;
			}
		}
	}
}
