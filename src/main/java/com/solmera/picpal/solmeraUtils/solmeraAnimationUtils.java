package com.solmera.picpal.solmeraUtils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.solmera.picpal.solmeraCommon.Logger;

/**
 * Animations that change a view's laid-out size. Each step writes the view's layout params and
 * asks for a new layout, so the parent places the view anew on every frame. The caller sets the
 * duration and listener, and starts the animation on the same view.
 */
public class solmeraAnimationUtils {

	private static final String TAG = "solmeraAnimationUtils";

	/**
	 * Changes the width from its current value to aNewWidth; the height is left alone.
	 */
	public static Animation createChangeWidthAnimation(View aView, int aNewWidth) {
		Logger.d(TAG, "createChangeWidthAnimation: aNewWidth: " + aNewWidth);
		return new ChangeSizeAnimation(aView, aNewWidth, -1);
	}

	/**
	 * Changes width and height from their current values to aNewWidth and aNewHeight.
	 */
	public static Animation createChangeSizeAnimation(View aView, int aNewWidth, int aNewHeight) {
		Logger.d(TAG, "createChangeSizeAnimation: aNewWidth: " + aNewWidth + " aNewHeight: " + aNewHeight);
		return new ChangeSizeAnimation(aView, aNewWidth, aNewHeight);
	}

	/**
	 * A target of -1 leaves that dimension unchanged. The start size is read when the animation
	 * is built.
	 */
	private static class ChangeSizeAnimation extends Animation {
		private final View iView;
		private final int iStartWidth;
		private final int iStartHeight;
		private final int iTargetWidth;
		private final int iTargetHeight;

		ChangeSizeAnimation(View aView, int aTargetWidth, int aTargetHeight) {
			iView = aView;
			iStartWidth = aView.getWidth();
			iStartHeight = aView.getHeight();
			iTargetWidth = aTargetWidth;
			iTargetHeight = aTargetHeight;
		}

		@Override
		protected void applyTransformation(float aInterpolatedTime, Transformation aTransformation) {
			ViewGroup.LayoutParams lParams = iView.getLayoutParams();
			if (lParams == null) {
				return;
			}
			if (iTargetWidth >= 0) {
				lParams.width = iStartWidth + (int) ((iTargetWidth - iStartWidth) * aInterpolatedTime);
			}
			if (iTargetHeight >= 0) {
				lParams.height = iStartHeight + (int) ((iTargetHeight - iStartHeight) * aInterpolatedTime);
			}
			iView.setLayoutParams(lParams);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
