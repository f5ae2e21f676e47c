/*
 * Draws one line of text centred in the drawable's bounds with a single Paint. Setters that change
 * text, size or typeface re-measure, so the intrinsic width and height follow the text, while
 * colour, alpha and filter changes only redraw.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.ColorInt;

/**
 * Like TextDrawable, but text, size (sp), color and typeface can be set. Starts white, 15sp.
 */
public class TextDrawableAdvanced extends Drawable {

    private final Context context;
    private final Paint paint;
    private String text = "";
    private int textWidth, textHeight;

    public TextDrawableAdvanced(Context context) {
        this.context = context;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Placed after context and paint are assigned, because it converts through the context's
        // display metrics and measures with the paint.
        setTextSize(15);
    }

    public void setText(String text) {
        // Null becomes "", so measuring and drawing never receive null.
        this.text = text == null ? "" : text;
        measure();
    }

    public void setTextSize(int sp) {
        // With a scaled density of 2, 15sp gives a 30px text size.
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
        measure();
    }

    public void setTextColor(@ColorInt int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        measure();
    }

    private void measure() {
        // Adding 0.5 rounds to the nearest pixel instead of truncating: 40.6 becomes 41.
        textWidth = (int) (paint.measureText(text) + 0.5);
        // With a null argument, this returns the font's recommended line spacing.
        textHeight = paint.getFontMetricsInt(null);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Centre the glyphs vertically, not the baseline.
        float y = bounds.centerY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), y, paint);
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
        // Only the glyph pixels are painted, so the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
