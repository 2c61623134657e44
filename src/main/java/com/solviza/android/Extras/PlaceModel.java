/*
 * Holds a place's ten string fields and writes them to a JSON object whose keys match the field
 * names. Equality and hashing both compare that JSON text, so two places match when each field is
 * equal or both are null. A null field leaves its key out, because JSONObject.put with a null
 * value removes the mapping.
 */
package com.solviza.android.Extras;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place of a post. The field names are the JSON keys, so Gson and toJSONString agree.
 */
public class PlaceModel {
	private String Id;
	private String ThirdPartyPlaceId;
	private String Name;
	private String StreetAddress;
	private String City;
	private String State;
	private String Postcode;
	private String Country;
	private String Lat;
	private String Lng;

	public PlaceModel(String id, String thirdPartyPlaceId, String name, String streetAddress, String city,
			String state, String postcode, String country, String lat, String lng) {
		this.Id = id;
		this.ThirdPartyPlaceId = thirdPartyPlaceId;
		this.Name = name;
		this.StreetAddress = streetAddress;
		this.City = city;
		this.State = state;
		this.Postcode = postcode;
		this.Country = country;
		this.Lat = lat;
		this.Lng = lng;
	}

	public String getId() { return Id; }
	public String getThirdPartyPlaceId() { return ThirdPartyPlaceId; }
	public String getName() { return Name; }
	public String getStreetAddress() { return StreetAddress; }
	public String getCity() { return City; }
	public String getState() { return State; }
	public String getPostcode() { return Postcode; }
	public String getCountry() { return Country; }
	public String getLat() { return Lat; }
	public String getLng() { return Lng; }

	/**
	 * Builds a new object on each call, so equals and hashCode redo the full conversion every
	 * time.
	 */
	public String ConvertLocationToJSONString() {
		JSONObject placeObject = new JSONObject();
		try {
			placeObject.put("Id", Id);
			placeObject.put("ThirdPartyPlaceId", ThirdPartyPlaceId);
			placeObject.put("Name", Name);
			placeObject.put("StreetAddress", StreetAddress);
			placeObject.put("City", City);
			placeObject.put("State", State);
			placeObject.put("Postcode", Postcode);
			placeObject.put("Country", Country);
			placeObject.put("Lat", Lat);
			placeObject.put("Lng", Lng);
		} catch (JSONException e) {
			// The exception is only printed. The method still returns whatever keys were put
			// before the failure.
			e.printStackTrace();
		}
		return placeObject.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares every field at once through the JSON text. For example, two places that differ
		// only in Postcode give different strings and are not equal.
		return obj instanceof PlaceModel && ConvertLocationToJSONString().equals(((PlaceModel) obj).ConvertLocationToJSONString());
	}

	@Override
	public int hashCode() {
		// Derived from the same string as equals, so equal places always hash alike.
		return ConvertLocationToJSONString().hashCode();
	}
}
