package com.cm.contentmanager.android.api.internal.contentstats;

/**
 * A row of the content stats table: one event on one content, with where and when it happened.
 */
public class ContentStat {
	private long id;
	/**
	 * One row per event per content: listing contents 11 and 13 by tag writes two rows.
	 */
	private long contentId;
	private long contentGroupId;
	private long applicationId;
	/**
	 * Holds EventType text such as "impression", not the enum.
	 */
	private String eventType;
	private String deviceId;
	private String latitude;
	private String longitude;
	private String provider;
	private String speed;
	private String accuracy;
	private String bearing;
	private String altitude;
	/**
	 * The location fields above are strings, and this time is kept with its zone offset in the
	 * next field.
	 */
	private long eventTimeMs;
	private long eventTimeZoneOffsetMs;
	
	public long getId() {
		return id;
	}

	public void setId(long pId) {
		this.id = pId;
	}
	
	public long getContentId() {
		return contentId;
	}
	
	public void setContentId(long pContentId) {
		this.contentId = pContentId;
	}
	
	public long getContentGroupId() {
		return contentGroupId;
	}
	
	public void setContentGroupId(long pContentGroupId) {
		this.contentGroupId = pContentGroupId;
	}
	
	public long getApplicationId() {
		return applicationId;
	}
	
	public void setApplicationId(long pApplicationId) {
		this.applicationId = pApplicationId;
	}
	
	public String getEventType() {
		return eventType;
	}
	
	public void setEventType(String pEventType) {
		this.eventType = pEventType;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String pDeviceId) {
		this.deviceId = pDeviceId;
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	public void setLatitude(String pLatitude) {
		this.latitude = pLatitude;
	}
	
	public String getLongitude() {
		return longitude;
	}
	
	public void setLongitude(String pLongitude) {
		this.longitude = pLongitude;
	}
	
	public String getProvider() {
		return provider;
	}
	
	public void setProvider(String pProvider) {
		this.provider = pProvider;
	}
	
	public String getSpeed() {
		return speed;
	}
	
	public void setSpeed(String pSpeed) {
		this.speed = pSpeed;
	}
	
	public String getAccuracy() {
		return accuracy;
	}
	
	public void setAccuracy(String pAccuracy) {
		this.accuracy = pAccuracy;
	}
	
	public String getBearing() {
		return bearing;
	}
	
	public void setBearing(String pBearing) {
		this.bearing = pBearing;
	}
	
	public String getAltitude() {
		return altitude;
	}
	
	public void setAltitude(String pAltitude) {
		this.altitude = pAltitude;
	}
	
	public long getEventTimeMs() {
		return eventTimeMs;
	}
	
	public void setEventTimeMs(long pEventTimeMs) {
		this.eventTimeMs = pEventTimeMs;
	}
	
	public long getEventTimeZoneOffsetMs() {
		return eventTimeZoneOffsetMs;
	}
	
	public void setEventTimeZoneOffsetMs(long pEventTimeZoneOffsetMs) {
		this.eventTimeZoneOffsetMs = pEventTimeZoneOffsetMs;
	}
}
