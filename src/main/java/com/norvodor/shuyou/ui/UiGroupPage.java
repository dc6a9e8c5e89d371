/*
 * Shows a six-tab group browser: a ViewPager of GroupFragment pages under a row of six tab labels
 * and a sliding cursor image. Tapping a label selects its page, and each page selection slides the
 * cursor, recolours the labels and resizes the cursor to one tab's width. Background task results
 * reach onTaskComplete and are routed by task id to the fragment on the matching page, while
 * image-load messages reach GroupListHandler and are routed by a page index carried in the
 * message. The header bar offers back, a "find more" screen and group creation, which requires
 * login.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseFragmentHandler;
import com.norvodor.shuyou.base.BaseFragmentUi;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.model.Group;

import java.util.ArrayList;

public class UiGroupPage extends BaseFragmentUi {
    private ViewPager typepager;
    private TextView tv1, tv2, tv3, tv4, tv5, tv6;
    private ImageView iv;
    private LinearLayout group_type;
    
    // 头标题
    private ImageView img_head_ico;
    private ImageView img_head_link_1;
    private ImageView img_head_link_2;
    private TextView tv_head_title;
    
    /**
     * Width of one tab label, left at 0 until the first page change reads it from tv1, because a
     * view has no width before layout.
     */
    private int textViewW = 0;
    /**
     * Page the cursor currently sits on, used as the start point of the next slide animation.
     */
    private int currIndex = 0;
    private GroupListHandler mHandler;
    /**
     * Holds only the list from the most recent 1105–1110 response, and each of those responses
     * overwrites it.
     */
    private ArrayList<Group> hotGroupList;
    
    public void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	// The layout must be set first, since every later step looks views up in it; findViewId must
	// also run before initViewPager, which uses typepager.
	setContentView(R.layout.shuyougroup);
	findViewId();
	initViewPager();
	initHeadView();
	
	setHeadTitle("书友小组");
	initTextView();
	initImageView();
	mHandler = new GroupListHandler(this);
	// The handler is created last, after all views exist, so messages it handles can reach the
	// pager.
	this.setHandler(mHandler);
    }
    
    private void initHeadView() {
	MyClickListener clickListener = new MyClickListener();
	
	img_head_ico = (ImageView) this.findViewById(R.id.img_head_bar_icon);
	img_head_ico.setOnClickListener(clickListener);
	img_head_link_1 = (ImageView) this.findViewById(R.id.img_head_bar_1);
	img_head_link_1.setOnClickListener(clickListener);
	img_head_link_2 = (ImageView) this.findViewById(R.id.img_head_bar_2);
	img_head_link_2.setOnClickListener(clickListener);
	img_head_link_2.setImageResource(R.drawable.btn_add_group);
	tv_head_title = (TextView) this.findViewById(R.id.tv_head_bar_title);
	tv_head_title.setOnClickListener(clickListener);
    }
    
    /**
     * Looks the title view up again, so this works even if initHeadView has not yet run.
     */
    private void setHeadTitle(String title) {
	tv_head_title = (TextView) this.findViewById(R.id.tv_head_bar_title);
	tv_head_title.setText(title);
    }
    
    private void findViewId() {
	group_type = (LinearLayout) findViewById(R.id.group_type);
	tv1 = (TextView) findViewById(R.id.type1);
	tv2 = (TextView) findViewById(R.id.type2);
	tv3 = (TextView) findViewById(R.id.type3);
	tv4 = (TextView) findViewById(R.id.type4);
	tv5 = (TextView) findViewById(R.id.type5);
	tv6 = (TextView) findViewById(R.id.type6);
	iv = (ImageView) findViewById(R.id.group_cursor);
	typepager = (ViewPager) findViewById(R.id.typepager);
	// A limit of 5 keeps up to five pages on each side of the current one alive, so all six pages
	// stay alive and the routing below can reach any of them.
	typepager.setOffscreenPageLimit(5);
    }
    
    private void initViewPager() {
	// Page changes are reported only through the listener set below, so cursor and label updates
	// depend on it being attached.
	typepager.setAdapter(new GroupPagerViewAdapter(getSupportFragmentManager()));
	typepager.setCurrentItem(0);
	typepager.setOnPageChangeListener(new MyOnPageChangeListener());
    }
    
    private void initImageView() {
	Matrix matrix = new Matrix();
	matrix.postTranslate(0, 0);
	iv.setImageMatrix(matrix);
    }
    
    /**
     * 初始化Text标题头部
     */
    private void initTextView() {
	tv1.setOnClickListener(new MyOnClickListener(0));
	tv2.setOnClickListener(new MyOnClickListener(1));
	tv3.setOnClickListener(new MyOnClickListener(2));
	tv4.setOnClickListener(new MyOnClickListener(3));
	tv5.setOnClickListener(new MyOnClickListener(4));
	tv6.setOnClickListener(new MyOnClickListener(5));
	tv1.setTextColor(getResources().getColor(R.color.focus_background));
	
	DisplayMetrics metric = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(metric);
	// Gives the cursor one sixth of the screen width, e.g. 1080 px wide gives 180 px, before any
	// label has been measured.
	setImageViewWidth(metric.widthPixels / 6);
    }
    
    /**
     * 设置图片测量宽度
     * @param width
     */
    private void setImageViewWidth(int width) {
	// Skips the layout update when the width already matches, which avoids an extra layout pass on
	// every page change.
	if (width != iv.getWidth()) {
	    ViewGroup.LayoutParams laParams = iv.getLayoutParams();
	    laParams.width = width;
	    iv.setLayoutParams(laParams);
	}
    }
    
    /**
     * 点击标题栏的文字设置改变颜色
     * 
     * @param selectedIndex
     */
    private void setTextTitleSelectedColor(int selectedIndex) {
	// The loop bound comes from the pager's child count, while the labels are read from group_type
	// at the same indexes.
	int count = typepager.getChildCount();
	for (int i = 0; i < count; i++) {
	    TextView mTextView = (TextView) group_type.getChildAt(i);
	    if (selectedIndex == i) {
		mTextView.setTextColor(getResources().getColor(R.color.focus_background));
	    } else {
		mTextView.setTextColor(Color.BLACK);
	    }
	}
    }
    
    /**
     * Each label gets its own instance holding a fixed page index from 0 to 5, so a tap only moves
     * the pager and leaves the cursor and colours to onPageSelected.
     */
    public class MyOnClickListener implements View.OnClickListener {
	private int index = 0;
	
	public MyOnClickListener(int i) {
	    index = i;
	}
	
	public void onClick(View v) {
	    typepager.setCurrentItem(index);
	}
    }
    
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
	public void onPageScrollStateChanged(int arg0) {
	}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	public void onPageSelected(int tabIndex) {
	    // 计算图标移动的距离
	    if (textViewW == 0)
		textViewW = tv1.getWidth();
	    // The slide runs from the old tab's offset to the new one, e.g. with 180 px tabs, moving
	    // from tab 1 to tab 4 animates x from 180 to 720, so currIndex must be updated only after
	    // the animation is built.
	    Animation animation = new TranslateAnimation(textViewW * currIndex, textViewW * tabIndex, 0, 0);
	    currIndex = tabIndex;
	    // Fill-after keeps the cursor drawn at its end position; without it the cursor would jump
	    // back to its start when the animation ends.
	    animation.setFillAfter(true);
	    animation.setDuration(300);
	    iv.startAnimation(animation);
	    setTextTitleSelectedColor(tabIndex);
	    // Swaps the screen-based width for the measured label width, so the cursor matches the
	    // labels.
	    setImageViewWidth(textViewW);
	}
    }
    
    @Override
    public void onTaskComplete(int taskId, BaseMessage message) {
	super.onTaskComplete(taskId, message);
	GroupFragment groupF;
	// Ids 1105–1110 carry group lists for pages 0 to 5 in order, and ids 1111–1116 carry topic
	// data for the same six pages.
	switch (taskId) {
	    case 1105:
		// The loading bar is hidden before parsing, so it goes away even when the code is not
		// "10000" or parsing throws.
		hideLoadBar(null);
		try {
		    // Only the code "10000" leads to data being read, and any other code leaves the page
		    // unchanged.
		    if (message.getCode().equals("10000")) {
			hotGroupList = (ArrayList<Group>) message.getResultList("Group");
			// Asks the adapter for the fragment at page 0, which the offscreen limit keeps alive,
			// and casts it to GroupFragment.
			groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 0);
			groupF.setUpHotGroupData("名人", hotGroupList);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;
	    case 1106:
		hideLoadBar(null);
		try {
		    if (message.getCode().equals("10000")) {
			hotGroupList = (ArrayList<Group>) message.getResultList("Group");
			groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 1);
			groupF.setUpHotGroupData("名作", hotGroupList);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;
	    case 1107:
		hideLoadBar(null);
		try {
		    if (message.getCode().equals("10000")) {
			hotGroupList = (ArrayList<Group>) message.getResultList("Group");
			groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 2);
			groupF.setUpHotGroupData("同城", hotGroupList);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;
	    case 1108:
		hideLoadBar(null);
		try {
		    if (message.getCode().equals("10000")) {
			hotGroupList = (ArrayList<Group>) message.getResultList("Group");
			groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 3);
			groupF.setUpHotGroupData("职场", hotGroupList);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;
	    case 1109:
		hideLoadBar(null);
		try {
		    if (message.getCode().equals("10000")) {
			hotGroupList = (ArrayList<Group>) message.getResultList("Group");
			groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 4);
			groupF.setUpHotGroupData("亲子", hotGroupList);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;
	    case 1110:
		hideLoadBar(null);
		try {
		    if (message.getCode().equals("10000")) {
			hotGroupList = (ArrayList<Group>) message.getResultList("Group");
			groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 5);
			groupF.setUpHotGroupData("教育", hotGroupList);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;
	    case 1111:
		// Topic responses do not hide the loading bar, check the result code or catch exceptions
		// here, and the raw message is handed straight to the page.
		groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 0);
		groupF.setUpHotTopicGroupData(message);
		break;
	    case 1112:
		groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 1);
		groupF.setUpHotTopicGroupData(message);
		break;
	    case 1113:
		groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 2);
		groupF.setUpHotTopicGroupData(message);
		break;
	    case 1114:
		groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 3);
		groupF.setUpHotTopicGroupData(message);
		break;
	    case 1115:
		groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 4);
		groupF.setUpHotTopicGroupData(message);
		
		break;
	    case 1116:
		groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, 5);
		groupF.setUpHotTopicGroupData(message);
		break;
	}
    }
    
    private class GroupListHandler extends BaseFragmentHandler {
	private int pageIndex;
	
	public GroupListHandler(BaseFragmentUi ui) {
	    super(ui);
	}
	
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    try {
		switch (msg.what) {
		    case 5:
			// The page index comes from the "task" entry of the message bundle and defaults to
			// page 0 when that entry is absent.
			pageIndex = msg.getData().getInt("task", 0);
			GroupFragment groupF = (GroupFragment) typepager.getAdapter().instantiateItem(typepager, pageIndex);
			groupF.imageLoadComplete(msg);
			break;
		}
	    } catch (Exception e) {
		e.printStackTrace();
		ui.toast(e.getMessage());
	    }
	}
    };
    
    private class MyClickListener implements View.OnClickListener {
	
	public void onClick(View v) {
	    Bundle bl;
	    switch (v.getId()) {
		// The icon and the title share one branch, and both close this screen.
		case R.id.img_head_bar_icon:
		case R.id.tv_head_bar_title:
		    finish();
		    break;
		case R.id.img_head_bar_1:
		    bl = new Bundle();
		    // Opens UiFindMore with "launch index" set to 1 to pick the starting view there.
		    bl.putInt("launch index", 1);
		    overlay(UiFindMore.class, bl);
		    break;
		case R.id.img_head_bar_2:
		    // Group creation needs a logged-in user; otherwise a notice is shown and the login
		    // screen opens instead.
		    if (BaseAuth.isLogin()) {
			overlay(UiCreateGroup.class);
		    } else {
			Toast.makeText(UiGroupPage.this, "您还没有登录，请先登录！", Toast.LENGTH_SHORT).show();
			overlay(UiLogin.class);
			return;
		    }
		    break;
	    }
	}
    };
}
