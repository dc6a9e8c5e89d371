/*
 * Shows every city from the T_City table in a list and returns the one the user taps to the caller
 * as a "city" extra with RESULT_OK. onCreate prepares the database with DBManager, opens
 * city_name.db under DB_PATH, loads all rows sorted by NameSort, and closes it again. The
 * ListAdapter constructor fills alphaIndexer and sections, which the letter sidebar listener then
 * reads. Touching a letter jumps the list to the first city with that NameSort and shows the key
 * in a floating overlay that hides 1.5 s after the last touch. Each way out removes the overlay
 * from the WindowManager before finish().
 */
package com.norvodor.shuyou.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.db.DBManager;
import com.norvodor.shuyou.model.CityInfo;
import com.norvodor.shuyou.widget.SelectLetterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 城市选择列表
 */
public class UiCityList extends Activity
{
	private ListView mCityList;
	private SelectLetterListView letterListView;
	/**
	 * Open only inside onCreate, long enough for getCityNames to read the rows; it is closed
	 * straight after.
	 */
	private SQLiteDatabase database;
	private ArrayList<CityInfo> mCityNames;
	/**
	 * Maps each NameSort value to the list position of its first city, e.g. sorted keys A, A, B
	 * give A→0 and B→2.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Same length as the city list; only the first position of each NameSort group holds that key,
	 * the rest stay null. The letter listener only reads positions taken from alphaIndexer, which
	 * are always filled slots.
	 */
	private String[] sections;
	private Handler handler;
	private OverlayThread overlayThread;
	private TextView selectNum;
	private BaseAdapter adapter;
	private WindowManager windowManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);

		mCityList = (ListView) findViewById(R.id.city_list);
		letterListView = (SelectLetterListView) findViewById(R.id.cityLetterListView);
		// 将数据库复制
		DBManager dbManager = new DBManager(this);
		// The open/close pair runs before the direct open below, which needs city_name.db to be in
		// place under DB_PATH.
		dbManager.openDatabase();
		dbManager.closeDatabase();

		database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
				+ "city_name.db", null);
		// 读取数据库填充ListView
		mCityNames = getCityNames();

		// getCityNames must run before this close because it reads through the database field.
		database.close();
		initHeadView();
		setHeadTitle("选择城市");
		letterListView.setOnTouchingLetterChangedListener(
				new LetterListViewListener());
		// The ListAdapter constructor, reached from setAdapter, assigns a new map to this field,
		// replacing this empty one.
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		// The overlay is added straight to the window manager. Each exit path in this class
		// removes it before finish(); onDestroy removes it when the activity goes otherwise
		// (rotation, or the system destroying it).
		initOverlay();
		setAdapter(mCityNames);
		mCityList.setOnItemClickListener(new CityListOnItemClick());
	}

	private ImageView img_head_ico = null;
	private ImageView img_head_link_1 = null;
	private ImageView img_head_link_2 = null;
	private TextView tv_head_title = null;

	/**
	 * 初始化头部控件视图
	 */
	private void initHeadView()
	{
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

	/**
	 * 设置头部标题
	 * 
	 * @param title
	 *            标题内容
	 */
	private void setHeadTitle(String title)
	{
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	/**
	 * 读取所有城市名称
	 * 
	 * @return
	 */
	private ArrayList<CityInfo> getCityNames()
	{
		ArrayList<CityInfo> names = new ArrayList<CityInfo>();

		// Sorting by NameSort puts equal keys next to each other, which the adapter's group
		// headers and index depend on. An empty table gives an empty list and no index entries.
		Cursor cursor = database.rawQuery("SELECT * FROM T_City ORDER BY NameSort", null);
		for (int i = 0; i < cursor.getCount(); i++)
		{
			cursor.moveToPosition(i);
			CityInfo cityModel = new CityInfo();
			cityModel.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
			cityModel.setNameSort(cursor.getString(cursor.getColumnIndex("NameSort")));
			names.add(cityModel);
		}
		cursor.close();
		return names;
	}

	/**
	 * 设置城市列表的适配器
	 * 
	 * @param list
	 */
	private void setAdapter(List<CityInfo> list)
	{
		// getCityNames never returns null, so in onCreate the adapter is always set.
		if (list != null)
		{
			adapter = new ListAdapter(this, list);
			mCityList.setAdapter(adapter);
		}
	}

	/**
	 * 初始化汉语拼音首字母弹出提示框
	 */
	private void initOverlay()
	{
		selectNum = (TextView) LayoutInflater.from(this).inflate(
				R.layout.number_selected, null);
		selectNum.setVisibility(View.GONE);
		// The overlay is neither touchable nor focusable, so touches and keys still reach the
		// activity underneath it.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(selectNum, lp);
	}

	@Override
	protected void onDestroy()
	{
		// A non-null parent means the view is still attached to the window manager, so it is
		// removed only in that case.
		if (selectNum.getParent() != null)
		{
			windowManager.removeView(selectNum);
		}
		super.onDestroy();
	}

	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back removes the overlay before finishing. The method returns true for every key, so no
		// other key gets default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			windowManager.removeView(selectNum);
			finish();
		}
		return true;
	}

	/**
	 * ListView的点击监听，
	 */
	class CityListOnItemClick implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			CityInfo cityModel = (CityInfo) (mCityList.getAdapter().getItem(position));
			String city = cityModel.getCityName().toString().trim();
			Bundle param = null;
			// A name that is empty after trimming does nothing and leaves the screen open;
			// otherwise the caller's own intent carries the result back.
			if (city.length() > 0)
			{
				param = new Bundle();
				param.putString("city", city);
				setResult(RESULT_OK, getIntent().putExtras(param));
				windowManager.removeView(selectNum);
				finish(); // 完成后，结束
			}
		}
	}

	/**
	 * 字母索引栏的触摸监听
	 */
	private class LetterListViewListener implements
			SelectLetterListView.OnTouchingLetterChangedListener
	{
		@Override
		public void onTouchingLetterChanged(final String s)
		{
			// Letters with no city are ignored. Touching B with B→2 selects row 2, shows
			// sections[2] = "B", and restarts the 1500 ms hide timer; removing the pending
			// callback first means the overlay hides 1.5 s after the last letter change.
			if (alphaIndexer.get(s) != null)
			{
				int position = alphaIndexer.get(s);
				mCityList.setSelection(position);
				selectNum.setText(sections[position]);
				selectNum.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1500);
			}
		}
	}

	/**
	 * 隐藏首字母提示框
	 */
	private class OverlayThread implements Runnable
	{
		@Override
		public void run()
		{
			// Posted through handler, which was created in onCreate, so it runs on the main thread
			// and may change the view.
			selectNum.setVisibility(View.GONE);
		}

	}

	/**
	 * 城市列表的内容加载适配器
	 */
	private class ListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<CityInfo> list;

		/**
		 * 构造方法
		 * 
		 * @param context
		 *            上下文
		 * @param list
		 *            城市信息
		 */
		public ListAdapter(Context context, List<CityInfo> list)
		{
			this.inflater = LayoutInflater.from(context);
			this.list = list;
			// Row 0 is compared against " ", so it always starts a group; after that, each change
			// of NameSort records its first position.
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[list.size()];
			for (int i = 0; i < list.size(); i++)
			{
				// 当前汉语拼音首字母
				String currentStr = list.get(i).getNameSort();
				// 上一个汉语拼音首字母
				String previousStr = (i - 1) >= 0 ? list.get(i - 1).getNameSort() : " ";
				if (!previousStr.equals(currentStr))
				{
					String name = list.get(i).getNameSort();
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.city_list_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(list.get(position).getCityName());
			String currentStr = list.get(position).getNameSort();
			String previousStr = (position - 1) >= 0 ? list.get(position - 1).getNameSort()
					: " ";
			// Uses the same rule as the constructor, so a header shows only on a group's first
			// row. Hiding it in the else branch clears any header left on a recycled view.
			if (!previousStr.equals(currentStr))
			{
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else
			{
				holder.alpha.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder
		{
			TextView alpha;
			TextView name;
		}
	}

	/**
	 * 
	 * 按钮监听
	 */
	private class MyClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				// The icon and the title both act as back.
				case R.id.img_head_bar_icon:
				case R.id.tv_head_bar_title:
					windowManager.removeView(selectNum);
					finish();
					break;
			}
		}
	}
}
