/*
 * Draws the ImageView's content through a rounded-rectangle clip covering the whole view.
 */
package com.norvodor.shuyou.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片（小组封面）
 */
public class RoundImageView extends ImageView {

	private Path clipPath = new Path();
	private RectF rect = new RectF();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The corner radius is an eighth of the shorter side, so a 160x120 view gets 15 px
		// corners. The path and rect are reused on every draw, and save and restore confine the
		// clip to this draw.
		float radius = Math.min(getWidth(), getHeight()) / 8f;
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
