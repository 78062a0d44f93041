/*
 * Draws a Drawable inside text with extra horizontal space after it, and centres it vertically
 * between the line's top and bottom rather than sitting it on the baseline.
 */
package com.norlenia.ubackup.widget.listview.item;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span with a margin after the image; the image is centred on the line.
 */
public class ImageMarginSpan extends ImageSpan {
    private final int mMarginRight;

    public ImageMarginSpan(Drawable d, int marginRight) {
        super(d);
        mMarginRight = marginRight;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Adding the margin to the reported width makes the layout leave that gap before the next
        // character; draw never paints into it.
        return super.getSize(paint, text, start, end, fm) + mMarginRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        // Centring example: top 0, bottom 40 and a 24 px tall drawable give a y offset of (40 -
        // 24) / 2 = 8.
        canvas.translate(x, top + (bottom - top - d.getBounds().height()) / 2);
        d.draw(canvas);
        canvas.restore();
    }
}
