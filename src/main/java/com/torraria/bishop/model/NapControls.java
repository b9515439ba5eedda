/*
 * Plain holder of references to the player's buttons, album text and images, so other code can
 * reach these views.
 */
package com.torraria.bishop.model;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class NapControls {

	// holds player controls
	public ImageButton playButton;
	public ImageButton autoMixButton;
	public ImageButton saveButton;
	public TextView albumInfo;
	public ImageView albumImage;
	public ImageView albumSmImage;
	public ImageView barImage;
}
