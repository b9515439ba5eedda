/*
 * Shows a dimmed popup menu with four buttons and reports the pressed one to the caller through a
 * result Intent. A click stores a bt_index extra and then finishes. Play now, add to queue and
 * save to playlist give 0, 1 and 2 with result code 0; any other button gives 3 with result code
 * 1. Touch and focus listeners work as a pair: a press moves focus onto the button, and the focus
 * change swaps its background, text colour and, for play now, its icon.
 */
package com.torraria.bishop.activities.eva;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.torraria.bishop.R;

public class CustomMenuActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, View.OnFocusChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Dims whatever lies behind this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Requests garbage collection and then pauses about half a second on the calling thread
		// before the layout is set; an interrupted sleep is ignored.
		Runtime.getRuntime().gc();
		
		try {
			Thread.sleep(500);
		} catch (Exception e) {

		}
     	
		// Every button gets the same three listeners, so the shared handlers tell the buttons
		// apart by view id.
		setContentView(R.layout.custom_context_menu);

		((Button) findViewById(R.id.cm_play_now))
				.setOnClickListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_add_to_queue))
				.setOnClickListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_save_to_playlist))
				.setOnClickListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_cancel))
				.setOnClickListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_play_now))
				.setOnTouchListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_add_to_queue))
				.setOnTouchListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_save_to_playlist))
				.setOnTouchListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_cancel))
				.setOnTouchListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_play_now))
				.setOnFocusChangeListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_add_to_queue))
				.setOnFocusChangeListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_save_to_playlist))
				.setOnFocusChangeListener(CustomMenuActivity.this);

		((Button) findViewById(R.id.cm_cancel))
				.setOnFocusChangeListener(CustomMenuActivity.this);

	}

	/**
	 * Any id other than the first three, cancel included, falls to the last branch with index 3
	 * and result code 1. The caller can use that code to tell a cancel from an action.
	 */
	public void onClick(View view) {

		Intent i = new Intent();

		if (view.getId() == R.id.cm_play_now) {

			i.putExtra("bt_index", 0);
			setResult(0, i);

		} else if (view.getId() == R.id.cm_add_to_queue) {

			i.putExtra("bt_index", 1);
			setResult(0, i);

		} else if (view.getId() == R.id.cm_save_to_playlist) {

			i.putExtra("bt_index", 2);
			setResult(0, i);

		} else {

			i.putExtra("bt_index", 3);
			setResult(1, i);

		}
		
		// Finishes after every click, so the menu yields exactly one choice.
		finish();
	}

	/**
	 * Focused buttons get the over background and dark text, unfocused ones the off background and
	 * white text; only play now also swaps its left icon. Ids not listed change nothing.
	 */
	private void setImageFocusChanged(int resId, boolean hasFocus) {

		if (resId == R.id.cm_play_now) {

			if (hasFocus) {
				
				((Button) findViewById(R.id.cm_play_now)).setBackgroundResource(R.drawable.play_overlay_over);
				
				((Button) findViewById(R.id.cm_play_now)).setTextColor(0xFF3F403E);
				((Button) findViewById(R.id.cm_play_now)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_over, 0, 0, 0);

			} else {
				
				((Button) findViewById(R.id.cm_play_now)).setBackgroundResource(R.drawable.play_overlay_off);

				((Button) findViewById(R.id.cm_play_now)).setTextColor(0xFFffffff);
				((Button) findViewById(R.id.cm_play_now)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_icon_off, 0, 0, 0);

			}

		} else if (resId == R.id.cm_add_to_queue) {

			if (hasFocus) {

				((Button) findViewById(R.id.cm_add_to_queue)).setBackgroundResource(R.drawable.play_overlay_over);
				
				((Button) findViewById(R.id.cm_add_to_queue)).setTextColor(0xFF3F403E);

			} else {

				((Button) findViewById(R.id.cm_add_to_queue)).setBackgroundResource(R.drawable.play_overlay_off);
				
				((Button) findViewById(R.id.cm_add_to_queue)).setTextColor(0xFFffffff);

			}

		} else if (resId == R.id.cm_save_to_playlist) {

			if (hasFocus) {

				((Button) findViewById(R.id.cm_save_to_playlist)).setBackgroundResource(R.drawable.play_overlay_over);
				
				((Button) findViewById(R.id.cm_save_to_playlist)).setTextColor(0xFF3F403E);

			} else {

				((Button) findViewById(R.id.cm_save_to_playlist)).setBackgroundResource(R.drawable.play_overlay_off);
				
				((Button) findViewById(R.id.cm_save_to_playlist)).setTextColor(0xFFffffff);

			}

		} else if (resId == R.id.cm_cancel) {

			if (hasFocus) {

				((Button) findViewById(R.id.cm_cancel)).setBackgroundResource(R.drawable.play_overlay_over);
				
				((Button) findViewById(R.id.cm_cancel)).setTextColor(0xFF3F403E);

			} else {

				((Button) findViewById(R.id.cm_cancel)).setBackgroundResource(R.drawable.play_overlay_off);
				
				((Button) findViewById(R.id.cm_cancel)).setTextColor(0xFFffffff);

			}

		}

	}

	public void onFocusChange(View v, boolean hasFocus) {
		
		setImageFocusChanged(v.getId(), hasFocus);
		
		return;
	}

	/**
	 * On a press the touched button takes focus, which triggers the restyling in onFocusChange.
	 * Returning false lets the normal click handling still run.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!v.hasFocus()) {
				v.requestFocus( );
			}
		}

		return false;
	}
}
