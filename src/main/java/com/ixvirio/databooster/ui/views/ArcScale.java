package com.ixvirio.databooster.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ixvirio.databooster.R;
import com.ixvirio.databooster.controller.DBLogger;

/**
 * This class draws the arc scale on the screen
 */
public class ArcScale extends View {
	/**
	 * arc scale attrs
	 */
	protected float scaleAngle;
	protected String[] scaleMarks;
	protected float markWidth;
	protected float longMarkWidth;
	protected float whiteMarkHeight;
	protected float longMarkLength;
	protected float tickMinLength;
	protected float tickMaxLength;
	protected float tickRelativePadding;
	protected float arcToTicksPadding;
	protected float markTextToMarkPadding;
	/**
	 * markWidth is still 0 here. The constructor sets the real value through
	 * initElementsDimensions().
	 */
	protected float arcThickness = markWidth;
	protected float valueDescriptionPadding;
	protected float textSize;
	private float valueDescriptionTextSize;

	/**
	 * scale style
	 */
	protected int style;
	/**
	 * values
	 */
	protected float primaryValue;
	protected float secondaryValue;
	protected float maxValue;
	protected String valueDescription;
	/**
	 * calculated params
	 */
	protected int scaleMarkCount;
	protected int scaleStepCount;
	protected float[] scaleMarkWidths;
	/**
	 * paints
	 */
	protected final Paint P_WHITE;
	/**
	 * drawables
	 */
	protected final Drawable D_PRIMARY_INACTIVE;
	protected final Drawable D_PRIMARY_ACTIVE;
	protected final Drawable D_SECONDARY_INACTIVE;
	protected final Drawable D_SECONDARY_ACTIVE;
    protected final Paint P_BOOST;
    /* Animation fields */
    private long lastAnimationFrameShownAt;
    private float secondaryValueBeforeAnimationStart;
    private float animationCounter;
    private boolean isAnimationWayForward;
    private boolean showAnimation;
    private final static int ANIMATION_DELAY = 20;
    private boolean paintFirstStepAsPrimary;
	
	/**
	 * in most cases
	 * the first scale section contains
	 * primary network ticks
	 * but some times
	 * we do have only secondary network
	 * in this case first section
	 * will be marked as secondary
	 */
	public void setPaintFirstStepAsPrimary(boolean paintFirstStepAsPrimary) {
		this.paintFirstStepAsPrimary = paintFirstStepAsPrimary;
	}
	
	/**
	 * Order matters: arcThickness feeds longMarkLength, which feeds both tick lengths. For
	 * example, markWidth 10 and arcToTicksPadding 5 give whiteMarkHeight 14, arcThickness 7,
	 * longMarkLength 52.5, tickMinLength 30.875 and tickMaxLength 76.
	 */
	private void initElementsDimensions() {
		final Resources resources = getContext().getResources();
		textSize = resources.getDimension(R.dimen.markTextSize);
		scaleAngle = 50f;
		markWidth = resources.getDimension(R.dimen.markWidth);
		whiteMarkHeight = markWidth * 1.4f;
		markTextToMarkPadding = markWidth; //one mark width of padding
		arcThickness = markWidth * 0.7f;
		longMarkWidth = resources.getDimension(R.dimen.longMarkWidth);
		longMarkLength = arcThickness * 7.5f;
		arcToTicksPadding = resources.getDimension(R.dimen.arcToTicksPadding);
		tickRelativePadding = 0.6f;
		tickMinLength = (longMarkLength - arcToTicksPadding) * 0.65f;
		tickMaxLength = (longMarkLength - arcToTicksPadding) * 1.6f;
		valueDescriptionPadding = resources.getDimension(R.dimen.valueDescriptionPadding);
		valueDescriptionTextSize = resources.getDimension(R.dimen.boostValueTextSize);
	}

	public ArcScale(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must run before the paints are built, since they read textSize and
		// valueDescriptionTextSize.
		initElementsDimensions();
		P_WHITE = new Paint();
		P_WHITE.setColor(Color.WHITE);
		P_WHITE.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		P_WHITE.setTextSize(textSize);
		P_WHITE.setAntiAlias(true);
		final Resources resources = context.getResources();
		D_PRIMARY_INACTIVE = resources.getDrawable(R.drawable.tick_3g_inactive);
		D_PRIMARY_ACTIVE = resources.getDrawable(R.drawable.tick_3g_active);
		D_SECONDARY_INACTIVE = resources.getDrawable(R.drawable.tick_wifi_inactive);
		D_SECONDARY_ACTIVE = resources.getDrawable(R.drawable.tick_wifi_active);
        P_BOOST = getBoostValuePaint();
	}
	
	public ArcScale(Context context) {
		this(context, null);
	}
	
	private Paint getBoostValuePaint() {
        Paint P_BOOST = new Paint();
        P_BOOST.setColor(Color.WHITE);
        P_BOOST.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
        P_BOOST.setTextSize(valueDescriptionTextSize);
        P_BOOST.setAntiAlias(true);
        return P_BOOST;
	}

	public void setScaleMarks(String[] scaleMarks) {
		this.scaleMarks = scaleMarks;
		// drawView reads scaleMarks, scaleMarkCount and scaleMarkWidths, so this must be called
		// before the first draw. A null array throws here.
		this.scaleMarkCount = scaleMarks.length;
		//scaleStepCount is one less than marksCount
		this.scaleStepCount = scaleMarkCount - 1;
		// Label widths are cached once, measured with P_WHITE at textSize.
		updateScaleMarkWidths();
	}

	public float getMaxValue() {
		return maxValue;
	}
	
	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public float getPrimaryValue() {
		return primaryValue;
	}
	
	public void setPrimaryValue(float primaryValue) {
		this.primaryValue = primaryValue;
		invalidate();
	}

	public float getSecondaryValue() {
		return secondaryValue;
	}
	
	public void setSecondaryValue(float secondaryValue) {
		this.secondaryValue = secondaryValue;
		invalidate();
	}
	
	public String getValueDescription() {
		return valueDescription;
	}

	public void setValueDescription(String valueDescription) {
		// Null is ignored and the previous description is kept.
		if (valueDescription != null) {
			this.valueDescription = valueDescription;
			invalidate();
		}
	}

	public void setValueDescription(int id) {
		setValueDescription(getContext().getString(id));
	}
	
	public int getScaleMarkCount() {
		return scaleMarkCount;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		/**
		 * height is a quarter of the distance from the
		 * top of the arc to the center of its circle
		 */
		final double side = (double) specWidth / 2d;
		final double halfScaleAngle= scaleAngle * 0.5d;
		// The int cast happens before the division by 4. For example, width 400 gives side 200 and
		// 200 / tan 25° ≈ 428.9, cast to 428; 428 / 4 = 107, plus 7 gives 114. The height spec is
		// not used.
		int scaleHeight = (int) (side / Math.tan(Math.toRadians(halfScaleAngle))) / 4;
		scaleHeight = scaleHeight + 7;
		setMeasuredDimension(specWidth, scaleHeight);
	}
	/**
	 * while the animation is shown the secondary value
	 * runs up to maxValue and back to 0, then the
	 * original secondary value is restored and the
	 * animation end broadcast is sent
	 */
	@Override
	protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (showAnimation) {
                // On reaching maxValue the direction flips, and the counter is clamped so
                // overshoot from the last step is dropped.
                if (isAnimationWayForward && animationCounter >= maxValue) {
                    isAnimationWayForward = false;
                    animationCounter = maxValue;
                    showBackwardAnimation(canvas);
                } else if (!isAnimationWayForward && animationCounter <= 0f) {
                    // Clearing showAnimation stops the postInvalidate loop. The saved value is
                    // restored before the last draw.
                    showAnimation = false;
                    secondaryValue = secondaryValueBeforeAnimationStart;
                    getContext().sendBroadcast(new Intent("com.ixvirio.databooster.action.SPEEDTEST_ANIMATION_END"));
                    drawView(canvas);
                } else if (isAnimationWayForward) {
                    showForwardAnimation(canvas);
                } else
                    showBackwardAnimation(canvas);
            } else
                drawView(canvas);
        } catch (Exception e) {
            // Any drawing error is logged instead of propagating out of onDraw.
            DBLogger.getLogger().e(e);
        }
	}

    /**
     * Advances the animation by one frame at most every ANIMATION_DELAY ms
     */
    private void showForwardAnimation(Canvas canvas) {
        if (System.currentTimeMillis() >= ANIMATION_DELAY + lastAnimationFrameShownAt) {
            // Each step is maxValue/36, about 36 frames each way. At 20 ms or more per frame, one
            // direction takes at least about 0.72 s.
            animationCounter = animationCounter + (maxValue / 36);
            secondaryValue = animationCounter;
            lastAnimationFrameShownAt = System.currentTimeMillis();
        }
        drawView(canvas);
        // Invalidates even when no step was due, so the loop keeps polling the clock.
        postInvalidate();
    }

    /**
     * Moves the animation back by one frame at most every ANIMATION_DELAY ms
     */
    private void showBackwardAnimation(Canvas canvas) {
        if (System.currentTimeMillis() >= ANIMATION_DELAY + lastAnimationFrameShownAt) {
            animationCounter = animationCounter - (maxValue / 36);
            secondaryValue = animationCounter;
            lastAnimationFrameShownAt = System.currentTimeMillis();
        }
        drawView(canvas);
        postInvalidate();
	}
	
	protected void drawView(Canvas canvas) {
		final int viewWidth = getWidth();
		/**
		 * the scale is a part of a circle whose center lies below the view;
		 * x is the horizontal center and r the radius,
		 * so the center of the circle is at (x, r)
		 */
        final float x = viewWidth / 2f;
		// Distance from the top of the view to the circle center. For example, width 400 gives x
		// 200 and r ≈ 428.9.
		final float r = (float) (x / Math.tan(Math.toRadians(scaleAngle / 2f)));

		float y1 = markTextToMarkPadding;
		float y2 = y1 + whiteMarkHeight;
		float x1 = x - markWidth * 0.5f;
		float x2 = x + markWidth * 0.5f;

        final float arcRadius = r - y2;
        // For example, 5 marks give 4 steps of 12.5° each.
        final float angleStep = scaleAngle / scaleStepCount;
		final float tickStartY = y2 + arcThickness + arcToTicksPadding;
		/**
		 * arc length of one step that is available for ticks
		 */
		final float stepArcLength = (float) (Math.toRadians(angleStep) * (arcRadius - tickStartY)) - markWidth * tickRelativePadding;
        final float tickWithPaddingWidth = (1f + tickRelativePadding) * markWidth;
		/**
		 * number of ticks that fit into one step
		 */
        final int stepTickCount = (int) (stepArcLength / tickWithPaddingWidth);
		/**
		 * ticks whose length grows:
		 * all except those of the first step
		 */
		final int defaultSizeTickCount = (scaleMarkCount - 1 - 1) * stepTickCount;
		/**
		 * total count of ticks
		 */
		final int tickCount = (scaleMarkCount - 1) * stepTickCount;

        /**
		 * rotation between two ticks in degrees
		 */
		final float subDegreeAngleStep = angleStep / stepTickCount;

        Paint.FontMetrics metrics = P_WHITE.getFontMetrics();

		float dy = metrics.top;
		canvas.save();
		// metrics.top is negative, so this shifts everything down. Mark labels drawn at baseline 0
		// then fit inside the view.
		canvas.translate(0, -dy);
		int tickCounter = 0;
		/**
		 * painting description
		 * centered under the scale
		 */
		if (!TextUtils.isEmpty(valueDescription)) {
            final float boostMeasuredWidth = P_BOOST.measureText(valueDescription);
			canvas.drawText(valueDescription, x - boostMeasuredWidth / 2f,
					longMarkLength + tickStartY + valueDescriptionPadding, P_BOOST);
		}
		/**
		 * rotate counterclockwise by half of the scale angle
		 * so the scale starts at its left edge
		 */
		canvas.rotate(-scaleAngle/2f, x, r);
		/**
		 * paint the arc
		 */
		P_WHITE.setStyle(Style.STROKE);
		P_WHITE.setStrokeWidth(arcThickness);
		/* left, top, right, bottom */
		canvas.drawArc(new RectF(x - arcRadius, r - arcRadius, x + arcRadius, r + arcRadius), 
				-90f, scaleAngle, false, P_WHITE);
		P_WHITE.setStyle(Style.FILL);
		P_WHITE.setStrokeWidth(longMarkWidth);
		/**
		 * each mark is drawn at the top,
		 * then the canvas is rotated by one step
		 * for the next one
		 */
		String mark;
		float measuredMarkWidth;
		for (int i = 0; i < scaleMarkCount; i++) {
			mark = scaleMarks[i];
			measuredMarkWidth = scaleMarkWidths[i];
			canvas.drawText(mark, x - measuredMarkWidth / 2f, 0f, P_WHITE);
            canvas.drawRect(x1, y1, x2, y2, P_WHITE);
			canvas.drawLine(x, y2, x, y2 + longMarkLength, P_WHITE);
			/**
			 * need to paint local ticks
			 */
			if (i < scaleStepCount) {
				canvas.save();
				/**
				 * the first tick is half a tick step away from the mark
				 */
				canvas.rotate(subDegreeAngleStep/2f, x, r);
				for (int j = 0; j < stepTickCount; j++) {
					/**
					 * ticks of the first step keep the minimal length,
					 * the following ones grow up to the maximal length
					 */
					float tickLength;
					// The counter only advances from step 1 on, so first-step ticks keep
					// tickMinLength. The last tick reaches exactly tickMaxLength. For example, 5
					// marks with 6 ticks per step give 18 growing ticks, and the last one is 18/18
					// = 1.
					if (i > 0)
						++tickCounter;
					tickLength = tickMinLength + (tickMaxLength - tickMinLength) * (tickCounter / (float) defaultSizeTickCount);

                    final Drawable tick = selectTickDrawable(i, j, stepTickCount, tickCount);
                    tick.setBounds((int) (x - markWidth * 0.5f), (int) tickStartY, (int) (x + markWidth * 0.5f), (int) (tickStartY + tickLength));
                    tick.draw(canvas);

					canvas.rotate(subDegreeAngleStep, x, r);
				}
				// Undoes the tick rotations, so the next angleStep rotation lands exactly on the
				// next mark.
				canvas.restore();
			}
			canvas.rotate(angleStep, x, r);
		}
		canvas.restore();
	}

	private void updateScaleMarkWidths() {
		scaleMarkWidths = new float[scaleMarkCount];
		for (int i = 0; i < scaleMarkCount; i++)
			scaleMarkWidths[i] = P_WHITE.measureText(scaleMarks[i]);
	}
	/**
	 * Selects the drawable of a tick from the value in its middle
	 *
	 * @param step
	 *            step of the scale the tick belongs to
	 * @param subStep
	 *            index of the tick within the step
	 * @param stepCount
	 *            number of ticks in one step
	 * @param totalCount
	 *            number of ticks on the whole scale
	 * @return tick drawable
	 */
	private Drawable selectTickDrawable(int step, int subStep,
                                        int stepCount, int totalCount) {
		// Index of the tick on the whole scale; its value is taken at the tick's middle. For
		// example, maxValue 100 over 24 ticks gives 4.1667 per tick, so tick 0 sits at 2.083.
		int end = step * stepCount + subStep;
		float subStepValue = maxValue / totalCount;
		float endValue = end * subStepValue + subStepValue / 2;
        
		// Primary takes precedence. Secondary colors only ticks above the primary value.
		if (endValue < primaryValue) {
			return D_PRIMARY_ACTIVE;
		} else if (endValue < secondaryValue) {
			return step == 0 && paintFirstStepAsPrimary ? D_PRIMARY_ACTIVE : D_SECONDARY_ACTIVE;
		} else {
			return step == 0 && paintFirstStepAsPrimary ? D_PRIMARY_INACTIVE : D_SECONDARY_INACTIVE;
		}
	}

    public void loadAnimation() {
        // Calls during a running animation are ignored; the saved secondary value is not
        // overwritten.
        if (!showAnimation) {
            showAnimation = true;
            animationCounter = 0f;
            isAnimationWayForward = true;
            secondaryValueBeforeAnimationStart = secondaryValue;
            this.postInvalidate();
        }
    }
}
