/*
 * Feeds one page of a face grid: a fixed slice of the application's face images followed by a
 * delete cell. The page number given at construction picks the slice. Every page reads the same
 * face array, so page n covers entries n*NUM through n*NUM+NUM-1.
 */
package com.norvodor.shuyou.push.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;

/**
 * 一页表情：PushApplication.NUM 个表情，最后一格是删除键
 */
public class FaceAdapter extends BaseAdapter {

	private Context mContext;
	private int currentPage;
	private Integer[] faces;

	public FaceAdapter(Context context, int currentPage) {
		this.mContext = context;
		this.currentPage = currentPage;
		// The array follows the face map's iteration order, so the pages line up only while that
		// order stays the same.
		faces = PushApplication.getInstance().getFaceMap().values().toArray(new Integer[0]);
	}

	@Override
	public int getCount() {
		return PushApplication.NUM + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		if (position == PushApplication.NUM) {
			imageView.setImageResource(R.drawable.face_del);
		} else {
			// For example, with NUM 20, page 2 and position 3, this shows faces[43]; currentPage *
			// NUM + NUM - 1 must be within the array.
			imageView.setImageResource(faces[currentPage * PushApplication.NUM + position]);
		}
		return imageView;
	}
}
