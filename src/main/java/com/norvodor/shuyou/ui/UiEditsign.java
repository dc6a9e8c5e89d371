/*
 * Lets the user type a personal signature and hands it back to the screen that opened this one.
 * onCreate sets the layout, wires the header bar to one shared click listener, then finds the
 * input field. The listener either closes the screen or, on save, returns the trimmed text as the
 * "sign" extra with RESULT_OK.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseUi;

public class UiEditsign extends BaseUi {

	private ImageView img_head_ico; // 头部bar区左侧图标。默认为返回
	private Button head_button;	// “保存”按钮
	
	private EditText newsign;
	private TextView tv_head_title;	// 界面名称

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editsign);
		
		initHeadView();
		setHeadTitle("设置个性签名");
		
		// newsign must be set here before any save click, because the listener reads it directly.
		newsign = (EditText)findViewById(R.id.new_sign);
	
	}

	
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
		// Looks the title view up again, so this works even if called before initHeadView.
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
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
				UiEditsign.this.finish();
				break;
				// 点击“保存”按钮，将新签名返回给上一界面
		     case R.id.head_button:
				// Trimming makes whitespace-only input count as empty, e.g. "  " gives length 0
				// and shows the reminder toast instead of returning.
				String sign=newsign.getText().toString().trim();
				if (sign.length()>0) {
					Bundle bundle = new Bundle();
					bundle.putString("sign", sign);

					// The result reuses the launching intent with "sign" added, so the caller gets
					// its original extras back along with the new signature.
					UiEditsign.this
							.setResult(RESULT_OK, getIntent().putExtras(bundle));
					UiEditsign.this.finish();
				}else {
					toast("您还没有写签名呢~");
			     }
				 break;

			default:
				break;
			}

		}
	}
}
