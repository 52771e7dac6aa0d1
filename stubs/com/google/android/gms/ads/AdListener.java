// Stand-in for the ad service's listener: the app overrides what it needs.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
