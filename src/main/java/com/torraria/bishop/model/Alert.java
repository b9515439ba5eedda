/*
 * Plain holder of alert fields, each stored as a public string.
 */
package com.torraria.bishop.model;

public class Alert {

	// alert attributes
	public String id;
	public String postedDate;
	public String title;
	public String contentID;
	public String type;
	public String fromUsername;
}
