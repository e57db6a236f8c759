/*
 * Stand-in for the ads SDK's AdSize (the SDK is not served by any registry here): the one size
 * the app asks for, a 320 x 50 dp banner.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
