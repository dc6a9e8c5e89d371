/*
 * Shows a paged list of readers for one of four sources chosen by the launching intent's action: a
 * book's readers, a reader's follow or fans list, the interest reader list, or the readers who
 * praised a timeline entry. onCreate sets up the header and list, then calls one buildCommand
 * method. That method clears the list, sends page 1 through doTaskAsync, and saves the task id,
 * URL and parameter map as the latest command. When the list asks for more, onLoad raises the page
 * number in that saved map and resends the same task. onTaskComplete appends each successful page
 * and chooses between the list and the no-result panel, while the handler fills in row images as
 * they arrive.
 */
package com.norvodor.shuyou.ui;

import android.content.Context;
import android.content.Intent;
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
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * IReflashListener lets the list view call onLoad when it wants the next page.
 */
public class UiReaderList extends BaseUi implements UpPullReFlashListView.IReflashListener {

    /**
     * Set only for the "reader list by reader" action; type 0 selects the follow list and any
     * other value selects the fans list.
     */
    private String reader_id;
    private int type;

    public static final int LAUNCH_MODE_CHILD_LIST = 3001;
    public static final int LAUNCH_MODE_ADULT_LIST = 3002;
    public static final int LAUNCH_MODE_ON_SEARCH = 3003;
    /**
     * Keys of the map saved by setLatestCommandMap; onLoad reads the parameters, task id and URL
     * back through them to request the next page.
     */
    public static final String COMMAND_TASK_ID = "taskid";
    public static final String COMMAND_TASK_URL = "taskurl";
    public static final String COMMAND_PARAMS = "params";
    /**
     * Null until the first request is sent without throwing. After that it holds the last query,
     * whose parameter map onLoad edits in place.
     */
    private HashMap<String, Object> latestCommandMap = null;
    private UpPullReFlashListView readerInfoListView = null;
    private ReaderInfoListAdapter listItemAdapter;
    private BaseHandler mHandler;
    private Context mContext = null;
    /**
     * The same list instance is handed to the adapter in setUpReaderInfoList and is only cleared
     * or appended to, never replaced.
     */
    private ArrayList<HashMap<String, Object>> readerInfoItems;
    private ArrayList<ReaderInfo> mReaderList = null;
    private ImageView img_head_ico;
    private ImageView img_head_link_1;
    private ImageView img_head_link_2;
    private TextView tv_head_title;
    private LinearLayout line_lay_no_result = null;
    private LinearLayout line_lay_reader_list = null;
    private String bookID = null;
    /**
     * False from the start of each new query until a page comes back with code "10000";
     * onTaskComplete uses it to tell "no results at all" from "no further pages".
     */
    private boolean hasResultData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the handler and mContext must exist before setUpReaderInfoList, because the adapter
        // is built with them.
        mHandler = new ReaderListHandler(this);
        setHandler(mHandler);
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // The layout must be set before initHeadView and the findViewById calls below, or they
        // find no views.
        setContentView(R.layout.reader_list_main);
        initHeadView();
        line_lay_no_result = (LinearLayout) findViewById(R.id.linelayout_no_result);
        line_lay_reader_list = (LinearLayout) findViewById(R.id.linelayout_readerlist);
        // The load bar starts hidden; whichever buildCommand method runs below shows it again
        // while its first page loads.
        hideLoadBar();
        mContext = this;
        setUpReaderInfoList();
        // Exactly one branch runs for each of the four action strings; any other action leaves the
        // list empty and sends no request.
        if (intent.getAction().equals("reader list by book")) {
            bookID = data.getString("bookid");
            int defaultIndex = data.getInt("defaultindex");
            String bookName = data.getString("bookname");
            setHeadTitle(bookName);
            buildCommandForBookUI(bookID, defaultIndex);
        } else if (intent.getAction().equals("reader list by reader")) {
            reader_id = data.getString("readerid");
            type = data.getInt("type");
            String title = null;
            // Type 0 gets a follow title and type 1 a fans title. Each uses a fixed own-list title
            // when reader_id equals the signed-in reader's id, and the passed nick otherwise; any
            // other type leaves the title null.
            if (type == 0) {
                if (reader_id.equals(ReaderInfo.getInstance().getReader_id())) {
                    title = "我的关注";
                } else {
                    String nick = data.getString("nick");
                    title = nick + "-关注";
                }
            } else if (type == 1) {
                if (reader_id.equals(ReaderInfo.getInstance().getReader_id())) {
                    title = "我的粉丝";
                } else {
                    String nick = data.getString("nick");
                    title = nick + "-粉丝";
                }
            }
            setHeadTitle(title);
            buildCommandForReaderUI(reader_id, type);
        } else if (intent.getAction().equals("reader list by guess")) {
            String bookName = data.getString("bookname");
            setHeadTitle(bookName);
            buildCommandForGuessReader();
        } else if (intent.getAction().equals("reader list by praise")) {
            String timeLineId = data.getString("time_line_id");
            setHeadTitle("点赞列表");
            buildCommandForPraiseReader(timeLineId);
        }
    }

    /**
     * The icon and title get the shared listener so they close the screen, the first link opens
     * the reader search, and the second link is hidden.
     */
    private void initHeadView() {
        MyClickListener clickListener = new MyClickListener();
        img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
        img_head_ico.setOnClickListener(clickListener);
        img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
        img_head_link_1.setOnClickListener(clickListener);
        img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
        img_head_link_2.setVisibility(View.GONE);
        tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
        tv_head_title.setOnClickListener(clickListener);
    }

    /**
     * Looks the title view up again by id, so the text is set even if initHeadView has not run.
     */
    private void setHeadTitle(String title) {
        tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
        tv_head_title.setText(title);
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
     * Requests page 1 of the interest reader list as task 1092; readerId carries the signed-in
     * reader's id, or an empty string when no one is logged in.
     */
    private void buildCommandForGuessReader() {
        int taskID = 0;
        int pageID = 1;
        String taskUrl = null;
        HashMap<String, String> urlParams = new HashMap<String, String>();
        HashMap<String, Object> commandMap = new HashMap<String, Object>();

        // Clearing the rows, scrolling to the top and resetting hasResultData start a fresh query,
        // so a non-success reply to its first page shows the no-result panel instead of keeping
        // old rows.
        readerInfoItems.clear();
        readerInfoListView.setSelection(0);
        showLoadBar("努力加载");
        hasResultData = false;
        String readerId = "";
        if (BaseAuth.isLogin()) {
            readerId = ReaderInfo.getInstance().getReader_id();
        }
        urlParams.put("readerId", readerId);
        urlParams.put("pageId", Integer.toString(pageID));
        taskID = 1092;
        taskUrl = "http://api.booklist.example:6001/interest/interestReaderList";
        // The command is saved only after doTaskAsync returns normally; if it throws, onLoad keeps
        // using the previously saved command, or does nothing if there is none.
        try {
            doTaskAsync(taskID, taskUrl, urlParams);
            // The same urlParams instance is stored, so onLoad's page increments go into this map
            // and carry over between calls.
            commandMap.put(COMMAND_PARAMS, urlParams);
            commandMap.put(COMMAND_TASK_ID, taskID);
            commandMap.put(COMMAND_TASK_URL, taskUrl);
            setLatestCommandMap(commandMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as buildCommandForGuessReader, but it sends the timeline id as task 1103.
     */
    private void buildCommandForPraiseReader(String timelineID) {
        int taskID = 0;
        int pageID = 1;
        String taskUrl = null;
        HashMap<String, String> urlParams = new HashMap<String, String>();
        HashMap<String, Object> commandMap = new HashMap<String, Object>();

        readerInfoItems.clear();
        readerInfoListView.setSelection(0);
        showLoadBar("努力加载");
        hasResultData = false;
        urlParams.put("timelineId", timelineID);
        urlParams.put("pageId", Integer.toString(pageID));
        taskID = 1103;
        taskUrl = "http://api.booklist.example:6001/timeline/praiseTimelineReaderList";
        try {
            doTaskAsync(taskID, taskUrl, urlParams);
            commandMap.put(COMMAND_PARAMS, urlParams);
            commandMap.put(COMMAND_TASK_ID, taskID);
            commandMap.put(COMMAND_TASK_URL, taskUrl);
            setLatestCommandMap(commandMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null reader id, or the literal text "null", returns before the list is touched, so the
     * current rows and load bar stay as they were. Type 0 requests task 1039 and every other type
     * requests task 1040, both from page 1.
     */
    private boolean buildCommandForReaderUI(String reader_id, int type) {
        int taskID = 0;
        int pageID = 1;
        String taskUrl = null;
        HashMap<String, String> urlParams = new HashMap<String, String>();
        HashMap<String, Object> commandMap = new HashMap<String, Object>();
        if (reader_id == null || reader_id.equals("null")) {
            return false;
        }

        readerInfoItems.clear();
        readerInfoListView.setSelection(0);
        showLoadBar("努力加载中...");
        hasResultData = false;
        if (type == 0) {
            urlParams.put("readerId", reader_id);
            urlParams.put("pageId", Integer.toString(pageID));
            taskID = 1039;
            taskUrl = "http://api.booklist.example:6001/reader/friendList";
        } else {
            urlParams.put("readerId", reader_id);
            urlParams.put("pageId", Integer.toString(pageID));
            taskID = 1040;
            taskUrl = "http://api.booklist.example:6001/reader/fansList";
        }
        try {
            doTaskAsync(taskID, taskUrl, urlParams);
            commandMap.put(COMMAND_PARAMS, urlParams);
            commandMap.put(COMMAND_TASK_ID, taskID);
            commandMap.put(COMMAND_TASK_URL, taskUrl);
            setLatestCommandMap(commandMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * readStatus picks the endpoint. Below 4 it goes to task 1023 with type set to the status; for
     * example, 2 sends type "2" and pageId "1". Exactly 4 goes to task 1093 with no type
     * parameter.
     */
    private boolean buildCommandForBookUI(String bookId, int readStatus) {
        int taskID = 0;
        int pageID = 1;
        String taskUrl = null;
        HashMap<String, String> urlParams = new HashMap<String, String>();
        HashMap<String, Object> commandMap = new HashMap<String, Object>();
        if (bookId == null || bookId.equals("null")) {
            return false;
        }

        readerInfoItems.clear();
        readerInfoListView.setSelection(0);
        showLoadBar("努力加载");
        hasResultData = false;
        if (readStatus < 4) {
            urlParams.put("bookId", bookId);
            urlParams.put("type", Integer.toString(readStatus));
            urlParams.put("pageId", Integer.toString(pageID));
            taskID = 1023;
            taskUrl = "http://api.booklist.example:6001/book/bookReaderList";
        } else if (readStatus == 4) {
            urlParams.put("bookId", bookId);
            urlParams.put("pageId", Integer.toString(pageID));
            taskID = 1093;
            taskUrl = "http://api.booklist.example:6001/book/recommendReaderList";
        }
        try {
            doTaskAsync(taskID, taskUrl, urlParams);
            commandMap.put(COMMAND_PARAMS, urlParams);
            commandMap.put(COMMAND_TASK_ID, taskID);
            commandMap.put(COMMAND_TASK_URL, taskUrl);
            setLatestCommandMap(commandMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The action bar home item closes the screen; every other item goes to BaseUi's handling.
     */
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
     * The adapter binds the five keys to the five view ids by position, so face_image fills the
     * picture view and city fills the address view. reader_id is carried in each row but not
     * bound, and the item click reads it from there.
     */
    private void setUpReaderInfoList() {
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
                            Params.putString("readerid", readerID);
                            Params.putString("type", "localData");
                            Params.putString("nick", (String) readerInfoItems
                                    .get(position).get("nickname"));
                            overlay(UiReaderInfo.class, Params);
                        }
                    }

                });
    }

    /**
     * Handles all six reader-list task ids the same way, after BaseUi has processed the reply.
     */
    @Override
    public void onTaskComplete(int taskId, BaseMessage message) {
        ArrayList<Object> resultList = new ArrayList<Object>();

        super.onTaskComplete(taskId, message);
        switch (taskId) {
        case 1023:
        case 1039:
        case 1040:
        case 1092:
        case 1093:
        case 1103:
            try {
                // The load bar and the list view's loading state end before the result code is
                // checked, so neither stays in its loading state after a failed reply.
                hideLoadBar(null);
                readerInfoListView.loadingComplete();
                String resultCode = message.getCode();
                // "10000" is the only code treated as success; any other code is handled as "no
                // data" below.
                if (resultCode.equals("10000")) {
                    hasResultData = true;
                    mReaderList = (ArrayList<ReaderInfo>) message
                            .getResultList("ReaderInfo");
                    String[] readerInfoV = { "face_image", "sex", "nickname",
                            "personality_sign", "city", "reader_id" };
                    // Turns each ReaderInfo into a row map with the six listed keys and appends
                    // the rows, so page 2 lands after page 1.
                    ArrayList<HashMap<String, Object>> newItems = AppUtil
                            .dataToList(mReaderList, readerInfoV);
                    readerInfoItems.addAll(newItems);
                    line_lay_reader_list.setVisibility(View.VISIBLE);
                    line_lay_no_result.setVisibility(View.GONE);
                    listItemAdapter.notifyDataSetChanged();
                } else {
                    // For example, if page 1 succeeded and page 3 returns another code, paging is
                    // marked finished and the list stays visible. If the first page already fails,
                    // the no-result panel replaces the list.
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
     * Resends the saved task with pageId raised by one, editing the saved map in place so each
     * call continues from the last: "1" becomes "2", then "3". Before any command is saved it does
     * nothing.
     */
    @Override
    public void onLoad() {
        HashMap<String, Object> commandMap = getLatestCommandMap();
        if (commandMap != null) {
            HashMap<String, String> urlParams = (HashMap<String, String>) commandMap
                    .get(COMMAND_PARAMS);
            int pageID = Integer.parseInt(urlParams.get("pageId")) + 1;
            urlParams.put("pageId", Integer.toString(pageID));
            try {
                doTaskAsync((Integer) commandMap.get(COMMAND_TASK_ID),
                        commandMap.get(COMMAND_TASK_URL).toString(), urlParams);
                setLatestCommandMap(commandMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The icon and title both close the screen, and the first link opens UiReaderSearchList; the
     * hidden second link has no listener here.
     */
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
            case R.id.img_head_bar_1:
                overlay(UiReaderSearchList.class);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Message 5 carries the image URL under "data" and the bitmap in obj. findViewWithTag searches
     * only the views currently inside the list, so an image whose tagged view is no longer there
     * is dropped. Exceptions are printed and shown as a toast through the ui given to the
     * constructor.
     */
    private class ReaderListHandler extends BaseHandler {
        private String imgUrl;
        private ImageView imgV;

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
                    imgV = (ImageView) readerInfoListView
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
