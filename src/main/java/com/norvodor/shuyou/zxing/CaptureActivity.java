/*
 * Camera ownership follows the activity lifecycle: onResume opens the camera and registers this
 * activity for every preview frame. surfaceCreated attaches the preview surface, and onPause
 * detaches the callback, stops the camera and releases it. The found flag makes every frame after
 * the first match return at once.
 */
package com.norvodor.shuyou.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norvodor.shuyou.R;
import com.norvodor.shuyou.ui.UiSearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描图书条码：解码相机预览的每一帧（EAN-13），
 * 找到ISBN后打开 UiSearchResult（extra "bookisbn"）
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private SurfaceView preview;
	private Camera camera;
	private MultiFormatReader reader;
	private boolean found = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);

		preview = (SurfaceView) findViewById(R.id.capture_preview);
		preview.getHolder().addCallback(this);

		// Limiting the hints to EAN-13 keeps the reader from trying other formats on each frame.
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.EAN_13);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		reader = new MultiFormatReader();
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches this activity after
			// release. Nulling camera makes surfaceCreated skip it.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * 预览帧为NV21，前 width*height 字节即亮度
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (found) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The luminance source covers the full preview size with no crop and no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = reader.decodeWithState(bitmap);
			String isbn = result.getText();
			// 图书的EAN-13即ISBN，以978或979开头
			if (isbn.startsWith("978") || isbn.startsWith("979")) {
				found = true;
				Intent intent = new Intent(this, UiSearchResult.class);
				intent.putExtra("bookisbn", (CharSequence) isbn);
				startActivity(intent);
				finish();
			}
		} catch (ReaderException e) {
			// 这一帧没有条码
		} finally {
			// decodeWithState keeps state between calls, so the reader is reset after every frame,
			// whether it decoded or not.
			reader.reset();
		}
	}
}
