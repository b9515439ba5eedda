package com.torraria.bishop.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the playback service (hand-written in place of the aidl tool's output).
 * The service runs in the app's process, so the Stub hands back the local object.
 */
public interface IAudioControllerService extends IInterface {

	public static abstract class Stub extends Binder implements IAudioControllerService {
		private static final String DESCRIPTOR = "com.torraria.bishop.service.IAudioControllerService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAudioControllerService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IAudioControllerService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	boolean isPlaying() throws RemoteException;

	boolean isInitialized() throws RemoteException;

	void play() throws RemoteException;

	void pause() throws RemoteException;

	void stop() throws RemoteException;

	/** position in ms */
	void seekTo(int pos) throws RemoteException;

	/** position in ms, -1 when no track is prepared */
	long getTrackPosition() throws RemoteException;

	/** duration in ms */
	long getTrackDuration() throws RemoteException;

	void setTrackSourceWithId(String trackId, boolean play) throws RemoteException;

	/** start or continue caching MusicPlayerService.downloadQueue */
	void notifyToCache() throws RemoteException;

	void sendUserPlaybackEvents(boolean flag) throws RemoteException;
}
