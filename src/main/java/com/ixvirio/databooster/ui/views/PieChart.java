/*
 * Draws a two-sector pie with a radial gradient on each sector, a grey outline and two boundary
 * radii. The mobile sector is centred on the 225-degree direction and the Wi-Fi sector fills the
 * rest. Centre, radius and gradients are all fixed in the constructor from the portrait screen
 * size, so initDefaults has to run before the paints and the oval are built.
 * setMobileRelativeValue turns a percentage into sector sweeps and requests a redraw.
 */
package com.ixvirio.databooster.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;

/**
 * Pie chart of Wi-Fi and mobile shares.
 */
public class PieChart extends View {


	private final Paint wifiPaint;
	private final Paint mobilePaint;
	private final Paint framePaint;
	private final RectF pieOval;
	private float pieRadius;
	private float centerX;
	private float centerY;
	/**
	 * Sector sweeps in whole degrees; after setMobileRelativeValue they sum to 360.
	 */
	private int mobileValue;
	private int wifiValue;
	private int gradientRadius;
	private float blockHeightOffset;
	private float ovalOffsetY;

	public PieChart(Context context) {
		this(context, null);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults(context);
		wifiPaint = getWifiSectorPaint();
		mobilePaint = getMobileSectorPaint();
		framePaint = getFramePaint();
		pieOval = getPieOval();
	}

	private void initDefaults(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight  = metrics.heightPixels;
		if (screenWidth > screenHeight)
		{
			screenWidth = metrics.heightPixels;
			//noinspection SuspiciousNameCombination
			screenHeight = metrics.widthPixels;
		}
		mobileValue = 0;
		wifiValue = 0;
		Resources r = getResources();
		// Height left below the status bar and app header; the radius and the centre are fractions
		// of it.
		blockHeightOffset = screenHeight - r.getDimension(R.dimen.StatusBarHeight) - r.getDimension(R.dimen.AppHeaderHeight);
		
		initRadiuses(screenWidth);
		initOffsetY();
		initCenter(screenWidth);
	}

	private void initRadiuses(int screenWidth) {
		// The radius is a quarter of the width, capped at 19% of the available height. For
		// example, width 1080 and height 1700 give min(270, 323) = 270.
		pieRadius = screenWidth / 4.0f;
		if (pieRadius > blockHeightOffset * (float)0.19)
			pieRadius = blockHeightOffset * (float)0.19;
		gradientRadius = (int) (pieRadius * 2.5f);
	}

	private void initOffsetY() {
		// The radius cancels out in initCenter, so centerY is 20% of the available height whatever
		// the radius; 1700 gives 340.
		ovalOffsetY = blockHeightOffset * (float)0.2 - pieRadius;
	}

	private void initCenter(int screenWidth) {
		centerX = screenWidth/2.0f;
		centerY = pieRadius + ovalOffsetY;
	}
	
	private Paint getWifiSectorPaint() {
		Resources r = getResources();
		// The gradient takes the centre and radius as they are now, so each shader keeps the
		// geometry set in the constructor.
		RadialGradient gradientWifi = new RadialGradient(centerX, centerY, gradientRadius,
                                                         r.getColor(R.color.WifiScaleGradientEnd), r.getColor(R.color.WifiScaleGradientStart), Shader.TileMode.CLAMP);

		Paint pieSectorWifi = new Paint();
		pieSectorWifi.setAntiAlias(true);
		pieSectorWifi.setDither(true);
		pieSectorWifi.setShader(gradientWifi);
		
		return pieSectorWifi;
	}
	
	private Paint getMobileSectorPaint() {
		Resources r = getResources();
		RadialGradient gradientMobile = new RadialGradient(centerX, centerY, gradientRadius,
                                                         r.getColor(R.color.MobileScaleGradientStart), r.getColor(R.color.MobileScaleGradientEnd), Shader.TileMode.CLAMP);

		Paint pieSectorMobile = new Paint();
		pieSectorMobile.setAntiAlias(true);
		pieSectorMobile.setDither(true);
		pieSectorMobile.setShader(gradientMobile);
		
		return pieSectorMobile;
	}

	private static Paint getFramePaint() {
		Paint frame = new Paint();
		frame.setAntiAlias(true);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(2);
		frame.setColor(Color.LTGRAY);
		
		return frame;
	}

	private RectF getPieOval() {
		return new RectF( centerX - pieRadius,
	            centerY - pieRadius,
	            centerX + pieRadius,
	            centerY + pieRadius );
	}
	
    @Override
    public void onDraw( Canvas canvas ) {
        try {
			// Starting Wi-Fi at 225 + mobile/2 places the mobile sector from 225 - mobile/2 to 225
			// + mobile/2, modulo 360. Example: with 90 degrees of mobile, Wi-Fi starts at 270 and
			// sweeps 270, and mobile starts at 540 (that is, 180) and ends at 270.
			int wifiStartAngle = 225 + mobileValue/2;
			int mobileStartAngle = wifiStartAngle + wifiValue;

			canvas.drawArc(pieOval, wifiStartAngle, wifiValue, true, wifiPaint);
			canvas.drawArc(pieOval, mobileStartAngle, mobileValue, true, mobilePaint);
			canvas.drawOval(pieOval, framePaint);

			// The radii follow the sector boundaries; cos and sin of the same canvas angles match
			// drawArc because the y axis points down.
			Path path = new Path();
			path.moveTo(centerX, centerY);
			path.lineTo((float) (centerX + pieRadius * Math.cos(wifiStartAngle * Math.PI / 180)), (float) (centerY + pieRadius * Math.sin(wifiStartAngle * Math.PI / 180)));

			path.moveTo(centerX, centerY);
			path.lineTo((float) (centerX + pieRadius * Math.cos(mobileStartAngle * Math.PI / 180)), (float) (centerY + pieRadius * Math.sin(mobileStartAngle * Math.PI / 180)));

			path.close();

			canvas.drawPath(path, framePaint);
        } catch (Exception e) {
            DBLogger.getLogger().e(e);
        }
	}

	public void setMobileRelativeValue(int relativeTo100MobileValue) {
		// Integer arithmetic truncates: 33 gives 360*33/100 = 118 degrees of mobile and 242 of
		// Wi-Fi.
		mobileValue = 360 * relativeTo100MobileValue / 100;
		wifiValue = 360 - mobileValue;
		invalidate();
	}
}
