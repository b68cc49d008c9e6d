/*
 * A postal address kept inside other entities. Every part is stored unindexed, so no part can be
 * used as a query filter. Its JSON form uses the field names as keys in both directions.
 */
package com.norbebex.entity;

import com.googlecode.objectify.annotation.Unindex;

import org.json.JSONObject;

/**
 * Postal address embedded in other entities. The JSON keys are the field names.
 */
public class Address {

	@Unindex protected String calle;
	@Unindex protected String exteriorNumber;
	@Unindex protected String interiorNumber;
	@Unindex protected String colony;
	@Unindex protected String delegation;
	@Unindex protected String city;
	@Unindex protected String estate;
	@Unindex protected String country;
	@Unindex protected String postalCode;

	public Address() {}

	/**
	 * optString turns a missing key into an empty string, not null, so an address built from
	 * partial JSON holds "" in the parts it was not given.
	 */
	public Address(JSONObject json) {
		this.calle = json.optString("calle");
		this.exteriorNumber = json.optString("exteriorNumber");
		this.interiorNumber = json.optString("interiorNumber");
		this.colony = json.optString("colony");
		this.delegation = json.optString("delegation");
		this.city = json.optString("city");
		this.estate = json.optString("estate");
		this.country = json.optString("country");
		this.postalCode = json.optString("postalCode");
	}

	/**
	 * Whitespace-only text counts as blank, so "  " and "" are treated the same as null.
	 */
	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * True when every part of the address is blank.
	 */
	public boolean isEmpty() {
		// A new Address() with all nulls is empty, and so is one built from {}, whose parts are
		// all "".
		return isBlank(calle) && isBlank(exteriorNumber) && isBlank(interiorNumber) && isBlank(colony)
				&& isBlank(delegation) && isBlank(city) && isBlank(estate) && isBlank(country) && isBlank(postalCode);
	}

	/**
	 * org.json drops a key whose value is null, so parts that were never set are left out of the
	 * result instead of appearing as null.
	 */
	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		json.put("calle", this.calle);
		json.put("exteriorNumber", this.exteriorNumber);
		json.put("interiorNumber", this.interiorNumber);
		json.put("colony", this.colony);
		json.put("delegation", this.delegation);
		json.put("city", this.city);
		json.put("estate", this.estate);
		json.put("country", this.country);
		json.put("postalCode", this.postalCode);
		return json;
	}
}
