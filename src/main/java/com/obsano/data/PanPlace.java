package com.obsano.data;

import android.location.Location;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Capsules all available data for a place. The coordinates are kept as strings, so the place
 * stays serializable; its Location is made from them.
 */
public class PanPlace implements Serializable {

    // ---------- Constants ----------

    private static final long serialVersionUID = -1826540386520497433L;

    // ---------- Members ----------

    private String name;
    private String placeId;
    private String continent;
    private String latitude;
    private String longitude;
    // true if the place came from an incoming intent (geo or maps link)
    private boolean isIntentPlace;

    // ---------- Constructor ----------

    public PanPlace() {
    }

    public PanPlace(Place place) {
        this(place.getName().toString(), place.getLatLng().latitude, place.getLatLng().longitude);
        this.placeId = place.getId();
    }

    public PanPlace(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = String.valueOf(latitude);
        this.longitude = String.valueOf(longitude);
    }

    // ---------- Properties ----------

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPlaceId() { return placeId; }
    public void setPlaceId(String placeId) { this.placeId = placeId; }

    public String getContinent() { return continent; }
    public void setContinent(String continent) { this.continent = continent; }

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }

    public boolean isIntentPlace() { return isIntentPlace; }
    public void setIntentPlace(boolean isIntentPlace) { this.isIntentPlace = isIntentPlace; }

    // ---------- Calculated properties ----------

    public LatLng getPosition() {
        return new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
    }

    /**
     * @return a new Location at the place's coordinates, or null while it has none.
     */
    public Location getLocation() {
        if (latitude == null || longitude == null) {
            return null;
        }
        Location location = new Location(PanPlace.class.getSimpleName());
        location.setLatitude(Double.valueOf(latitude));
        location.setLongitude(Double.valueOf(longitude));
        return location;
    }

    public void setLocation(Location location) {
        this.latitude = String.valueOf(location.getLatitude());
        this.longitude = String.valueOf(location.getLongitude());
    }
}
