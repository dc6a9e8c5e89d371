/*
 * Shows one reader's profile and lets the viewer follow, unfollow, message or browse that reader's
 * shelves, lists and groups. onCreate takes the reader id and nick from the intent extras, wires
 * every view to one shared ReaderClickListener and starts task 1017 (profile) and sometimes 1041
 * (fan check). onTaskComplete dispatches on the task id: it fills the views from the profile, and
 * it updates the follow button and mFansCount after follow (1038) or unfollow (1042) replies. The
 * label texts of tvAddfocus and tvSendmsg act as state, because the click listener picks its
 * action by comparing them. Any label set in onCreate, onResume or onTaskComplete must therefore
 * match those comparisons exactly.
 */
package com.norvodor.shuyou.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.push.activity.ChatActivity;
import com.norvodor.shuyou.push.bean.ChatMessage;
import com.norvodor.shuyou.push.db.MessageDB;
import com.norvodor.shuyou.push.util.SendMsgAsyncTask;
import com.norvodor.shuyou.util.ViewUtil;
import com.norvodor.shuyou.widget.CircleImageView;

import java.util.HashMap;

public class UiReaderInfo extends BaseUi {
	/**
	 * Colour pair passed to ViewUtil.buildHtmlString: the first is for the label, the second for
	 * the count.
	 */
	private static String MAIN_TITLE_COLOR = "#000000";// 主要标题颜色
	private static String SUB_TITLE_COLOR = "#33b5e5";// 次要标题颜色

	private CircleImageView imgReader = null;// 图标
	private TextView textback = null;
	private TextView tvUserName = null;// 昵称
	private TextView tvReaderSign = null;// 签名
	private TextView tvReaderLevel = null;
	private TextView tvReaderFriendNum = null;// 关注数量
	private TextView tvReaderFansNum = null;// 粉丝数量
	private TextView tvAddress = null;// 地址
	private TextView tvReadBook = null;// 读过
	private TextView tvReadingBook = null;// 在读
	private TextView tvToReadBook = null;// 想读
	private TextView tvChildBook = null;// 童书
	private ImageView guanzhu = null;// 关注或编辑资料图标
	private TextView tvAddfocus = null;// 关注或编辑资料
	private ImageView sendmsg = null;// 消息或设置图标
	private TextView tvSendmsg = null;// 发送消息或设置

	private ReaderInfo reader = null;
	private BaseHandler mHandler = null;
	private ImageView imgSex = null;// 男或女
	private ImageView back = null;
	private String reader_id=null;
	private String nick_name=null;
	private String locationAddress = null;
	private LinearLayout line_lay_read_book = null;
	private LinearLayout line_lay_reading_book = null;
	private LinearLayout line_lay_toread_book = null;
	private LinearLayout line_lay_child_book = null;
	private LinearLayout line_lay_sendMsg = null;
	private LinearLayout line_lay_focus = null;
	private LinearLayout line_lay_focus_and_sendmsg = null;
	private LinearLayout line_lay_reader_group = null;
	private LinearLayout line_lay_focus_status = null;
	private LinearLayout line_lay_fensi_status = null;
	private LinearLayout line_lay_track = null;
	private LinearLayout line_lay_group=null;
	/**
	 * Local fan count. Each 1017 reply reseeds it from the profile, and follow or unfollow replies
	 * step it by one, so the fans label can change without a reload.
	 */
	private int mFansCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.reader_detail_info);

		// The handler is created and registered with setHandler before any task starts.
		mHandler = new ReaderInfoHandler(this);
		showLoadBar("努力加载");
		setHandler(mHandler);
		Bundle param = this.getIntent().getExtras();
		// The extras must hold "readerid", and also "type", because the code below calls equals on
		// both.
		reader_id = param.getString("readerid");
		nick_name = param.getString("nick");
		ReaderClickListener clickListener = new ReaderClickListener();

		back = (ImageView) super.findViewById(R.id.back);
		textback = (TextView) super.findViewById(R.id.textback);
		back.setOnClickListener(clickListener);
		textback.setOnClickListener(clickListener);
		
		imgReader = (CircleImageView) super.findViewById(R.id.img_person_pic);
		imgSex = (ImageView) super.findViewById(R.id.img_sex);
		tvUserName = (TextView) super.findViewById(R.id.text_title_nichen);
		tvReaderSign = (TextView) super.findViewById(R.id.text_title_qianming);
		tvReaderFriendNum = (TextView) super.findViewById(R.id.text_focus_num);
		tvReaderFansNum = (TextView) super.findViewById(R.id.text_fensi_num);
		guanzhu = (ImageView) findViewById(R.id.guanzhu);
		tvAddfocus = (TextView) super.findViewById(R.id.tv_add_focus);
		sendmsg = (ImageView) findViewById(R.id.send_msg);
		tvSendmsg = (TextView) super.findViewById(R.id.tv_send_msg);
		tvAddress = (TextView) super.findViewById(R.id.text_address);
		tvReadBook = (TextView) super.findViewById(R.id.bookshelf_read_num);
		tvReadingBook = (TextView) super.findViewById(R.id.bookshelf_reading_num);
		tvToReadBook = (TextView) super.findViewById(R.id.bookshelf_wantread_num);
		tvChildBook = (TextView) super.findViewById(R.id.bookshelf_child_num);
		line_lay_focus =  (LinearLayout) super.findViewById(R.id.line_lay_focus);
		line_lay_focus.setOnClickListener(clickListener);
		line_lay_sendMsg = (LinearLayout) super.findViewById(R.id.line_lay_send_msg);
		line_lay_sendMsg.setOnClickListener(clickListener);
		
		// On the viewer's own profile, the two buttons are relabelled "编辑资料" and "设置". The click
		// listener recognises these labels and opens editing or settings instead of follow or
		// message.
		if(BaseAuth.isLogin()&&reader_id.equals(ReaderInfo.getInstance().getReader_id())){
			guanzhu.setImageDrawable(getResources().getDrawable(R.drawable.ico_pl_press));
			tvAddfocus.setText("编辑资料");
			sendmsg.setImageDrawable(getResources().getDrawable(R.drawable.btn_setting_press));
			tvSendmsg.setText("设置");
		}
		line_lay_child_book = (LinearLayout) super.findViewById(R.id.line_lay_bookshelf_child);
		line_lay_child_book.setOnClickListener(clickListener);
		line_lay_read_book = (LinearLayout) super.findViewById(R.id.line_lay_bookshelf_read);
		line_lay_read_book.setOnClickListener(clickListener);
		line_lay_toread_book = (LinearLayout) super.findViewById(R.id.line_lay_bookshelf_wantread);
		line_lay_toread_book.setOnClickListener(clickListener);
		line_lay_reading_book = (LinearLayout) super.findViewById(R.id.line_lay_bookshelf_reading);
		line_lay_reading_book.setOnClickListener(clickListener);
		line_lay_focus_status = (LinearLayout) super.findViewById(R.id.line_lay_focus_status);
		line_lay_focus_status.setOnClickListener(clickListener);
		line_lay_fensi_status = (LinearLayout) super.findViewById(R.id.line_lay_fensi_status);
		line_lay_fensi_status.setOnClickListener(clickListener);
		line_lay_track = (LinearLayout) super.findViewById(R.id.line_lay_action_track);
		line_lay_track.setOnClickListener(clickListener);
		line_lay_reader_group = (LinearLayout) super.findViewById(R.id.line_lay_reder_group);
		line_lay_reader_group.setOnClickListener(clickListener);
		

		// 启动加载用户信息
		HashMap<String, String> urlParams = new HashMap<String, String>();
		// Only the "lbsData" type supplies a location. Otherwise locationAddress stays null and
		// the profile's city is shown.
		if(param.getString("type").equals("lbsData")){
			locationAddress = param.getString("location");
		}
		urlParams.put("readerId", reader_id);
		try {
			doTaskAsync(1017, "http://www.bookhost.example:6001/reader/readerView", urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HashMap<String, String> urlParamsCheck = new HashMap<String, String>();
		// The fan check is sent only when the target is not the viewer's own profile, or no one is
		// logged in per BaseAuth.isLogin, and BaseAuth.getReader().getLogin() is true. Its reply
		// (1041) sets the follow button's state.
		if((!BaseAuth.isLogin()||!reader_id.equals(ReaderInfo.getInstance().getReader_id()))&&BaseAuth.getReader().getLogin()){
			urlParamsCheck.put("readerId", reader_id);
			try {
				doTaskAsync(1041, "http://www.bookhost.example:6001/reader/isFans", urlParamsCheck);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The profile is fetched again every time the screen returns to the foreground, so changes
	 * made in UiEditReaderInfo show up. On first display, onCreate and onResume each send a 1017
	 * request.
	 */
	protected void onResume(){
		super.onResume();
		
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("readerId", reader_id);
		try {
			doTaskAsync(1017, "http://www.bookhost.example:6001/reader/readerView", urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// When logged out, the follow and message labels are restored, so the listener takes its
		// follow and message branches; both of those ask the user to log in.
		if(!BaseAuth.isLogin()){
			guanzhu.setImageDrawable(getResources().getDrawable(R.drawable.ico_contaction));
			tvAddfocus.setText("关注");
			sendmsg.setImageDrawable(getResources().getDrawable(R.drawable.ico_message));
			tvSendmsg.setText("发送消息");
		}

	}
	
	
	/**
	 * The home/up action closes the screen; any other item is left to BaseUi.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = false;
		switch(item.getItemId()){
		case android.R.id.home:
			this.finish();
			result=true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1017:
			try {
				// If getResult throws, the reader field keeps whatever the previous 1017 reply
				// stored.
				reader = (ReaderInfo) message.getResult("ReaderInfo");
			} catch (Exception e) {
				e.printStackTrace();
				toast(e.getMessage());
			}
			hideLoadBar(null);
			// If no profile has ever loaded, the server's message is shown and the views are left
			// untouched.
			if (reader == null) {
				toast(message.getMessage());
				break;
			}
			nick_name=reader.getNickname();

			// The literal string "null" marks an absent value in profile fields; this check is
			// repeated for nickname, sign and city below.
			if (!reader.getFace_image().equals("null")) {
				loadImage("http://www.bookhost.example:6002/images/small/reader_face/" + reader.getFace_image());

				// The face field is split on ";" and the array goes to UiImage opened at index 0.
				// For example, "a.jpg;b.jpg" becomes ["a.jpg","b.jpg"], and the viewer starts on
				// "a.jpg".
				final String imgUrl[] = TextUtils.split(reader.getFace_image(), ";");
				imgReader.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Bundle param = new Bundle();
						param.putStringArray("images", imgUrl);
						param.putInt("image_position", 0);
						param.putString("url", "http://www.bookhost.example:6002/images/big/reader_face/");
						setNeedRefresh(false);
						overlay(UiImage.class, param);
					}
				});
			}
			if (reader.getSex().equals("男")) {
				imgSex.setImageDrawable(getResources().getDrawable(R.drawable.ico_boy));
			} else if (reader.getSex().equals("女")) {
				imgSex.setImageDrawable(getResources().getDrawable(R.drawable.ico_woman));
			}
			// If there is no nickname, the username is shown instead.
			if (reader.getNickname().equals("null")) {
				tvUserName.setText(reader.getUsername());
			} else {
				tvUserName.setText(reader.getNickname());
			}
			/**
			 * 签名
			 */
			if (reader.getPersonality_sign().equals("null")) {
				tvReaderSign.setText("签名：暂无");
			} else {
				tvReaderSign.setText("签名：" + reader.getPersonality_sign());
			}
			/**
			 * 关注
			 */
			Spanned sp = ViewUtil.buildHtmlString("关注  ", 
					MAIN_TITLE_COLOR, 
					reader.getFriend_count(),
					SUB_TITLE_COLOR,
					"()", 
					false);
			// The follow count arrives as a string and is shown unparsed.
			tvReaderFriendNum.setText(sp);
			// The fan count must be a decimal string. It seeds mFansCount, which the follow and
			// unfollow replies later adjust.
			mFansCount = Integer.parseInt(reader.getFans_count());
			/**
			 * 粉丝;
			 */
			sp = ViewUtil.buildHtmlString("粉丝  ", 
					MAIN_TITLE_COLOR,
					reader.getFans_count(),
					SUB_TITLE_COLOR,
					"()",
					false);
			tvReaderFansNum.setText(sp);
			/**
			 * 地址位置信息;
			 */
			if (locationAddress == null) {			
				if (!reader.getCity().equals("null")) {
					tvAddress.setText(reader.getCity());			
				} else {
					tvAddress.setText("无法获取位置信息");
				}
			}else{
				tvAddress.setText(locationAddress);
			}
			tvReadBook.setText(reader.getRead_count());
			tvReadingBook.setText(reader.getReading_count());
			tvToReadBook.setText(reader.getToread_count());
			// The children's-book row is hidden only when the count is exactly "0"; otherwise it
			// is shown with the count.
			if(reader.getChild_count().equals("0")){
				line_lay_child_book.setVisibility(View.GONE);
			}else{
				line_lay_child_book.setVisibility(View.VISIBLE);
				tvChildBook.setText(reader.getChild_count());
			}
			
			break;
		// Follow reply. Code "10000" means success: the button flips to "取消关注" so the next tap
		// unfollows, a push notice is sent, the count rises (12 becomes 13) and the main activity
		// is flagged to refresh.
		case 1038:
			try {
				if(message.getCode().equals("10000")){
					toast("关注成功！");
					guanzhu.setImageDrawable(getResources().getDrawable(R.drawable.ico_cancel));
					tvAddfocus.setText("取消关注");
					// sendFocusMsg reads the reader field, so it depends on a 1017 reply having
					// already stored the profile.
					sendFocusMsg(ReaderInfo.getInstance().getNickname()+"关注了您！");
					mFansCount++;
					sp = ViewUtil.buildHtmlString("粉丝  ", 
							MAIN_TITLE_COLOR,
							Integer.toString(mFansCount),
							SUB_TITLE_COLOR,
							"()",
							false);
					tvReaderFansNum.setText(sp);
					PushApplication.getInstance().getMainActivity().setNeedRefresh(true);
				}else{
					toast("关注失败，再试一次！");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Unfollow reply, the mirror of 1038. The button returns to "关注" and the count drops (13
		// becomes 12).
		case 1042:
			try {
				if(message.getCode().equals("10000")){
					toast("取消成功！");
					guanzhu.setImageDrawable(getResources().getDrawable(R.drawable.ico_contaction));
					tvAddfocus.setText("关注");
					mFansCount--;
					sp = ViewUtil.buildHtmlString("粉丝  ", 
							MAIN_TITLE_COLOR,
							Integer.toString(mFansCount),
							SUB_TITLE_COLOR,
							"()",
							false);
					tvReaderFansNum.setText(sp);
					PushApplication.getInstance().getMainActivity().setNeedRefresh(true);
				}else{
					toast("取消失败，再试一次！");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Fan-check reply. "10000" means the viewer already follows this reader, so the button
		// becomes "取消关注". Otherwise only the icon is reset and the label keeps its current text.
		case 1041:
			try {
				if(message.getCode().equals("10000")){
				guanzhu.setImageDrawable(getResources().getDrawable(R.drawable.ico_cancel));
				tvAddfocus.setText("取消关注");
				}else{
				guanzhu.setImageDrawable(getResources().getDrawable(R.drawable.ico_contaction));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * A single instance serves every clickable view. Its fields carry the bookshelf choice from
	 * the switch to the shared launch step after it.
	 */
	public class ReaderClickListener implements View.OnClickListener {
		int defaultItem;
		int launchMode;
		String readStatus;
		Bundle bundle = null;
		boolean isBookShelfCommand = false;
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
			case R.id.textback:
				finish();
				break;
			// The four shelf rows set defaultItem from 0 to 3 as the tab to open, and readStatus
			// as the title suffix. They launch nothing inside the switch itself.
			case R.id.line_lay_bookshelf_read:
				defaultItem = 0;
				isBookShelfCommand = true;
				readStatus = "读过";
				break;
			case R.id.line_lay_bookshelf_reading:
				defaultItem = 1;
				isBookShelfCommand = true;
				readStatus = "在读";
				break;
			case R.id.line_lay_bookshelf_wantread:
				defaultItem = 2;
				isBookShelfCommand = true;
				readStatus = "想读";
				break;
			case R.id.line_lay_bookshelf_child:
				defaultItem = 3;
				isBookShelfCommand = true;
				readStatus = "童书";
				break;
			case R.id.line_lay_action_track:
				bundle = new Bundle();
				bundle.putString("readerId", reader_id);
				bundle.putString("title", nick_name+"轨迹");
				overlay(UiReaderTimelist.class, bundle);
				break;
			case R.id.line_lay_reder_group:
				bundle = new Bundle();
				bundle.putString("readerId", reader_id);
				overlay(UiMyGroup.class, bundle);
				break;
			// UiReaderList gets type 0 for the reader's follows and type 1 for the reader's fans.
			case R.id.line_lay_focus_status:
				/**
				 * 关注
				 */
				bundle = new Bundle();
				bundle.putString("readerid", reader_id);
				bundle.putInt("type", 0);
				bundle.putString("nick", nick_name);
				overlay(UiReaderList.class, bundle, "reader list by reader");
				isBookShelfCommand = false;
				break;
			case R.id.line_lay_fensi_status:
				/**
				 * 粉丝
				 */
				bundle = new Bundle();
				bundle.putString("readerid", reader_id);
				bundle.putInt("type", 1);
				bundle.putString("nick", nick_name);
				overlay(UiReaderList.class, bundle, "reader list by reader");
				isBookShelfCommand = false;
				break;
			// The action is chosen by the button's current text: unfollow (1042), follow (1038) or
			// edit profile.
			case R.id.line_lay_focus:
				if(BaseAuth.isLogin()){
					int taskId = 0;
					String taskUrl=null;
					HashMap<String, String> urlParams = new HashMap<String, String>();
					urlParams.put("readerId", reader_id);
					if(tvAddfocus.getText().equals("取消关注")){
						taskUrl = "http://www.bookhost.example:6001/reader/fansDel";
						taskId = 1042;
					}else if(tvAddfocus.getText().equals("关注")){
						taskUrl = "http://www.bookhost.example:6001/reader/fansAdd";
						taskId = 1038;
					}else if(tvAddfocus.getText().equals("编辑资料")){
						Bundle params = new Bundle();
						params.putString("readerid", reader_id);
						overlay(UiEditReaderInfo.class, params);
						return;
					}
					try {
							doTaskAsync(taskId, taskUrl, urlParams);
					} catch (Exception e) {
							e.printStackTrace();
					}
				}else{
					toast("未登陆，请先登陆！");
				}
				break;
			case R.id.line_lay_send_msg:
				// The action depends on the label: "发送消息" opens a chat, and "设置" opens settings.
				if(tvSendmsg.getText().equals("发送消息")){
					if(BaseAuth.isLogin()){
						Intent toChatIntent = new Intent(UiReaderInfo.this,ChatActivity.class);
						toChatIntent.setAction("ontime chat view");
						// The chat gets the last profile stored by a 1017 reply, which is null
						// until one arrives.
						toChatIntent.putExtra("reader", reader);
						startActivity(toChatIntent);
					}else{
						toast("未登陆，请先登陆！");
					}
				}else if(tvSendmsg.getText().equals("设置")){
					overlay(UiMySetting.class);
				}
				break;
			}
			// Shared bookshelf launch. The title is nick_name plus readStatus, for example "abc" +
			// "在读". UiBookList opens in shelf mode on tab defaultItem, and the flag is reset so
			// later non-shelf clicks do not launch it again.
			if (isBookShelfCommand) {
				Intent intent = new Intent(UiReaderInfo.this, UiBookList.class);
				Bundle bundle = new Bundle();
				bundle.putString("actionTitle", nick_name+readStatus);
				bundle.putString("query code", reader_id);
				bundle.putInt("search mode", UiBookList.LAUNCH_MODE_BOOK_SHELF);
				bundle.putInt("default selected item", defaultItem);
				intent.putExtras(bundle);
				startActivity(intent);
				isBookShelfCommand = false;
			}
		}
	}

	/**
	 * Applies asynchronous results to the views on the handler's thread, and shows any exception's
	 * message as a toast.
	 */
	private class ReaderInfoHandler extends BaseHandler {
		public ReaderInfoHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					Bitmap reader_face = (Bitmap) msg.obj;
					boolean hasFace = reader_face != null;
					boolean hasView = imgReader != null;
					// The non-short-circuit & evaluates both tests. The bitmap is set only when
					// both the bitmap and the view exist.
					if (hasFace & hasView)
						imgReader.setImageBitmap(reader_face);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ui.toast(e.getMessage());
			}
		}
	}
	/**
	 * Builds an outgoing chat message from the logged-in reader to this profile's reader. It is
	 * sent as JSON to the target's bd_user_id through SendMsgAsyncTask and saved in MessageDB
	 * under both reader ids.
	 */
	private void sendFocusMsg(String message){
		ChatMessage msg = new ChatMessage();  
		msg.setTime_samp(System.currentTimeMillis());
		msg.setComMeg(false);
		msg.setMessage(message);
		msg.setIsNew(0);
		msg.setFrom_reader_id(ReaderInfo.getInstance().getReader_id());
		msg.setFrom_bd_user_id(ReaderInfo.getInstance().getBd_user_id());
		msg.setNick(ReaderInfo.getInstance().getNickname());
		msg.setTo_reader_id(reader_id);
		msg.setTag("");
		msg.setMsgType(1);
		Gson mGson = PushApplication.getInstance().getGson();
		MessageDB mMsgDB = PushApplication.getInstance().getMessageDB();
		new SendMsgAsyncTask(mGson.toJson(msg), reader.getBd_user_id(), "").send(); 
		mMsgDB.saveMsg(ReaderInfo.getInstance().getReader_id(), reader.getReader_id(), msg);
	}
}
