/*
 * Transparent overlay view drawn over the camera surface that sizes itself to a requested aspect
 * ratio and paints a rule-of-thirds grid, a zoom indicator and, while recording, a time and
 * file-size banner plus an optional timestamp. Setters only store state that onDraw reads on the
 * next pass; some call invalidate themselves while others wait for a later redraw. The recording
 * rotation is adjusted from the camera side when it is set and onDraw also reads backCamera, so
 * setBackCamera should be called before setRecordingRotation. A set of float fields is reused as
 * scratch space by each drawing section in turn.
 */
package com.garretra.videocamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.garretra.middletier.common.TextBounds;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.videocamera.prefs.VideoPreferences;

public class DrawView extends SurfaceView {

    /**
     * Zero in either aspect field leaves measurement to the parent spec.
     */
    private int aspectWidth = 0;
    private int aspectHeight = 0;
    private boolean drawGrid = false;
    private boolean drawZoom = false;
    private boolean recording = false;
    private long elapsedSeconds = 0;
    /**
     * Range of the zoom indicator; zoom itself starts at 0 until setZoom is called.
     */
    private float maxZoom = 4;
    private float minZoom = 1;
    private float zoom;
    private int textSize = 18;
    private String freeDiskSpace;
    private String fileSize;
    private int recordingRotation;
    private String timeStamp;
    /**
     * Distance in pixels from the canvas edges at which the timestamp is drawn.
     */
    private int stampMargin;
    private boolean backCamera = true;

    private Rect frameRect = null;
    private Rect stampRect = null;
    /**
     * Bumped by every setElapsedSeconds call; the red dot is drawn only on even values, so it
     * blinks once per tick.
     */
    private long blinkCounter = 0;

    private Paint paint = new Paint();

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        // SurfaceView normally skips onDraw, so this is needed for the overlay to be painted at
        // all.
        setWillNotDraw(false);
    }

    public void setAspectRatio(int width, int height) {
        // Zero is accepted and switches the ratio constraint off in onMeasure.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int initialWidth = MeasureSpec.getSize(widthMeasureSpec);
        int initialHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (aspectWidth == 0 || aspectHeight == 0) {
            setMeasuredDimension(initialWidth, initialHeight);
        } else {
            // Fit the largest size with the requested aspect ratio
            if (initialWidth < (initialHeight * aspectWidth / aspectHeight)) {
                setMeasuredDimension(initialWidth, initialWidth * aspectHeight
                        / aspectWidth);
            } else {
                setMeasuredDimension(initialHeight * aspectWidth
                        / aspectHeight, initialHeight);
            }
        }
    }

    /**
     * Scratch values recomputed inside onDraw; the recording section overwrites textX, textY and
     * the pivots left by the zoom section.
     */
    float canvasWidth;
    float canvasHeight;
    float pivotX;
    float pivotY;
    float zoomPivotX;
    float zoomPivotY;
    float halfWidth;
    float halfHeight;
    float quarterWidth;
    float quarterHeight;
    float zoomRatio;
    float textX;
    float textY;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        if (drawGrid) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            paint.setColor(Color.WHITE);

            // Two horizontal and two vertical lines at one and two thirds of each side.
            canvas.drawLine(0, canvasHeight / 3, canvasWidth, canvasHeight
                    / 3, paint);
            canvas.drawLine(0, canvasHeight * 2 / 3, canvasWidth, canvasHeight
                    * 2 / 3, paint);
            canvas.drawLine(canvasWidth / 3, 0, canvasWidth / 3, canvasHeight,
                    paint);
            canvas.drawLine(canvasWidth * 2 / 3, 0, canvasWidth * 2 / 3,
                    canvasHeight, paint);
        }
        // The range check also keeps the division in zoomRatio from being by zero.
        if (drawZoom && maxZoom > minZoom) {
            // The outer frame is half the canvas, centered (from one quarter to three quarters);
            // the inner frame is a quarter, centered (from 3/8 to 5/8).
            pivotX = canvasWidth / 4;
            pivotY = canvasHeight / 4;
            zoomPivotX = canvasWidth * 3 / 8;
            zoomPivotY = canvasHeight * 3 / 8;
            halfWidth = canvasWidth / 2;
            halfHeight = canvasHeight / 2;
            quarterWidth = canvasWidth / 4;
            quarterHeight = canvasHeight / 4;

            // 1 at minZoom and 0 at maxZoom, e.g. min 1, max 4, zoom 2.5 gives 0.5, so the blue
            // frame's corner and size sit halfway between the inner and outer frames.
            zoomRatio = (maxZoom - zoom) / (maxZoom - minZoom);
            textX = zoomPivotX * zoomRatio + pivotX * (1 - zoomRatio);
            textY = zoomPivotY * zoomRatio + pivotY * (1 - zoomRatio);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.0f);
            paint.setColor(Color.WHITE);
            canvas.drawRect(pivotX, pivotY, pivotX + halfWidth, pivotY
                    + halfHeight, paint);
            canvas.drawRect(zoomPivotX, zoomPivotY, zoomPivotX + quarterWidth,
                    zoomPivotY + quarterHeight, paint);

            paint.setColor(0xFF17BEF7);
            // The blue frame matches the inner frame at minimum zoom and grows to the outer frame
            // at maximum zoom.
            canvas.drawRect(
                    textX, textY,
                    textX + quarterWidth * zoomRatio + halfWidth * (1 - zoomRatio),
                    textY + quarterHeight * zoomRatio + halfHeight * (1 - zoomRatio),
                    paint
            );
        }
        if (recording) {
            // Elapsed seconds render as minutes and seconds, e.g. 75 becomes 01:15; size and free
            // space are appended only when a file size is set.
            String timeString = DateUtils.formatElapsedTime(elapsedSeconds);
            if (fileSize != null)
                timeString += "  " + fileSize + "/" + freeDiskSpace;

            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            TextBounds textBounds = BitmapUtils.getTextBounds(timeString, paint);
            // Unrotated layout: centered horizontally with the baseline two text heights below the
            // top.
            textX = canvasWidth / 2 - textBounds.getWidth() / 2;
            textY = textBounds.getHeight() * 2;
            // Each rotated case moves the text origin onto the pivot and then turns about it, so
            // the unrotated coordinates below still apply; for 90 on the back camera the text runs
            // upward along the left edge, centered vertically. Any other rotation value draws
            // unrotated.
            if (recordingRotation == 90) {
                if (backCamera) {
                    pivotX = textBounds.getHeight() * 2;
                    pivotY = canvasHeight / 2 + textBounds.getWidth() / 2;
                    canvas.rotate(-recordingRotation, pivotX, pivotY);
                } else {
                    pivotX = canvasWidth - textBounds.getHeight() * 2;
                    pivotY = canvasHeight / 2 - textBounds.getWidth() / 2;
                    canvas.rotate(recordingRotation, pivotX, pivotY);
                }
                // Translating by pivot minus text origin puts the point drawn at textX, textY onto
                // the pivot, which the rotation leaves fixed.
                canvas.translate(pivotX - textX,pivotY - textY);
            } else if (recordingRotation == 180) {
                pivotX = textX + textBounds.getWidth();
                pivotY = canvasHeight - textBounds.getHeight() * 2;
                canvas.rotate(-recordingRotation, pivotX, pivotY);
                canvas.translate(pivotX - textX,pivotY - textY);
            } else if (recordingRotation == 270) {
                if (backCamera) {
                    pivotX = canvasWidth - textBounds.getHeight() * 2;
                    pivotY = canvasHeight / 2 - textBounds.getWidth() / 2;
                    canvas.rotate(-recordingRotation, pivotX, pivotY);
                } else {
                    pivotX = textBounds.getHeight() * 2;
                    pivotY = canvasHeight / 2 + textBounds.getWidth() / 2;
                    canvas.rotate(recordingRotation, pivotX, pivotY);
                }
                canvas.translate(pivotX - textX,pivotY - textY);
            }
            // Black with alpha 51 out of 255, a faint backdrop behind the banner.
            paint.setColor(51 << 24);
            // The backdrop reaches left past the red dot and half a text height beyond the text on
            // the right.
            canvas.drawRect(
                    textX - textBounds.getHeight() * 2,
                    textBounds.getHeight() / 2,
                    textX + textBounds.getWidth() + textBounds.getHeight() / 2,
                    textY + textBounds.getHeight() / 2,
                    paint
            );
            paint.setColor(Color.WHITE);
            canvas.drawText(timeString, textX, textY, paint);
            if (blinkCounter % 2 == 0) {
                paint.setColor(Color.RED);
                canvas.drawCircle(
                        textX - textBounds.getHeight(),
                        textY - textBounds.getHeight() / 2,
                        textBounds.getHeight() / 2,
                        paint);
            }
            // Clears the banner's rotation so the timestamp starts from an untransformed canvas.
            canvas.setMatrix(null);
            if (timeStamp == null)
                return;
            paint.setStrokeWidth(1.0f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(VideoPreferences.getTextColor());
            // Stamp size follows the shorter canvas side, e.g. a 1080-pixel side with a ratio of
            // 0.05 gives 54-pixel text.
            paint.setTextSize(Math.min(canvasWidth,canvasHeight)*VideoPreferences.getTextSizeRatio());
            textBounds = BitmapUtils.getTextBounds(timeStamp, paint);
            // Position 0 places the stamp in the bottom-left corner
            if (VideoPreferences.getStampPosition() == 0) {
                // Baseline sits stampMargin above the bottom edge; the rotated branches pick the
                // pivot at the matching corner of the turned frame.
                textX = stampMargin;
                textY = canvasHeight - stampMargin;
                if (recordingRotation == 90) {
                    if (backCamera) {
                        pivotX = canvasWidth - stampMargin;
                        pivotY = canvasHeight - stampMargin;
                        canvas.rotate(-recordingRotation, pivotX, pivotY);
                    } else {
                        pivotX = stampMargin;
                        pivotY = stampMargin;
                        canvas.rotate(recordingRotation, pivotX, pivotY);

                    }
                    canvas.translate(pivotX - textX, pivotY - textY);
                } else if (recordingRotation == 180) {
                    pivotX = canvasWidth - stampMargin;
                    pivotY = stampMargin;
                    canvas.rotate(-recordingRotation, pivotX, pivotY);
                    canvas.translate(pivotX - textX,pivotY - textY);
                } else if (recordingRotation == 270) {
                    if (backCamera) {
                        pivotX = stampMargin;
                        pivotY = stampMargin;
                        canvas.rotate(-recordingRotation, pivotX, pivotY);
                    } else {
                        pivotX = canvasWidth - stampMargin;
                        pivotY = canvasHeight - stampMargin;
                        canvas.rotate(recordingRotation, pivotX, pivotY);
                    }
                    canvas.translate(pivotX - textX,pivotY - textY);
                }
            } else {
                // Any other position right-aligns the stamp, e.g. a 300-pixel wide stamp on a
                // 1080-pixel canvas with margin 20 starts at x 760.
                textX = canvasWidth - textBounds.getWidth() - stampMargin;
                textY = canvasHeight - stampMargin;
                if (recordingRotation == 90) {
                    if (backCamera) {
                        pivotX = canvasWidth - stampMargin;
                        pivotY = stampMargin + textBounds.getWidth();
                        canvas.rotate(-recordingRotation, pivotX, pivotY);
                    } else {
                        pivotX = stampMargin;
                        pivotY = canvasHeight - stampMargin - textBounds.getWidth();
                        canvas.rotate(recordingRotation, pivotX, pivotY);
                    }
                    canvas.translate(pivotX-textX,pivotY-textY);
                } else if (recordingRotation == 180) {
                    pivotX = stampMargin + textBounds.getWidth();
                    pivotY = stampMargin;
                    canvas.rotate(-recordingRotation, pivotX, pivotY);
                    canvas.translate(pivotX-textX,pivotY-textY);
                } else if (recordingRotation == 270) {
                    if (backCamera) {
                        pivotX = stampMargin;
                        pivotY = canvasHeight - stampMargin - textBounds.getWidth();
                        canvas.rotate(-recordingRotation, pivotX, pivotY);
                    } else {
                        pivotX = canvasWidth - stampMargin;
                        pivotY = stampMargin + textBounds.getWidth();
                        canvas.rotate(recordingRotation, pivotX, pivotY);
                    }
                    canvas.translate(pivotX-textX,pivotY-textY);
                }
            }
            canvas.drawText(timeStamp, textX, textY, paint);
            // The stroke pass runs after the fill so the outline sits on top of the filled glyphs.
            if (VideoPreferences.isUseTextBorder()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(VideoPreferences.getTextBorderWidth());
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(VideoPreferences.getTextBorderColor());
                canvas.drawText(timeStamp, textX, textY, paint);
            }
            // Leaves the canvas untransformed for the next draw pass.
            canvas.setMatrix(null);
        }
    }

    public boolean isDrawGrid() {
        return drawGrid;
    }

    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
        invalidate();
    }

    public void setDrawZoom(boolean drawZoom) {
        this.drawZoom = drawZoom;
        invalidate();
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * No invalidate here or in setMinZoom; the new range shows on the next redraw.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    /**
     * Stopping resets the timer and blink state so the next recording starts from zero with the
     * dot showing.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        invalidate();
        if (!recording) {
            elapsedSeconds = 0;
            blinkCounter = 0;
            frameRect = null;
            stampRect = null;
        }
    }

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setElapsedSeconds(long elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
        invalidate();
        // The increment follows invalidate but both happen before the queued redraw runs, so that
        // frame sees the new parity.
        blinkCounter++;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * No invalidate here or in the setters down to setStampMargin; values show on the next redraw.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public String getFreeDiskSpace() {
        return freeDiskSpace;
    }

    public void setFreeDiskSpace(String freeDiskSpace) {
        this.freeDiskSpace = freeDiskSpace;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public int getRecordingRotation() {
        return recordingRotation;
    }

    /**
     * Stores a camera-adjusted angle: back camera adds 270 and front adds 90, modulo 360, e.g.
     * back 90 becomes 0 and front 90 becomes 180. The onDraw branches match only 90, 180 and 270.
     */
    public void setRecordingRotation(int recordingRotation) {
        if (backCamera)
            this.recordingRotation = (recordingRotation + 270) % 360;
        else
            this.recordingRotation = (recordingRotation + 90) % 360;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getStampMargin() {
        return stampMargin;
    }

    public void setStampMargin(int stampMargin) {
        this.stampMargin = stampMargin;
    }

    /**
     * Does not recompute the stored rotation, which was derived from the previous camera side.
     */
    public void setBackCamera(boolean backCamera) {
        this.backCamera = backCamera;
    }
}
