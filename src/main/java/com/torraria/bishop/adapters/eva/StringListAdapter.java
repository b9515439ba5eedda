/*
 * Shows either a list of strings or a list of string arrays in rows of the basic_list_cell layout;
 * for arrays, each row shows the first element. The constructor fixes the mode. withStringArray
 * picks which list getCount, getItem and getView read, and withIcon adds a play-icon background to
 * each newly inflated row.
 */
package com.torraria.bishop.adapters.eva;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torraria.bishop.R;

import java.io.Serializable;
import java.util.ArrayList;

public class StringListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> strList;
	private ArrayList<String[]> strArrayList;
	private boolean withStringArray;
	private boolean withIcon = false;
	private Bitmap imageAlbum;
	
	public StringListAdapter(Context context, ArrayList<String> list) {
		this.mInflater = LayoutInflater.from(context);
		this.strList = list;
		withStringArray = false;
	}
	
	/**
	 * The boxed Boolean keeps this overload apart from the array one after erasure, and the list's
	 * element type decides which overload is called. A null Boolean throws on unboxing.
	 */
	public StringListAdapter(Context context, ArrayList<String> list, Boolean withIcon) {
		this.mInflater = LayoutInflater.from(context);
		this.strList = list;
		withStringArray = false;
		this.withIcon = withIcon;
	}
	
	/**
	 * Stores only the array list, and withIcon stays false in this mode.
	 */
	public StringListAdapter(Context context, ArrayList<String[]> list, boolean withArray) {
		this.mInflater = LayoutInflater.from(context);
		this.strArrayList = list;
		withStringArray = withArray;
	}
	
	@Override
	public int getCount() {
		// Reads whichever list the constructor stored, as withStringArray selects.
		if (!withStringArray) return strList.size();
		else return strArrayList.size(); 
	}

	@Override
	public Object getItem(int position) {
		// String and String[] are both Serializable, so this cast cannot fail.
		if (!withStringArray) return (Serializable)strList.get(position);
		else return (Serializable)strArrayList.get(position); 
	}

	@Override
	public long getItemId(int position) {
		return position; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.basic_list_cell, null);

            holder = new ViewHolder();
            holder.layOut = (RelativeLayout) convertView.findViewById(R.id.basic_list_cell_relative_layout);
            // The icon is looked up and styled only at inflation and only when withIcon is set;
            // otherwise imageItem stays null.
            if (withIcon) {
	            holder.imageItem = (ImageView) convertView.findViewById(R.id.basic_list_item_icon);
	            holder.imageItem.setBackgroundResource(R.drawable.play_icon_off);
            }
            holder.textItem = (TextView) convertView.findViewById(R.id.basic_list_item_text);
            holder.textItem.setTextColor(Color.WHITE); 
            
            convertView.setTag(holder);
        } else 
            holder = (ViewHolder) convertView.getTag();
        
        if (!withStringArray)
        	holder.textItem.setText(strList.get(position).toString());
        else
        	holder.textItem.setText(strArrayList.get(position)[0].toString());

		return convertView;
	}
	
	public class ViewHolder {
        ImageView imageItem;
        RelativeLayout layOut;
        TextView textItem;
	}

}
