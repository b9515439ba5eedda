/*
 * Callback contract for objects that receive a NetworkResponse.
 */
package com.torraria.bishop.controllers;

import com.torraria.bishop.model.NetworkResponse;

public interface NetResultHandler {

	public void netResultReceived(NetworkResponse response);
}
