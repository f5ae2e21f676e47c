/*
 * Draws a fixed text in white, anti-aliased at 15sp, centred horizontally on the drawable's
 * bounds. The text is measured once in the constructor to give the intrinsic size and has no
 * setter, and alpha and colour filter are passed straight to the paint.
 */
package de.pelrivo.webapp.library.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * custom drawable class to display text
 * add it to an ImageButton's foreground
 * additional to the normal drawable methods, the pressed state is set automatically, just by setAlpha()
 */



public class TextDrawable extends Drawable {


    private CharSequence text;
    private Paint paint;
    private int textWidth, textHeight;

    public TextDrawable(Resources resources, CharSequence text) {
        this.text = text;

        // Initialize
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 15, resources.getDisplayMetrics()));

        // Get text dimensions
        textWidth = (int)(paint.measureText(this.text, 0, this.text.length()) + 0.5);
        // Returns the font's line spacing in pixels (descent minus ascent plus leading), so the
        // height covers the full line.
        textHeight = paint.getFontMetricsInt(null);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // With Align.CENTER, x marks the middle of the text, but y is the baseline, so the glyphs
        // sit mostly above the centre of the bounds.
        canvas.drawText(text, 0, text.length(), bounds.centerX(),
                bounds.centerY(), paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return textHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return textWidth;
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the text covers only part of the bounds and its alpha can change.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
