/*
 * Extends Address with a display summary (resume), a short title and a user-given name, all stored
 * unindexed. After each datastore load, resumeAddress builds resume from the inherited address
 * fields when it is blank, then derives title from resume. The JSON constructor and getJSON carry
 * these three fields on top of what Address reads and writes.
 */
package com.norbebex.entity;

import com.googlecode.objectify.annotation.OnLoad;
import com.googlecode.objectify.annotation.Unindex;

import org.json.JSONObject;

public class ShortAddress extends Address {

	@Unindex private String resume;
	@Unindex private String title;
	@Unindex private String addressName;
	
	public ShortAddress() {}

	/**
	 * optString yields an empty string for missing keys, so absent values arrive blank rather than
	 * null. resumeAddress fills them on the next load, not here.
	 */
	public ShortAddress(JSONObject json) {
		super(json);
		this.resume = json.optString("resume");
		this.title = json.optString("title");
		this.addressName = json.optString("addressName");
	}

	@OnLoad public void resumeAddress() {
		// Each non-blank part is appended with its prefix, so calle A, exteriorNumber 5 and colony
		// B give "A #5 col. B"; calle is appended whenever it is non-null, even if blank.
		if((this.resume == null || this.resume.trim().isEmpty()) && !this.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			if(this.calle != null) sb.append(this.calle);
			if(this.exteriorNumber != null && !this.exteriorNumber.trim().isEmpty()) sb.append(" #").append(this.exteriorNumber);
			if(this.interiorNumber != null && !this.interiorNumber.trim().isEmpty()) sb.append(" int. ").append(this.interiorNumber);
			if(this.colony != null && !this.colony.trim().isEmpty()) sb.append(" col. ").append(this.colony);
			if(this.delegation != null && !this.delegation.trim().isEmpty()) sb.append(" ").append(this.delegation);
			if(this.city != null && !this.city.trim().isEmpty()) sb.append(" ").append(this.city);
			if(this.estate != null && !this.estate.trim().isEmpty()) sb.append(" ").append(this.estate);
			if(this.country != null && !this.country.trim().isEmpty()) sb.append(" ").append(this.country);
			if(this.postalCode != null && !this.postalCode.trim().isEmpty()) sb.append(" C.P. ").append(this.postalCode);
			this.resume = sb.toString();
		}
		
		// title takes the first 20 characters of resume, or all of it when resume is shorter; an
		// empty address has no resume to take it from.
		if((this.title == null || this.title.trim().isEmpty()) && this.resume != null) {
			this.title = this.resume.substring(0, Math.min(20, this.resume.length()));
		}
	}

	@Override
	public boolean isEmpty() {
		// Empty only when the inherited fields are empty and both addressName and resume are
		// blank, so a name alone makes the address non-empty.
		if(super.isEmpty() && (this.addressName == null || this.addressName.trim().isEmpty()) && (this.resume == null || this.resume.trim().isEmpty())) return true;
		return false;
	}

	public void setAddressName(String addressname) {
		this.addressName = addressname;
	}

	public String getAddressName() {
		return addressName;
	}

	public String getResume() {
		return this.resume;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public JSONObject getJSON() {
		JSONObject json = super.getJSON();
		try {
			json.put("resume", this.resume);
			json.put("title", this.title);
			json.put("addressName", this.addressName);
		}catch(Exception ignore) {}
		
		return json;
	}
}
