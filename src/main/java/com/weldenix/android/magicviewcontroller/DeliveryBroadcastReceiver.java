/*
 * Receives the SMS delivery report broadcast and passes its outcome on through
 * MagicActivity.triggerCallback. A result of RESULT_OK raises SMS_DELIVERED, while cancellation or
 * any other result code raises SMS_ERROR, each with its own message.
 */
package com.weldenix.android.magicviewcontroller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldenix.android.magicviewcontroller.elements.MagicCallback;

public class DeliveryBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The outcome is not carried in the intent extras but in the result code set by whoever
        // sent the broadcast.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                notifyDelivered(ctx, "SMS Delivered");
			break;
            case Activity.RESULT_CANCELED:
                notifyError(ctx, "SMS not delivered");
			break;
            default:
                notifyError(ctx, "Error sending SMS");
			break;
        }
	}
    
    private void notifyError(Context ctx, String message) {
        MagicActivity.triggerCallback(ctx, MagicCallback.CallbackType.SMS_ERROR, message);
	}

    private void notifyDelivered(Context ctx, String message) {
        MagicActivity.triggerCallback(ctx, MagicCallback.CallbackType.SMS_DELIVERED, message);
	}
}
