/*
 * Shows the local picture at the "path" extra full-screen, decoded through ImageUtil.getBitmap,
 * and closes when it is tapped.
 */
package com.norvodor.shuyou.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.util.ImageUtil;

/**
 * 发表前预览本地图片（extra "path"），点击关闭
 */
public class UiImageBig extends BaseUi {

	private ImageView imageBig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_image_big);

		String path = getIntent().getExtras().getString("path");
		imageBig = (ImageView) findViewById(R.id.image_big);
		imageBig.setImageBitmap(ImageUtil.getBitmap(path));
		imageBig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
