/*
 * Shows either the own reader's profile or the login entry, and opens the related screens on
 * click. onResume calls showReaderInfo, which switches the two panels on BaseAuth.isLogin. When
 * logged in, it fills the names and counts from BaseAuth.getReader and asks the host activity to
 * load the face. onLoadImageComplete takes the loaded-picture message and matches it to the face
 * by URL tag. Clicks read the reader afresh from BaseAuth and open screens through the host's
 * overlay, except the three shelves, which start UiBookList directly.
 */
package com.norvodor.shuyou.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.widget.CircleImageView;

/**
 * "My" tab. Logged out it offers the login; logged in it shows the own profile from BaseAuth, with
 * the shelves, follows, fans, track, groups, favourites, topics, profile editing and settings.
 * It is refreshed from BaseAuth on every resume.
 */
public class MainTabMyFragment extends Fragment {
	private View mainView;
	/**
	 * Host activity, set in onActivityCreated; the click handlers and the face loading go through
	 * it.
	 */
	private BaseFragmentUi mainActivity = null;

	private LinearLayout line_lay_my_login;
	private LinearLayout line_lay_my_info;
	private CircleImageView img_my_face;
	private TextView tv_my_nickname;
	private TextView tv_my_read_num;
	private TextView tv_my_reading_num;
	private TextView tv_my_toread_num;
	private TextView tv_my_focus_num;
	private TextView tv_my_fans_num;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.main_tab_my, null);

		line_lay_my_login = (LinearLayout) mainView.findViewById(R.id.line_lay_my_login);
		line_lay_my_info = (LinearLayout) mainView.findViewById(R.id.line_lay_my_info);
		img_my_face = (CircleImageView) mainView.findViewById(R.id.img_my_face);
		tv_my_nickname = (TextView) mainView.findViewById(R.id.tv_my_nickname);
		tv_my_read_num = (TextView) mainView.findViewById(R.id.tv_my_read_num);
		tv_my_reading_num = (TextView) mainView.findViewById(R.id.tv_my_reading_num);
		tv_my_toread_num = (TextView) mainView.findViewById(R.id.tv_my_toread_num);
		tv_my_focus_num = (TextView) mainView.findViewById(R.id.tv_my_focus_num);
		tv_my_fans_num = (TextView) mainView.findViewById(R.id.tv_my_fans_num);

		MyClickListener clickListener = new MyClickListener();
		mainView.findViewById(R.id.btn_my_login).setOnClickListener(clickListener);
		mainView.findViewById(R.id.line_lay_my_profile).setOnClickListener(clickListener);
		mainView.findViewById(R.id.line_lay_my_read).setOnClickListener(clickListener);
		mainView.findViewById(R.id.line_lay_my_reading).setOnClickListener(clickListener);
		mainView.findViewById(R.id.line_lay_my_toread).setOnClickListener(clickListener);
		mainView.findViewById(R.id.line_lay_my_focus).setOnClickListener(clickListener);
		mainView.findViewById(R.id.line_lay_my_fans).setOnClickListener(clickListener);
		mainView.findViewById(R.id.tv_my_track).setOnClickListener(clickListener);
		mainView.findViewById(R.id.tv_my_group).setOnClickListener(clickListener);
		mainView.findViewById(R.id.tv_my_favourite).setOnClickListener(clickListener);
		mainView.findViewById(R.id.tv_my_topic).setOnClickListener(clickListener);
		mainView.findViewById(R.id.tv_my_edit).setOnClickListener(clickListener);
		mainView.findViewById(R.id.tv_my_setting).setOnClickListener(clickListener);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host must be a BaseFragmentUi, or the cast throws.
		mainActivity = (BaseFragmentUi) getActivity();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from login or profile editing shows fresh data.
		showReaderInfo();
	}

	/**
	 * Shows the login entry while logged out, else the reader kept in BaseAuth.
	 */
	public void showReaderInfo() {
		if (!BaseAuth.isLogin()) {
			line_lay_my_login.setVisibility(View.VISIBLE);
			line_lay_my_info.setVisibility(View.GONE);
			return;
		}
		line_lay_my_login.setVisibility(View.GONE);
		line_lay_my_info.setVisibility(View.VISIBLE);

		ReaderInfo reader = BaseAuth.getReader();
		// The literal text "null" marks a missing nickname, and the username is shown instead.
		if (reader.getNickname().equals("null")) {
			tv_my_nickname.setText(reader.getUsername());
		} else {
			tv_my_nickname.setText(reader.getNickname());
		}
		tv_my_read_num.setText(reader.getRead_count());
		tv_my_reading_num.setText(reader.getReading_count());
		tv_my_toread_num.setText(reader.getToread_count());
		tv_my_focus_num.setText(reader.getFriend_count());
		tv_my_fans_num.setText(reader.getFans_count());

		// The URL is the view tag, so onLoadImageComplete finds the face with findViewWithTag; a
		// face already shown for the same URL is not loaded again.
		if (!reader.getFace_image().equals("null")) {
			String faceUrl = "http://www.bookhost.example:6002/images/small/reader_face/" + reader.getFace_image();
			// A matching tag means this face was already requested, so the load is skipped.
			if (!faceUrl.equals(img_my_face.getTag())) {
				img_my_face.setTag(faceUrl);
				mainActivity.loadImage(faceUrl, 0, "myFace");
			}
		} else {
			// Clearing the tag keeps a late result for an old URL from landing on the placeholder.
			img_my_face.setTag(null);
			img_my_face.setImageResource(R.drawable.photo_detail);
		}
	}

	public void onLoadImageComplete(Message msg) {
		// The URL is read from "data", the same value that tags the ImageView.
		String imgUrl = msg.getData().getString("data");
		ImageView img = (ImageView) mainView.findViewWithTag(imgUrl);
		// If no view has that tag, or there is no bitmap, the current picture stays.
		if (img != null && msg.obj != null) {
			img.setImageBitmap((Bitmap) msg.obj);
		}
	}

	private class MyClickListener implements View.OnClickListener {
		/**
		 * These fields outlive one click; the shelf cases set them for the block after the switch.
		 */
		int defaultItem;
		String readStatus;
		boolean isBookShelfCommand = false;

		@Override
		public void onClick(View v) {
			// Handled first because only this button works while logged out; every other case
			// reads the reader.
			if (v.getId() == R.id.btn_my_login) {
				mainActivity.overlay(UiLogin.class);
				return;
			}
			String reader_id = BaseAuth.getReader().getReader_id();
			String nick_name = BaseAuth.getReader().getNickname();
			Bundle bundle;
			switch (v.getId()) {
			case R.id.line_lay_my_profile:
				bundle = new Bundle();
				bundle.putString("readerid", reader_id);
				bundle.putString("type", "localData");
				bundle.putString("nick", nick_name);
				mainActivity.overlay(UiReaderInfo.class, bundle);
				break;
			// The shelf cases only record the tab index and the label here; the list is opened
			// after the switch.
			case R.id.line_lay_my_read:
				defaultItem = 0;
				isBookShelfCommand = true;
				readStatus = "读过";
				break;
			case R.id.line_lay_my_reading:
				defaultItem = 1;
				isBookShelfCommand = true;
				readStatus = "在读";
				break;
			case R.id.line_lay_my_toread:
				defaultItem = 2;
				isBookShelfCommand = true;
				readStatus = "想读";
				break;
			case R.id.line_lay_my_focus:
				/**
				 * 关注
				 */
				bundle = new Bundle();
				bundle.putString("readerid", reader_id);
				// type 0 goes with the follow case and 1 with the fans case, on the same list
				// screen.
				bundle.putInt("type", 0);
				bundle.putString("nick", nick_name);
				mainActivity.overlay(UiReaderList.class, bundle, "reader list by reader");
				break;
			case R.id.line_lay_my_fans:
				/**
				 * 粉丝
				 */
				bundle = new Bundle();
				bundle.putString("readerid", reader_id);
				bundle.putInt("type", 1);
				bundle.putString("nick", nick_name);
				mainActivity.overlay(UiReaderList.class, bundle, "reader list by reader");
				break;
			case R.id.tv_my_track:
				bundle = new Bundle();
				bundle.putString("readerId", reader_id);
				bundle.putString("title", nick_name + "轨迹");
				mainActivity.overlay(UiReaderTimelist.class, bundle);
				break;
			case R.id.tv_my_group:
				bundle = new Bundle();
				bundle.putString("readerId", reader_id);
				mainActivity.overlay(UiMyGroup.class, bundle);
				break;
			case R.id.tv_my_favourite:
				mainActivity.overlay(UiMyFavourite.class);
				break;
			case R.id.tv_my_topic:
				mainActivity.overlay(UiMyTopic.class);
				break;
			case R.id.tv_my_edit:
				bundle = new Bundle();
				bundle.putString("readerid", reader_id);
				mainActivity.overlay(UiEditReaderInfo.class, bundle);
				break;
			case R.id.tv_my_setting:
				mainActivity.overlay(UiMySetting.class);
				break;
			default:
				break;
			}
			if (isBookShelfCommand) {
				// Started directly with startActivity instead of through the host's overlay.
				Intent intent = new Intent(getActivity(), UiBookList.class);
				bundle = new Bundle();
				bundle.putString("actionTitle", nick_name + readStatus);
				bundle.putString("query code", reader_id);
				// 3003 is passed through as the list's search mode, with the reader id as the
				// query code.
				bundle.putInt("search mode", 3003);
				bundle.putInt("default selected item", defaultItem);
				intent.putExtras(bundle);
				startActivity(intent);
				// Reset so that a later click on another item does not reopen the shelf list.
				isBookShelfCommand = false;
			}
		}
	}
}
