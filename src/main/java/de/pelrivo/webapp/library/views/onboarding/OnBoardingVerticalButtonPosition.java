package de.pelrivo.webapp.library.views.onboarding;

/**
 * Vertical position of an onboarding button, in percent of the page height from the top.
 */
public enum OnBoardingVerticalButtonPosition {
    PERCENT_05, PERCENT_10, PERCENT_20, PERCENT_30, PERCENT_40, PERCENT_50, PERCENT_60, PERCENT_70,
    PERCENT_80, PERCENT_90
}
