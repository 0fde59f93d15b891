package biz.obretix.SevenDiscotheque;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {
     
    // give your server registration url here
    static final String SERVER_URL = "http://notify.example/gcm_server_php/register.php"; 

    // Google project id
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Tag used on log messages.
     */
    static final String TAG = "AndroidHive GCM";
 
    /**
     * Action string shared by this helper and the receiver in WebKitShell. Changing it on only one
     * side means messages no longer reach the UI.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";
 
    static final String EXTRA_MESSAGE = "message";
 
    //  Notifies UI to display a message.  
    /*
     * This method is defined in the common helper because it's used both by
     * the UI and the background service.
     * 
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Delivered to whatever is registered for DISPLAY_MESSAGE_ACTION at that moment.
        // WebKitShell registers only on its connected path in onCreate.
        context.sendBroadcast(intent);
    }
}
