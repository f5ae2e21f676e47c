/*
 * Detects a double tap made with two fingers in the MotionEvent stream passed to onTouchEvent,
 * then calls the subclass's onTwoFingerDoubleTap. A sequence starts at ACTION_DOWN, which restarts
 * the state when no window is open. Each lift of one finger out of exactly two adds to tapCount.
 * The first ACTION_UP only marks the first tap as released. The second ACTION_UP fires the
 * callback when tapCount is 2 and the time since the first touch is still within the window.
 */
package de.pelrivo.webapp.library.utils;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerDoubleTapDetector {

    /**
     * The platform double-tap timeout plus 100 ms, read once when the class loads. With a 300 ms
     * platform value, the second release must come within 400 ms of the first touch.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;
    private byte tapCount;
    private long lastTapTime = 0;
    private boolean firstTapReleased;

    public TwoFingerDoubleTapDetector() {

        this.firstTapReleased = false;
        this.lastTapTime = 0;
        this.tapCount = 0;
    }

    /**
     * The window is anchored to the down time of the first finger, not to any later release.
     */
    private void resetState(long eventTime) {

        this.lastTapTime = eventTime;
        firstTapReleased = false;
        tapCount = 0;
    }

    /**
     * @return boolean {@code true} if used up event
     */
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_POINTER_UP:
                // The count includes the pointer that is lifting, so 2 means one finger of a
                // two-finger touch is going up. With three or more fingers, lastTapTime is zeroed,
                // and the next ACTION_DOWN then starts over.
                if (event.getPointerCount() == 2)
                    tapCount++;

                else
                    lastTapTime = 0;

                break;

            case MotionEvent.ACTION_UP:
                if (!firstTapReleased) {
                    // this is the first finger up for this sequence

                    firstTapReleased = true;
                } else {
                    // the second tap is being released

                    if (tapCount == 2 && (event.getEventTime() - lastTapTime) < DOUBLE_TAP_TIMEOUT) {

                        onTwoFingerDoubleTap();

                        // Clearing the time forces the next ACTION_DOWN to reset, so a third tap
                        // cannot chain onto this gesture.
                        lastTapTime = 0;

                        return true;
                    }
                }

                break;

            case MotionEvent.ACTION_DOWN:
                if (lastTapTime == 0 || (event.getEventTime() - lastTapTime) > DOUBLE_TAP_TIMEOUT) {
                    // reset in case the user waited too long for the last tap
                    resetState(event.getDownTime());
                }

                break;
        }

        return false;
    }

    public abstract void onTwoFingerDoubleTap();
}
