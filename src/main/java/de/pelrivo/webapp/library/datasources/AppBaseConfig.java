/*
 * Immutable holder for the app's base settings: an alternative image URL, the app platform, a
 * podcast episodes URL, a purchase notify URL and a token URL. Values are collected on the mutable
 * Builder and copied into final fields by build(), so a built object never changes. The has*
 * checks let callers test whether a URL was supplied before using it.
 */
package de.pelrivo.webapp.library.datasources;

import org.apache.commons.lang3.StringUtils;

/**
 * Class represents the App base config with certain options
 */

public class AppBaseConfig {

	/**
	 * Each check is true only for a non-null, non-empty string, so both an unset field (null) and
	 * "" count as absent.
	 */
	public boolean hasAltImgUrl() { return StringUtils.isNotEmpty(altImgUrl); }
	public boolean hasPodcastEpisodesUrl() { return StringUtils.isNotEmpty(podcastEpisodesUrl); }
	public boolean hasPurchaseNotifyUrl() {	return StringUtils.isNotEmpty(purchaseNotifyUrl); }
	public boolean hasQyPlatformTokenUrl() { return StringUtils.isNotEmpty(qyPlatformTokenUrl); }

	public final String altImgUrl;
	public final String appPlatform;
	public final String podcastEpisodesUrl;
	public final String purchaseNotifyUrl;
	public final String qyPlatformTokenUrl;

	/**
	 * The parameter order differs from the field order, so build() must pass its arguments in this
	 * constructor order.
	 */
	private AppBaseConfig(String altImgUrl, String purchaseNotifyUrl, String podcastEpisodesUrl,
						  String appPlatform, String qyPlatformTokenUrl) {
		this.altImgUrl = altImgUrl;
		this.purchaseNotifyUrl = purchaseNotifyUrl;
		this.podcastEpisodesUrl = podcastEpisodesUrl;
		this.appPlatform = appPlatform;
		this.qyPlatformTokenUrl = qyPlatformTokenUrl;
	}


	/** Builder to create an App base config object **/
	public static class Builder {
		/**
		 * Any field that is never set stays null in the built config.
		 */
		private String altImgUrl;
		private String purchaseNotifyUrl;
		private String podcastEpisodesUrl;
		private String appPlatform;
		private String qyPlatformTokenUrl;

		public Builder setAltImgUrl(String altImgUrl) {
			this.altImgUrl = altImgUrl;
			return this;
		}

		public Builder setPurchaseNotifyUrl(String purchaseNotifyUrl) {
			this.purchaseNotifyUrl = purchaseNotifyUrl;
			return this;
		}

		public Builder setPodcastEpisodesUrl(String podcastEpisodesUrl) {
			this.podcastEpisodesUrl = podcastEpisodesUrl;
			return this;
		}

		public Builder setAppPlatform(String appPlatform) {
			this.appPlatform = appPlatform;
			return this;
		}

		public Builder setQyPlatformTokenUrl(String qyPlatformTokenUrl) {
			this.qyPlatformTokenUrl = qyPlatformTokenUrl;
			return this;
		}

		/**
		 * Each call returns a new config holding the builder's current values, so later setter
		 * calls do not affect configs already built.
		 */
		public AppBaseConfig build() {
			return new AppBaseConfig(altImgUrl, purchaseNotifyUrl, podcastEpisodesUrl,
					appPlatform, qyPlatformTokenUrl);
		}

	}
}
