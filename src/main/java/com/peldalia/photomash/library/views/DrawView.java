/*
 * A zoomable, pannable image that the user erases with a finger, after which a newly composited
 * image shows only through the erased, transparent areas. Touches build a path in view
 * coordinates, and touch_up maps it into the backing bitmap through the inverse of the zoom and
 * pan that onDraw applies. In fill-brush mode, strokes instead paint the last composited image
 * back. Each stroke and each composite first pushes a snapshot for popUndoState, and a composite
 * requested before the view has a size is stashed until onSizeChanged.
 */
package com.peldalia.photomash.library.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.peldalia.photomash.library.datastructures.CircularStack;
import com.peldalia.photomash.library.datastructures.Pair;
import com.peldalia.photomash.library.datastructures.UndoListener;

public class DrawView extends View {

    private static final String TAG = "photomash";

    /**
     * Minimum move in view pixels on either axis before the path grows; smaller moves leave the
     * last point unchanged, so they add up.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private static final int INVALID_POINTER_ID = -1;

    private static final int OVERLAY_ALPHA = 0x99;
    private static final int OVERLAY_NO_ALPHA = 0xFF;

    private Paint mPaint;
    private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    // composite draws with its own paint, so the overlay's alpha stays out of the bitmaps.
    private Paint mCompositePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Pan offset in the zoomed canvas's units; onDraw clamps it to no more than zero and no less
     * than minus the overflow.
     */
    private float mPosX;
    private float mPosY;
    private float mLastTouchX;
    private float mLastTouchY;

    private Canvas backingCanvas;

    private Bitmap backingBitmap;

    /**
     * Stroke width in view pixels; a committed stroke is scaled by the inverse zoom, so at zoom 2
     * a width of 28 covers 14 bitmap pixels, matching its on-screen size.
     */
    private int strokeWidth = 28;
    private boolean overlayIsEnabled = false;

    private boolean fillbrushIsEnabled = false;

    private Paint mReversePaint;

    private CircularStack<Pair<Bitmap, Boolean>> undoCache;

    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleDetector;

    public interface ITouchStateListener {
        public void onTouchDown();
        public void onTouchUp();
        public void onTouchMoved(float x, float y);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setARGB(0, 0, 0, 0);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        // CLEAR makes stroked pixels transparent, which is where a later composite shows through.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mReversePaint = new Paint();
        mReversePaint.setAntiAlias(true);
        mReversePaint.setDither(true);
        // Opaque so the stroke gives full coverage in the mask that reverseErase fills with
        // SRC_IN.
        mReversePaint.setARGB(255, 255, 255, 255);
        mReversePaint.setStyle(Paint.Style.STROKE);
        mReversePaint.setStrokeJoin(Paint.Join.ROUND);
        mReversePaint.setStrokeCap(Paint.Cap.ROUND);
        mReversePaint.setStrokeWidth(strokeWidth);
        // default, paint 'on top'
        mReversePaint.setXfermode(null);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // Snapshots of the backing bitmap taken before each stroke and each composite, built with
        // 3; the Boolean is true for those pushed by composite.
        undoCache = new CircularStack<Pair<Bitmap, Boolean>>(3);
    }

    private boolean drawingEnabled = true;
    public void setDrawingEnabled(boolean on) {
        drawingEnabled = on;
    }

    public Bitmap getBackingBitmap() {
        return backingBitmap;
    }

    private UndoListener<Activity> mUndoListener = null;
    public void setUndoListener(UndoListener<Activity> undoListener) {
        mUndoListener = undoListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.i(TAG, "onSizeChanged from " + oldw + ", " + oldh + " to " + w + ", " + h);
        if (w == 0 || h == 0) {
            Log.w(TAG, "invalid size, h || w cannot be 0");
        } else {
            if (backingBitmap == null) {
                backingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                backingCanvas = new Canvas(backingBitmap);
                mLastComposite = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                reverseCanvas = new Canvas(mLastComposite);
                if (stashedBitmap != null) {
                    Log.w(TAG, "compositing stashed image");
                    composite(stashedBitmap, stashedRotateNinety, stashedInvertHorizontal);
                    stashedBitmap.recycle();
                    stashedBitmap = null;
                }
            }
        }
    }

    /**
     * Both runnables run through the listener cast to Activity, so any undo listener must be an
     * Activity.
     */
    private final Runnable enableUndoButtonRunnable = new Runnable() {
        @Override
        public void run() {
            mUndoListener.enableUndoButton(true);
        }
    };

    private final Runnable disableUndoButtonRunnable = new Runnable() {
        @Override
        public void run() {
            mUndoListener.enableUndoButton(false);
        }
    };

    /**
     * Copies the backing bitmap before it changes. A displaced entry that the stack hands back has
     * its bitmap recycled; if the copy runs out of memory, the whole history is cleared and the
     * undo button disabled.
     */
    private void pushUndoState(boolean replaceMash) {
        try {
            Bitmap bitmap = backingBitmap.copy(Bitmap.Config.ARGB_8888, false);
            Pair<Bitmap, Boolean> userData = new Pair<Bitmap, Boolean>(bitmap, replaceMash);
            Pair<Bitmap, Boolean> pair = undoCache.push(userData);
            if (pair != null) {
                pair.getA().recycle();
            }
            if (mUndoListener != null) {
                ((Activity) mUndoListener).runOnUiThread(enableUndoButtonRunnable);
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            undoCache.clear();
            if (mUndoListener != null) {
                ((Activity) mUndoListener).runOnUiThread(disableUndoButtonRunnable);
            }
        }
    }

    /**
     * Erases the backing bitmap, draws the newest snapshot over it at identity and recycles it.
     * Returns the snapshot's flag, true when it undid a composite; an empty stack still erases the
     * view and returns false.
     */
    public boolean popUndoState() {
        boolean res = false;
        Pair<Bitmap, Boolean> pair = undoCache.pop();
        if (backingBitmap != null) {
            backingBitmap.eraseColor(Color.TRANSPARENT);
        }
        if (pair != null) {
            res = pair.getB();
            Bitmap bit = pair.getA();
            if (bit != null) {
                Log.d(TAG, "read img " + bit.getWidth() + ", " + bit.getHeight());
                backingCanvas.drawBitmap(bit, matrix, null);
                bit.recycle();
            } else {
                Log.e(TAG, "bitmap is null");
            }
        }
        if (mUndoListener != null) {
            if (undoCache.size() == 0) {
                ((Activity) mUndoListener).runOnUiThread(disableUndoButtonRunnable);
            }
        }
        invalidate();
        return res;
    }

    private ITouchStateListener mTouchListener = null;
    public void setTouchListener(ITouchStateListener l) {
        mTouchListener = l;
    }

    long lastUpdate = 0;
    /**
     * Minimum milliseconds between redraws while drawing, so at most about 29 per second.
     */
    final long MIN_REFRESH_TIME = 34;
    private void touch_move(float x, float y) {
        if (mTouchListener != null) {
            mTouchListener.onTouchMoved(x, y);
        }
        dx = Math.abs(x - mX);
        dy = Math.abs(y - mY);
        // Smooths the stroke: the previous point is the control point and the curve ends at the
        // midpoint. From (10, 10) to (20, 14), dx is 10, so the path curves to (15, 12) and (20,
        // 14) becomes the last point.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;

            long now = System.currentTimeMillis();
            if ((now - lastUpdate) > MIN_REFRESH_TIME) {
                lastUpdate = now;
                invalidate();
            }
        }
    }

    private void touch_start(float x, float y) {
        if (mTouchListener != null) {
            mTouchListener.onTouchDown();
        }
        // The snapshot comes before the path starts, so one undo removes the whole stroke.
        pushUndoState(false);
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    float dx, dy;
    private void touch_up() {
        if (mTouchListener != null) {
            mTouchListener.onTouchUp();
        }
        mPath.lineTo(mX, mY);
        backingCanvas.save();
        // Maps view to bitmap coordinates, undoing onDraw's zoom and pan: x lands at x / s +
        // |mPosX|. At zoom 2 and mPosX -100, a touch at x 300 lands at bitmap x 250.
        backingCanvas.scale(1 / mScaleFactor, 1 / mScaleFactor);
        backingCanvas.translate(Math.abs(mPosX) * mScaleFactor, Math.abs(mPosY) * mScaleFactor);
        if (!fillbrushIsEnabled) {
            backingCanvas.drawPath(mPath, mPaint);
        } else {
            // Reuses the matrix from the last fill-brush onDraw, which maps mLastComposite into
            // view space; combined with this canvas's view-to-bitmap transform the two cancel, so
            // its pixels land back where they were placed.
            reverseErase(backingCanvas, mLastReverseEraseMatrix);
        }
        backingCanvas.restore();
        mPath.reset();
    }

    private float mX, mY;
    private Path mPath = new Path();

    float x = 0, y = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        mScaleDetector.onTouchEvent(event);
        x = event.getX();
        y = event.getY();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                final float x = this.x;
                final float y = this.y;

                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = event.getPointerId(0);

                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                final int pointerIndex = event.findPointerIndex(mActivePointerId);

                final float moveX = event.getX(pointerIndex);
                final float moveY = event.getY(pointerIndex);

                // Exactly two pointers pan by the active pointer's movement; one pointer, or three
                // or more, keep drawing.
                if (event.getPointerCount() == 2) {
                    final float dx = moveX - mLastTouchX;
                    final float dy = moveY - mLastTouchY;

                    mPosX += dx;
                    mPosY += dy;

                    invalidate();

                } else {
                    touch_move(moveX, moveY);
                }

                mLastTouchX = moveX;
                mLastTouchY = moveY;

                break;
            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                touch_up();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int upPointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int upPointerId = event.getPointerId(upPointerIndex);

                // If the tracked finger lifts, tracking moves to the pointer at index 0 or 1 that
                // did not lift, and the pan restarts from its position.
                if (upPointerId == mActivePointerId) {
                    final int newPointerIndex = upPointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if ((drawingEnabled) && (backingBitmap != null)) {
            canvas.save();
            canvas.scale(mScaleFactor, mScaleFactor);
            float sW = backingBitmap.getWidth() * mScaleFactor;
            float sH = backingBitmap.getHeight() * mScaleFactor;
            // True when the scaled bitmap's far edge would end inside the view. With a 1000-pixel
            // bitmap and view at zoom 2, sW is 2000, so an offset of -600 is raised to (1000 -
            // 2000) / 2 = -500.
            boolean exceedsWidth = (mScaleFactor * mPosX + sW) < getWidth();
            boolean exceedsHeight = (mScaleFactor * mPosY + sH) < getHeight();
            if (exceedsWidth) {
                mPosX = (getWidth() - sW) / mScaleFactor;
            }
            if (exceedsHeight) {
                mPosY = (getHeight() - sH) / mScaleFactor;
            }
            if (mPosX > 0) {
                mPosX = 0;
            }
            if (mPosY > 0) {
                mPosY = 0;
            }
            canvas.drawBitmap(backingBitmap, mPosX, mPosY, mBitmapPaint);
            canvas.restore();
            // The live stroke is drawn after restore, in view coordinates, because touch_move
            // stores raw positions.
            if (!fillbrushIsEnabled) {
                canvas.drawPath(mPath, mPaint);
            } else {
                // mPosY is negative when scrolled down
                // mPosX is negative when scrolled right
                mLastReverseEraseMatrix.reset();
                mLastReverseEraseMatrix.preTranslate(0, -mLastComposite.getHeight());
                // With the post-translate, maps mLastComposite from bitmap to view coordinates, b
                // to s * (b + mPos), the same placement the backing bitmap gets above.
                mLastReverseEraseMatrix.setScale(mScaleFactor, mScaleFactor);
                mLastReverseEraseMatrix.postTranslate(mPosX * mScaleFactor, mPosY * mScaleFactor);
                reverseErase(canvas, mLastReverseEraseMatrix);
            }
        }
    }

    /**
     * Restores the last composited image along the path. In an offscreen layer the path is stroked
     * opaque, then the composite is drawn with SRC_IN so it survives only under the stroke;
     * restoring the layer lays that onto the canvas.
     */
    private void reverseErase(Canvas canvas, Matrix mat) {
        canvas.save();
        int sc = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        // Reset on each call because the previous call left the paint in FILL style.
        mReversePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mReversePaint);

        mReversePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mReversePaint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(mLastComposite, mat, mReversePaint);
        mReversePaint.setXfermode(null);
        canvas.restoreToCount(sc);

        canvas.restore();
    }

    /**
     * Copy of a bitmap sent to composite before the view had a size, with its flags; onSizeChanged
     * consumes it.
     */
    private Bitmap stashedBitmap = null;
    private boolean stashedRotateNinety, stashedInvertHorizontal;
    /**
     * Latest composited image alone, at its placed position in bitmap coordinates; the fill brush
     * paints from it.
     */
    private Bitmap mLastComposite = null;
    private Canvas reverseCanvas;
    private Matrix mLastReverseEraseMatrix = new Matrix();

    public void composite(Bitmap bit, boolean rotateNinety) {
        composite(bit, rotateNinety, false);
    }

    /**
     * Identity: a new Matrix is the identity and this class never changes it. The local matrix in
     * composite shadows it, hence this.matrix there.
     */
    final Matrix matrix = new Matrix();
    /**
     * Centres bit in the visible, zoomed region and lets it show only where the backing bitmap is
     * transparent, such as erased strokes. Pushes a snapshot first and keeps bit alone in
     * mLastComposite for the fill brush.
     */
    public void composite(Bitmap bit, boolean rotateNinety, boolean invertHorizontal) {
        if (backingBitmap == null) {
            Log.w(TAG, "stashing bitmap until view is created");
            // stash a copy away for when view is created; callers recycle theirs
            stashedBitmap = bit.copy(Bitmap.Config.ARGB_8888, false);
            stashedRotateNinety = rotateNinety;
            stashedInvertHorizontal = invertHorizontal;
        } else {
            Log.d(TAG, "input bit h: " + bit.getHeight() + " w: " + bit.getWidth());
            pushUndoState(true);

            Bitmap tempBitmap = Bitmap.createBitmap(backingBitmap.getWidth(), backingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tempBitmap);

            float sx, sy;

            Matrix matrix = new Matrix();
            // Shifting up by the height, then rotating 90 degrees about the origin, sends (x, y)
            // to (h - y, x), so the image fills 0..h by 0..w; hence the swapped ratios.
            if (rotateNinety) {
                matrix.setRotate(90, 0, 0);
                matrix.preTranslate(0, -bit.getHeight());
                sx = (float) backingBitmap.getWidth() / (float) bit.getHeight();
                sy = (float) backingBitmap.getHeight() / (float) bit.getWidth();
            } else {
                sx = (float) backingBitmap.getWidth() / (float) bit.getWidth();
                sy = (float) backingBitmap.getHeight() / (float) bit.getHeight();
            }
            // Ratios are measured against the visible region, which is the bitmap size divided by
            // the zoom.
            sx = sx / mScaleFactor;
            sy = sy / mScaleFactor;
            Log.d(TAG, "sx: " + sx + " sy: " + sy);
            float postScale;
            // When the image is wider than the visible region the larger ratio wins, otherwise the
            // smaller. Backing 1000 by 1500, zoom 1, image 2000 by 2000: sx 0.5, sy 0.75,
            // postScale 0.75, so it fills the height and overflows the width.
            if (sx < 1) {
                if (sx > sy) postScale = sx;
                else postScale = sy;
            } else {
                if (sx < sy) postScale = sx;
                else postScale = sy;
            }

            if (invertHorizontal) {
                matrix.preScale(-1, 1, bit.getWidth() * 0.5f, bit.getHeight() * 0.5f);
            }

            matrix.postScale(postScale, postScale);
            Log.d(TAG, "postScale: " + postScale);
            float xOffset, yOffset;
            // Centres the scaled image in the visible region; in the example above xOffset is 500
            // - 750 = -250 and yOffset is 750 - 750 = 0.
            if (rotateNinety) {
                xOffset = backingBitmap.getWidth() / (2 * mScaleFactor) - (postScale * bit.getHeight()) / 2;
                yOffset = backingBitmap.getHeight() / (2 * mScaleFactor)  - (postScale * bit.getWidth()) / 2;
            } else {
                xOffset = backingBitmap.getWidth() / (2 * mScaleFactor) - (postScale * bit.getWidth()) / 2;
                yOffset = backingBitmap.getHeight() / (2 * mScaleFactor)  - (postScale * bit.getHeight()) / 2;
            }
            Log.d(TAG, "xOffset: " + xOffset + " yOffset: " + yOffset);
            float px = xOffset + Math.abs(mPosX);
            float py = yOffset + Math.abs(mPosY);
            Log.d(TAG, "post translate " + px + ", " + py);
            matrix.postTranslate(px, py);

            canvas.drawBitmap(bit, matrix, mCompositePaint);

            reverseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            reverseCanvas.drawBitmap(bit, matrix, mCompositePaint);

            // Current content is drawn over the new image, then the result over the backing
            // bitmap: opaque pixels keep their content and transparent ones take the new image.
            canvas.drawBitmap(backingBitmap, this.matrix, mCompositePaint);
            mPath.reset();

            backingCanvas.drawBitmap(tempBitmap, this.matrix, mCompositePaint);
            tempBitmap.recycle();
        }
    }

    public void clearDrawView() {
        if (backingBitmap != null) {
            mScaleFactor = 1.f;
            mPosX = 0;
            mPosY = 0;
            backingBitmap.eraseColor(Color.TRANSPARENT);
            undoCache.clear();
            if (mUndoListener != null) {
                if (undoCache.size() == 0) {
                    ((Activity) mUndoListener).runOnUiThread(disableUndoButtonRunnable);
                }
            }
            invalidate();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, 3.0f));

            invalidate();
            return true;
        }
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Both paints share the width, so eraser and fill brush match, and a path in progress redraws
     * at the new width.
     */
    public void setStrokeWidth(int sw) {
        if (strokeWidth != sw) {
            strokeWidth = sw;
            mPaint.setStrokeWidth(strokeWidth);
            mReversePaint.setStrokeWidth(strokeWidth);
        }
    }

    public boolean isOverlayEnabled() {
        return overlayIsEnabled;
    }

    public void setOverlayEnabled(boolean enabled) {
        if (overlayIsEnabled != enabled) {
            overlayIsEnabled = enabled;
            if (overlayIsEnabled) {
                // Only the view's drawing uses mBitmapPaint; composite keeps full alpha.
                mBitmapPaint.setAlpha(OVERLAY_ALPHA);
            } else {
                mBitmapPaint.setAlpha(OVERLAY_NO_ALPHA);
            }
            invalidate();
        }
    }

    public boolean isFillBrushEnabled() {
        return fillbrushIsEnabled;
    }

    public void setFillBrushEnabled(boolean enabled) {
        if (fillbrushIsEnabled != enabled) {
            fillbrushIsEnabled = enabled;
            invalidate();
        }
    }
}
