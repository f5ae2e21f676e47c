package de.pelrivo.webapp.library.web.retrofit.podcast;

import android.content.Context;

import de.pelrivo.webapp.library.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the podcast-subscription service of the push console
 * (R.string.push_console_url + "apps/<app id>/").
 */
public class PodcastInterfaceBuilder {

    public static SubscribingPodcastInterface buildSubscribingPodcastInterface(Context context, String appId) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.push_console_url) + "apps/" + appId + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(SubscribingPodcastInterface.class);
    }
}
