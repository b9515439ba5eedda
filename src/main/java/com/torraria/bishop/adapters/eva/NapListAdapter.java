/*
 * Binds NapTrack rows to the track_list_cell layout for a list view, and listType chooses which
 * cell views are set up and filled: artist names, albums with thumbnails, top tracks with an
 * optional play-all row, the player queue, and playlist titles. getView builds a ViewHolder once
 * per inflated row and caches it in the view's tag, then fills it on every call from list, and for
 * the queue also from MusicPlayerService state. Album thumbnails come from a file cache. On a
 * miss, the placeholder is shown and NetworkController is asked for the image. Its callback,
 * netResultReceived, posts notifyDataSetChanged so getView runs again and repeats the cache
 * lookup. The list field is the caller's own list, not a copy.
 */
package com.torraria.bishop.adapters.eva;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.AdapterObjectHandler;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapFileUtils;

import java.util.ArrayList;

public class NapListAdapter extends BaseAdapter implements NetResultHandler {
	/**
	 * Held as Object and cast to Context at each use, so a constructor argument that is not a
	 * Context throws ClassCastException at the first cast.
	 */
	private Object context = new Object();
	private LayoutInflater mInflater;
	/**
	 * Row icon for the album and queue types; the constructor picks its drawable from listType,
	 * and for the queue showPlayIcon can swap it.
	 */
	private Bitmap imageAlbum;
	/**
	 * Icon for the play-all row, decoded only for the list types that get a play button.
	 */
	private Bitmap imagePlayButton;
	/**
	 * When true, a copy of the first item is put at index 0 to fill the play-all row, so every
	 * real track moves down one position.
	 */
	private boolean withPlayAll = false;
	public ArrayList<NapTrack> list;
	/**
	 * The getView switches compare this against the literals 0, 1, 2, 3, 5 and 6. Any other value
	 * inflates a cell but fills only its sequence number.
	 */
	public int listType;
	private AdapterObjectHandler oHandler;
	private NetworkController networkController;
	
	// Posts list refreshes to the UI thread
	private final Handler handler = new Handler();
	
	// Constructor
	public NapListAdapter(Object context, ArrayList<NapTrack> list, int listType) {
		// Icons are decoded once here from listType, so each adapter keeps one icon choice. The
		// playlist and track types set only imagePlayButton, and every other type sets only
		// imageAlbum.
		this.context = context;
		this.mInflater = LayoutInflater.from((Context)context);
		this.list = list;
		this.listType = listType;
		
		// Set images
		if (listType == AppConstants.listType_playlists || listType == AppConstants.listType_track)
			this.imagePlayButton = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.play_icon_off);
        else if (listType == AppConstants.listType_player_queue)
        	this.imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.playing_arrow);
        else
        	this.imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.no_image_list);
        
        if (withPlayAll) {Log.d("", "=========================size: " + list.size()); this.list.add(0, list.get(0));}
	}
	
	/**
	 * Works like the three-argument constructor but also stores oHandler. Playlists get a
	 * different play icon, and track lists get the placeholder album image instead of a play
	 * button.
	 */
	public NapListAdapter(Object context, ArrayList<NapTrack> list, int listType, AdapterObjectHandler oHandler) {
		this.context = context;
		this.mInflater = LayoutInflater.from((Context)context);
		this.list = list;
		this.listType = listType;
		this.oHandler = oHandler;
		
		// Set images
		if (listType == AppConstants.listType_playlists) 
			this.imagePlayButton = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.play_light);
        else if (listType == AppConstants.listType_player_queue)
        	this.imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.playing_arrow);
        else
        	this.imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.no_image_list);
        
        if (withPlayAll) {Log.d("", "=========================size: " + list.size()); this.list.add(0, list.get(0));}
	}
	
	// Constructor
	public NapListAdapter(Object context, ArrayList<NapTrack> list, int listType, boolean withPlayAll) {
		// withPlayAll is assigned first so the check at the end of this constructor sees the
		// caller's value.
		this.withPlayAll = withPlayAll;
		this.context = context;
		this.mInflater = LayoutInflater.from((Context)context);
		this.list = list;
		this.listType = listType;
		
		// Set images
		if (listType == AppConstants.listType_playlists || listType == AppConstants.listType_track)
			this.imagePlayButton = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.play_icon_off);
        else if (listType == AppConstants.listType_player_queue)
        	this.imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.playing_arrow);
        else
        	this.imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.no_image_list);
        
        // Duplicating the first track fills the play-all slot. A list [A, B] becomes [A, A, B] in
        // the caller's own list, so getCount returns 3. An empty list is left empty and gets no
        // play-all row.
        if (withPlayAll) {Log.d("", "=========================size: " + list.size());if (!list.isEmpty()) this.list.add(0, list.get(0));}
	}
	

	@Override
	public int getCount() {
		// Counts the play-all duplicate when one was added.
		return list.size(); 
	}

	@Override
	public Object getItem(int position) { 
		return list.get(position); 
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id changes whenever items are inserted or removed ahead
		// of it.
		return position; 
	}
	
	/**
	 * Only the player queue type is affected: true selects the playing arrow and false the pause
	 * image. The bitmap is decoded again on each call, and the change shows only when rows are
	 * bound again, for instance after notifyDataSetChanged.
	 */
	public void showPlayIcon(boolean withPlayIcon) {
		if (listType == AppConstants.listType_player_queue) {
			if (withPlayIcon)
				this.imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.playing_arrow);
			else
			    this.imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.pause);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Display display = ((WindowManager) ((Context)context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    display.getWidth();
		
		// A new row is inflated only when there is no view to recycle. Only the child views this
		// listType uses are looked up, so the holder's other fields stay null.
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.track_list_cell, null);

            holder = new ViewHolder();
            holder.layOut = (RelativeLayout) convertView.findViewById(R.id.track_list_cell_relative_layout);
            holder.seq_index = (TextView) convertView.findViewById(R.id.list_cell_seqIndex);
            
            // Styling in this switch runs once per inflated row and is kept across recycling.
            // Anything that differs between rows must be set in the filling code below.
            switch (listType) {
            case 0:
	            // for artists
	            holder.artist_name = (TextView) convertView.findViewById(R.id.list_cell_center_text_single);
	            holder.artist_name.setTextColor(Color.WHITE);
	            holder.artist_name.setVisibility(View.VISIBLE);
	            holder.artist_name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
	            break;
            case 1:
	            // for albums
	            holder.image = (ImageView) convertView.findViewById(R.id.list_item_icon);
	            holder.image.setAdjustViewBounds(true);
	            holder.album_title = (TextView) convertView.findViewById(R.id.list_cell_trackTitle); 
	            holder.artist_name = (TextView) convertView.findViewById(R.id.list_cell_artistName_bottom);
	            holder.artist_name.setTextColor(Color.WHITE);
	            holder.explicit = (TextView) convertView.findViewById(R.id.list_cell_rightTop);
	            holder.explicit.setTextColor(Color.RED);
	            holder.artist_name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
            	break;
            case 2:
	            // for top_tracks
	            holder.image = (ImageView) convertView.findViewById(R.id.list_item_icon);
	            holder.image.setAdjustViewBounds(true);
	            // Top tracks use the centred single-line text as the play-all label, and the
	            // filling code clears it for ordinary rows.
	            holder.play_all_text = (TextView) convertView.findViewById(R.id.list_cell_center_text_single);
	            holder.play_all_text.setTextColor(Color.WHITE);
	            holder.play_all_text.setVisibility(View.VISIBLE);
	            holder.play_all_text.setGravity(Gravity.CENTER_VERTICAL);
	            holder.track_title = (TextView) convertView.findViewById(R.id.list_cell_trackTitle);
	            holder.artist_name = (TextView) convertView.findViewById(R.id.list_cell_artistName_bottom);
	            holder.duration = (TextView) convertView.findViewById(R.id.list_cell_rightBottom);
	            holder.explicit = (TextView) convertView.findViewById(R.id.list_cell_rightTop);
	            holder.artist_name.setTextColor(Color.WHITE);
	            holder.explicit.setTextColor(Color.RED);
	            holder.artist_name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
	            break;
            case 3:
	            // for player_queue
	            holder.image = (ImageView) convertView.findViewById(R.id.list_item_icon);
	            holder.track_title = (TextView) convertView.findViewById(R.id.list_cell_trackTitle);
	            holder.artist_name = (TextView) convertView.findViewById(R.id.list_cell_artistName_bottom);
	            holder.duration = (TextView) convertView.findViewById(R.id.list_cell_rightBottom);
	            holder.artist_name.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
            	break;
            case 5:
            // for playlists
            	holder.image = (ImageView) convertView.findViewById(R.id.list_item_icon);
            	// Playlists hide the icon and show only the centred title.
            	holder.image.setVisibility(View.GONE);
 	            holder.playlist_title = (TextView) convertView.findViewById(R.id.list_cell_center_text_single); 
 	            holder.playlist_title.setTextColor(Color.WHITE);
 	            holder.playlist_title.setVisibility(View.VISIBLE);
 	            holder.playlist_title.setGravity(Gravity.CENTER_VERTICAL);
 	            holder.playlist_title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
            	break;
            case 6:
            	// for playlist tracks
            	holder.playlist_title = (TextView) convertView.findViewById(R.id.list_cell_center_text_single); 
 	            holder.playlist_title.setTextColor(Color.WHITE);
 	            holder.playlist_title.setVisibility(View.VISIBLE);
 	            holder.playlist_title.setGravity(Gravity.CENTER_VERTICAL);
            	break;
            default:
            	break;
            }

            convertView.setTag(holder);
        } else 
            holder = (ViewHolder) convertView.getTag();
        
		// 3 is the player queue
		if (listType != 3) {
			holder.seq_index.setTextColor(Color.WHITE);
		} else {	
			// Queue rows are styled from MusicPlayerService.playerQueue at the same position, not
			// from list, so the two must match index for index. A row flagged withError gets
			// orange text and no icon, the row at currentSongIndex shows the icon, and every other
			// row hides it. Colours are set again on each bind because a recycled view keeps
			// whatever was set last.
			if (MusicPlayerService.playerQueue.get(position).withError) {
				holder.artist_name.setTextColor(Color.rgb(255, 102, 0));
				holder.track_title.setTextColor(Color.rgb(255, 102, 0));
				holder.duration.setTextColor(Color.rgb(255, 102, 0));
				holder.seq_index.setTextColor(Color.rgb(255, 102, 0));
				holder.image.setVisibility(View.INVISIBLE);
			} else 
			if (position == MusicPlayerService.currentSongIndex) {
				holder.artist_name.setTextColor(Color.WHITE);
				holder.track_title.setTextColor(Color.WHITE);
				holder.duration.setTextColor(Color.WHITE);
				holder.seq_index.setTextColor(Color.WHITE);
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.artist_name.setTextColor(Color.WHITE);
				holder.track_title.setTextColor(Color.WHITE);
				holder.duration.setTextColor(Color.WHITE);
				holder.seq_index.setTextColor(Color.WHITE);
				holder.image.setVisibility(View.INVISIBLE);
			}
		}
        
        // Numbering is one-based, so position 0 shows "1."; the top-tracks case with play-all
        // changes this.
        holder.seq_index.setText((position + 1) + ".");
        switch (listType) {
        case 0:
        	holder.artist_name.setText(list.get(position).artistName);
        	break;
        case 1:
        	Bitmap cachedImg = null;    	
        	try {
				// Decoding a cached image can throw OutOfMemoryError. That error and any exception
				// both lead to the placeholder and a network request, so a bad cache entry does
				// not break the row.
				cachedImg = NapFileUtils.cachedImageForId(list.get(position).albumId, true);
			} catch (OutOfMemoryError e) {
				cachedImg = null;
			}catch(Exception e) {
				cachedImg = null;
				e.printStackTrace();
			}
        	if (cachedImg != null)
        		holder.image.setImageBitmap(cachedImg);
        	else {
        		// The placeholder stays until a fetch succeeds and netResultReceived triggers a
        		// redraw that repeats the cache lookup.
        		holder.image.setImageBitmap(imageAlbum);
        		// Call network access
        		requestAlbumImage(list.get(position).albumId, position, true, list.get(position).imageUrlSm);
        	}
        	String album_title = list.get(position).albumTitle;
        	holder.artist_name.setText(list.get(position).artistName);
        	// The text "1", compared without case, marks an album as explicit.
        	if (list.get(position).explicit != null)
	        	if (list.get(position).explicit.equalsIgnoreCase("1"))
	        		holder.explicit.setText("EXPLICIT");
	        	else holder.explicit.setText("");
        	holder.album_title.setText(album_title);
        	break;
        case 2:
        	// With play-all on, row 0 holds the duplicated first track and is drawn as a play-all
        	// button: the icon and label are shown and the track fields are hidden. Both branches
        	// set visibility in full because a recycled row may have been either kind.
        	if (position == 0 && withPlayAll) { 
        		holder.image.setImageBitmap(imagePlayButton);
        		holder.play_all_text.setText(R.string.play_all_songs);
        		holder.play_all_text.setTextColor(Color.WHITE);
        		holder.seq_index.setText("");
        		holder.track_title.setText("");
        		holder.seq_index.setVisibility(View.GONE);
                holder.track_title.setVisibility(View.GONE);
                holder.artist_name.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                holder.duration.setText("");
            } else {
            	holder.image.setVisibility(View.GONE);
            	holder.play_all_text.setText("");
            	holder.seq_index.setVisibility(View.VISIBLE);
                holder.track_title.setVisibility(View.VISIBLE);
                holder.artist_name.setVisibility(View.VISIBLE);
            	// With play-all on, real tracks start at position 1, so position already is the
            	// one-based number: the track at position 1 shows "1.".
            	if (withPlayAll) holder.seq_index.setText(position + ".");
            	String trackTitle = list.get(position).trackTitle;
            	if (list.get(position).explicit != null)
    	        	if (list.get(position).explicit.equalsIgnoreCase("1"))
    	        		holder.explicit.setText(R.string.explicit);
    	        	else holder.explicit.setText("");
            	holder.track_title.setText(trackTitle);
            	holder.artist_name.setText(list.get(position).artistName);
            	holder.duration.setText(list.get(position).duration);
            	if (list.get(position).explicit != null)
    	        	if (list.get(position).explicit.equalsIgnoreCase("1"))
    	        		holder.explicit.setText(R.string.explicit);
    	        	else holder.explicit.setText("");
            	// A stream value of "0" shows a fixed 00:30 in red in place of the duration. Any
            	// other non-null value shows the track's duration in white.
            	if (list.get(position).stream != null)
	        		if (list.get(position).stream.equalsIgnoreCase("0")) {
	        			holder.duration.setText("00:30");
	        			holder.duration.setTextColor(Color.RED);
	        		} else {
	        			holder.duration.setText(list.get(position).duration);
	        			holder.duration.setTextColor(Color.WHITE);
	        		}
            }
        	break;
        case 3:
        	// Every queue row gets the same imageAlbum bitmap. The visibility set above decides
        	// that only the current song's row shows it.
        	holder.image.setImageBitmap(imageAlbum);
        	holder.track_title.setText(list.get(position).trackTitle);
        	holder.artist_name.setText(list.get(position).artistName);
        	if (list.get(position).stream != null)
        		if (list.get(position).stream.equalsIgnoreCase("0")) {
        			holder.duration.setText("00:30");
        			holder.duration.setTextColor(Color.RED);
        		} else {
        			holder.duration.setText(list.get(position).duration);
        			holder.duration.setTextColor(Color.WHITE);
        		}
        	break;
        case 5:
        	// Both playlist row types show playlistDesc.
        	holder.playlist_title.setText(list.get(position).playlistDesc);
        	break;
        case 6:
        	holder.playlist_title.setText(list.get(position).playlistDesc);
        	break;
        }
		return convertView;
	}

	/*
	 * Access network for album images
	 */
	private void requestAlbumImage(String albumId, int listItemFlag, boolean withSmall, String imageUrl) {
		// Make request
		if (imageUrl != null && albumId != null) {
			// Nothing is requested unless both imageUrl and albumId are non-null. The position is
			// passed as listItemFlag, and this adapter is passed as the result handler.
			networkController = NetworkController.getInstance();
			
			try {
				networkController.albumImageTransaction_(albumId, NapListAdapter.this, listItemFlag, withSmall, imageUrl);
			} catch (Exception e) {
				// If starting the request fails, the controller's network is closed, nothing is
				// rethrown, and the row keeps its placeholder.
				networkController.closeNetwork();
			}
		}
	}

	@Override
	public void netResultReceived(final NetworkResponse netres) {
		// Any status other than NET_RES_FAILURE counts as success. Handler() binds to the Looper
		// of the thread that built the adapter, and the refresh is posted there.
		// notifyDataSetChanged redraws every visible row, not just the one whose image arrived.
		if (netres.responseStatus != NetworkController.NET_RES_FAILURE) {
			// Handle success
			Runnable updater = new Runnable() {
				public void run() {
					// Refresh the list
					notifyDataSetChanged();
				}
			};
			handler.post(updater);
		}
	}
	
	// Holds the views in a single row
	private class ViewHolder {
        ImageView image;
        RelativeLayout layOut;
        TextView artist_name;
        TextView album_title;
        TextView seq_index;
        TextView duration;
        TextView playlist_title;
        TextView track_title;
        TextView explicit;
        TextView play_all_text;
    }
}
