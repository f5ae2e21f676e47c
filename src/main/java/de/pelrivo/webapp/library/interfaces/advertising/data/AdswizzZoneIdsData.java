package de.pelrivo.webapp.library.interfaces.advertising.data;

import androidx.annotation.NonNull;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds zone ids, banner zone id and ad server; built through the Builder, none of the fields is
 * null.
 */
public class AdswizzZoneIdsData {

    @NonNull
    public final Set<String> zoneIds;
    @NonNull
    public final String bannerZoneId;
    @NonNull
    public final String adServer;

    @Override
    public String toString() {
        return "AdswizzZoneIdsData{" +
                "zoneIds=" + zoneIds +
                ", bannerZoneId='" + bannerZoneId + '\'' +
                ", adServer='" + adServer + '\'' +
                '}';
    }

    private AdswizzZoneIdsData(Set zoneIds, String bannerZoneId, String adServer) {
        this.zoneIds = zoneIds;
        this.bannerZoneId = bannerZoneId;
        this.adServer = adServer;
    }

    /**
     * Builder that collects normalized zone ids, a banner zone id and the ad server.
     */
    public static class Builder {
        /**
         * Keeps insertion order and drops duplicates after normalization, so "id5" and "5" end up
         * as one entry.
         */
        private Set zoneIds = new LinkedHashSet<>();
        private String bannerZoneId = "";
        private String adServer = "";

        private void  addNormalizedZoneId(final String zoneId) {

            // Null and empty ids are skipped rather than stored as empty strings.
            if (StringUtils.isEmpty(zoneId)) {return;}

            // remove possible leading id-String
            final String normalizedId = normalizeId(zoneId);

            zoneIds.add(normalizedId);
        }

        private String normalizeId(String zoneId) {
            // Removes every "id" in the string, not only a leading one: "id12" becomes "12".
            if (zoneId.contains("id")) {zoneId = zoneId.replace("id", "");}
            // remove trailing zeros
            if (zoneId.contains(".")) {
                zoneId = zoneId.replaceAll("0*$", "")
                        .replaceAll("\\.$","");
            }

            return zoneId.trim();
        }

        /**
         * Single setter for the zoneId list parameter.
         * @param zoneId may be numerical value or zoneId contains "id" string
         * @return builder instance
         */
        public Builder addZoneId(final String zoneId) {
            addNormalizedZoneId(zoneId);

            return this;
        }

        /**
         * Multi-Setter to support setting a set of zoneIds.
         * @param zoneIds may be numerical values or zoneIds with "id" string
         * @return builder instance
         */
        public Builder addZoneIds(final Set<String> zoneIds) {
            if (zoneIds == null) {return this;}
            if (zoneIds.isEmpty()) {return this;}
            for (final String id: zoneIds) {
                addNormalizedZoneId(id);
            }

            return this;
        }

        @NonNull
        public AdswizzZoneIdsData build() {
            if (zoneIds == null) { zoneIds = new LinkedHashSet<>();}

            return new AdswizzZoneIdsData(
                    zoneIds, bannerZoneId, adServer);
        }

        public Builder setAdServer(String adServer) {
            // Null or empty input keeps the previous value, which starts as the empty string.
            if (StringUtils.isNotEmpty(adServer)) {
                this.adServer = adServer;
            }
            return this;
        }

        public Builder setBannerZoneId(String bannerZoneId) {
            if (StringUtils.isNotEmpty(bannerZoneId)) {
                // Normalized like list ids, so "id3.10" is stored as "3.1".
                this.bannerZoneId = normalizeId(bannerZoneId);
            }
            return this;
        }
    }
}
