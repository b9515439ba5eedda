package com.torraria.bishop.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torraria.bishop.R;

import java.util.ArrayList;

/**
 * Adapter for either a list of strings or a list of string arrays, chosen once by the constructor.
 */
public class StringListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<String> strList;
    private ArrayList<String[]> strArrayList;
    private boolean withStringArray;
    private Bitmap imageAlbum;
    private Context context;
	private int textColor = Color.BLACK;

    /**
     *
     * Holds the child views of a row.
     */
    public class ViewHolder {
    	RelativeLayout layOut;
        TextView textItem;
        ImageView imageItem;
    }

	/**
	 * Plain-string mode: strArrayList stays null and the text is black.
	 */
	public StringListAdapter(Context owner, ArrayList<String> l) 
    {
        mInflater = LayoutInflater.from(owner);
        strList = l;

		withStringArray = false;
		
		context = owner;
    }

    /**
     * Array mode only when isStrArray is true, because every accessor reads the list that matches
     * withStringArray.
     */
    public StringListAdapter(Context owner, ArrayList<String[]> l, boolean isStrArray, int textColorValue) 
    {
        mInflater = LayoutInflater.from(owner);

        strArrayList = l;
		withStringArray = isStrArray;
		textColor = textColorValue;
		
		context = owner;
    }

    /**
     * The number of strings in the list.
     *
     * @see android.widget.ListAdapter#getCount()
     */
     public int getCount() {
         if(withStringArray)
         	return strArrayList.size();
    		return strList.size();
     }

    /**
     *
     * Returns the string, or string array, at the given position.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
     public Object getItem(int position) {
            // Returns a String or a String[], depending on the mode.
            if(!(withStringArray))
         		return strList.get(position);
    		return strArrayList.get(position);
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
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) 
        {
            convertView = mInflater.inflate(R.layout.basic_list_cell, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
	        holder.layOut = (RelativeLayout) convertView.findViewById(R.id.basic_list_cell_relative_layout);
            holder.textItem = (TextView) convertView.findViewById(R.id.basic_list_item_text);
            holder.textItem.setGravity(Gravity.CENTER_VERTICAL);
            holder.textItem.setMinHeight(40);
            holder.textItem.setTextSize(18);
            // The color is applied only when a row is inflated, so reused rows keep it.
            holder.textItem.setTextColor(textColor);

            convertView.setTag(holder);
        }
        else 
        {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (ViewHolder) convertView.getTag();
        }

		// Position 0 is light gray and position 1 is white, alternating after that.
		if ((position + 1) % 2 == 0) 
		{
			holder.layOut.setBackgroundColor(Color.WHITE);
		} 
		else 
		{
			holder.layOut.setBackgroundColor(0xffeeeeee);
		}
		if(!withStringArray) 
		{
			holder.textItem.setText(strList.get(position).toString());
		}
		else 
		{
			// Only element 0 of each array is shown, so each array needs at least one element.
			holder.textItem.setText(strArrayList.get(position)[0].toString());
		}
            return convertView;
    }
}
