package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraImageFileInfo;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Image work of the screens: loading into views through Picasso (the app's shared instance) or
 * Glide, drawing the users' texts over their pictures, the invitation card, images to share,
 * saving, cropping, scaling and sampling.
 *
 * Text positions (solmeraTextInfo x, y, w, h) are pixels of a reference image: the size the text
 * info itself carries (original image width and height) when it has one, otherwise the image file
 * for a collage, and for a single user's picture (a preview) the size CollageFragment measures the
 * text against, that is the file's size divided by CalculateSampleSizeToTargetWidthAndHeight
 * toward 240x320.
 */
public class solmeraImageUtils {

	private static final String TAG = "solmeraImageUtils";

	/** Collage cell size, the size a single user's picture is sent at. */
	private static final int CELL_WIDTH = 480;
	private static final int CELL_HEIGHT = 640;

	/** The size CollageFragment measures a user's text against, before dividing. */
	private static final int TEXT_REFERENCE_WIDTH = 240;
	private static final int TEXT_REFERENCE_HEIGHT = 320;

	// ////////////////////////////////////////
	// INTERFACES
	// ////////////////////////////////////////

	/**
	 * Told when displayImageWithText has put the picture with its texts in the view; aError is
	 * null on success.
	 */
	public interface OnImgAndTxtRenderCompletionListener {
		public void OnImgAndTxtRenderComplete(String aError);
	}

	/**
	 * Told when displayImage has put the picture in the view; aError is null on success.
	 */
	public interface OnImageRenderCompleteListener {
		public void onImageRenderComplete(String aError);
	}

	public interface OnShareImageAvailable {
		public void onShareImageAvailable(String aError, String aImagePath, Bitmap aBitmap);
	}

	public interface onBitmapSaveListener {
		public void onBitmapSaveComplete(String aError, boolean aSuccessfullySaved, String aSavedPath);
	}

	public interface onByteDataResized {
		public void onNewByteData(String aError, byte[] aNewByteData);
	}

	public interface onImageCombineListener {
		public void onImageCombineComplete(String aError, Bitmap aCombinedBitmap);
	}

	// ////////////////////////////////////////
	// DISPLAY
	// ////////////////////////////////////////

	/**
	 * Shows the picture in aFilePath as a aWidth x aHeight circle, through the app's Picasso.
	 */
	public static void displayPicassoCircularThumbnail(Context aContext, String aFilePath, int aWidth, int aHeight, ImageView aImageView) {
		Logger.d(TAG, "displayPicassoCircularThumbnail: " + aFilePath);
		if (aFilePath == null || aImageView == null || aWidth <= 0 || aHeight <= 0) {
			Logger.e(TAG, "displayPicassoCircularThumbnail: nothing to show. Return");
			return;
		}
		solmeraPicasso.with(aContext).load(new File(aFilePath))
				.placeholder(R.drawable.default_profile_pic)
				.resize(aWidth, aHeight)
				.centerCrop()
				.transform(CIRCLE_TRANSFORMATION)
				.into(aImageView);
	}

	/**
	 * Shows the picture in aFilePath as a aWidth x aHeight circle, through Glide.
	 */
	public static void displayGlideCircularThumbnail(Context aContext, String aFilePath, int aWidth, int aHeight, ImageView aImageView) {
		Logger.d(TAG, "displayGlideCircularThumbnail: " + aFilePath);
		if (aFilePath == null || aImageView == null || aWidth <= 0 || aHeight <= 0) {
			Logger.e(TAG, "displayGlideCircularThumbnail: nothing to show. Return");
			return;
		}
		Glide.with(aContext).load(new File(aFilePath))
				.asBitmap()
				.placeholder(R.drawable.default_profile_pic)
				.override(aWidth, aHeight)
				.transform(new GlideCircleTransformation(aContext))
				.into(aImageView);
	}

	/**
	 * Shows a picture file as it is, blurred when aShouldBlur is set. aPlaceHolder is shown while
	 * it loads; a value of 0 or below shows none. Loaded plainly, the picture shares its cache
	 * entry with the picture that displayImageWithText rendered for the same path.
	 */
	public static void displayImage(Context aContext, String aFilePath, int aPlaceHolder, ImageView aImageView, boolean aShouldBlur) {
		Logger.d(TAG, "displayImage: " + aFilePath + " aShouldBlur: " + aShouldBlur);
		if (aFilePath == null || aImageView == null) {
			Logger.e(TAG, "displayImage: aFilePath or aImageView is null. Return");
			return;
		}
		RequestCreator lRequest = solmeraPicasso.with(aContext).load(new File(aFilePath));
		if (aPlaceHolder > 0) {
			lRequest.placeholder(aPlaceHolder);
		}
		if (aShouldBlur) {
			lRequest.transform(BLUR_TRANSFORMATION);
		}
		lRequest.into(aImageView);
	}

	/**
	 * Shows a picture file as it is and tells aListener when it is in the view or has failed.
	 */
	public static void displayImage(Context aContext, String aFilePath, int aPlaceHolder, ImageView aImageView,
			OnImageRenderCompleteListener aListener) {
		Logger.d(TAG, "displayImage: " + aFilePath);
		if (aFilePath == null || aImageView == null) {
			Logger.e(TAG, "displayImage: aFilePath or aImageView is null. Return");
			if (aListener != null) {
				aListener.onImageRenderComplete("aFilePath or aImageView is null");
			}
			return;
		}
		RequestCreator lRequest = solmeraPicasso.with(aContext).load(new File(aFilePath));
		if (aPlaceHolder > 0) {
			lRequest.placeholder(aPlaceHolder);
		}
		lRequest.into(aImageView, createRenderCallback(aFilePath, aListener));
	}

	/**
	 * Shows the picture at aImageUrl and tells aListener when it is in the view or has failed.
	 */
	public static void displayImage(Context aContext, int aPlaceHolder, String aImageUrl, ImageView aImageView,
			OnImageRenderCompleteListener aListener) {
		Logger.d(TAG, "displayImage: url " + aImageUrl);
		if (aImageUrl == null || aImageUrl.isEmpty() || aImageView == null) {
			Logger.e(TAG, "displayImage: aImageUrl or aImageView is missing. Return");
			if (aListener != null) {
				aListener.onImageRenderComplete("aImageUrl or aImageView is missing");
			}
			return;
		}
		RequestCreator lRequest = solmeraPicasso.with(aContext).load(aImageUrl);
		if (aPlaceHolder > 0) {
			lRequest.placeholder(aPlaceHolder);
		}
		lRequest.into(aImageView, createRenderCallback(aImageUrl, aListener));
	}

	/**
	 * Shows a drawable resource scaled to fit inside aWidth x aHeight.
	 */
	public static void displayImage(Context aContext, int aResourceId, int aWidth, int aHeight, ImageView aImageView) {
		Logger.d(TAG, "displayImage: resource " + aResourceId);
		if (aResourceId == 0 || aImageView == null) {
			Logger.e(TAG, "displayImage: no resource or aImageView is null. Return");
			return;
		}
		solmeraPicasso.with(aContext).load(aResourceId).resize(aWidth, aHeight).centerInside().into(aImageView);
	}

	/**
	 * Shows a picture file scaled to fit inside aWidth x aHeight.
	 */
	public static void displayImage(Context aContext, String aFilePath, int aWidth, int aHeight, ImageView aImageView) {
		Logger.d(TAG, "displayImage: " + aFilePath + " in " + aWidth + "x" + aHeight);
		if (aFilePath == null || aImageView == null) {
			Logger.e(TAG, "displayImage: aFilePath or aImageView is null. Return");
			return;
		}
		solmeraPicasso.with(aContext).load(new File(aFilePath)).resize(aWidth, aHeight).centerInside().into(aImageView);
	}

	/**
	 * Shows a picture file filling aWidth x aHeight (cropped at the centre where the shapes
	 * differ), with the gallery's loading picture until it is there.
	 */
	public static void displayThumbnailImage(Context aContext, String aFilePath, int aWidth, int aHeight, ImageView aImageView) {
		Logger.d(TAG, "displayThumbnailImage: " + aFilePath + " in " + aWidth + "x" + aHeight);
		if (aFilePath == null || aImageView == null || aWidth <= 0 || aHeight <= 0) {
			Logger.e(TAG, "displayThumbnailImage: nothing to show. Return");
			return;
		}
		solmeraPicasso.with(aContext).load(new File(aFilePath))
				.placeholder(R.drawable.loading_gallery)
				.resize(aWidth, aHeight)
				.centerCrop()
				.into(aImageView);
	}

	/**
	 * Shows the picture in aImagePath with aTextInfoList drawn over it, scaled to fit inside
	 * aWidth x aHeight (full size when either is 0). aListener is told once the view holds the
	 * result, which it may then read from the view and save; the file is not written here.
	 *
	 * @param aImageWithTextPath where the caller keeps the picture with its texts: until that file
	 *                           is written, the rendered picture stands in the cache for it, so
	 *                           doesBitmapExistsInPicassoCache and displayImage find it. Null
	 *                           when the caller keeps none.
	 * @param aUsersCount        users in the picpal's layout; a failed load shows the matching
	 *                           default background (the two-person one for 2).
	 * @param aIsOfPreview       the picture is one user's picture rather than a collage, which
	 *                           decides the texts' reference size (see the class comment).
	 * @param aShouldDeleteImageWithoutText the caller deletes aImagePath once the text version is
	 *                           kept, so the renders of aImagePath are dropped from the cache.
	 * @param aShouldBlurImage   the view is left showing a blurred copy once aListener has
	 *                           returned; the picture aListener reads is not blurred.
	 */
	public static void displayImageWithText(final Context aContext, final String aImagePath, final String aImageWithTextPath,
			int aWidth, int aHeight, ArrayList<solmeraTextInfo> aTextInfoList, final ImageView aImageView, int aUsersCount,
			final OnImgAndTxtRenderCompletionListener aListener, boolean aIsOfPreview,
			final boolean aShouldDeleteImageWithoutText, final boolean aShouldBlurImage) {
		Logger.d(TAG, "displayImageWithText()++");
		if (aImagePath == null || aImageView == null) {
			Logger.e(TAG, "displayImageWithText: aImagePath or aImageView is null. Return");
			if (aListener != null) {
				aListener.OnImgAndTxtRenderComplete("aImagePath or aImageView is null");
			}
			return;
		}
		final File lImageFile = new File(aImagePath);
		if (!lImageFile.exists()) {
			Logger.e(TAG, "displayImageWithText: " + aImagePath + " does not exist. Return");
			if (aListener != null) {
				aListener.OnImgAndTxtRenderComplete("Image file does not exist");
			}
			return;
		}

		Point lReferenceSize = aIsOfPreview ? getPreviewTextReferenceSize(aImagePath) : solmeraFileUtils.getFileResolution(aImagePath);
		RequestCreator lRequest = solmeraPicasso.with(aContext).load(lImageFile);
		if (aWidth > 0 && aHeight > 0) {
			lRequest.resize(aWidth, aHeight).centerInside();
		}
		lRequest.transform(new TextTransformation(aTextInfoList, lReferenceSize))
				.error(aUsersCount == 2 ? R.drawable.gallery_default_background_2person : R.drawable.gallery_default_background)
				.into(aImageView, new Callback() {
					@Override
					public void onSuccess() {
						Logger.d(TAG, "displayImageWithText: rendered " + aImagePath);
						Drawable lRendered = aImageView.getDrawable();
						if (aImageWithTextPath != null && lRendered instanceof BitmapDrawable) {
							solmeraPicasso.getInstance(aContext).putBitmap(getPicassoCacheKey(new File(aImageWithTextPath)),
									((BitmapDrawable) lRendered).getBitmap());
						}
						if (aShouldDeleteImageWithoutText) {
							solmeraPicasso.getInstance(aContext).clearBitmap(Uri.fromFile(lImageFile).toString());
						}
						if (aListener != null) {
							aListener.OnImgAndTxtRenderComplete(null);
						}
						// The listener may have put another picture in the view meanwhile; that
						// one is left as it is.
						if (aShouldBlurImage && lRendered instanceof BitmapDrawable && aImageView.getDrawable() == lRendered) {
							aImageView.setImageBitmap(blurBitmap(((BitmapDrawable) lRendered).getBitmap()));
						}
					}

					@Override
					public void onError() {
						Logger.e(TAG, "displayImageWithText: failed to load " + aImagePath);
						if (aListener != null) {
							aListener.OnImgAndTxtRenderComplete("Failed to load image");
						}
					}
				});
		Logger.d(TAG, "displayImageWithText()--");
	}

	private static Callback createRenderCallback(final String aSource, final OnImageRenderCompleteListener aListener) {
		return new Callback() {
			@Override
			public void onSuccess() {
				Logger.d(TAG, "Rendered " + aSource);
				if (aListener != null) {
					aListener.onImageRenderComplete(null);
				}
			}

			@Override
			public void onError() {
				Logger.e(TAG, "Failed to render " + aSource);
				if (aListener != null) {
					aListener.onImageRenderComplete("Failed to load image");
				}
			}
		};
	}

	// ////////////////////////////////////////
	// PICASSO CACHE
	// ////////////////////////////////////////

	/**
	 * Whether the app's Picasso memory cache holds the picture for aFile as a plain load
	 * (displayImage without blur) would ask for it.
	 */
	public static boolean doesBitmapExistsInPicassoCache(Context aContext, File aFile) {
		if (aFile == null) {
			return false;
		}
		boolean lExists = solmeraPicasso.getInstance(aContext).getBitmap(getPicassoCacheKey(aFile)) != null;
		Logger.d(TAG, "doesBitmapExistsInPicassoCache: " + aFile.getPath() + " " + lExists);
		return lExists;
	}

	/**
	 * Drops every cached picture made from aFile, in any size or rendering.
	 */
	public static void releaseBitmapFromPicassoCache(Context aContext, File aFile) {
		if (aFile == null) {
			return;
		}
		Logger.d(TAG, "releaseBitmapFromPicassoCache: " + aFile.getPath());
		solmeraPicasso.with(aContext).invalidate(aFile);
	}

	/**
	 * Picasso keys a request by its Uri followed by a newline, then one line for each size,
	 * crop or transformation asked for; a plain load of a file has the first line only.
	 */
	private static String getPicassoCacheKey(File aFile) {
		return Uri.fromFile(aFile).toString() + '\n';
	}

	// ////////////////////////////////////////
	// SCREEN AND SIZES
	// ////////////////////////////////////////

	public static Point getScreenSize(Context aContext) {
		WindowManager lWindowManager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
		Display lDisplay = lWindowManager.getDefaultDisplay();
		Point lSize = new Point();
		lDisplay.getSize(lSize);
		Logger.d(TAG, "getScreenSize: " + lSize.x + "x" + lSize.y);
		return lSize;
	}

	/**
	 * The screen as a rect at the origin.
	 */
	public static Rect getScreenRect(Context aContext) {
		Point lSize = getScreenSize(aContext);
		return new Rect(0, 0, lSize.x, lSize.y);
	}

	/**
	 * dp to whole pixels.
	 */
	public static int convertToPixels(Context aContext, int aDp) {
		return Math.round(solmeraGenericUtils.convertDpToPixel(aDp, aContext));
	}

	/**
	 * The drawable's size in pixels on this screen.
	 */
	public static Point getResourcesDrawableSize(Context aContext, int aResourceId) {
		Drawable lDrawable = aContext.getResources().getDrawable(aResourceId);
		Point lSize = new Point(lDrawable.getIntrinsicWidth(), lDrawable.getIntrinsicHeight());
		Logger.d(TAG, "getResourcesDrawableSize: " + lSize.x + "x" + lSize.y);
		return lSize;
	}

	/**
	 * The picture's size in pixels, read from the file's header (-1 each when unreadable).
	 */
	public static Point getImageSizeFromFile(String aFilePath) {
		Point lSize = solmeraFileUtils.getFileResolution(aFilePath);
		return lSize != null ? lSize : new Point(-1, -1);
	}

	// ////////////////////////////////////////
	// COMBINE, SHARE, SAVE
	// ////////////////////////////////////////

	/**
	 * Draws each image of aImageInfoList, in list order, stretched over the rect from its start to
	 * its end position on a canvas of aFinalSize, then the texts of its user text info (a text
	 * info JSON object or array) over it. The listener gets the canvas, on the main thread.
	 */
	public static void combineImages(final Context aContext, final Point aFinalSize, final ArrayList<solmeraImageFileInfo> aImageInfoList,
			final onImageCombineListener aListener) {
		Logger.d(TAG, "combineImages()++");
		if (aFinalSize == null || aFinalSize.x <= 0 || aFinalSize.y <= 0 || aImageInfoList == null || aImageInfoList.isEmpty()) {
			Logger.e(TAG, "combineImages: nothing to combine. Return");
			if (aListener != null) {
				aListener.onImageCombineComplete("Nothing to combine", null);
			}
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			String iError = null;

			@Override
			protected Bitmap doInBackground(Void... aParams) {
				Bitmap lCombined = Bitmap.createBitmap(aFinalSize.x, aFinalSize.y, Bitmap.Config.ARGB_8888);
				Canvas lCanvas = new Canvas(lCombined);
				Paint lPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				for (solmeraImageFileInfo lInfo : aImageInfoList) {
					Point lStart = lInfo.getImagePosition();
					Point lEnd = lInfo.getEndImagePosition();
					Rect lDestination = new Rect(lStart.x, lStart.y, lEnd.x, lEnd.y);
					boolean lIsFile = solmeraImageFileInfo.FILE_TYPE_FILE.equals(lInfo.getImageFileType());
					Bitmap lImage;
					if (lIsFile) {
						int lSampleSize = CalculateSampleSizeToTargetWidthAndHeight(lInfo.getImageFilePath(),
								lDestination.width(), lDestination.height());
						lImage = decodeFileToTargetSampleSize(lInfo.getImageFilePath(), lSampleSize);
					} else {
						BitmapFactory.Options lOptions = new BitmapFactory.Options();
						lOptions.inScaled = false;
						lImage = BitmapFactory.decodeResource(aContext.getResources(), lInfo.getImageResource(), lOptions);
					}
					if (lImage == null) {
						Logger.e(TAG, "combineImages: could not decode an image. Return");
						lCombined.recycle();
						iError = "Failed to decode image";
						return null;
					}
					lCanvas.drawBitmap(lImage, null, lDestination, lPaint);
					lImage.recycle();

					ArrayList<solmeraTextInfo> lTexts = parseTextInfo(lInfo.getUserTextInfo());
					if (lTexts != null && lIsFile) {
						Point lReference = getPreviewTextReferenceSize(lInfo.getImageFilePath());
						drawTextInfos(lCanvas, lTexts, lReference, lDestination.width(), lDestination.height(),
								lDestination.left, lDestination.top);
					}
				}
				return lCombined;
			}

			@Override
			protected void onPostExecute(Bitmap aCombined) {
				Logger.d(TAG, "combineImages()--");
				if (aListener != null) {
					aListener.onImageCombineComplete(iError, aCombined);
				}
			}
		}.execute();
	}

	/**
	 * Writes the collage in aImagePath to aDestinationPath as JPEG, with aTextInfoList drawn over
	 * it unless aIsImageWithText says it already carries them. A destination that exists is kept
	 * as it is unless aOverWrite is set; the listener then gets no bitmap. The listener is told on
	 * the main thread.
	 *
	 * @return the running work, for the caller to hold until the listener is told.
	 */
	public static ArrayList<Object> getImageToShare(Context aContext, final String aImagePath, final ArrayList<solmeraTextInfo> aTextInfoList,
			final OnShareImageAvailable aListener, final String aDestinationPath, final boolean aOverWrite, final boolean aIsImageWithText) {
		Logger.d(TAG, "getImageToShare()++");
		ArrayList<Object> lInProgress = new ArrayList<Object>();
		if (aImagePath == null || aDestinationPath == null) {
			Logger.e(TAG, "getImageToShare: aImagePath or aDestinationPath is null. Return");
			if (aListener != null) {
				aListener.onShareImageAvailable("Path is null", null, null);
			}
			return lInProgress;
		}
		AsyncTask<Void, Void, Bitmap> lTask = new AsyncTask<Void, Void, Bitmap>() {
			String iError = null;

			@Override
			protected Bitmap doInBackground(Void... aParams) {
				File lDestination = new File(aDestinationPath);
				if (lDestination.exists() && !aOverWrite) {
					Logger.d(TAG, "getImageToShare: keeping " + aDestinationPath);
					return null;
				}
				BitmapFactory.Options lOptions = new BitmapFactory.Options();
				lOptions.inMutable = true;
				Bitmap lImage = BitmapFactory.decodeFile(aImagePath, lOptions);
				if (lImage == null) {
					iError = "Failed to decode " + aImagePath;
					return null;
				}
				if (!aIsImageWithText && aTextInfoList != null && !aTextInfoList.isEmpty()) {
					Point lReference = new Point(lImage.getWidth(), lImage.getHeight());
					drawTextInfos(new Canvas(lImage), aTextInfoList, lReference, lImage.getWidth(), lImage.getHeight(), 0, 0);
				}
				iError = writeBitmap(lImage, Bitmap.CompressFormat.JPEG, aDestinationPath);
				return lImage;
			}

			@Override
			protected void onPostExecute(Bitmap aImage) {
				Logger.d(TAG, "getImageToShare()--");
				if (aListener != null) {
					if (iError != null) {
						aListener.onShareImageAvailable(iError, null, null);
					} else {
						aListener.onShareImageAvailable(null, aDestinationPath, aImage);
					}
				}
			}
		};
		lInProgress.add(lTask);
		lTask.execute();
		return lInProgress;
	}

	/**
	 * Writes the drawable resource to aDestinationPath as JPEG. The listener is told on the main
	 * thread.
	 */
	public static void getImageToShare(final Context aContext, final int aResourceId, final String aDestinationPath,
			final OnShareImageAvailable aListener) {
		Logger.d(TAG, "getImageToShare() resource++");
		new AsyncTask<Void, Void, Bitmap>() {
			String iError = null;

			@Override
			protected Bitmap doInBackground(Void... aParams) {
				BitmapFactory.Options lOptions = new BitmapFactory.Options();
				lOptions.inScaled = false;
				Bitmap lImage = BitmapFactory.decodeResource(aContext.getResources(), aResourceId, lOptions);
				if (lImage == null) {
					iError = "Failed to decode resource " + aResourceId;
					return null;
				}
				iError = writeBitmap(lImage, Bitmap.CompressFormat.JPEG, aDestinationPath);
				return lImage;
			}

			@Override
			protected void onPostExecute(Bitmap aImage) {
				Logger.d(TAG, "getImageToShare() resource--");
				if (aListener != null) {
					if (iError != null) {
						aListener.onShareImageAvailable(iError, null, null);
					} else {
						aListener.onShareImageAvailable(null, aDestinationPath, aImage);
					}
				}
			}
		}.execute();
	}

	/**
	 * Writes aBitmap to aFilePath off the main thread, as PNG when aFormat is "png" and as JPEG
	 * otherwise. The listener is told on the main thread.
	 */
	public static void saveBitmap(final String aFormat, final String aFilePath, final Bitmap aBitmap, final onBitmapSaveListener aListener) {
		Logger.d(TAG, "saveBitmap()++ " + aFilePath);
		if (aFilePath == null || aBitmap == null) {
			Logger.e(TAG, "saveBitmap: aFilePath or aBitmap is null. Return");
			if (aListener != null) {
				aListener.onBitmapSaveComplete("aFilePath or aBitmap is null", false, null);
			}
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... aParams) {
				return writeBitmap(aBitmap, "png".equalsIgnoreCase(aFormat) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, aFilePath);
			}

			@Override
			protected void onPostExecute(String aError) {
				Logger.d(TAG, "saveBitmap()-- " + aError);
				if (aListener != null) {
					aListener.onBitmapSaveComplete(aError, aError == null, aError == null ? aFilePath : null);
				}
			}
		}.execute();
	}

	/**
	 * Draws aView as it is on screen into a bitmap and writes it to aFilePath as JPEG.
	 *
	 * @return the bitmap, or null when the view has no size or the file could not be written.
	 */
	public static Bitmap saveBitmapFromView(Context aContext, String aFilePath, View aView) {
		Logger.d(TAG, "saveBitmapFromView()++ " + aFilePath);
		if (aFilePath == null || aView == null || aView.getWidth() <= 0 || aView.getHeight() <= 0) {
			Logger.e(TAG, "saveBitmapFromView: no path or the view has no size. Return");
			return null;
		}
		Bitmap lBitmap = Bitmap.createBitmap(aView.getWidth(), aView.getHeight(), Bitmap.Config.ARGB_8888);
		aView.draw(new Canvas(lBitmap));
		String lError = writeBitmap(lBitmap, Bitmap.CompressFormat.JPEG, aFilePath);
		if (lError != null) {
			Logger.e(TAG, "saveBitmapFromView: " + lError);
			lBitmap.recycle();
			return null;
		}
		Logger.d(TAG, "saveBitmapFromView()--");
		return lBitmap;
	}

	/**
	 * @return null when written, else what went wrong.
	 */
	private static String writeBitmap(Bitmap aBitmap, Bitmap.CompressFormat aFormat, String aFilePath) {
		File lFile = new File(aFilePath);
		File lFolder = lFile.getParentFile();
		if (lFolder != null && !lFolder.exists()) {
			lFolder.mkdirs();
		}
		OutputStream lStream = null;
		try {
			lStream = new FileOutputStream(lFile);
			if (!aBitmap.compress(aFormat, 100, lStream)) {
				return "Failed to compress image";
			}
			lStream.flush();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return "Failed to write " + aFilePath;
		} finally {
			if (lStream != null) {
				try {
					lStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ////////////////////////////////////////
	// CROP
	// ////////////////////////////////////////

	/**
	 * A new bitmap of the largest centred square of aBitmap; aBitmap itself is left as it is.
	 */
	public static Bitmap getCroppedBitmap(Bitmap aBitmap) {
		int lSide = Math.min(aBitmap.getWidth(), aBitmap.getHeight());
		int lLeft = (aBitmap.getWidth() - lSide) / 2;
		int lTop = (aBitmap.getHeight() - lSide) / 2;
		Bitmap lCropped = Bitmap.createBitmap(lSide, lSide, Bitmap.Config.ARGB_8888);
		new Canvas(lCropped).drawBitmap(aBitmap, new Rect(lLeft, lTop, lLeft + lSide, lTop + lSide),
				new Rect(0, 0, lSide, lSide), new Paint(Paint.FILTER_BITMAP_FLAG));
		Logger.d(TAG, "getCroppedBitmap: " + aBitmap.getWidth() + "x" + aBitmap.getHeight() + " to " + lSide);
		return lCropped;
	}

	/**
	 * The largest centred rect of aRatioX:aRatioY inside aWidth x aHeight. For example 4000x3000
	 * at 3:4 gives 2250x3000 from x 875.
	 */
	public static Rect calculateCropRect(int aWidth, int aHeight, int aRatioX, int aRatioY) {
		int lCropWidth = aWidth;
		int lCropHeight = aWidth * aRatioY / aRatioX;
		if (lCropHeight > aHeight) {
			lCropHeight = aHeight;
			lCropWidth = aHeight * aRatioX / aRatioY;
		}
		int lLeft = (aWidth - lCropWidth) / 2;
		int lTop = (aHeight - lCropHeight) / 2;
		Logger.d(TAG, "calculateCropRect: " + lCropWidth + "x" + lCropHeight + " at " + lLeft + "," + lTop);
		return new Rect(lLeft, lTop, lLeft + lCropWidth, lTop + lCropHeight);
	}

	/**
	 * The clockwise rotation in degrees (0, 90, 180 or 270) that the JPEG's EXIF orientation asks
	 * for; 0 when it has none.
	 */
	public static int getOrientation(byte[] aJpegData) {
		if (aJpegData == null) {
			return 0;
		}
		try {
			ExifInterface lExif = new ExifInterface(new ByteArrayInputStream(aJpegData));
			switch (lExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			Logger.e(TAG, "getOrientation: cannot read EXIF");
			return 0;
		}
	}

	// ////////////////////////////////////////
	// SCALE AND SAMPLE
	// ////////////////////////////////////////

	/**
	 * The largest power of two that, as inSampleSize, still leaves the picture at least
	 * aTargetWidth x aTargetHeight. For example 960x1280 toward 240x320 gives 4.
	 */
	public static int CalculateSampleSizeToTargetWidthAndHeight(String aFilePath, int aTargetWidth, int aTargetHeight) {
		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		lOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(aFilePath, lOptions);
		return calculateSampleSize(lOptions.outWidth, lOptions.outHeight, aTargetWidth, aTargetHeight);
	}

	private static int calculateSampleSize(int aWidth, int aHeight, int aTargetWidth, int aTargetHeight) {
		int lSampleSize = 1;
		if (aTargetWidth <= 0 || aTargetHeight <= 0) {
			return lSampleSize;
		}
		while ((aWidth / (lSampleSize * 2)) >= aTargetWidth && (aHeight / (lSampleSize * 2)) >= aTargetHeight) {
			lSampleSize *= 2;
		}
		return lSampleSize;
	}

	public static Bitmap decodeFileToTargetSampleSize(String aFilePath, int aSampleSize) {
		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		lOptions.inSampleSize = Math.max(1, aSampleSize);
		return BitmapFactory.decodeFile(aFilePath, lOptions);
	}

	/**
	 * The picture from aStream, sampled down while it stays at least aWidth x aHeight.
	 */
	public static Bitmap getScaledBitmap(InputStream aStream, int aWidth, int aHeight) {
		try {
			ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
			byte[] lBuffer = new byte[8192];
			int lRead;
			while ((lRead = aStream.read(lBuffer)) != -1) {
				lBytes.write(lBuffer, 0, lRead);
			}
			return decodeSampled(lBytes.toByteArray(), aWidth, aHeight);
		} catch (IOException e) {
			Logger.e(TAG, "getScaledBitmap: failed to read the stream");
			return null;
		} finally {
			try {
				aStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The picture in aFilePath, sampled down while it stays at least aWidth x aHeight.
	 */
	public static Bitmap getScaledBitmap(String aFilePath, int aWidth, int aHeight) {
		return decodeFileToTargetSampleSize(aFilePath, CalculateSampleSizeToTargetWidthAndHeight(aFilePath, aWidth, aHeight));
	}

	private static Bitmap decodeSampled(byte[] aData, int aWidth, int aHeight) {
		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		lOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(aData, 0, aData.length, lOptions);
		lOptions.inSampleSize = calculateSampleSize(lOptions.outWidth, lOptions.outHeight, aWidth, aHeight);
		lOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(aData, 0, aData.length, lOptions);
	}

	/**
	 * Brings a picture for upload down to the collage cell size: a JPEG larger than 480x640 is
	 * scaled to fit inside it and encoded again at quality 90; one that fits is passed on as it
	 * is. The listener is told before this returns.
	 */
	public static void resizeDataNew(byte[] aData, onByteDataResized aListener) {
		Logger.d(TAG, "resizeDataNew()++");
		if (aData == null) {
			if (aListener != null) {
				aListener.onNewByteData("aData is null", null);
			}
			return;
		}
		BitmapFactory.Options lOptions = new BitmapFactory.Options();
		lOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(aData, 0, aData.length, lOptions);
		if (lOptions.outWidth <= 0 || lOptions.outHeight <= 0) {
			if (aListener != null) {
				aListener.onNewByteData("aData is not an image", null);
			}
			return;
		}
		if (lOptions.outWidth <= CELL_WIDTH && lOptions.outHeight <= CELL_HEIGHT) {
			Logger.d(TAG, "resizeDataNew: already fits. Sending as it is");
			if (aListener != null) {
				aListener.onNewByteData(null, aData);
			}
			return;
		}
		Bitmap lImage = decodeSampled(aData, CELL_WIDTH, CELL_HEIGHT);
		if (lImage == null) {
			if (aListener != null) {
				aListener.onNewByteData("Failed to decode aData", null);
			}
			return;
		}
		Bitmap lScaled = scaleToFit(lImage, CELL_WIDTH, CELL_HEIGHT, false);
		ByteArrayOutputStream lStream = new ByteArrayOutputStream();
		lScaled.compress(Bitmap.CompressFormat.JPEG, 90, lStream);
		lScaled.recycle();
		Logger.d(TAG, "resizeDataNew()-- " + aData.length + " bytes to " + lStream.size());
		if (aListener != null) {
			aListener.onNewByteData(null, lStream.toByteArray());
		}
	}

	/**
	 * Scales aImage into aWidth x aHeight keeping its shape: inside it, or covering it and cropped
	 * at the centre when aShouldCrop. aImage is recycled when a new bitmap is made.
	 */
	private static Bitmap scaleToFit(Bitmap aImage, int aWidth, int aHeight, boolean aShouldCrop) {
		float lScaleX = (float) aWidth / aImage.getWidth();
		float lScaleY = (float) aHeight / aImage.getHeight();
		Bitmap lResult;
		if (aShouldCrop) {
			float lScale = Math.max(lScaleX, lScaleY);
			int lSourceWidth = Math.round(aWidth / lScale);
			int lSourceHeight = Math.round(aHeight / lScale);
			int lLeft = (aImage.getWidth() - lSourceWidth) / 2;
			int lTop = (aImage.getHeight() - lSourceHeight) / 2;
			lResult = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
			new Canvas(lResult).drawBitmap(aImage, new Rect(lLeft, lTop, lLeft + lSourceWidth, lTop + lSourceHeight),
					new Rect(0, 0, aWidth, aHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		} else {
			float lScale = Math.min(lScaleX, lScaleY);
			int lNewWidth = Math.max(1, Math.round(aImage.getWidth() * lScale));
			int lNewHeight = Math.max(1, Math.round(aImage.getHeight() * lScale));
			lResult = Bitmap.createScaledBitmap(aImage, lNewWidth, lNewHeight, true);
		}
		if (lResult != aImage) {
			aImage.recycle();
		}
		return lResult;
	}

	/**
	 * A Base64 (DEFAULT) encoded picture, decoded.
	 */
	public static Bitmap getBitmapFromData(String aBase64Data) {
		if (aBase64Data == null) {
			return null;
		}
		try {
			byte[] lData = solmeraGenericUtils.decodeBase64String(aBase64Data);
			return BitmapFactory.decodeByteArray(lData, 0, lData.length);
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "getBitmapFromData: not Base64");
			return null;
		}
	}

	/**
	 * Decodes a picture off the main thread and scales it to the target size. Set it up with init,
	 * run it with execute, and receive the result in onTargetBitmapAvailable on the main thread.
	 */
	public abstract class AsyncByteArrayScale extends AsyncTask<Void, Void, Bitmap> {
		private byte[] iData;
		private int iTargetWidth;
		private int iTargetHeight;
		private boolean iShouldCrop;
		private Point iOriginalSize;

		/**
		 * @param aShouldCrop false keeps the whole picture inside the target; true fills the
		 *                    target and crops what is over at the centre.
		 */
		public void init(byte[] aData, int aTargetWidth, int aTargetHeight, boolean aShouldCrop) {
			iData = aData;
			iTargetWidth = aTargetWidth;
			iTargetHeight = aTargetHeight;
			iShouldCrop = aShouldCrop;
		}

		/**
		 * @param aBitmap       the scaled picture, null when it could not be decoded.
		 * @param aOriginalSize the picture's own size in pixels.
		 */
		public abstract void onTargetBitmapAvailable(Bitmap aBitmap, Point aOriginalSize);

		@Override
		protected Bitmap doInBackground(Void... aParams) {
			if (iData == null) {
				return null;
			}
			BitmapFactory.Options lOptions = new BitmapFactory.Options();
			lOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(iData, 0, iData.length, lOptions);
			iOriginalSize = new Point(lOptions.outWidth, lOptions.outHeight);
			Bitmap lImage = decodeSampled(iData, iTargetWidth, iTargetHeight);
			if (lImage == null || iTargetWidth <= 0 || iTargetHeight <= 0) {
				return lImage;
			}
			return scaleToFit(lImage, iTargetWidth, iTargetHeight, iShouldCrop);
		}

		@Override
		protected void onPostExecute(Bitmap aBitmap) {
			Logger.d(TAG, "AsyncByteArrayScale: done");
			onTargetBitmapAvailable(aBitmap, iOriginalSize);
		}
	}

	// ////////////////////////////////////////
	// TEXT
	// ////////////////////////////////////////

	/**
	 * The size a single user's text is measured against: the picture's size divided as
	 * CollageFragment divides it.
	 */
	private static Point getPreviewTextReferenceSize(String aFilePath) {
		Point lSize = solmeraFileUtils.getFileResolution(aFilePath);
		int lSampleSize = CalculateSampleSizeToTargetWidthAndHeight(aFilePath, TEXT_REFERENCE_WIDTH, TEXT_REFERENCE_HEIGHT);
		return new Point(lSize.x / lSampleSize, lSize.y / lSampleSize);
	}

	/**
	 * Reads a text info JSON object, or an array of them, as the engine does.
	 *
	 * @return null when there is no text info.
	 */
	private static ArrayList<solmeraTextInfo> parseTextInfo(String aTextInfo) {
		if (aTextInfo == null || aTextInfo.isEmpty()) {
			return null;
		}
		ArrayList<solmeraTextInfo> lTextInfoList = new ArrayList<solmeraTextInfo>();
		try {
			JSONArray lArray = aTextInfo.trim().startsWith("[") ? new JSONArray(aTextInfo) : new JSONArray().put(new JSONObject(aTextInfo));
			for (int i = 0; i < lArray.length(); i++) {
				JSONObject lObject = lArray.getJSONObject(i);
				JSONObject lPosition = lObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
				JSONObject lFont = lObject.optJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);
				solmeraTextInfo lInfo = new solmeraTextInfo();
				lInfo.setText(lObject.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT));
				lInfo.setTextX(lPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X));
				lInfo.setTextY(lPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y));
				lInfo.setTextWidth(lPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W));
				lInfo.setTextHeight(lPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H));
				if (lFont != null) {
					lInfo.setTextSize((float) lFont.optDouble(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE, 0));
				}
				lInfo.setOriginalImageWidth(lObject.optInt("ImageWidth"));
				lInfo.setOriginalImageHeight(lObject.optInt("ImageHeight"));
				lTextInfoList.add(lInfo);
			}
		} catch (JSONException e) {
			Logger.e(TAG, "parseTextInfo: JSONException");
		}
		return lTextInfoList;
	}

	/**
	 * Draws each text in its box, scaled from aReference (or from the text's own original image
	 * size when it has one) to aWidth x aHeight at aLeft, aTop. A box has a translucent black
	 * background unless the text info gives colours; its lines (split at '\n') are centred, in
	 * white, as large as the box allows.
	 */
	private static void drawTextInfos(Canvas aCanvas, List<solmeraTextInfo> aTextInfoList, Point aReference,
			int aWidth, int aHeight, int aLeft, int aTop) {
		if (aTextInfoList == null) {
			return;
		}
		Paint lBackgroundPaint = new Paint();
		Paint lTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lTextPaint.setTextAlign(Paint.Align.CENTER);
		for (solmeraTextInfo lInfo : aTextInfoList) {
			String lText = lInfo.getText();
			if (lText == null || lText.trim().isEmpty() || lInfo.getTextWidth() <= 0 || lInfo.getTextHeight() <= 0) {
				continue;
			}
			int lReferenceWidth = aReference != null ? aReference.x : 0;
			int lReferenceHeight = aReference != null ? aReference.y : 0;
			if (lInfo.getOriginalImageWidth() > 0 && lInfo.getOriginalImageHeight() > 0) {
				lReferenceWidth = lInfo.getOriginalImageWidth();
				lReferenceHeight = lInfo.getOriginalImageHeight();
			}
			if (lReferenceWidth <= 0 || lReferenceHeight <= 0) {
				continue;
			}
			float lScaleX = (float) aWidth / lReferenceWidth;
			float lScaleY = (float) aHeight / lReferenceHeight;
			RectF lBox = new RectF(aLeft + lInfo.getTextX() * lScaleX, aTop + lInfo.getTextY() * lScaleY,
					aLeft + (lInfo.getTextX() + lInfo.getTextWidth()) * lScaleX,
					aTop + (lInfo.getTextY() + lInfo.getTextHeight()) * lScaleY);

			lBackgroundPaint.setColor(parseColor(lInfo.getTextBackgroundColor(), lInfo.getTextBackgroundOpacity(), 0x80000000));
			aCanvas.drawRect(lBox, lBackgroundPaint);

			String[] lLines = lText.split("\n");
			lTextPaint.setColor(parseColor(lInfo.getTextFontColor(), 1, Color.WHITE));
			float lTextSize = lBox.height() / (lLines.length * 1.25f);
			lTextPaint.setTextSize(lTextSize);
			float lWidest = 0;
			for (String lLine : lLines) {
				lWidest = Math.max(lWidest, lTextPaint.measureText(lLine));
			}
			if (lWidest > lBox.width() * 0.95f) {
				lTextSize = lTextSize * lBox.width() * 0.95f / lWidest;
				lTextPaint.setTextSize(lTextSize);
			}
			Paint.FontMetrics lMetrics = lTextPaint.getFontMetrics();
			float lLineHeight = lMetrics.descent - lMetrics.ascent;
			float lBaseline = lBox.centerY() - (lLineHeight * lLines.length) / 2 - lMetrics.ascent;
			for (String lLine : lLines) {
				aCanvas.drawText(lLine, lBox.centerX(), lBaseline, lTextPaint);
				lBaseline += lLineHeight;
			}
		}
	}

	private static int parseColor(String aColor, double aOpacity, int aDefault) {
		if (aColor == null || aColor.isEmpty()) {
			return aDefault;
		}
		try {
			int lColor = Color.parseColor(aColor);
			int lAlpha = (int) Math.round(Math.max(0, Math.min(1, aOpacity)) * 255);
			return (lColor & 0x00FFFFFF) | (lAlpha << 24);
		} catch (IllegalArgumentException e) {
			return aDefault;
		}
	}

	/**
	 * Draws the texts over the loaded picture. Its key carries the texts, so a picture with other
	 * texts is not taken from the cache for it.
	 */
	private static class TextTransformation implements Transformation {
		private final ArrayList<solmeraTextInfo> iTextInfoList;
		private final Point iReference;
		private final String iKey;

		TextTransformation(ArrayList<solmeraTextInfo> aTextInfoList, Point aReference) {
			iTextInfoList = aTextInfoList;
			iReference = aReference;
			StringBuilder lKey = new StringBuilder("solmeraText:");
			if (aReference != null) {
				lKey.append(aReference.x).append('x').append(aReference.y);
			}
			if (aTextInfoList != null) {
				for (solmeraTextInfo lInfo : aTextInfoList) {
					lKey.append('|').append(lInfo.getText()).append(',').append(lInfo.getTextX()).append(',')
							.append(lInfo.getTextY()).append(',').append(lInfo.getTextWidth()).append(',')
							.append(lInfo.getTextHeight()).append(',').append(lInfo.getOriginalImageWidth()).append(',')
							.append(lInfo.getOriginalImageHeight()).append(',').append(lInfo.getTextFontColor()).append(',')
							.append(lInfo.getTextBackgroundColor()).append(',').append(lInfo.getTextBackgroundOpacity());
				}
			}
			iKey = lKey.toString();
		}

		@Override
		public Bitmap transform(Bitmap aSource) {
			Bitmap lResult = aSource.copy(Bitmap.Config.ARGB_8888, true);
			if (lResult == null) {
				return aSource;
			}
			aSource.recycle();
			drawTextInfos(new Canvas(lResult), iTextInfoList, iReference, lResult.getWidth(), lResult.getHeight(), 0, 0);
			return lResult;
		}

		@Override
		public String key() {
			return iKey;
		}
	}

	// ////////////////////////////////////////
	// CIRCLE AND BLUR
	// ////////////////////////////////////////

	/**
	 * The centre of aSource, covering aWidth x aHeight, inside a circle; outside it is transparent.
	 */
	private static Bitmap getCircularBitmap(Bitmap aSource, int aWidth, int aHeight) {
		Bitmap lResult = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
		BitmapShader lShader = new BitmapShader(aSource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		float lScale = Math.max((float) aWidth / aSource.getWidth(), (float) aHeight / aSource.getHeight());
		Matrix lMatrix = new Matrix();
		lMatrix.setScale(lScale, lScale);
		lMatrix.postTranslate((aWidth - aSource.getWidth() * lScale) / 2, (aHeight - aSource.getHeight() * lScale) / 2);
		lShader.setLocalMatrix(lMatrix);
		Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lPaint.setShader(lShader);
		new Canvas(lResult).drawCircle(aWidth / 2f, aHeight / 2f, Math.min(aWidth, aHeight) / 2f, lPaint);
		return lResult;
	}

	/**
	 * A blurred copy: the picture shrunk to a tenth and stretched back with filtering.
	 */
	private static Bitmap blurBitmap(Bitmap aSource) {
		int lSmallWidth = Math.max(1, aSource.getWidth() / 10);
		int lSmallHeight = Math.max(1, aSource.getHeight() / 10);
		Bitmap lSmall = Bitmap.createScaledBitmap(aSource, lSmallWidth, lSmallHeight, true);
		Bitmap lBlurred = Bitmap.createScaledBitmap(lSmall, aSource.getWidth(), aSource.getHeight(), true);
		if (lSmall != lBlurred && lSmall != aSource) {
			lSmall.recycle();
		}
		return lBlurred;
	}

	private static final Transformation CIRCLE_TRANSFORMATION = new Transformation() {
		@Override
		public Bitmap transform(Bitmap aSource) {
			Bitmap lResult = getCircularBitmap(aSource, aSource.getWidth(), aSource.getHeight());
			aSource.recycle();
			return lResult;
		}

		@Override
		public String key() {
			return "solmeraCircle";
		}
	};

	private static final Transformation BLUR_TRANSFORMATION = new Transformation() {
		@Override
		public Bitmap transform(Bitmap aSource) {
			Bitmap lResult = blurBitmap(aSource);
			if (lResult != aSource) {
				aSource.recycle();
			}
			return lResult;
		}

		@Override
		public String key() {
			return "solmeraBlur";
		}
	};

	private static class GlideCircleTransformation extends BitmapTransformation {
		GlideCircleTransformation(Context aContext) {
			super(aContext);
		}

		@Override
		protected Bitmap transform(BitmapPool aPool, Bitmap aToTransform, int aOutWidth, int aOutHeight) {
			return getCircularBitmap(aToTransform, aOutWidth, aOutHeight);
		}

		@Override
		public String getId() {
			return "solmeraGlideCircle";
		}
	}
}
