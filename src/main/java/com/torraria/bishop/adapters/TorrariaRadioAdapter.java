/*
 * Feeds a list screen whose first row is a search-and-history header and whose later rows show
 * genre names. The constructor inserts a copy of the first genre at index 0 of the caller's list,
 * so row positions index genrelist directly. getView builds the header from
 * radio_station_detail_cell and each other row from basic_list_cell, inflating a new view on every
 * call. The header wires its search field, automix button, more link and up to two recently played
 * tiles back to the owning AutomixViewActivity, which must be the object passed in. Network
 * results other than failures post notifyDataSetChanged through a Handler so the list is rebuilt
 * on that handler's thread.
 */
package com.torraria.bishop.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torraria.bishop.R;
import com.torraria.bishop.activities.AutomixViewActivity;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.util.NapFileUtils;

import java.util.ArrayList;

public class TorrariaRadioAdapter extends BaseAdapter implements NetResultHandler, View.OnClickListener {
	private NetworkController networkController;
	/**
	 * Replaced in the constructor by the owning context, which is later cast both to Context and
	 * to AutomixViewActivity.
	 */
	private Object pObject = new Object();
	private LayoutInflater mInflater;

	private ArrayList<NapTrack> genrelist;
	private ArrayList<NapTrack> recentlyPlayedList;
	/**
	 * Last text seen in the header's search field, kept so the automix button can search with it.
	 */
	private String searchTerm = "";	
	/**
	 * Created when the adapter is constructed, so it posts to the Looper of the constructing
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds the views of either row type: a header row fills only the search and history fields, a
	 * genre row only textItem and layOut.
	 */
	public class ViewHolder {
		TextView textItem;
		RelativeLayout layOut;
		
		EditText searchInput;
		TextView text_fixed_text_more;
		Button automixButton;
		TextView text_fixed_cold_text;
		
		RelativeLayout layout_radio_station_history1;
		RelativeLayout layout_radio_station_history2;
		RelativeLayout layout_automixed_history1;
		RelativeLayout layout_automixed_history2;
		ImageView image_radio_station1;
		ImageView image_radio_station2;
		ImageView image_automixed_history1;
		ImageView image_automixed_history2;
		TextView text_multi_artists_automix;
		TextView text_multi_artists_automix2;
	}

	/**
	 * genre_list must hold at least one entry, since get(0) runs before the insert, and that list
	 * object itself is modified. radio_list may be null, in which case the header shows no history
	 * tiles.
	 */
	public TorrariaRadioAdapter(Object pObject,
			ArrayList<NapTrack> genre_list, ArrayList<NapTrack> radio_list) {
		this.mInflater = LayoutInflater.from((Context) pObject);
		this.pObject = pObject;
		this.genrelist = genre_list;
		this.recentlyPlayedList = radio_list;
		// Position 0 is taken by the search/history header cell, so the first entry is duplicated
		this.genrelist.add(0, genre_list.get(0));
	}

	/**
	 * Counts the header row too, e.g. three genres passed in give four rows.
	 */
	public int getCount() {
		return this.genrelist.size();
	}

	public Object getItem(int i) {
		return this.genrelist.get(i);
	}

	public long getItemId(int i) {
		return (long) i;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		WindowManager wm = (WindowManager) ((Context) this.pObject).getSystemService("window");
		Display display = wm.getDefaultDisplay();
		display.getWidth();
		// Neither branch reuses convertView; each call inflates a fresh row, so the header is
		// rebuilt from recentlyPlayedList on every bind.
		if(position == 0) {
			convertView = this.mInflater.inflate(R.layout.radio_station_detail_cell, null);
			holder = new ViewHolder();
			holder.searchInput = (EditText) convertView.findViewById(R.id.automix_search_Input);
			// 3 is EditorInfo.IME_ACTION_SEARCH. The listener below runs the artist search for any
			// editor action and returns true to consume it.
			holder.searchInput.setImeOptions(3);
			holder.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).doArtistSearch(v.getText().toString(), (EditText) v);
					return true;
				}
			});
			holder.searchInput.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable arg0) {
				}

				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				public void onTextChanged(CharSequence s, int arg1, int arg2,int arg3) {
					// Keeps searchTerm in step with every edit of the field.
					TorrariaRadioAdapter.this.searchTerm = "" + s;
				}
			});
			holder.automixButton = (Button) convertView.findViewById(R.id.radio_station_automix_button);
			holder.automixButton.setOnClickListener(new View.OnClickListener() {
				// Searches with the stored term and finds the field through the activity's
				// findViewById rather than this row's holder.
				public void onClick(View v) {
					((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).doArtistSearch(TorrariaRadioAdapter.this.searchTerm, (EditText) ((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).findViewById(R.id.automix_search_Input));
				}
			});
			holder.text_fixed_text_more = (TextView) convertView.findViewById(R.id.text_fixed_text_more);
			holder.text_fixed_text_more.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).goToRecentlyPlayedView();
				}
			});
			holder.text_fixed_cold_text = (TextView) convertView.findViewById(R.id.text_fixed_cold_text);
			holder.layout_radio_station_history1 = (RelativeLayout) convertView.findViewById(R.id.layout_radio_station_history1);
			holder.layout_radio_station_history2 = (RelativeLayout) convertView.findViewById(R.id.layout_radio_station_history2);
			holder.layout_automixed_history1 = (RelativeLayout) convertView.findViewById(R.id.layout_automixed_history1);
			holder.layout_automixed_history2 = (RelativeLayout) convertView.findViewById(R.id.layout_automixed_history2);
			// All four history tiles start hidden; the loop below shows the ones that match the
			// first two recently played entries.
			holder.layout_radio_station_history1.setVisibility(View.GONE);
			holder.layout_radio_station_history2.setVisibility(View.GONE);
			holder.layout_automixed_history1.setVisibility(View.GONE);
			holder.layout_automixed_history2.setVisibility(View.GONE);

			holder.image_radio_station1 = (ImageView) convertView.findViewById(R.id.image_radio_station1);
			holder.image_radio_station2 = (ImageView) convertView.findViewById(R.id.image_radio_station2);
			holder.image_automixed_history1 = (ImageView) convertView.findViewById(R.id.image_automixed_history1);
			holder.image_automixed_history2 = (ImageView) convertView.findViewById(R.id.image_automixed_history2);
			holder.text_multi_artists_automix = (TextView) convertView.findViewById(R.id.text_multi_artists_automix);
			holder.text_multi_artists_automix2 = (TextView) convertView.findViewById(R.id.text_multi_artists_automix2);
			
			((AutomixViewActivity)pObject).registerForContextMenu(holder.image_radio_station1);
			((AutomixViewActivity)pObject).registerForContextMenu(holder.image_radio_station2);
			((AutomixViewActivity)pObject).registerForContextMenu(holder.image_automixed_history1);
			((AutomixViewActivity)pObject).registerForContextMenu(holder.image_automixed_history2);
			
			if(TorrariaRadioAdapter.this.recentlyPlayedList != null){
				int no_recenly_played = TorrariaRadioAdapter.this.recentlyPlayedList.size();
				// The cold-start text is shown only when the history list is empty.
				if(no_recenly_played == 0){
					holder.text_fixed_cold_text.setVisibility(View.VISIBLE);
				}else{
					holder.text_fixed_cold_text.setVisibility(View.GONE);
				}
				
				// Records whether entry 0 is an automix (stationId starting with 'N'); that
				// decides which tile entry 1 goes into.
				boolean didShowAutomixedAtFirst = false;
				
				// At most two entries are shown, since the loop stops when i reaches 2.
				for(int i = 0; i< no_recenly_played; i++){
					if (i == 2)
						break;
					
					// stationId must be non-empty because charAt(0) is read. Ids not starting with
					// 'N' go to a radio-station tile, the rest to an automixed tile.
					if(TorrariaRadioAdapter.this.recentlyPlayedList.get(i).stationId.charAt(0) != 'N'){
						Bitmap imageBitmap = null;
						// An OutOfMemoryError or any other exception while loading the cached
						// image leaves imageBitmap null, and the tile keeps its default
						// background.
						try{
							imageBitmap = NapFileUtils.cachedImageForId(TorrariaRadioAdapter.this.recentlyPlayedList.get(i).stationId, true);
						}catch (OutOfMemoryError outError){
							
						}catch (Exception e){
							imageBitmap = null;
							e.printStackTrace();
						} 
						
						if(i==0){
							Log.e("", "radio station 1");
							holder.layout_radio_station_history1.setVisibility(View.VISIBLE);
							if(imageBitmap != null){
								holder.image_radio_station1.setImageBitmap(imageBitmap);
								// The transparent background is applied only once a bitmap is
								// present.
								holder.image_radio_station1.setBackgroundResource(R.drawable.transparent);
							}
							// Click and long click both open the activity's context menu for entry
							// 0; the long-click handler returns true to consume the press.
							holder.image_radio_station1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(0));
								}
							});
							
							
							holder.image_radio_station1.setOnLongClickListener (new View.OnLongClickListener () {
								public boolean onLongClick (View v) {
								          	((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(0));
								        	return true;
								    }
							});
						}else if(didShowAutomixedAtFirst == true){
							holder.layout_radio_station_history1.setVisibility(View.GONE);
							holder.layout_radio_station_history2.setVisibility(View.VISIBLE);
							if(imageBitmap != null){
								holder.image_radio_station2.setImageBitmap(imageBitmap);
								holder.image_radio_station2.setBackgroundResource(R.drawable.transparent);
							}
							
							holder.layout_automixed_history1.setVisibility(View.VISIBLE);
							holder.layout_automixed_history2.setVisibility(View.GONE);
							holder.image_radio_station2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(1));
								}
							});
							holder.image_radio_station2.setOnLongClickListener (new View.OnLongClickListener () {
								public boolean onLongClick (View v) {
								          	((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(1));
								        	return true;
								    }
							});
						}else{
							holder.layout_radio_station_history1.setVisibility(View.VISIBLE);
							holder.layout_radio_station_history2.setVisibility(View.VISIBLE);
							if(imageBitmap != null){
								holder.image_radio_station2.setImageBitmap(imageBitmap);
								holder.image_radio_station2.setBackgroundResource(R.drawable.transparent);
							}
							
							holder.layout_automixed_history1.setVisibility(View.GONE);
							holder.layout_automixed_history2.setVisibility(View.GONE);
							holder.image_radio_station2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(1));
								}
							});
							holder.image_radio_station2.setOnLongClickListener (new View.OnLongClickListener () {
								public boolean onLongClick (View v) {
								          	((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(1));
								        	return true;
								    }
							});
						}
					}else{
						// Entry 0 is an automix: its description plus " + Related Artists" labels
						// the first automix tile, e.g. "X" becomes "X + Related Artists".
						if(i==0){
							holder.layout_radio_station_history1.setVisibility(View.GONE);
							holder.layout_automixed_history1.setVisibility(View.VISIBLE);
							
							didShowAutomixedAtFirst = true;
							holder.text_multi_artists_automix.setText(recentlyPlayedList.get(i).stationDesc + " + Related Artists");
							holder.image_automixed_history1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(0));
								}
							});
							
							holder.image_automixed_history1.setOnLongClickListener (new View.OnLongClickListener () {
								public boolean onLongClick (View v) {
								          	((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(0));
								        	return true;
								    }
							});
						}else if(didShowAutomixedAtFirst == true){
							holder.text_multi_artists_automix2.setText(recentlyPlayedList.get(i).stationDesc + " + Related Artists");
							holder.layout_automixed_history2.setVisibility(View.VISIBLE);
							
							holder.layout_radio_station_history1.setVisibility(View.GONE);
							holder.layout_radio_station_history2.setVisibility(View.GONE);
							
							holder.image_automixed_history2.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(1));
								}
							});
							
							holder.image_automixed_history2.setOnLongClickListener (new View.OnLongClickListener () {
								public boolean onLongClick (View v) {
								          	((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(1));
								        	return true;
								    }
							});
						}else{
							holder.text_multi_artists_automix.setText(recentlyPlayedList.get(i).stationDesc + " + Related Artists");
							holder.layout_automixed_history1.setVisibility(View.VISIBLE);
							holder.layout_automixed_history2.setVisibility(View.GONE);
							
							holder.layout_radio_station_history1.setVisibility(View.VISIBLE);
							holder.layout_radio_station_history2.setVisibility(View.GONE);
							
							holder.image_automixed_history1.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(1));
								}
							});
							holder.image_automixed_history1.setOnLongClickListener (new View.OnLongClickListener () {
								public boolean onLongClick (View v) {
								          	((AutomixViewActivity) TorrariaRadioAdapter.this.pObject).invokeContextMenu(v, (NapTrack) TorrariaRadioAdapter.this.recentlyPlayedList.get(1));
								        	return true;
								    }
							});
						}
					}
				}
			}
			
			convertView.setTag(holder);
		} else {
			convertView = this.mInflater.inflate(R.layout.basic_list_cell, null);
			holder = new ViewHolder();
			holder.layOut = (RelativeLayout) convertView.findViewById(R.id.basic_list_cell_relative_layout);
			holder.textItem = (TextView) convertView.findViewById(R.id.basic_list_item_text);
			// Backgrounds alternate by position: position 1, the first real genre, gets white
			// (-1), position 2 gets -1118482, and so on.
			if ((position + 1) % 2 == 0) {
				holder.layOut.setBackgroundColor(-1);
			} else {
				holder.layOut.setBackgroundColor(-1118482);
			}
			// The position maps straight into genrelist because the duplicate at index 0 shifts
			// every genre up by one.
			holder.textItem.setText(this.genrelist.get(position).genreName);
			holder.textItem.setMinHeight(40);
			holder.textItem.setTextSize(18.0f);
			holder.textItem.setTextColor(-13421773);
		}
		return convertView;
	}

	public void onClick(View view) {
		view.getId();
	}

	public void netResultReceived(NetworkResponse netres) {
		Runnable updater;
		try {
			// Failure responses are ignored; any other status posts notifyDataSetChanged to the
			// handler, so getView reruns on the handler's thread. Any exception thrown here is
			// swallowed.
			if (netres.responseStatus != NetworkController.NET_RES_FAILURE) {
				updater = new Runnable() {
					public void run() {
						TorrariaRadioAdapter.this.notifyDataSetChanged();
					}
				};
				this.handler.post(updater);
			}
		} catch (Exception e) {
		}
	}
}
