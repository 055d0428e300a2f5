/* Stand-in for the Google Maps library, which is not served: no map is drawn; the map view shows as text what it holds. */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    TextView view;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocation;

    public void setMyLocationEnabled(boolean enabled) {
        myLocation = enabled;
        show();
    }

    public void setMapType(int type) {
        mapType = type;
        show();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        show();
    }

    void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Mapa tipo " + mapType + (myLocation ? ", con" : ", sin") + " mi ubicación");
        if (camera != null) {
            text.append("\nCámara: ").append(camera.target).append(" zoom ").append(camera.zoom)
                    .append(" rumbo ").append(camera.bearing).append(" inclinación ").append(camera.tilt);
        }
        for (MarkerOptions m : markers) {
            text.append("\nMarcador: ").append(m);
        }
        view.setText(text);
    }
}
