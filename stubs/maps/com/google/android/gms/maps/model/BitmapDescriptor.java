/* Stand-in for the Google Maps library, which is not served: no map is drawn; the map view shows as text what it holds. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    @Override
    public String toString() {
        return "tono " + hue;
    }
}
