/*
 * Holds the content for one onboarding button, set by one of six constructors: a bitmap, a
 * drawable resource id, a drawable, a URI, a plain string or a styled OnBoardingText.
 * OnBoardingPage.setButtonImage tries them in the order URI, bitmap, drawable, resource id,
 * string, OnBoardingText and shows only the first one present. The placeholder and error ids
 * matter only for the URI load.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.Nullable;

public class OnBoardingButtonImage {
    private Bitmap imageBitMap;
    private Drawable imageDrawable;
    /**
     * 0 means no resource, since the page uses this id only when it is non-zero.
     */
    private int imageResource;
    private Uri imageUrl;
    private OnBoardingText onBoardingText;
    private String text;
    private int errorImage;
    private int placeholderImage;

    public OnBoardingButtonImage(final Bitmap imageBitMap) {
        this.imageBitMap = imageBitMap;
    }

    public OnBoardingButtonImage(final int imageResource) {
        this.imageResource = imageResource;
    }

    public OnBoardingButtonImage(final Drawable imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public OnBoardingButtonImage(final Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * A null or empty string fails the page's isNotEmpty check, so an object made here with one
     * leaves the button view unchanged.
     */
    public OnBoardingButtonImage(final String text) {
        this.text = text;
    }

    public OnBoardingButtonImage(final OnBoardingText onBoardingText) {
        this.onBoardingText = onBoardingText;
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

    public OnBoardingText getOnBoardingText() {
        return onBoardingText;
    }

    public int getPlaceholderImage() {
        return placeholderImage;
    }

    @Nullable
    public String getText() {
        return text;
    }

    public void setErrorImage(final int errorImage) {
        this.errorImage = errorImage;
    }

    public void setPlaceholderImage(final int placeholderImage) {
        this.placeholderImage = placeholderImage;
    }
}
