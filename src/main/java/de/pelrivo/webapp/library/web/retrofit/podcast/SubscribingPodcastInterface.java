package de.pelrivo.webapp.library.web.retrofit.podcast;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Podcast subscriptions of a device; fields dk (device key), podcastId, pk (push key), as (app secret).
 */
public interface SubscribingPodcastInterface {

    @FormUrlEncoded
    @POST("podcast/subscribe")
    Call<SubscribingPodcastResponse> subscribePodcast(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("podcast/unsubscribe")
    Call<SubscribingPodcastResponse> unsubscribePodcast(@FieldMap Map<String, String> params);
}
