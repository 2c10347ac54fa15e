/*
 * Holds the south-west and north-east corners of a map area as four strings, so the object can be
 * serialized, and rebuilds a LatLngBounds from them on demand.
 */
package com.obsano.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;

/**
 * outsourcing LatLngBounds (Google Maps API) for Serialization
 */
public class PanioLatLngBounds implements Serializable {
	private static final long serialVersionUID = -5963847309775416685L;

	private String mSouthWestLongitude;
	private String mSouthWestLatitude;
	private String mNorthEastLongitude;
	private String mNorthEastLatitude;

	public PanioLatLngBounds(LatLngBounds latLngBounds) {
		mSouthWestLongitude = String.valueOf(latLngBounds.southwest.longitude);
		mSouthWestLatitude = String.valueOf(latLngBounds.southwest.latitude);
		mNorthEastLongitude = String.valueOf(latLngBounds.northeast.longitude);
		mNorthEastLatitude = String.valueOf(latLngBounds.northeast.latitude);
	}

	/**
	 * Parses the strings back with Double.valueOf; String.valueOf of a double gives enough digits
	 * to round-trip, so the rebuilt corners equal the originals.
	 */
	public LatLngBounds getLatLngBounds() {
		return new LatLngBounds(new LatLng(Double.valueOf(mSouthWestLatitude), 
				Double.valueOf(mSouthWestLongitude)), new LatLng(Double.valueOf(mNorthEastLatitude),
						Double.valueOf(mNorthEastLongitude)));
	}
}
