/*
 * A vertical letter strip that splits its height into 26 equal cells and draws one letter per
 * cell. A touch's y position is mapped to a cell, the listener is told the letter under the
 * finger, and that letter is highlighted until the finger lifts or the touch is cancelled.
 */
package com.norvodor.shuyou.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的字母索引栏
 */
public class SelectLetterListView extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int choose = -1;
	private Paint paint = new Paint();

	public SelectLetterListView(Context context) {
		super(context);
	}

	public SelectLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		int singleHeight = height / LETTERS.length;
		paint.setAntiAlias(true);
		paint.setTextSize(singleHeight * 0.7f);
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#33b5e5") : Color.GRAY);
			float xPos = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// Each letter sits on the baseline at the bottom of its cell: in a 520 px view a cell
			// is 20 px, and B's baseline is at 40.
			float yPos = singleHeight * (i + 1);
			canvas.drawText(LETTERS[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A touch at y = 130 in a 520 px view gives 130/520*26 = 6.5, truncated to 6, which is G.
		int c = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			break;
		default:
			// The listener hears only a change of cell inside 0 to 25, so a drag past the strip's
			// ends reports nothing.
			if (c != choose && c >= 0 && c < LETTERS.length) {
				choose = c;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
				}
				invalidate();
			}
			break;
		}
		// Returning true consumes every event, including the first down, so later moves keep
		// arriving here.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
