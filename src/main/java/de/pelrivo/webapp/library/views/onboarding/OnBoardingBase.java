/*
 * Declares an empty abstract base type with no fields or methods of its own.
 */
package de.pelrivo.webapp.library.views.onboarding;

public abstract class OnBoardingBase {
}
