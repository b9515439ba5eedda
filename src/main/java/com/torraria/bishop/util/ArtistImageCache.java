package com.torraria.bishop.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Holder for the artist image cache instance
 */
public class ArtistImageCache {
	
	/**
	 * Decodes a fixed file path; the given id is not used.
	 */
	public static Bitmap cachedImageForId(String artistId) {
			return BitmapFactory.decodeFile("/data/data/com.napaster.bishop/files/filename");
	}

	private static ArtistImageCache instance;

	/**
	 * Each construction replaces the shared instance. getInstance returns null until one has been
	 * created.
	 */
	public ArtistImageCache() {
		instance = this;
	}

	/**
	 * Get the current artist image cache
	 */
	public static final ArtistImageCache getInstance() {
		return instance;
	}

}
