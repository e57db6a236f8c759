/*
 * Turns a latitude and longitude into addresses through the platform Geocoder, with null for any
 * failure.
 */
package com.garretra.middletier.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper {

    /**
     * Up to maxResults addresses near the point, from the platform Geocoder. Null when no geocoder
     * is present or the lookup fails; an empty list when it finds none.
     */
    public List<Address> getFromLocation(Context context, double latitude, double longitude, int maxResults) {
        // isPresent is false on devices with no geocoding backend.
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // The device's default locale sets the language of the returned addresses.
            return new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, maxResults);
        } catch (IOException | IllegalArgumentException e) {
            // The "" + turns a null message into "null" for the log.
            Logger.log("GeocoderHelper", "" + e.getMessage());
            return null;
        }
    }
}
