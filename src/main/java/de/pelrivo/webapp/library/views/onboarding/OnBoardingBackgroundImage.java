/*
 * Holds one background source for an onboarding page, set by one of five constructors: a bitmap, a
 * drawable resource id, a drawable, a URI or a colour. OnBoardingPage.setBackgroundImage checks
 * URI, bitmap, drawable, colour and resource id in that order and draws the first one present, so
 * any later source is ignored.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.Nullable;

public class OnBoardingBackgroundImage {
    /**
     * Resource id 0 counts as unset, because the page uses this source only when it is non-zero.
     */
    int imageResource;
    /**
     * Error and placeholder ids apply only to a URI load and only when greater than zero, so the
     * default 0 means none.
     */
    private int errorImage;
    private int placeholderImage;
    Color backgroundColor;
    Bitmap imageBitMap;
    Drawable imageDrawable;
    Uri imageUrl;

    public OnBoardingBackgroundImage(final Bitmap imageBitMap) {
        this.imageBitMap = imageBitMap;
    }

    public OnBoardingBackgroundImage(final int imageResource) {
        this.imageResource = imageResource;
    }

    public OnBoardingBackgroundImage(final Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public OnBoardingBackgroundImage(final Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    public OnBoardingBackgroundImage(final Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Nullable
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public int getErrorImage() {
        return errorImage;
    }

    @Nullable
    public Bitmap getImageBitMap() {
        return imageBitMap;
    }

    @Nullable
    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public int getImageResource() {
        return imageResource;
    }

    @Nullable
    public Uri getImageURL() {
        return imageUrl;
    }

    public int getPlaceholderImage() {
        return placeholderImage;
    }

    public void setErrorImage(final int errorImage) {
        this.errorImage = errorImage;
    }

    public void setPlaceholderImage(final int placeholderImage) {
        this.placeholderImage = placeholderImage;
    }
}
