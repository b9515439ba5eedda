/*
 * Stands in for the Facebook Android SDK's DialogError: a failure of the sign-in dialog
 * (the stand-in's dialog never fails).
 */
package com.torraria.bishop.controllers.facebook;

public class DialogError extends Throwable {
}
