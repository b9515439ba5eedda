/*
 * Checked exception that carries only a message, visible within this package.
 */
package com.torraria.bishop.util;

class NapException extends Exception {
	public NapException(String message) {
		super(message);
	}
}
