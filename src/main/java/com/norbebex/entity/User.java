/*
 * Datastore user entity keyed by a numeric id, holding a registration date, identifiers, a token,
 * an AES key string and profile fields. The nested Field enum names the JSON properties, and
 * getJSON uses it to publish only a subset of the fields. registerDate, ouid and token are indexed
 * so queries can filter on them; the other fields are unindexed and cannot be filtered.
 */
package com.norbebex.entity;

import com.googlecode.objectify.Key;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;
import com.googlecode.objectify.annotation.Index;
import com.googlecode.objectify.annotation.Unindex;
import com.norbebex.interfaces.EntityField;

import java.util.Date;

import org.json.JSONObject;

@Entity
public class User {
	
	@Id	private Long	id;
	public static final String GENERIC_CURP = "XXXX999999XXXXXX99";

	/**
	 * Each constant carries the JSON property name returned through EntityField.getName; ID, TOKEN
	 * and AES_KEY are defined, but getJSON does not write them.
	 */
	public enum Field implements EntityField{
		ID("id"),
		OUID("ouid"),
		TOKEN("token"),
		AES_KEY("aesKey"),
		ROL("rol"),
		REGISTER_DATE("registerDate"),
		BIRTH_COUNTRY("birthCountry"),
		CURP("curp");
		
		private String name;
		
		Field(String name){
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Builds the Objectify key from id, so it throws NullPointerException while id is null, as it
	 * is before the datastore assigns one.
	 */
	public Key<? extends User> getKey() {
		return Key.create(User.class, id.longValue());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	@Index
	private Date registerDate;
	@Index
	private String	ouid;
	@Index
	private String	token;
	@Unindex
	private String aesKey;
	@Unindex
	protected String birthCountry;
	@Unindex
	protected String curp;
	@Unindex
	protected String	rol;
	
	/**
	 * Every new user starts with registerDate set to now; getJSON calls getTime on it and fails if
	 * it has since been set to null.
	 */
	public User() {
		registerDate = new Date();
	}
	
	public void setBirthCountry(String birthCountry) {
		this.birthCountry = birthCountry;
	}

	public String getBirthCountry() {
		return this.birthCountry;
	}

	public void setCurp(String curp) {
		this.curp = curp;
	}

	public String getCurp() {
		return curp;
	}

	public void setRol(String rol) {
		this.rol = rol;
	}

	public String getRol() {
		return this.rol;
	}

	public Date getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(Date registerDate) {
		this.registerDate = registerDate;
	}

	public String getOuid() {
		return ouid;
	}
	

	public void setOuid(String ouid) {
		this.ouid = ouid;
	}
		public String getToken() {
		return token;
	}
		public void setToken(String token) {
		this.token = token;
	}

	public String getAesKey() {
		return aesKey;
	}

	public void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}
	
	/**
	 * Writes curp, ouid, registerDate as epoch milliseconds, birthCountry and rol; id, token and
	 * aesKey are never included.
	 */
	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		json.put(Field.CURP.getName(), this.getCurp());
		json.put(Field.OUID.getName(), this.getOuid());
		json.put(Field.REGISTER_DATE.getName(), this.getRegisterDate().getTime());
		json.put(Field.BIRTH_COUNTRY.getName(), this.getBirthCountry());
		json.put(Field.ROL.getName(), this.getRol());
		
		return json;
	}
}
