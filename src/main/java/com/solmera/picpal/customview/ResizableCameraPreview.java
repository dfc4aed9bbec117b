package com.solmera.picpal.customview;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.solmera.picpal.solmeraCommon.Logger;

/**
 * The camera preview that the screens place in a container of any size. CameraPreview already
 * fits the preview to the space its surface is given and reports the size it chose, so this class
 * extends it and adds what its callers use on top: one shared instance for the gallery tiles, the
 * shutter and flash calls under the names the camera screen uses, and a hand-on of live preview
 * frames.
 */
public class ResizableCameraPreview extends CameraPreview {

	private static final String TAG = "ResizableCameraPreview";
	private static ResizableCameraPreview iResizablePreview = null;
	private onPreviewActionCallback iPreviewActionCallback = null;

	/**
	 * Receives every preview frame while it is set.
	 */
	public interface onPreviewActionCallback {
		public void onPreviewFrameAvailable(byte[] aData, Camera aCamera);
	}

	public ResizableCameraPreview(Activity aActivity, int aCameraId, int aTimeDifference,
			boolean aShouldReleaseCamera, int aQualityLevel) {
		super(aActivity, aCameraId, aTimeDifference, aShouldReleaseCamera, aQualityLevel);
		Logger.d(TAG, "constructor called");
	}

	/**
	 * Returns the shared preview. It is reused while it still holds an open camera; otherwise a
	 * new one is built for the given camera.
	 */
	public static ResizableCameraPreview getInstance(Activity aActivity, int aCameraId,
			int aTimeDifference, boolean aShouldReleaseCamera, int aQualityLevel) {
		Logger.d(TAG, "getInstance()++");
		if (iResizablePreview == null || iResizablePreview.mCamera == null) {
			iResizablePreview = new ResizableCameraPreview(aActivity, aCameraId, aTimeDifference,
					aShouldReleaseCamera, aQualityLevel);
		}
		Logger.d(TAG, "getInstance()--");
		return iResizablePreview;
	}

	/**
	 * Releases the camera as CameraPreview does, and drops the shared instance if it is this one,
	 * so that a released preview does not keep its Activity.
	 */
	@Override
	public void releaseCamera() {
		super.releaseCamera();
		if (iResizablePreview == this) {
			iResizablePreview = null;
		}
	}

	/**
	 * Opens the camera as CameraPreview does, then hands frames on again if a frame callback is
	 * set.
	 */
	@Override
	public boolean openCamera() {
		boolean lResult = super.openCamera();
		if (lResult) {
			applyPreviewActionCallback();
		}
		return lResult;
	}

	/**
	 * A preview that was handed a surface without an open camera (the shared gallery instance is
	 * placed before anyone opens it) opens its camera here, so that the surface has a camera to
	 * show.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder aHolder) {
		if (mCamera == null) {
			Logger.d(TAG, "surfaceCreated: no camera open. Opening");
			if (openCamera()) {
				extractSupportedPreviewAndCameraSizesList();
			}
		}
		super.surfaceCreated(aHolder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder aHolder, int aFormat, int aWidth, int aHeight) {
		if (mCamera == null) {
			Logger.e(TAG, "surfaceChanged: camera could not be opened. Return");
			return;
		}
		super.surfaceChanged(aHolder, aFormat, aWidth, aHeight);
	}

	/**
	 * Sets the receiver of preview frames; null stops the hand-on.
	 */
	public void setOnPreviewActionCallback(onPreviewActionCallback aCallback) {
		Logger.d(TAG, "setOnPreviewActionCallback called");
		iPreviewActionCallback = aCallback;
		applyPreviewActionCallback();
	}

	private void applyPreviewActionCallback() {
		if (iPreviewActionCallback == null) {
			setPreviewCallback(null);
		} else {
			setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] aData, Camera aCamera) {
					if (iPreviewActionCallback != null) {
						iPreviewActionCallback.onPreviewFrameAvailable(aData, aCamera);
					}
				}
			});
		}
	}

	/**
	 * Takes the picture now. It reaches the countdown listener's pictureResult.
	 */
	public void captureImage() {
		Logger.d(TAG, "captureImage called");
		takePicture();
	}

	public boolean isCameraFlashPresent() {
		return isFlashPresent();
	}

	public void enableFlash() {
		turnOnFlash();
	}

	public void disableFlash() {
		turnOffFlash();
	}
}
