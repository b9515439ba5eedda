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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torraria.bishop.R;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapFileUtils;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;

/**
 * Adapter for radio stations. Rows are reused through convertView, so every per-row setting must
 * be reapplied on each bind.
 */
public class RadioStationListAdapter extends BaseAdapter implements NetResultHandler {

    private LayoutInflater mInflater;
    private ArrayList<NapTrack> stationList;
    private Object host = new Object();
    private final Handler handler = new Handler();
    private Bitmap imageRadio;
    private Bitmap imageAutomixed;
    
    public class ViewHolder {
    	LinearLayout layOut;
        TextView textItem;
        ImageView image;
    }

	public RadioStationListAdapter(Object listOwner, ArrayList<NapTrack> l) {
        mInflater = LayoutInflater.from((Context)listOwner);
    	host = listOwner;
        stationList = l;
		imageRadio = BitmapFactory.decodeResource(((Context)listOwner).getResources(), 
    			R.drawable.radio_bg);
		imageAutomixed = BitmapFactory.decodeResource(((Context)listOwner).getResources(), 
    			R.drawable.automix_radio_listing_graphic);
    }

    /**
     * The number of stations in the list.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return stationList.size();
    }

    /**
     *
     * Returns the station at the given position.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        return stationList.get(position);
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
     * @param convertView the old view to reuse, if possible
     * @param parent what we will eventually be added to
     * @return the view at [position]
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
    	Display display = ((WindowManager) ((Context)host).getSystemService("window")).getDefaultDisplay(); 
    	int displayWidth = display.getWidth();
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {            
	        convertView = mInflater.inflate(R.layout.radio_station_cell, null);
	        
            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
	        holder.layOut = (LinearLayout) convertView.findViewById(R.id.radio_station_cell_relative_layout);
            holder.textItem = (TextView) convertView.findViewById(R.id.radio_station_item_text);
            holder.image = (ImageView) convertView.findViewById(R.id.radio_station_item_icon);
            holder.image.setMaxWidth(150);
            holder.image.setMaxHeight(50);
            holder.image.setPadding(0, NapUtils.convertDpToPx((Context)host, 4), 0, 0);
            holder.textItem.setTextColor(Color.BLACK);
            holder.textItem.setVisibility(View.VISIBLE);
            holder.textItem.setMinHeight(45);
            holder.textItem.setGravity(Gravity.CENTER_VERTICAL);
	        
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();
        }

		// Position 0 is light gray and position 1 is white, alternating after that.
		if ((position + 1) % 2 == 0) {
			holder.layOut.setBackgroundColor(Color.WHITE);
		} else {
			holder.layOut.setBackgroundColor(0xffeeeeee);
		}
		
		boolean automixed_station = false;
		// A stationId longer than three characters that starts with 'N' marks an automix row. For
		// example, "N1234" is automix and "N12" is not.
		if(stationList.get(position).stationId.length() > 3)
		{
			if(stationList.get(position).stationId.charAt(0) == 'N')
				automixed_station = true;
		}

		if(!automixed_station)
		{
			
			Bitmap stationImage = null;
			try
			{
				stationImage = NapFileUtils.cachedImageForId(stationList.get(position).stationId, true);
			}
			catch(OutOfMemoryError e)
			{
			}
			catch(Exception e)
			{
				stationImage = null;
				e.printStackTrace();
			}
	        if(stationImage != null)
	        	holder.image.setImageBitmap(stationImage);
	        else 
	        {
	        	holder.image.setImageBitmap(imageRadio);
	            // Each bind that finds no cached image asks for it again, so one image may be
	            // requested several times before it is stored.
	            requestStationImage(stationList.get(position).stationId, position, true,
	            		stationList.get(position).stationImageURL);
	        }
	        holder.textItem.setText(stationList.get(position).stationDesc);
	        // Resets the padding a reused automix row may still have.
	        holder.image.setPadding(0,0,0,0);
		}
		else
		{
			holder.image.setImageBitmap(imageAutomixed);
	        // Automix rows never check the cache or the network; they always show the fixed
	        // graphic.
	        holder.image.setPadding(0, NapUtils.convertDpToPx((Context)host, 7),  NapUtils.convertDpToPx((Context)host, 5), 0);
	        holder.textItem.setText("Artist Automix: " +  " " + stationList.get(position).stationDesc +
        			" + Related Artists");
		}
            return convertView;
    }

    private NetworkController networkController;
    /**
     * Only the last controller fetched here is kept in networkController.
     */
    private void requestStationImage(String id, int pos, boolean withSmallImage, String stationImageUrl ) 
    {
    	if(stationImageUrl != null && id != null) //Make sure Null url and id are not entered, just in case
    	{
    		networkController = NetworkController.getInstance();
    		try
    		{
    			networkController.radioStationImageTransaction_(id, this,pos,withSmallImage,stationImageUrl);
    		}
    		catch ( Exception e )
    		{
    			networkController.closeNetwork();
    		}
    	}
    }

    public void netResultReceived(NetworkResponse netReaponse)
    {
	    try
	    {
	        // Failed responses and any exceptions are ignored, so the placeholder stays until a
	        // later bind requests the image again.
	        if(netReaponse.responseStatus != NetworkController.NET_RES_FAILURE) 
	        {
	            Runnable updater = new Runnable()
	            {   					
	                  public void run() 
	                  {
	                        notifyDataSetChanged(); 
	                  }
	            };
	            // Posting runs notifyDataSetChanged on the thread that constructed the adapter.
	            handler.post(updater);
	        }
	    }
	    catch(Exception e)
	    {
	    }
    }
}
