package com.solmera.picpal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress indicator of a row of dots, one of which is lit and moves on along the row while the
 * view is shown. It stops moving when hidden or detached.
 */
public class ProgressDotView extends View {

	private static final int DOT_COUNT = 3;
	private static final long STEP_INTERVAL = 300;
	private final Paint iDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int iLitDot = 0;

	private final Runnable iStepRunnable = new Runnable() {
		@Override
		public void run() {
			iLitDot = (iLitDot + 1) % DOT_COUNT;
			invalidate();
			postDelayed(this, STEP_INTERVAL);
		}
	};

	public ProgressDotView(Context aContext) {
		super(aContext);
	}

	public ProgressDotView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
		// Wrapped, the row takes three dots of 8 dp with a dot's gap between them.
		float lDensity = getResources().getDisplayMetrics().density;
		int lDesiredHeight = (int) (8 * lDensity) + getPaddingTop() + getPaddingBottom();
		int lDesiredWidth = (int) ((DOT_COUNT * 2 - 1) * 8 * lDensity) + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(lDesiredWidth, aWidthMeasureSpec),
				resolveSize(lDesiredHeight, aHeightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);
		int lWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int lHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Each dot owns an equal slot of the width and is centred in it.
		float lSlot = (float) lWidth / DOT_COUNT;
		float lRadius = Math.min(lSlot / 4, lHeight / 2f);
		float lCentreY = getPaddingTop() + lHeight / 2f;
		for (int i = 0; i < DOT_COUNT; i++) {
			iDotPaint.setColor(i == iLitDot ? Color.WHITE : Color.GRAY);
			aCanvas.drawCircle(getPaddingLeft() + lSlot * i + lSlot / 2, lCentreY, lRadius, iDotPaint);
		}
	}

	@Override
	protected void onVisibilityChanged(View aChangedView, int aVisibility) {
		super.onVisibilityChanged(aChangedView, aVisibility);
		updateStepping();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateStepping();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(iStepRunnable);
		super.onDetachedFromWindow();
	}

	private void updateStepping() {
		removeCallbacks(iStepRunnable);
		if (isShown()) {
			postDelayed(iStepRunnable, STEP_INTERVAL);
		}
	}
}
