package com.torraria.bishop.service;

import com.torraria.bishop.model.NapTrack;

import java.util.ArrayList;

/**
 * A callback interface for keeping the UI in sync with the background service
 */
public interface ServiceUpdateTrackListener {
	/**
	 * Delivers the full list of tracks from the service.
	 */
	void updateTracks(ArrayList<NapTrack> newList);

	/**
	 * Delivers a single track, unlike the full list given to updateTracks.
	 */
	void updateCurrentTrack(NapTrack currenttrack);
}
