package uk.co.zalnovik.aifbase;

/**
 * Holds the InMobi app id for banners, as AIFBase hands it on.
 */
public class InMobiBannerBase {
	public static String mAppId;

	public static void setInMobiBannerAppId(String appId) {
		mAppId = appId;
	}
}
