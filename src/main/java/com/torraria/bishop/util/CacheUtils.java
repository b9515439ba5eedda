/*
 * Keeps the offline track cache in step with the saved lists: each cached track is a file named
 * trackId.dat under AppVariables.cachedSongSDCardDir, tracked by the static savedAlbums,
 * savedPlaylists and downloadQueue lists in MusicPlayerService and by database records. Deletions
 * remove the database rows first, then the in-memory entries, delete a track's file only when no
 * other saved album or playlist still refers to it, and finish by calling addDownloadQueueTracks.
 * All methods share the static cacheFile field.
 */
package com.torraria.bishop.util;

import android.content.Context;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.controllers.DatabaseController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.service.MusicPlayerService;

import java.io.File;
import java.util.ArrayList;

public class CacheUtils {
	
	private static File cacheFile;
	private static final String TAG = "CacheUtils";
	private static Context context;
	
	/**
	 * Any exception while building or checking the file yields false.
	 */
	public static boolean trackExistsInCache(String trackId){
		String cachefilepath = AppVariables.cachedSongSDCardDir+"/"+trackId+".dat";
		boolean trackExists = false;
		try{
			cacheFile = new File(cachefilepath);
			trackExists = cacheFile.exists();
		}catch(Exception e){
		}
		return trackExists;
		
	}
	
	/**
	 * A missing file or a failed delete is ignored.
	 */
	public static void deleteTrackFile(String trackId){
		String cachefilepath = AppVariables.cachedSongSDCardDir+"/"+trackId+".dat";
		try{
			cacheFile = new File(cachefilepath);
			if(cacheFile.exists()){
				cacheFile.delete();
			}
		}catch(Exception e){
		}
	}
	
	
	/**
	 * Returns 0 for null, -1 for an empty list, otherwise the count of tracks whose file exists;
	 * three tracks with two files on disk give 2.
	 */
	public static int getNumberOfTracksSaved(ArrayList<NapTrack> list){
		int noSavedTracks=-1;
		if(list==null){
			noSavedTracks = 0;
		}else if(list.size() < 1){
			noSavedTracks = -1;
		}else{
			noSavedTracks = 0;
			for(int i = 0; i < list.size(); i++){
				if(trackExistsInCache(list.get(i).trackId)){
					noSavedTracks++;
				}
			}
		}
		return noSavedTracks;
	}
	
	/**
	 * Counts tracks whose stream flag is "1" or empty, case-insensitively; a null list gives 0,
	 * and a track with a null stream throws NullPointerException.
	 */
	public static int getNumberOfTracksToSave(ArrayList<NapTrack> list){
		int noTracksToSave = 0;
		if(list==null){
			noTracksToSave = 0;
		}else{
			for(int i = 0; i < list.size(); i++){
				if(list.get(i).stream.equalsIgnoreCase("1")||list.get(i).stream.equalsIgnoreCase("")){
					noTracksToSave++;
				}
			}
		}
		return noTracksToSave;
	}
	/**
	 * True when any queued download has this track id, compared case-insensitively.
	 */
	public static boolean TrackReadyForDownloading(String trackId){
		boolean readyToDown = false;
		for(int i = 0 ; i < MusicPlayerService.downloadQueue.size(); i++){
			if(MusicPlayerService.downloadQueue.get(i).trackId.equalsIgnoreCase(trackId)){
				readyToDown = true;
				break;
			}
		}
		return readyToDown;
	}
	/**
	 * The album type compares savedByAlbumId; every other type value compares savedByPlaylistId.
	 */
	public static boolean TracksReadyForDownloading(int actid, int albumOrPlaylist){
		boolean readyToDown = false;
		for(int i = 0 ; i < MusicPlayerService.downloadQueue.size(); i++){
			if(albumOrPlaylist == AppConstants.listType_album){
				if(MusicPlayerService.downloadQueue.get(i).savedByAlbumId == actid){
					readyToDown = true;
					break;
				}
			}else{
				if(MusicPlayerService.downloadQueue.get(i).savedByPlaylistId == actid){
					readyToDown = true;
					break;
				}
			}
		}
		return readyToDown;
	}
	public static boolean trackExistsInSavedQueue(int actid, int albumOrPlaylist){
		boolean exists = false;
		if(albumOrPlaylist == AppConstants.listType_album){
			for(int i = 0; i < MusicPlayerService.savedAlbums.size(); i++){
				if(MusicPlayerService.savedAlbums.get(i).savedByAlbumId == actid){
					exists = true;
					break;
				}
			}
		}else{
			for(int i = 0; i < MusicPlayerService.savedPlaylists.size(); i++){
				if(MusicPlayerService.savedPlaylists.get(i).savedByPlaylistId == actid){
					exists = true;
					break;
				}
			}
		}
		return exists;
	}
	/**
	 * Checked before a file is deleted so a track shared by another saved album or playlist keeps
	 * its file.
	 */
	public static boolean trackExistsInSavedLists(String trackId){
		for(int i = 0; i < MusicPlayerService.savedAlbums.size(); i++){
			if(MusicPlayerService.savedAlbums.get(i).trackId.equalsIgnoreCase(trackId)){
				return true;
			}
		}
		for(int i = 0; i < MusicPlayerService.savedPlaylists.size(); i++){
			if(MusicPlayerService.savedPlaylists.get(i).trackId.equalsIgnoreCase(trackId)){
				return true;
			}
		}
		return false;
	}
	public static void deleteTracksFromCache(int actid, int albumOrPlaylist){
		try{
			String trackIdToDelete = "";
			boolean willDeleteFile = false;
			DatabaseController dbController = DatabaseController.getInstance(context);
			if(albumOrPlaylist == AppConstants.listType_album){
				dbController.deleteAlbum(actid+"");
				for(int i = 0; i < MusicPlayerService.savedAlbums.size(); i++){
					if(MusicPlayerService.savedAlbums.get(i).savedByAlbumId == actid){
						trackIdToDelete = MusicPlayerService.savedAlbums.get(i).trackId;
						// Stepping i back makes the loop re-check the slot the next element
						// shifted into; for [A, A, B] it removes both A entries.
						MusicPlayerService.savedAlbums.remove(i--);
						willDeleteFile = true;
					}
					if(willDeleteFile && !trackExistsInSavedLists(trackIdToDelete)){
						deleteTrackFile(trackIdToDelete);
					}
				}
			}else{
				dbController.deletePlaylist(actid+"");
				for(int i = 0; i < MusicPlayerService.savedPlaylists.size(); i++){
					if(MusicPlayerService.savedPlaylists.get(i).savedByPlaylistId == actid){
						trackIdToDelete = MusicPlayerService.savedPlaylists.get(i).trackId;
						MusicPlayerService.savedPlaylists.remove(i--);
						willDeleteFile = true;
					}
					if(willDeleteFile && !trackExistsInSavedLists(trackIdToDelete)){
						deleteTrackFile(trackIdToDelete);
					}
				}
			}
			
			// Queue entries go when either their album or playlist id equals actid, whatever the
			// list type.
			for(int i = 0; i < MusicPlayerService.downloadQueue.size(); i++){
				if(MusicPlayerService.downloadQueue.get(i).savedByAlbumId == actid || MusicPlayerService.downloadQueue.get(i).savedByPlaylistId == actid){
					MusicPlayerService.downloadQueue.remove(i--);
				}
			}
			dbController.addDownloadQueueTracks();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
/**
 * Same list, database and queue pruning as deleteTracksFromCache, but the track files stay on
 * disk.
 */
public static void deleteTracksFromListOnly(int actid, int albumOrPlaylist){
		try{
			DatabaseController dbController = DatabaseController.getInstance(context);
			if(albumOrPlaylist == AppConstants.listType_album){
				dbController.deleteAlbum(actid+"");
				for(int i = 0; i < MusicPlayerService.savedAlbums.size(); i++){
					if(MusicPlayerService.savedAlbums.get(i).savedByAlbumId == actid){
						MusicPlayerService.savedAlbums.remove(i--);
					}
				}
			}else{
				dbController.deletePlaylist(actid+"");
				for(int i = 0; i < MusicPlayerService.savedPlaylists.size(); i++){
					if(MusicPlayerService.savedPlaylists.get(i).savedByPlaylistId == actid){
						MusicPlayerService.savedPlaylists.remove(i--);
					}
				}
			}
			
			for(int i = 0; i < MusicPlayerService.downloadQueue.size(); i++){
				if(MusicPlayerService.downloadQueue.get(i).savedByAlbumId == actid || MusicPlayerService.downloadQueue.get(i).savedByPlaylistId == actid){
					MusicPlayerService.downloadQueue.remove(i--);
				}
			}
			dbController.addDownloadQueueTracks();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes only the first matching entry in that album or playlist, then the track's
	 * download-queue record.
	 */
	public static void deleteATrackFromCache(String trackId, int savedAlbumOrPlaylistId, int albumOrPlaylist){
		try{
			DatabaseController dbController = DatabaseController.getInstance(context);
			if(albumOrPlaylist == AppConstants.listType_album){
				dbController.deleteATrackInAlbum(trackId, savedAlbumOrPlaylistId);
				for(int i = 0; i < MusicPlayerService.savedAlbums.size(); i++){
					if(MusicPlayerService.savedAlbums.get(i).trackId.equalsIgnoreCase(trackId) && MusicPlayerService.savedAlbums.get(i).savedByAlbumId == savedAlbumOrPlaylistId){
						// No index step back is needed here because the loop stops right after the
						// removal.
						MusicPlayerService.savedAlbums.remove(i);
						if(!trackExistsInSavedLists(trackId)){
							deleteTrackFile(trackId);
						}
						break;
					}
				}
			}else{
				dbController.deleteATrackInPlaylist(trackId, savedAlbumOrPlaylistId);
				for(int i = 0; i < MusicPlayerService.savedPlaylists.size(); i++){
					if(MusicPlayerService.savedPlaylists.get(i).trackId.equalsIgnoreCase(trackId) && MusicPlayerService.savedPlaylists.get(i).savedByPlaylistId == savedAlbumOrPlaylistId){
						MusicPlayerService.savedPlaylists.remove(i);
						if(!trackExistsInSavedLists(trackId)){
							deleteTrackFile(trackId);
						}
						break;
					}
				}
			}
			dbController.deleteATrackInDownloadQueue(trackId);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes each direct child of dir; a missing dir or one that is not a directory lists null
	 * and nothing happens, and non-empty subdirectories are not removed.
	 */
	public static void deleteAllInDir(String dir) {
	    cacheFile = new File(dir);
	    String[] children = cacheFile.list();
	    if (children == null) {
	        return;
	    }
	    for (int i = 0; i < children.length; i++) {
	        new File(cacheFile, children[i]).delete();
	    }
	}

}
