// Stand-in for the Google Maps SDK's marker: its title and the tag the app attaches.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private Object tag;

    /** Made by the plain map's addMarker. */
    public Marker(MarkerOptions options) {
        this.title = options.getTitle();
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
