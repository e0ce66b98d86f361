/*
 * Holds one user's account, device, licence, location and permission data as a serializable
 * transfer object. An instance can be built empty, copied from another instance, or seeded from a
 * ClientDescriptor's group id, alias, user id and username. Several fields use sentinels to mark
 * "never set": NaN for the home coordinates, -1 for the active group and autoConfig, and null for
 * the right-code set. Deactivation can only be switched on, never off.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class UserTO implements Serializable {

	/**
	 * Fixed serial id, so serialized instances stay readable by any build that declares the same
	 * value.
	 */
	private static final long serialVersionUID = 6308119411380741601L;
	private String username, email, alias, msisdn, uri, firstname, lastname;
	private boolean dayLicence;
	private String password, password_imsi, imei;
	private String imsi = null;
	private Date dayLicenceFrom, dayLicenceUntil;
	/**
	 * -1 is the default when no group has been assigned.
	 */
	private int activeGroupId = -1;
	private int userId;
	/**
	 * NaN means "no home position"; hasHomeLon, hasHomeLat and hasPosition test for it rather than
	 * for zero.
	 */
	private double homeLon = Double.NaN, homeLat = Double.NaN;
	/**
	 * These default to 0.0 and have no unset marker, so 0.0 cannot be told apart from a real
	 * reading.
	 */
	private double lastLongitude, lastLatitude;
	private boolean currentPositionVisible;
	/**
	 * Tri-state: -1 means never set, 1 means true and 0 means false.
	 */
	private int autoConfig = -1;
	/**
	 * Stays null until the first right code is added, and clearRightCodes returns it to null.
	 */
	private Set<Integer> rightCodes;
	private boolean isDeactivated = false;

	public UserTO() {

	}

	/**
	 * Copies through the setters; autoConfig is copied only if the source has set it, so an unset
	 * source keeps the -1 default here.
	 */
	public UserTO(UserTO other) {
		setActiveGroupId(other.getActiveGroupId());
		setAlias(other.getAlias());
		setEmail(other.getEmail());
		setImsi(other.getImsi());
		setMsisdn(other.getMsisdn());
		setPassword(other.getPassword());
		setUserId(other.getUserId());
		setUsername(other.getUsername());
		setHomeLon(other.getHomeLon());
		setHomeLat(other.getHomeLat());
		setImei(other.getImei());
		setFirstname(other.getFirstname());
		setLastname(other.getLastname());
		setUri(other.getUri());
		setLastLon(other.getLastLon());
		setLastLat(other.getLastLat());
		setCurrentPositionVisible(other.isCurrentPositionVisible());
		if (other.isAutoConfigChanged())
			setAutoConfig(other.getAutoConfig());
		// setDeactivated takes no argument and only sets the flag to true, so it is called just
		// when the source is deactivated.
		if(other.isDeactivated())
			setDeactivated();
	}

	public UserTO(ClientDescriptor descriptor) {
		this.setActiveGroupId(descriptor.currentGroupId);
		this.setAlias(descriptor.alias);
		this.setUserId(descriptor.userId);
		this.setUsername(descriptor.username);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getActiveGroupId() {
		return activeGroupId;
	}

	public void setActiveGroupId(int activeGroupId) {
		this.activeGroupId = activeGroupId;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPasswordImsi() {
		return password_imsi;
	}

	public void setPasswordImsi(String passwordIMSI) {
		this.password_imsi = passwordIMSI;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns a read-only view, so callers must use the add methods to change the set; a null set
	 * yields an empty set.
	 */
	public Set<Integer> getRightCodes() {
		if (this.rightCodes == null)
			return Collections.emptySet();
		return Collections.unmodifiableSet(this.rightCodes);
	}

	public void clearRightCodes() {
		this.rightCodes = null;
	}

	/**
	 * The TreeSet keeps codes in ascending order and ignores duplicates, so adding 5, 3, 5 gives
	 * [3, 5].
	 */
	public void addRightCode(int rightCode) {
		if (this.rightCodes == null)
			this.rightCodes = new TreeSet<>();
		this.rightCodes.add(rightCode);
	}

	/**
	 * A null argument makes addAll throw NullPointerException, after the empty set may already
	 * have been created.
	 */
	public void addRightCodes(Set<Integer> rightCodes) {
		if (this.rightCodes == null)
			this.rightCodes = new TreeSet<>();
		this.rightCodes.addAll(rightCodes);
	}

	/**
	 * Shows the alias when present and falls back to the username, which may itself be null.
	 */
	public String toString() {
		if (this.alias == null)
			return this.username;
		return this.alias;
	}

	public boolean isDayLicence() {
		return dayLicence;
	}

	public void setDayLicence(boolean dayLicence) {
		this.dayLicence = dayLicence;
	}

	/**
	 * Replaces the IMSI and both passwords with empty strings and clears the day-licence flag; the
	 * licence dates and other fields stay as they are.
	 */
	public void clearPrivacy() {
		imsi = "";
		password = "";
		password_imsi = "";
		dayLicence = false;
	}

	public Date getDayLicenceFrom() {
		return dayLicenceFrom;
	}

	public void setDayLicenceFrom(Date dayLicenceFrom) {
		this.dayLicenceFrom = dayLicenceFrom;
	}

	public Date getDayLicenceUntil() {
		return dayLicenceUntil;
	}

	public void setDayLicenceUntil(Date dayLicenceUntil) {
		this.dayLicenceUntil = dayLicenceUntil;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public double getHomeLon() {
		return homeLon;
	}

	public boolean hasHomeLon() {
		return !Double.isNaN(homeLon);
	}

	public void setHomeLon(double homeLon) {
		this.homeLon = homeLon;
	}

	public double getHomeLat() {
		return homeLat;
	}

	public boolean hasHomeLat() {
		return !Double.isNaN(homeLat);
	}

	public void setHomeLat(double homeLat) {
		this.homeLat = homeLat;
	}

	/**
	 * Example: setAutoConfig(false) stores 0, after which getAutoConfig is false and
	 * isAutoConfigChanged is true.
	 */
	public void setAutoConfig(boolean autoConfig) {
		this.autoConfig = autoConfig ? 1 : 0;
	}

	/**
	 * An unset value of -1 also reads as false here, so isAutoConfigChanged is needed to tell
	 * "false" from "never set".
	 */
	public boolean getAutoConfig() {
		return autoConfig == 1;
	}

	public boolean isAutoConfigChanged() {
		return autoConfig != -1;
	}

	/**
	 * Requires both home coordinates to be non-NaN; a single set coordinate counts as no position.
	 */
	public boolean hasPosition() {
		return hasHomeLat() && hasHomeLon();
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setLastLon(double lastLon) {
		this.lastLongitude = lastLon;
	}

	public double getLastLon() {
		return lastLongitude;
	}

	public void setLastLat(double lastLat) {
		this.lastLatitude = lastLat;
	}

	public double getLastLat() {
		return lastLatitude;
	}

	public boolean isCurrentPositionVisible() {
		return currentPositionVisible;
	}

	public void setCurrentPositionVisible(boolean currentPositionVisible) {
		this.currentPositionVisible = currentPositionVisible;
	}

	public void setDeactivated() {
		this.isDeactivated = true;
	}

	public boolean isDeactivated() {
		return this.isDeactivated;
	}
	
}
