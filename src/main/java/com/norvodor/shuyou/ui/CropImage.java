/*
 * Lets the user move a fixed-size square over a picture and saves the covered pixels as a JPEG.
 * onCreate decodes the picture from the path in the intent and hands the same Bitmap to CropView.
 * CropView keeps the square in bitmap pixels and converts to screen coordinates only when drawing
 * or dragging. saveCropImage reads that square back and cuts it from the Bitmap, and either button
 * or the header finishes the activity with a result code for the caller.
 */
package com.norvodor.shuyou.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 裁剪图片：在图片上拖动正方形选框，确定后把选中部分写入
 * 外部存储的 picture_temp.jpg，返回 RESULT_OK
 */
public class CropImage extends BaseUi {

	private CropView cropView;
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);

		// The intent must carry "picturePath" in its extras.
		String picturePath = getIntent().getExtras().getString("picturePath");
		bitmap = ImageUtil.getBitmap(picturePath);

		ImageView img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		TextView tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText("裁剪图片");

		cropView = new CropView(this, bitmap);
		((FrameLayout) findViewById(R.id.crop_layout)).addView(cropView);

		MyClickListener clickListener = new MyClickListener();
		img_head_ico.setOnClickListener(clickListener);
		tv_head_title.setOnClickListener(clickListener);
		((Button) findViewById(R.id.crop_ok)).setOnClickListener(clickListener);
		((Button) findViewById(R.id.crop_cancel)).setOnClickListener(clickListener);
	}

	/**
	 * 保存选中部分到 picture_temp.jpg
	 */
	private void saveCropImage() {
		// The square is already in bitmap pixels, so it cuts the bitmap with no scaling; rounding
		// moves each edge to the nearest whole pixel.
		Rect rect = cropView.getCropRect();
		Bitmap cropBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top,
				rect.width(), rect.height());
		// Each crop overwrites the same file in the external storage root.
		File file = new File(Environment.getExternalStorageDirectory() + "/picture_temp.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			cropBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			setResult(Activity.RESULT_OK);
		} catch (Exception e) {
			e.printStackTrace();
			toast("图片保存失败");
			setResult(Activity.RESULT_CANCELED);
		}
		// Finishes after either outcome, so the caller always gets a result.
		finish();
	}

	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.crop_ok:
				saveCropImage();
				break;
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
			case R.id.crop_cancel:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 显示图片和正方形选框，选框以图片坐标保存，拖动可移动
	 */
	private static class CropView extends View {

		private Bitmap bitmap;
		/** 选框（图片坐标） */
		private RectF cropRect;
		private Paint paint = new Paint();
		private float lastX;
		private float lastY;
		/**
		 * Bitmap-to-view factor, recomputed by each imageRect call.
		 */
		private float scale = 1;

		public CropView(Context context, Bitmap bm) {
			super(context);
			bitmap = bm;
			// 初始选框：短边的4/5，居中
			float size = Math.min(bm.getWidth(), bm.getHeight()) * 4 / 5;
			float left = (bm.getWidth() - size) / 2;
			float top = (bm.getHeight() - size) / 2;
			cropRect = new RectF(left, top, left + size, top + size);
		}

		public Rect getCropRect() {
			Rect rect = new Rect();
			cropRect.round(rect);
			return rect;
		}

		/** 图片在控件中的显示区域 */
		private RectF imageRect() {
			// Fits the whole bitmap in the view, centred: a 1000x600 bitmap in a 500x500 view
			// gives scale 0.5, drawn at 500x300 from top 100.
			scale = Math.min((float) getWidth() / bitmap.getWidth(),
					(float) getHeight() / bitmap.getHeight());
			float w = bitmap.getWidth() * scale;
			float h = bitmap.getHeight() * scale;
			float left = (getWidth() - w) / 2;
			float top = (getHeight() - h) / 2;
			return new RectF(left, top, left + w, top + h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			RectF image = imageRect();
			canvas.drawBitmap(bitmap, null, image, null);
			// Maps the square to view coordinates: each view edge is the image edge plus the
			// bitmap offset times scale.
			RectF crop = new RectF(image.left + cropRect.left * scale,
					image.top + cropRect.top * scale,
					image.left + cropRect.right * scale,
					image.top + cropRect.bottom * scale);
			// 选框外变暗
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			// Four bands, above, below, left and right of the square, dim everything but the
			// square without overlapping.
			canvas.drawRect(image.left, image.top, image.right, crop.top, paint);
			canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, paint);
			canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, paint);
			canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.WHITE);
			canvas.drawRect(crop, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Called for its side effect of updating scale to the current view size.
				imageRect();
				// Turns a move in view pixels into bitmap pixels: 10 px at scale 0.5 moves the
				// square 20.
				float dx = (event.getX() - lastX) / scale;
				float dy = (event.getY() - lastY) / scale;
				lastX = event.getX();
				lastY = event.getY();
				// 选框不能移出图片
				dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
				dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
				cropRect.offset(dx, dy);
				invalidate();
				break;
			default:
				break;
			}
			// Returning true keeps the MOVE events of the gesture coming.
			return true;
		}
	}
}
