/*
 * Holds a user's login, session and playback settings. Defaults: a rolling cache of 100, explicit
 * content enabled, country US, streaming and caching allowed.
 */
package com.torraria.bishop.model;

public class Profile {

	public String id = "";
	public String passwd = "";
	public String authId = "";
	public String expires = "";
	public boolean isAutoLoginOn = true;
	public String sessionKey = "";
	public int maxRollingCache = 100;
	public int lastPlayedTrack;
	public boolean explicitEnabled = true;
	public String countryCode = "US";
	public long lastExitTime;
	public long lastLoginTime;
	/**
	 * Set from the device clock when the object is created.
	 */
	public long serverTime = System.currentTimeMillis();
	public long graceTime = 0;
	public boolean wasGracePeriodExpired;
	public boolean wasPrivExpired;
	public long expiresTime = 0;
	public boolean canStream = true;
	public boolean canCache = true;
	public boolean exceededAllowedDevices = false;
	public int noOfFreePlays = 0;
	public boolean didShowUpsell = false;
}
