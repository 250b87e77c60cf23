/*
 * An image span that centres its drawable vertically on the text line instead of sitting on the
 * baseline. getSize stretches the line's font metrics so the drawable fits around the text's
 * midpoint, and draw moves the canvas so the drawable's centre lands midway between the text
 * ascent and descent. The drawable's bounds must be set beforehand, since width and height are
 * both read from them.
 */
package com.velrorex.oversea.sdk.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable b) {
        super(b);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable b = getDrawable();
        Rect rect = b.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            // Example: font top -30 and bottom 10 give fontHeight 40; a 20px drawable gets top 10,
            // so ascent becomes -20 and descent 0.
            int top = fontHeight/2 - drHeight/2;
            fm.ascent = fmPaint.top + top;
            fm.descent = fmPaint.top + top + drHeight;
            // Top and bottom match ascent and descent so the line box is exactly the drawable's
            // centred extent.
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }

        // The width is rect.right, which equals the drawable's width only when its bounds start at
        // x 0.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        // Save and restore keep the translation from leaking into later drawing on the same
        // canvas.
        canvas.save();
        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
        // Example: baseline y 100, ascent -28, descent 7 give a text midpoint of 179/2 = 89; a
        // 20px drawable is then drawn from y 79.
        int transY = ((y + fmPaint.descent + y + fmPaint.ascent)/2 - b.getBounds().height()/2);
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
