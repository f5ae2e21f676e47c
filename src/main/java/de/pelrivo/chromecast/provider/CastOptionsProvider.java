package de.pelrivo.chromecast.provider;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import de.pelrivo.chromecast.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Provider for setting up basic options for the casting.
 */
public class CastOptionsProvider implements OptionsProvider {
    /**
     * Provides the basic cast options object to set up the cast framework.
     */
    @Override
    public CastOptions getCastOptions(Context context) {
        // Uses the receiver ID from resources; the hard-coded ID is used when the context is null
        // or the resource string is empty.
        return new CastOptions.Builder().setReceiverApplicationId(context != null && StringUtils.isNotEmpty(context.getString(R.string.receiver_application_id)) ? context.getString(R.string.receiver_application_id) : "CC1AD845").build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
