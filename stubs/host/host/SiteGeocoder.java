/*
 * Stand-in for the geocoding service behind android.location.Geocoder, which can't be had here: a
 * Robolectric shadow (listed in robolectric.properties) that knows the places of the stand-in
 * site's data, each at the middle of its houses.
 */
package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class SiteGeocoder {
	/** How far, in degrees, a fix may lie from the place that names it */
	static final double REACH = 0.25;

	/** The places that the text names */
	@Implementation
	protected List<Address> getFromLocationName(String text, int maxResults) {
		List<Address> found = new ArrayList<>();
		for (Site.Place place : Site.places()) {
			// A null text throws NullPointerException here, where Geocoder throws
			// IllegalArgumentException.
			if (found.size() < maxResults && text.toLowerCase(Locale.ROOT).contains(place.name.toLowerCase(Locale.ROOT)))
				found.add(address(place));
		}
		return found;
	}

	/** The nearest place within reach, or none */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<>();
		Site.Place nearest = null;
		for (Site.Place place : Site.places()) {
			// A latitude or longitude out of range just finds nothing here, where Geocoder throws
			// IllegalArgumentException.
			if (distance(place, latitude, longitude) <= REACH
					&& (nearest == null || distance(place, latitude, longitude) < distance(nearest, latitude, longitude)))
				nearest = place;
		}
		if (nearest != null && maxResults > 0)
			found.add(address(nearest));
		return found;
	}

	private static double distance(Site.Place place, double latitude, double longitude) {
		return Math.hypot(place.lat - latitude, place.lng - longitude);
	}

	private static Address address(Site.Place place) {
		Address address = new Address(new Locale("nl", "NL"));
		address.setLocality(place.name);
		address.setLatitude(place.lat);
		address.setLongitude(place.lng);
		return address;
	}
}
