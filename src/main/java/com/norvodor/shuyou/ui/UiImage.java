/*
 * Full-screen pager over remote pictures, with one ImageView per entry tagged with its full
 * address url + images[i]. onCreate builds every view with a placeholder, opens at image_position,
 * and then asks loadImage for every picture with type "bigimage". ImageHandler receives finished
 * loads as what-5 messages and gives each bitmap to the views whose tag matches. Tapping any
 * picture closes the screen.
 */
package com.norvodor.shuyou.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseUi;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图浏览：url + images[i]，从 image_position 开始，左右滑动切换
 */
public class UiImage extends BaseUi {

	private BaseHandler mHandler;
	private ViewPager imagePager;
	private TextView imageIndex;
	private List<View> imageViews;
	private String[] images;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_image);

		mHandler = new ImageHandler(this);
		setHandler(mHandler);

		Bundle param = getIntent().getExtras();
		images = param.getStringArray("images");
		// Bundle.getInt yields 0 when "image_position" is missing, so the pager then opens on the
		// first picture.
		int position = param.getInt("image_position");
		url = param.getString("url");

		imageIndex = (TextView) findViewById(R.id.image_index);
		imagePager = (ViewPager) findViewById(R.id.image_pager);

		// 每张图片一个ImageView，点击关闭
		imageViews = new ArrayList<View>();
		for (int i = 0; i < images.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.image_bacl);
			// The tag is the key that joins each request to its result; loadImage below is passed
			// the same string.
			imageView.setTag(url + images[i]);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			imageViews.add(imageView);
		}
		imagePager.setAdapter(new MainViewPagerAdapter(imageViews));
		imagePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				setImageIndex(arg0);
			}
		});
		// When position is 0 the pager is already there and onPageSelected does not fire, so the
		// counter is set directly.
		imagePager.setCurrentItem(position);
		setImageIndex(position);

		// 大图经任务池从缓存或网络加载
		for (int i = 0; i < images.length; i++) {
			// Every picture is requested at once, not only the visible page.
			loadImage(url + images[i], "bigimage");
		}
	}

	private void setImageIndex(int position) {
		// Example: position 0 of 5 pictures shows "1/5".
		imageIndex.setText((position + 1) + "/" + images.length);
	}

	private class ImageHandler extends BaseHandler {

		public ImageHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					String type = msg.getData().getString("type");
					if ("bigimage".equals(type)) {
						String imageUrl = msg.getData().getString("data");
						// 不在ViewPager中的页面也要设置，所以在列表中查找
						for (View imageView : imageViews) {
							// A load with a null bitmap leaves the placeholder. Every view with a
							// matching tag gets the bitmap, so duplicate addresses are all filled.
							if (imageUrl.equals(imageView.getTag()) && msg.obj != null) {
								((ImageView) imageView).setImageBitmap((Bitmap) msg.obj);
							}
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while handling a message is also shown to the user as a toast.
				ui.toast(e.getMessage());
			}
		}
	}
}
