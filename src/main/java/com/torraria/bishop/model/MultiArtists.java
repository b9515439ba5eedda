/*
 * Pairs one artist id with its name; both are kept exactly as given.
 */
package com.torraria.bishop.model;

public class MultiArtists {

	public String artistId = "";

	public String artistName = "";

	public MultiArtists(String artistId,String artistName) {
		
		this.artistId = artistId;
		this.artistName = artistName;
	}
}
