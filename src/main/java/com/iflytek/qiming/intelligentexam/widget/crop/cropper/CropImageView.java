package com.iflytek.qiming.intelligentexam.widget.crop.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 图片裁剪控件. Shows a bitmap fitted into the view with a crop window over it; dragging near an
 * edge or corner moves that edge, dragging inside moves the window.
 */
public class CropImageView extends View {
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, ALL = 15;
    private final float mTouchSlop = 24 * getResources().getDisplayMetrics().density;
    private final RectF mImageRect = new RectF();
    private final RectF mCropRect = new RectF();
    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private Bitmap mSource;
    private Bitmap mBitmap;
    private boolean mInitAspectPadding;
    private float[] mPaddingValues = {0f, 0f};
    private int mDragEdges;
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(0x99000000);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * When true, the first crop window is the image inset by the padding values; else the whole
     * image.
     */
    public void setInitAspectPadding(boolean initAspectPadding) {
        mInitAspectPadding = initAspectPadding;
    }

    /**
     * Horizontal and vertical insets of the first crop window, as fractions of the image size.
     */
    public void setPaddingValues(float[] paddingValues) {
        mPaddingValues = paddingValues;
    }

    public void setImageBitmap(Bitmap bitmap) {
        releaseRotated();
        mSource = bitmap;
        mBitmap = bitmap;
        resetWindow();
    }

    /**
     * Turns the image by the given degrees (negative is anticlockwise) and resets the crop window.
     */
    public void rotateImage(int degrees) {
        if (mBitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        releaseRotated();
        mBitmap = rotated;
        resetWindow();
    }

    /**
     * The part of the shown image under the crop window, as a new bitmap; null with no image.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null || mImageRect.isEmpty()) {
            return null;
        }
        float scale = mBitmap.getWidth() / mImageRect.width();
        int x = Math.max(0, Math.round((mCropRect.left - mImageRect.left) * scale));
        int y = Math.max(0, Math.round((mCropRect.top - mImageRect.top) * scale));
        int w = Math.min(mBitmap.getWidth() - x, Math.round(mCropRect.width() * scale));
        int h = Math.min(mBitmap.getHeight() - y, Math.round(mCropRect.height() * scale));
        Bitmap cropped = Bitmap.createBitmap(mBitmap, x, y, w, h);
        // createBitmap hands back the image itself for a full-size window; the caller may recycle it
        return cropped == mBitmap ? mBitmap.copy(mBitmap.getConfig(), false) : cropped;
    }

    /**
     * Recycles the shown and the given bitmap; the view is empty afterwards.
     */
    public void releaseBitmap() {
        releaseRotated();
        if (mSource != null && !mSource.isRecycled()) {
            mSource.recycle();
        }
        mSource = null;
        mBitmap = null;
        invalidate();
    }

    private void releaseRotated() {
        if (mBitmap != null && mBitmap != mSource && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetWindow();
    }

    /**
     * Fits the image into the view and places the first crop window.
     */
    private void resetWindow() {
        mImageRect.setEmpty();
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            float w = mBitmap.getWidth() * scale, h = mBitmap.getHeight() * scale;
            mImageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            mCropRect.set(mImageRect);
            if (mInitAspectPadding) {
                mCropRect.inset(w * mPaddingValues[0], h * mPaddingValues[1]);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled() || mImageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(mBitmap, null, mImageRect, null);
        canvas.drawRect(0, 0, getWidth(), mCropRect.top, mShadePaint);
        canvas.drawRect(0, mCropRect.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, mCropRect.top, mCropRect.left, mCropRect.bottom, mShadePaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, getWidth(), mCropRect.bottom, mShadePaint);
        canvas.drawRect(mCropRect, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragEdges = 0;
                if (Math.abs(x - mCropRect.left) < mTouchSlop) mDragEdges |= LEFT;
                if (Math.abs(x - mCropRect.right) < mTouchSlop) mDragEdges |= RIGHT;
                if (Math.abs(y - mCropRect.top) < mTouchSlop) mDragEdges |= TOP;
                if (Math.abs(y - mCropRect.bottom) < mTouchSlop) mDragEdges |= BOTTOM;
                if (mDragEdges == 0 && mCropRect.contains(x, y)) mDragEdges = ALL;
                break;
            case MotionEvent.ACTION_MOVE:
                moveEdges(x - mLastX, y - mLastY);
                break;
            default:
                mDragEdges = 0;
        }
        mLastX = x;
        mLastY = y;
        return mDragEdges != 0;
    }

    /**
     * Moves the dragged edges, keeping the window inside the image and at least two slops wide.
     */
    private void moveEdges(float dx, float dy) {
        RectF r = mCropRect;
        float min = 2 * mTouchSlop;
        if (mDragEdges == ALL) {
            dx = Math.max(mImageRect.left - r.left, Math.min(mImageRect.right - r.right, dx));
            dy = Math.max(mImageRect.top - r.top, Math.min(mImageRect.bottom - r.bottom, dy));
            r.offset(dx, dy);
        } else {
            if ((mDragEdges & LEFT) != 0) r.left = Math.max(mImageRect.left, Math.min(r.right - min, r.left + dx));
            if ((mDragEdges & RIGHT) != 0) r.right = Math.min(mImageRect.right, Math.max(r.left + min, r.right + dx));
            if ((mDragEdges & TOP) != 0) r.top = Math.max(mImageRect.top, Math.min(r.bottom - min, r.top + dy));
            if ((mDragEdges & BOTTOM) != 0) r.bottom = Math.min(mImageRect.bottom, Math.max(r.top + min, r.bottom + dy));
        }
        invalidate();
    }
}
