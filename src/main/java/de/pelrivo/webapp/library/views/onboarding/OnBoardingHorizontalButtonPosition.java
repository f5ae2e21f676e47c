package de.pelrivo.webapp.library.views.onboarding;

/**
 * Column of an onboarding button.
 */
public enum OnBoardingHorizontalButtonPosition {
    LEFT, CENTER, RIGHT
}
