/*
 * Lets the user save either the selected tracks or the player queue as a new named playlist, or
 * append them to one of their existing playlists. On creation it checks that the user is signed in
 * and fetches the user's playlists, which are bound to a list view. Typing a name and pressing
 * Enter or SAVE creates a new playlist. Tapping a listed playlist first fetches its tracks and
 * then saves those tracks plus the new ones. The flags savingToPlaylist and isTracksRequest are
 * set before each network call, and netResultReceived reads them to tell which of the three
 * requests has answered.
 */
package com.torraria.bishop.activities.eva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torraria.bishop.AppConstants;
import com.torraria.bishop.AppVariables;
import com.torraria.bishop.R;
import com.torraria.bishop.adapters.eva.NapListAdapter;
import com.torraria.bishop.controllers.NetResultHandler;
import com.torraria.bishop.controllers.NetworkController;
import com.torraria.bishop.controls.CustomListView;
import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;
import com.torraria.bishop.service.MusicPlayerService;
import com.torraria.bishop.util.NapUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Extends Activity Class: Activity that saves the selected tracks or the play queue
 * to a new or an existing playlist.
 */
public class SavePlaylistActivity extends BishopActivity implements NetResultHandler, View.OnClickListener,
        DialogInterface.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Copied from each response that is not a favourite confirmation; it is recorded only and not
     * read elsewhere in this class.
     */
    private int errorCode;
    public int errorCount = 0;

    /**
     * Lets the anonymous runnables and listeners below reach the activity as a Context.
     */
    final Context context = this;

    private String playlistInput;
    /**
     * Passed to every progress and error dialog, so their buttons are routed to
     * onClick(DialogInterface, int).
     */
    final DialogInterface.OnClickListener dialogListener = this;

    private final Handler handler = new Handler();
    private boolean isTorrariaPlaylist;
    private NapListAdapter playListAdapter;
    private String selectedPlaylistId;
    private String selectedPlaylistDesc;
    private String selectedPlaylistUrl;
    private String selectedPlaylistImageUrl;
    private AlertDialog errorDialog;

    private String selectedPlaylistFullDesc;
    /**
     * Only ever set to false in this class.
     */
    private boolean playPlaylistClicked = false;
    private boolean savingToPlaylist = false;
    /**
     * Holds the tracks sent to the server. For a new playlist it holds just the tracks to add. For
     * an existing playlist it first holds that playlist's fetched tracks, and the new ones are
     * appended after them.
     */
    private ArrayList<NapTrack> listToSave = new ArrayList<NapTrack>();
    /**
     * True while a playlist's tracks are being fetched, so a successful answer is treated as a
     * track list rather than as the user's playlists.
     */
    private boolean isTracksRequest = false;


    /**
   * System called when activity saved: store the entered playlist name and end any network process
     * @param savedInstanceState
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
      // Save the current state and end any network process
      savedInstanceState.putBoolean("isInConnectingState", isInConnectingState);
      // Any running transaction is closed here and the connecting flag cleared, so no callback
      // arrives for a screen that is being torn down. The saved flag reflects the state before it
      // was cleared.
      if (isInConnectingState){
          networkController.closeNetwork();
      }
      isInConnectingState = false;
      if (progressDialog != null){
          progressDialog.dismiss();
      }
      // The typed name is kept so a recreated screen can show it again in onRestoreInstanceState.
      EditText text = (EditText) findViewById(R.id.PlaylistInput);
      savedInstanceState.putString("playlistInput", text.getText().toString());

      super.onSaveInstanceState(savedInstanceState);
  }

    /**
   * New Instance has been started : restore the entered playlist name
     * @param savedInstanceState
   */
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
          // Only the typed name is read back; the saved connecting flag is not restored here.
          playlistInput = savedInstanceState.getString("playlistInput");
         EditText text = (EditText) findViewById(R.id.PlaylistInput);
         text.setText(playlistInput);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the save to playlist screen view
        setContentView(R.layout.save_to_playlist_screen);
        int cnt;
        // A null playlistToSave means the play queue is being saved; otherwise the selected tracks
        // are saved. savePlaylists uses the same rule.
        if (AppVariables.playlistToSave == null){
            // saving queue
            cnt = MusicPlayerService.playerQueue.size();
        }
        else{
            cnt = AppVariables.playlistToSave.size();
        }
        // With no tracks to save the screen is closed. finish() does not return from onCreate, so
        // the rest of the setup below still runs.
        if (cnt >1){
            String text = "You have selected (" + cnt + ") songs to save";
        }
        else{
            if (cnt == 1){
            }
            else{
                // no songs to save.  exit;
                finish();
            }
        }

        EditText textView = (EditText) findViewById(R.id.PlaylistInput);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                boolean retval = false;
                // Reacts only to the key-down of Enter, and only while no request is in flight, so
                // holding or repeating the key cannot start a second save. Returning true consumes
                // the key; an empty name leaves it unhandled.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && !isInConnectingState) {
                    EditText text = (EditText) findViewById(R.id.PlaylistInput);
                    if (text.getText().length() < 1) {
                        retval = false;
                    } else {
                        savePlaylists(null, null);
                        retval = true;
                    }
                }
                return retval;
            }
        });


        // This listener saves when the name is not empty. For a signed-in user it is replaced at
        // the end of onCreate by this activity's own onClick(View), which applies the same check.
        Button buttonView = (Button) findViewById(R.id.napList_playlistall_view_List_button0);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Log.d("", "button_save clicked");
                EditText text = (EditText) findViewById(R.id.PlaylistInput);
                if (text.getText().length() < 1) {
                } else {
                    savePlaylists(null, null);
                }
            }
        });

        // don't have user name and password in memory
        if (AppVariables.user == null){
            needToLogin();
        }
        else if (AppVariables.user.authId == null || "".equals(AppVariables.user.authId) || "anonymous_user".equals(AppVariables.user.authId)){
            needToLogin();
        }
        else {
            // load the playlist
            requestPlaylistWithUserId();

            // Unlike WelcomeActivity, this registers the navigation bar handler only for a
            // signed-in user.
            bishop.setNavBarHandler(this);
            bishop.getnavBarListener().setOnIconID(-1);

            findViewById(R.id.PlaylistInput).requestFocus();

            // check the config and set the activity
            redirectActivity(this);

            // The listeners are set to this activity so the focus and touch handlers can restyle
            // the button. The off-state icon and the SAVE label are then applied.
            buttonView = (Button) findViewById(R.id.napList_playlistall_view_List_button0);
            buttonView.setOnClickListener(this);
            buttonView.setOnTouchListener(this);
            buttonView.setOnFocusChangeListener(this);
            buttonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.save_to_playlist_icon_off, 0, 0, 0);
            buttonView.setText("SAVE");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The screen closes whenever it stops being visible, so it never stays in the back stack.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up any left over network trans-actions
        if (isInConnectingState){
            networkController.closeNetwork();
        }
        isInConnectingState = false;
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Compares the name without regard to case against the descriptions of the loaded playlists.
     * For example, "Road Trip" matches an existing "road trip". On the first match it posts an
     * error dialog to the UI thread and returns true; with no loaded playlists it returns false.
     */
    private boolean isPlaylistAlreadyExists(final String playlistName){
        int sz = AppVariables.playlistsNapTrack.size();
        boolean foundMatch = false;
        for (int i = 0; i< sz;i++){
            String desc = (AppVariables.playlistsNapTrack.get(i)).playlistDesc;
            if (playlistName.equalsIgnoreCase(desc)){
                foundMatch = true;
                runOnUiThread(new Runnable(){
                    public void run() {
                        new AlertDialog.Builder(SavePlaylistActivity.this)
                                .setMessage(R.string.playlist_error_msg)
                                .setNeutralButton(getText(R.string.ok_button_text),
                                        null).show();
                    }});
                break;
            }
        }
        return foundMatch;
    }
    /**
     * When called with two nulls it creates a new playlist named from the input field. When called
     * from netResultReceived with an existing id and name, it appends to that playlist. In that
     * case listToSave already holds the playlist's current tracks, so 3 existing plus 2 selected
     * sends 5 tracks.
     */
    private void savePlaylists(final String playlistIdFromList, final String playlistNameFromList) {
        boolean saveQueue = false;
        if (AppVariables.playlistToSave == null){
            // saving queue
            saveQueue = true;
        }
        // Re-checks the source on every call, because the queue or the selection may have emptied
        // since onCreate counted it.
        if (saveQueue && MusicPlayerService.playerQueue.size() < 1){
            // no songs to save in the queue
            return;
        }
        if (!saveQueue && AppVariables.playlistToSave.size() < 1){
            // no songs to save for the tracks list
            return;
        }
        String playlistName = playlistNameFromList;
        if (playlistName == null){
            EditText playlistInput = (EditText) findViewById(R.id.PlaylistInput);
            playlistName = playlistInput.getText().toString();
            // Only typed names are checked for duplicates, since a name picked from the list is
            // meant to match an existing playlist. When a duplicate is found the dialog is already
            // shown, so the method just returns.
            if (isPlaylistAlreadyExists(playlistName)) return; // a message has been displayed
        }

        runOnUiThread(new Runnable(){
            public void run() {
                progressDialog = NapUtils.showProgressDialogWithButton(context, getText(R.string.progress_dialog_loading_text),
                        getText(R.string.cancel_text), dialogListener);
            }});

        // Marks the next successful response as the save result, which makes netResultReceived
        // close the screen.
        savingToPlaylist = true;
        isInConnectingState = true;
        // Clearing only for a new playlist keeps the fetched tracks of an existing playlist at the
        // front of the list.
        if (playlistIdFromList == null){
            // new playlist: start from an empty list
            listToSave.clear();
        }
        if (saveQueue){
            listToSave.addAll(MusicPlayerService.playerQueue);
        }
        else{
            listToSave.addAll(AppVariables.playlistToSave);
        }
        // A null playlist id asks the server for a new playlist with the given name; a non-null id
        // updates that playlist.
        this.networkController.savePlaylistTransaction_(AppVariables.user.authId, playlistIdFromList, playlistName, listToSave, this);
    }
    /**
     * The request is keyed by selectedPlaylistId, which the list's item click handler sets before
     * this runs. The URL argument is not passed to the network call.
     */
    private void requestTracksByPlaylist(final String playlistTracksUrl){
        isTracksRequest = true;
        savingToPlaylist = false;
        // Display progress dialog
        runOnUiThread(new Runnable(){
            public void run() {
                progressDialog = NapUtils.showProgressDialogWithButton(context, getText(R.string.progress_dialog_loading_text),
                        getText(R.string.cancel_text), dialogListener);
            }});

        // Hand over to a network handler for processing
        this.networkController = NetworkController.getInstance();

        isInConnectingState = true;
        this.networkController.tracksByMyPlaylistIdTransaction_(selectedPlaylistId, this);
    }
    /**
     * Start the network transaction: display a progress dialog, then launch the handler with this as it's call backs.
     *
     * currently using user's credential
     */
    private void requestPlaylistWithUserId() {
        // Clears both flags so the answer is read as the user's playlist list.
        isTracksRequest = false;
        // Display progress dialog
        runOnUiThread(new Runnable(){
            public void run() {
                progressDialog = NapUtils.showProgressDialogWithButton(context, getText(R.string.progress_dialog_loading_text),
                getText(R.string.cancel_text), dialogListener);
            }});

        // Hand over to a network handler for processing
          this.networkController = NetworkController.getInstance();

        isInConnectingState = true;
        savingToPlaylist = false;
        this.networkController.myPlaylistsTransaction_(AppVariables.user.authId, this);

    }


    /**
     * Does nothing when the user has no playlists, so the list view stays empty. The adapter and
     * its listeners are created only once. Later calls reattach the same adapter and notify it,
     * because the shared playlist list it wraps has been refilled in place.
     */
    private void bindPlayList(){

        if (AppVariables.playlistsNapTrack.size()  >= 1) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (playListAdapter == null){
                        playListAdapter = new NapListAdapter(
                                context, AppVariables.playlistsNapTrack,
                                AppConstants.listType_playlists_noImage, null);
                        ((CustomListView) findViewById(R.id.napList_playlistall_view_List)).setAdapter(playListAdapter);
                        ((CustomListView) findViewById(R.id.napList_playlistall_view_List))
                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    public void onItemClick(final AdapterView<?> lv, final View v, final int position,
                                                            final long id) {
                                        // The row id is used as the index into the shared playlist
                                        // list. The selected playlist's fields are kept so that,
                                        // once its tracks arrive, savePlaylists can be called with
                                        // its id and description.
                                        selectedPlaylistId =  (AppVariables.playlistsNapTrack.get((int) id)).playlistId;
                                        selectedPlaylistDesc = (AppVariables.playlistsNapTrack.get((int) id)).playlistDesc;
                                        selectedPlaylistUrl =  ((AppVariables.playlistsNapTrack.get((int) id))).playlistTracksUrl;
                                        selectedPlaylistImageUrl = (AppVariables.playlistsNapTrack.get((int) id)).playlistImageUrl;
                                        selectedPlaylistFullDesc=  (AppVariables.playlistsNapTrack.get((int) id)).playlistFullDesc;
                                        goToSelectedItemDetail(selectedPlaylistUrl);
                                    }
                                });

                        ((CustomListView) findViewById(R.id.napList_playlistall_view_List))
                                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    public void onItemSelected(final AdapterView parentView,
                                                               final View childView, final int position, final long id) {

                                        // Any selection change, such as moving through the list
                                        // with a D-pad, counts as user activity for the global
                                        // timer.
                                        AppVariables.gTimer = 0;// reset global
                                        // timer

                                    }
                                    public void onNothingSelected(final AdapterView parentView) {
                                    }

                                });
                    }
                    else {

                        ((CustomListView) findViewById(R.id.napList_playlistall_view_List)).setAdapter(playListAdapter);
                        playListAdapter.notifyDataSetChanged();
                        setProgressBarIndeterminateVisibility(true);
                    }

                }
            });
        }
    }
    /**
     * Gets called when the network has a response to give this activity.
     *
     * @param netres
     *            - the incoming data as a network response object
     */
    @Override
    public void netResultReceived(final NetworkResponse netres) {
        // A success that carries an artist name is treated as a favourite confirmation. It only
        // shows a toast and leaves the progress dialog and the connecting flag as they are.
        if (netres.responseStatus == NetworkController.NET_RES_SUCCESS
            && netres.artistName != null) {
          showFavoriteToast();
        }
        else {
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            errorCode = netres.errorCode;

            isInConnectingState = false;
            // A success that is not a favourite confirmation has three meanings, told apart by the
            // flags. A finished save closes the screen. The user's playlists replace the shared
            // list and are bound. A playlist's tracks replace listToSave and trigger the save into
            // that playlist.
            if (netres.responseStatus == NetworkController.NET_RES_SUCCESS) {
                if (savingToPlaylist){
                    // pop this screen and return
                    finish();
                }
                else {
                    if (!isTracksRequest){
                        AppVariables.playlistType = AppConstants.type_myPlaylists;
                        AppVariables.playlistsNapTrack.clear();
                        // The response is used as a raw collection; it is assumed to hold the item
                        // type the shared list expects.
                        AppVariables.playlistsNapTrack.addAll((Collection) netres.response);
                        bindPlayList();
                    }
                    else{
                        // received tracks list
                        listToSave.clear();
                        listToSave.addAll((Collection) netres.response);
                        // store the results and save the playlist
                        savePlaylists(selectedPlaylistId, selectedPlaylistDesc);
                    }
                }
            } else {
                String errorMessage = netres.errorCodeName;

              // An unauthorized status name, compared without regard to case, hands control to the
              // session error flow. Any other named error is shown as an alert whose button comes
              // back through dialogListener.
              if (netres.responseStatus == NetworkController.NET_RES_FAILURE) {
                  if (netres.errorCodeName != null) {
                      if (netres.errorCodeName.trim().equalsIgnoreCase("401 UNAUTHORIZED".trim())) {
                            sessionError();
                        } else {//display error message
                            final String errorMessage1 = netres.errorCodeName;
                            runOnUiThread(new Runnable(){
                                public void run() {
                                    errorDialog = NapUtils.showAlertDialogWithButton(context, errorMessage1,
                                            getText(R.string.ok_button_text),dialogListener);
                                }
                            });
                        }
                    } else {
                        // When the failure has no error name, a generic message is only logged and
                        // no dialog is shown.
                        runOnUiThread(new Runnable(){
                            public void run() {
                                String errorCode1 = "Unexpected Error, Please try again later";
                                switch (0){
                                    case 405:
                                        errorCode1 = "Your account was signed out due to either a long period of inactivity or being signed in on another computer or device. Please tap OK to sign in again.";
                                        break;
                                }
                                Log.d("", errorCode1);
                            }});
                    }
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The superclass handles the dialog buttons. It gets this class's current error alert
        // first so it can tell which dialog was pressed.
        super.errorDialog = errorDialog;
        super.onClick(dialog, which);
    }


    /**
     * Requests the tracks of the selected playlist.
     *
     * @param selectedId
     *            - The  url of the selected item.
     */
    private void goToSelectedItemDetail(final String selectedId) {
        // Selecting a playlist always leads to fetching its tracks; nothing is played from here.
        playPlaylistClicked = false;
          requestTracksByPlaylist(selectedId);
    }

    private void setImageFocusChanged(final int id, boolean hasFocus) {
        // Only the save button is restyled. Focus switches it between its highlighted background,
        // dark text and highlighted icon, and its normal background, white text and off icon.
        if (id == R.id.napList_playlistall_view_List_button0) {
            if (hasFocus) {
              ((Button)findViewById(R.id.napList_playlistall_view_List_button0) ).setBackgroundResource(R.drawable.save_btn_over);
              ((Button)findViewById(R.id.napList_playlistall_view_List_button0) ).setTextColor(0xFF3F403E);
              // change the image with rollover also
              ((Button)findViewById(R.id.napList_playlistall_view_List_button0) ).setCompoundDrawablesWithIntrinsicBounds(R.drawable.save_to_playlist_icon_over, 0, 0, 0);
            }else {
              ((Button)findViewById(R.id.napList_playlistall_view_List_button0) ).setTextColor(0xFFFFFFFF);
              ((Button)findViewById(R.id.napList_playlistall_view_List_button0) ).setBackgroundResource(R.drawable.save_btn_off);
              // change the image with rollover also
              ((Button)findViewById(R.id.napList_playlistall_view_List_button0) ).setCompoundDrawablesWithIntrinsicBounds(R.drawable.save_to_playlist_icon_off, 0, 0, 0);
            }
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        setImageFocusChanged(v.getId(), hasFocus);

    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        final int action = event.getAction();
      // A press moves focus to the view so the focused style appears under a finger. Returning
      // false lets the normal click still be delivered.
      if (action == MotionEvent.ACTION_DOWN && !v.hasFocus()) {
            v.requestFocus();
        }
        return false;
    }
    /*
     * Saves the playlist when the save button is clicked and a name has been entered.
     */
    @Override
    public void onClick(final View v) {
        // Saves only when the name field holds at least one character and the click came from the
        // save button.
        if (((EditText) findViewById(R.id.PlaylistInput)).getText() != null){
            if (((EditText) findViewById(R.id.PlaylistInput)).getText().toString().length() >= 1){
                if (v.getId() == R.id.napList_playlistall_view_List_button0) {
                    savePlaylists(null, null);
                }
            }
        }
    }
}
