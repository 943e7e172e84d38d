/*
 * Turns incoming GCM intents into status-bar notifications. It reads the message type and the
 * "Notice" extra from each intent. For a regular message, Notice is parsed as JSON and its text is
 * posted under the tournament's id, with a tap opening MisTorneos for that tournament. Send-error
 * and deleted-message types post the raw extras under NOTIFICATION_ID instead. Before display, the
 * text is replaced by a string resource whose name matches it, if there is one, and handling ends
 * by releasing the wake lock.
 */
package com.fendanex.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fendanex.mistorneos.MisTorneos;
import com.fendanex.utils.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Used as the notification id for send-error and deleted events, so each such event replaces
     * the previous one; tournament messages use their own tournament id instead.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "GcmIntentService";
    NotificationCompat.Builder builder;
 
    public GcmIntentService() {
        super(TAG);
        Log.i(TAG, "[GCM] Service started");
    }
 
    private NotificationManager mNotificationManager;
 
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        Log.i(TAG, "[GCM] Message Type= " + messageType);
        Log.i(TAG, "[GCM] Notice= " + extras.getString("Notice"));
 
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message
             * types are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // A null tournament name makes the title fall back to the app name inside
                // sendNotification.
                sendNotification(NOTIFICATION_ID, null, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification(NOTIFICATION_ID, null, "Deleted messages on server: " +
                        extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
				// Notice must be a JSON object with "message" (string), "tournamentid" (int) and
				// "tournamentname" (string); a missing key or non-JSON text throws JSONException,
				// so no notification is posted, but the log line below still runs.
				final String notice=extras.getString("Notice");
				try {
					JSONObject json=new JSONObject(notice);
					String message=json.getString("message");
					int tournamentId=json.getInt("tournamentid");
					String tournamentName=json.getString("tournamentname");
					// Post notification of received message.
					sendNotification(tournamentId, tournamentName, message);
				}
				catch(JSONException ex) {
					ex.printStackTrace();
				}
                Log.i(TAG, "[GCM] Received: " + notice);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
 
    // Put the message into a notification and post it.
    private void sendNotification(int tournamentId, String tournamentName, String msg) {
        Log.i(TAG, "[GCM] sendNotification" );
        // Lets the server send a resource name instead of literal text: if the text matches a
        // string resource name, its localized value is shown; otherwise the text is shown as is.
        msg=getStringResourceByName(msg);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent=new Intent(this,MisTorneos.class);
        intent.putExtra("id", tournamentId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);  
        // The tournament id doubles as the request code, because intents that differ only in
        // extras would otherwise match and share one PendingIntent.
        PendingIntent contentIntent=PendingIntent.getActivity(this,tournamentId, intent, 0);
        
        String appName=getString(R.string.app_name);
        // A null or empty name falls back to the app name as the notification title.
        if(tournamentName!=null && !"".equals(tournamentName))
        	Log.i(TAG, "[GCM] Torneo:"+tournamentName );
        else
        	tournamentName = appName;
        
        Uri soundUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setContentTitle(tournamentName)
        .setSmallIcon(com.fendanex.mistorneos.R.drawable.mytourn)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
         .setSound(soundUri)
         .setAutoCancel(true)
         .setContentText(msg);
        
        // Set the intent that will fire when the user taps the notification
         builder.setContentIntent(contentIntent);
        // Posting under the tournament id means a newer message for the same tournament replaces
        // its earlier notification, while different tournaments stack.
        mNotificationManager.notify(tournamentId, builder.build());
    }
 
    private String getStringResourceByName(String aString) {
       String packageName=getPackageName();
       int resId = getResources().getIdentifier(aString, "string", packageName);
       // Not a resource name: show the text as it is
       if (resId == 0)
           return aString;
       return getString(resId);
    }

}
