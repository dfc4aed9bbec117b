package com.solmera.picpal.customview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;

import com.solmera.picpal.solmeraCommon.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Wraps one Camera together with its supported sizes and the chosen preview and picture sizes.
 */
public class solmeraCameraObject {
	private static final String TAG = "solmeraCameraObject";
    private Camera iCamera;
    private int iCameraID;
    private Activity iActivity;
    protected List<Size> iPreviewSizeList;
    protected List<Size> iPictureSizeList;
    protected Size iPreviewSize = null;
    protected Size iPictureSize = null;
    
    private static solmeraCameraObject iCameraObject;

    //Constructor
    public solmeraCameraObject(Activity aActivity, int aCameraID)
    {
    	Logger.d(TAG, "solmeraCameraObject(activity, cameraID)++");
    	
    	this.iActivity  = aActivity;
    	this.iCameraID = aCameraID;
    	
    	Logger.d(TAG, "solmeraCameraObject(activity, cameraID)--");
    }

    /**
     * This method is to implement the solmeraCameraObject as a singleton. This method creates and returns a instance of the
     * solmeraCamera object
     * @param context the activity that called this method
     * @return instance of the solmeraCameraObject
     */
    public static solmeraCameraObject getInstance(Activity context, int aCameraID) {
    	Logger.d(TAG, "getInstance()++");

    	// A new object is created when none exists or the camera ID changes; otherwise the existing
    	// one is returned with its activity updated.
    	if (iCameraObject == null || iCameraObject.iCameraID != aCameraID) {
    		Logger.d(TAG, "icameraobject is null or camera ID changed. Creating new one");
    		if (iCameraObject != null) {
    			iCameraObject.stopPreviewAndRelease();
    		}
    		iCameraObject = new solmeraCameraObject(context, aCameraID);
    	} else {
    		iCameraObject.iActivity = context;
    	}

    	Logger.d(TAG, "getInstance()--");
    	return iCameraObject;
    }

    public void setPreview(SurfaceHolder aSurfaceHolder) {
    	Logger.d(TAG, "setPreview()++");

    	if (aSurfaceHolder == null) {
    		Logger.e(TAG, "aSurfaceHolder is null. Return");
    		Logger.d(TAG, "setPreview()--");
    		return;
    	}

    	//initialize the solmeraCameraObject
    	if (iCamera == null) {
    		// The camera is opened lazily on the first preview request.
    		iCamera = getCameraInstance();
    	}
    	if (iCamera == null) {
    		Logger.e(TAG, "iCamera is null. Return");
    		Logger.d(TAG, "setPreview()--");
    		return;
    	}

    	//set the SurfaceHolder on which the camera should show the live preview
        try {
            // The surface must be set before the preview starts; an IOException here skips
            // starting the preview.
            iCamera.setPreviewDisplay(aSurfaceHolder);
            //after setting up the SurfaceHolder, start the camera previewing the images live
            startCameraPreview();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Logger.d(TAG, "setPreview()--");
    }

    //Check if this device has a camera
    public static boolean checkCameraHardware(Context context) {
    	Logger.d(TAG, "checkCameraHardware()++");

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
        	Logger.d(TAG, "checkCameraHardware()--");
            return true;
        } else {
            // no camera on this device as far as we know
        	Logger.d(TAG, "checkCameraHardware()--");
            return false;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public Camera getCameraInstance(){
        if(iCamera == null) {
        	try {
                // Camera.open throws if the camera is in use or the ID is invalid; any exception
                // here returns null and leaves the size lists unfilled.
                iCamera = Camera.open(iCameraID); // attempt to get a Camera instance
                Camera.Parameters lCameraParams = iCamera.getParameters();
                //get the preview and picture sizes supported by the camera hardware
                iPreviewSizeList = lCameraParams.getSupportedPreviewSizes();
                iPictureSizeList = lCameraParams.getSupportedPictureSizes();
            }
            catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        return iCamera;
    }

    //function to stop camera preview
    public void stopCameraPreview() {
    	Logger.d(TAG, "stopCameraPreview()++");

    	if(iCamera == null) {
    		Logger.e(TAG, "iCamera is null. Return");
    		Logger.d(TAG, "stopCameraPreview()--");
    		return;
    	}

    	Logger.d(TAG, "Stopping camera preview");
    	iCamera.stopPreview();

    	Logger.d(TAG, "stopCameraPreview()--");
    }

    //function to start camera preview
    public void startCameraPreview() {
    	Logger.d(TAG, "startCameraPreview()++");

    	if(iCamera == null) {
    		Logger.e(TAG, "iCamera is null. Return");
    		Logger.d(TAG, "startCameraPreview()--");
    		return;
    	}

    	Logger.d(TAG, "Starting camera preview");
    	iCamera.startPreview();

    	Logger.d(TAG, "startCameraPreview()--");
    }

    //function to release camera
    public void releaseCamera() {
    	Logger.d(TAG, "releaseCamera()++");

    	if(iCamera == null) {
    		Logger.e(TAG, "iCamera is null. Return");
    		Logger.d(TAG, "releaseCamera()--");
    		return;
    	}

    	Logger.d(TAG, "releasing camera");
        iCamera.release();      // release the camera for other applications
        iCamera = null;

        Logger.d(TAG, "releaseCamera()--");
    }

    public void stopPreviewAndRelease() {
    	Logger.d(TAG, "stopPreviewAndRelease()++");

    	if(iCamera == null) {
    		Logger.e(TAG, "iCamera is null. Return");
    		Logger.d(TAG, "stopPreviewAndRelease()--");
    		return;
    	}

    	// The preview is stopped before the camera is released.
    	stopCameraPreview();
    	releaseCamera();

    	Logger.d(TAG, "stopPreviewAndRelease()--");
    }

    /**
     * Needs iPreviewSizeList and iPictureSizeList, which are only filled by a successful
     * getCameraInstance call.
     */
    public void determinePreviewSize(int aReqWidth, int aReqHeight) {
        Logger.d(TAG, "determinePreviewSize called");

        // Width and height are swapped, so the ratio is height over width: a 1080x1920 request
        // gives 1920/1080 ≈ 1.78, matching a 1920x1080 preview size.
        int reqPreviewWidth  = aReqHeight;
        int reqPreviewHeight = aReqWidth;

        if (iCamera == null) {
        	Logger.d(TAG, "determinePreviewSize: iCamera is null. getting camera instance");
        	// The return value is not used; the call matters only for filling the size lists.
        	getCameraInstance();
        }
        if (iPreviewSizeList == null || iPictureSizeList == null) {
        	Logger.e(TAG, "determinePreviewSize: size lists not available. Return");
        	return;
        }

        //print supported preview sizes
        Logger.v(TAG, "Listing all supported preview sizes");
        for (Size size : iPreviewSizeList) {
        	Logger.v(TAG, "  w: " + size.width + ", h: " + size.height);
        }

        //print supported picture sizes
        Logger.v(TAG, "Listing all supported picture sizes");
        for (Size size : iPictureSizeList) {
            Logger.v(TAG, "  w: " + size.width + ", h: " + size.height + "\n");
        }

        float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        Size retSize = null;

        // Picks the size whose width/height ratio is closest; on a tie the earlier entry stays
        // because the test is strict. An empty list leaves null.
        for (Size size : iPreviewSizeList) {
        	curRatio = ((float) size.width) / size.height;
        	deltaRatio = Math.abs(reqRatio - curRatio);
        	if (deltaRatio < deltaRatioMin) {
        		deltaRatioMin = deltaRatio;
        		retSize = size;
        	}
        }

        iPreviewSize = retSize;
    }

    public Size getPreviewSize() {
    	Logger.d(TAG, "getPreviewSize()++");

    	Logger.d(TAG, "getPreviewSize()--");
    	return iPreviewSize;
    }

    /**
     * Chooses a picture size for the given preview size; the result is read through
     * getPictureSize.
     */
    public void determinePictureSize(Size aPreviewSize) {
        Logger.d(TAG, "determinePictureSize called");
        if (iPictureSizeList == null) {
        	Logger.e(TAG, "determinePictureSize: size list not available. Return");
        	return;
        }

        float reqRatio;
        float curRatio, deltaRatio;
        float deltaRatioMin;
        Size retSize = null;

        //check if we can find same picture size as the preview size
        for (Size size : iPictureSizeList) {
            // An exact match is stored in iPictureSize and returned at once.
            if (size.equals(aPreviewSize)) {
            	iPictureSize = size;
            	return;
            }
        }

        Logger.v(TAG, "Same picture size not found.");

        //if same size picture not supported, choose the closest size
        reqRatio = ((float) aPreviewSize.width) / aPreviewSize.height;
        deltaRatioMin = Float.MAX_VALUE;

        for (Size size : iPictureSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        iPictureSize = retSize;
    }

    public Size getPictureSize() {
    	Logger.d(TAG, "getPictureSize()++");

    	Logger.d(TAG, "getPictureSize()--");
    	return iPictureSize;
    }
}
