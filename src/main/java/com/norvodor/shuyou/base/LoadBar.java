/*
 * Lazily builds a horizontal bar with a small spinner and a text, attaches it centred over the
 * activity's content, and toggles its visibility. The views are created with the first activity
 * passed to show and are reused by every later call.
 */
package com.norvodor.shuyou.base;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 界面基类的加载条：只由界面显式显示和隐藏
 */
class LoadBar {

	private LinearLayout loadBar;
	private ProgressBar loadBarProgress;
	private TextView loadBarText;

	void show(Activity ui, String text, boolean progress) {
		// Built once; later calls only update the text and the spinner.
		if (loadBar == null) {
			loadBar = new LinearLayout(ui);
			loadBar.setOrientation(LinearLayout.HORIZONTAL);
			loadBar.setGravity(Gravity.CENTER_VERTICAL);
			loadBar.setPadding(24, 16, 24, 16);
			loadBar.setBackgroundColor(0xaa000000);
			loadBarProgress = new ProgressBar(ui, null, android.R.attr.progressBarStyleSmall);
			loadBar.addView(loadBarProgress);
			loadBarText = new TextView(ui);
			loadBarText.setTextColor(Color.WHITE);
			loadBarText.setPadding(12, 0, 0, 0);
			loadBar.addView(loadBarText);
		}
		if (loadBar.getParent() == null) {
			// setContentView 会清掉已加入的视图，需要时重新加入
			ui.addContentView(loadBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		loadBarText.setText(text);
		// GONE rather than INVISIBLE, so the text moves to the left edge when no spinner is shown.
		loadBarProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
		loadBar.setVisibility(View.VISIBLE);
		// Raised above sibling views added after it, so content added later does not cover the
		// bar.
		loadBar.bringToFront();
	}

	void hide() {
		// Hiding before any show does nothing; the view stays attached and is reused by the next
		// show.
		if (loadBar != null) {
			loadBar.setVisibility(View.GONE);
		}
	}
}
