/*
 * Carries a string and its styling for a text button; OnBoardingPage.setButtonImage copies text,
 * size, colour and typeface into a TextDrawableAdvanced. The constructor sets only the text, so
 * until the setters run, size 0, colour 0 and a null typeface are passed on as they are.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Typeface;

import androidx.annotation.ColorInt;

public class OnBoardingText {
    int color;
    Typeface typeFace;
    String text;
    int textSize;

    public OnBoardingText(final String text) {
        this.text = text;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public int getTextSize() {
        return textSize;
    }

    public Typeface getTypeFace() {
        return typeFace;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }
}
