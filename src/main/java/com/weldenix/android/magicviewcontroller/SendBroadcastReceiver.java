/*
 * Receives the result of an SMS send and reports it through MagicActivity.triggerCallback. The
 * RESULT_OK code produces an SMS_SENT callback, and every other code an SMS_ERROR callback with a
 * short description; for a generic failure the description also carries the errorCode extra when
 * the intent has extras.
 */
package com.weldenix.android.magicviewcontroller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.weldenix.android.magicviewcontroller.elements.MagicCallback;

public class SendBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The result code this broadcast was delivered with, set by the sender of the SMS status
        // intent.
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
                showSmsSent(context, "SMS Sent");
                break;

            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Bundle bundle = intent.getExtras();

                String errorMessage = "Generic failure";

                if(bundle != null)
                {
                    Object obj = bundle.get("errorCode");
                    // Example: an errorCode extra of 5 gives "Generic failure(errorCode: 5)"; if
                    // the extra is absent, null is appended.
                    errorMessage+="(errorCode: "+obj+")";
                }
                showSmsError(context, errorMessage);

                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                showSmsError(context, "No service");
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                showSmsError(context, "Null PDU");
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                showSmsError(context, "Radio off");
                break;
            // Codes not listed above still count as errors.
            default:
                showSmsError(context, "Error sending SMS");
                break;
        }
    }

    private void showSmsError(Context context, String error)
    {
        MagicActivity.triggerCallback(context,
                MagicCallback.CallbackType.SMS_ERROR,
                error);
    }

    private void showSmsSent(Context context, String message)
    {
        MagicActivity.triggerCallback(context,
                MagicCallback.CallbackType.SMS_SENT,
                message);
    }
}
