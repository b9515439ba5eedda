/*
 * Callback that receives an adapter position and an object position on click.
 */
package com.torraria.bishop.model;

public interface AdapterObjectHandler {

	public void onClickFromApapter(int adapterPosition,int objectPosition);
}
