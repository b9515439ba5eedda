/*
 * Backs a playlist detail list where row 0 is a header (cover image, info text with song count,
 * play-all and cache buttons) and the later rows are tracks. The constructor puts a copy of the
 * first track at index 0 so list positions line up with rows. getView inflates a fresh view on
 * every call; for the header it reads a cached cover or asks NetworkController for one. The
 * network result comes back through netResultReceived, which posts a refresh so the header is
 * rebuilt and the cache is read again. Button taps are forwarded to host, which is cast both to
 * Context and to PlayListDetailsActivity.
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
import com.torraria.bishop.activities.PlayListDetailsActivity;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapFileUtils;

import java.util.ArrayList;

public class PlayListDetailAdapter extends BaseAdapter implements NetResultHandler, View.OnClickListener 
{
    private LayoutInflater mInflater;
    private ArrayList<NapTrack> list;
    /**
     * The placeholder Object is replaced in the constructor; every later use casts host to Context
     * or PlayListDetailsActivity.
     */
    private Object host = new Object();
	private String playlistId;
	private String playlistInfo;
	private String playlistImageUrl;
	/**
	 * Placeholder cover, decoded once in the constructor and shown whenever the cache has no
	 * playlist image.
	 */
	private Bitmap imagePlaylist;
	/**
	 * Keeps the header's spinner so the timer and the network callback can still hide it after
	 * track rows have refilled holder.
	 */
	private ProgressBar loadingSprinner;
	
    // Shared by all rows of every instance
    private static ViewHolder holder = new ViewHolder();
    
    /**
     * Each getView call fills only one group of fields: header rows use layOut, playlist_image,
     * playlist_info, both buttons and loadingSpinner, while track rows use layOut and the text
     * views.
     */
    public static class ViewHolder
     {
      RelativeLayout layOut;
      Button play_playlist_button;
      ImageButton playlist_image;
      TextView playlist_info;
      TextView seq_index; 
      TextView track_title; 
      TextView artist_name; 
      TextView duration;
      TextView explicit;
      TextView saved;
      Button album_detail_cache_button;
      ProgressBar loadingSpinner;
    }

	public PlayListDetailAdapter(Object listOwner, ArrayList<NapTrack> l, String pId,
			String pInfo, String pImageUrl) 
	{
		mInflater = LayoutInflater.from((Context)listOwner);
		host = listOwner;
		list = l;
		// Row 0 is the header, so the first track is copied to index 0 of the caller's list, in
		// place. For example, [A, B] becomes [A, A, B] and [A] becomes [A, A]. A list whose first
		// two ids already match, such as one passed in a second time, is left as is. An empty list
		// stays empty and so shows no header.
		if(list.size() > 1)
		{
			if(!(list.get(0).trackId.equalsIgnoreCase(list.get(1).trackId)))
				list.add(0, l.get(0));//duplicate first entry as the header row
		}
		else if(list.size() == 1)
			list.add(0, l.get(0));

		playlistId = pId;
		playlistInfo = pInfo;
		playlistImageUrl = pImageUrl;
		imagePlaylist = BitmapFactory.decodeResource(((Context)listOwner).getResources(), 
    			R.drawable.no_image_playlist_size);
	}

    /**
     * The number of rows, including the header row.
     *
     * @see android.widget.ListAdapter#getCount()
     */
     public int getCount() {
         return list.size();
     }

    /**
     *
     * Returns the track at the given position.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
     public Object getItem(int position)
     {
         return list.get(position);
     }

    /**
     *
     * Use the array index as a unique id.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
     public long getItemId(int position) {
         return position;
     }

    /**
     *
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     * @param position the item number we want
     * @param convertView not reused; a new row view is always inflated
     * @param parent what we will eventually be added to
     * @return the view at [position]
     */
     public View getView(int position, View convertView, ViewGroup parent) 
     {
    	 View retVal = null;
    	 // Screen width in pixels; the title and artist widths below are capped relative to it to
    	 // leave room for the right-hand labels.
    	 Display display = ((WindowManager) ((Context)host).getSystemService("window")).getDefaultDisplay(); 
    	 int displayWidth = display.getWidth();

    	 if(position == 0)
     	{
        	retVal = mInflater.inflate(R.layout.playlist_detail_cell, null);
        	holder.layOut = (RelativeLayout) retVal.findViewById(R.id.playlist_detail_cell_relative_layout);
    		holder.playlist_image = (ImageButton) retVal.findViewById(R.id.image_playlist_image_detail);
    		holder.playlist_info = (TextView) retVal.findViewById(R.id.text_playlist_info_detail);
    		holder.play_playlist_button = (Button) retVal.findViewById(R.id.image_play_playlist_detail);
    		holder.album_detail_cache_button = (Button) retVal.findViewById(R.id.playlist_detail_cache_button);
    		holder.loadingSpinner = (ProgressBar) retVal.findViewById(R.id.playlist_detail_loading_spinner);        	
    		loadingSprinner  = holder.loadingSpinner;
    		retVal.setTag(holder);
    		Bitmap cachedImage = null;
    		try
    		{
    			// An OutOfMemoryError is swallowed and leaves cachedImage null, so a failed decode
    			// falls back to the placeholder just like a cache miss.
    			cachedImage = NapFileUtils.cachedImageForId(playlistId, false);
    		}
    		catch(OutOfMemoryError e)
    		{
    		}
    		catch(Exception e)
    		{
    			cachedImage = null;
    			e.printStackTrace();
    		}

    		if(cachedImage != null)
    			holder.playlist_image.setImageBitmap(cachedImage);
    		else
    		{
    			holder.playlist_image.setImageBitmap(imagePlaylist);
    			// While the cache has no image, every rebuild of the header sends this request
    			// again.
    			if(playlistImageUrl != null) // Do not request an image without a URL
    				requestpPlaylistImage();
    		}
    		// The count leaves out the duplicated header entry; for example, a list [A, A, B, C]
    		// shows 3 songs.
    		String pInfo = (playlistInfo + "\n" +
    				"(" + (list.size() - 1) + " " + ((Context)host).getResources().getString(R.string.songs) + ")");
    		holder.playlist_info.setText(pInfo);
    		holder.play_playlist_button.setOnClickListener(this);
    		holder.album_detail_cache_button.setOnClickListener(this);
            // Returning false leaves the long press unconsumed, so on release the normal click
            // still runs playAllTracksClicked with the play-all flag already set.
            holder.play_playlist_button.setOnLongClickListener(new View.OnLongClickListener() 
            {
                public boolean onLongClick(View v) 
                {
                	((PlayListDetailsActivity)host).setIsPlayAll(true);
                    return false;
                }
             });
    		((PlayListDetailsActivity)host).runCheckingSaveState();
     	} 
    	else 
		{
            retVal = mInflater.inflate(R.layout.track_list_cell, null);
        	holder.layOut = (RelativeLayout) retVal.findViewById(R.id.track_list_cell_relative_layout);
            holder.seq_index = (TextView) retVal.findViewById(R.id.list_cell_seqIndex);
            holder.seq_index.setGravity(Gravity.CENTER_VERTICAL);
            holder.seq_index.setMinHeight(45);
            holder.seq_index.setMinWidth(15);
            holder.track_title = (TextView) retVal.findViewById(R.id.list_cell_trackTitle);
            holder.artist_name = (TextView) retVal.findViewById(R.id.list_cell_artistName_bottom);
            holder.artist_name.setTextSize(18);
            holder.duration = (TextView) retVal.findViewById(R.id.list_cell_rightBottom);
            holder.explicit = (TextView) retVal.findViewById(R.id.list_cell_rightTop);
            holder.saved = (TextView) retVal.findViewById(R.id.list_cell_rightBottomLeft);
            holder.artist_name.setTextColor(Color.BLACK);
            holder.track_title.setTextColor(Color.GRAY);
            holder.explicit.setTextColor(Color.RED);
            holder.duration.setTextColor(Color.GRAY);
            retVal.setTag(holder);
            // Because the header takes index 0, the position equals the track's 1-based number;
            // for example, position 1 prints "1.".
            holder.seq_index.setText(String.valueOf(position) + (".")); // Adding manual integer output for proper seq ordering.
            String trackName = list.get(position).trackTitle;
            
            // The explicit label takes 60 more pixels; for example, on a 480-pixel screen the
            // title is capped at 340 with the label and 400 without it.
            if(list.get(position).explicit.equalsIgnoreCase("1"))
            {
                 holder.explicit.setText(R.string.explicit);
                 holder.track_title.setMaxWidth(displayWidth - 140);
            }
            else
            {
                 holder.track_title.setMaxWidth(displayWidth - 80);
                 holder.explicit.setText("");
            }
            holder.track_title.setText(trackName);
            holder.artist_name.setMaxWidth(230);
            holder.artist_name.setText(list.get(position).artistName);
            holder.duration.setText(list.get(position).duration);
            // The saved label appears only when the track is saved, the user can both cache and
            // stream, and the device limit has not been exceeded. The artist width is then 140
            // pixels under the screen width, otherwise 110.
            if(list.get(position).saved && AppVariables.user.canCache && AppVariables.user.canStream &&
            		!(AppVariables.user.exceededAllowedDevices))
            {
                holder.saved.setText(R.string.saved);
                holder.artist_name.setMaxWidth(displayWidth - 140);
            } else
            {
            	holder.saved.setText("");
                holder.artist_name.setMaxWidth(displayWidth - 110);
            }
            
            // A stream value of "0" shows a red "00:30" instead of the duration, and any other
            // value shows the duration in gray. With a null stream, the duration and gray color
            // set above stay.
            if(list.get(position).stream != null)
            {
            	if(list.get(position).stream.equalsIgnoreCase("0"))
            	{
            		holder.duration.setText("00:30");
            		holder.duration.setTextColor(Color.RED);
            	} else
            	{
            		holder.duration.setText(list.get(position).duration);
            		holder.duration.setTextColor(Color.GRAY);
            	}
            }
            holder.seq_index.setTextColor(Color.BLACK);
			// Odd positions get white and even positions light gray, so track 1 is white and track
			// 2 gray; the header never reaches this branch.
			if ((position + 1) % 2 == 0) 
			{
				holder.layOut.setBackgroundColor(Color.WHITE);
			} 
			else 
			{
				holder.layOut.setBackgroundColor(0xffeeeeee);
			}
		}
        
        return retVal;
    }

    public void onClick(View arg0) 
    {
	   // Both header buttons share this listener, so the handler to run is chosen by view id.
	   if(arg0.getId() ==  R.id.image_play_playlist_detail)
		{
			((PlayListDetailsActivity)host).playAllTracksClicked(arg0);
		}
	   else if(arg0.getId() == R.id.playlist_detail_cache_button) 
	   {
		   // Caching needs cache and stream rights, no exceeded device limit, and an authId that
		   // is neither "anonymous_user" nor empty.
		   if(AppVariables.user.canCache && AppVariables.user.canStream && !(AppVariables.user.exceededAllowedDevices)
				   && !"anonymous_user".equals(AppVariables.user.authId) && AppVariables.user.authId.length() != 0) 
		   {
			   ((PlayListDetailsActivity)host).enqueueForCaching();
		   }
		   else
		   {
			   // A refused signed-in user sees the device-limit message if the limit is exceeded,
			   // otherwise the upgrade message; an anonymous or empty id gets the anonymous-user
			   // message.
			   if(!"anonymous_user".equals(AppVariables.user.authId) && AppVariables.user.authId.length() != 0)
			   {
				   if(AppVariables.user.exceededAllowedDevices)
				   {
					   ((PlayListDetailsActivity)host).showMessage(((Context)host).getResources().getString(R.string.device_limit));
				   }
				   else
				   {
					   ((PlayListDetailsActivity)host).showMessage(((Context)host).getResources().getString(R.string.upgrade_membership_for_offline_play));
				   }
			   }
			   else
			   {
				   ((PlayListDetailsActivity)host).
				   showMessage(((Context)host).getResources().getString(R.string.anonymous_user_save_playlist_offline_msg));
			   }
		   }
		}
    }

    private void requestpPlaylistImage()
    {
    	 if(playlistId != null) //Make sure null id is not entered, just in case
    	 {
    		 networkController = NetworkController.getInstance();
    		 try
    		 {
    			 // The spinner is shown only after the request is sent; if sending throws, the
    			 // network is closed and the spinner is hidden.
    			 networkController.playlistImageTransaction_(playlistId, this);
    			 loadingSprinner.setVisibility(View.VISIBLE);
    			 // Removing the pending timer first means a repeated request restarts the
    			 // 30-second window, so an earlier timer cannot hide the spinner too soon.
    			 mHandler.removeCallbacks(spinnerCloseTimer);//Remove any previous obj call
                 mHandler.postDelayed(spinnerCloseTimer, 30000);//New call after 30 sec
    		 }
    		 catch ( Exception e )
    		 {
    			 networkController.closeNetwork();
    			 loadingSprinner.setVisibility (View.GONE);
    		 }
    	 }
    }
    
    private NetworkController networkController;
    private final Handler mHandler = new Handler();
    /**
     * Hides the spinner 30 seconds after the latest request if no result has hidden it already;
     * any exception from the view is ignored.
     */
    private Runnable spinnerCloseTimer = new Runnable()
    {
      public void run() 
      {
              try
              {
                    loadingSprinner.setVisibility (View.GONE);
              }
              catch ( Exception e )
              {
                    
              }
      }
    };
    
    public void netResultReceived(NetworkResponse netReaponse)
    {
    	try
    	{
    		// A failure hides the spinner directly on the calling thread, while a success posts
    		// its work to handler.
    		if(netReaponse.responseStatus == NetworkController.NET_RES_FAILURE) 
    			loadingSprinner.setVisibility (View.GONE);
    		else
    		{
    			Runnable updater = new Runnable()
    			{   					
    				public void run() 
    				{
    					// Makes the list call getView again, so the header looks the cache up once
    					// more for the cover.
    					notifyDataSetChanged();
    					loadingSprinner.setVisibility (View.GONE);
    				}
    			};
    			handler.post(updater);

    		}
    	}
    	catch(Exception e)
    	{ 
    		loadingSprinner.setVisibility (View.GONE);
    	}
    }
    	
	/**
	 * Created with the adapter, so posted updates run on the looper of the thread that built it,
	 * the same as mHandler.
	 */
	private final Handler handler = new Handler(); 
	
}
