package com.solmera.picpal.solmeraModel;

import android.content.Context;
import android.graphics.Point;

import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;

/**
 * Holds the file path or resource id, size and position
 * of a picture to be used as part of the solmeraPicpal.
 *
 */

public class solmeraImageFileInfo  {

	private static final String TAG ="solmeraImageFileInfo"; 
	
	// File path to the image.
	private String iImageFilePath=null;
	// Size of the image including its resolution.
	private Point iImageSize=null;	
	// Start position where the picture is drawn on the canvas.
	private Point iStartImagePosition=null;
	// End position where the picture is drawn on the canvas.
	private Point iEndImagePosition=null;
	//Type of file
	private String iImageFileType=null;
	// Resource id of the image
	private int iImageResource=0;	 
	/**
	 * Free text attached to the image. Neither constructor sets it, so it stays null until
	 * setUserTextInfo runs.
	 */
	private String iUserTextInfo = null;
	
	//Values for iImageFileType
	public static final String FILE_TYPE_FILE = "File";
	public static final String FILE_TYPE_RESOURCE = "Resource";
	
	// Constructor
	public solmeraImageFileInfo(Context aContext,int aImageResource,
			Point aImageStartPosition,Point aImageEndPosition) {
		Logger.d(TAG,"Constructor called");		
		iImageResource = aImageResource;
		// Size is read once from the resource here. A later setImageResource does not update
		// iImageSize.
		iImageSize = solmeraFileUtils.getResourceResolution(aContext, aImageResource);
		iStartImagePosition = aImageStartPosition;
		iEndImagePosition = aImageEndPosition;
		// Marks the resource as the source. In this form iImageFilePath stays null.
		iImageFileType = FILE_TYPE_RESOURCE;
	}	
	
	// Constructor 
	public solmeraImageFileInfo(String aImageFilePath,Point aImageStartPosition,Point aImageEndPosition) {
		Logger.d(TAG,"Constructor called");		
		iImageFilePath = aImageFilePath;
		// Resolution is read once from the file here. A later setImageFilePath leaves iImageSize
		// unchanged.
		iImageSize = solmeraFileUtils.getFileResolution(aImageFilePath);
		iStartImagePosition = aImageStartPosition;		
		iEndImagePosition = aImageEndPosition;
		// Marks the file as the source. In this form iImageResource stays 0.
		iImageFileType = FILE_TYPE_FILE;
	}
	
	// getter for file path
	public String getImageFilePath() {
		return iImageFilePath;
	}
	// setter for file path
	public void setImageFilePath(String imageFilePath) {
		this.iImageFilePath = imageFilePath;
	}	
	// getter function for image size.
	public Point getImageSize() {
		return iImageSize;
	}	
	// setter function for image size.
	public void setImageSize(Point imageSize) {
		this.iImageSize = imageSize;
	}
	// getter for the position of the picture on canvas.
	public Point getImagePosition() {
		// The "image position" is the start position. The end position has its own accessors
		// below.
		return iStartImagePosition;
	}	
	// setter for the position of the picture on canvas.
	public void setImagePosition(Point imagePosition) {
		this.iStartImagePosition = imagePosition;
	} 
	// getter for the user text info.
	public String getUserTextInfo() {
		return iUserTextInfo;
	}	
	// setter for the user text info.
	public void setUserTextInfo(String userTextInfo) {
		this.iUserTextInfo = userTextInfo;
	} 
	
	// Getter for image file type
	public String getImageFileType() {
		return iImageFileType;
	}

	// Setter for image file type
	public void setImageFileType(String aImageFileType) {
		this.iImageFileType = aImageFileType;
	}
	public int getImageResource() {
		return iImageResource;
	}
	public void setImageResource(int aImageResource) {
		this.iImageResource = aImageResource;
	}
	public Point getEndImagePosition() {
		return iEndImagePosition;
	}
	public void setEndImagePosition(Point iEndImagePosition) {
		this.iEndImagePosition = iEndImagePosition;
	}	
}
