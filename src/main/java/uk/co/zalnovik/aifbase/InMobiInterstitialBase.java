package uk.co.zalnovik.aifbase;

/**
 * Holds the InMobi app id for interstitials, as AIFBase hands it on.
 */
public class InMobiInterstitialBase {
	public static String mAppId;

	public static void setInMobiInterstitialAppId(String appId) {
		mAppId = appId;
	}
}
