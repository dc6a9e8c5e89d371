/*
 * Adds a book to the read shelf, with a yes or no on recommending it, through one server request.
 * onCreate reads the book from the intent and labels the header. Either button sends task 1120
 * with the choice, and onTaskComplete finishes with RESULT_OK on success or shows the server
 * message and stays open.
 */
package com.norvodor.shuyou.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;

import java.util.HashMap;

/**
 * 把书加入“读过”书架，并选择是否推荐给书友
 */
public class UiBookRecommend extends BaseUi {

	private ImageView img_head_ico;
	private TextView tv_head_title;
	private Button recommend_yes;
	private Button recommend_no;

	private String bookId;
	private String bookType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_recommend);

		// The extras must hold "bookID" and "bookType".
		Bundle param = getIntent().getExtras();
		bookId = param.getString("bookID");
		bookType = param.getString("bookType");

		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
		// 少儿书籍此操作即“推荐”
		if (bookType.startsWith("A0")) {
			tv_head_title.setText("推荐");
		} else {
			tv_head_title.setText("读过");
		}
		recommend_yes = (Button) findViewById(R.id.recommend_yes);
		recommend_yes.setOnClickListener(clickListener);
		recommend_no = (Button) findViewById(R.id.recommend_no);
		recommend_no.setOnClickListener(clickListener);
	}

	private void doReadBookRecommendTask(String isRecommend) {
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("bookId", bookId);
		urlParams.put("isRecommend", isRecommend);
		showLoadBar("正在提交");
		// 1120 ties this request to its case in onTaskComplete.
		doTaskAsync(1120, "http://api.bookshelf.example:6001/book/readBookRecommend", urlParams);
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1120:
			hideLoadBar(null);
			// "10000" is the success code; any other code leaves the screen open, so the choice
			// can be sent again.
			if (message.getCode().equals("10000")) {
				toast("已加入读过书架！");
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				toast(message.getMessage());
			}
			break;
		default:
			break;
		}
	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				// Finishes without setResult, so the caller gets RESULT_CANCELED.
				finish();
				break;
			case R.id.recommend_yes:
				doReadBookRecommendTask("1");
				break;
			case R.id.recommend_no:
				doReadBookRecommendTask("0");
				break;
			default:
				break;
			}
		}
	}
}
