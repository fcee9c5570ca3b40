/*
 * Handles C2DM push messaging for the app. RegisterC2DM asks the C2DM service to register or
 * unregister based on the push preference; the service answers with a REGISTRATION broadcast,
 * routed to handleRegistration, and pushed messages arrive as RECEIVE broadcasts, routed to
 * handleMessage. A new registration ID is stored, then posted with device and app details to the
 * registration server on a background task. Only a successful post marks the device as registered,
 * and that flag is what later lets RegisterC2DM send an unregistration. Incoming messages become a
 * status bar notification unless the user turned push off.
 */
package com.peldalia.photomash.library.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.peldalia.photomash.library.R;
import com.peldalia.photomash.library.activities.About;
import com.peldalia.photomash.library.activities.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LWC2dmReceiver extends BroadcastReceiver {

	//Preference variables
	private static String PREF_NAME = "lwc2dmpref";
	/**
	 * Keys in the private lwc2dmpref preferences: the current registration ID and whether the
	 * server has accepted it.
	 */
	private static String REGISTRATION_KEY = "c2dmRegistrationKey";
	private static String HAS_BEEN_REGISTERED_KEY = "c2dmHasBeenRegistered";
	//Registration server address and its form field names
	public final static String lwC2DMRegistrationURL		= "http://push.example/android/index.php";
	public final static String lwC2DMDeviceVar 				= "device";
	public final static String lwC2DMOSVerVar 				= "os";
	public final static String lwC2DMIsDevVar 				= "isDev";
	public final static String lwC2DMRegistrationIDVar 		= "token";
	public final static String lwC2DMAppVar 				= "app";
	public final static String lwC2DMAppVersionVar 			= "appVer";
	/**
	 * Sent as the app field; handleRegistration switches it to "pmf" for the free package, and
	 * being static the change lasts for the rest of the process.
	 */
	private static String APP_NAME = "pm";
	
	
	/**
	 * Results of the upload task; only REGISTRATION_SUCCESS changes stored state.
	 */
	private static int NO_REGISTRATION_ID 	= 0;
	private static int REGISTRATION_FAIL 	= 1;
	private static int REGISTRATION_SUCCESS = 2;
	
	/**
	 * Fixed notification IDs, so a new link notification replaces the previous link one and a new
	 * message replaces the previous message, leaving at most one of each.
	 */
	private static int MESSAGE_NOTIFICATION = 1;
	private static int LINK_NOTIFICATION 	= 2;
	
	public static final String C2DMGoogleAccount = "push-sender@example.com";
	//Package of the C2DM registration service
	private static final String C2DM_SERVICE_PACKAGE = "com.google.android.gsf";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(Context c, Intent intent) {
		String registration = intent.getStringExtra("registration_id"); 
        
		if(c.getPackageName().contains("photomash.free")){
			APP_NAME = "pmf";
		}
		
        // Checked in this order: an error leaves stored state untouched, an unregistration clears
        // both keys, and only then is a new ID handled.
        if (intent.getStringExtra("error") != null) {
        	//We failed, keep going as if nothing happened
        } else if (intent.getStringExtra("unregistered") != null) {
        	//We were just unregistered, let's recognize that
        	SharedPreferences c2dmPrefs = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = c2dmPrefs.edit();
		    editor.putString(REGISTRATION_KEY, null);
		    editor.putBoolean(HAS_BEEN_REGISTERED_KEY, false);
		    editor.commit();
        } else if (registration != null) {
            SharedPreferences c2dmPrefs = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = c2dmPrefs.edit();
		    // The ID is saved before the upload, so it is kept even if the post fails; the
		    // registered flag changes only once the post succeeds.
		    editor.putString(REGISTRATION_KEY, registration);
		    editor.commit();
		    new AsyncTask<RegistrationIdUpdateWrapper, Void, Integer>() {

				// Filled from the wrapper in doInBackground; onPostExecute reads it only on
				// success, which can't happen before it is set.
				private Context c;

				@Override
				protected Integer doInBackground(
						RegistrationIdUpdateWrapper... params) {
					// With no wrapper there is nothing to send and c stays unset.
					if (params.length < 1) {
						return NO_REGISTRATION_ID;
					}
					String registration_id 	= params[0].id; 
					c = params[0].context;
					
					HttpClient httpclient 	= new DefaultHttpClient();
					//The setting photomash.c2dm.url points the post at another server
					HttpPost httppost 		= new HttpPost(System.getProperty("photomash.c2dm.url", lwC2DMRegistrationURL));

					try {	
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair(lwC2DMDeviceVar, Build.MODEL + "(" + Build.DEVICE + ")"));
						nameValuePairs.add(new BasicNameValuePair(lwC2DMOSVerVar, Build.VERSION.RELEASE));
						nameValuePairs.add(new BasicNameValuePair(lwC2DMIsDevVar, "0"));
						nameValuePairs.add(new BasicNameValuePair(lwC2DMRegistrationIDVar, registration_id));
						nameValuePairs.add(new BasicNameValuePair(lwC2DMAppVar, APP_NAME));
						// Prefers the installed versionName; if the package lookup throws,
						// About.getAppVersionCode supplies the value instead.
						String appVersion = "";
						try {
							appVersion += c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
						} catch (Exception e) {
							appVersion += About.getAppVersionCode(c.getApplicationContext());
						}
						nameValuePairs.add(new BasicNameValuePair(lwC2DMAppVersionVar, appVersion));
						
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);
						
						// Read the whole response body
						BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
						StringBuilder total = new StringBuilder();
						String line;
						// The whole body is read before the status is checked so it can be
						// searched for an error marker.
						while((line = r.readLine()) != null) {
							total.append(line);
						}
						
						//All responses should be OK
						String fullResponse = total.toString();
						// The check is case-insensitive: a 200 response whose body reads "Error:
						// bad token" still fails, and any status other than 200 fails whatever the
						// body says.
						if (fullResponse.toLowerCase().contains("error") || 
								response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							return REGISTRATION_FAIL;
						}
						
					} catch (ClientProtocolException e) {
						return REGISTRATION_FAIL;
					} catch (IOException e) {
						return REGISTRATION_FAIL;
					} finally {
						// Closes the connection and the response stream read above.
						httpclient.getConnectionManager().shutdown();
					}
					// Reached only when no exception and no failure check returned earlier.
					return REGISTRATION_SUCCESS;
				}

				// Runs on the main thread; the Integer result is unboxed for the comparisons, so
				// values are compared, and a failure leaves stored state unchanged.
				@Override
				protected void onPostExecute(Integer result) {
					//We don't actually do anything on failure, because we shouldn't stop what 
					// the user was doing if anything failed.
					//We do, however, record success so an unregistration can be sent later.
					if (result == REGISTRATION_SUCCESS) {
						SharedPreferences c2dmPrefs = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
					    SharedPreferences.Editor editor = c2dmPrefs.edit();
					    editor.putBoolean(HAS_BEEN_REGISTERED_KEY, true);
					    editor.commit(); 
					}
					
					else if (result == REGISTRATION_FAIL) {
						//Don't do anything.
					}
				}
		    }.execute(new RegistrationIdUpdateWrapper(registration,c));			
        }
	}

	/*
	 * Holds the registration id and context for the update task
	 */
	private class RegistrationIdUpdateWrapper {
		public String id;
		public Context context;
		public RegistrationIdUpdateWrapper(String id, Context c) {
			this.id = id;
			this.context = c;
		}
	}
	
	/*
	 * Method to handle a received message
	 */
	private void handleMessage(Context c, Intent intent) {
		
		//Should we be presenting this notification?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		// Push is on unless the user turned it off; the same preference decides registration in
		// RegisterC2DM.
		boolean c2dmEnabledPref = prefs.getBoolean(c.getString(R.string.pref_c2dm_enabled), true); //true is default
		
		if (c2dmEnabledPref) {
		
			//Extract info from the extras
			Bundle extras = intent.getExtras();
			String message = extras.getString("message");
			String link = extras.getString("link");
			String title = extras.getString("title");
			
			//A link opens in a viewer, otherwise a message opens the main activity
			Intent notificationIntent;
			int notificationID;
			// A non-empty link wins over a message and opens in a viewer; a message alone opens
			// MainActivity, and with neither nothing is posted.
			if (link != null && !link.equals("")) {
				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				notificationID = LINK_NOTIFICATION;
			} else if (message != null && !message.equals("")){
				notificationIntent = new Intent(c, MainActivity.class);
				notificationID = MESSAGE_NOTIFICATION;
			} else {
				return; //Nothing to show
			}
					
			PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(ns);
	
			int icon = R.drawable.photomash_notification;        // icon from resources
			CharSequence contentTitle = "Photomash";  // expanded message title
			// Title precedence: a title from the push, else "Photomash Free" for the free package,
			// else "Photomash".
			if (title != null && !title.equals("")) {
				contentTitle = title;
			} else if (c.getPackageName().contains("photomash.free")){
				contentTitle = "Photomash Free";
			}
			CharSequence contentText = message;      // expanded message text
			
	
			CharSequence tickerText = message;
			long when = System.currentTimeMillis();
			 
			Notification notification = new Notification(icon, tickerText, when); 
			notification.setLatestEventInfo(c, contentTitle, contentText, pendingIntent);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			// Sound and vibration use the system defaults, and tapping the notification dismisses
			// it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(notificationID, notification);
		}
	}
	
	/**
	 * Syncs the C2DM service with the push preference. Turned off, it sends an unregistration only
	 * if the flag shows an earlier successful server post; turned on, it always sends a fresh
	 * registration request, whose answer comes back through handleRegistration.
	 */
	public static void RegisterC2DM(Context c) {
		//Determine whether we need to send the registration or send an unregistration request
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		boolean c2dmEnabledPref = prefs.getBoolean(c.getString(R.string.pref_c2dm_enabled), true); //true is default
		Intent registrationIntent;
		if (!c2dmEnabledPref) { //Send unregistration request
			//First check whether we have been registered
			SharedPreferences c2dmPrefs = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			boolean hasBeenRegistered = c2dmPrefs.getBoolean(HAS_BEEN_REGISTERED_KEY, false);
			if (hasBeenRegistered) {
				registrationIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				registrationIntent.setPackage(C2DM_SERVICE_PACKAGE);
				// The app extra is a broadcast PendingIntent that identifies this app to the C2DM
				// service.
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(c, 0, new Intent(), 0));
				c.startService(registrationIntent);
			}
		} else { //Send registration request
			registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage(C2DM_SERVICE_PACKAGE);
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(c, 0, new Intent(), 0));
			// The sender extra names the account allowed to push to this app.
			registrationIntent.putExtra("sender", C2DMGoogleAccount);
			c.startService(registrationIntent);
		}
	}
	
}
