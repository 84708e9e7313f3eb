package com.tellelix.ipin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Helper class used to broadcast messages within the app.
 */
public final class CommonUtilities {

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "app.pomeranian.gcm_demo.DISPLAY_MESSAGE";

    /**
     * Broadcast by BLEConnected; receivers must filter on exactly this string.
     */
    static final String BLE_CONNECT_ACTION =
    		"app.pomeranian.gcm_demo.BLE_CONNECT";
    
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param bundle extras of the message to be displayed.
     */
    static void displayMessage(Context context, Bundle bundle) {
        // The message travels as the broadcast's extras, so receivers of DISPLAY_MESSAGE_ACTION
        // read it from there.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Sends an action-only broadcast that carries no extras.
     */
    static void BLEConnected(Context context) {
        Intent intent = new Intent(BLE_CONNECT_ACTION);
        context.sendBroadcast(intent);
    }
    
    
    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCM";

}
