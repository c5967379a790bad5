// Stand-in for the Google Maps SDK's map. It renders no tiles: each marker is a row in a list
// (its icon and its title), and tapping a row calls the marker click listener, as a map would.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ViewGroup markerList;
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private int mapType;
    private CameraUpdate camera;

    GoogleMap(ViewGroup markerList) {
        this.markerList = markerList;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void clear() {
        markerList.removeAllViews();
    }

    /**
     * Ignores the position, which the Maps SDK draws the marker at; here the marker becomes a list
     * row.
     */
    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);

        LinearLayout row = new LinearLayout(markerList.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        ImageView icon = new ImageView(markerList.getContext());
        if (options.getIcon() != null) {
            icon.setImageBitmap(options.getIcon().getBitmap());
        }
        row.addView(icon);
        TextView title = new TextView(markerList.getContext());
        title.setText(options.getTitle());
        row.addView(title);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // Its result is ignored; in the Maps SDK, false brings the default centring
                    // and info window.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        markerList.addView(row);
        return marker;
    }
}
