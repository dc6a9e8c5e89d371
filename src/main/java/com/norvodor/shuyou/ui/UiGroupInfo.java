/*
 * Shows one group's details for the groupId passed in the launching intent. Task 1043 fetches the
 * group, and onTaskComplete fills in the name, leader, member count, creation time and
 * introduction, then starts loading the face image. The bitmap comes back through GroupHandler as
 * message 5. The request is sent from onCreate and from each onResume, so the fields are filled
 * again whenever the activity returns to the front. Tapping the leader row opens that reader's
 * profile with the leader id and name saved from the last response, and tapping the member row
 * opens the member list for groupId.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Group;
import com.norvodor.shuyou.widget.RoundImageView;

import java.util.HashMap;

//小组详情
public class UiGroupInfo extends BaseUi{
	private TextView tv_head_title;
    private ImageView img_head_ico,img_head_link_1,img_head_link_2;
    private  BaseHandler mHandler;
    //头像图片地址
 	private String groupimageUrl;
	Context mContext = null;
	private String groupId; 
	private String groupLeaderNick;
	private String leaderId;
	//小组简介展示
	private RoundImageView group_info_image;
	private TextView group_name;
	private LinearLayout group_leader_lay;
	private TextView group_leader;
	private LinearLayout group_member_lay;
	private TextView group_member;
	private TextView group_time;
	private TextView group_introduc;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupinfo);
        showLoadBar("努力加载");
        initHeadView();
		setHeadTitle("小组详情");
		//获取前页传递值
		groupId = this.getIntent().getExtras().getString("groupId");
		mHandler = new GroupHandler(this);
	    setHandler(mHandler);
	    // The request starts before initview looks up the detail views, and onTaskComplete writes
	    // to those views.
	    doGroupInfoTask();
	    initview();
    }
    
    //返回后重新加载页面
    @Override
	protected void onResume(){
    	super.onResume();
    	doGroupInfoTask();
    }
    //设置标题栏属性
    private void initHeadView(){
		// One listener is attached to the icon, both links and the title; only the icon and title
		// ids close the activity, and the two links are hidden.
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView)findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		
		img_head_link_1 = (ImageView)findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);
		img_head_link_1.setVisibility(View.GONE);
		img_head_link_2= (ImageView)findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);
		img_head_link_2.setVisibility(View.GONE);
		
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}
	//设置标题栏文字
	private void setHeadTitle(String title){
		// Looks the view up again, so it works whether or not initHeadView has run.
		tv_head_title = (TextView)findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	//获取小组详情
	private void doGroupInfoTask(){
		HashMap<String, String> groupParams = new HashMap<String, String>();
		groupParams.put("groupId", groupId);
		try {
			// Do Async Task
			doTaskAsync(1043, "http://www.readers.example:6001/group/groupView", groupParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void initview(){
		group_info_image = (RoundImageView)findViewById(R.id.group_info_image);
		group_name = (TextView)findViewById(R.id.group_info_name);
		group_leader_lay = (LinearLayout)findViewById(R.id.group_info_leader);
		group_leader = (TextView)findViewById(R.id.info_leader);
		group_member_lay = (LinearLayout)findViewById(R.id.group_info_member);
		group_member = (TextView)findViewById(R.id.info_member);
		group_time = (TextView)findViewById(R.id.group_info_time);
		group_introduc =(TextView)findViewById(R.id.group_info_introduc);
		
		group_leader_lay.setOnClickListener(new ClickListener());
		group_member_lay.setOnClickListener(new ClickListener());
	}
	/**
	* ================== Handler ReceiveMessage ===================================== *
	*/
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
	super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1043:
			// The load bar from onCreate is hidden only on code "10000"; any other code shows the
			// message as a toast, and the bar stays.
			if(message.getCode().trim().equals("10000")){
				hideLoadBar(null);
				try {
					final Group entity = (Group) message.getResult("Group");
					// The face image is compared with the text "null"; a real null throws here,
					// and the catch skips all the fields below.
					if(!entity.getFace_image().equals("null")){
						// The small-size path is loaded for the header, and the big-size base path
						// is handed to the viewer on click.
						loadImage("http://www.readers.example:6002"+"/images/small/group_face/"+entity.getFace_image());
						//传递图片URL到图片展示
						groupimageUrl = entity.getFace_image();
						// Splitting on ";" lets one field list several images; the viewer opens at
						// index 0 with the big-size base URL.
						final String[] images = TextUtils.split(groupimageUrl, ";");
						group_info_image.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
									Bundle param = new Bundle();
								    param.putStringArray("images", images);
								    param.putInt("image_position", 0);
								    param.putString("url", "http://www.readers.example:6002"+"/images/big/group_face/");
									overlay(UiImage.class,param);
							}
						});
					}
					group_name.setText(entity.getGroup_name());
					// The nickname is shown if present, and the username otherwise;
					// TextUtils.isEmpty treats null and "" alike.
					if(TextUtils.isEmpty(entity.getNickname())){
						group_leader.setText("组长："+entity.getUsername());
						groupLeaderNick = entity.getUsername();
					}else{
						group_leader.setText("组长："+entity.getNickname());
						groupLeaderNick = entity.getNickname();
					}
					// Until this runs, leaderId and groupLeaderNick are null, and the leader
					// click passes them on as null.
					leaderId = entity.getOwer_reader_id();
					group_member.setText("成员："+entity.getFans_count());
					group_introduc.setText(entity.getIntroduction());
					group_time.setText("创建时间："+entity.getCreate_time());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				this.toast(message.getMessage());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	* 处理接收消息的Handler
	* 
	*/
	private class GroupHandler extends BaseHandler{
 	 
		public GroupHandler(BaseUi ui) {
			super(ui);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			try{
				switch(msg.what)
				{
				case 5:
					if(group_info_image!=null){
						if(msg.obj != null)
						{
		
							group_info_image.setImageBitmap((Bitmap)msg.obj);
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e){
				e.printStackTrace();
				this.ui.toast(e.getMessage());
			}
		}
	}
	/**
	* ================== 标题栏监听事件 ===================================== *
	*/
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				UiGroupInfo.this.finish();
				break;	
			default:
				break;
			}
		}
	}
   
	
	 /**
	* ================== FUNCTION MENU ===================================== *
	*/	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * 监听事件
	 * 
	 */
	private class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.group_info_leader:
				Bundle param = new Bundle();
				param.putString("type", "nolocation");
				param.putString("readerid", leaderId);
				param.putString("nick", groupLeaderNick);
				overlay(UiReaderInfo.class, param);
				break;
			case R.id.group_info_member:
				Bundle params = new Bundle();
				params.putString("groupId", groupId);
				overlay(UiReaderMemberList.class,params);
				break;
			default:
				break;
			}
			
		}
		
	}
}
