/*
 * Describes one button on an onboarding page: its vertical and horizontal slot, what it shows and
 * an optional click handler. OnBoardingPage.initButtons reads these fields directly and maps the
 * two positions to one fixed view in its layout. It skips the button when the image is null.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.view.View;

public class OnBoardingButton {
    OnBoardingButtonImage buttonImage;
    OnBoardingHorizontalButtonPosition horizontalPosition;
    View.OnClickListener onClickListener;
    OnBoardingVerticalButtonPosition verticalPosition;

    /**
     * No argument is checked here. A null position makes the page's switch throw
     * NullPointerException when its view is created, and a null listener leaves the view's
     * existing handler in place.
     */
    public OnBoardingButton(final OnBoardingHorizontalButtonPosition horizontalPosition,
                            final OnBoardingVerticalButtonPosition verticalPosition,
                            final OnBoardingButtonImage buttonImage, View.OnClickListener onClickListener) {
        this.horizontalPosition = horizontalPosition;
        this.verticalPosition = verticalPosition;
        this.buttonImage = buttonImage;
        this.onClickListener = onClickListener;
    }

    public OnBoardingButtonImage getButtonImage() {
        return buttonImage;
    }

    public OnBoardingHorizontalButtonPosition getHorizontalPosition() {
        return horizontalPosition;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public OnBoardingVerticalButtonPosition getVerticalPosition() {
        return verticalPosition;
    }

    public void setButtonImage(final OnBoardingButtonImage buttonImage) {
        this.buttonImage = buttonImage;
    }

    public void setHorizontalPosition(final OnBoardingHorizontalButtonPosition horizontalPosition) {
        this.horizontalPosition = horizontalPosition;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setVerticalPosition(final OnBoardingVerticalButtonPosition verticalPosition) {
        this.verticalPosition = verticalPosition;
    }
}
