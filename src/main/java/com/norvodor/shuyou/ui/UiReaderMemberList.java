/*
 * Shows the members of one group as a paged reader list, reusing the reader-list layout, adapter
 * and row keys. onCreate reads groupId from the extras, sets up the header with both links hidden,
 * builds the list and immediately requests page 1 as task 1047. onTaskComplete appends each
 * successful page and switches between the list and the no-result panel. onLoad, called when the
 * list wants more, requests the next page using the same parameter map. Row images arrive through
 * the handler and are set on the view tagged with their URL.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.CircleImageView;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

public class UiReaderMemberList extends BaseUi implements
        UpPullReFlashListView.IReflashListener {

    /**
     * Read once in onCreate from the "groupId" extra and sent with every page request.
     */
    private String groupId;

    public static final String COMMAND_TASK_ID = "taskid";
    public static final String COMMAND_TASK_URL = "taskurl";
    public static final String COMMAND_PARAMS = "params";
    /**
     * Holds only the parameter map under COMMAND_PARAMS; onLoad supplies the task id and URL
     * itself.
     */
    private HashMap<String, Object> latestCommandMap = null;
    private UpPullReFlashListView readerInfoListView = null;
    private ReaderInfoListAdapter listItemAdapter;
    private BaseHandler mHandler;
    private Context mContext = null;
    private ArrayList<HashMap<String, Object>> readerInfoItems;
    private ArrayList<ReaderInfo> mReaderList = null;
    private ImageView img_head_ico;
    private ImageView img_head_link_1;
    private ImageView img_head_link_2;
    private TextView tv_head_title;
    private LinearLayout line_lay_no_result = null;
    private LinearLayout line_lay_reader_list = null;
    /**
     * Set true by the first successful page and never reset, since this screen runs a single
     * query; it separates "group has no members" from "no further pages".
     */
    private boolean hasResultData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and mContext must be set before setUpMemberInfoList hands them to the
        // adapter, and groupId must be read before doSearchMemberTask sends it.
        mHandler = new ReaderListHandler(this);
        setHandler(mHandler);
        setContentView(R.layout.reader_list_main);
        Bundle data = getIntent().getExtras();
        groupId = data.getString("groupId");
        initHeadView();
        setHeadTitle("小组成员");
        line_lay_no_result = (LinearLayout) findViewById(R.id.linelayout_no_result);
        line_lay_reader_list = (LinearLayout) findViewById(R.id.linelayout_readerlist);
        // No code in this class shows the load bar again, so it stays hidden while pages load.
        hideLoadBar();
        mContext = this;
        setUpMemberInfoList();
        doSearchMemberTask();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Both header links are hidden, so only the icon and title can reach MyClickListener, and both
     * close the screen.
     */
    private void initHeadView() {
        MyClickListener clickListener = new MyClickListener();
        img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
        img_head_ico.setOnClickListener(clickListener);
        img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
        img_head_link_1.setOnClickListener(clickListener);
        img_head_link_1.setVisibility(View.GONE);
        img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
        img_head_link_2.setOnClickListener(clickListener);
        img_head_link_2.setVisibility(View.GONE);
        tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
        tv_head_title.setOnClickListener(clickListener);
    }

    private void setHeadTitle(String title) {
        tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
        tv_head_title.setText(title);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // 响应每个菜单项(通过菜单项的ID)
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Uses the same key-to-view binding as the reader list; reader_id and nickname are read from
     * the clicked row and passed to UiReaderInfo.
     */
    private void setUpMemberInfoList() {
        readerInfoListView = (UpPullReFlashListView) this
                .findViewById(R.id.list_reader);
        readerInfoItems = new ArrayList<HashMap<String, Object>>();
        readerInfoListView.setInterface(this);
        listItemAdapter = new ReaderInfoListAdapter(
                mContext,
                mHandler,
                taskPool,
                readerInfoItems,
                R.layout.reader_list_item,
                new String[] { "face_image", "sex", "nickname",
                        "personality_sign", "city" }, new int[] {
                        R.id.img_person_pic, R.id.img_reader_sex,
                        R.id.text_reader_nichen, R.id.text_reader_qianming,
                        R.id.text_reader_address });
        readerInfoListView.setAdapter(listItemAdapter);
        readerInfoListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Clicks whose position is not an index into readerInfoItems are ignored,
                        // so get(position) cannot go out of range.
                        if (position < readerInfoItems.size()) {
                            Bundle Params = new Bundle();
                            String readerID = (String) readerInfoItems.get(
                                    position).get("reader_id");
                            String nick = (String) readerInfoItems.get(position).get("nickname");
                            Params.putString("readerid", readerID);
                            Params.putString("type", "localData");
                            Params.putString("nick", nick);
                            overlay(UiReaderInfo.class, Params);
                        }
                    }

                });
    }

    /**
     * Starts the group query at page 1 as task 1047; the null checks let it run even if the list
     * has not been set up yet.
     */
    private void doSearchMemberTask() {
        int taskID = 0;
        int pageID = 1;
        String taskUrl = null;
        if (readerInfoItems != null) 
        	readerInfoItems.clear();
        if (readerInfoListView != null)
        	readerInfoListView.setSelection(0);
        HashMap<String, String> memberParams = new HashMap<String, String>();
        HashMap<String, Object> commandMap = new HashMap<String, Object>();
        memberParams.put("groupId", groupId);
        memberParams.put("pageId", Integer.toString(pageID));
        taskID = 1047;
        taskUrl = "http://api.booklist.example:6001/group/groupReaderList";
        try {
            doTaskAsync(taskID, taskUrl, memberParams);
            commandMap.put(COMMAND_PARAMS, memberParams);
            // Only the parameter map is saved, and only if doTaskAsync did not throw; after a
            // failed first request, onLoad does nothing.
            setLatestCommandMap(commandMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only task 1047 is handled. loadingComplete runs for every reply before the code check, and
     * code "10000" appends the page's rows.
     */
    @Override
    public void onTaskComplete(int taskId, BaseMessage message) {
        ArrayList<Object> resultList = new ArrayList<Object>();

        super.onTaskComplete(taskId, message);
        switch (taskId) {
        case 1047:
            try {
                String resultCode = message.getCode();
                readerInfoListView.loadingComplete();
                if (resultCode.equals("10000")) {
                    hasResultData = true;
                    mReaderList = (ArrayList<ReaderInfo>) message
                            .getResultList("ReaderInfo");
                    String[] readerInfoV = { "face_image", "sex", "nickname",
                            "personality_sign", "city", "reader_id" };
                    ArrayList<HashMap<String, Object>> newItems = AppUtil
                            .dataToList(mReaderList, readerInfoV);
                    readerInfoItems.addAll(newItems);
                    line_lay_reader_list.setVisibility(View.VISIBLE);
                    line_lay_no_result.setVisibility(View.GONE);
                    listItemAdapter.notifyDataSetChanged();
                } else {
                    // For example, after a successful page 1, a non-success reply for page 2 marks
                    // paging finished and keeps the list visible; if page 1 itself fails, the
                    // no-result panel is shown.
                    if (hasResultData) {
                        readerInfoListView.allDataLoadingComplete();
                        line_lay_reader_list.setVisibility(View.VISIBLE);
                        line_lay_no_result.setVisibility(View.GONE);
                    } else {
                        line_lay_no_result.setVisibility(View.VISIBLE);
                        line_lay_reader_list.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }

    public HashMap<String, Object> getLatestCommandMap() {
        return latestCommandMap;
    }

    public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
        this.latestCommandMap = latestCommandMap;
    }

    /**
     * Raises pageId in the saved map and puts groupId in again, then resends with the fixed task
     * id and URL; after page 1, the next request carries pageId "2". Nothing is sent before a
     * parameter map is saved.
     */
    @Override
    public void onLoad() {
        HashMap<String, Object> commandMap = getLatestCommandMap();
        if (commandMap != null) {
            HashMap<String, String> memberParams = (HashMap<String, String>) commandMap
                    .get(COMMAND_PARAMS);
            int pageID = Integer.parseInt(memberParams.get("pageId")) + 1;
            memberParams.put("groupId", groupId);
            memberParams.put("pageId", Integer.toString(pageID));
            
            try {
                doTaskAsync(1047, "http://api.booklist.example:6001/group/groupReaderList", memberParams);
                commandMap.put(COMMAND_PARAMS, memberParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // 头部固定控件
            case R.id.img_head_bar_icon:
                // 返回按钮
                finish();
                break;
            case R.id.tv_head_bar_title:
                finish();
                break;
            default:
                break;
            }
        }

    }

    /**
     * Every view found by its URL tag is cast to CircleImageView, so tagged image views in the
     * rows must be that type. An exception in handling is printed and shown as a toast through the
     * ui passed to the constructor.
     */
    private class ReaderListHandler extends BaseHandler {
        private String imgUrl;
        private CircleImageView imgV;

        public ReaderListHandler(BaseUi ui) {
            super(ui);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                // a loaded image for the view tagged with its url
                case 5:
                    imgUrl = msg.getData().getString("data");
                    imgV = (CircleImageView) readerInfoListView
                            .findViewWithTag(imgUrl);
                    if (imgV != null && msg.obj != null) {
                        imgV.setImageBitmap((Bitmap) msg.obj);
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ui.toast(e.getMessage());
            }
        }
    }

}
