// Replacement for the Android Cropper library's CropImageView (com.edmodo.cropper), which can't be
// had here: the only served version, 1.0.1, lacks cleanUp() and getCroppedCircleImage(). Own code,
// written from the app's calls: an ImageView that shows a bitmap under a crop area (centred, as
// large as the aspect ratio allows, moved by dragging) and cuts that area out as a circle.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /** setGuidelines values: no guidelines, guidelines while the crop area is dragged, always. */
    private static final int GUIDELINES_ON_TOUCH = 1;
    private static final int GUIDELINES_ON = 2;

    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidelinePaint = new Paint();

    private Bitmap mBitmap;
    /** True when mBitmap was made here (by rotateImage), so it is recycled when replaced. */
    private boolean mOwnsBitmap;
    private boolean mFixedAspectRatio = true;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private int mGuidelines = GUIDELINES_ON_TOUCH;
    /** The crop area in the bitmap's pixels. */
    private final RectF mCropRect = new RectF();
    private boolean mDragging;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        float lDensity = context.getResources().getDisplayMetrics().density;
        mShadePaint.setColor(Color.argb(160, 0, 0, 0));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * lDensity);
        mBorderPaint.setColor(Color.WHITE);
        mGuidelinePaint.setStyle(Paint.Style.STROKE);
        mGuidelinePaint.setStrokeWidth(lDensity);
        mGuidelinePaint.setColor(Color.argb(170, 255, 255, 255));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        show(bm, false);
    }

    /** Turns the shown image by aDegrees clockwise; the crop area is placed anew. */
    public void rotateImage(int aDegrees) {
        if (mBitmap == null || aDegrees % 360 == 0) {
            return;
        }
        Matrix lRotation = new Matrix();
        lRotation.postRotate(aDegrees);
        show(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), lRotation, true), true);
    }

    /** With true, the crop area keeps the setAspectRatio proportions; with false it is the whole image. */
    public void setFixedAspectRatio(boolean aFixed) {
        mFixedAspectRatio = aFixed;
        resetCropRect();
    }

    public void setAspectRatio(int aAspectRatioX, int aAspectRatioY) {
        if (aAspectRatioX <= 0 || aAspectRatioY <= 0) {
            throw new IllegalArgumentException("Aspect ratio values must be positive");
        }
        mAspectRatioX = aAspectRatioX;
        mAspectRatioY = aAspectRatioY;
        resetCropRect();
    }

    /** 0: no guidelines, 1: rule-of-thirds lines while the crop area is dragged, 2: always. */
    public void setGuidelines(int aGuidelines) {
        mGuidelines = aGuidelines;
        invalidate();
    }

    /**
     * The crop area cut out of the image as a new bitmap, transparent outside the circle (the oval,
     * for an area that is not square) that fills it. Throws when no image is shown.
     */
    public Bitmap getCroppedCircleImage() {
        if (mBitmap == null) {
            throw new IllegalStateException("No image to crop");
        }
        int lLeft = Math.round(mCropRect.left);
        int lTop = Math.round(mCropRect.top);
        int lWidth = Math.max(1, Math.min(Math.round(mCropRect.width()), mBitmap.getWidth() - lLeft));
        int lHeight = Math.max(1, Math.min(Math.round(mCropRect.height()), mBitmap.getHeight() - lTop));

        Bitmap lCircle = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
        Matrix lShift = new Matrix();
        lShift.setTranslate(-lLeft, -lTop);
        BitmapShader lShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        lShader.setLocalMatrix(lShift);
        Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lPaint.setShader(lShader);
        new Canvas(lCircle).drawOval(new RectF(0, 0, lWidth, lHeight), lPaint);
        return lCircle;
    }

    /** Lets go of the image, recycling the one rotateImage made. */
    public void cleanUp() {
        Bitmap lOld = mOwnsBitmap ? mBitmap : null;
        mBitmap = null;
        mOwnsBitmap = false;
        mCropRect.setEmpty();
        setImageDrawable(null);
        if (lOld != null) {
            lOld.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        RectF lCrop = cropRectOnScreen();
        int lWidth = getWidth();
        int lHeight = getHeight();
        canvas.drawRect(0, 0, lWidth, lCrop.top, mShadePaint);
        canvas.drawRect(0, lCrop.bottom, lWidth, lHeight, mShadePaint);
        canvas.drawRect(0, lCrop.top, lCrop.left, lCrop.bottom, mShadePaint);
        canvas.drawRect(lCrop.right, lCrop.top, lWidth, lCrop.bottom, mShadePaint);
        if (mGuidelines == GUIDELINES_ON || (mGuidelines == GUIDELINES_ON_TOUCH && mDragging)) {
            float lThirdX = lCrop.width() / 3;
            float lThirdY = lCrop.height() / 3;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(lCrop.left + i * lThirdX, lCrop.top, lCrop.left + i * lThirdX, lCrop.bottom,
                        mGuidelinePaint);
                canvas.drawLine(lCrop.left, lCrop.top + i * lThirdY, lCrop.right, lCrop.top + i * lThirdY,
                        mGuidelinePaint);
            }
        }
        canvas.drawRect(lCrop, mBorderPaint);
    }

    /** Dragging inside the crop area moves it, kept within the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!cropRectOnScreen().contains(event.getX(), event.getY())) {
                    return false;
                }
                mDragging = true;
                mLastX = event.getX();
                mLastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    Matrix lToBitmap = new Matrix();
                    if (getImageMatrix().invert(lToBitmap)) {
                        float[] lMove = {event.getX() - mLastX, event.getY() - mLastY};
                        lToBitmap.mapVectors(lMove);
                        float lDx = Math.max(-mCropRect.left, Math.min(lMove[0], mBitmap.getWidth() - mCropRect.right));
                        float lDy = Math.max(-mCropRect.top, Math.min(lMove[1], mBitmap.getHeight() - mCropRect.bottom));
                        mCropRect.offset(lDx, lDy);
                    }
                    mLastX = event.getX();
                    mLastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void show(Bitmap aBitmap, boolean aOwned) {
        Bitmap lOld = mOwnsBitmap ? mBitmap : null;
        mBitmap = aBitmap;
        mOwnsBitmap = aOwned;
        resetCropRect();
        super.setImageBitmap(aBitmap);
        if (lOld != null && lOld != aBitmap) {
            lOld.recycle();
        }
    }

    /** Centres the largest area of the aspect ratio (or the whole image, when not fixed). */
    private void resetCropRect() {
        if (mBitmap == null) {
            mCropRect.setEmpty();
        } else {
            float lWidth = mBitmap.getWidth();
            float lHeight = mBitmap.getHeight();
            float lCropWidth = lWidth;
            float lCropHeight = lHeight;
            if (mFixedAspectRatio) {
                float lRatio = (float) mAspectRatioX / mAspectRatioY;
                if (lWidth / lHeight > lRatio) {
                    lCropWidth = lHeight * lRatio;
                } else {
                    lCropHeight = lWidth / lRatio;
                }
            }
            float lLeft = (lWidth - lCropWidth) / 2;
            float lTop = (lHeight - lCropHeight) / 2;
            mCropRect.set(lLeft, lTop, lLeft + lCropWidth, lTop + lCropHeight);
        }
        invalidate();
    }

    private RectF cropRectOnScreen() {
        RectF lRect = new RectF();
        getImageMatrix().mapRect(lRect, mCropRect);
        lRect.offset(getPaddingLeft(), getPaddingTop());
        return lRect;
    }
}
