/*
 * Shows a paged list of daily excerpts in a pull-up list, with QQ, Weibo and WeChat clients
 * created alongside it. onCreate wires the views, setUpGooddigestList builds the adapter over
 * digestInfoItems, and doGooddigestListTask clears the list and requests page 1 as task 1025,
 * storing the request parameters in latestCommandMap. Each onLoad from the list reads the stored
 * page, increments it and requests the next page. onTaskComplete appends each returned page and
 * refreshes the adapter, and it sets or clears the collect flag for tasks 1074 and 1075. Image
 * bitmaps arrive through GooddigestListHandler and go to the row whose ImageView carries the image
 * URL as its tag.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.Dailyword;
import com.norvodor.shuyou.util.AppUtil;
import com.norvodor.shuyou.widget.UpPullReFlashListView;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implementing IReflashListener lets the list call onLoad when the user pulls past the last row.
 */
public class UiGoodDigest extends BaseUi
implements UpPullReFlashListView.IReflashListener {
	private ImageView back;
	private backClick backclick;
	private TextView textback;
	private BaseHandler mHandler;
	/**
	 * Holds, under "params", the map sent with the last list request; onLoad reads its pageId, so
	 * paging does nothing until a request has stored this map.
	 */
	private HashMap<String, Object> latestCommandMap = null;
	private ArrayList<HashMap<String, Object>> digestInfoItems;
	private GoodDigestListAdapter gooddigestAdapter;
	private UpPullReFlashListView digestInfoListView = null;// ListView对象
	private ArrayList<Dailyword> mdigestList = null;
	/**
	 * Becomes true once any page has loaded, and decides how a later code other than "10000" is
	 * read: as the end of the data, or as an empty result.
	 */
	private boolean isHasResult = false;

	/**
	 * These fields are static, so each run of onCreate replaces them and they hold the clients and
	 * root view of the most recently created instance.
	 */
	public static QQAuth mQQAuth;
	public static Tencent tencent;
	public static QQShare mQQShare = null;
	public static IWeiboShareAPI mWeiboShareAPI = null;
	public static IWXAPI wxApi;
	public static View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// qq分享
		tencent = Tencent.createInstance(UiLogin.mAppid, this);
		mQQAuth = QQAuth.createInstance(UiLogin.mAppid,
				UiGoodDigest.this);
		setContentView(R.layout.gooddigest_head);
		// QQShare takes the token from mQQAuth, so QQAuth has to be created first.
		mQQShare = new QQShare(UiGoodDigest.this, mQQAuth.getQQToken());
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(
				UiGoodDigest.this, "YOUR_WEIBO_APP_KEY");
		wxApi = WXAPIFactory.createWXAPI(UiGoodDigest.this, "YOUR_WECHAT_APP_ID");
		view = this.findViewById(R.id.main_ui);

		// 在顶端显示返回主页面按钮
		back = (ImageView) findViewById(R.id.back);
		textback = (TextView) findViewById(R.id.textback);
		backclick = new backClick();
		back.setOnClickListener(backclick);
		textback.setOnClickListener(backclick);

		// The handler is made before setUpGooddigestList because the adapter is handed mHandler,
		// and before the first request is sent.
		mHandler = new GooddigestListHandler(this);
		setHandler(mHandler);
		setUpGooddigestList();// 把gooddigestAdapter加上数据项，并挂上listView
		doGooddigestListTask(false);
	}

	// 初始化每日摘录列表
	private void setUpGooddigestList() {
		digestInfoListView = (UpPullReFlashListView) findViewById(R.id.good_digest_listview);
		digestInfoListView.setInterface(this);
		digestInfoItems = new ArrayList<HashMap<String, Object>>();
		// The six keys here must match the keys passed to AppUtil.dataToList in onTaskComplete,
		// since each row map is built with those keys; four view ids receive their data.
		gooddigestAdapter = new GoodDigestListAdapter(UiGoodDigest.this,
				mHandler, taskPool, digestInfoItems, R.layout.gooddigest_item,
				new String[] { "id", "content", "image_name", "is_collect",
						"author", "bookname" }, new int[] {
						R.id.gooddigest_text, R.id.gooddigest_image,
						R.id.gooddigest_collection, R.id.gooddigest_share });

		gooddigestAdapter.setListView(digestInfoListView);
		digestInfoListView.setAdapter(gooddigestAdapter);
	}

	/**
	 * Restarts the list from page 1: clears the rows, scrolls to the top and shows the load bar
	 * unless isRefresh is true.
	 */
	private void doGooddigestListTask(boolean isRefresh) {
		int pageID = 1;
		if (this.digestInfoItems != null) {
			digestInfoItems.clear();
		}
		if (digestInfoListView != null) {
			digestInfoListView.setSelection(0); // 把滚动条定位到起始位置
		}
		if (!isRefresh) {
			showLoadBar("努力加载");
		}

		HashMap<String, String> digestParams = new HashMap<String, String>();
		HashMap<String, Object> commandMap = new HashMap<String, Object>();
		digestParams.put("pageId", Integer.toString(pageID));
		try {
			doTaskAsync(1025,
					"http://www.readers.example:6001/dailyword/dailyWordList", digestParams);
			// The command map is stored only if doTaskAsync does not throw; otherwise the earlier
			// map stays, which is null before the first success.
			commandMap.put("params", digestParams);
			this.setLatestCommandMap(commandMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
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
	 * One instance serves both the back image and the back text, and either tap closes the
	 * activity.
	 */
	private class backClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			UiGoodDigest.this.finish();
		}
	}

	/**
	 * Message 5 carries a bitmap in obj and a type and data string in its bundle; only type
	 * "digest" is handled.
	 */
	private class GooddigestListHandler extends BaseHandler {
		private String type;
		private String imgUrl;
		private ImageView imgV;

		public GooddigestListHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					type = msg.getData().getString("type");
					// A missing type makes equals throw, and the catch below then prints the trace
					// and shows the message as a toast.
					if (type.equals("digest")) {
						imgUrl = msg.getData().getString("data");
						// The image view is found by a tag equal to the URL, so a row that has
						// scrolled out of view gives null and its bitmap is dropped.
						imgV = (ImageView) digestInfoListView
								.findViewWithTag(imgUrl);
						if (imgV != null) {
							if (msg.obj != null)
								imgV.setImageBitmap((Bitmap) msg.obj);
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.ui.toast(e.getMessage());
			}
		}
	}

	/**
	 * @return the latestCommandMap
	 */
	public HashMap<String, Object> getLatestCommandMap() {
		return latestCommandMap;
	}

	/**
	 * @param latestCommandMap
	 *            the latestCommandMap to set
	 */
	public void setLatestCommandMap(HashMap<String, Object> latestCommandMap) {
		this.latestCommandMap = latestCommandMap;
	}

	/**
	 * Pages forward by editing the stored params map in place: for example, pageId "3" becomes "4"
	 * before the request is sent. The next pull therefore asks for page 5 even if page 4 has not
	 * answered.
	 */
	@Override
	public void onLoad() {
		HashMap<String, Object> commandMap = this.getLatestCommandMap();
		if (commandMap != null) {
			HashMap<String, String> digestParams = (HashMap<String, String>) commandMap
					.get("params");
			// get信息列表中对应的当前页数
			String pageId = digestParams.get("pageId");
			int currentPage = Integer.parseInt(pageId);
			digestParams.put("pageId", Integer.toString(currentPage + 1));
			try {
				doTaskAsync(1025,
						"http://www.readers.example:6001/dailyword/dailyWordList", digestParams);
				commandMap.put("params", digestParams);
				this.setLatestCommandMap(commandMap);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {

		Log.i("zyt", "start");

		ArrayList<HashMap<String, Object>> allData = new ArrayList<HashMap<String, Object>>();
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1025:
			// The load bar and the list's loading footer are both cleared before the code is
			// checked, so they go away on every response to task 1025.
			hideLoadBar(null);
			digestInfoListView.loadingComplete();

			try {

				if (!message.getCode().equals("10000")) {
					if (this.isHasResult == true) {
						digestInfoListView.allDataLoadingComplete();
						return;
					} else {
						// Reached when no page has loaded yet: the list container is hidden and
						// the empty-state layout is shown in its place.
						findViewById(R.id.lay).setVisibility(View.GONE);
						findViewById(R.id.no_lay).setVisibility(View.VISIBLE);
						return;
					}
				}

				mdigestList = (ArrayList<Dailyword>) message
						.getResultList("Dailyword");
				this.isHasResult = true;
				allData = AppUtil.dataToList(mdigestList, new String[] { "id",
						"content", "image_name", "is_collect", "author",
						"bookname" });
				// Pages are appended, so rows build up across onLoad calls; only
				// doGooddigestListTask clears them.
				digestInfoItems.addAll(allData);
				gooddigestAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Tasks 1074 and 1075 change the row at the adapter's current position, setting is_collect
		// to "1" or "0", and then redraw only that row. Any other code leaves the row as it was.
		case 1074:
			if (message.getCode().equals("10000")) {
				int v = gooddigestAdapter.getPosition();
				((HashMap<String, Object>) gooddigestAdapter.getItem(v)).put(
						"is_collect", "1");
				gooddigestAdapter.updateView(v);
			}
			break;
		case 1075:
			if (message.getCode().equals("10000")) {
				int pos = gooddigestAdapter.getPosition();
				((HashMap<String, Object>) gooddigestAdapter.getItem(pos)).put(
						"is_collect", "0");
				gooddigestAdapter.updateView(pos);
			}
			break;
		case 1088:
			// Only this task trims the code before comparing it; a code other than "10000" shows
			// the server's message as a toast.
			if (message.getCode().trim().equals("10000")) {
				this.toast("分享成功");
			} else {
				this.toast(message.getMessage());
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Pass-through overrides that keep the base class handling for plain-text results, bare
	 * completions and network errors.
	 */
	@Override
	public void onTaskComplete(int taskId, String httpResult) {
		super.onTaskComplete(taskId, httpResult);
	}

	@Override
	public void onTaskComplete(int taskId) {
		super.onTaskComplete(taskId);
	}

	@Override
	public void onNetworkError(int taskId) {
		super.onNetworkError(taskId);
	}
}
