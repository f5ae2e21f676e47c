/*
 * Turns raw sensor angles from OrientationEventListener into portrait and landscape switches,
 * using separate thresholds for each direction and reporting each switch to one registered
 * listener. The singleton keeps the context from the first getInstance call; the stored
 * orientation starts at 0, is seeded from the current configuration on the first known reading,
 * and can be overridden with setOrientation.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

public class OrientationManager extends OrientationEventListener {

    private static OrientationManager instance;
    private OrientationChangeListener orientationChangeListener;
    private Context context;
    private int previousAngle;
    /**
     * Holds a Configuration.ORIENTATION_* value; 0 means not yet determined.
     */
    private int orientation;

    private OrientationManager(Context context) {
        super(context);
        this.context = context;
    }

    public static OrientationManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationManager(context);
        }
        return instance;
    }

    public int getOrientation() {
        return this.orientation;
    }

    @Override
    public void onOrientationChanged(int i) {
        // Unknown readings are skipped without updating previousAngle.
        if (i == ORIENTATION_UNKNOWN) {
            return;
        }

        if (this.orientation == 0) {
            this.orientation = this.context.getResources().getConfiguration().orientation;

            if (this.orientationChangeListener != null) {
                this.orientationChangeListener.onOrientationChanged(this.orientation);
            }
        }

        // Landscape switches to portrait only when the angle crosses into the upright band: for
        // example 30 then 5, or 300 then 355.
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                (this.previousAngle > 10 && i <= 10
                        || this.previousAngle < 350 && this.previousAngle > 270 && i >= 350)) {
            if (this.orientationChangeListener != null) {
                this.orientationChangeListener.onOrientationChanged(Configuration.ORIENTATION_PORTRAIT);
            }
            this.orientation = Configuration.ORIENTATION_PORTRAIT;
        }


        // Portrait switches to landscape when the angle enters 90 to 270 from below 90 (80 then
        // 95) or falls to 280 or less from above 280 (290 then 275).
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT &&
                (this.previousAngle < 90 && i >= 90 && i < 270
                        || this.previousAngle > 280 && i <= 280 && i > 180)) {
            if (this.orientationChangeListener != null) {
                this.orientationChangeListener.onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE);
            }
            this.orientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        this.previousAngle = i;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setOrientationChangedListener(OrientationChangeListener listener) {
        this.orientationChangeListener = listener;
    }

    public interface OrientationChangeListener {
        public void onOrientationChanged(int orientation);
    }
}
