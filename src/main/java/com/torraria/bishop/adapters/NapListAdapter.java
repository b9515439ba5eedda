/*
 * Turns one list of NapTrack items into rows for several kinds of music lists, chosen by an
 * integer list type: albums, tracks with an optional Play All row, the player queue, artist names,
 * playlists, and albums or playlists with download progress. getView inflates the shared
 * track_list_cell layout once per recycled view and wires a ViewHolder for the active type, then
 * on every call binds text, colours, widths and images for the position. When an album row has no
 * cached cover it asks NetworkController for one, passing this adapter as the result handler. A
 * successful result posts notifyDataSetChanged, so the rows rebind and look up the cache again.
 * Player-queue rows also read MusicPlayerService's static queue and current index to colour each
 * row.
 */
package com.torraria.bishop.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.AdapterObjectHandler;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

/**
 * The list type is fixed per instance, so every recycled convertView was wired by the same switch
 * branch that later binds it. This is why getView can reuse holders without checking which fields
 * are set.
 */
public class NapListAdapter extends BaseAdapter implements NetResultHandler{
	
    private LayoutInflater mInflater;
    /**
     * Held as Object but cast to Context in every use, so callers must pass a Context; otherwise
     * the constructor's LayoutInflater.from call throws ClassCastException.
     */
    private Object context = new Object();
    /**
     * Public and shared with the caller: the constructors keep the caller's reference, not a copy.
     * The Play All constructor inserts into this same list, so the caller sees the change.
     */
    public ArrayList<NapTrack> list ;
    /**
     * Compared with AppConstants values in the constructors but with literal numbers (0, 1, 2, 3,
     * 5, 6, 10, 11) in getView. Both must stay in step, and a type matching no case gets only the
     * sequence number and background.
     */
    public int listType;
    /**
     * Set only by the four-argument boolean constructor. When true, position 0 is a duplicated
     * first item shown as the Play All row, and track numbering shifts down by one.
     */
    private boolean withPlayAll = false;
    /**
     * Decoded only when the list type calls for a play icon. It is bound by case 5, case 11 and
     * the Play All row of case 2.
     */
    private Bitmap imagePlayButton;
    /**
     * Default or status icon: a placeholder cover for album rows, or the playing/pause arrow for
     * the queue. showPlayIcon swaps it at run time.
     */
    private Bitmap imageAlbum;
    /**
     * Assigned lazily in requestAlbumImage from the NetworkController singleton, not in the
     * constructors.
     */
    private NetworkController networkController;
    /**
     * Receives clicks on the row icon in list types 5 and 11. Only the second constructor sets it,
     * so those types need that constructor.
     */
    private AdapterObjectHandler  oHandler;
    
   

    /**
     * Basic form with no click handler and no Play All row. Album-style lists get the
     * no_image_list placeholder as their default cover.
     */
    public NapListAdapter(Object context, ArrayList<NapTrack> list, int listTypeFromActivity) {
        this.context = context;
        mInflater = LayoutInflater.from((Context)context);
        this.list = list;
        this.listType = listTypeFromActivity;
        // Exactly one of the two bitmaps is decoded, depending on the type; the other stays null.
        if(listTypeFromActivity == AppConstants.listType_playlists){
        	imagePlayButton = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.play_small_dark);
        }else if(listTypeFromActivity == AppConstants.listType_player_queue){        	
        	imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.playing_arrow);

        }else{
        	imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.no_image_list);
        }
    }
    
    /**
     * Same as the basic form, but it also stores oHandler for the icon click listeners. Its
     * fallback cover for other types is the logo drawable, not no_image_list.
     */
    public NapListAdapter(Object context, ArrayList<NapTrack> list, int listTypeFromActivity,AdapterObjectHandler oHandler) {
        this.context = context;
        mInflater = LayoutInflater.from((Context)context);
        this.list = list;
        this.listType = listTypeFromActivity;
        // Without this, a click on the icon in cases 5 and 11 would call through a null oHandler.
        this.oHandler = oHandler;
        
        if(listTypeFromActivity == AppConstants.listType_playlists){
        	imagePlayButton = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.play_small_dark);
        }else if(listTypeFromActivity == AppConstants.listType_player_queue){        	
        	imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.playing_arrow);

        }else{
        	imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.logo);
        }
    }

    /**
     * Play All form. withPlayAll becomes true whatever value is passed for pplayAll. Track lists
     * here also get the play icon, which the Play All row shows.
     */
    public NapListAdapter(Object context, ArrayList<NapTrack> list, int listTypeFromActivity, boolean pplayAll) {
        // Set before the list is stored because the check further down depends on it.
        withPlayAll = true;
    	this.context = context;
        mInflater = LayoutInflater.from((Context)context);
        this.list = list;
        this.listType = listTypeFromActivity;
        
        if(listTypeFromActivity == AppConstants.listType_playlists || listTypeFromActivity == AppConstants.listType_track){
        	//use the play icon for the 'Play All' row
            imagePlayButton = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.play_small_dark);
        }else if(listTypeFromActivity == AppConstants.listType_player_queue){        	
        	imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.playing_arrow);

        }else{
        	imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.no_image_list);
        }
        
        // The first item is inserted again at index 0, so a caller's list [A, B] becomes [A, A,
        // B]. getView draws index 0 as the Play All row and index 1 as track "1." (A). An empty
        // list is left unchanged, so no Play All row appears.
        if(withPlayAll && !list.isEmpty()){
            //add a track in the very beginning of the list
            this.list.add(0, list.get(0));
        }
    }
    
    /**
     * Counts the inserted Play All duplicate as a row.
     */
    public int getCount(){
       return this.list.size();
    }
    
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * The row id is just the position, so ids change whenever items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Has an effect only for the player-queue type; for other types it does nothing. It only
     * replaces the bitmap, so the caller must trigger a redraw, for example with
     * notifyDataSetChanged, before rows show the new icon.
     */
    public void showPlayIcon(boolean show){
    	if(listType == AppConstants.listType_player_queue){
    		if(show)
    			imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.playing_arrow);
    		else
    			imageAlbum = BitmapFactory.decodeResource(((Context)context).getResources(), R.drawable.pause);
    		
     	}
    }

    /**
     * Two phases. A new view is inflated and its holder wired by list type; a recycled one returns
     * its holder from the tag. Then every shared widget state is set again for this position,
     * because a recycled row still carries the visibility, colours and text of the item it last
     * showed.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
       
    	// The screen width is read on every call. It is the base for the setMaxWidth limits below,
    	// for example 480 px minus 90 leaves a 390 px track title.
    	WindowManager wm =(WindowManager)((Context)context).getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	int displayWidth = display.getWidth();
    	
    	
        ViewHolder holder;
        // Only a fresh view needs inflating and wiring. Holder fields not used by this list type
        // stay null, so the binding switch must touch only the fields its own case wired.
        if(convertView == null){            
            convertView = mInflater.inflate(R.layout.track_list_cell, null);
            holder = new ViewHolder();
            
            holder.layOut = (RelativeLayout)convertView.findViewById(R.id.track_list_cell_relative_layout);
            
            holder.seq_index = (TextView)convertView.findViewById(R.id.list_cell_seqIndex);
            holder.seq_index.setGravity(Gravity.CENTER_VERTICAL);
            holder.seq_index.setMinHeight(45);
            holder.seq_index.setMinWidth(20);                        
            
            // Layout-time setup per type: it picks which cell views to use and fixes their sizes,
            // gravity and padding once per inflated view.
            switch(listType){

            case 1: //album rows
                holder.image = (ImageView)convertView.findViewById(R.id.list_item_icon);
                holder.image.setAdjustViewBounds(true);
                holder.image.setMaxHeight(50);
                holder.image.setMaxWidth(50);
                holder.album_title = (TextView)convertView.findViewById(R.id.list_cell_albumTitle);
                holder.artist_name = (TextView)convertView.findViewById(R.id.list_cell_artistName);
                holder.artist_name.setTextSize(18); 
                holder.album_title.setPadding(0, NapUtils.convertDpToPx((Context)context, 4), 0, 0);
                holder.artist_name.setPadding(0, NapUtils.convertDpToPx((Context)context, 2), 0, 0);
                holder.explicit = (TextView)convertView.findViewById(R.id.list_cell_rightTop);
                holder.explicit.setPadding(0, NapUtils.convertDpToPx((Context)context, 2), 0, 0);
                holder.explicit.setTextColor(Color.RED);
                break;
                
            // play_all_text is made visible once here; in the binding switch ordinary track rows
            // clear its text, and only the Play All row fills it.
            case 2: //track rows with optional 'Play All' row
                holder.image = (ImageView)convertView.findViewById(R.id.list_item_icon);
                holder.image.setAdjustViewBounds(true);
                holder.image.setMaxHeight(50);
                holder.image.setMaxWidth(50);
                
                holder.play_all_text = (TextView)convertView.findViewById(R.id.list_cell_center_text_single);
                holder.play_all_text.setTextSize(18);
                holder.play_all_text.setTextColor(Color.BLACK);
                holder.play_all_text.setVisibility(View.VISIBLE);
                holder.play_all_text.setMinHeight(45);
                holder.play_all_text.setGravity(Gravity.CENTER_VERTICAL);        
                
                holder.track_title = (TextView)convertView.findViewById(R.id.list_cell_trackTitle);
                holder.artist_name = (TextView)convertView.findViewById(R.id.list_cell_artistName_bottom);
                holder.artist_name.setTextSize(18);  
                
                holder.duration = (TextView)convertView.findViewById(R.id.list_cell_rightBottom);
                holder.explicit = (TextView)convertView.findViewById(R.id.list_cell_rightTop);
                holder.saved = (TextView)convertView.findViewById(R.id.list_cell_rightBottomLeft);
                
                break;
 
            // Queue rows wire no explicit or saved views, so case 3 binding must not touch them.
            case 3: //player queue
                holder.image = (ImageView)convertView.findViewById(R.id.list_item_icon);
                holder.image.setPadding(0, NapUtils.convertDpToPx((Context)context, 16), 0, 0);                                        
                
                holder.track_title = (TextView)convertView.findViewById(R.id.list_cell_trackTitle);
                holder.artist_name = (TextView)convertView.findViewById(R.id.list_cell_artistName_bottom);
                holder.artist_name.setTextSize(18);  
                
                holder.duration = (TextView)convertView.findViewById(R.id.list_cell_rightBottom);
                break;

            case 0: //artist name only
                holder.artist_name = (TextView)convertView.findViewById(R.id.list_cell_center_text_single);
                holder.artist_name.setTextSize(18);
                holder.artist_name.setTextColor(Color.BLACK);
                holder.artist_name.setVisibility(View.VISIBLE);
                holder.artist_name.setMinHeight(45);
                holder.artist_name.setGravity(Gravity.CENTER_VERTICAL);
                break;
            // Same wiring as case 1, plus the progress text and bar that case 10 binding fills.
            case 10: //album rows with download progress
                 holder.image = (ImageView)convertView.findViewById(R.id.list_item_icon);
                 holder.image.setAdjustViewBounds(true);
                 holder.image.setMaxHeight(50);
                 holder.image.setMaxWidth(50);
                 holder.album_title = (TextView)convertView.findViewById(R.id.list_cell_albumTitle);
                 holder.artist_name = (TextView)convertView.findViewById(R.id.list_cell_artistName);
                 holder.artist_name.setTextSize(18);
                 holder.album_title.setPadding(0, NapUtils.convertDpToPx((Context)context, 4), 0, 0);
                 holder.artist_name.setPadding(0, NapUtils.convertDpToPx((Context)context, 2), 0, 0); 
                 holder.explicit = (TextView)convertView.findViewById(R.id.list_cell_rightTop);
                 holder.explicit.setPadding(0, NapUtils.convertDpToPx((Context)context, 2), 0, 0);
                 holder.explicit.setTextColor(Color.RED);

                 holder.downloadProgressText = (TextView)convertView.findViewById(R.id.list_cell_rightBottom);
                 holder.downloadProgressBar = (ProgressBar)convertView.findViewById(R.id.list_cell_rightBottom_bar);

                 holder.downloadProgressBar.setVisibility(View.VISIBLE);

                 break;
                  
            // The icon starts hidden (GONE) here, and case 5 binding never sets its visibility.
            case 5: //playlist rows with play button
            	   holder.image = (ImageView)convertView.findViewById(R.id.list_item_icon);
                   holder.image.setPadding(0, NapUtils.convertDpToPx((Context)context, 4), 0, 0);
                   holder.image.setVisibility(View.GONE);
                   
                   holder.playlist_title = (TextView)convertView.findViewById(R.id.list_cell_center_text_single);
                   holder.playlist_title.setTextSize(18);
                   holder.playlist_title.setTextColor(Color.BLACK);
                   holder.playlist_title.setVisibility(View.VISIBLE);
                   holder.playlist_title.setMinHeight(45);
                   holder.playlist_title.setGravity(Gravity.CENTER_VERTICAL);	
            	break;	
            
            case 6: //playlist rows
         	      holder.playlist_title = (TextView)convertView.findViewById(R.id.list_cell_center_text_single);
                  holder.playlist_title.setTextSize(18);
                  holder.playlist_title.setTextColor(Color.BLACK);
                  holder.playlist_title.setVisibility(View.VISIBLE);
                  holder.playlist_title.setMinHeight(45);
                  holder.playlist_title.setGravity(Gravity.CENTER_VERTICAL);
         	      
         	     break;
                 
            // Like case 5 but with download progress views; the bar is shown by default until
            // binding decides.
            case 11: //playlist rows with download progress
           	    holder.image = (ImageView)convertView.findViewById(R.id.list_item_icon);
                holder.image.setPadding(0, NapUtils.convertDpToPx((Context)context, 4), 0, 0);
                holder.image.setVisibility(View.GONE);
                
                holder.playlist_title = (TextView)convertView.findViewById(R.id.list_cell_center_text_single);
                holder.playlist_title.setTextSize(18);
                holder.playlist_title.setTextColor(Color.BLACK);
                holder.playlist_title.setVisibility(View.VISIBLE);
                holder.playlist_title.setMinHeight(45);
                holder.playlist_title.setGravity(Gravity.CENTER_VERTICAL);	
                
                holder.downloadProgressText = (TextView)convertView.findViewById(R.id.list_cell_rightBottom);
                holder.downloadProgressBar = (ProgressBar)convertView.findViewById(R.id.list_cell_rightBottom_bar);

                holder.downloadProgressBar.setVisibility(View.VISIBLE); 
        	    break;
            }
            
        // The holder is stored in the view's tag so the else branch can take it back when this
        // view is recycled.
        convertView.setTag(holder);          
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
         
        // Every type other than the queue gets black sequence text and alternating backgrounds.
        // Position 0 gives (0+1)%2 = 1 and takes the light grey 0xffeeeeee; position 1 gives 0 and
        // takes white.
        if(listType != 3){
        	holder.seq_index.setTextColor(Color.BLACK);

        	if ((position+1)%2 == 0){
                holder.layOut.setBackgroundColor(Color.WHITE);
            }else{
                holder.layOut.setBackgroundColor(0xffeeeeee);
            }
         }
        
        //set color for CURRENT PLAYING SONG in player queue
        else{
        	// Queue rows are black whatever the parity. Their text colour is then decided in
        	// order: a track with an error is orange with the icon hidden, the current song is
        	// cyan with the icon shown, and all others are white. The queue check indexes
        	// MusicPlayerService.playerQueue by position, so this adapter's list must match that
        	// queue entry for entry.
        	if ((position+1)%2 == 0){
        		holder.layOut.setBackgroundColor(Color.BLACK);
        	}else{
        		holder.layOut.setBackgroundColor(Color.BLACK);
        	}
        	
        	//set colour here: 
        	//first check if it has error, then check if it's current  and then the rest:        	
        	if(MusicPlayerService.playerQueue.get(position).withError){
        		holder.artist_name.setTextColor(0xffff6600);
            	holder.track_title.setTextColor(0xffff6600);   
            	holder.duration.setTextColor(0xffff6600);   
            	holder.seq_index.setTextColor(0xffff6600);   
            	holder.image.setVisibility(View.INVISIBLE);
        	}else{
	        	// The index is compared with the service's static currentSongIndex, so the
	        	// highlight moves only when the list is redrawn.
	        	if(position == MusicPlayerService.currentSongIndex){
	        		holder.artist_name.setTextColor(Color.CYAN);
	            	holder.track_title.setTextColor(Color.CYAN);
	            	holder.duration.setTextColor(Color.CYAN);
	            	holder.seq_index.setTextColor(Color.CYAN);
	            	holder.image.setVisibility(View.VISIBLE);
	        	}else{        	
	        		holder.artist_name.setTextColor(Color.WHITE);
	            	holder.track_title.setTextColor(Color.WHITE);
	            	holder.duration.setTextColor(Color.WHITE);
	            	holder.seq_index.setTextColor(Color.WHITE);
	            	holder.image.setVisibility(View.INVISIBLE);
	        	}
        	}
        }
    		
        //here, set specific values to text fields depending on list type        
        holder.seq_index.setText(String.valueOf(position+1) + ".");
        
        // Declared outside the switch because both album cases (1 and 10) assign them.
        String albumTitle ;
        String albumId;
        String trackTitle;
        
        // Binding phase. The sequence text was already set to position+1 above; case 2 overrides
        // it when a Play All row shifts the numbering.
        switch(listType){

        // The click listener is attached again on each bind, so a recycled icon reports the
        // current position, not the one it was first built for.
        case 5:
        	holder.image.setImageBitmap(imagePlayButton);
        	holder.image.setOnClickListener(new OnClickListener() {							
        		@Override
        		public void onClick(View arg0) {
        			oHandler.onClickFromApapter(position, arg0.getId());
        		}
        	});
        	
        	holder.playlist_title.setText(list.get(position).playlistDesc);
        	break;
        	
         case 3:
        	 
         	 // Queue rows always show imageAlbum; its visibility was already chosen by the colour
         	 // logic above, and showPlayIcon switches it between playing and pause.
         	 holder.image.setImageBitmap(imageAlbum);
        	 holder.track_title.setText(list.get(position).trackTitle);
             holder.artist_name.setText(list.get(position).artistName);            
             holder.duration.setText(list.get(position).duration);
             holder.track_title.setMaxWidth(displayWidth - 90);
             holder.artist_name.setMaxWidth(displayWidth - 130);
             	                          
             // A track shows its full duration in white only if stream is not "0" and the user can
             // stream; otherwise it shows "00:30" in red. When stream is null, the duration from
             // above stays, with the colour the error/current logic gave it.
             if(list.get(position).stream != null){
                 if(!list.get(position).stream.equalsIgnoreCase("0")  && AppVariables.user.canStream){
                     holder.duration.setText(list.get(position).duration);
                     holder.duration.setTextColor(Color.WHITE);
                 }else{
                     holder.duration.setText("00:30");                 
                     holder.duration.setTextColor(Color.RED);
                 }
             }

             break;
        	
			
            case 2:
                // The Play All row hides the number, title and artist and shows the play icon. The
                // else branch shows them again, because a recycled view may last have been the
                // Play All row.
                if(position == 0 && withPlayAll){
                    //the first row is the 'Play All' entry
                	holder.image.setImageBitmap(imagePlayButton);
                	holder.play_all_text.setText(R.string.play_all_songs);
                	holder.seq_index.setText("");
                    holder.track_title.setText("");

                	holder.seq_index.setVisibility(View.GONE);
                    holder.track_title.setVisibility(View.GONE);
                    holder.artist_name.setVisibility(View.GONE);

                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setPadding(NapUtils.convertDpToPx((Context)context, 10), NapUtils.convertDpToPx((Context)context, 5), 0, 0);
                    
                	holder.duration.setText("");
                }else{
                	// Ordinary track rows never show the icon, so a view that was the Play All row
                	// loses it here.
                	holder.image.setVisibility(View.GONE); 
                	holder.play_all_text.setText("");

                    holder.seq_index.setVisibility(View.VISIBLE);
                    holder.track_title.setVisibility(View.VISIBLE);
                    holder.artist_name.setVisibility(View.VISIBLE);
                	
                	// Numbering becomes position rather than position+1, so the track after the
                	// Play All row (position 1) is still shown as "1.".
                	if(withPlayAll){
                		 holder.seq_index.setText(String.valueOf(position) + ".");
                     }
             		trackTitle = list.get(position).trackTitle;

             		// Title width depends on the explicit tag. The second explicit check below
             		// runs last, so an explicit track ends with displayWidth - 140 and a
             		// non-explicit one keeps displayWidth - 90.
             		holder.track_title.setMaxWidth(displayWidth - 90);
                    if(list.get(position).explicit != null){                        
                         if(list.get(position).explicit.equalsIgnoreCase("1")){
                       	  holder.track_title.setMaxWidth(displayWidth - 165);
                        	 holder.explicit.setText(R.string.explicit);
                        }else{                            
                        	holder.explicit.setText("");
                        }
                    }
             		holder.track_title.setText(trackTitle);
             		
             		// The "saved" label appears only if the track is saved and the user may cache,
             		// may stream and has not exceeded the allowed devices. Its space is taken from
             		// the artist width: 150 px is reserved instead of 120.
             		if(list.get(position).saved && AppVariables.user.canCache && AppVariables.user.canStream && !AppVariables.user.exceededAllowedDevices){
              	  	holder.saved.setText(R.string.saved);
              	  	holder.artist_name.setMaxWidth(displayWidth - 150);
              	  	}else{
              	  		holder.saved.setText("");
              	  		holder.artist_name.setMaxWidth(displayWidth - 120);
              	  	}
             		
             		holder.artist_name.setText(list.get(position).artistName);            
                    holder.duration.setText(list.get(position).duration);
                    
                    if(list.get(position).explicit != null){                        
                        if(list.get(position).explicit.equalsIgnoreCase("1")){
                        	 holder.explicit.setText(R.string.explicit);
                        	holder.track_title.setMaxWidth(displayWidth - 140);
                        }else{                            
                        	holder.explicit.setText("");
                       }
                   }
                    // A stream value of "0" means only the 30-second preview length is shown, in
                    // red; any other value shows the real duration in grey. If stream is null, the
                    // duration set just above stays with whatever colour the recycled view had.
                    if(list.get(position).stream != null){
                        if(list.get(position).stream.equalsIgnoreCase("0")){
                            holder.duration.setText("00:30");
                            holder.duration.setTextColor(Color.RED);
                        }else{
                            holder.duration.setText(list.get(position).duration);
                            holder.duration.setTextColor(Color.GRAY);
                       }
                    }
                }
                break;
            
            case 6:
            	holder.playlist_title.setText(list.get(position).playlistDesc);            
            	break;
            
            // Playlist rows with download progress. The icon click goes to oHandler like case 5,
            // and the title is limited to displayWidth - 120 to leave room for the progress text.
            case 11:
            	holder.image.setImageBitmap(imagePlayButton);
            	holder.image.setOnClickListener(new OnClickListener() {							
            		@Override
            		public void onClick(View arg0) {
            			oHandler.onClickFromApapter(position, arg0.getId());
            		}
            	});
            	holder.playlist_title.setText(list.get(position).playlistDesc);
            	holder.playlist_title.setMaxWidth(displayWidth - 120);            	

                // A playlist counts as saved once the saved count reaches the target. A target of
                // zero also lands here, so the division below never sees a zero divisor.
                if (list.get(position).noSavedTracks >= list.get(position).noTracksToSave){
                	holder.downloadProgressText.setText(R.string.saved);
                	holder.downloadProgressBar.setVisibility(View.INVISIBLE);
                }else{
                	// Shows a "saved/target" count such as "3/8", and the bar's range is fixed at
                	// 0..100.
                	holder.downloadProgressText.setText(String.valueOf(list.get(position).noSavedTracks) + "/" + String.valueOf(list.get(position).noTracksToSave));
                	holder.downloadProgressBar.setVisibility(View.VISIBLE);
                	holder.downloadProgressBar.setMax(100);
                	
                	// Integer percentage, rounded down: 3 of 8 gives 300 / 8 = 37.
                	if (list.get(position).noSavedTracks == 0)
                		holder.downloadProgressBar.setProgress(0);
                	else
                		holder.downloadProgressBar.setProgress( (list.get(position).noSavedTracks * 100) / list.get(position).noTracksToSave);
                }
            	
            	break;
            	            	
                case 1:
                    // Tries the local image cache first. OutOfMemoryError is caught as well as
                    // Exception, so a cover too large to decode falls back to the placeholder
                    // instead of crashing the list.
                    albumId = list.get(position).albumId;
                    Bitmap b = null;
                    try{
                        b = NapFileUtils.cachedImageForId(albumId, true);                	
                    }catch (OutOfMemoryError e){
                         b = null;
                    }catch (Exception e1){
                        b = null;
                        e1.printStackTrace();
                    }
                    if(b != null){
                        holder.image.setImageBitmap(b);        
                    }else{
                       //set default image and ask server
                       holder.image.setImageBitmap(imageAlbum);
                       // The placeholder shows at once and the cover is requested. When
                       // netResultReceived fires, the data-set refresh rebinds this row and the
                       // cache lookup runs again. A request is made on every bind that finds no
                       // cached image.
                       requestAlbumImage(list.get(position).albumId, position, true, list.get(position).imageUrlSm);
                    }
                    
                    albumTitle = list.get(position).albumTitle;
                    holder.artist_name.setText(list.get(position).artistName);            
                    holder.artist_name.setMaxWidth(displayWidth - 100);
                    holder.album_title.setMaxWidth(displayWidth - 125);
                    
                    if(list.get(position).explicit != null){
                        if(list.get(position).explicit.equalsIgnoreCase("1")){
                       	  holder.explicit.setText(R.string.explicit);
                       	  holder.album_title.setMaxWidth(displayWidth - 185);
                       }else{                            
                       	holder.explicit.setText("");
                       }
                    }
                    holder.album_title.setText(albumTitle);
                    break;
                // Same cover lookup and request as case 1, plus the same saved/target progress
                // logic as case 11.
                case 10:
                    albumId = list.get(position).albumId ;
                    Bitmap b2 = null;
                    
                     try{
                         b2 = NapFileUtils.cachedImageForId(albumId, true);
                     }catch (OutOfMemoryError e){
                    	 b2 = null;
                     }catch (Exception e1){
                         b2 = null;
                         e1.printStackTrace();
                     }
                    
                     if(b2 != null){
                         holder.image.setImageBitmap(b2);
                     }else{
                         //set default image and ask server
                         holder.image.setImageBitmap(imageAlbum);
                         requestAlbumImage(list.get(position).albumId, position, true, list.get(position).imageUrlSm);
                     }
                    
                    albumTitle = list.get(position).albumTitle;
                    holder.artist_name.setText(list.get(position).artistName);            
                    // The artist is limited to displayWidth - 175 here, narrower than case 1's
                    // displayWidth - 100, and the progress text shares the row's right side.
                    holder.artist_name.setMaxWidth(displayWidth - 175);
                    holder.album_title.setMaxWidth(displayWidth - 125);

                
                	if(list.get(position).explicit != null){                        
                        if(list.get(position).explicit.equalsIgnoreCase("1")){
                    	    holder.explicit.setText(R.string.explicit);
                       	  	holder.album_title.setMaxWidth(displayWidth - 185);
                       }else{
                       	holder.explicit.setText("");
                       }
                    }
                    
                    holder.album_title.setText(albumTitle);

                    // Same rule and worked numbers as the playlist progress in case 11: saved when
                    // the count reaches the target, otherwise a rounded-down percentage.
                    if (list.get(position).noSavedTracks >= list.get(position).noTracksToSave){
                    	holder.downloadProgressText.setText(R.string.saved);
                    	holder.downloadProgressBar.setVisibility(View.INVISIBLE);
                    }else{
                    	holder.downloadProgressText.setText(String.valueOf(list.get(position).noSavedTracks) + "/" + String.valueOf(list.get(position).noTracksToSave));
                    	holder.downloadProgressBar.setVisibility(View.VISIBLE);
                    	holder.downloadProgressBar.setMax(100);
                    	
                    	if (list.get(position).noSavedTracks == 0)
                    		holder.downloadProgressBar.setProgress(0);
                    	else
                    		holder.downloadProgressBar.setProgress( (list.get(position).noSavedTracks * 100) / list.get(position).noTracksToSave);
                    }
                    
                    break;
                // Artist-only rows bind just the centred artist name wired at inflation.
                case 0:
                    holder.artist_name.setText(list.get(position).artistName); 
                    break;
             }
            
    

    
        return convertView;
    }
    
    
    /**
     * Caches the cell's child views so a recycled row skips findViewById. Each list type fills
     * only some fields, and the rest stay null for that adapter.
     */
    private class ViewHolder {
        // common:
        TextView seq_index;
        RelativeLayout layOut;
        
        ImageView image;                
        TextView album_title;
        TextView explicit;
        
        TextView track_title;
        
        TextView artist_name;
        
        TextView saved;
        TextView duration;
        TextView playlist_title;
        
        TextView downloadProgressText;
        ProgressBar downloadProgressBar;
        TextView play_all_text;
            
        
    }
 
    /**
     * Does nothing when the image URL or album id is missing, so rows with no URL keep the
     * placeholder for good. position and smallImage are passed on to the network layer along with
     * this adapter as callback.
     */
    private void requestAlbumImage(String albumId, int position, boolean smallImage, String imageUrlFromNapMsg){
        if(imageUrlFromNapMsg == null || albumId == null){
            return;
        }
        // The singleton is fetched on each request and also kept in the field.
        networkController = NetworkController.getInstance();
        
        try{
        	// If starting the request throws, the shared network controller is closed; the row
        	// keeps its placeholder until a later bind asks again.
        	networkController.albumImageTransaction_(albumId, this, position, smallImage,imageUrlFromNapMsg);            	
        }catch(Exception e){
        	networkController.closeNetwork();
        }
    }

    /**
     * Called when an album image request finishes. Any status other than NET_RES_FAILURE triggers
     * a full refresh, and a failure leaves the rows as they are.
     */
    @Override
    public void netResultReceived(NetworkResponse netres) {
        // The refresh is posted rather than called directly, so notifyDataSetChanged runs on the
        // handler's thread and not on whichever thread delivers the network result.
        if (netres.responseStatus != NetworkController.NET_RES_FAILURE ) {
            final Runnable updater = new Runnable(){
                    @Override
                    public void run() {
                      notifyDataSetChanged();
                    }
               };
          handler.post(updater);
        } 
    }
    
    /**
     * Created when the adapter is built, so it posts to the looper of the thread that built the
     * adapter; that thread must have a looper or construction fails.
     */
    private final Handler handler = new Handler();

}
