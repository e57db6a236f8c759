/*
 * Stand-in for the ads SDK's AdRequest (the SDK is not served by any registry here): an empty
 * request. It fetches nothing, so the test devices it is built with are not kept.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
