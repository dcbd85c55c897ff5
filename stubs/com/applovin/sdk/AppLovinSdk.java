// Stand-in for the AppLovin SDK: b(Context) initialises the one SDK instance and returns it.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static AppLovinSdk instance;

    public static synchronized AppLovinSdk b(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }
}
