/*
 * Draws a text label with a short vertical marker under it, each placed horizontally by a value
 * that setShift divides by 100. Width and height are fixed in the constructor from the portrait
 * screen width and dimension resources. onDraw only reads the label and shifts that setShift
 * stores, so both sit at 0 until it is called.
 */
package com.ixvirio.databooster.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;

public class TodayIndicator extends View {

	private final Paint labelPaint;
	private final Paint markerPaint;
	private String label;
	private final float viewWidth;
	private final float viewHeight;
	private final float markerHeight;
	private float labelShift;
	private float markerShift;
	private float labelWidth;

	public TodayIndicator(Context context) {
		this(context, null);
	}
	
	public TodayIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		if (screenWidth > screenHeight)
		{
			screenWidth = metrics.heightPixels;
			//noinspection SuspiciousNameCombination
			screenHeight = metrics.widthPixels;
		}

		float blockWidth = screenWidth;
		// Half of the portrait screen width after the block margins.
		viewWidth = (blockWidth - getResources().getDimension(R.dimen.QualityScaleTodayBlockMargins))/2;
		markerHeight = getResources().getDimension(R.dimen.QualityScaleTodayMarkerHeight);
		// The dimension divided by 1.2, truncated to whole pixels.
		viewHeight = (int)(getResources().getDimension(R.dimen.QualityScaleTodayViewHeight)/1.2);
		labelPaint = getLabelPaint();
		markerPaint = getMarkerPaint();
		label = getResources().getString(R.string.PerformanceDataBoostTodayLabel);
		labelWidth = labelPaint.measureText(label);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        try {
			// The label's baseline sits markerHeight above the bottom, and the marker runs from
			// that baseline down to the bottom edge.
			canvas.drawText(label, labelShift, viewHeight - markerHeight, labelPaint);
			canvas.drawLine(markerShift, viewHeight - markerHeight, markerShift, viewHeight, markerPaint);
        } catch (Exception e) {
            DBLogger.getLogger().e(e);
        }
	}

	public void setShift(int shiftValue, String labelValue) {
		label = labelValue;
		labelWidth = labelPaint.measureText(label);
		// The label moves over viewWidth less its own width, so at 100 its right edge meets the
		// view's edge. The marker moves over viewWidth - 5 and is kept at least 5 in. Example:
		// width 500, label 100, shift 50 give label x 200 and marker x 247.5; shift 0 gives 0 and
		// 5.
		labelShift = shiftValue * (viewWidth - labelWidth)/100;
		markerShift = shiftValue * (viewWidth - 5)/100;
		if (markerShift < 5)
			markerShift = 5;
		invalidate();
	}
	
	private Paint getLabelPaint() {
		Paint paint = new Paint();
		paint.setTextSize(getResources().getDimension(R.dimen.QualityScaleTodayLabel));
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		
		return paint;
	}
	
	private Paint getMarkerPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setColor(Color.WHITE);
		
		return paint;
	}

	public float getViewWidth() {
		return viewWidth;
	}

	public float getViewHeight() {
		return viewHeight;
	}
}
