/*
 * Backs a list whose row 0 is a search header (a text field and an automix button) and whose later
 * rows show artist names beside a play icon. The constructor inserts a copy of the first element
 * at index 0, so the data rows stay at positions 1 to n. Text typed in the header is tracked in
 * searchTerm. Both the keyboard action and the button send it to the activity's doArtistSearch.
 * Network results with a status other than 0 trigger a list refresh posted through handler.
 */
package com.torraria.bishop.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.activities.ArtistAutomixViewActivity;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;

import java.util.ArrayList;

public class ArtistAutomixAdapter extends BaseAdapter implements NetResultHandler, View.OnClickListener {
	private LayoutInflater mInflater;
	private ArrayList<NapTrack> naplist;
	/**
	 * Held as Object and cast to Context and ArtistAutomixViewActivity, so the constructor must
	 * receive an ArtistAutomixViewActivity or the casts throw ClassCastException.
	 */
	private Object activity = new Object();
	private Bitmap imagePlayButton ;
	/**
	 * The latest header text: seeded when the header is built, updated on every keystroke by the
	 * TextWatcher, and read by the automix button.
	 */
	private String searchTerm = "";
	
	/**
	 * A Handler made without a Looper binds to the looper of the thread that constructs the
	 * adapter, so posted refreshes run there.
	 */
	private final Handler handler = new Handler();
	
	    public ArtistAutomixAdapter(Object cxt,ArrayList<NapTrack> thumbsIds) {
	        mInflater = LayoutInflater.from((Context)cxt);
	        activity = cxt;
	        naplist = thumbsIds;
	        // Mutates the caller's list and throws IndexOutOfBoundsException if it is empty; for
	        // example [A, B] becomes [A, A, B], giving a header at 0 and A and B at 1 and 2.
	        naplist.add(0,thumbsIds.get(0));
	        // Decoded once here and shared by every data row.
	        imagePlayButton = BitmapFactory.decodeResource(((Context)activity).getResources(), R.drawable.play_small_dark);
	    }
	
	    public int getCount() {
	        return naplist.size();
	    }
	
	    public Object getItem(int position) {
	        return naplist.get(position);
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }

		/**
		 * A new view is inflated on every call and convertView is never reused, so each row gets
		 * fresh listeners and a fresh ViewHolder.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        WindowManager wm = (WindowManager) ((Context)activity).getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        int width = display.getWidth(); 
			
	        if(position == 0) {			
                convertView = mInflater.inflate(R.layout.artist_automix_cell, null);
                holder = new ViewHolder();
                holder.searchInput = (EditText) convertView.findViewById(R.id.artist_automix_search_Input);
                holder.searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                holder.searchInput.setOnEditorActionListener(
                		new TextView.OnEditorActionListener() {            	 
            	            @Override
            	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	                // Search on any editor action.
           	            	   ((ArtistAutomixViewActivity)activity).doArtistSearch(v.getText().toString(),(EditText)v);
            	                // Returning true consumes the editor action, so the keyboard's
            	                // default handling for it does not run.
            	                return true;
            	            }}
            			);
                // The text is restored before the watcher is attached, so this setText does not
                // reach the watcher; searchTerm is therefore seeded by hand on the next line.
                holder.searchInput.setText(AppVariables.artistAutomixSearchTerm);	
                searchTerm = holder.searchInput.getText().toString();
                holder.searchInput.addTextChangedListener(new TextWatcher()
                {
                    public void  afterTextChanged(Editable s) {
                    }
                    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void  onTextChanged(CharSequence s, int start, int before, int count) {
                    	// Appending an empty string turns the CharSequence into a String.
                    	searchTerm = s + "";
                    }
                });
                holder.automixButton = (Button) convertView.findViewById(R.id.artist_automix_automix_button);
                holder.automixButton.setOnClickListener(new View.OnClickListener() {
        			// The field is found by id in the activity's view tree rather than through the
        			// holder, and the stored searchTerm is passed instead of reading the field.
        			public void onClick(View v) {
        	    		   ((ArtistAutomixViewActivity)activity).doArtistSearch(searchTerm,
        	    				   (EditText)((ArtistAutomixViewActivity)activity).findViewById(R.id.artist_automix_search_Input));
        			}
                });
                convertView.setTag(holder);
	        } else {
	        	convertView = mInflater.inflate(R.layout.basic_list_cell, null);
	            holder = new ViewHolder();
	            holder.layOut = (RelativeLayout)convertView.findViewById(R.id.basic_list_cell_relative_layout);
	            holder.textItem = (TextView)convertView.findViewById(R.id.basic_list_item_text);	            
	            //alternate white and light gray
		            if ( (position + 1) % 2 == 0 ) {
	    	            // Uses 1-based parity: position 1 gives (1+1)%2 == 0 and is white,
	    	            // position 2 is light gray, and so on.
	    	            holder.layOut.setBackgroundColor(0xFFffffff);
	    	        } else {
	    	        	holder.layOut.setBackgroundColor(0xFFeeeeee);
	    	        } 	  
		            holder.playImageButton = (ImageView)convertView.findViewById(R.id.basic_list_item_icon);
		            holder.playImageButton.setImageBitmap(imagePlayButton);
		            holder.playImageButton.setPadding(0,4,0,0);
		            // Because index 0 holds the duplicate, position 1 shows the caller's original
		            // first artist.
		            holder.textItem.setText(naplist.get(position).artistName);	  
		            holder.textItem.setTextSize(18);
		            holder.textItem.setVisibility(View.VISIBLE);        
		            // The value 16 is Gravity.CENTER_VERTICAL.
		            holder.textItem.setGravity(16);
		            holder.textItem.setMinHeight(40);
		            holder.textItem.setTextColor(0xFF333333);
	        }
	        return convertView;
		}

		public void onClick(View v) {			
			v.getId();
		}
		
		/**
		 * Status 0 is ignored. Any other status posts notifyDataSetChanged to the handler's
		 * thread. Any exception, including a null response, is swallowed.
		 */
		public void netResultReceived(NetworkResponse netres) {
			try {
				switch (netres.responseStatus) {
					case 0:
						break;
					default:
						Runnable updater = new Runnable()
						{
						    public void run() {
						    	notifyDataSetChanged();
						    }
						};
	
						//update UI using the handler post
						handler.post(updater); 							
					   break;
					}
			} catch (Exception e){}
		}		
	
		/**
		 * The header row fills searchInput and automixButton, and the artist rows fill the other
		 * three fields.
		 */
		public class ViewHolder {
			RelativeLayout layOut;
			TextView textItem;
			ImageView playImageButton;
			EditText searchInput;   
			Button automixButton;
		}
}
