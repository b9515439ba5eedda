/*
 * Callback contract for objects that receive a NetworkResponse.
 */
package com.torraria.bishop.controllers;

import com.torraria.bishop.model.NetworkResponse;

public interface BishopNetResultHandler {

	public void netBishopResultReceived(NetworkResponse response);
}
