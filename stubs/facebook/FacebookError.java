/*
 * Stands in for the Facebook Android SDK's FacebookError: an error answer of the Graph API.
 */
package com.torraria.bishop.controllers.facebook;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
