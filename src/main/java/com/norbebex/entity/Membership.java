/*
 * Holds a user's subscription record, persisted through Objectify: payment method, status,
 * validity window, provider identifiers and a cancel counter. A new instance starts as an active
 * TESTING membership. initSubscription or the setters fill in real data, and the OnLoad hook
 * backfills provider ids and creationDate on records read from the datastore. isActive decides
 * activity from method, status and dateEnd, may move the status to CANCELED or SUSPENDED, and
 * caches its answer in a field that is not persisted; getActive and getRestDays reuse that cache.
 * toString and getJSON emit nearly the same JSON and differ in how they write dates.
 */
package com.norbebex.entity;

import com.googlecode.objectify.annotation.Ignore;
import com.googlecode.objectify.annotation.Index;
import com.googlecode.objectify.annotation.OnLoad;
import com.googlecode.objectify.annotation.Unindex;
import com.norbebex.enums.MembershipTime;
import com.norbebex.enums.PaymentMethod;
import com.norbebex.enums.SuscriptionStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Membership {

	private final static Logger logger = Logger.getLogger(Membership.class.getName());

	@Index protected PaymentMethod method;
	@Index protected SuscriptionStatus suscriptionStatus;
	@Index protected Date creationDate;
	@Index protected Date finishDate;
	@Index protected Date dateInit;
	@Index protected Date dateEnd;
	@Index protected String suscriptionInfo;
	@Index protected String suscriptionId;
	@Unindex protected String customerId;
	/**
	 * cId is what both JSON outputs publish under the customerId key, not the customerId field
	 * above; for CONEKTA payments initSubscription copies suscriptionInfo into it.
	 */
	@Index protected String cId;
	@Index protected MembershipTime time;

	@Unindex protected String conektaCustomerId;
	/**
	 * Starts at zero for new instances and is only changed through the setter, reset and increment
	 * methods.
	 */
	@Unindex protected int cancelCounter = 0;
	/**
	 * Has no index annotation and is written to both JSON outputs; isActive does not read it,
	 * since its grace period is a fixed five days.
	 */
	protected int gracefulDays;
	
	/**
	 * Marked Ignore, so the plan is neither saved nor loaded with the membership and must be set
	 * again after each load.
	 */
	@Ignore
	protected ProjectPlan projectPlan;
	
	/**
	 * Cache for isActive; Ignore keeps it out of storage, so it is null after each load and the
	 * first isActive call fills it.
	 */
	@Ignore protected Boolean isActive;

	/**
	 * A new membership is an active TESTING one starting now with no dateEnd; creationDate stays
	 * null, and load never backfills it for TESTING.
	 */
	public Membership() {
		this.dateInit = new Date();
		this.method = PaymentMethod.TESTING;
		this.suscriptionStatus = SuscriptionStatus.ACTIVE;
	}

	/**
	 * Runs after Objectify loads the entity: a CONEKTA record with no stored conektaCustomerId
	 * takes it from suscriptionInfo, and a non-TESTING record with no creationDate gets dateInit
	 * as its creation date.
	 */
	@OnLoad private void load(){
		if(this.conektaCustomerId == null && this.method == PaymentMethod.CONEKTA) this.conektaCustomerId = this.suscriptionInfo;
		if(this.creationDate == null && this.dateInit != null && this.method != PaymentMethod.TESTING) this.creationDate = this.dateInit;
		if(this.conektaCustomerId != null) this.conektaCustomerId.trim().isEmpty();
	}

	/**
	 * Sets the status back to ACTIVE and replaces method, provider ids and the validity window;
	 * creationDate is only filled while still null, so a renewal keeps the first start date. An
	 * already cached isActive value is left as it is.
	 */
	public void initSubscription(PaymentMethod method, String suscriptionInfo, String suscriptionId, Date init, Date end){
		this.suscriptionStatus = SuscriptionStatus.ACTIVE;
		this.suscriptionInfo = suscriptionInfo;
		this.method = method;
		this.suscriptionId = suscriptionId;

		this.dateInit = init;
		this.dateEnd = end;

		if(method == PaymentMethod.CONEKTA) this.cId = suscriptionInfo;
		if(this.creationDate == null) this.creationDate = init;
	}

	@Override
	public String toString() {
		try {
			JSONObject json = new JSONObject();
			try {
				json.put("method", this.method);
				json.put("suscriptionStatus", this.suscriptionStatus);
				json.put("dateInit", this.dateInit);
				json.put("dateEnd", this.dateEnd);
				json.put("suscriptionInfo", this.suscriptionInfo);
				json.put("suscriptionId", this.suscriptionId);
				json.put("gracefulDays", this.gracefulDays);
				json.put("cancelCounter", this.cancelCounter);
				json.put("customerId", this.cId);
				if(this.time != null) json.put("time", this.time);
				return json.toString();
			}catch(JSONException ex) {
				logger.log(Level.WARNING, "No se pudo armar el JSON de la membresía", ex);
				return super.toString();
			}
		}catch(Exception ex) {
			return super.toString();
		}
	}

	public MembershipTime getTime() {
		return time;
	}

	public void setTime(MembershipTime time) {
		this.time = time;
	}

	public int getCancelCounter() {
		return cancelCounter;
	}

	public void setCancelCounter(int cancelCounter) {
		this.cancelCounter = cancelCounter;
	}

	public void resetCancelCounter() {
		this.cancelCounter = 0;
	}

	public void increaseCancelCounter() {
		this.cancelCounter++;
	}

	public void setSuscriptionInfo(String suscriptionInfo) {
		this.suscriptionInfo = suscriptionInfo;
	}

	public String getSuscriptionInfo() {
		return this.suscriptionInfo;
	}

	public String getConektaCustomerId() {
		return this.conektaCustomerId;
	}

	public void setConektaCustomerId(String conektaCustomerId) {
		this.conektaCustomerId = conektaCustomerId;
	}

	public void setcId(String cId) {
		this.cId = cId;
	}

	public String getcId() {
		return cId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerId() {
		return this.customerId;
	}

	/**
	 * Sets dateEnd to dateInit plus the given calendar days, for example dateInit on day 1 with 30
	 * gives day 31; does nothing while dateInit is null.
	 */
	public void setVigencyDays(int days) {
		if(this.dateInit != null) {
			Calendar future = Calendar.getInstance();
			future.setTime(this.dateInit);
			future.add(Calendar.DATE, days);
			this.dateEnd = future.getTime();
		}
	}

	/**
	 * Returns the whole days between dateInit and dateEnd, truncated, not the days left from
	 * today: a span of 30 days and 20 hours gives 30. It returns 0 when either date is missing or
	 * isActive is false, and calling it fills the isActive cache.
	 */
	public int getRestDays() {
		if(this.dateEnd == null || this.dateInit == null || !this.isActive()) return 0;
		else{
			int rest = 0;
			try {
				long diff = this.dateEnd.getTime() - this.dateInit.getTime();
				rest = (int)TimeUnit.DAYS.convert(diff,  TimeUnit.MILLISECONDS);
			} catch(Exception ex) {
				logger.log(Level.WARNING, "Imposible calcular los días restantes", ex);
			}
			return rest;
		}
	}

	public boolean getActive() {
		return this.isActive();
	}

	/**
	 * The first result is cached, so later calls on this instance ignore any change to status,
	 * method or dates.
	 */
	public boolean isActive() {
		Date today = new Date();
		boolean active = false;
		
		if(this.isActive != null) return this.isActive;

		try {

			/********************************************************************************
			 * Primero determinamos si es gratis
			 ********************************************************************************/

			if(this.method == PaymentMethod.FREE) active = true;

			/********************************************************************************
			 * Luego de determinar si no es gratis, determinamos si tiene un estatus activo.
			 ********************************************************************************/
			else if(this.suscriptionStatus != SuscriptionStatus.ACTIVE && this.suscriptionStatus != SuscriptionStatus.REWARD && this.suscriptionStatus != SuscriptionStatus.CANCELING) {
				// Statuses outside the three live ones count as active unless they are CANCELED or
				// SUSPENDED.
				if(this.suscriptionStatus == SuscriptionStatus.CANCELED || this.suscriptionStatus == SuscriptionStatus.SUSPENDED) active = false;
				else active = true;
			}

			/********************************************************************************
			 * Si ya pasaron 5 días después de dateEnd, se cancela o suspende.
			 ********************************************************************************/
			else {
				// Grace period: with dateEnd on day 10 the cutoff is day 15, and any time after it
				// CANCELING becomes CANCELED while ACTIVE or REWARD becomes SUSPENDED. The new
				// status only lives in memory until the entity is saved, and a null dateEnd never
				// expires.
				if(this.dateEnd != null) {
					Calendar offset = Calendar.getInstance();
					offset.setTime(dateEnd);
					offset.add(Calendar.DATE, 5);
					
					if(today.after(offset.getTime())) {
						this.suscriptionStatus = (this.suscriptionStatus == SuscriptionStatus.CANCELING) ? SuscriptionStatus.CANCELED : SuscriptionStatus.SUSPENDED;
					}
				}
				
				// Active only if the status is still one of the three live ones after the expiry
				// check above.
				active = (this.suscriptionStatus == SuscriptionStatus.ACTIVE || this.suscriptionStatus == SuscriptionStatus.REWARD || this.suscriptionStatus == SuscriptionStatus.CANCELING);
			}
		}catch(Exception ex) {
			// On an exception active stays false, and that false is still cached.
			logger.log(Level.WARNING, "Error al calcular si es activo", ex);
		}
		
		this.isActive = active;
		logger.log(Level.INFO, "Active membership: {0}", active);
		return active;
	}

	public PaymentMethod getMethod() {
		return this.method;
	}

	public void setMethod(PaymentMethod method) {
		this.method = method;
	}

	public String getSuscriptionId() {
		return suscriptionId;
	}

	public void setSuscriptionId(String suscriptionId) {
		this.suscriptionId = suscriptionId;
	}

	public SuscriptionStatus getSuscriptionStatus() {
		return suscriptionStatus;
	}

	public void setSuscriptionStatus(SuscriptionStatus suscriptionStatus) {
		this.suscriptionStatus = suscriptionStatus;
	}

	public Date getDateInit() {
		return dateInit;
	}

	public void setDateInit(Date dateInit) {
		this.dateInit = dateInit;
	}

	public Date getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(Date dateEnd) {
		this.dateEnd = dateEnd;
	}

	public ProjectPlan getProjectPlan() {
		return projectPlan;
	}

	public void setProjectPlan(ProjectPlan projectPlan) {
		this.projectPlan = projectPlan;
	}

	public int getGracefulDays() {
		return gracefulDays;
	}

	public void setGracefulDays(int gracefulDays) {
		this.gracefulDays = gracefulDays;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}
	
	/**
	 * Dates go out as epoch milliseconds and are left out when null; any exception is swallowed,
	 * so the result may lack the keys after the failing put.
	 */
	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("method", this.method);
			json.put("suscriptionStatus", this.suscriptionStatus);
			if(this.dateInit != null)
				json.put("dateInit", this.dateInit.getTime());
			if(this.dateEnd != null)
				json.put("dateEnd", this.dateEnd.getTime());
			json.put("suscriptionInfo", this.suscriptionInfo);
			json.put("suscriptionId", this.suscriptionId);
			json.put("gracefulDays", this.gracefulDays);
			json.put("cancelCounter", this.cancelCounter);
			json.put("customerId", this.cId);

			if(this.time != null) json.put("time", this.time);
		}catch(Exception ignore) {}
		
		return json;
	}
	
}
