// Stand-in for MoPub's error codes: the one this stand-in can meet.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    MISSING_AD_UNIT_ID
}
