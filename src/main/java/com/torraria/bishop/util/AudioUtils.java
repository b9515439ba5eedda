package com.torraria.bishop.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.torraria.bishop.service.MusicPlayerService;

import java.util.HashMap;

public class AudioUtils {
	private static HashMap<Context, ServiceConnection> sConnectionMap = new HashMap<Context, ServiceConnection>();

	/*
	 * Start the playback service (so it outlives the binding) and bind the context to it
	 */
	public static boolean bindToService(Context context, ServiceConnection callback) {
		context.startService(new Intent(context, MusicPlayerService.class));
		if (context.bindService(new Intent(context, MusicPlayerService.class), callback, 0)) {
			sConnectionMap.put(context, callback);
			return true;
		}
		Log.e("AudioUtils", "Failed to bind to service");
		return false;
	}

	/*
	 * Unbind the context from the playback service; nothing happens if it is not bound
	 */
	public static void unbindFromService(Context context) {
		ServiceConnection callback = sConnectionMap.remove(context);
		if (callback == null) {
			return;
		}
		try {
			context.unbindService(callback);
		} catch (IllegalArgumentException e) {
			// the connection already unbound itself
		}
	}
}
