package com.norbebex.entity;

import org.json.JSONObject;

/**
 * One entry of the accounts service's phoneNumbers, kept with the keys it came with.
 */
public class Phone {

	private JSONObject data;

	public Phone(JSONObject json) {
		this.data = json;
	}

	public JSONObject getJSON() {
		return data;
	}
}
