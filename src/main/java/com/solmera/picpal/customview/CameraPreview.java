/*
 * Hosts a camera preview on a SurfaceView, resizes the view to the preview's aspect ratio and
 * applies orientation, preview and picture sizes, and optionally a frame rate, before starting the
 * preview. The caller opens the camera and loads the supported size lists; the holder callbacks
 * then attach the display, choose sizes, resize the layout and, once the layout settles, configure
 * and start the preview, then notify the PreviewReadyCallback. A nested surfaceChanged caused by
 * the resize is told apart from the outer call by a depth counter. Captures arrive as JPEG bytes
 * at the countDownTimeListener, which also gets ticks and layout sizes. A static instance and open
 * flag are shared through getInstance.
 */
package com.solmera.picpal.customview;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.solmera.picpal.solmeraCommon.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the holder callback so that surface creation, size changes and destruction drive
 * attaching, configuring and releasing the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";
	/**
	 * Shared preview handed out by getInstance and replaced only when it holds no camera.
	 */
	private static CameraPreview iCameraPreview = null;
	/**
	 * Static, so it is shared by every instance; openCamera does nothing while it is true, and
	 * every release path in this class sets it back to false.
	 */
	private static boolean iIsCameraOpen= false;
	protected Camera mCamera;
	protected Size mPreviewSize;
	protected Size mPictureSize;
	protected List<Size> mPreviewSizeList;
	protected List<Size> mPictureSizeList;

	private SurfaceHolder mHolder;
	/**
	 * Nesting depth of surfaceChanged: 1 for a call from the holder, 2 or more when surfaceChanged
	 * is re-entered during a layout change or a retry.
	 */
	private int mSurfaceChangedCallDepth = 0;
	/**
	 * -1 means no center point has been set, and adjustSurfaceLayoutSize leaves the margins alone
	 * until setCenterPosition gives a value of 0 or more.
	 */
	private int mCenterPosX = -1;
	private int mCenterPosY;
	/**
	 * Width and height of the scaled preview layout; the same array object is passed to
	 * onLayoutChange on every call, so a listener holding it sees later values.
	 */
	public int[] overlaysize = new int[2];
	PreviewReadyCallback mPreviewReadyCallback = null;
	protected boolean iIsFlashPresent = false;
	protected boolean iIsFlashOn = false;
	/**
	 * When false, stop and a failed setPreviewDisplay leave the camera open so the shared instance
	 * can keep it.
	 */
	private boolean iShouldReleaseCamera = false;
	/**
	 * True after a resize, while the surfaceChanged that the resize should cause is still to come;
	 * that call then reuses the stored sizes instead of choosing again.
	 */
	protected boolean mSurfaceConfiguring = false;

	/**
	 * A value of 1 turns on frame rate selection through getMinSupportedFrameRange; other values
	 * leave the camera's default range.
	 */
	protected int iQualityLevel = 0;
	protected Activity mActivity;
	/**
	 * Chosen preview frame rate range as {min, max}, in the Camera API's frames per second times
	 * 1000.
	 */
	protected int[] iFpsRange = null;
	protected List<int[]> iSupportedFramesList;
	private int mCameraId;
	/**
	 * Countdown length in seconds; startCountDownTimer turns it into milliseconds.
	 */
	private int mTimeDifference;

	// ////////////////////////////////////////
	// INTERFACES
	// ////////////////////////////////////////
	public interface PreviewReadyCallback {
		public void onPreviewReady();

		public void onSurfaceLayoutChanged(int[] aCenterPosX);
	}
	public interface countDownTimeListener {

		public void ontick(int seconds);

		public void onfinish();

		public void pictureResult(byte[] picturedata);

		public void onProgress();

		public void onLayoutChange(int[] previewSize);

		
	}

	// ////////////////////////////////////////
	// CONSTRUCTORS
	// ////////////////////////////////////////
	public CameraPreview(Activity activity, int cameradId, int timeDifference,
			boolean aShouldReleaseCamera, int aQualityLevel) {
		super(activity); // Always necessary
		Logger.d(TAG, "constructor called");

		mActivity = activity;
		mHolder = getHolder();
		// Registered at construction, so surface events reach this instance as soon as it is
		// attached to a window; stop and removeHolderCallback undo this.
		mHolder.addCallback(this);

		mCameraId = cameradId;
		mTimeDifference = timeDifference;
		iShouldReleaseCamera = aShouldReleaseCamera;
		// Device-wide check for any flash; the flash methods do nothing when it is false.
		iIsFlashPresent = activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		iQualityLevel = aQualityLevel;
		Logger.d(TAG, "iQuality Level : " + iQualityLevel);
		Logger.d(TAG, "iIsFlashPresent :" + iIsFlashPresent);

	}

	CountDownTimer countdownTimer;
	int mCount = 0;

	// ////////////////////////////////////////
	// GETTER SETTER FUNCTIONS
	// ////////////////////////////////////////
	/**
	 * getInstance - Returns the shared preview, creating a new one when none
	 * exists yet or the camera is not open.
	 */
	public static CameraPreview getInstance(Activity aActivity, int aCameraId,
			int aTimeDifference, boolean aShouldReleaseCamera, int aQualityLevel) {
		Logger.d(TAG, "getInstance()++");
		Logger.d(TAG, "getInstance()--");
		// A new preview, with its own holder callback, is built when none exists or the shared
		// one holds no open camera; a preview with an open camera is reused.
		if (iCameraPreview == null || iCameraPreview.mCamera == null) {
			iCameraPreview = new CameraPreview(aActivity, aCameraId,
					aTimeDifference, aShouldReleaseCamera, aQualityLevel);
			
		}
		// A reused instance ignores the arguments, so a new camera id, countdown or quality level
		// takes effect only after the shared camera is released and a new instance is built.
		return iCameraPreview;
	}

	/**
	 * openCamera()- Opens camera using Camera.open()
	 * 
	 * @return True - if opening of camera is success False - if opening of
	 *         camera is failure
	 */
	public boolean openCamera() {
		Logger.d(TAG, "openCamera()++");
		boolean lResult = true;
		// Returns true without touching mCamera, so a caller cannot tell this case apart from a
		// fresh open.
		if (iIsCameraOpen) {
			Logger.e(TAG, "camera is already open. Return");
		} else {
			// A camera still held by this view is released first, because Camera.open throws while
			// this process already holds that camera.
			if (mCamera != null) {
				try {
					Logger.d(TAG, "Stopping camera preview");
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					iIsCameraOpen = false;

				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			try {
				Logger.d(TAG, "Opening camera");
				// Camera.open throws a RuntimeException when the camera is in use or missing; that
				// is reported as false.
				mCamera = Camera.open(mCameraId);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (mCamera == null) {
				lResult = false;
			} else {
				Logger.d(TAG, "openCamera()--");
			}
		}
		return lResult;
	}

	/**
	 * extractSupportedPreviewAndCameraSizesList() - Extracts the camera
	 * parameters and from the camera parameters, fetches the list of supported
	 * preview sizes(List<Size>), the list of supported image
	 * sizes(List<Size>) and the supported preview fps ranges
	 */
	public void extractSupportedPreviewAndCameraSizesList() {

		// With no camera the lists keep their previous values, possibly null, and
		// determinePreviewSize, determinePictureSize and getMinSupportedFrameRange all iterate
		// them.
		if (mCamera != null) {
			Camera.Parameters lCameraParams = mCamera.getParameters();
			mPreviewSizeList = lCameraParams.getSupportedPreviewSizes();
			mPictureSizeList = lCameraParams.getSupportedPictureSizes();
			iSupportedFramesList = lCameraParams
					.getSupportedPreviewFpsRange();
		}
	}

	/**
	 * startPreview() - starts the preview of the camera
	 * 
	 * @throws Exception
	 *             - Could throw exception when attempting to start preview when
	 *             preview in progress
	 */
	public void startPreview() throws Exception {
		Logger.d(TAG, "startPreview()++");
		if (mCamera == null) {
			Logger.e(TAG, "mCamera is null. Return");
			Logger.d(TAG, "startPreview()--");
		} else {
			// Throws if the camera has no display or is in a state that cannot preview; the caller
			// must handle that.
			mCamera.startPreview();
			Logger.d(TAG, "startPreview()--");
		}
	}

	// ////////////////////////////////////////
	// SURFACEHOLDER CALLBACK FUNCTIONS
	// ////////////////////////////////////////
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.d(TAG, "surfaceCreated called");
		if (mHolder == null) {
			Logger.e(TAG, "Camera holder is null");
		} else {
			try {
				// A null camera leaves the surface unattached; nothing here attaches it later.
				if (mCamera != null) {
					mCamera.setPreviewDisplay(mHolder);
				}
			} catch (IOException e) {
				Logger.e(TAG, "Cannot set preview. releasing camera");
				e.printStackTrace();
				// When release is not requested the camera stays open, but with no display
				// attached.
				if (iShouldReleaseCamera) {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					iIsCameraOpen = false;
				}
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.d(TAG, "surfaceChanged called");
		// Incrementing around the call lets doSurfaceChanged see whether it was re-entered from
		// within another surfaceChanged.
		mSurfaceChangedCallDepth++;
		doSurfaceChanged(width, height);
		mSurfaceChangedCallDepth--;
	}

	private void doSurfaceChanged(int width, int height) {
		Logger.d(TAG, "doSurfaceChanged called");
		if (mCamera == null) {
			Logger.e(TAG, "mCamera is null. Return");
			return;
		}
		// Preview is stopped before new sizes are applied, since the Camera API refuses to change
		// the preview size while previewing.
		mCamera.stopPreview();
		Camera.Parameters lCameraParams = mCamera.getParameters();

		boolean portrait = isPortrait();

		// Sizes are chosen only when no resize is pending; the call that follows a resize skips
		// this block and configures with the sizes already stored.
		if (!mSurfaceConfiguring) {
			Camera.Size previewSize = determinePreviewSize(portrait, width,
					height);
			Camera.Size pictureSize = determinePictureSize(previewSize);
			Logger.v(TAG, "Desired Preview Size - w: " + width
					+ ", h: " + height);

			mPreviewSize = previewSize;
			mPictureSize = pictureSize;
			if(iQualityLevel == 1){
				iFpsRange = getMinSupportedFrameRange();
			}
			mSurfaceConfiguring = adjustSurfaceLayoutSize(previewSize,
					portrait, width, height);

			// Continue executing this method if this method gets called
			// recursively.
			// Because mPreviewSize and mPictureSize need to be set properly.
			if (mSurfaceConfiguring && (mSurfaceChangedCallDepth <= 1)) {
				// Only the outermost call stops here and waits for the surfaceChanged that the new
				// layout triggers; a nested call carries on to configure and start the preview at
				// once.
				return;
			}
		}
		// Runs again so that the call which skipped size selection also has a frame rate range
		// before configuring.
		if(iQualityLevel == 1){
			iFpsRange = getMinSupportedFrameRange();
		}
		configureCameraParameters(lCameraParams, portrait);
		mSurfaceConfiguring = false;

		try {
			mCamera.startPreview();
		} catch (Exception e) {
			Logger.w(TAG, "Failed to start preview: " + e.getMessage());

			// Remove failed size
			mPreviewSizeList.remove(mPreviewSize);
			mPreviewSize = null;

			// Reconfigure
			if (mPreviewSizeList.size() > 0) { // prevent infinite loop
				surfaceChanged(null, 0, width, height);
			} else {
				Logger.w(TAG, "Gave up starting preview");
			}
			return;
		}

		// The listener is told only after a successful start; a failure that gives up never calls
		// it.
		if (null != mPreviewReadyCallback) {
			mPreviewReadyCallback.onPreviewReady();
		}
	}

	// ////////////////////////////////////////
	// CAMERA FUNCTIONS
	// ////////////////////////////////////////
	/**
	 * determinePreviewSize() - Determines the preview size to be set that is
	 * supported by the camera
	 * 
	 * @param portrait
	 *            - Orientation
	 * @param reqWidth
	 *            - Required width of the preview
	 * @param reqHeight
	 *            - Required height of the preview
	 * @return preview size that is supported by the camera
	 */

	protected Camera.Size determinePreviewSize(boolean portrait, int reqWidth,
			int reqHeight) {
		Logger.d(TAG, "determinePreviewSize called");
		// Width and height are always swapped for the preview, as the camera
		// hardware delivers a landscape image.
		int reqPreviewWidth; // requested width in terms of camera hardware
		int reqPreviewHeight; // requested height in terms of camera hardware
		// Example: a 1080x1920 view asks for 1920x1080, ratio 1.778; from 640x480 (1.333) and
		// 1280x720 (1.778) the loop keeps 1280x720.
		reqPreviewWidth = reqHeight;
		reqPreviewHeight = reqWidth;
		Logger.v(TAG, "Listing all supported preview sizes");
		for (Size size : mPreviewSizeList) {
			Logger.v(TAG, "  w: " + size.width + ", h: "
					+ size.height);
		}
		Logger.v(TAG, "Listing all supported picture sizes");
		for (Size size : mPictureSizeList) {
			Logger.v(TAG, "  w: " + size.width + ", h: "
					+ size.height + "\n");
		}
		// Adjust surface size with the closest aspect-ratio
		float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;
		Size retSize = null;
		for (Size size : mPreviewSizeList) {
			curRatio = ((float) size.width) / size.height;
			deltaRatio = Math.abs(reqRatio - curRatio);
			// Strict less-than keeps the earliest of equally close sizes; an empty list returns
			// null.
			if (deltaRatio < deltaRatioMin) {
				deltaRatioMin = deltaRatio;
				retSize = size;
			}
		}
		return retSize;
	}

	/**
	 * determinePicturSize() - Gets the picturesize from the list of supported
	 * cameraSizes and sets it. It prefers to set a same sized or closely sized
	 * pictureSize from the preview size
	 * 
	 * @param previewSize
	 *            - Preview size is used as reference for setting picturesize
	 * @return pictureSize - supported picture size that is supported by the
	 *         camera
	 */
	protected Camera.Size determinePictureSize(Camera.Size previewSize) {
		Logger.d(TAG, "determinePictureSize called");
		Camera.Size retSize = null;
		for (Camera.Size size : mPictureSizeList) {
			// Camera.Size equality compares width and height, so an identical picture size is
			// preferred over any ratio match.
			if (size.equals(previewSize)) {
				return size;
			}
		}

		Logger.v(TAG, "Same picture size not found.");

		// if the preview size is not supported as a picture size
		float reqRatio = ((float) previewSize.width) / previewSize.height;
		float curRatio, deltaRatio;
		float deltaRatioMin = Float.MAX_VALUE;
		for (Camera.Size size : mPictureSizeList) {
			curRatio = ((float) size.width) / size.height;
			deltaRatio = Math.abs(reqRatio - curRatio);
			if (deltaRatio < deltaRatioMin) {
				deltaRatioMin = deltaRatio;
				retSize = size;
			}
		}

		return retSize;
	}

	/**
	 * adjustSurfaceLayoutSize() - Calculates the scale factor for height and
	 * width and then sets the layout size as the calculated height/width of
	 * the preview
	 * 
	 * @param previewSize
	 *            - set as the size of the preview
	 * @param portrait
	 *            - Screen orientation
	 * @param availableWidth
	 *            - Available width on the screen
	 * @param availableHeight
	 *            - Available height on the screen
	 * @return - If the layout is changed, returns true. Else- returns false
	 */

	protected boolean adjustSurfaceLayoutSize(Camera.Size previewSize,
			boolean portrait, int availableWidth, int availableHeight) {
		Logger.d(TAG, "adjustSurfaceLayoutSize called");

		// Use swapped w/h size as preview image is always landscape
		float tmpLayoutHeight, tmpLayoutWidth;
		// Example: preview 1280x720 becomes a 720 wide, 1280 high layout; in 1080x1776 space factH
		// is 1.3875 and factW 1.5, so fact is 1.3875, giving 999x1776.
		tmpLayoutHeight = previewSize.width;
		tmpLayoutWidth = previewSize.height;

		float factH, factW, fact;
		factH = availableHeight / tmpLayoutHeight;
		factW = availableWidth / tmpLayoutWidth;
		// Use the smaller factor so the preview fits the available space
		if (factH < factW) {
			fact = factH;
		} else {
			fact = factW;
		}
		// The cast requires the view to sit in a RelativeLayout; other layout params throw
		// ClassCastException.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		int layoutHeight = (int) (tmpLayoutHeight * fact);
		int layoutWidth = (int) (tmpLayoutWidth * fact);
		Logger.v(TAG, "Preview Layout Size - w: " + layoutWidth
				+ ", h: " + layoutHeight);
		Logger.v(TAG, "Scale factor: " + fact);
		overlaysize[0] = layoutWidth;
		overlaysize[1] = layoutHeight;
		// The listener hears every computed size, whether or not the view's size changes.
		if (mListener != null) {
			Logger.d(TAG, "Calling layout change listener");
			mListener.onLayoutChange(overlaysize);
		}
		boolean layoutChanged;
		// Only a real size change sets new params; the new layout is what brings the next
		// surfaceChanged that doSurfaceChanged waits for.
		if ((layoutWidth != this.getWidth()) || (layoutHeight != this.getHeight())) {
			layoutParams.height = layoutHeight;
			layoutParams.width = layoutWidth;
			if (mCenterPosX >= 0) {
				// Centers the view on the stored point; with center (540, 960) and a 999x1776
				// layout, topMargin is 72 and leftMargin 41.
				layoutParams.topMargin = mCenterPosY - (layoutHeight / 2);
				layoutParams.leftMargin = mCenterPosX - (layoutWidth / 2);
			}
			this.setLayoutParams(layoutParams);
			layoutChanged = true;
		} else {
			layoutChanged = false;
		}

		return layoutChanged;
	}

	/**
	 * Stored only; takes effect on the next adjustSurfaceLayoutSize.
	 */
	public void setCenterPosition(int x, int y) {
		mCenterPosX = x;
		mCenterPosY = y;
	}

	/**
	 * configureCameraParameters() - Configures the cameraParamaters - Sets
	 * camera orientation, camera rotation angle
	 */
	protected void configureCameraParameters(Camera.Parameters cameraParams,
			boolean portrait) {
		Logger.d(TAG, "configureCameraParameters called");

		Display display = mActivity.getWindowManager().getDefaultDisplay();
		int angle;
		// This angle is applied first, but setDisplayOrientation is called again below with
		// rotation, and the last call is the one in effect.
		switch (display.getRotation()) {
		case Surface.ROTATION_0: // This is display orientation
			angle = 90; // This is camera orientation
			break;
		case Surface.ROTATION_90:
			angle = 0;
			break;
		case Surface.ROTATION_180:
			angle = 270;
			break;
		case Surface.ROTATION_270:
			angle = 180;
			break;
		default:
			angle = 0;
			break;
		}
		android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();

		// camInfo.orientation is the angle at which the sensor image must be rotated to appear
		// upright in the device's natural orientation.
		Camera.getCameraInfo(mCameraId, camInfo);
		int cameraRotationOffset = camInfo.orientation;
		int displayRotation = 0;
		int rotation = 0;
		switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			displayRotation = 0;
			break;
		case Surface.ROTATION_90:
			displayRotation = 90;
			break;
		case Surface.ROTATION_180:
			displayRotation = 180;
			break;
		case Surface.ROTATION_270:
			displayRotation = 270;
			break;
		}

		Logger.v(TAG, "angle: " + angle);
		int orientation;

		mCamera.setDisplayOrientation(angle);
		if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Logger.d(TAG, "Front cam is running");
			// Front branch example: sensor 270 and display 0 give rotation (360 - 270) % 360 = 90
			// for the preview and orientation 270 for pictures.
			rotation = ((cameraRotationOffset + displayRotation) % 360);
			rotation = (360 - rotation) % 360;
			orientation = (cameraRotationOffset + 360 + displayRotation) % 360;
		} else {
			Logger.d(TAG, "rear cam is running");
			// Back branch example: sensor 90 and display 90 give rotation 0 and orientation 0;
			// adding 360 keeps the result non-negative before the modulo.
			rotation = (cameraRotationOffset - displayRotation + 360) % 360;
			orientation = (cameraRotationOffset + 360 - displayRotation) % 360;
		}
		Log.v(TAG, "rotation cam / phone = displayRotation: "
				+ cameraRotationOffset + " / " + displayRotation + " = "
				+ rotation);

		mCamera.setDisplayOrientation(rotation);
		// setRotation affects the captured JPEG, not the on-screen preview.
		cameraParams.setRotation(orientation); // This is for
												// screenshot(camera
												// orientation)
		Log.v(TAG, "screenshot rotation: " + cameraRotationOffset + " / "
				+ displayRotation + " = " + orientation);

		// Relies on doSurfaceChanged having set both sizes first; a null size here throws.
		int width = mPreviewSize.width;
		int height = mPreviewSize.height;

		cameraParams.setPreviewSize(width, height);
		cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);
		cameraParams.set("orientation", "portrait");

		Logger.v(TAG, "Preview Actual Size - w: " + width
				+ ", h: " + height);
		Logger.v(TAG, "Picture Actual Size - w: "
				+ mPictureSize.width + ", h: " + mPictureSize.height);
		if(iQualityLevel == 1){
			Logger.v(TAG, "Picture Frame rate: "
					+ iFpsRange);
			if(iFpsRange != null){
				Logger.v(TAG,
						"Setting picture Frame rate: " 
								+ iFpsRange);
				// Applied only when quality level 1 found a range; otherwise the camera keeps its
				// current range.
				cameraParams.setPreviewFpsRange(iFpsRange[0], iFpsRange[1]);
			}
		}
		int[] fps={width,height};
		// None of the changes on cameraParams reach the camera until this call.
		mCamera.setParameters(cameraParams);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.d(TAG, "surfaceDestroyed called");
		stop();

	}

	/**
	 * stop() - if the camera should be released, removes the holder callback,
	 * stops the preview and releases the camera
	 */
	public void stop() {
		Logger.d(TAG, "stop()++");
		// With no camera only the shared flag is cleared.
		if (mCamera == null) {
			Logger.d(TAG, "mCamera is null. Return");
			Logger.d(TAG, "stop()--");
			iIsCameraOpen = false;
		} else {
			Logger.d(TAG, "iShouldReleaseCamera: " + iShouldReleaseCamera);
			// When release is not requested nothing changes, so the camera and holder callback
			// survive for reuse through getInstance.
			if (iShouldReleaseCamera) {
				Logger.d(TAG, "releasing camera");
				if (mHolder == null) {

				} else {
					Logger.d(TAG,
							"mHolder not null. removing callback");
					// Removing the callback stops later surface events from reaching this instance
					// once its camera is gone.
					mHolder.removeCallback(this);
				}
				if (mCamera == null) {

				} else {
					Logger.d(TAG,
							"mCamera not null. stopping preview and releasing");
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					iIsCameraOpen = false;
				}
			}
		}
	}

	public void removeHolderCallback() {
		Logger.d(TAG, "removeHolderCallback()++");
		if (mHolder == null) {
			Logger.e(TAG, "mHolder is null. Return");
			Logger.d(TAG, "removeHolderCallback()--");
		} else {
			mHolder.removeCallback(this);
			Logger.d(TAG, "removeHolderCallback()--");
		}
	}

	public void stopCameraPreview() {
		Logger.d(TAG, "StopCameraPreview()++");
		if (mCamera == null) {
			Logger.e(TAG, "mCamera is null. Return");
			Logger.d(TAG, "StopCameraPreview()--");
		} else {
			mCamera.stopPreview();
			Logger.d(TAG, "StopCameraPreview()--");
		}
	}

	public void releaseCamera() {
		Logger.d(TAG, "releaseCamera()++");
		if (mCamera == null) {
			Logger.e(TAG, "mCamera is null. Return");
			Logger.d(TAG, "releaseCamera()--");
		} else {
			// The frame callback is cleared before release so no frame is delivered from a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			iIsCameraOpen = false;
			Logger.d(TAG, "releaseCamera()--");
		}
	}

	public boolean isPortrait() {
		return (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	public void setOneShotPreviewCallback(PreviewCallback callback) {
		Logger.d(TAG, "setOneShotPreviewCallback called");
		if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(callback);
		}
	}

	public void setPreviewCallback(PreviewCallback callback) {
		Logger.d(TAG, "setPreviewCallback called");
		if (mCamera != null) {
			mCamera.setPreviewCallback(callback);
		}
	}

	public Size getPreviewSize() {
		return mPreviewSize;
	}

	public void setOnPreviewReady(PreviewReadyCallback cb) {
		Logger.d(TAG, "setOnPreviewReady called");
		mPreviewReadyCallback = cb;
	}

	public countDownTimeListener mListener;

	private void startCountDownTimer() {
		if (countdownTimer != null) {
			Logger.d(TAG, "Cancelling countdown timer");
			countdownTimer.cancel();
		}
		Logger.d(TAG, "Starting count down timer");
		// Example: a countdown of 5 gives 5000 ms with a tick every 1000 ms; a new call cancels a
		// running timer first.
		int mCountDown = mTimeDifference * 1000;
		countdownTimer = new CountDownTimer(mCountDown, 1000) {

			public void onTick(long millisUntilFinished) {
				Logger.d(TAG, "onTick is called");
				mCount = (int) (millisUntilFinished / 0.2778);
				if (mCount > 360 && mListener != null) {
					mListener.onProgress();
				}
				// Seconds left within the current minute: 65000 ms gives 65000 % 60000 = 5000,
				// which is 5.
				int seconds = (int) (millisUntilFinished % (1000 * 60) / 1000);
				if (mListener != null) {
					mListener.ontick(seconds);
				}

			}

			public void onFinish() {
				Logger.d(TAG, "onFinish() of timer is called");
				if (mListener != null) {
					mListener.onfinish();
				}

				try {
					// The picture is taken when the countdown ends, with the JPEG delivered to
					// mPicture; errors such as a null camera or a stopped preview are only
					// printed.
					mCamera.takePicture(null, null, mPicture);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private PictureCallback mPicture = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] imagedata, Camera camera) {

			Camera.Parameters parameters = camera.getParameters();

			// Read only for logging; the listener gets the raw JPEG bytes.
			Camera.Size pictureSize = parameters.getPictureSize();

			int pictureHeight = pictureSize.height;
			int pictureWidth = pictureSize.width;
			Logger.d(TAG, "Picture width is " + pictureWidth
					+ " and picture height is " + pictureHeight);
			Logger.d(TAG, "Picture callback is called");

			if (mListener != null) {
				// The listener is called only with non-null data and only if one is set when the
				// picture arrives.
				if (imagedata != null) {
					Log.d("CameraPreView", imagedata.toString());
					Log.d("Byte Array", imagedata.toString());
					mListener.pictureResult(imagedata);
				}
			}

		}

	};

	public void setCountdownListener(countDownTimeListener timer) {
		mListener = timer;

	}

	public void stopCountDownTimer() {
		if (countdownTimer != null) {
			Logger.d(TAG, "Stopping countdown timer");
			countdownTimer.cancel();
		}

	}

	private byte[] rotateImage(byte[] cameraImage, long aAngle) {
		Bitmap rotatedBitmap = null;
		byte[] rotatedImage = null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(cameraImage, 0,
				cameraImage.length, null);
		if (bitmap != null) {
			Log.d("Bitmap", bitmap.toString());
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Both scale factors are fixed to these targets independently, so an image of another
			// aspect ratio is stretched; 4000x3000 scales by 0.24 wide and about 0.427 high.
			int newWidth = 960;
			int newHeight = 1280;

			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				Logger.d(TAG, "Front cam is running");
				matrix.postRotate(aAngle);
			} else {
				Logger.d(TAG, "rear cam is running");
				matrix.postRotate(aAngle);
			}
			try {
				rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
						height, matrix, true);
			} catch (Exception e) {
				Logger.e(TAG, "creating bitmap failed");
				e.printStackTrace();
				// Returns null when decoding or bitmap creation fails.
				return rotatedImage;
			}
			if (rotatedBitmap != null) {
				Log.d("Rotated Bitmap", rotatedBitmap.toString());
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// JPEG quality 0 is the lowest quality and smallest output on the 0 to 100 scale.
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream);
				rotatedImage = stream.toByteArray();
			}
		}
		return rotatedImage;
	}

	protected void takePicture() {
		try {
			// Requires a running preview; failures are printed and no callback follows.
			mCamera.takePicture(null, null, mPicture);
			Logger.d(TAG, "Image captured");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean isFlashPresent() {
		return iIsFlashPresent;
	}

	public boolean isFlashEnabled() {
		return iIsFlashOn;
	}

	public void turnOnFlash() {
		Logger.d(TAG, "turnOnFlash callled");
		// Flash is changed only for a non-front camera id with a flash present, and iIsFlashOn
		// changes only after setParameters returns.
		if(mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT){
			if(mCamera != null){
				Camera.Parameters lCameraParams = mCamera.getParameters();
				if(lCameraParams != null && mCamera != null && iIsFlashPresent){
					lCameraParams.setFlashMode(Parameters.FLASH_MODE_ON);
					mCamera.setParameters(lCameraParams);
					iIsFlashOn = true;
				}				
			}
		}
	}
	
	public void turnOffFlash() {
		Logger.d(TAG, "turnOnFlash callled");
		if(mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT){
			if(mCamera != null){
				Camera.Parameters lCameraParams = mCamera.getParameters();
				if(lCameraParams != null && mCamera != null && iIsFlashPresent){
					lCameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(lCameraParams);
					iIsFlashOn = false;
				}				
			}
		}
	}

	/**
	 * Opens lazily when no camera is held and returns null if Camera.open throws; the shared open
	 * flag is not touched here.
	 */
	public Camera getCamera() {
		Logger.d(TAG, "getCamera()++");
		if (mCamera == null) {
			try {
				Logger.d(TAG, "Opening camera");
				mCamera = Camera.open(mCameraId);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.d(TAG, "getCamera()--");
				return null;
			}
		} 
		Logger.d(TAG, "getCamera()--");
		return mCamera;
	}
	public List<int[]> getAllSupportedFrameRange(){
		return iSupportedFramesList;
	}
	/**
	 * Picks a range in three passes around 12000: the first range containing it, else the range
	 * with the highest max below it, else the range with the lowest min above it; returns null
	 * when none matches.
	 */
	public int[] getMinSupportedFrameRange() {
		Logger.d(TAG, "setMinSupportedFrameRange()++");
		if(iSupportedFramesList == null){
			extractSupportedPreviewAndCameraSizesList();
		}
		int lRequiredFps = 12000;
		int lFpsToBeSet = Integer.MAX_VALUE;
		int[] lResultFpsRange = null;
		for(int[] lFrameRange : iSupportedFramesList){
			Logger.d(TAG, "Min: "+lFrameRange[0]+ " Max: "+lFrameRange[1]);
			// Example: with ranges [15000,30000] and [7000,10000] none contains 12000, so the next
			// pass picks [7000,10000].
			if(lFrameRange[0] <= lRequiredFps && lFrameRange[1] >= lRequiredFps){
				lFpsToBeSet = lRequiredFps;
				lResultFpsRange = lFrameRange;
				break;
			}

			
		}
		// Integer.MAX_VALUE means the first pass found nothing; the second pass then starts from
		// Integer.MIN_VALUE, and an unchanged MIN_VALUE sends control to the third pass.
		if(lFpsToBeSet == Integer.MAX_VALUE){
			lFpsToBeSet = Integer.MIN_VALUE;
			for(int[] lFrameRange : iSupportedFramesList){
				if((lFrameRange[1] < lRequiredFps) && (lFpsToBeSet < lFrameRange[1])){
					lFpsToBeSet = lFrameRange[1];
					lResultFpsRange = lFrameRange;
				}
			}
		}
		if(lFpsToBeSet == Integer.MIN_VALUE){
			lFpsToBeSet = Integer.MAX_VALUE;
			for(int[] lFrameRange : iSupportedFramesList){
				if((lFrameRange[0] > lRequiredFps) && (lFpsToBeSet > lFrameRange[0])){
					lFpsToBeSet = lFrameRange[0];
					lResultFpsRange = lFrameRange;
				}
			}
		}
		Logger.d(TAG, "The frame rate being set is "+lFpsToBeSet);
		if (lFpsToBeSet == Integer.MAX_VALUE) {
			Logger.d(TAG, "This cannot happen: Required frame rate not set");
		} else {
			Logger.d(TAG, "setMinSupportedFrameRange()--");
		}
		return lResultFpsRange;
	}
	public void setAutofocus(){
		if(mCamera == null)	{
			Logger.e(TAG, "mCamera is null. Return");
		}else{
			try {
				Camera.Parameters params = mCamera.getParameters();
				// Continuous picture focus is not supported by every camera; setParameters then
				// throws, which is caught and printed.
				params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
