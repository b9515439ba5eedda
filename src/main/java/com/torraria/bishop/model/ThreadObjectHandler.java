package com.torraria.bishop.model;

/**
 * Listener that takes no result, so callers learn only that the work ended.
 */
public interface ThreadObjectHandler {

	// when the thread returns
	public void onThreadReturnListener();
}
