/*
 * Static helpers shared across the app: typed reads and writes of the default SharedPreferences,
 * dialogs, runtime permission handling, time and number formatting, sound playback and a hidden
 * debug mode. Every preference method opens the same default SharedPreferences, so the store
 * methods, the choice readers and the debug counters all read and write one shared key space. The
 * store methods return a code that says whether a key was new, changed or unchanged, and write
 * only when it is not unchanged. checkPermissions requests with code 1, and onPermissionsResult
 * reacts only to that code, asking again through it. Events counted by recordEvent are shown
 * through the first two help buttons wired by bindHelpButtons once toggleDebugMode has set
 * DEBUG_MODE.
 */
package system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.microcadsystems.serge.infrasounddetector.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {

	/**
	 * Ends with a separator, so a file name can be appended directly, e.g. root + "/_SHS/" +
	 * "x.mp3"; jdDirectory below has no trailing separator.
	 */
	public static final String shsDirectory = Environment.getExternalStorageDirectory().toString()+ File.separator+"_SHS"+File.separator;
	public static final String jdDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator+"JD";
	static final String filePrefixes[] = {"shs","eml","cam"};
	static final String fileExtensions[] = {"mp3","jpg","mp4"};
	public static final String supportEmails[] = {"support1@mail.example", "support2@mail.example","support3@mail.example"};
	public static final String mailPasswords[] = {"PASSWORD_PLACEHOLDER_1", "PASSWORD_PLACEHOLDER_2","PASSWORD_PLACEHOLDER_3"};
	public static final String smtpHosts[] = {"smtp.gmail.com","smtp.openmailbox.org", "smtp.mail.ru"};
	public static final String imapHosts[] = {"imap.gmail.com", "imap.openmailbox.org", "imap.mail.ru"};

	/**
	 * Each name is the base of two keys, "<name>_CNT" and "<name>_TIME", written by recordEvent,
	 * shown and reset from bindHelpButtons; names ending in a space keep that space in the key,
	 * e.g. "StartWakeLock _CNT".
	 */
	public static final String[] debugEventNames = {
			"EnterAlarmReceiver",
			"BeforeStartService",
			"DestroyService",
			"UpdateInBackground ",
			"StartWakeLock ",
			"StopWakeLock "
	};

	public static int globalCounter = 0;
	public static int globalState = 0;
	// width and height of the detector tab's root view, recorded by DetectFragment
	public static int rootViewWidth = 0;
	public static int rootViewHeight = 0;

	/**
	 * Return codes: 0 when the key already holds this exact value (nothing is written), 2 when it
	 * holds another value, 3 when the key is new and the value is above 0, 1 when the key is new
	 * and the value is 0 or below. E.g. stored 1.5: passing 1.5 gives 0, passing 2.0 gives 2 and
	 * writes 2.0.
	 */
	public static int storeFloatPref(Context context,String key, float value){
		int retVal = 0; //for return if key is already stored with the same value
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp.contains(key)){
			float lastVal = sp.getFloat(key,0);
			if(lastVal!=value) retVal=2;  //key is already stored with different value
		}
		else{
			if(value>0) retVal = 3;  //key is not found but value is greater than 0
			else retVal=1;  //key is not found but value is less or equal to 0
		}
		if(retVal!=0){
			//store key-value if it is new or changed
			final SharedPreferences.Editor editor = sp.edit();
			editor.putFloat(key, value);
			editor.apply();
		}
		return retVal;
	}

	public static int getChoiceIndex(Context context,String key,int choiceID){
		return getChoiceIndex(context,key,choiceID,0);
	}

	/**
	 * Reads a saved index into a string-array resource and clamps it to the last valid index,
	 * writing the clamped value back. E.g. with 3 choices and 5 stored, it returns 2 and stores 2.
	 * Negative indexes are not clamped; an empty array clamps to -1. Any exception, such as a
	 * missing resource, returns defaultIndex.
	 */
	public static int getChoiceIndex(Context context,String key,int choiceID,int defaultIndex){
		int i=defaultIndex;
		try{
			String[] choices = context.getResources().getStringArray(choiceID);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			i = sp.getInt(key, defaultIndex);
			if(i>choices.length-1){
				i=choices.length-1;
				storeIntPref(context,key,i);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			i=defaultIndex;
		}
		return i;
	}

	/**
	 * Same return codes and write rule as storeFloatPref, with exact long comparison.
	 */
	public static int storeLongPref(Context context,String key, long value){
		int retVal = 0; //for return if key is already stored with the same value
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp.contains(key)){
			long lastVal = sp.getLong(key,0);
			if(lastVal!=value) retVal=2;  //key is already stored with different value
		}
		else{
			if(value>0) retVal = 3;  //key is not found but value is greater than 0
			else retVal=1;  //key is not found but value is less or equal to 0
		}
		if(retVal!=0){
			//store key-value if it is new or changed
			final SharedPreferences.Editor editor = sp.edit();
			editor.putLong(key, value);
			editor.apply();
		}
		return retVal;
	}

	/**
	 * Same codes as storeFloatPref: a new key returns 3 for true and 1 for false; a stored key
	 * returns 2 only when the value flips.
	 */
	public static int storeBooleanPref(Context context,String key, boolean value){
		int retVal = 0; //for return if key is already stored with the same value
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp.contains(key)){
			boolean lastVal = sp.getBoolean(key,false);
			if(lastVal!=value) retVal=2;  //key is already stored with different value
		}
		else{
			if(value) retVal = 3;  //key is not found and value is true
			else retVal=1;  //key is not found and value is false
		}
		if(retVal!=0){
			//store key-value if it is new or changed
			final SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(key, value);
			editor.apply();
		}
		return retVal;
	}

	/**
	 * Returns 0 for null or non-numeric input, so a result of 0 does not tell a bad string from
	 * "0".
	 */
	public static int parseIntSafe(String str) {
		int i=0;
		try{
			i = Integer.parseInt(str);
		}catch (NumberFormatException ex){
			Log.d("GLOBAL","wrong number");
		}
		return (i);
	}

	/**
	 * Rounds to `signs` significant digits, not decimal places. E.g. 1234.5678 with 3 gives
	 * 1230.0, which equals (int) 1230, so "1230" is returned; 0.012345 with 2 gives "0.012". NaN
	 * or a negative `signs` throws inside the try, leaving val at 0 and returning "0"; signs 0
	 * means unlimited precision.
	 */
	public static String roundToString(double d, int signs){
		double val=0;
		try{
			BigDecimal bd = new BigDecimal(d);
			bd = bd.round(new MathContext(signs));
			val = bd.doubleValue();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Whole values print without ".0"; values outside int range saturate in the cast, fail the
		// equality and print as a double, e.g. "1.0E10".
		int i = (int)val;
		return (i == val ) ? String.valueOf(i) : String.valueOf(val);

	}

	/**
	 * Falls back to "1.0" only when the package lookup fails.
	 */
	public static String getAppVersionName(Context context) {
		String versionName="1.0";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns the first address line of the first geocoder match, or "" when there is no match or
	 * the lookup throws IOException.
	 */
	public static String getAddressFromLocation(Context context, float lat, float lon){
		Geocoder geocoder;
		String result = "";
		geocoder = new Geocoder(context, Locale.getDefault());
		try {
			List<Address> addresses = geocoder.getFromLocation(lat,lon, 1);
			if (addresses.size() > 0) {
				result=result+addresses.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String formatTime(Context context,int type, long timeStamp){
		return formatTime(context, type, timeStamp,false);
	}

	/**
	 * The 12-hour patterns are used only when the caller asks for them and the device is not set
	 * to 24-hour time. Types 3 and 5 ignore the flag, and any type outside 0 to 7 returns "".
	 * "LLL" is the short stand-alone month name in the default locale.
	 */
	public static String formatTime(Context context,int type, long timeStamp, boolean is12hr){
		String timeStr="";
		is12hr=(is12hr && !DateFormat.is24HourFormat(context));
		switch(type){
			case 0:  //00:00:00 am
				if(!is12hr) timeStr=new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(timeStamp));
				else timeStr=new SimpleDateFormat("h:mm:ss a", Locale.getDefault()).format(new Date(timeStamp));
				break;
			case 1:  //00:00:00 am 01-Jan
				if(!is12hr) timeStr=new SimpleDateFormat("HH:mm:ss dd-LLL", Locale.getDefault()).format(new Date(timeStamp));
				else timeStr=new SimpleDateFormat("h:mm:ss a dd-LLL", Locale.getDefault()).format(new Date(timeStamp));
				break;
			case 2: //01-Jan-2016 12:00 am
				if(!is12hr) timeStr=new SimpleDateFormat("dd-LLL-yyyy HH:mm", Locale.getDefault()).format(new Date(timeStamp));
				else timeStr=new SimpleDateFormat("dd-LLL-yyyy h:mm a", Locale.getDefault()).format(new Date(timeStamp));
				break;
			case 3: //mm:ss
				// Minute and second of the timestamp in the default time zone.
				timeStr=new SimpleDateFormat("mm:ss", Locale.getDefault()).format(new Date(timeStamp));
				break;
			case 4: //01-Jan 00:00 am
				if(!is12hr) timeStr=new SimpleDateFormat("dd-LLL HH:mm", Locale.getDefault()).format(new Date(timeStamp));
				else timeStr=new SimpleDateFormat("dd-LLL h:mm a", Locale.getDefault()).format(new Date(timeStamp));
				break;
			case 5: //01-Jan-2016
				timeStr=new SimpleDateFormat("dd-LLL-yyyy", Locale.getDefault()).format(new Date(timeStamp));
				break;
			case 6: //00:00 am 01-Jan
				if(!is12hr) timeStr=new SimpleDateFormat("HH:mm dd-LLL", Locale.getDefault()).format(new Date(timeStamp));
				else timeStr=new SimpleDateFormat("h:mm a dd-LLL", Locale.getDefault()).format(new Date(timeStamp));
				break;
			case 7: //01-Jan-2016 00:00:00 am
				if(!is12hr) timeStr=new SimpleDateFormat("dd-LLL-yyyy HH:mm:ss", Locale.getDefault()).format(new Date(timeStamp));
				else timeStr=new SimpleDateFormat("dd-LLL-yyyy h:mm:ss a", Locale.getDefault()).format(new Date(timeStamp));
				break;
		}
		return timeStr;
	}

	/**
	 * Sets or clears the window flag for this activity's window only.
	 */
	public static void setKeepScreenOn(Activity activity,boolean keepOn){
		if(keepOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@SuppressLint("StringFormatInvalid")
	public static void showInfoDialog(final Context context, int resId){
		// The message resource is formatted with one empty argument, so a single %s placeholder
		// renders as nothing.
		showWebDialog(context,resId,"");
	}

	/**
	 * A null button listener still closes the dialog, since AlertDialog buttons dismiss on click.
	 */
	public static void showTitledDialog(final Context context, int id, int id_message){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(id).setMessage(id_message)
				.setPositiveButton(R.string.text_button_ok, null).show();
	}

	/**
	 * Builds an HTML message from msg_res formatted with msg_addParam and shows it in a themed
	 * dialog; a null context shows nothing. When im_res is positive, the image and an extra OK
	 * button are set as the dialog's custom view.
	 */
	public static void showImageDialog(Context context, int title, int msg_res, String msg_addParam, int im_res){
		Spanned message;
		if(context!=null){
			// API 24 and later need the mode argument; the one-argument Html.fromHtml is used
			// below that.
			if (Build.VERSION.SDK_INT >= 24) {
				message = Html.fromHtml(context.getString(msg_res,msg_addParam),Html.FROM_HTML_MODE_LEGACY);
			} else {
				message = Html.fromHtml(context.getString(msg_res,msg_addParam));
			}
			final AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
			alert.setTitle(title);
			alert.setMessage(message);
			alert.setPositiveButton(R.string.text_button_ok, null);
			if(im_res>0){
				ImageView iv = new ImageView(context);
				iv.setImageResource(im_res);
				RelativeLayout rl = new RelativeLayout(context);
				Button b = new Button(context);
				b.setText(R.string.text_button_ok);
				rl.addView(iv);
				rl.addView(b);
				alert.setView(rl);
				try{
					// The dialog object exists only after show(), so the extra button's listener
					// is attached afterwards to dismiss it.
					final AlertDialog alertDialog = alert.show();
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
				}catch(Exception e){
					// Exceptions from show() are printed and swallowed, so the caller gets no sign
					// that nothing appeared.
					e.printStackTrace();
				}
			}
			else{
				try{alert.show();}catch(Exception e){e.printStackTrace();}
			}
		}
	}

	public static void showTitledDialog(Context context, int id, String message){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(id).setMessage(message)
				.setPositiveButton(R.string.text_button_ok, null).show();
	}

	/**
	 * Handles only request code 1, the code used by checkPermissions and by the Allow button
	 * below, so a re-request loops back here. context must be an Activity, since it is cast for
	 * rationale checks, re-requests and finish().
	 */
	public static void onPermissionsResult(final Context context,int requestCode, String[] permissions, int[] grantResults){
		switch(requestCode){
			case 1:
				// grantResults is indexed in step with permissions, one entry per requested
				// permission.
				for(int i=0;i<permissions.length;i++){
					int id=0;
					String permission_text=context.getString(R.string.text_permission_cancel);
					String permission_name="",exit_text="";
					// Location sets a name and an exit label but leaves id at 0, so a denied or
					// granted location permission shows no dialog.
					if (permissions[i].contains("ACCESS_FINE_LOCATION")){
						permission_name="Location";
						exit_text=context.getString(R.string.text_permission_exit);
					}
					if (permissions[i].contains("GET_ACCOUNTS")) {
						id=R.string.text_permission_contacts;
						permission_name="Contacts";
						exit_text=context.getString(R.string.text_permission_exit);
					}
					if (permissions[i].contains("CAMERA")) {
						id=R.string.text_permission_camera;
						permission_name="Camera";
					}
					// Microphone sets an empty cancel label; AlertDialog leaves out a button whose
					// text is empty, so this dialog offers no cancel. Camera, body sensor and
					// storage leave exit_text empty, so they get no exit button.
					if (permissions[i].contains("RECORD_AUDIO")) {
						id=R.string.text_permission_record_audio;
						permission_name="Microphone";
						permission_text="";
						exit_text=context.getString(R.string.text_permission_exit);
					}
					if (permissions[i].contains("BODY_SENSORS")) {
						id=R.string.text_permission_body_sensor;
						permission_name="Body Sensor";
					}
					if (permissions[i].contains("WRITE_EXTERNAL_STORAGE")) {
						id=R.string.text_permission_external_storage;
						permission_name="Storage";
					}
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						if(id>0){
							// The same enable-text template is used for every permission, filled
							// with the app name and the readable permission name.
							String f_text=String.format(context.getString(R.string.text_permission_contacts_enable),getAppName(context),permission_name);
							final boolean shouldGoToSettings;
							// A false rationale answer after a denial is taken to mean the system
							// will not show the prompt again, so the dialog sends the user to
							// Settings instead of asking again.
							shouldGoToSettings = !((Activity) context).shouldShowRequestPermissionRationale(permissions[i]);

							final int permPos=i;
							final String f_permission_text=permission_text;
							AlertDialog.Builder alert =  new AlertDialog.Builder(context)
									.setTitle(shouldGoToSettings?R.string.text_permission_disabled:R.string.text_permission_required)
									.setMessage(shouldGoToSettings?f_text:context.getString(id));

							alert.setPositiveButton(shouldGoToSettings?R.string.text_permission_settings:R.string.text_permission_allow, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(shouldGoToSettings){
										Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
										context.startActivity(intent);
									}
									else{
										((Activity) context).requestPermissions(new String[]{permissions[permPos]}, 1);
									}
								}
							}).setNegativeButton(f_permission_text, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}
								).setNeutralButton(exit_text, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												((Activity) context).finish();
											}
										}
								).show();
						}
					}
					else{
						// Only storage and body sensor show a follow-up message when granted;
						// microphone only logs.
						switch(id){
							case R.string.text_permission_external_storage://some warning
								showTitledDialog(context, R.string.text_info, R.string.text_permission_granted1);
								break;
							case R.string.text_permission_body_sensor://some warning
								showTitledDialog(context, R.string.text_info, R.string.text_permission_granted2);
								break;
							case R.string.text_permission_record_audio:
								Log.i("GLOBAL", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!permission granted");
								break;
						}
					}
				}
				break;
		}
	}

	/**
	 * Wires help buttons with no image and no arrow ranges.
	 */
	public static void bindHelpButtons(Context context, View view, String text_array_name){
		bindHelpButtons(context, view, text_array_name, false, -1,-1,0);
	}

	/**
	 * Reads a count N from the integer resource named text_array_name + "s" and binds views
	 * "button0" to "button{N-1}" in view, each of which must exist. E.g. "help_detect" with
	 * help_detects = 3 binds button0 to button2; clicking button2 shows the string "help_detect2".
	 */
	public static void bindHelpButtons(final Context context, View view, final String text_array_name,final boolean dynamicImage,final int imageDownArrowBegin, final int imageDownArrowEnd, final int imageUpArrowBegin){
		int id = context.getResources().getIdentifier(text_array_name+"s", "integer", context.getPackageName());
		int len = context.getResources().getInteger(id);
		for(int i=0;i<len;i++){
			final int pos=i;
			String aname="button"+String.valueOf(i);
			int bid = context.getResources().getIdentifier(aname, "id", context.getPackageName());
			Button button=view.findViewById(bid);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					int debugMode = sp.getInt("DEBUG_MODE", 0);
					// With DEBUG_MODE above 0, button0 shows the debug counters and button1 resets
					// them; all other buttons, and these two when debug is off, show the help
					// text.
					if(debugMode>0&&pos<2){
						String message="";
						if(pos==0){
							for (int i = 0; i < debugEventNames.length; i++) {
								String counter = debugEventNames[i]+"_CNT";
								message = message + "\n" + counter + ": " + sp.getInt( counter, 0);
								String time = debugEventNames[i]+"_TIME";
								message = message + "\n" + time + ": " + sp.getString(time, "");
							}
							// ALARM_TIME is read as an int here.
							message=message+"\n"+"RUNNING_ALARM="+sp.getInt("RUNNING_ALARM",0);
							message=message+"\n"+"ALARM_TIME="+sp.getInt("ALARM_TIME",0);
							message=message+"\n"+sp.getString("DEBUG_STRING","");
						}
						else {
							for (int i = 0; i < debugEventNames.length; i++) {
								resetDebugCounter(context, debugEventNames[i]);
							}
							message="Reset Debug Values";
						}
						AppUtils.showTitledDialog(context,R.string.text_debug,message);
					}
					else{
						int id = context.getResources().getIdentifier(text_array_name+String.valueOf(pos), "string", context.getPackageName());
						int iid=0;
						// Image rule: when imageUpArrowBegin is positive, positions from it onward
						// get the "heart" image; otherwise the image goes to position 0, positions
						// in [imageDownArrowBegin, imageDownArrowEnd), or every position when
						// imageDownArrowBegin is -1. iid stays 0, meaning no image, when
						// dynamicImage is false.
						if(dynamicImage){
							if(imageUpArrowBegin>0){
								if(pos>=imageUpArrowBegin){
									iid = context.getResources().getIdentifier("heart", "drawable", context.getPackageName());
								}
							}
							else{
								if(imageDownArrowBegin==-1||(pos>=imageDownArrowBegin&&pos<imageDownArrowEnd)||pos==0) {
									iid = context.getResources().getIdentifier("heart", "drawable", context.getPackageName());
								}
							}
						}
						showImageDialog(context, R.string.help_quick_title, id, "", iid);
					}
				}
			});
		}
	}

	public static void showToast(Context context, String text){
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Stores the array as numbers each followed by ";", e.g. {3,1,4} becomes "3;1;4;";
	 * loadIntArrayPref reverses it.
	 */
	public static void saveIntArray(Context context, String key, int[] cond) {
		SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = ps.edit();
		StringBuilder val=new StringBuilder();
		for(int a:cond){
			val.append(a).append(";");
		}
		editor.putString(key, val.toString());
		editor.apply();
	}

	/**
	 * keys and values are matched by index and values must be at least as long as keys. A default
	 * is written only where the stored string is missing or empty. commit() writes at once, and
	 * only when something changed.
	 */
	public static void initDefaultPrefs(Context context,String[] keys,String[] values) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
		boolean changed=false;
		for(int i=0;i<keys.length;i++){
			String value=prefs.getString(keys[i],"");
			if(value.length()==0){
				prefsPrivateEditor.putString(keys[i], values[i]);
				changed=true;
			}
		}
		if(changed)	prefsPrivateEditor.commit();
		return;
	}

	/**
	 * With request other than 1 this is a pure check that stops at the first missing permission.
	 * With request 1 it collects all missing permissions and, on API 23 and later, asks for them
	 * with code 1 (answered in onPermissionsResult) and returns false. Below API 23 it returns
	 * true even when some are missing. Empty strings are skipped.
	 */
	public static boolean checkPermissions(Context context,String[] permissions, int request){
		if(request!=1){
			for (String permission : permissions) {
				if (permission.length() > 0 && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		else{
			List<String> missingPerm = new ArrayList<>();
			for (String permission : permissions) {
				if (permission.length() > 0 && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					missingPerm.add(permission);
				}
			}
			if (Build.VERSION.SDK_INT >= 23){
				if (missingPerm.size() > 0) {
					((Activity) context).requestPermissions(missingPerm.toArray(new String[missingPerm.size()]), 1);
					return false;
				}
			}
		}
		return true;
	}

	public static int getIntArrayChoice(Context context,String key,int choiceID){
		return getIntArrayChoice(context,key,choiceID,0);
	}

	/**
	 * Like getChoiceIndex but returns the int stored at the clamped index of an int-array
	 * resource, e.g. choices {10,20,30} with index 7 stored gives 30 and stores 2. Returns 1 if
	 * anything throws.
	 */
	public static int getIntArrayChoice(Context context,String key,int choiceID,int defaultIndex){
		int val=1;
		try{
			int[] choices = context.getResources().getIntArray(choiceID);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			int ind = sp.getInt(key, defaultIndex);
			if(ind>choices.length-1){
				ind=choices.length-1;
				storeIntPref(context,key,ind);
			}
			val=choices[ind];
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Looks up "app_name" by name rather than through a generated constant.
	 */
	public static String getAppName(Context context){

		int label = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
		return context.getString(label);
	}

	public static void vibrate(Context context, int time){

		// time is in milliseconds. A missing vibrator service or a refused call throws inside the
		// try and is only logged.
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		try{
			v.vibrate(time);
		}
		catch(Exception e){
			Log.i("GLOBAL","NO VIBRATION: "+e.getMessage());
		}
	}

	/**
	 * Shows a plain resource message through showImageDialog with no image and an empty format
	 * argument.
	 */
	public static void showResourceDialog(Context context, int title_id, int message_id){
		showImageDialog(context,title_id,message_id,"",0);
	}

	/**
	 * Shows message_id, formatted with addon_message, as HTML in a WebView inside a themed dialog.
	 * The layout inflater comes from a dialog built by the same builder, and the frame is filled
	 * before show() displays it.
	 */
	public static void showWebDialog(Context context, int message_id, String addon_message){
		FrameLayout mLinearLayout = new FrameLayout(context);
		final AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom)).setView(mLinearLayout).setPositiveButton(R.string.text_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		mBuilder.create().getLayoutInflater().inflate(R.layout.web_view, mLinearLayout);

		WebView wv = mLinearLayout.findViewById(R.id.webview_message);
		String text=context.getString(message_id,addon_message);
		// loadData with a null encoding treats the text as plain data rather than base64.
		wv.loadData(text, "text/html; charset=UTF-8", null);
		try{mBuilder.show();}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Bumps "<name>_CNT" and appends the current time to "<name>_TIME"; both are read by the debug
	 * dialog in bindHelpButtons.
	 */
	public static void recordEvent(Context context, String eventName){
		incrementCounter(context,eventName+"_CNT");
		appendTimestamp(context,eventName+"_TIME");
	}

	/**
	 * Each call adds a space and HH:mm:ss, so two calls give e.g. " 10:00:01 10:05:00"; earlier
	 * times are kept.
	 */
	private static void appendTimestamp(Context context, String key){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String time=sp.getString(key,"");
		time=time+" ";
		Calendar now = Calendar.getInstance();
		long timeStamp=now.getTimeInMillis();
		String timeStr=new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(timeStamp));
		time = time+timeStr;
		final SharedPreferences.Editor editor = sp.edit();
		editor.putString(key,time);
		editor.apply();
	}

	/**
	 * Zeros the counter and empties the time list for one event, and empties DEBUG_STRING on each
	 * call.
	 */
	private static void resetDebugCounter(Context context, String baseName){
		String counter = baseName+"_CNT";
		resetIntPref(context,counter);
		String time = baseName+"_TIME";
		clearStringPref(context,time);
		clearDebugString(context);
	}

	/**
	 * In-memory count that starts at 0 and is not saved, so a process restart begins the
	 * three-call cycle again.
	 */
	private static int debugToggleCount=0;
	// every third call switches the debug mode on or off
	public static void toggleDebugMode(Context context) {
		debugToggleCount++;
		if(debugToggleCount>=3){
			debugToggleCount=0;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			int val = sp.getInt("DEBUG_MODE",0);
			String message;
			final SharedPreferences.Editor editor = sp.edit();
			// Only bit 0x80 is tested: if set, DEBUG_MODE becomes 0; otherwise it becomes exactly
			// 0x80, dropping any other bits.
			if((val&0x80)>0){
				val=0;
				message = "Debug mode is OFF";
			}else{
				val=0x80;
				message = "Debug mode is ON";
			}
			editor.putInt("DEBUG_MODE", val);
			editor.apply();
			AppUtils.showToast(context, message);
		}
	}

	/**
	 * Returns defVal when the key is missing or reading it throws, e.g. because it holds another
	 * type.
	 */
	public static int getIntPref(Context context,String key, int defVal){
		try{
			int val = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defVal);
			return val;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return defVal;
	}

	/**
	 * Parses the string at the clamped index as an int, e.g. {"5","10","20"} with index 1 gives
	 * 10. A non-numeric entry gives 0 through parseIntSafe, and any exception gives 1.
	 */
	public static int getChoiceValue(Context context,String key,int choiceID, int defIndex){
		int val=1;
		try{
			String[] choices = context.getResources().getStringArray(choiceID);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			int ind = sp.getInt(key, defIndex);
			if(ind>choices.length-1){
				ind=choices.length-1;
				storeIntPref(context,key,ind);
			}
			val=parseIntSafe(choices[ind]);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * SOUND_TYPE is used unclamped, so it must be a valid index into integer_sound; the value
	 * found there is the sound code passed to playSound.
	 */
	public static void playSelectedSound(Context context){
		int[] choices = context.getResources().getIntArray(R.array.integer_sound);
		int index=getIntPref(context,"SOUND_TYPE",0);
		playSound(context,choices[index]);
	}

	/**
	 * Codes 1 to 6 play raw sounds 1 to 6, 100 plays the default notification ringtone, 101 the
	 * default alarm ringtone, and any other code plays sound0. Nothing plays while music is
	 * active; a null context does nothing.
	 */
	public static void playSound(Context context,int index){
		if(context!=null){
			int type=0;
			int id=0;
			switch(index){
				case 1:
					type=0;
					id=R.raw.sound1;
					break;
				case 2:
					type=0;
					id=R.raw.sound2;
					break;
				case 3:
					type=0;
					id=R.raw.sound3;
					break;
				case 4:
					type=0;
					id=R.raw.sound4;
					break;
				case 5:
					type=0;
					id=R.raw.sound5;
					break;
				case 6:
					type=0;
					id=R.raw.sound6;
					break;
				case 100:
					type=RingtoneManager.TYPE_NOTIFICATION;
					break;
				case 101:
					type=RingtoneManager.TYPE_ALARM;
					break;
				default:
					type=0;
					id=R.raw.sound0;
					break;
			}
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			assert audioManager != null;
			if(!audioManager.isMusicActive()){
				// The RingtoneManager type constants are positive, so type > 0 marks a ringtone
				// and id stays 0 for those codes.
				if(type>0){
					Ringtone r = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(type));
					if(!r.isPlaying()){
						r.play();
						final Ringtone ring=r;
						CountDownTimer timer=new CountDownTimer(1000){
							@Override
							public void onTick() {
								// The first tick cancels the timer and stops the ringtone, so the
								// ringtone plays only until then.
								cancel();
								ring.stop();
							}
							@Override
							public void onFinish() {
							}
						};
						timer.start();
					}
				}
				if(id>0){
					MediaPlayer player=MediaPlayer.create(context,id);
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp) {
							// The player releases itself when the clip ends, so the caller keeps
							// no reference.
							mp.release();
						}
					});
					player.start();
				}
			}
			else{
				Log.i("GLOBAL","################################################################################isMusicActive: ");
			}
		}
	}

	public static int[] loadIntArrayPref(Context context,String key){
		int[] result;
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String val=prefs.getString(key,"");
			// split drops trailing empty strings, so "3;1;4;" yields three entries. A missing key
			// or an empty array gives "", which splits into one empty entry and returns null, as
			// does an empty entry in the middle such as "3;;4".
			String[] values=val.split(";");
			int len=values.length;
			if(len>0){
				result=new int[len];
				for(int i=0;i<len;i++){
					if(values[i].length()==0) return null;
					try{
						result[i] = Integer.parseInt(values[i]);
					}catch (NumberFormatException ex){
						Log.d("GLOBAL","wrong number");
					}
				}
				return result;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static int getIntPrefOrZero(Context context,String key){
		return getIntPref(context,key,0);
	}

	/**
	 * Same return codes and write rule as storeFloatPref; also used by the choice readers to
	 * persist a clamped index.
	 */
	public static int storeIntPref(Context context,String key, int value){
		int retVal = 0; //for returning if key is already stored with the same value
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp.contains(key)){
			int lastVal = sp.getInt(key,0);
			if(lastVal!=value) retVal=2;  //key is already stored with different value
		}
		else{
			if(value>0) retVal = 3;  //key is not found but value is greater than 0
			else retVal=1;  //key is not found but value is less or equal to 0
		}
		if(retVal!=0){
			//store key-value if it is new or changed
			final SharedPreferences.Editor editor = sp.edit();
			editor.putInt(key, value);
			editor.apply();
		}
		return retVal;
	}

	/**
	 * Read by scheduleHelpHint; once true, the startup hint is not scheduled again.
	 */
	public static void markFirstTimeStart(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("FIRST_TIME_START", true);
		editor.apply();
	}

	/**
	 * Adds 1 unless the value is already at or above max, e.g. max 3 keeps 3 at 3. A missing key
	 * counts as 0.
	 */
	public static void incrementCapped(Context context,String key, int max){
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int val=prefs.getInt(key, 0);
			if(val<max) {
				val++;
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(key, val);
				editor.apply();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 0 for a missing key or a read that throws.
	 */
	public static long getLongPref(Context context,String key){
		long result=0;
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			result = prefs.getLong(key, 0);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The hint is shown once, 5000 ms after the first start. The flag is set when it is scheduled
	 * so a later call will not schedule it again.
	 */
	public static void scheduleHelpHint(final Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("FIRST_TIME_START",false)){
			AppUtils.markFirstTimeStart(context);
			CountDownTimer timer=new CountDownTimer(5000){
				@Override
				public void onTick() {
					cancel();
					// Looked up by name, so a missing "text_help2" gives id 0.
					int id=context.getResources().getIdentifier("text_help2","string",context.getPackageName());
					AppUtils.showInfoDialog(context, id);
				}
				@Override
				public void onFinish() {
				}
			};
			timer.start();
		}
	}

	/**
	 * Subtracts 1 unless the value is already at or below min; a missing key counts as 0, so with
	 * min 0 it stays 0.
	 */
	public static void decrementCapped(Context context, String key, int min){
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int val=prefs.getInt(key, 0);
			if(val>min) {
				val--;
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(key, val);
				editor.apply();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 0 for a missing key or a read that throws.
	 */
	public static float getFloatPref(Context context,String key){
		float result=0;
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			result = prefs.getFloat(key, 0);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * DEBUG_STRING is appended last in the debug dialog.
	 */
	public static void clearDebugString(Context context){
		String key="DEBUG_STRING";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sp.edit();
		editor.putString(key,"");
		editor.apply();
	}

	/**
	 * Writes when the key is new or the new value is greater than the stored one, returning 2 in
	 * that case and 0 otherwise. E.g. stored 5: passing 7 returns 2 and stores 7, passing 3
	 * returns 0. New keys return 3 or 1 as in storeFloatPref.
	 */
	public static int storeIntIfLower(Context context,String key, int value){
		int retVal = 0; //for returning if stored value is not lower than the new one
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp.contains(key)){
			int lastVal = sp.getInt(key,0);
			if(lastVal<value) retVal=2;  //key is already stored with lower value
		}
		else{
			if(value>0) retVal = 3;  //key is not found but value is greater than 0
			else retVal=1;  //key is not found but value is less or equal to 0
		}
		if(retVal!=0){
			//store key-value if it is new or greater than the stored one
			final SharedPreferences.Editor editor = sp.edit();
			editor.putInt(key, value);
			editor.apply();
		}
		return retVal;
	}

	/**
	 * Wipes every key, then sets FIRST_TIME_START again so the startup hint is not shown after a
	 * reset; both writes are applied in call order.
	 */
	public static void clearAllPrefs(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.apply();
		markFirstTimeStart(context);
	}

	/**
	 * Adds 1 with no upper bound; a missing key becomes 1.
	 */
	public static void incrementCounter(Context context,String counter) {
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int val=prefs.getInt(counter, 0)+1;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(counter, val);
			editor.apply();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the key but sets it to 0, unlike removePref.
	 */
	private static void resetIntPref(Context context,String key){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key,0);
		editor.apply();
	}

	private static void clearStringPref(Context context,String key){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sp.edit();
		editor.putString(key,"");
		editor.apply();
	}

	/**
	 * Deletes the key, so a later store call sees it as new and returns 1 or 3.
	 */
	public static void removePref(Context context,String key){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor=sp.edit();
		editor.remove(key);
		editor.apply();
	}

}
