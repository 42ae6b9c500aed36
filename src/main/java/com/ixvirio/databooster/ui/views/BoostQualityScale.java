/*
 * Draws a circular gauge whose sweep is split between a Wi-Fi band and a mobile band. The bands
 * sit on a filled background disc and are cut into MARKERS_COUNT segments by radial separators.
 * All geometry comes from the portrait screen size and dimension resources, computed in a fixed
 * order because each step reads the one before. setValues turns Wi-Fi and mobile byte totals into
 * a Wi-Fi angle snapped to whole markers. loadAnimation makes onDraw grow the Wi-Fi band to the
 * full sweep one marker per frame, shrink it back, restore the earlier angle and broadcast an end
 * action.
 */
package com.ixvirio.databooster.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.models.DataUsageCalculator;

public class BoostQualityScale extends View {
	private static final DBLogger L = DBLogger.getLogger(BoostQualityScale.class.getSimpleName());
	// определяет, отрисовывается ли данный класс для виджета
	private boolean isForWidget = false;
	
	/**
	 * Canvas angle in degrees, measured clockwise from the 3 o'clock direction, where the scale
	 * begins.
	 */
	private float startAngle;
	private float markerAngle;
	/**
	 * Total sweep of the scale in degrees; markerAngle is this split into MARKERS_COUNT equal
	 * steps.
	 */
	private float angles;
	
	/**
	 * Sweep of the Wi-Fi band from startAngle; the mobile band takes what remains of angles. Both
	 * setValues and the animation set it to a whole number of markerAngle steps.
	 */
	private float wifiAngle;
	
	private float centerX;
	private float centerY;
	
	private RectF wifiOval;
	private RectF mobileOval;
	private RectF internalFrameOval;
	
	private final Paint bgPaint;
	private final Paint wifiPaint;
	private final Paint mobilePaint;
	private final Paint internalFramePaint;
	private final Paint separatorFramePaint;

	/**
	 * Radius of the bands' outer edge; the background disc reaches ScalePadding beyond it.
	 */
	private float externalRadius;
	
	private final float blockHeight;
	private final float blockWidth;
	private final float layoutMarginsOffset;
	private final float scaleTopOffset;
	private float scaleBottom;
	/**
	 * Number of equal segments in the sweep, and also the number of frames in each direction of
	 * the animation.
	 */
	public static final int MARKERS_COUNT = 56;
	
	private boolean showAnimation;
	private boolean isAnimationWayForward;
	/**
	 * Markers filled in the current animation frame, moved by one per frame between 0 and
	 * MARKERS_COUNT.
	 */
	private int animationCounter;
	private float wifiAngleBeforeAnimationStart;	// вспомогательная аннимационная переменная
	private long lastAnimationFrameShownAt;
	
	public BoostQualityScale(Context context) {
		this(context, null);
	}
	
	public BoostQualityScale(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources r = getResources();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		// Sizes are worked out for portrait: the shorter side is always treated as the width, so
		// rotation does not change them.
		if (screenWidth > screenHeight)
		{
			screenWidth = metrics.heightPixels;
			//noinspection SuspiciousNameCombination
			screenHeight = metrics.widthPixels;
		}

		// blockHeight must be set before scaleTopOffset, and both before initScreenDependentValues
		// reads them.
		blockHeight = getBlockHeight(screenHeight);
		layoutMarginsOffset = r.getDimension(R.dimen.QualityScaleLayoutMarginsOffset);
		blockWidth = screenWidth - layoutMarginsOffset;
		scaleTopOffset = blockHeight - r.getDimension(R.dimen.QualityScaleTopOffset);
		
		bgPaint = getBgPaint();
		wifiPaint = getWifiPaint();
		mobilePaint = getMobilePaint();
		internalFramePaint = getInternalFramePaint();
		separatorFramePaint = getSeparatorFramePaint();
		
		initScreenDependentValues();
	}
	
	/**
	 * Steps run in dependency order: getCenterY reads scaleBottom, the radius is derived from
	 * centerY, the start angle needs the radius and scaleBottom, and the ovals need the centre and
	 * radius. setValues runs this again when the widget flag changes.
	 */
	private void initScreenDependentValues() {
		scaleBottom = getScaleBottom();
		
		initCenterCoordinatesAndRadiuses();
		
		initAngles();
		
		initScaleOvals();
	}

	private void initAngles() {
		// The result is the half-width of the unused gap, and the sweep leaves that many degrees
		// free on each side of 90. For example, 60 gives a start of 150, a sweep of 240 and a
		// marker step of 240/56 ≈ 4.29 degrees.
		double initialAngle = getInitialStartAngle();
		startAngle = (float) (90.0 + initialAngle); // полоса начинается снизу: 90 градусов в этих единицах соответствуют низу круга
		angles = (float) (360.0 - 2 * initialAngle);
		markerAngle = (angles/MARKERS_COUNT);
	}
	
	private void initScaleOvals() {
		wifiOval = getWifiOval();
		mobileOval = getMobileOval();
		internalFrameOval = getInternalFrameOval();
	}

	private void initCenterCoordinatesAndRadiuses() {
		Resources r = getResources();
		centerY = getCenterY();
		// With this radius, the top of the circle sits exactly QualityScaleTopOffset below the
		// view's top edge.
		externalRadius = centerY - r.getDimension(R.dimen.QualityScaleTopOffset);
		// In the widget layout the circle is pinned near the left edge; otherwise it is centred in
		// blockWidth.
		if (isForWidget) {
			centerX = externalRadius + r.getDimension(R.dimen.QualityScaleCenterXOffset);
		} else {
			centerX = blockWidth / 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
        try {
		    // Each call draws one frame and posts the next invalidate. Forward frames raise the
		    // counter to MARKERS_COUNT; then the direction flips and backward frames lower it, so
		    // 56 is followed directly by 55. The call that finds the counter at 0 stops the
		    // animation, restores the saved angle, broadcasts the end action and draws the real
		    // values.
		    if (showAnimation) {
			    if (isAnimationWayForward && animationCounter >= MARKERS_COUNT) {
				    isAnimationWayForward = false;
				    animationCounter = MARKERS_COUNT;
				    showBackwardAnimation(canvas);
			    } else if (!isAnimationWayForward && animationCounter <= 0) {
				    showAnimation = false;
				    wifiAngle = wifiAngleBeforeAnimationStart;
				    getContext().sendBroadcast(new Intent("com.ixvirio.databooster.action.DATABOOST_ANIMATION_END"));
				    drawView(canvas);
			    } else {
				    if (isAnimationWayForward) {
					    showForwardAnimation(canvas);
				    } else {
					    showBackwardAnimation(canvas);
				    }
			    }
		    } else {
			    drawView(canvas);
		    }
        } catch (Exception e) {
            L.e(e);
        }
	}

	private void drawView(Canvas canvas) {
        try {
            drawScales(canvas);
	        drawSeparatorFrames(canvas);
        } catch (Exception e) {
            L.e(e);
        }
    }

	private void showForwardAnimation(Canvas canvas) {
        try {
            // The counter goes 1 to MARKERS_COUNT, so the last forward frame shows the Wi-Fi band
            // across the whole sweep.
            wifiAngle = ++animationCounter * markerAngle;
            lastAnimationFrameShownAt = System.currentTimeMillis();
            drawView(canvas);
            postInvalidate();
        } catch (Exception e) {
            L.e(e);
        }
	}
	
	private void showBackwardAnimation(Canvas canvas) {
        try {
            wifiAngle = --animationCounter * markerAngle;
            lastAnimationFrameShownAt = System.currentTimeMillis();
            drawView(canvas);
            postInvalidate();
        } catch (Exception e) {
            L.e(e);
        }
	}
	
	public void loadAnimation() {
		// Calls made while an animation runs are ignored, so the saved angle is never replaced by
		// a frame's value.
		if (!showAnimation) {
			showAnimation = true;
			animationCounter = 0;
			isAnimationWayForward = true;
			wifiAngleBeforeAnimationStart = wifiAngle;
			postInvalidate();
		}
	}
	
	private void drawScales(Canvas canvas) {
        try {
            // The disc is drawn first so both bands and the separators paint over it.
            canvas.drawCircle(centerX, centerY, externalRadius + getResources().getDimension(R.dimen.ScalePadding), bgPaint); // фон

            canvas.drawArc(wifiOval, startAngle, wifiAngle, false, wifiPaint); // полоса Wi-Fi
            // The mobile arc starts where Wi-Fi ends and takes the remaining sweep, so together
            // the two always cover exactly angles degrees.
            canvas.drawArc(mobileOval, startAngle+wifiAngle, angles-wifiAngle, false, mobilePaint); // полоса Mobile
            if (wifiAngle > 0)
                canvas.drawArc(internalFrameOval, startAngle + 1, wifiAngle - 1, false, internalFramePaint);	// внутренняя рамка полосы Wi-Fi, сдвинутая на 1 градус
        } catch (Exception e) {
            L.e(e);
        }
	}
	
	private void drawSeparatorFrames(Canvas canvas) {
        try {
            Resources r = getResources();
            // Inner radii where the ticks stop: the Wi-Fi depth inside the Wi-Fi part, the mobile
            // depth beyond it.
            float wifiInt = externalRadius - r.getDimension(R.dimen.ScaleWifiStrokeHeight);
            float mobileInt = externalRadius - r.getDimension(R.dimen.ScaleMobileStrokeHeight);
            // The loop uses angles shifted by -180 degrees and subtracts cos and sin from the
            // centre. Since cos(a-180) = -cos a, each point lands in the same direction as
            // drawArc's angle a. wifiAng is the end of the Wi-Fi arc in these shifted radians.
            double wifiAng = (wifiAngle - 180 + startAngle) * Math.PI / 180;
            float top = externalRadius + r.getDimension(R.dimen.ScalePadding);
            Path pathInt = new Path();
            // One radial tick per marker step across the whole sweep, each running from the
            // background edge inward. The ticks are stroked in the background colour, so the bands
            // appear cut into segments.
            for (float i = -180 + startAngle; i <= angles - 180 + startAngle; i += markerAngle) {
                double angle = i * Math.PI / 180;
                // внешние Wi-Fi и моб. дистанции одинаковы - радиус круга плюс отступ
                pathInt.moveTo((float) (centerX - top * Math.cos(angle)), (float) (centerY - top * Math.sin(angle)));
                if (angle <= wifiAng + markerAngle) // внутренние дистанции разные, для Wi-Fi и моб. полос, нужно соответственно разным толщинам для них
                    pathInt.lineTo((float) (centerX - wifiInt * Math.cos(angle)), (float) (centerY - wifiInt * Math.sin(angle)));
                else
                    pathInt.lineTo((float) (centerX - mobileInt * Math.cos(angle)), (float) (centerY - mobileInt * Math.sin(angle)));
            }
            pathInt.close();
            canvas.drawPath(pathInt, separatorFramePaint);

            if (wifiAngle > 0) {
                // для дополнительно разделительно границы, между внути бара
                double angle = (wifiAngle - 180 + startAngle - 1) * Math.PI / 180;
                Path path = new Path();
                float frTop = wifiInt - r.getDimension(R.dimen.ScalePadding);
                path.moveTo((float) (centerX - frTop * Math.cos(angle)), (float) (centerY - frTop * Math.sin(angle)));
                float rmBot = frTop - r.getDimension(R.dimen.ScalePadding) * 2;
                path.lineTo((float) (centerX - rmBot * Math.cos(angle)), (float) (centerY - rmBot * Math.sin(angle)));
                path.close();
                canvas.drawPath(path, internalFramePaint);
            }
        } catch (Exception e) {
            L.e(e);
        }
	}

	/**
	 * Half of the screen height left after the status bar, header and margins; for example (1920 -
	 * 75 - 150 - 95) / 2 = 800.
	 */
	private float getBlockHeight(int screenHeight) {
		Resources r = getResources();
		return  (screenHeight - r.getDimension(R.dimen.StatusBarHeight) - r.getDimension(R.dimen.AppHeaderHeight) 
			- r.getDimension(R.dimen.ScaleVerticalMarginsOffset))/2;
	}

	private float getScaleBottom() {
		Resources r = getResources();
		return 
				isForWidget ?
							r.getDimension(R.dimen.QualityScaleBlockHeightWidget) + r.getDimension(R.dimen.ScaleBottomOffsetWidget)
						:
							r.getDimension(R.dimen.QualityScaleBlockHeight) + r.getDimension(R.dimen.ScaleBottomOffset);
	}
	
	// Y центра окружности, проходящей через верхнюю точку t и точки (±offsetX, b)
	private float getCenterY() {
		Resources r = getResources();
		// offsetX is half the data_plan_head image width plus padding, and b is blockHeight less
		// scaleBottom.
		float offsetX = BitmapFactory.decodeResource(r, R.drawable.data_plan_head).getWidth()/2 + r.getDimension(R.dimen.ScalePadding);
		float t = r.getDimension(R.dimen.QualityScaleTopOffset);
		float b = blockHeight - scaleBottom;

		// This comes from setting the centre's distance to the top point equal to its distance to
		// (offsetX, b). Example: t=10, b=110, offsetX=40 gives (100 - 12100 - 1600) / (-200) = 68,
		// so both points are 58 away.
		return (float) ((Math.pow(t, 2) - Math.pow(b, 2) - Math.pow(offsetX, 2))/(2*(t-b)));
	}
	
	/**
	 * The ratio is the cosine of the gap's half-angle measured from the bottom; 0.5 gives 60
	 * degrees. It must lie within [-1, 1], because outside that range Math.acos returns NaN.
	 */
	private double getInitialStartAngle() {
		double chunk = (scaleTopOffset - scaleBottom) - externalRadius;
		double cos = chunk/externalRadius;
		return Math.toDegrees(Math.acos(cos));
	}
	
	private RectF getWifiOval() {
		// Inset by half the Wi-Fi stroke so the stroke's outer edge lands on externalRadius.
		int wifiOffset = (int) (getResources().getDimension(R.dimen.ScaleWifiStrokeHeight) /2);
		return new RectF(centerX - externalRadius + wifiOffset, centerY - externalRadius + wifiOffset, centerX + externalRadius - wifiOffset, centerY + externalRadius - wifiOffset);
	}
	
	private RectF getMobileOval() {
		// The int casts truncate each term. Example: Wi-Fi 20 and mobile 10 give an inset of 14,
		// so the mobile stroke spans R-19 to R-9, with its inner edge one pixel outside the Wi-Fi
		// inner edge at R-20.
		int mobileOffset = (int) getResources().getDimension(R.dimen.ScaleWifiStrokeHeight)
				- (int) (getResources().getDimension(R.dimen.ScaleMobileStrokeHeight) /2)
				- 1;
		return new RectF(centerX - externalRadius + mobileOffset, centerY - externalRadius + mobileOffset, centerX + externalRadius - mobileOffset, centerY + externalRadius - mobileOffset);
	}

	private RectF getInternalFrameOval() {
		Resources r = getResources();
		// Centres the white frame stroke ScalePadding inside the Wi-Fi band's inner edge, plus
		// half the frame width.
		int intermalFrameOffset = (int) (r.getDimension(R.dimen.ScaleWifiStrokeHeight)
				+ r.getDimension(R.dimen.ScalePadding) 
				+ r.getDimension(R.dimen.ScaleInternalFrameWidth)/2);
		return new RectF(centerX - externalRadius + intermalFrameOffset, centerY - externalRadius + intermalFrameOffset,
				centerX + externalRadius - intermalFrameOffset, centerY + externalRadius - intermalFrameOffset);
	}
	
	private Paint getBgPaint() {
		Paint frame = new Paint();
		frame.setAntiAlias(true);
		frame.setStyle(Paint.Style.FILL);
		frame.setColor(getResources().getColor(R.color.QualityScaleBg));
		
		return frame;
	}
	
	private Paint getInternalFramePaint() {
		Paint frame = new Paint();
		frame.setAntiAlias(true);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(getResources().getDimension(R.dimen.ScaleInternalFrameWidth));
		frame.setColor(Color.WHITE);
		
		return frame;
	}
	
	/**
	 * Uses the background colour, the same one the disc is filled with, so the separator ticks
	 * read as gaps.
	 */
	private Paint getSeparatorFramePaint() {
		Paint frame = new Paint();
		frame.setAntiAlias(true);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(getResources().getDimension(R.dimen.ScaleSeparatorFrameWidth));
		frame.setColor(getResources().getColor(R.color.QualityScaleBg));
		
		return frame;
	}
	
	private Paint getWifiPaint() {
		Paint frame = new Paint();
		frame.setAntiAlias(true);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(getResources().getDimension(R.dimen.ScaleWifiStrokeHeight));
		frame.setColor(getResources().getColor(R.color.QualityScaleWifi));
		
		return frame;
	}
	
	private Paint getMobilePaint() {
		Paint frame = new Paint();
		frame.setAntiAlias(true);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(getResources().getDimension(R.dimen.ScaleMobileStrokeHeight));
		frame.setColor(getResources().getColor(R.color.QualityScaleMobile));
		
		return frame;
	}
	
	public void setValues(DataUsageCalculator calc, boolean isForWidget) {
		// Only a change of the widget flag rebuilds the geometry, since centerX and scaleBottom
		// depend on it.
		if (this.isForWidget != isForWidget) {
			this.isForWidget = isForWidget;
			initScreenDependentValues();
		}
		
		long mobileBytes = calc.getTotalMobileBytes();
		long wifiBytes = calc.getTotalWifiBytes();
		
		long total = mobileBytes + wifiBytes;
		// A non-positive total becomes 1 so the division below cannot be by zero; with no bytes at
		// all the Wi-Fi count is 0 and the mobile band fills the sweep.
		if (total <= 0)
			total = 1;

		// Integer division snaps to whole markers: 300 Wi-Fi and 100 mobile bytes give 300*56/400
		// = 42 markers, three quarters of the sweep.
		int wifiCount = (int)(wifiBytes * MARKERS_COUNT / total);
		wifiAngle = wifiCount * markerAngle;
		invalidate();
	}

	public float getExternalRadius() {
		return externalRadius;
	}
}
