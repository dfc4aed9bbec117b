/*
 * Holds the context and target view that subclasses use to render a thumbnail from a file path.
 */
package com.solmera.picpal.customview;

import android.content.Context;
import android.view.View;

public abstract class MediaDisplayView {
	View mView;
	Context context;
	
	MediaDisplayView(Context context, View aRenderView) {
		this.context = context;
		mView = aRenderView;
	}

	public abstract void RenderThumbnail(String filePath);
	
	
}
