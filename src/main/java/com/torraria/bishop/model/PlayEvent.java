/*
 * Describes one play event; all fields are strings, flags included, and start with defaults.
 */
package com.torraria.bishop.model;

public class PlayEvent {

	public String typeId = "";
	public String trackId = "";
	public String parentId = "";
	public String stateId = "52";
	public String when = "";
	public String playDuration = "";
	public String origin = "";
	public String isCachedPlay = "false";
	public String scrubber = "false";
}
