// Stand-in for the device's geocoding service (android.location.Geocoder): it knows the addresses
// that the backend stand-in's data holds (stores, places, users' addresses) with their coordinates.
// A typed address "street[ suite], city, ..." is found by its street and city; a position gets the
// nearest known address.
package com.dalronex.android.lineskip.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers from the known addresses in data, with no checks. The real Geocoder throws
 * IllegalArgumentException for a null name, or for a latitude outside ±90 or a longitude outside
 * ±180. Here, a null name fails on split, and any coordinates get the nearest known address by
 * straight-line distance in degrees. A name matches only when its first comma part starts with a
 * known street and its second part equals that address's city.
 */
@Implements(Geocoder.class)
public class Geocoding {
    /** The backend stand-in's live state. */
    static JSONObject data;

    private static Address address(String street, String city, String state, String zip, double lat, double lng) {
        Address a = new Address(Locale.US);
        String[] numbered = street.trim().split(" ", 2);
        boolean number = numbered.length == 2 && numbered[0].matches("\\d+");
        a.setSubThoroughfare(number ? numbered[0] : null);
        a.setThoroughfare(number ? numbered[1] : street.trim());
        a.setLocality(city.trim());
        a.setAdminArea(state.trim());
        a.setPostalCode(zip.trim());
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    private static List<Address> known() {
        List<Address> known = new ArrayList<>();
        for (String list : new String[]{"stores", "places"}) {
            JSONArray all = data.optJSONArray(list);
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                // "120 SW Main St, Portland, OR 97204"
                String[] parts = o.optString("address").split(",");
                if (parts.length == 3 && o.has("lat"))
                    known.add(address(parts[0], parts[1], parts[2].trim().split(" ")[0], parts[2].trim().replaceAll("^\\S+\\s*", ""), o.optDouble("lat"), o.optDouble("lng")));
            }
        }
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONArray addresses = new JSONArray().put(users.optJSONObject(i).optJSONObject("account_address"));
            JSONArray locations = users.optJSONObject(i).optJSONArray("locations");
            for (int j = 0; locations != null && j < locations.length(); j++)
                addresses.put(locations.opt(j));
            for (int j = 0; j < addresses.length(); j++) {
                JSONObject o = addresses.optJSONObject(j);
                if (o != null && o.has("lat"))
                    known.add(address(o.optString("address"), o.optString("city"), o.optString("state"), o.optString("zip"), o.optDouble("lat"), o.optDouble("lng")));
            }
        }
        return known;
    }

    private static String plain(String text) {
        return text.toLowerCase(Locale.US).replaceAll("\\s+", " ").trim();
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        String[] parts = name.split(",");
        List<Address> found = new ArrayList<>();
        for (Address a : known()) {
            String street = plain((a.getSubThoroughfare() == null ? "" : a.getSubThoroughfare() + " ") + a.getThoroughfare());
            if (parts.length > 1 && found.size() < max && plain(parts[0]).startsWith(street) && plain(parts[1]).equals(plain(a.getLocality())))
                found.add(a);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> known = known();
        known.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)));
        return new ArrayList<>(known.subList(0, Math.min(max, known.size())));
    }
}
