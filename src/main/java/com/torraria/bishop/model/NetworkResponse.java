/*
 * Carries the result of a request: a status, an optional bitmap, command and error fields, and
 * timing. Its public fields are set either directly or through the bitmap constructors.
 */
package com.torraria.bishop.model;

import android.graphics.Bitmap;

/**
 * Response class for the Network.
 */
public class NetworkResponse {

	// bishop attributes
	public int responseStatus;
	public Bitmap bitmap;

	// cloud attributes
	public int cmd;
	public int errorCode;
	public String errorCodeName;
	public String message;
	public Object response;
	public int requestType;

	// keeps the time spent on the request
	public long timeSpan = 0;
	public int loginAfterSessionTimeout = 0;
	public boolean calledFromSuperClass = false;
	public int indexInCell = 0;
	public String artistName;

	public NetworkResponse() {

	}
	
	public NetworkResponse(Bitmap newBitmap,boolean completed) {
		
		bitmap = newBitmap;
		// A completed response is stored as status 1 and any other as 0.
		responseStatus = completed ? 1 : 0;
	}
	
	public NetworkResponse(Bitmap newBitmap, boolean completed, int index) {

		bitmap = newBitmap;
		responseStatus = completed ? 1 : 0;
		// Records the index within a cell that this bitmap belongs to.
		indexInCell = index;
	}	
}
