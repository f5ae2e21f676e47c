/*
 * Describes one item to cast: content URL, title, subtitle, cover URL, MIME-style content type,
 * stream type and start position. Instances come only from the nested Builder. The Builder checks
 * the URL up front and fills a default for any field that is never set. The private constructor
 * then copies those values once, and the object has getters only. The stream types are plain int
 * constants, so callers pass them straight to setStreamType.
 */
package de.pelrivo.chromecast.model;

import androidx.annotation.NonNull;

public class KonsoleCastMedia {

    private String contentUrl;
    private String title;
    private String subTitle;
    private String coverUrl;
    private String contentType;
    private int streamType;
    private long startPos;


    public String getContentType() {
        return contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getStartPos() {
        return startPos;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Private, so the Builder and its URL check are the only way to create an instance.
     */
    private KonsoleCastMedia(String contentUrl, String title, String subTitle, String coverUrl, int streamType, long startPos, String contentType) {
        this.contentUrl = contentUrl;
        this.title = title;
        this.subTitle = subTitle;
        this.coverUrl = coverUrl;
        this.streamType = streamType;
        this.startPos = startPos;
        this.contentType = contentType;
    }

    public static class Builder {
        private final String contentUrl;
        private String title = "";
        private String subTitle = "";
        private String coverUrl;
        private String contentType = "audio/*";
        private int streamType = STREAM_TYPE_UNKNOWN;
        private long startPos = -1;

        public Builder(@NonNull String contentUrl) throws IllegalArgumentException {
            // A URL made only of spaces trims to length zero and is rejected just like null. A
            // valid URL is stored untrimmed.
            if (contentUrl == null || contentUrl.trim().length() <= 0) {
                throw new IllegalArgumentException("Content URL cannot be null");
            }
            this.contentUrl = contentUrl;
        }

        /**
         * Each call makes a new object from the builder's current state, so one builder can
         * produce several media items.
         */
        public KonsoleCastMedia build() {
            return new KonsoleCastMedia(contentUrl, title, subTitle, coverUrl, streamType, startPos, contentType);
        }

        /***
         * Set the content type of the media object.
         */
        public Builder setContentType(ContentType type) {
            // Maps the enum to a wildcard MIME type. Passing a null type makes the switch throw
            // NullPointerException.
            switch (type) {
                case Audio:
                    this.contentType = "audio/*";
                    break;
                case Video:
                    this.contentType = "video/*";
                    break;
            }
            return this;
        }

        public Builder setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public Builder setStartPos(long startPos) {
            this.startPos = startPos;
            return this;
        }

        /**
         * Any int is accepted here. The STREAM_TYPE_* constants below give the values the class
         * defines.
         */
        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        /**
         * Like the other setters, this returns the builder so calls can be chained. A null is
         * stored as is and replaces the empty-string default.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public enum ContentType {
            Audio,
            Video,
        }
    }

    /**
     * Stream type value indicating the media stream type buffered.
     */
    public static final int STREAM_TYPE_BUFFERED = 1;

    /**
     * Stream type value indicating the media stream type live.
     */
    public static final int STREAM_TYPE_LIVE = 2;

    /**
     * Stream type value indicating the media stream type none.
     */
    public static final int STREAM_TYPE_NONE = 0;

    /**
     * Placeholder stream type value indicating an unknown media stream type.
     */
    public static final int STREAM_TYPE_UNKNOWN = -1;


}
