package com.solmera.picpal.customview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.solmera.picpal.solmeraCommon.Logger;

/**
 * The collage image of the detail view. A pinch zooms it between its fitted size and four times
 * that, a drag moves it while zoomed, and a double tap zooms in at the tapped point or back out.
 * The view sees every touch before any OnTouchListener set on it, so a listener that consumes the
 * touches does not stop the zoom. Taps, flings and double taps are also handed to the gesture
 * listeners set on it.
 */
public class CollageImageView extends ImageView {

	private static final String TAG = "CollageImageView";
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private OnCollageImageViewListener iListener = null;
	private GestureDetector.SimpleOnGestureListener iSimpleGestureListener = null;
	private GestureDetector.OnDoubleTapListener iDoubleTapListener = null;
	private GestureDetector iGestureDetector;
	private ScaleGestureDetector iScaleDetector;

	private boolean iIsZoomed = false;
	private float iZoom = 1f;
	private ScaleType iFittedScaleType;
	private final Matrix iZoomMatrix = new Matrix();

	/**
	 * Told about the touches on the image and about zoom changes.
	 */
	public interface OnCollageImageViewListener {
		public void onMove();

		public void onScaleBegins();

		public void onScaleEnds();

		public void pointerCount(int aPointerCount);

		public void onPointDown();

		public void onPointUp();

		public void onZoomIn();

		public void onZoomOut();
	}

	public CollageImageView(Context aContext) {
		super(aContext);
		initDetectors(aContext);
	}

	public CollageImageView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		initDetectors(aContext);
	}

	private void initDetectors(Context aContext) {
		iGestureDetector = new GestureDetector(aContext, new GestureForwarder());
		iScaleDetector = new ScaleGestureDetector(aContext, new ScaleListener());
	}

	public void setOnCollageImageViewListener(OnCollageImageViewListener aListener) {
		iListener = aListener;
	}

	public void setOnSimpleGestureListener(GestureDetector.SimpleOnGestureListener aListener) {
		iSimpleGestureListener = aListener;
	}

	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener aListener) {
		iDoubleTapListener = aListener;
	}

	/**
	 * Puts the image back at its fitted size.
	 */
	public void resetZoom() {
		Logger.d(TAG, "resetZoom called");
		if (!iIsZoomed) {
			return;
		}
		iIsZoomed = false;
		iZoom = 1f;
		setScaleType(iFittedScaleType);
		if (iListener != null) {
			iListener.onZoomOut();
		}
	}

	@Override
	public void setImageDrawable(Drawable aDrawable) {
		super.setImageDrawable(aDrawable);
		// A new image is shown at its fitted size.
		if (iIsZoomed) {
			resetZoom();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent aEvent) {
		if (iListener != null) {
			iListener.pointerCount(aEvent.getPointerCount());
			switch (aEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				iListener.onPointDown();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				iListener.onPointUp();
				break;
			}
		}
		if (getDrawable() != null) {
			iScaleDetector.onTouchEvent(aEvent);
		}
		iGestureDetector.onTouchEvent(aEvent);
		super.dispatchTouchEvent(aEvent);
		// The rest of every gesture must reach the detectors, so the touch is always taken.
		return true;
	}

	/**
	 * Switches from the layout's scale type to a matrix that starts where the fitted image was
	 * drawn.
	 */
	private void startZoom() {
		iFittedScaleType = getScaleType();
		Drawable lDrawable = getDrawable();
		if (iFittedScaleType == ScaleType.FIT_XY) {
			iZoomMatrix.setRectToRect(new RectF(0, 0, lDrawable.getIntrinsicWidth(), lDrawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
		} else {
			iZoomMatrix.set(getImageMatrix());
		}
		setScaleType(ScaleType.MATRIX);
		iIsZoomed = true;
		iZoom = 1f;
		if (iListener != null) {
			iListener.onZoomIn();
		}
	}

	private void zoomBy(float aFactor, float aFocusX, float aFocusY) {
		if (!iIsZoomed) {
			if (aFactor <= 1f) {
				return;
			}
			startZoom();
		}
		float lNewZoom = Math.max(1f, Math.min(MAX_ZOOM, iZoom * aFactor));
		float lFactor = lNewZoom / iZoom;
		iZoom = lNewZoom;
		iZoomMatrix.postScale(lFactor, lFactor, aFocusX, aFocusY);
		keepImageInView();
		setImageMatrix(iZoomMatrix);
	}

	private void moveBy(float aDistanceX, float aDistanceY) {
		iZoomMatrix.postTranslate(-aDistanceX, -aDistanceY);
		keepImageInView();
		setImageMatrix(iZoomMatrix);
		if (iListener != null) {
			iListener.onMove();
		}
	}

	/**
	 * An image side larger than the view may not leave a gap at its edges; a smaller one stays
	 * centred.
	 */
	private void keepImageInView() {
		Drawable lDrawable = getDrawable();
		if (lDrawable == null) {
			return;
		}
		RectF lImageRect = new RectF(0, 0, lDrawable.getIntrinsicWidth(), lDrawable.getIntrinsicHeight());
		iZoomMatrix.mapRect(lImageRect);
		float lDeltaX = 0, lDeltaY = 0;
		if (lImageRect.width() <= getWidth()) {
			lDeltaX = (getWidth() - lImageRect.width()) / 2 - lImageRect.left;
		} else if (lImageRect.left > 0) {
			lDeltaX = -lImageRect.left;
		} else if (lImageRect.right < getWidth()) {
			lDeltaX = getWidth() - lImageRect.right;
		}
		if (lImageRect.height() <= getHeight()) {
			lDeltaY = (getHeight() - lImageRect.height()) / 2 - lImageRect.top;
		} else if (lImageRect.top > 0) {
			lDeltaY = -lImageRect.top;
		} else if (lImageRect.bottom < getHeight()) {
			lDeltaY = getHeight() - lImageRect.bottom;
		}
		iZoomMatrix.postTranslate(lDeltaX, lDeltaY);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector aDetector) {
			if (iListener != null) {
				iListener.onScaleBegins();
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector aDetector) {
			zoomBy(aDetector.getScaleFactor(), aDetector.getFocusX(), aDetector.getFocusY());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector aDetector) {
			// Pinched back to the fitted size ends the zoom.
			if (iIsZoomed && iZoom <= 1.01f) {
				resetZoom();
			}
			if (iListener != null) {
				iListener.onScaleEnds();
			}
		}
	}

	/**
	 * Drags move the zoomed image; everything else goes on to the listeners set on the view.
	 */
	private class GestureForwarder extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent aEvent) {
			if (iSimpleGestureListener != null) {
				iSimpleGestureListener.onDown(aEvent);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent aFirst, MotionEvent aSecond, float aDistanceX, float aDistanceY) {
			if (iIsZoomed && !iScaleDetector.isInProgress()) {
				moveBy(aDistanceX, aDistanceY);
				return true;
			}
			return iSimpleGestureListener != null && iSimpleGestureListener.onScroll(aFirst, aSecond, aDistanceX, aDistanceY);
		}

		@Override
		public boolean onFling(MotionEvent aFirst, MotionEvent aSecond, float aVelocityX, float aVelocityY) {
			return iSimpleGestureListener != null && iSimpleGestureListener.onFling(aFirst, aSecond, aVelocityX, aVelocityY);
		}

		@Override
		public void onLongPress(MotionEvent aEvent) {
			if (iSimpleGestureListener != null) {
				iSimpleGestureListener.onLongPress(aEvent);
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent aEvent) {
			if (iDoubleTapListener != null) {
				return iDoubleTapListener.onSingleTapConfirmed(aEvent);
			}
			return iSimpleGestureListener != null && iSimpleGestureListener.onSingleTapConfirmed(aEvent);
		}

		@Override
		public boolean onDoubleTap(MotionEvent aEvent) {
			// A listener that handles the double tap itself keeps the zoom as it is.
			if (iDoubleTapListener != null && iDoubleTapListener.onDoubleTap(aEvent)) {
				return true;
			}
			if (getDrawable() == null) {
				return false;
			}
			if (iIsZoomed) {
				resetZoom();
			} else {
				zoomBy(DOUBLE_TAP_ZOOM, aEvent.getX(), aEvent.getY());
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent aEvent) {
			return iDoubleTapListener != null && iDoubleTapListener.onDoubleTapEvent(aEvent);
		}
	}
}
