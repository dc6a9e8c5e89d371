/*
 * "Find" tab: it wires its entries (group, nearby readers, city events, chat list, friends
 * timeline, search, scan) to one listener that opens activities through the host's overlay method.
 * The chat list and timeline open only after a login check, and each sets a flag. When the
 * fragment starts again after that activity, onStart uses the flag to refresh just that badge from
 * PushApplication's counters. It then always passes the current counts to
 * UiMainPage.updateFindBarStatus. showNotifyMsg refreshes both badges at once, whatever the flags
 * say.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.zxing.CaptureActivity;

public class MainTabFindFragment extends Fragment{

	private LinearLayout mTab2LineLay_group = null;
	private LinearLayout mTab2LineLay_shuyou = null;
	private LinearLayout mTab2LineLay_city_party = null;
	private LinearLayout mTab2LineLay_chat_list = null;
	private LinearLayout mTab2LineLay_shuyou_quan = null;

	private ImageView img_shuyou_msg_notify;//新消息标志
	private TextView tv_push_msg_count; //私信消息数量
	
	/**
	 * Each flag is set in onClick and cleared by the next onStart, so each badge is recomputed
	 * once per visit to its page.
	 */
	private boolean isNeedToUpdatePushMsgNotify = false; //更新私信消息计数标志
	private boolean isNeedToUpdateCircleMsgNotify = false; //更新朋友圈消息计数标志

	private ImageView search = null;
	private ImageView sao = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_tab2, null);
		initView(v);
		// These badge views are used only from onStart and showNotifyMsg, so they must be looked
		// up here before either can run.
		img_shuyou_msg_notify = (ImageView)v.findViewById(R.id.img_shuyou_quan_notify);
		tv_push_msg_count = (TextView)v.findViewById(R.id.tv_msg_count);
		
		return v;
	}
	
	private void initView(View view) {
		tuijianClickListerner tab2Click = new tuijianClickListerner();

		search = (ImageView) view.findViewById(R.id.search);
		search.setOnClickListener(tab2Click);

		sao = (ImageView) view.findViewById(R.id.sao);
		sao.setOnClickListener(tab2Click);

		mTab2LineLay_group = (LinearLayout) view.findViewById(R.id.shuyou_group);
		mTab2LineLay_group.setOnClickListener(tab2Click);
		
		mTab2LineLay_shuyou = (LinearLayout) view.findViewById(R.id.shuyou_reader);
		mTab2LineLay_shuyou.setOnClickListener(tab2Click);
		
		mTab2LineLay_city_party = (LinearLayout) view.findViewById(R.id.shuyou_city_party);
		mTab2LineLay_city_party.setOnClickListener(tab2Click);
		
		mTab2LineLay_chat_list = (LinearLayout) view.findViewById(R.id.line_lay_chat_list);
		mTab2LineLay_chat_list.setOnClickListener(tab2Click);
		
		mTab2LineLay_shuyou_quan = (LinearLayout) view.findViewById(R.id.line_lay_shuyou_quan);
		mTab2LineLay_shuyou_quan.setOnClickListener(tab2Click);

	}
	
	/**
	 * One instance serves all seven clickable views; the view ID selects the target, and the host
	 * must be a BaseFragmentUi.
	 */
	public class tuijianClickListerner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search:
				((BaseFragmentUi)getActivity()).overlay(UiBookSearchList.class);
				break;
			case R.id.sao:
				((BaseFragmentUi)getActivity()).overlay(CaptureActivity.class);
				break;
				
			case R.id.line_lay_shuyou_quan: 
				// Without a login the page is not opened and the flag stays false, so onStart
				// leaves the badge untouched.
				if(BaseAuth.isLogin()){
					isNeedToUpdateCircleMsgNotify = true;
					((BaseFragmentUi) getActivity()).overlay(UiFriendsTimeline.class);
				}else{
					((BaseFragmentUi) getActivity()).toast("您还没有登陆哦！");
				}	
				break;
				
			case R.id.line_lay_chat_list:
				if(BaseAuth.isLogin()){
					isNeedToUpdatePushMsgNotify = true;
					((BaseFragmentUi) getActivity()).overlay(UiRecentMessag.class);
				}else{
					((BaseFragmentUi) getActivity()).toast("您还没有登陆哦！");
				}
				break;
			case R.id.shuyou_group:
					((BaseFragmentUi) getActivity()).overlay(UiGroupPage.class);
				break;
			case R.id.shuyou_reader:
					((BaseFragmentUi) getActivity()).overlay(UiReaderLbsList.class);
				break;
			case R.id.shuyou_city_party:
					((BaseFragmentUi) getActivity()).overlay(UiActivityList.class);
				break;
			default:
				break;
			}

		}
	}
	
	
	@Override
	public void onStart() {		
		super.onStart();
		// The count is queried for the current reader ID and push tags. A count of 0 or less hides
		// the number, and any positive count is shown as text.
		if (isNeedToUpdatePushMsgNotify) {
			int updateCount = PushApplication.getInstance().getPushMsgStatus(
							ReaderInfo.getInstance().getReader_id(),
							PushApplication.getInstance().getTagList());
			if (updateCount > 0) {
				tv_push_msg_count.setVisibility(View.VISIBLE);
				tv_push_msg_count.setText(Integer.toString(updateCount));
			}else{
				tv_push_msg_count.setVisibility(View.GONE);
			}
			isNeedToUpdatePushMsgNotify = false;
		}
		
		// This badge follows only the reply count here, while showNotifyMsg also shows it when the
		// timeline-update flag is set. The host bar below is updated on every start, whether or
		// not a flag was set.
		if(isNeedToUpdateCircleMsgNotify)	{
			if(PushApplication.getInstance().getmShuYouNewReplyMsgCount() <= 0){
				img_shuyou_msg_notify.setVisibility(View.GONE);
			}else{
				img_shuyou_msg_notify.setVisibility(View.VISIBLE);
			}
			// The user has just returned from the timeline, so the app-wide new-update flag is
			// cleared before the counts are passed to the host bar.
			PushApplication.getInstance().setmIsNewUpdateFriendCircle(false);
			// Reset so later starts keep a new timeline update until the timeline is opened again.
			isNeedToUpdateCircleMsgNotify = false;
		}
		
		((UiMainPage)getActivity()).updateFindBarStatus(
				PushApplication.getInstance().getmNewMsgCount(), 
				PushApplication.getInstance().ismIsNewUpdateFriendCircle() ? 1 : 0, 
				PushApplication.getInstance().getmShuYouNewReplyMsgCount());
	}
	
	
	/**
	 * Recomputes all counts without checking the flags. For example, no timeline update (0) with 3
	 * unread replies still shows the icon, and a push count of 0 hides the number.
	 */
	public void showNotifyMsg(){
		Log.e("dev find","--------showNotifyMsg------------------");
		int pushCount = PushApplication.getInstance().getPushMsgStatus(
				ReaderInfo.getInstance().getReader_id(),PushApplication.getInstance().getTagList());
		// The boolean timeline flag becomes 0 or 1 so it can be passed as a count to
		// updateFindBarStatus.
		int circleCount = PushApplication.getInstance().ismIsNewUpdateFriendCircle()?1:0;
		int circleReplyCount = PushApplication.getInstance().getmShuYouNewReplyMsgCount();
		if(circleCount<=0&&circleReplyCount<=0)
		{
			img_shuyou_msg_notify.setVisibility(View.GONE);
		}else
		{
			img_shuyou_msg_notify.setVisibility(View.VISIBLE);
		}		

		if(pushCount>0)
		{
			tv_push_msg_count.setVisibility(View.VISIBLE);
			tv_push_msg_count.setText(Integer.toString(pushCount));
		}else{
			tv_push_msg_count.setVisibility(View.GONE);
		}
		
		((UiMainPage)getActivity()).updateFindBarStatus(pushCount,circleCount,circleReplyCount);
	}

}
