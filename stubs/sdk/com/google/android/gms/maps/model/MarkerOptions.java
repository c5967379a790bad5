// Stand-in for the Google Maps SDK's marker description.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Read by the plain map to label the marker. */
    public String getTitle() {
        return title;
    }

    /** Read by the plain map to show the marker's icon. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
