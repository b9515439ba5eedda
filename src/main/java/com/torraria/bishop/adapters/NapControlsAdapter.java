/*
 * Backs an album detail list whose row 0 is a header (cover, title, artist, release, genre, song
 * count, explicit flag, and play and save buttons) and whose later rows are tracks. The
 * constructors insert a copy of the first track at index 0 to reserve that header slot. The header
 * cover comes from NapFileUtils' cache. On a miss, a placeholder is shown and requestAlbumImage
 * asks NetworkController for the image with this adapter as callback. netResultReceived then posts
 * notifyDataSetChanged so getView runs again, and it hides the spinner, which a 30-second timer
 * also hides. Button and cover clicks come back through onClick and are forwarded to
 * AlbumDetailActivity. Every switch here handles only listType 0.
 */
package com.torraria.bishop.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.activities.AlbumDetailActivity;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapFileUtils;

import java.util.ArrayList;

public class NapControlsAdapter extends BaseAdapter implements NetResultHandler, View.OnClickListener {
    private LayoutInflater mInflater;
    /**
     * Cast to Context and AlbumDetailActivity throughout, so it must be an AlbumDetailActivity.
     */
    private Object activity = new Object();
    /**
     * Placeholder cover shown while no cached image exists.
     */
    private Bitmap imageAlbum;
	private int listType;
	private boolean isOffline = false;

    private ArrayList<NapTrack> list;
    /**
     * Static, so it is shared across all adapter instances; it keeps the last cover looked up, and
     * the catch blocks in getView fall back to it.
     */
    private static Bitmap albumImageBitmap = null;
    private NetworkController networkController;

    /**
     * Captured from the header view when row 0 is built; requestAlbumImage, netResultReceived and
     * spinnerCloseTimer show or hide it.
     */
    private ProgressBar loadingSprinner;
    /**
     * A single static holder is shared by all rows and instances; each getView overwrites its
     * fields, so they always point at the most recently inflated row's views.
     */
    private static ViewHolder holder = new ViewHolder();

    /**
     * Schedules spinnerCloseTimer; bound to the constructing thread's looper, like handler below.
     */
    private final Handler mHandler = new Handler();
    // hides the spinner if the album image request takes too long
    private Runnable spinnerCloseTimer = new Runnable() {
        public void run() {
            try {
                // The catch also covers a null spinner when no header row has been built yet.
                loadingSprinner.setVisibility(View.GONE);
            }catch(Exception ex){
            }
        }
    };
	private final Handler handler = new Handler();
    /*
    * Constructor for first view (album detail)
    * */
    public NapControlsAdapter(Object activity, ArrayList<NapTrack> nAlbum,
    		int listType) {
        mInflater = LayoutInflater.from((Context) activity);
        this.activity = activity;
        list = nAlbum;
        // Mutates the caller's list and throws IndexOutOfBoundsException on an empty list; the
        // header therefore reads album data from the first track.
        list.add(0,nAlbum.get(0));
        this.listType = listType;
        imageAlbum = BitmapFactory.decodeResource(((Context) activity).
        		getResources(), R.drawable.no_image_fs);
    }
    
    /*
     * Overloaded Constructor for first view (album detail)
     * that also records whether the album is shown offline
     * */
     public NapControlsAdapter(Object activity, ArrayList<NapTrack> nAlbum,
     		int listType, boolean offline) {
         mInflater = LayoutInflater.from((Context) activity);
         this.activity = activity;
         list = nAlbum;
         list.add(0, nAlbum.get(0));
         this.listType = listType;
         this.isOffline = offline;
         imageAlbum = BitmapFactory.decodeResource(((Context) activity).
         		getResources(), R.drawable.no_image_fs);
     }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new view on every call without reusing convertView; width is in pixels and limits
     * text widths in track rows.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        WindowManager wm = (WindowManager) ((Context) activity)
        		.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        if (position == 0) {
            convertView = mInflater.inflate(R.layout.album_detail_cell, null);
            holder.layOut = (RelativeLayout) convertView
            		.findViewById(R.id.album_detail_cell_relative_layout);
            switch (listType) {

                case 0:
                    holder.album_image = (ImageButton) convertView
                    		.findViewById(R.id.image_album_image_detail);
                    holder.info_album = (TextView) convertView
                    		.findViewById(R.id.text_album_info_ablum);
                    holder.info_artist = (TextView) convertView
                    		.findViewById(R.id.text_album_info_artist);
                    holder.info_released = (TextView) convertView
                    		.findViewById(R.id.text_album_info_released);
                    holder.info_genre = (TextView) convertView
                    		.findViewById(R.id.text_album_info_genre);
                    holder.info_songs_cnt = (TextView) convertView
                    		.findViewById(R.id.text_album_info_songs_cnt);
                    holder.info_explicit = (TextView) convertView
                    		.findViewById(R.id.text_album_info_explicit);
                    holder.play_album_button = (Button) convertView
                    		.findViewById(R.id.image_play_album_detail);
                    holder.album_detail_cache_button = (Button) convertView
                    		.findViewById(R.id.album_detail_cache_button);
                    holder.loadingSpinner = (ProgressBar) convertView
                    		.findViewById(R.id.image_album_loading_spinner1);
                        // Kept so requestAlbumImage, called a few lines below, can show it.
                        loadingSprinner = holder.loadingSpinner;

                    // Returning false leaves the long press unconsumed, so the click listener set
                    // below also runs when the press is released.
                    holder.play_album_button
						.setOnLongClickListener(new View.OnLongClickListener(){
						public boolean onLongClick(View view) { 
						((AlbumDetailActivity)activity).setIsPlayAll(true);
	  				    return false;
						} 
					});
                    break;                    
            }
            
            convertView.setTag(holder);

            switch (listType ){
            case 0:
            try {
                // A cache hit is shown directly. On a miss, the placeholder is shown and the image
                // is requested; the refresh from netResultReceived makes this lookup run again.
                albumImageBitmap = NapFileUtils.cachedImageForId(list.get(position).albumId,false);
                if (albumImageBitmap != null) {         	            	           	
                    holder.album_image.setImageBitmap(albumImageBitmap);	        	            
                } else {        	        
                    holder.album_image.setImageBitmap(imageAlbum);
                    requestAlbumImage(list.get(position).albumId);
                }
            } catch (OutOfMemoryError e) {
            	if (albumImageBitmap != null) {
                    holder.album_image.setImageBitmap(albumImageBitmap);
                }
            } catch (Exception e) {
                if (albumImageBitmap != null) {
                    holder.album_image.setImageBitmap(albumImageBitmap);
                }
                e.printStackTrace();
            }
                String album_title = list.get(0).albumTitle==null?"":list.get(0).albumTitle;           
                String album_released = list.get(0).albumReleased==null?"":list.get(0).albumReleased;
                // Both the check and the text read index 0 here, because position is 0 in this
                // branch.
                String album_genre = (list.get(0).genre!=null && !list.get(0).genre.equals(""))?((Context)activity).getResources().getString(R.string.genre) + ": " + list.get(position).genre:"";
                
                // Only values of at least 10 characters are shown, cut to their first 10; for
                // example, a 19-character value keeps characters 0 to 9, and a 7-character value
                // shows nothing.
                if(album_released.length()>=10){
                    album_released = ((Context)activity).getResources().getString(R.string.released) + ": " + album_released.substring(0, 10);
                }else{
                	album_released = "";
                }                  
            	holder.info_album.setText(album_title);
            	holder.info_artist.setText(((Context)activity).getResources().getString(R.string.by) + ": " + AppVariables.album_artist_name); 
            	holder.info_released.setText(album_released);
            	holder.info_genre.setText(album_genre);
            	// Subtracts the duplicated header entry; a 12-entry list shows "(11 " followed by
            	// the songs string and ")".
            	holder.info_songs_cnt.setText("(" +(list.size() - 1) + " " + ((Context)activity).getResources().getString(R.string.songs) + ")");
            	// Calling equals on the literal is safe when explicit is null.
            	if("1".equals(list.get(position).explicit)){
            		holder.info_explicit.setText(R.string.explicit);
            	}else{
            		holder.info_explicit.setText("");
            	}
            // The play button, the save button and the cover all share this adapter's onClick,
            // which dispatches by view id.
            holder.play_album_button.setOnClickListener(this);
            
            holder.album_detail_cache_button.setOnClickListener(this);
            ((AlbumDetailActivity)activity).runCheckingSaveState();
            holder.album_image.setOnClickListener(this);
            break;
            }

        } else {
            // A track row; because index 0 is the header, position doubles as the 1-based track
            // number.
            convertView = mInflater.inflate(R.layout.track_list_cell, null);

            holder.layOut = (RelativeLayout) convertView
            		.findViewById(R.id.track_list_cell_relative_layout);
            holder.seq_index = (TextView) convertView
            		.findViewById(R.id.list_cell_seqIndex);
            holder.seq_index.setGravity(Gravity.CENTER_VERTICAL);
            holder.seq_index.setMinHeight(45);
            holder.seq_index.setMinWidth(15);
            switch (listType ){
  	        
            case 0:
            	holder.track_title = (TextView) convertView
            			.findViewById(R.id.list_cell_trackTitle);
                holder.artist_name = (TextView) convertView
                		.findViewById(R.id.list_cell_artistName_bottom);
                holder.artist_name.setTextSize(18);
                holder.duration = (TextView) convertView
                		.findViewById(R.id.list_cell_rightBottom);
                holder.explicit = (TextView) convertView
                		.findViewById(R.id.list_cell_rightTop);
                holder.saved =  (TextView) convertView
                		.findViewById(R.id.list_cell_rightBottomLeft);
            break;
            }
            
            convertView.setTag(holder);
            
            // Position 1 shows "1.", matching the track order after the header.
            holder.seq_index.setText(position+ ".");

            switch (listType ){
	        
	        case 0:
	            String trackTitle = list.get(position).trackTitle;
	            
	            // Unlike the header, this calls a method on explicit, so every track row needs a
	            // non-null explicit value.
	            if(list.get(position).explicit.equalsIgnoreCase("1")){
	            	holder.explicit.setText("EXPLICIT");
	            	// Leaves room for the EXPLICIT label; on a 480-pixel-wide display, the title
	            	// is capped at 340 pixels here and at 400 pixels otherwise.
	            	holder.track_title.setMaxWidth(width - 140);
	            	
	            }else{
	            	holder.track_title.setMaxWidth(width - 80);
	            	holder.explicit.setText("");
	            }
	            holder.track_title.setText(trackTitle);

	            // Saved is shown only when the track is saved and the user may both cache and
	            // stream and is within the device limit; the artist name then loses 40 more
	            // pixels.
	            if(list.get(position).saved && AppVariables.user.canCache && AppVariables.user.canStream
	            		 && !AppVariables.user.exceededAllowedDevices ){
	            	holder.saved.setText(R.string.saved);
	            	holder.artist_name.setMaxWidth(width - 150);
	            }else{
	            	holder.saved.setText("");
	            	holder.artist_name.setMaxWidth(width - 110);
	            }
	            holder.artist_name.setText(list.get(position).artistName);
	            // Set first so that a null stream keeps the real duration with the layout's
	            // default color.
	            holder.duration.setText(list.get(position).duration);
	            if(list.get(position).stream != null) {
	            	// A stream value of "0" replaces the duration with "00:30" in red; any other
	            	// value shows the duration in gray.
	            	if(list.get(position).stream.equalsIgnoreCase("0")){
	            		holder.duration.setText("00:30");	        	            		        
			            holder.duration.setTextColor(0xFFff0000);	        	            		        

	            	}else{
	            		holder.duration.setText(list.get(position).duration);	        	            		        
			            holder.duration.setTextColor(0xFF888888);	        	            		        
	            	}
	            }
	            break;
            }

            holder.seq_index.setTextColor(0xFF000000);
          //alternate white and light gray
            if ( (position + 1) % 2 == 0 ) {
                // Parity is 1-based: even (position + 1) rows are white, and odd ones are light
                // gray.
                holder.layOut.setBackgroundColor(0xFFffffff);
            } else {
            	holder.layOut.setBackgroundColor(0xFFeeeeee);
            }
        }

        return convertView;
    }

	/**
	 * The play button goes to playAllTracksClicked, and the cover opens the full album screen. The
	 * save button enqueues caching only for a permitted, signed-in user; otherwise a message is
	 * chosen in this order: anonymous or empty id, device limit exceeded, membership upgrade.
	 */
	public void onClick(View v) {			
		if (v.getId() == R.id.image_play_album_detail)
		{
			((AlbumDetailActivity) activity).playAllTracksClicked(v);
		}	
		else{
		if (v.getId() == R.id.image_album_image_detail)
		{
            ((AlbumDetailActivity) activity).showFullAlbumScreen(true);
		}else if (v.getId() == R.id.album_detail_cache_button)
		{
	           if(AppVariables.user.canCache && AppVariables.user.canStream 
	        		   && !AppVariables.user.exceededAllowedDevices 
	        		   && (AppVariables.user.authId != "anonymous_user") && (AppVariables.user.authId.length() != 0)){
			            	((AlbumDetailActivity) activity).enqueueForCaching();
	           }else{
		        	// authId must be non-null here, because length() is called on it.
		        	if(AppVariables.user.authId == "anonymous_user" || AppVariables.user.authId.length() == 0){
		    			((AlbumDetailActivity) activity).showMessage(((AlbumDetailActivity) activity).getResources().getString(R.string.anonymous_user_save_album_offline_msg));
		        	}else{
		        		if(AppVariables.user.exceededAllowedDevices) {
		        			((AlbumDetailActivity) activity).showMessage(((AlbumDetailActivity) activity).getResources().getString(R.string.device_limit));		        			
		        		}
		        		else{		        		
		        			((AlbumDetailActivity) activity).showMessage(((AlbumDetailActivity) activity).getResources().getString(R.string.upgrade_membership_for_offline_play));
		        		}
            		}
	           }
		}	
		}
	}

	/**
	 * A null id does nothing. Removing the pending timer before posting means repeated requests
	 * restart the 30-second countdown instead of stacking timers. If the request throws, the
	 * network is closed and the spinner hidden.
	 */
	private void requestAlbumImage(final String nAlbumId){
        if(nAlbumId!=null){
        	networkController = NetworkController.getInstance();
        	try {
        	networkController.albumImageTransaction_(nAlbumId, this);
        	loadingSprinner.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(spinnerCloseTimer);
            mHandler.postDelayed(spinnerCloseTimer,30000);
        	}catch(Exception ex) {
        		networkController.closeNetwork();
        		loadingSprinner.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * Status 0 hides the spinner directly on the calling thread. Any other status posts a refresh
     * that rebuilds the rows and hides the spinner on the handler's thread. Exceptions also hide
     * the spinner.
     */
    public void netResultReceived(NetworkResponse netres) {
        try {
            switch (netres.responseStatus) {
                case 0:
                	loadingSprinner.setVisibility(View.GONE);      
                    break;
                default:
                    Runnable updater = new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                            loadingSprinner.setVisibility(View.GONE);
                        }
                    };

                    //update UI using the handler post
                    handler.post(updater);
                    break;
            }
        } catch (Exception e) {
        	loadingSprinner.setVisibility(View.GONE);
        }
    }
    
    /**
     * Static so a single instance can be shared; the header row uses the album and info fields,
     * and track rows use the sequence, title, artist, duration, explicit and saved fields.
     */
    public static class ViewHolder {
        RelativeLayout layOut;
        ImageButton album_image;
        TextView seq_index;
        TextView track_title;
        TextView artist_name;
        Button play_album_button;
        Button album_detail_cache_button;
        TextView info_album;
        TextView info_artist;
        TextView info_released;
        TextView info_genre;
        TextView info_explicit;
        TextView info_songs_cnt;
        TextView duration;
        ProgressBar loadingSpinner;
        TextView explicit;
        TextView saved;
    }
}
