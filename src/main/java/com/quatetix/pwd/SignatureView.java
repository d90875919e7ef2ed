/*
 * Collects a freehand signature. Touch events add to one Path, and onDraw strokes that path with a
 * round-capped black paint. getSignatureBase64 renders the whole view into a bitmap and encodes it
 * as a Base64 PNG. The signed flag turns true only once a finger has moved, and clear resets both
 * the path and the flag.
 */
package com.quatetix.pwd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad: draws the strokes of the finger that touches it.
 */
public class SignatureView extends View {

    /**
     * Holds every stroke since the last clear; each ACTION_DOWN starts a new subpath with moveTo,
     * so separate strokes are not joined to each other.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only by a move, never by a down, so a bare tap leaves hasSignature false.
     */
    private boolean signed;

    public SignatureView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Scales a width of 3 by screen density, e.g. 3 × 2.0 = 6 pixels on a density-2 screen.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // getActionMasked strips the pointer index bits, so a second finger's down or up reaches
        // the default branch rather than the DOWN case.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: path.moveTo(e.getX(), e.getY()); break;
            case MotionEvent.ACTION_MOVE: path.lineTo(e.getX(), e.getY()); signed = true; break;
            // UP, CANCEL and other actions are still consumed but add nothing to the path, so the
            // parent request and the redraw are skipped.
            default: return true;
        }
        // Keeps the enclosing ScrollView from taking the stroke as a scroll.
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    public void clear() {
        path.reset();
        signed = false;
        invalidate();
    }

    public boolean hasSignature() {
        return signed;
    }

    /** What the pad shows, background included, as a PNG in Base64. */
    public String getSignatureBase64() {
        // Needs the view to be laid out: a width or height of zero makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // draw rather than onDraw, so the background is painted into the bitmap along with the
        // strokes.
        draw(new Canvas(bmp));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 text on one line with no newline characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
