// Stand-in for the Google Maps SDK's marker image: holds the bitmap the plain map shows.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Read by the plain map to show the marker's icon. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
