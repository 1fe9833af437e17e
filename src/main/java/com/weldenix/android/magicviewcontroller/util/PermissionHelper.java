/*
 * Drives one Android runtime permission request for an Activity. The static factory maps a
 * PermissionType to its manifest permission, request code and localized dialog strings.
 * checkPermission then either reports the permission as held, asks the system for it, or offers
 * the app settings page. A per-type flag in the "PermissionHelper" preferences file separates a
 * first request from a permanent denial, since shouldShowRequestPermissionRationale is false in
 * both cases. The host Activity must pass its permission result to onRequestPermissionsResult on
 * the same instance. That method shows a retry or settings dialog after a denial, and declining
 * either dialog finishes the Activity for the location types.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.weldenix.android.magicviewcontroller.R;

import java.util.Locale;

public class PermissionHelper {

    /**
     * Separate codes let onRequestPermissionsResult ignore results meant for other requests.
     */
    private static final int COARSE_LOCATION_REQUEST_CODE = 200;
    private static final int FINE_LOCATION_REQUEST_CODE = 201;
    private static final int SEND_SMS_REQUEST_CODE = 202;
    private static final int CALL_PHONE_REQUEST_CODE = 203;
    private static final int WRITE_CALENDAR_REQUEST_CODE = 204;
    private static final int READ_PHONE_STATE_REQUEST_CODE = 205;
    private static final int CAMERA_REQUEST_CODE = 206;

    /**
     * UNKNOWN has no case in the constructor, so a helper built from it keeps a null permission
     * name and request code 0.
     */
    public enum PermissionType {
        UNKNOWN, COARSE_LOCATION, FINE_LOCATION, SEND_SMS, CALL_PHONE, WRITE_CALENDAR, READ_PHONE_STATE, CAMERA
    }

    private static final String TAG = "PermissionHelper";

    private String permissionName;
    private int requestCode;
    private String deniedMessage;
    private String neverAskTitle;
    private String neverAskMessage;
    private PermissionType permissionType;
    /**
     * Replaced on each checkPermission call, so only the most recent caller is notified.
     */
    private PermissionAffirmativeCallback callback;


    public interface PermissionAffirmativeCallback {
        void onPermissionConfirmed();

        void onOpeningSettings();
    }


    /**
     * Each call builds a new helper, reading its strings from the context's resources.
     */
    public static PermissionHelper permissionHelper(Context context, PermissionType permissionType) {
        return new PermissionHelper(context, permissionType);
    }

    /**
     * Reverses the constructor's mapping; any permission other than the seven listed gives
     * UNKNOWN. A null argument throws NullPointerException, as any switch on a null String does.
     */
    public static PermissionType getPermissionType(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                return PermissionType.COARSE_LOCATION;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return PermissionType.FINE_LOCATION;
            case Manifest.permission.SEND_SMS:
                return PermissionType.SEND_SMS;
            case Manifest.permission.CALL_PHONE:
                return PermissionType.CALL_PHONE;
            case Manifest.permission.WRITE_CALENDAR:
                return PermissionType.WRITE_CALENDAR;
            case Manifest.permission.READ_PHONE_STATE:
                return PermissionType.READ_PHONE_STATE;
            case Manifest.permission.CAMERA:
                return PermissionType.CAMERA;
            default:
                return PermissionType.UNKNOWN;
        }
    }

    /**
     * Both location types share the location strings and differ only in permission name and
     * request code.
     */
    private PermissionHelper(Context context, PermissionType permissionType) {
        switch (permissionType) {
            case COARSE_LOCATION:
                permissionName = Manifest.permission.ACCESS_COARSE_LOCATION;
                requestCode = COARSE_LOCATION_REQUEST_CODE;
                deniedMessage = context.getResources().getString(R.string.location_denied_message);
                neverAskTitle = context.getResources().getString(R.string.location_denied_never_ask_title);
                neverAskMessage = context.getResources().getString(R.string.location_denied_never_ask_message);
                break;
            case FINE_LOCATION:
                permissionName = Manifest.permission.ACCESS_FINE_LOCATION;
                requestCode = FINE_LOCATION_REQUEST_CODE;
                deniedMessage = context.getResources().getString(R.string.location_denied_message);
                neverAskTitle = context.getResources().getString(R.string.location_denied_never_ask_title);
                neverAskMessage = context.getResources().getString(R.string.location_denied_never_ask_message);
                break;
            case SEND_SMS:
                permissionName = Manifest.permission.SEND_SMS;
                requestCode = SEND_SMS_REQUEST_CODE;
                deniedMessage = context.getResources().getString(R.string.send_sms_denied_message);
                neverAskTitle = context.getResources().getString(R.string.send_sms_denied_never_ask_title);
                neverAskMessage = context.getResources().getString(R.string.send_sms_denied_never_ask_message);
                break;
            case CALL_PHONE:
                permissionName = Manifest.permission.CALL_PHONE;
                requestCode = CALL_PHONE_REQUEST_CODE;
                deniedMessage = context.getResources().getString(R.string.call_phone_denied_message);
                neverAskTitle = context.getResources().getString(R.string.call_phone_denied_never_ask_title);
                neverAskMessage = context.getResources().getString(R.string.call_phone_denied_never_ask_message);
                break;
            case WRITE_CALENDAR:
                permissionName = Manifest.permission.WRITE_CALENDAR;
                requestCode = WRITE_CALENDAR_REQUEST_CODE;
                deniedMessage = context.getResources().getString(R.string.write_calendar_denied_message);
                neverAskTitle = context.getResources().getString(R.string.write_calendar_denied_never_ask_title);
                neverAskMessage = context.getResources().getString(R.string.write_calendar_denied_never_ask_message);
                break;
            case READ_PHONE_STATE:
                permissionName = Manifest.permission.READ_PHONE_STATE;
                requestCode = READ_PHONE_STATE_REQUEST_CODE;
                deniedMessage = context.getResources().getString(R.string.read_phone_state_denied_message);
                neverAskTitle = context.getResources().getString(R.string.read_phone_state_denied_never_ask_title);
                neverAskMessage = context.getResources().getString(R.string.read_phone_state_denied_never_ask_message);
                break;
            case CAMERA:
                permissionName = Manifest.permission.CAMERA;
                requestCode = CAMERA_REQUEST_CODE;
                deniedMessage = context.getResources().getString(R.string.camera_denied_message);
                neverAskTitle = context.getResources().getString(R.string.camera_denied_never_ask_title);
                neverAskMessage = context.getResources().getString(R.string.camera_denied_never_ask_message);
                break;
        }
        this.permissionType = permissionType;
    }

    /**
     * Below Android M, permissions are granted at install time, so the callback fires at once. On
     * M and above, a missing permission is requested when the system would show a rationale. It is
     * also requested when this type was never asked before. In any other case it is treated as
     * permanently denied and the settings dialog is shown.
     */
    public void checkPermission(final Activity activity, PermissionAffirmativeCallback callback) {
        this.callback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) {
                    Log.d(TAG, "should show rationale, but here now, just prompt ask again");
                    requestPermission(activity);
                } else if (!wasPermissionRequested(activity, permissionType)) {
                    // The flag is stored before the prompt appears, so any later check that finds
                    // no rationale goes to the settings dialog.
                    markPermissionRequested(activity, permissionType, true);
                    Log.d(TAG, "rationale false, but first time, so we request window");
                    requestPermission(activity);
                } else {
                    Log.d(TAG, "user denied with never ask again, need show settings choose");
                    showSettingsDialog(activity);
                }
            } else {
                notifyPermissionConfirmed();
            }
        } else {
            notifyPermissionConfirmed();
        }
    }

    /**
     * Both notifiers skip a null callback, so checkPermission accepts null.
     */
    private void notifyPermissionConfirmed() {
        if (callback != null) {
            callback.onPermissionConfirmed();
        }
    }

    private void notifyOpeningSettings() {
        if (callback != null) {
            callback.onOpeningSettings();
        }
    }

    private void requestPermission(final Activity activity) {
        // Asks for only one permission per request, which is why the result handler reads only
        // grantResults[0].
        ActivityCompat.requestPermissions(activity,
                new String[]{permissionName},
                requestCode);
    }

    /**
     * Results with a different request code are ignored, and so is an empty grantResults, which
     * the system sends when the request is interrupted. After a denial, a true rationale means the
     * user can still be asked, so the retry dialog is shown. A false rationale means never ask
     * again, so the settings dialog is shown.
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, int[] grantResults) {
        if (requestCode == this.requestCode) {
            Log.d(TAG, permissionName);
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission granted");
                    notifyPermissionConfirmed();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
                    Log.d(TAG, "onRequestPermissionsResult - shouldShowRequestPermissionRationale: "
                            + String.valueOf(showRationale));
                    if (showRationale) {
                        showRationaleDialog(activity);
                    } else {
                        showSettingsDialog(activity);
                    }
                }
            }
        }
    }

    /**
     * The flags are kept in a private preferences file separate from MagicUtils' user data.
     */
    private boolean wasPermissionRequested(Context context, PermissionType permissionType) {
        SharedPreferences permissionPreferences = context.getSharedPreferences("PermissionHelper", Context.MODE_PRIVATE);
        return permissionPreferences.getBoolean(getRequestedPreferenceKey(permissionType), false);
    }

    private void markPermissionRequested(Context context, PermissionType permissionType, boolean requested) {
        SharedPreferences permissionPreferences = context.getSharedPreferences("PermissionHelper", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = permissionPreferences.edit();
        editor.putBoolean(getRequestedPreferenceKey(permissionType), requested);
        editor.commit();
    }

    /**
     * Locale.ENGLISH keeps the key the same under every device locale: CAMERA gives
     * "hasCAMERAPermissionBeenRequested".
     */
    private String getRequestedPreferenceKey(PermissionType permissionType) {
        return String.format(Locale.ENGLISH, "has%sPermissionBeenRequested", permissionType.toString());
    }

    /**
     * The positive button accepts the denial and the negative one shows the system prompt again;
     * neither button notifies the callback.
     */
    private void showRationaleDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.permission_denied_title));
        builder.setMessage(deniedMessage);
        builder.setPositiveButton(activity.getResources().getString(R.string.btn_i_am_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishIfLocationPermission(activity);
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.btn_re_try), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestPermission(activity);
            }
        });
        builder.show();
    }

    /**
     * Only the settings button notifies the callback, through onOpeningSettings. A grant made in
     * the settings screen is not reported by this helper.
     */
    private void showSettingsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(neverAskTitle);
        builder.setMessage(neverAskMessage);
        builder.setPositiveButton(activity.getResources().getString(R.string.btn_go_to_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppSettings(activity);
                notifyOpeningSettings();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishIfLocationPermission(activity);
            }
        });
        builder.show();
    }

    private void openAppSettings(final Activity activity) {
        // The package URI opens this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK
        // starts it in its own task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Declining a location permission ends the Activity; for other types the Activity stays open.
     */
    private void finishIfLocationPermission(Activity activity) {
        if (permissionType == PermissionType.COARSE_LOCATION || permissionType == PermissionType.FINE_LOCATION) {
            activity.finish();
        }
    }

}
