/*
 * Handles sign-in state and Facebook login and sharing for the app. Static helpers store and
 * remove credentials through MagicUtils preferences, and showLogin and shouldShowLogin use
 * MagicApplicationSettings to decide whether the login screen is needed: an access-token
 * requirement is checked first, and the app-key field only when no token is required. Facebook
 * support depends on call order: initFacebook must set the app id before a MagicLogin is
 * constructed, because the constructor registers the login callback only when that id is present.
 * showFacebookLogin and showFacebookShareLink keep an observer and observer data in fields that
 * the asynchronous callbacks read later, and getUserCredentials and getFacebookCredentials
 * assemble stored values into JSON.
 */
package com.weldenix.android.magicviewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.weldenix.android.magicviewcontroller.actions.Action;
import com.weldenix.android.magicviewcontroller.actions.Event;
import com.weldenix.android.magicviewcontroller.cache.Utils;
import com.weldenix.android.magicviewcontroller.elements.MagicObservable;
import com.weldenix.android.magicviewcontroller.util.JSONFetcher;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicLogin
{
    //Constants
    private static final String FACEBOOK_ID_KEY = "facebookID";
    private static final String FACEBOOK_ACCESS_TOKEN_KEY = "facebookAccessToken";
    private static final String FACEBOOK_ACCESS_EXPIRES_KEY = "facebookAccessExpires";
    public static final int ERROR_USER_CREDENTIALS = 33;
    public static final int ERROR_ACCESS_TOKEN = 45;
    private static final String DEFAULT_LOGIN_SCREEN = "Login";
    public static final String USER_ID = "userID";
    /**
     * These screen names are static and writable, so a change affects every instance; only
     * loginScreenName is read here, by launchLoginActivity.
     */
    public static String registerScreenName = "Registration";
    public static String loginScreenName = DEFAULT_LOGIN_SCREEN;
    public static String loginScreenNameWithEmail = "LoginWithEmail";

    //Facebook
    private static String facebookAppId;
    /**
     * Fields requested from the Graph me endpoint; static, so setFacebookFields changes every
     * later profile request.
     */
    private static String facebookFields = "id,first_name,last_name,locale,gender,birthday,email";
    /**
     * Read permissions asked for by showFacebookLogin.
     */
    private static List<String> facebookPermissions =
            Arrays.asList("birthday","email");
    /**
     * Set by showFacebookLogin and showFacebookShareLink and read when their callbacks fire, so a
     * newer call replaces what a still-pending callback will use.
     */
    private Object observerData;
    private Observer observer;


    private String facebookUserId = null;

    private String pendingToken = "";

    private Handler handler = new Handler();

    private ShareDialog shareDialog;

    private Context context;
    /**
     * Stays null when no Facebook app id was set before construction; the hosting activity has to
     * pass its activity results to this manager for the SDK to deliver login and share callbacks.
     */
    public CallbackManager mFacebookCallBackManager;

    public MagicLogin(Context context)
    {
        this.context = context;
        registerFacebookCallback();
    }

    private void registerFacebookCallback()
    {
        // Without an app id no callback is registered and mFacebookCallBackManager stays null.
        if(TextUtils.isEmpty(facebookAppId))
            return;

        mFacebookCallBackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallBackManager,
                new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        // App code
                        handleLoginResult(loginResult);
                    }

                    public void handleLoginResult(LoginResult loginResult)
                    {
                        final String accessToken = loginResult.getAccessToken().getToken();
                        // The first save stores token and expiry with a null id, because the user
                        // id is known only after the Graph request below.
                        saveFacebookLoginData(context, null,
                                accessToken,
                                loginResult.getAccessToken().getExpires().getTime());

                        // Fetches the user profile asynchronously; the callback decides what
                        // reaches the observer.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback()
                                {
                                    @Override
                                    public void onCompleted(JSONObject object,
                                                            GraphResponse response)
                                    {
                                        JSONObject jsonObject = response.getJSONObject();
                                        
                                        // Without an observer the response is dropped, so the user
                                        // id is not saved either.
                                        if(observer != null)
                                        {
                                            JSONObject result = new JSONObject();
                                            try
                                            {
                                                facebookUserId = jsonObject.getString("id");

                                                // Passing 0 as expiry leaves the expiry from the
                                                // first save untouched, because only values above 0
                                                // are written.
                                                saveFacebookLoginData(context, facebookUserId, null, 0);
                                                result.put(FACEBOOK_ACCESS_TOKEN_KEY, accessToken);
                                                result.put(FACEBOOK_ID_KEY, jsonObject.getString("id"));
                                                // Adds a birthdate object built from the MM/dd/yyyy
                                                // birthday; a missing birthday yields the current
                                                // date.
                                                jsonObject.put("birthdate",
                                                        formatBirthday(jsonObject.optString("birthday")));
                                                result.put("facebookData", jsonObject);
                                            }
                                            catch(JSONException ex)
                                            {
                                                ex.printStackTrace();
                                            }

                                            // A new observable per response carries the result,
                                            // partly filled if a JSON error occurred, to the
                                            // observer together with the stored observerData.
                                            MagicObservable magicObservable = new MagicObservable(MagicObservable.TYPE_FACEBOOK_LOGIN);
                                            magicObservable.addObserver(observer);
                                            magicObservable.setFetchedJson(result);
                                            magicObservable.changeWasMade(observerData);
                                        }
                                    }
                                });

                        // The fields parameter limits the profile to facebookFields.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", getFacebookFields());
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel()
                    {
                        Log.w("FACEBOOK","Cancel");
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        Log.w("FACEBOOK","Error");
                        Log.w("FACEBOOK",exception.getMessage());
                    }
                });
    }

    /**
     * Shows the login screen if the current required field is not present or is not valid.
     * */
    public void showLogin()
    {
        MagicApplicationSettings magicSettings =
                MagicApplicationSettings.getInstance(this.context);
        boolean isLoggedIn;

        // The token requirement takes precedence: when it is set, the app-key field is not
        // checked.
        if(magicSettings.isAccessTokenRequired())
        {
            isLoggedIn = isAccessTokenAvailable(this.context);

            if(!isLoggedIn)
            {
                launchLoginActivity();
            }
        }
        else
        {
            // Logged in here means the required field's key is present in the stored user data.
            if(magicSettings.isHttpAppKeyRequired())
            {
                isLoggedIn = hasStoredValue(
                        this.context, magicSettings.getRequiredField());

                if(!isLoggedIn)
                {
                    launchLoginActivity();
                }
            }
        }
    }

    /**
     * Init the facebook AppID
     * @param facebookAppId FacebookAppID that the app uses.
     */
    public static void initFacebook(Context context, String facebookAppId)
    {
        // Must be called before constructing MagicLogin; instances created earlier have no login
        // callback.
        MagicLogin.facebookAppId = facebookAppId;
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        FacebookSdk.setApplicationId(facebookAppId);
    }

    public static void setFacebookFields(String fields)
    {
        facebookFields = fields;
    }

    private String getFacebookFields()
    {
        return facebookFields;
    }

    public static void setFacebookPermissions(List<String> permissions)
    {
        // Takes effect at the next showFacebookLogin.
        facebookPermissions = permissions;
    }

    /**
     * Returns true if the current required field is not present or is not valid.
     * It doesn't send any redirect intent.
     * */
    public static boolean shouldShowLogin(Context context)
    {
        MagicApplicationSettings magicSettings =
                MagicApplicationSettings.getInstance(context);
        boolean isLoggedIn;

        // Returns false when neither a token nor an app key is required.
        if(magicSettings.isAccessTokenRequired())
        {
            isLoggedIn = isAccessTokenAvailable(context);

            return !isLoggedIn;
        }
        else
        {
            if(magicSettings.isHttpAppKeyRequired())
            {
                isLoggedIn = hasStoredValue(
                        context, magicSettings.getRequiredField());

                return !isLoggedIn;
            }
        }

        return false;
    }

    /**
     * Launch the LoginActivity
     */
    private void launchLoginActivity()
    {
        // Opens MagicActivity on the screen named by loginScreenName, passed as the SCREEN_NAME
        // extra.
        Intent intent = new Intent(this.context, MagicActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("SCREEN_NAME", loginScreenName);
        intent.putExtras(bundle);
        this.context.startActivity(intent);
    }

    public void facebookLogout(final Activity activity, final Observer observer)
    {

    }

    /**
     * The observer receives a TYPE_FACEBOOK_LOGIN notification once the profile request completes;
     * initFacebook must have run before this instance was created.
     */
    public void showFacebookLogin(Activity activity, Object observerData,
                                  Observer observer)
    {
        this.observerData = observerData;
        this.observer = observer;

        LoginManager.getInstance().logInWithReadPermissions(activity,
                facebookPermissions);
    }

    /**
     * Returns an object whose date field is yyyy-MM-dd and whose text field is dd. MMM yyyy with
     * an English month abbreviation. An empty or unparseable birthday leaves the date at the
     * current time, so both fields then describe today.
     */
    JSONObject formatBirthday(String birthday)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy",
                Locale.ENGLISH);
        SimpleDateFormat stringDate = new SimpleDateFormat("dd. MMM yyyy",
                Locale.ENGLISH);
        SimpleDateFormat resultFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.ENGLISH);

        Date date = new Date();
        try
        {
            date = simpleDateFormat.parse(birthday);
        }
        catch(ParseException ex)
        {
            ex.printStackTrace();
        }

        String dateString = resultFormat.format(date);
        String textString = stringDate.format(date);

        JSONObject dateObject = new JSONObject();
        try
        {
            dateObject.put("date", dateString);
            dateObject.put("text", textString);
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }

        return dateObject;
    }

    public void showFacebookShareLink(final Activity activity, Object observerData,
                                      Observer observer, String url,
                                      String description)
    {
        this.observerData = observerData;
        this.observer = observer;
        // The activity must be a MagicActivity or this cast throws; the callbacks run its action
        // events.
        final MagicActivity magicActivity = (MagicActivity)activity;

        // The dialog is created once with the first activity and reused for later shares.
        if(shareDialog == null)
            shareDialog = new ShareDialog(activity);

        // Uses mFacebookCallBackManager, which is set only when initFacebook ran before
        // construction.
        shareDialog.registerCallback(mFacebookCallBackManager,
                new FacebookCallback<Sharer.Result>()
                {
                @Override
                public void onSuccess(Sharer.Result result)
                {
                    handleShareResult(result);
                }

                public void handleShareResult(Sharer.Result result)
                {
                    // observerData is read from the field when the callback fires and must be an
                    // Action.
                    magicActivity.executeActionEvents((Action)MagicLogin.this.observerData,
                            Event.Type.OnSuccess);
                }

                @Override
                public void onCancel()
                {
                    //Facebook cancelled. Call fail event
                    magicActivity.executeActionEvents((Action)MagicLogin.this.observerData,
                            Event.Type.OnError);
                }

                @Override
                public void onError(FacebookException exception)
                {
                    // An error is only printed and fires no event, while a cancel runs the OnError
                    // events.
                    exception.printStackTrace();
                }
                });

        // The url is parsed as a Uri, and description is attached as the content description.
        ShareLinkContent content = new ShareLinkContent.Builder()
        .setContentUrl(Uri.parse(url))
        .setContentDescription(description)
        .build();

        shareDialog.show(content);
    }

    /** Saves the username and password in preferences. */
    public static void saveUsernameAndPassword(Context context, String username,
                                                String password)
    {
        // Both values go under fixed keys, so a second call replaces the first pair.
        MagicUtils.storeString(context, "ARB_USERNAME", username);
        MagicUtils.storeString(context, "ARB_PASSWORD", password);
    }

    /** Returns the stored username. */
    public static String getUsername(Context context)
    {
        return MagicUtils.getStoredString(context, "ARB_USERNAME");
    }

    /** Returns the stored password. */
    public static String getPassword(Context context)
    {
        return MagicUtils.getStoredString(context, "ARB_PASSWORD");
    }

    public static void deleteUsernameAndPassword(Context context)
    {
        MagicUtils.removeKey(context, "ARB_USERNAME");
        MagicUtils.removeKey(context, "ARB_PASSWORD");
    }

    //ACCESS TOKEN
    /** Saves the access token in preferences. */
    public static void saveAccessToken(Context context, String access_token, String userID)
    {
        MagicApplicationSettings magicSettings =
                MagicApplicationSettings.getInstance(context);

        // The key name comes from settings, so getAccessToken and isAccessTokenAvailable look
        // under the same configured name.
        MagicUtils.storeString(context, magicSettings.getAccessTokenName(), access_token);
        // The user id is saved only when the settings include it; otherwise userID is ignored.
        if(magicSettings.isUserIdIncluded())
            MagicUtils.storeString(context, USER_ID, userID);
    }

    /** Returns the stored AccessToken. */
    public static String getAccessToken(Context context)
    {
        MagicApplicationSettings magicSettings =
                MagicApplicationSettings.getInstance(context);

        return MagicUtils.getStoredString(context, magicSettings.getAccessTokenName());
    }

    public static void deleteAccessToken(Context context)
    {
        MagicApplicationSettings magicSettings =
                MagicApplicationSettings.getInstance(context);
        MagicUtils.removeKey(context, magicSettings.getAccessTokenName());
        // USER_ID is removed whether or not the settings include it.
        MagicUtils.removeKey(context, USER_ID);
    }

    public static boolean isAccessTokenAvailable(Context context)
    {
        MagicApplicationSettings magicSettings =
                MagicApplicationSettings.getInstance(context);

        // Only the key's presence is checked, not its value or expiry.
        return MagicUtils.getUserData(context).contains(magicSettings.getAccessTokenName());
    }

    /** Saves the required field value in preferences. */
    public static void saveRequiredField(Context context, String requiredField,
                                                String requiredValue)
    {
        // The caller chooses the key; showLogin looks it up under getRequiredField, so the two
        // must match.
        MagicUtils.storeString(context, requiredField, requiredValue);
    }

    public static void deleteRequiredField(Context context)
    {
        MagicApplicationSettings magicSettings =
                MagicApplicationSettings.getInstance(context);
        MagicUtils.removeKey(context, magicSettings.getRequiredField());
    }

    //Generic
    private static boolean hasStoredValue(Context context, String key)
    {
        return MagicUtils.getUserData(context).contains(key);
    }

    //Facebook
    public static void deleteFacebookLoginData(Context context)
    {
        MagicUtils.removeKey(context, FACEBOOK_ID_KEY);
        MagicUtils.removeKey(context, FACEBOOK_ACCESS_TOKEN_KEY);
        MagicUtils.removeKey(context, FACEBOOK_ACCESS_EXPIRES_KEY);
    }

    public static void saveFacebookLoginData(Context context, String facebookId,
                                             String facebookToken,
                                             long expires)
    {
        // storeString is called for id and token on every call, even with null, while expiry is
        // stored only when above 0.
        MagicUtils.storeString(context, FACEBOOK_ID_KEY, facebookId);
        MagicUtils.storeString(context, FACEBOOK_ACCESS_TOKEN_KEY, facebookToken);
        if(expires > 0)
        {
            MagicUtils.storeLong(context, FACEBOOK_ACCESS_EXPIRES_KEY, expires);
        }
    }

    //Generic
    public static Map<String, String> getUserData(Context context)
    {
        Map<String, String> result = new HashMap<String, String>();
        MagicApplicationSettings magicSettings =
                MagicApplicationSettings.getInstance(context);

        if(magicSettings.isUserIdIncluded())
            putStoredValueIfPresent(context, result, USER_ID);

        // The token is read under the configured name, the same key saveAccessToken writes.
        putStoredValueIfPresent(context, result, magicSettings.getAccessTokenName());

        return result;
    }

    private static void putStoredValueIfPresent(Context context,
                                                Map<String, String> map,
                                                String key)
    {
        String value = MagicUtils.getStoredString(context, key);

        // An empty stored string counts as absent and is left out of the map.
        if(!"".equals(value))
        {
            map.put(key, value);
        }
    }

    public static JSONObject getUserCredentials(Context context) throws JSONException
    {
        Map<String, String> userDataMap = MagicLogin.getUserData(context);
        JSONObject userDataJson = new JSONObject(userDataMap);
        JSONObject appData = Utils.getAppAttributes(context);
        // Stored user data merged with the app attributes from Utils.
        JSONObject data = JSONUtils.mergeJsonObjects(userDataJson, appData);

        JSONObject result = new JSONObject();
        // With user data present and an object name configured, the merged data is nested under
        // that name, as in {name: {token, userID, app attributes}}; without a name it is returned
        // flat.
        if(!userDataMap.isEmpty())
        {
            MagicApplicationSettings magicSettings =
                    MagicApplicationSettings.getInstance(context);

            if(magicSettings.getUserDataObjectName() != null)
                result.put(magicSettings.getUserDataObjectName(), data);
            else
                result = data;
        }
        else
        {
            // Without user data the result is never nested: the merged app attributes if there are
            // any, otherwise an empty object.
            if(data.length() > 0)
            {
                result = data;
            }
        }

        return result;
    }

    //Facebook
    public static JSONObject getFacebookCredentials(Context context) throws JSONException
    {
        Map<String, String> map = new HashMap<String, String>();

        // Only id and token are included; the stored expiry is not.
        putStoredValueIfPresent(context, map, FACEBOOK_ID_KEY);
        putStoredValueIfPresent(context, map, FACEBOOK_ACCESS_TOKEN_KEY);

        return new JSONObject(map);
    }

    private static void fetchLinkedData(Context context, Object obj,
                                        Observer observer) throws JSONException
    {
        //Fetch
        String linkType = Utils.getLinkType(obj);

        String sLinkURL = Utils.getLinkData(obj, linkType);

        // A fetch starts only when both link type and URL are non-empty, and it carries the stored
        // Facebook id and token.
        if(!MagicUtils.isStringNullOrEmpty(linkType) &&
                !MagicUtils.isStringNullOrEmpty(sLinkURL))
        {
            JSONFetcher fetcher = new JSONFetcher(
                    context, observer, MagicLogin.getFacebookCredentials(context));
            fetcher.executeAsyncTask(sLinkURL);
        }
    }
}
