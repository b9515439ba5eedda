/*
 * Static Android helpers: dialogs and toasts shown on a given Context, conversion between "mm:ss"
 * strings and seconds, percent-encoding of values, image view and bitmap sizing, dp-to-pixel
 * conversion and logging of memory state. The methods share no state, and only
 * showProgressDialogWithButton reads AppVariables.is10ft.
 */
package com.torraria.bishop.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.torraria.bishop.AppVariables;

import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

public class NapUtils {
	
	public static ProgressDialog showProgressDialogWithButton(Context ctx, CharSequence message, 
																	CharSequence buttonText, DialogInterface.OnClickListener listener) {
		
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setMessage(message);
		// When AppVariables.is10ft is set the dialog gets no button, and the caller keeps the
		// returned reference to dismiss it.
		if ( !AppVariables.is10ft)
			pd.setButton(buttonText, listener);
		pd.setIndeterminate(true);
		pd.show();
		
		return pd;
	}

	public static ProgressDialog showProgressDialogWithoutButton(Context ctx, CharSequence message,
			DialogInterface.OnClickListener listener) {

		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setMessage(message);
		pd.setIndeterminate(true);
		pd.show();

		return pd;
	}

	public static AlertDialog showAutoCloseAlertDialogWithButton(Context ctx, CharSequence message,
            CharSequence buttonText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message)
				.setPositiveButton(buttonText, clickListener)
				.setOnCancelListener(cancelListener)
				.setCancelable(true);
		final AlertDialog dlg = builder.create();
		dlg.show();
		
		 // The Timer runs on its own thread. After 2000 ms it cancels the dialog, which also fires
		 // cancelListener, and then stops itself so the thread ends.
		 final Timer t = new Timer();
		 t.schedule(new TimerTask() {
		  public void run() {
		    dlg.cancel(); // when the task active then close the dialog
		    t.cancel(); // also stop the timer thread
		  }
		}, 2000); // after 2 second (or 2000 miliseconds), the task will be active.
		
		return dlg;
	}

	public static AlertDialog showAlertDialogWithButton(Context ctx, CharSequence message, CharSequence buttonText, DialogInterface.OnClickListener listener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Not cancelable, so the back key does not close it; only the button does.
		builder.setMessage(message).setCancelable(false).setPositiveButton(buttonText, listener);
		return builder.show();
	}

	public static AlertDialog showAlertDialogWith2Buttons(Context ctx, CharSequence message, CharSequence buttonText1, CharSequence buttonText2, DialogInterface.OnClickListener listener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Both buttons share one listener, which tells them apart by the which argument,
		// DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
		builder.setMessage(message).setCancelable(false).setPositiveButton(buttonText1, listener).setNegativeButton(buttonText2, listener);
		return builder.show();
	}

	public static long convertDurationStringToSeconds(String strDuration) throws NapException {
		// "3:25" gives 3 * 60 + 25 = 205. Fields after the second are ignored, so "1:02:03" gives
		// 62, and non-numeric parts throw NumberFormatException.
		String[] arrDuration = strDuration.split(":");
		if (arrDuration.length < 2)
			throw new NapException("error: wrong duration format");

		return Long.parseLong(arrDuration[0].trim()) * 60 + Long.parseLong(arrDuration[1].trim());
	}
	
	public static String convertDurationSecondsToString(long longDuration) {

		String result;
		if ( longDuration == 0 ) {
			result = "00:00";
		} else {
			// 205 seconds becomes "03:25"; minutes are not capped, so 6000 seconds gives "100:00".
			String min = String.format("%02d", (int) (longDuration / 60));
			String sec = String.format("%02d", (longDuration % 60));

			result = min + ":" + sec;
		}
		return result;
	}
	
	public static String encodeUrl (String value) {
		if (value != null) {
			StringBuffer buf = new StringBuffer();
			String trimmed = value.trim();
			int len = trimmed.length();
			for (int i=0; i<len; i++) {
				// After trimming, ASCII digits, letters and * + , - . stay as they are. Every
				// other character is percent-encoded as its UTF-8 bytes in lowercase hex, so "a b"
				// gives "a%20b" and "é" gives "%c3%a9".
				int code = trimmed.charAt(i);
				if ((code >= 0x30 && code <= 0x39) || // digit
					(code >= 0x41 && code <= 0x5A) || // uc letter
					(code >= 0x61 && code <= 0x7A) || // lc letter
					(code >= 0x2A && code <= 0x2E)) { // * + , - .
					buf.append ((char) code);
				} else {
					// A high surrogate followed by another char is encoded together with it, so a
					// supplementary character yields its four UTF-8 bytes and i moves past the
					// second char.
					int end = (Character.isHighSurrogate((char) code) && i + 1 < len) ? i + 2 : i + 1;
					byte[] bytes = trimmed.substring(i, end).getBytes(Charset.forName("UTF-8"));
					i = end - 1;
					for (byte b : bytes) {
						buf.append ("%");
						// Pads bytes below 0x10 to two hex digits, so a tab becomes "%09".
						if ((b & 0xFF) <= 0x0F)
							buf.append ("0");
						buf.append (Integer.toHexString (b & 0xFF));
					}
				}
			}
			return buf.toString();
		}
		else return null;
	}
	
	@SuppressWarnings("null")
    /* value in PX */
	public static ImageView createImageView(Context activity, int iconWidth, int iconHeight, int imageRes) {

        ImageView icon = new ImageView(activity);
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // -1 leaves a size or the image unset; the max sizes take effect because adjustViewBounds
        // is on.
        if (iconHeight != -1)
        	icon.setMaxHeight(iconHeight);
        if (iconWidth != -1)
        	icon.setMaxWidth(iconWidth);
        if (imageRes != -1)
        	icon.setImageResource(imageRes);

        return icon;
	}
	
	public static void showToastShort(Activity activity, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToastLong(Activity activity, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}
	
	public static Drawable resizeImage(Context ctx, int resId, int iconWidth, int iconHeight) {
		
		// load the origial Bitmap
		Bitmap BitmapOrg = BitmapFactory.decodeResource(ctx.getResources(), resId);		 
		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();
		int newWidth = iconWidth;
		int newHeight = iconHeight;
		
		// Width and height scale separately, so the aspect ratio is not kept: a 100x50 resource
		// resized to 40x40 uses factors 0.4 and 0.8.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the Bitmap
		matrix.postScale(scaleWidth, scaleHeight);        
		
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);        
		
		return new BitmapDrawable(resizedBitmap);

	}
	
	public static int convertDpToPx(Context context, int dp){
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
	    // and adding 0.5 gives 5.
	    int dpAsPixels = (int) (dp*scale + 0.5f);
	    
	    return dpAsPixels;
	}

	// Logs the available memory, the low-memory flag and the low-memory threshold
	public static void memoryInfo(Context context){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills mi in place, and the values describe the whole device rather than
		// this process.
		activityManager.getMemoryInfo(mi);
		Log.i( "***", " memoryInfo.availMem " + mi.availMem + "\n" );
		Log.i( "***", " memoryInfo.lowMemory " + mi.lowMemory + "\n" );
		Log.i( "***", " memoryInfo.threshold " + mi.threshold + "\n" );
	}

}
