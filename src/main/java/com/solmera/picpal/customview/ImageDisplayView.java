/*
 * Shows an image thumbnail in a target view. If the file exists, it posts to the main thread and
 * loads the image with the 200-pixel limits, but only while the view's tag still equals this
 * object's image ID.
 */
package com.solmera.picpal.customview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.io.File;

public class ImageDisplayView extends MediaDisplayView {
	public static final int MAX_THUMBNAIL_WIDTH = 200;
	public static final int MAX_THUMBNAIL_HEIGHT = 200;
	String imageId;
	
	public ImageDisplayView(Context context, View aRenderView, String aImageID) {
		super(context, aRenderView);
		imageId = aImageID;
	}

	@Override
	public void RenderThumbnail(final String aFilePath) {
		final File mypath=new File(aFilePath);
		if(mypath.exists()) {
			// A main-looper Handler makes the view work run on the UI thread, even when this is
			// called from another thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// This skips the load if the view has since been tagged for a different image.
					if ((imageId != null) && (imageId.equals(mView.getTag()))) {
						solmeraImageUtils.displayImage(context, mypath.getAbsolutePath(), MAX_THUMBNAIL_WIDTH, MAX_THUMBNAIL_HEIGHT, (ImageView)mView);
					}
				}
			});
		}
	}
}
