package com.weldenix.android.magicviewcontroller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenix.android.magicviewcontroller.actions.Action;
import com.weldenix.android.magicviewcontroller.actions.Event;
import com.weldenix.android.magicviewcontroller.actions.Events;
import com.weldenix.android.magicviewcontroller.cache.ImageCache;
import com.weldenix.android.magicviewcontroller.cache.ImageDiskCache;
import com.weldenix.android.magicviewcontroller.cache.ImageUtils;
import com.weldenix.android.magicviewcontroller.cache.Utils;
import com.weldenix.android.magicviewcontroller.conditions.ConditionChecker;
import com.weldenix.android.magicviewcontroller.conditions.PropertyConditionChecker;
import com.weldenix.android.magicviewcontroller.data.MagicData;
import com.weldenix.android.magicviewcontroller.elements.ElementsManager;
import com.weldenix.android.magicviewcontroller.elements.MagicButton;
import com.weldenix.android.magicviewcontroller.elements.MagicCallback;
import com.weldenix.android.magicviewcontroller.elements.MagicCarousel;
import com.weldenix.android.magicviewcontroller.elements.MagicCarouselAdapter;
import com.weldenix.android.magicviewcontroller.elements.MagicDatePicker;
import com.weldenix.android.magicviewcontroller.elements.MagicElement;
import com.weldenix.android.magicviewcontroller.elements.MagicEventActions;
import com.weldenix.android.magicviewcontroller.elements.MagicExternal;
import com.weldenix.android.magicviewcontroller.elements.MagicInfoPanel;
import com.weldenix.android.magicviewcontroller.elements.MagicLabel;
import com.weldenix.android.magicviewcontroller.elements.MagicList;
import com.weldenix.android.magicviewcontroller.elements.MagicListCell;
import com.weldenix.android.magicviewcontroller.elements.MagicMap;
import com.weldenix.android.magicviewcontroller.elements.MagicMenu;
import com.weldenix.android.magicviewcontroller.elements.MagicNavigationBar;
import com.weldenix.android.magicviewcontroller.elements.MagicObservable;
import com.weldenix.android.magicviewcontroller.elements.MagicPopup;
import com.weldenix.android.magicviewcontroller.elements.MagicPullToRefresh;
import com.weldenix.android.magicviewcontroller.elements.MagicResultFields;
import com.weldenix.android.magicviewcontroller.elements.MagicTextField;
import com.weldenix.android.magicviewcontroller.elements.MagicTimer;
import com.weldenix.android.magicviewcontroller.elements.MagicView;
import com.weldenix.android.magicviewcontroller.elements.MagicWebView;
import com.weldenix.android.magicviewcontroller.elements.Panel;
import com.weldenix.android.magicviewcontroller.elements.ProgressBarHandler;
import com.weldenix.android.magicviewcontroller.notifications.MagicPushNotifications;
import com.weldenix.android.magicviewcontroller.ui.MagicUI;
import com.weldenix.android.magicviewcontroller.util.JSONFetcher;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.weldenix.android.magicviewcontroller.util.NetworkConnectionHelper;
import com.weldenix.android.magicviewcontroller.util.PermissionHelper;
import com.weldenix.android.magicviewcontroller.util.TranslationFetcher;
import com.weldenix.android.magicviewcontroller.util.UIFetcher;
import com.facebook.CallbackManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.ViewFlow;

/**
 * The activity passes itself as the listener for the views and helpers it creates (global layout,
 * list scrolling, carousel flow, panels, fetch observers), so the overrides below are driven by
 * those registrations rather than by direct calls.
 */
public class MagicActivity extends AbstractMagicActivity {

    /**
     * Request code that onActivityResult matches to read a QR scan result from the SCAN_RESULT
     * extra of the returned intent.
     */
    public static final int REQUEST_CODE_QR = 100;
    /**
     * Broadcast action used both for the sent PendingIntent and for the IntentFilter of the send
     * receiver, so the two must stay equal.
     */
    private static final String SMS_SENT_ACTION = "SMS_SENT";
    private static final String SMS_DELIVERED_ACTION = "SMS_DELIVERED";
    private static final String className = "MagicActivity";

    /**
     * Call mode that taps, editor actions and pending actions pass to executeAction.
     */
    private static final int MODE_DEFAULT = 0;
    /**
     * Shared event-action executor taken from MagicEventActions.getInstance in initServices; it
     * runs lists of action names against a data object.
     */
    protected MagicEventActions meaActions;
    protected ImageCache imageCache;
    protected ImageDiskCache imageDiskCache;
    /**
     * Name of the screen definition shown by this activity; it starts as the SCREEN_NAME extra and
     * is replaced in processResponse when a response names a different screen.
     */
    protected String mScreenName = null;
    /**
     * Cached language code; onResume compares it with the stored language and refreshes element
     * translations when they differ.
     */
    protected String _strLanguage = null;
    protected MagicApplicationSettings appSettings;
    private ConditionChecker conditionChecker = null;
    /**
     * Name of the action whose OnSuccess events run after a successful QR scan result arrives in
     * onActivityResult.
     */
    private String activityResultTriggerAction;
    /**
     * Link of the last dataSource request started by refreshScreenData; executeApiCall hands it to
     * every JSONFetcher it creates.
     */
    private String lastLinkData = null;
    /**
     * Definition of the current screen; stays null when the screen name is unknown, in which case
     * buildScreen does nothing and refreshScreenData only marks a pending reload.
     */
    private JSONObject screenJson = null;
    /**
     * Filter name and value pairs received from the opening screen; they go into API params, into
     * buildMagicParamsJson and, under the name LIST_POSITION, set the list's start position.
     */
    private String screenFilterName = null;
    private String screenFilterValue = null;
    private String screenFilter1Name = null;
    private String screenFilterValue1 = null;
    /**
     * Root of the view tree, set as content view; banner, navigation bar, content layers, panels,
     * menu, overlay and keyboard toolbar are all added to it.
     */
    private FrameLayout rootLayout = null;
    /**
     * Layer that is shifted up by pullOffset to hide the pull-to-refresh indicator; the pull
     * gesture changes its top margin and the slide menu translates it.
     */
    private FrameLayout contentLayer = null;
    /**
     * Innermost layer that holds the screen elements; onGlobalLayout moves it up while a focused
     * text field would sit under the keyboard.
     */
    private FrameLayout screenContentLayout = null;
    private MagicNavigationBar navigationBar = null;
    private MagicView bannerView = null;
    private GestureDetector gestureDetector;
    private MagicMenu slideMenu = null;
    private FrameLayout menuOverlay = null;
    private Object pendingTarget = null;
    private Object pendingTargetAlt = null;
    private final boolean isInitialized = false;
    private MagicLogin magicLogin = null;
    /**
     * Merged server data of the current screen; it starts as an empty object so merges and lookups
     * work before any response has arrived.
     */
    private JSONObject fetchedJson = new JSONObject();
    /**
     * Parameters passed in by the opening screen through the MAGIC_PARAMS extra; stays an empty
     * object when none were passed or conversion failed.
     */
    private JSONObject screenParamsJson = new JSONObject();
    /**
     * Every element created for the screen: element wrappers, MagicViews, Panels, carousel
     * ViewFlows, timers and popups wrapped in WeakReference; each update, translation and lookup
     * pass dispatches on the runtime type of the entries.
     */
    private final List<Object> screenElements = new ArrayList<Object>();
    private final MagicData magicData = new MagicData(this);
    /**
     * Comma-separated id paths from the dataSource definition; mergeUpdatedItems pairs entry i of
     * listIdFieldNew with entry i of listIdField, and listIdFieldNew falls back to listIdField
     * when empty.
     */
    private String listIdField = "";
    private String listIdFieldNew = "";
    /**
     * Set when data must be loaded even if the screen has refresh switched off; buildScreen also
     * reads it to run the load that onResume could not run before the screen existed.
     */
    private boolean needsReload = false;
    /**
     * Becomes true at the end of buildScreen; refreshScreenData returns early until then.
     */
    private boolean screenLoaded = false;
    /**
     * Bit 1 marks a save action and bit 2 asks to close after saving; processResponse finishes the
     * activity only when both bits are set and then clears the flags.
     */
    private int pendingSaveFlags = 0;
    /**
     * MagicNotificationCenter keys registered by openScreen for child screens that return a value;
     * applyPendingResultFields reads them when data is next refreshed and then empties the list.
     */
    private final ArrayList<String> pendingResultFields = new ArrayList<String>();
    /**
     * Key from the RESULT_FIELD extra under which returnValue publishes this screen's result for
     * the opening screen.
     */
    private String resultField = "";
    private MagicPullToRefresh pullToRefresh = null;
    /**
     * Height in pixels of the hidden pull-to-refresh area: 1000 when the screen supports the
     * gesture, otherwise 0, in which case all layers start at the same top.
     */
    private int pullOffset = 0;
    /**
     * True while the list is scrolled to its very first item at top 0; pull-to-refresh is only
     * tried when it holds.
     */
    private boolean listAtTop = true;
    protected int pullToRefreshBackgroundID = -1;
    private boolean isPulling = false;
    /**
     * Accumulated vertical scroll distance of the current pull; it stays negative while the finger
     * moves down and is reset on release.
     */
    private float pullDistance = 0;
    /**
     * Panel touch state: while a panel is busy or open, dispatchTouchEvent sends touches to
     * openPanel instead of the normal views.
     */
    boolean isPanelBusy = false;
    boolean canDispatchNormally = true;
    Panel openPanel = null;
    private ProgressBarHandler progressBarHandler;
    /**
     * Actions that carried both a screen and a link: the link call runs first and update() runs
     * the first saved action again once the response arrives.
     */
    ArrayList<MagicAction> pendingActions = new ArrayList<MagicAction>();
    /**
     * Screen-level events gathered from the TRIGGER_ACTION extra and from the screen's events
     * definition; OnLoad runs after the first layout and OnLocationChanged on location updates.
     */
    private final Events events = new Events();
    private CallbackManager facebookCallbackManager = null;
    /**
     * Carousel whose scroll offset onScrolled turns into carouselPage; set through setViewFlow.
     */
    private ViewFlow carouselFlow = null;
    private int carouselWidth = 0;
    private int carouselPage = 0;
    private boolean isCarouselScrolling = false;
    /**
     * Set when a resume finds no access token; the next resume forces a data reload and clears it
     * again.
     */
    private boolean needsLoginCheck = false;
    /**
     * True until the first resume, which forces a reload so the screen's data is loaded once even
     * when refresh is switched off.
     */
    private boolean firstLoad = true;
    private boolean gpsEnabled = false;
    private int pendingCount = 1;
    /**
     * Read from the stored ARB_AUTO_LOGIN value on the login screen; runAutoLogin clicks the login
     * button once and then clears it.
     */
    private boolean autoLogin = false;
    /**
     * Set when the screen named VnosSMS resumes; later global layouts then create and position the
     * keyboard toolbar.
     */
    private boolean isVnosSms = false;
    /**
     * True until the first global layout, which is the point where the window size is known and
     * the screen is built.
     */
    private boolean firstLayoutPending = true;
    private MagicView keyboardToolbar = null;
    /**
     * Carousel that gets touch events first while it is scrolling; dispatchTouchEvent drops it as
     * soon as it refuses an event.
     */
    private View touchInterceptor = null;
    /**
     * One permission helper per permission type, filled by registerPermissionHelpers;
     * checkPermission ignores types with no entry.
     */
    private Map<PermissionHelper.PermissionType, PermissionHelper> permissionHelpers = new HashMap<PermissionHelper.PermissionType, PermissionHelper>();
    private List<LifecyleCallback> lifecycleCallbacks = new ArrayList<LifecyleCallback>();
    /**
     * Pixels the element layer was moved up for a focused text field; the next global layout adds
     * them back before measuring again.
     */
    private int keyboardOffset = 0;

    /**
     * Main-thread handler used only to delay clearing the current activity after onPause.
     */
    private Handler handler = new Handler();
    /**
     * Posted 2000 ms after onPause and cancelled by onResume; the identity check keeps it from
     * clearing a different activity that became current in the meantime.
     */
    private Runnable clearCurrentActivityTask = new Runnable() {
        @Override
        public void run() {
            // Clear current activity unless another one has been set already
            if (appSettings.getCurrentActivity() == MagicActivity.this) {
                appSettings.setCurrentActivity(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Gives the window a full 32-bit RGBA surface format before any content is created.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        super.onCreate(savedInstanceState);
        initServices();
        // Window features must be requested before setContentView, which runs later in
        // setupContentLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A screen started without extras keeps all names and filters null; onResume then stops
        // before any login check or data load.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mScreenName = extras.getString("SCREEN_NAME");
            screenFilterName = extras.getString("SCREEN_FILTER");
            screenFilterValue = extras.getString("SCREEN_FILTER_VALUE");
            screenFilter1Name = extras.getString("SCREEN_FILTER_1");
            screenFilterValue1 = extras.getString("SCREEN_FILTER_VALUE_1");
            resultField = extras.getString("RESULT_FIELD");

            // Both helpers resolve keys stored in MagicNotificationCenter by the opening screen's
            // openScreen call.
            handleTriggerAction(extras);
            loadMagicParams(extras);
        }

        // The auto login flag is only read on the login screen; any other screen leaves autoLogin
        // false.
        if (MagicLogin.loginScreenName.equals(mScreenName)) {
            autoLogin = MagicUtils.getStoredInt(this, "ARB_AUTO_LOGIN", 0) == 1;
        }

        // The landscape check of the UI resolution wins over the screen's own setting; otherwise
        // allowLandscape equal to 1 unlocks rotation, and since optInt returns 0 for a missing
        // key, portrait is the default.
        screenJson = appSettings.getUI().getScreen(mScreenName);
        if (appSettings.getUI().isResolutionLandscape()) {
            // Set landscape just in case
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (screenJson != null && screenJson.optInt("allowLandscape") == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The content view only gets a global layout listener here; the screen itself is built
        // later in onGlobalLayout, once sizes are measured.
        setupContentLayout();
        magicLogin = new MagicLogin(this);
        // Kept so onActivityResult can forward results to the Facebook SDK callback manager.
        facebookCallbackManager = magicLogin.mFacebookCallBackManager;

        // Must run before any checkPermission call, because checkPermission does nothing for types
        // without a registered helper.
        registerPermissionHelpers();
    }

    /**
     * Obtains the shared settings, action executor and image caches; it runs right after
     * super.onCreate, before anything reads appSettings.
     */
    private void initServices() {
        appSettings = MagicApplicationSettings.getInstance(this);
        meaActions = MagicEventActions.getInstance(this);

        imageCache = ImageCache.getInstance(this);
        imageDiskCache = ImageDiskCache.getInstance(this, "mvc");
    }

    /**
     * The key maps to an action name stored by openScreen; that action's events join this screen's
     * event set, so its OnLoad actions run after the first layout.
     */
    private void handleTriggerAction(@NonNull Bundle extras) {
        String triggerActionKey = extras.getString("TRIGGER_ACTION");
        if (triggerActionKey != null) {
            MagicNotificationCenter nc = MagicNotificationCenter.getInstance();
            Object triggerAction = nc.getObject(triggerActionKey);
            if (triggerAction instanceof String) {
                events.addEvents(meaActions.getActionEvents((String) triggerAction));
            }
        }
    }

    /**
     * The extra holds a key under which openScreen stored a Map of parameters; the map is expanded
     * with JSONUtils.expandAllFields and converted to JSON, and on a JSONException
     * screenParamsJson stays the empty object.
     */
    private void loadMagicParams(@NonNull Bundle extras) {
        Object screenParams = MagicNotificationCenter.getInstance().getExternalObject(extras.getString("MAGIC_PARAMS"));
        if (screenParams instanceof Map) {
            try {
                Map<String, Object> expanded = JSONUtils.expandAllFields((Map<String, Object>) screenParams);
                screenParamsJson = JSONUtils.convertMapToJson(expanded);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Only a screen whose statusBarVisible is the string "0" gets the immersive flags, which hide
     * both the status bar and the navigation bar and let the layout extend under them; other
     * screens leave the flags as they are.
     */
    private void applyStatusBarVisibility() {
        if (screenJson != null && "0".equals(screenJson.optString("statusBarVisible"))) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    |View.SYSTEM_UI_FLAG_FULLSCREEN
                                    |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
        }
    }

    /**
     * The callback listener can consume the result by returning Boolean true; null or any other
     * return value lets normal handling run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object ret = triggerCallback(this, MagicCallback.CallbackType.ACTIVITY_RESULT, requestCode, resultCode, data);
        boolean shouldCallSuper = ret instanceof Boolean ? !(Boolean) ret : true;
        if (shouldCallSuper) {
            super.onActivityResult(requestCode, resultCode, data);
            // Facebook
            if (facebookCallbackManager != null) {
                // Facebook login results come back through this activity, so they must be
                // forwarded to the callback manager.
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
            // QR Code Scan
            if (requestCode == REQUEST_CODE_QR) {
                // The scan text goes into result field ARBO_QR.value with ARBO_QR.isRead set to
                // "1", then the OnSuccess events of the action recorded by
                // setActivityResultTriggeredBy run.
                if (resultCode == RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    setMagicResultField("ARBO_QR.value", extras.getString("SCAN_RESULT"));
                    setMagicResultField("ARBO_QR.isRead", "1");
                    executeActionEvents(meaActions.getActions().getAction(activityResultTriggerAction), Event.Type.OnSuccess);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Elements re-read screen data so anything that depends on ARB_ORIENTATION updates after
        // rotation.
        getMagicResultFields().setValue("ARB_ORIENTATION", getScreenOrientation());
        updateScreenElementsFromScreenData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order in onResume: pop screens if asked, become the current activity, start location and
        // timers, decide on login and reload, then refresh translations.
        dispatchLifecycle(LifecyleCallback.Type.RESUME, null);

        updateNetworkState(NetworkConnectionHelper.isNetworkAvailable(this));

        // BACK_SCREENS holds how many screens still have to close; each resumed screen other than
        // home stores the count minus one and finishes. With 2 stored, this screen stores 1 and
        // closes, the next stores 0 and closes, and the one after that sees 0, removes the key and
        // resumes normally.
        int backScreensNumber = getBackScreensNumber();
        if (backScreensNumber > 0 && !(this instanceof MagicHomeActivity)) {
            backScreensNumber--;
            saveBackScreens(backScreensNumber);
            finish();
            overridePendingTransition(0, 0);
            // Do nothing else here
            return;
        }
        removeBackScreens();
        applyStatusBarVisibility();
        // Cancels this activity's own pending clear from a quick pause so it does not remove
        // itself right after becoming current again.
        handler.removeCallbacks(clearCurrentActivityTask);
        appSettings.setCurrentActivity(this);

        // Location updates reach update() as TYPE_LOCATION_CHANGED while the activity is resumed;
        // onPause removes the observer.
        MagicLocation.getInstance(getApplicationContext()).addObserver(this);

        triggerCallback(this, MagicCallback.CallbackType.SCREEN_DID_APPEAR, "");
        startTimers();

        if ("VnosSMS".equals(mScreenName)) {
            // The SMS entry screen keeps the keyboard open and resizes the window around it, and
            // the flag makes onGlobalLayout manage the keyboard toolbar.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            isVnosSms = true;
        }

        // Without a screen name there is no login check, no data load and no analytics.
        if (mScreenName == null) {
            return;
        }

        // A resume without an access token only arms the check; the following resume (for example
        // after the login screen closes) forces a reload and disarms it.
        if (needsLoginCheck) {
            needsReload = true;
            needsLoginCheck = false;
        } else if (!MagicLogin.isAccessTokenAvailable(getApplicationContext())) {
            needsLoginCheck = true;
        }

        // On the first resume the screen is not built yet, so refreshScreenData returns at once;
        // the reload flag carries the request to buildScreen, which runs it after the elements
        // exist.
        if (firstLoad) {
            needsReload = true;
            firstLoad = false;
        }

        // showLoginIfNeeded returns true when login is required, whether it opened the login
        // screen or this is one of the login screens; data is not refreshed in that case.
        if (!showLoginIfNeeded()) {
            refreshScreenData();
        }

        // The login screen passes null to updateResultFields and always reloads, even though the
        // login check above skipped the refresh.
        if (mScreenName.contentEquals(MagicLogin.loginScreenName)) {
            getMagicResultFields().updateResultFields(null);
            needsReload = true;
            refreshScreenData();
        }

        // Picks up a language changed on another screen while this one was in the background.
        String language = getStoredLanguage();
        if (!language.equals(_strLanguage)) {
            _strLanguage = language;
            updateTranslationsInElements();
        }

        MagicAnalytics.logEvent("ScreenOpened", mScreenName, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchLifecycle(LifecyleCallback.Type.PAUSE, null);

        // Receivers registered by sendSms are unregistered here and set to null, so the next
        // sendSms registers them again.
        if (sendReceiver != null) {
            unregisterReceiver(sendReceiver);
            sendReceiver = null;
        }
        if (deliveryReceiver != null) {
            unregisterReceiver(deliveryReceiver);
            deliveryReceiver = null;
        }

        // Clearing is delayed so the next activity's onResume can set itself current first; the
        // task then sees a different activity and leaves it.
        scheduleClearCurrentActivity();

        // Location updates stop whenever any screen pauses; a resumed screen with GPS asks for
        // them again only when it builds its layout.
        MagicLocation.getInstance(getApplicationContext()).stopLocationUpdates();
        MagicLocation.getInstance(getApplicationContext()).deleteObserver(this);

        // A pending delayed hide is cancelled before hiding at once, so it cannot fire after the
        // activity is gone.
        stopHideKeyboard();
        hideKeyboardNow();
        closeMenu();

        stopTimers();
        MagicAnalytics.logEvent("ScreenClosed", mScreenName, true);
        triggerCallback(this, MagicCallback.CallbackType.SCREEN_WILL_DISAPPEAR, "");
        // Leaving the FullAccess screen with the products-just-shown flag set drops the access
        // token; with the monthly-access flag also set, the stored username and password and both
        // flags are removed as well.
        if (mScreenName != null && mScreenName.contentEquals("FullAccess")) {
            SharedPreferences preferences = MagicUtils.getUserData(this);
            if (preferences.getBoolean("ARB_PRODUCTS_JUST_SHOWN", false)) {
                if (preferences.getBoolean("ARB_MONETA_MONTHLY_ACCESS", false)) {
                    MagicLogin.deleteAccessToken(this);
                    MagicLogin.deleteUsernameAndPassword(this);
                    MagicUtils.removeKey(this, "ARB_PRODUCTS_JUST_SHOWN");
                    MagicUtils.removeKey(this, "ARB_MONETA_MONTHLY_ACCESS");
                } else {
                    MagicLogin.deleteAccessToken(this);
                    MagicUtils.removeKey(this, "ARB_PRODUCTS_JUST_SHOWN");
                }
            }
        }
    }

    private void scheduleClearCurrentActivity() {
        // Delay of 2000 ms between pause and clearing the current activity reference.
        handler.postDelayed(clearCurrentActivityTask, 2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from other activities, not only on the first
        // load.
        triggerCallback(this, MagicCallback.CallbackType.SCREEN_DID_LOAD, "");

    }

    @Override
    protected void onStop() {
        // Panels are force-closed and the panel touch state reset, so touches after a return are
        // not routed to a panel that no longer shows.
        closeAllPanels();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        dispatchLifecycle(LifecyleCallback.Type.LOW_MEMORY, null);
    }

    @Override
    protected void onDestroy() {
        // Callbacks are told before the activity itself is destroyed.
        dispatchLifecycle(LifecyleCallback.Type.DESTROY, null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so callbacks add their own state to a bundle that already holds the
        // platform's state.
        dispatchLifecycle(LifecyleCallback.Type.SAVE_STATE, outState);
    }

    /**
     * Priority of back: close the slide menu, close the open panel, click a visible back button,
     * send the login and home screens to the launcher, otherwise normal back navigation with no
     * transition.
     */
    @Override
    public void onBackPressed() {
        if (slideMenu != null && slideMenu.isOpen()) {
            closeMenu();
        } else if (openPanel != null) {
            openPanel.setOpen(false, true);
        } else {
            // Look for a back button on the current screen
            Button backButton = findBackButton(rootLayout);
            if (backButton != null) {
                backButton.performClick();
                return;
            }

            // If the current screen is the root of the main flow
            // go to home screen
            if (mScreenName == null) {
                super.onBackPressed();
                return;
            }
            if (mScreenName.contentEquals(MagicLogin.loginScreenName) || this instanceof MagicHomeActivity) {
                // Starting the launcher keeps this root screen alive instead of finishing it.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            } else {
                // Otherwise allow back navigation
                super.onBackPressed();
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Walks children from last to first, so the view drawn on top is found first; only visible
     * containers are searched, and a button counts only when its owner definition has back equal
     * to 1 and its view is visible.
     */
    private Button findBackButton(ViewGroup container) {
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child instanceof MagicButton.DimmedTextButton) {
                MagicButton.DimmedTextButton button = (MagicButton.DimmedTextButton) child;
                if (isBackButtonVisible(button.getOwner())) {
                    return button;
                }
            } else if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                Button button = findBackButton((ViewGroup) child);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private boolean isBackButtonVisible(MagicButton backButton) {
        boolean isBack = backButton.getElementJson().optInt("back") == 1;
        boolean isVisible = backButton.mView.getVisibility() == View.VISIBLE;
        return isBack && isVisible;
    }

    /**
     * Returns false when the UI has no login screen at all; otherwise returns true whenever login
     * is required, opening the login screen unless this is the login, register or email login
     * screen. Expects mScreenName to be non-null.
     */
    private boolean showLoginIfNeeded() {
        if (appSettings.getUI().getScreen(MagicLogin.loginScreenName) == null) {
            return false;
        }
        if (MagicLogin.shouldShowLogin(this)) {
            if (!mScreenName.contentEquals(MagicLogin.loginScreenName) && !mScreenName.contentEquals(MagicLogin.registerScreenName) && !mScreenName.contentEquals(MagicLogin.loginScreenNameWithEmail)) {
                magicLogin.showLogin();
            }
            return true;
        }
        return false;
    }

    /**
     * Resolution order: the cached value, then the stored CurrentLanguage, then the device
     * locale's language; the result is cached either way.
     */
    public String getCurrentLanguage() {
        // Cached value exists
        if (!TextUtils.isEmpty(_strLanguage)) {
            return _strLanguage;
        }
        // Try to load last language user set
        String strLanguage = getStoredLanguage();
        if (!TextUtils.isEmpty(strLanguage)) {
            _strLanguage = strLanguage;
        } else {
            _strLanguage = getResources().getConfiguration().locale.getLanguage();
        }
        return _strLanguage;
    }

    private String getStoredLanguage() {
        return MagicUtils.getStoredString(getApplicationContext(), "CurrentLanguage");
    }

    /**
     * Compares with the stored value rather than the cache, and only a real change stores the new
     * code and refreshes element texts.
     */
    public void setCurrentLanguage(String lang) {
        String currLang = MagicUtils.getStoredString(getApplicationContext(), "CurrentLanguage");
        if (!currLang.equals(lang)) {
            MagicUtils.storeString(getApplicationContext(), "CurrentLanguage", lang);
            _strLanguage = lang;
            updateTranslationsInElements();
        }
    }

    /**
     * Returns the translations section keyed by getCurrentLanguage(), or null when no translations
     * JSON is loaded.
     */
    public JSONObject getTranslationsForLanguage(String lang) {
        if (appSettings.getTranslationsJson() != null) {
            return appSettings.getTranslationsJson().optJSONObject(getCurrentLanguage());
        }
        return null;
    }

    /**
     * Returns the named section inside the current language's translations, or null when either
     * level is missing.
     */
    private JSONObject getLanguageSection(String key) {
        JSONObject languageJson = getTranslationsForLanguage(getCurrentLanguage());
        if (languageJson == null) {
            return null;
        }
        return languageJson.optJSONObject(key);
    }

    /**
     * Looks in the current screen's section first, then in the slide menu's section, so elements
     * of an open menu also find their texts.
     */
    private JSONObject getScreenTranslations(String elementName) {
        JSONObject json = getLanguageSection(getScreenName());
        JSONObject el = null;
        if (json != null) {
            el = json.optJSONObject(elementName);
        }

        // Check menu
        if (el == null && slideMenu != null) {
            json = getLanguageSection(slideMenu.getElementName());
            if (json != null) {
                el = json.optJSONObject(elementName);
            }
        }

        return el;
    }

    /**
     * Reads from the GlobalTranslations section; only string values are returned, anything else
     * gives null.
     */
    public String getTranslationForApplicationWithName(String name) {
        JSONObject languageJson = getTranslationsForLanguage(getCurrentLanguage());
        JSONObject global = languageJson.optJSONObject("GlobalTranslations");
        if (global != null) {
            Object o = global.opt(name);
            if (o instanceof String)
                return (String)o;
        }
        return null;
    }

    /**
     * Returns null when the element has no translations and an empty string when the element
     * exists but the property is missing.
     */
    public String getTranslationFor(String elementName, String property) {
        JSONObject json = getScreenTranslations(elementName);
        if (json != null) {
            return json.optString(property);
        }
        return null;
    }

    /**
     * resultFields is a comma-separated list of state names; the first one found under the
     * element's states wins. With "a,b" and only b defined, b's property is returned.
     */
    public String getTranslationFor(String elementName, String property, String resultFields) {
        JSONObject json = getScreenTranslations(elementName);
        if (json != null) {
            JSONObject states = json.optJSONObject("states");
            if (states != null) {
                String[] arrResultFields = resultFields.split(",");
                for (String field : arrResultFields) {
                    JSONObject stateData = states.optJSONObject(field);
                    if (stateData != null) {
                        return stateData.optString(property);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Location updates start only after FINE_LOCATION is confirmed; opening the system settings
     * does nothing here.
     */
    private void requestLocationPermission() {
        checkPermission(PermissionHelper.PermissionType.FINE_LOCATION, new PermissionHelper.PermissionAffirmativeCallback() {
            @Override
            public void onPermissionConfirmed() {
                MagicLocation.getInstance(getApplicationContext()).startLocationUpdates();
            }

            @Override
            public void onOpeningSettings() {

            }
        });
    }

    /**
     * Types without a registered helper are ignored, so the callback then never runs.
     */
    public void checkPermission(PermissionHelper.PermissionType type, PermissionHelper.PermissionAffirmativeCallback callback) {
        PermissionHelper helper = permissionHelpers.get(type);
        if (helper != null) {
            helper.checkPermission(this, callback);
        }
    }

    /**
     * Only these seven permission types can be checked; any other type makes checkPermission a
     * no-op.
     */
    private void registerPermissionHelpers() {
        permissionHelpers.put(PermissionHelper.PermissionType.COARSE_LOCATION, PermissionHelper.permissionHelper(this, PermissionHelper.PermissionType.COARSE_LOCATION));
        permissionHelpers.put(PermissionHelper.PermissionType.FINE_LOCATION, PermissionHelper.permissionHelper(this, PermissionHelper.PermissionType.FINE_LOCATION));
        permissionHelpers.put(PermissionHelper.PermissionType.SEND_SMS, PermissionHelper.permissionHelper(this, PermissionHelper.PermissionType.SEND_SMS));
        permissionHelpers.put(PermissionHelper.PermissionType.CALL_PHONE, PermissionHelper.permissionHelper(this, PermissionHelper.PermissionType.CALL_PHONE));
        permissionHelpers.put(PermissionHelper.PermissionType.WRITE_CALENDAR, PermissionHelper.permissionHelper(this, PermissionHelper.PermissionType.WRITE_CALENDAR));
        permissionHelpers.put(PermissionHelper.PermissionType.READ_PHONE_STATE, PermissionHelper.permissionHelper(this, PermissionHelper.PermissionType.READ_PHONE_STATE));
        permissionHelpers.put(PermissionHelper.PermissionType.CAMERA, PermissionHelper.permissionHelper(this, PermissionHelper.PermissionType.CAMERA));
    }

    /**
     * Each granted or denied permission string is mapped back to its helper, and each helper
     * receives the whole grantResults array.
     */
    @Override
    public void onRequestPermissionsResult(int  requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        for (String permission: permissions) {
            PermissionHelper.PermissionType type = PermissionHelper.getPermissionType(permission);
            PermissionHelper helper = permissionHelpers.get(type);
            if (helper != null) {
                helper.onRequestPermissionsResult(this, requestCode, grantResults);
            }
        }
    }

    /**
     * Loads the screen's data from one of four sources: values returned by a child screen, a REST
     * GET, a free URL, an API POST, or, without a dataSource, a local merge of result fields,
     * filters and parameters.
     */
    private void refreshScreenData() {

        // buildScreen calls this again after the layout exists when needsReload is set.
        if (!screenLoaded) {
            return;
        }

        if (screenJson == null) {
            needsReload = true;
            return;
        }

        // A screen refreshes on every resume unless refresh is set to 0; then only forced reloads
        // load data.
        boolean shouldRefresh = screenJson.optInt("refresh", 1) == 1;

        if (!needsReload && !shouldRefresh) {
            return;
        }

        // Parameters from the opening screen are merged into result fields and fetched data first,
        // so the requests below can use them.
        if (screenParamsJson != null && screenParamsJson.length() > 0) {
            try {
                getMagicResultFields().updateResultFields(screenParamsJson);
                fetchedJson = JSONUtils.mergeJsonObjects(fetchedJson, screenParamsJson);
                handleFetchedJson(getScreenData());
            } catch (JSONException e) {
            }
        }

        Object dataSource = screenJson.opt("dataSource");

        // Returning from a child screen that published a value takes priority: the value is
        // applied and shown without a new request.
        if (!pendingResultFields.isEmpty()) {
            applyPendingResultFields();
            handleFetchedJson(getScreenData());
        } else if (dataSource != null) {
            String linkType = Utils.getLinkType(dataSource);
            String link = Utils.getLinkData(dataSource, linkType);
            String method = Utils.getLinkMethod(dataSource);

            // Remember the last link
            this.lastLinkData = link;

            // Placeholders in braces are filled from screen parameters, so link items/{id} with
            // parameter id 5 becomes items/5.
            if ("rest".equals(linkType) && "GET".equals(method)) {
                // This is a rest call triggered from screen dataSource and needs to assemble magic params
                Iterator it = screenParamsJson.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = screenParamsJson.opt(key).toString();
                    link = link.replace("{" + key + "}", value);
                }
                showProgress();
                JSONFetcher async = new JSONFetcher(MagicActivity.this, MagicActivity.this);
                async.setFetchMethod(JSONFetcher.FetchMethod.GET);
                async.executeAsyncTask(link);
            } else {
                // A free URL request shows no progress bar, unlike the REST and API branches.
                if (linkType.matches("url")) {
                    // Request freeform URL
                    JSONFetcher async = new JSONFetcher(this, this);
                    async.setFetchMethod(JSONFetcher.FetchMethod.GET);
                    async.executeAsyncTask(link);
                } else if (linkType.matches("api")) {
                    try {
                        // API params start from the user's credentials, then result fields, then
                        // the screen filters, each merged on top.
                        JSONObject params = MagicLogin.getUserCredentials(this);

                        if (!getMagicResultFields().isEmpty()) {
                            params = JSONUtils.mergeJsonObjects(params, getResultFieldsJson());
                        }

                        // Create object containing params needed for the server call
                        JSONObject magicParams = null;
                        if (screenFilterName != null && screenFilterValue != null) {
                            params.put(screenFilterName, screenFilterValue);
                            if (screenFilter1Name != null && screenFilterValue1 != null) {
                                params.put(screenFilter1Name, screenFilterValue1);
                            }
                            magicParams = buildMagicParamsJson();
                        }
                        showProgress();

                        JSONFetcher async = new JSONFetcher(this, this, MagicObservable.TYPE_FETCH, params, null, magicParams, null);
                        async.setFetchMethod(JSONFetcher.FetchMethod.POST);
                        async.executeAsyncTask(link);
                    } catch (JSONException e) {
                    }
                }
            }
        } else {
            // Without a dataSource, result fields take precedence over the filter parameters;
            // screen parameters are merged last, and nothing is shown when all of them are empty.
            try {
                if (!getMagicResultFields().isEmpty()) {
                    fetchedJson = JSONUtils.mergeJsonObjects(fetchedJson, getResultFieldsJson());
                } else {
                    if (screenFilterName != null && screenFilterValue != null) {
                        JSONObject magicParams = buildMagicParamsJson();
                        fetchedJson = JSONUtils.mergeJsonObjects(fetchedJson, magicParams);
                    }
                }

                if (screenParamsJson != null && screenParamsJson.length() > 0) {
                     fetchedJson = JSONUtils.mergeJsonObjects(fetchedJson, screenParamsJson);
                }
                if (fetchedJson.length() > 0) {
                     handleFetchedJson(fetchedJson);
                }
            } catch (JSONException e) {
            }
        }
    }

    private void setupContentLayout() {
        // The gesture detector only reports scrolls; dispatchTouchEvent decides when to feed it.
        gestureDetector = new GestureDetector(MagicActivity.this, new PullGestureListener());

        rootLayout = new FrameLayout(this);
        // The focusable root gives removeFocus a target, taking focus away from text fields.
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);
        // The screen is built in onGlobalLayout because the root's measured size is needed for
        // available width and height.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setContentView(rootLayout);
    }

    public void removeFocus() {
        rootLayout.requestFocus();
        hideKeyboard();
    }

    /**
     * Called with the root before any layer is added, so a background image sits beneath all other
     * content; an image wins over a color, and the color text must be valid for Color.parseColor.
     */
    private void applyScreenBackground(FrameLayout contentLayer) {
        String imageName = screenJson.optString("background");
        String bgColor = screenJson.optString("backgroundColor");
        if (!imageName.matches("")) {
            // Background image
            Drawable image = ImageUtils.loadImageFromAssets(getApplicationContext(), imageName);
            ImageView backgroundView = new ImageView(this);
            backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundView.setImageDrawable(image);
            // Sized to the available area read before banner and navigation bar reduce the
            // available height.
            FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(appSettings.getAvailableWidth(),
                    appSettings.getAvailableHeight());
            imageLp.leftMargin = 0;
            imageLp.topMargin = 0;
            imageLp.gravity = Gravity.LEFT | Gravity.TOP;
            contentLayer.addView(backgroundView, imageLp);
        } else if (!bgColor.matches("")) {
            // Background color
            contentLayer.setBackgroundColor(Color.parseColor(bgColor));
        }
    }

    /**
     * Returns the banner definition only when it is a JSON object; null otherwise.
     */
    private JSONObject getBannerJson(JSONObject screenJson) {
        JSONObject bannerJson = null;
        if (screenJson.opt("banner") != null) {
            bannerJson = screenJson.optJSONObject("banner");
        }
        return bannerJson;
    }

    /**
     * Scales the definition height by the screen scale: height 50 with scale 1.5 gives 75 pixels.
     */
    private int getBannerHeight(JSONObject bannerJson, double totalScreenScale) {
        return (int) (bannerJson.optInt("height") * totalScreenScale);
    }

    /**
     * Each fixed bar subtracts its height from the available height stored in appSettings, so
     * later layers and elements use what is left.
     */
    private void buildScreenLayers(FrameLayout rootLayout) {
        int bannerHeight = 0;
        int navigationBarY = 0;
        int navigationBarHeight = 0;

        JSONObject bannerJson = getBannerJson(screenJson);
        if (bannerJson != null) {
            bannerView = new MagicView(this);
            bannerView.showElements(bannerJson, this, null, this, 0, appSettings.getScreenScale(), null, null);
            bannerHeight = getBannerHeight(bannerJson, appSettings.getScreenScale());

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(appSettings.getAvailableWidth(), bannerHeight);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            rootLayout.addView(bannerView, lp);

            // A screen 1920 high with a 100 px banner leaves 1820 for the layers below.
            appSettings.setAvailableHeight(appSettings.getAvailableHeight() - bannerHeight);
        }

        if (MagicNavigationBar.getNavigationBarJson(screenJson) != null) {
            navigationBar = new MagicNavigationBar(this);
            navigationBar.setNavBar(screenJson);
            navigationBarHeight = navigationBar.getNavBarHeight(screenJson, appSettings.getScreenScale());
            navigationBarY = navigationBar.getNavBarTop(screenJson, appSettings.getScreenScale());

            // Add navigation bar to root layout
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(appSettings.getAvailableWidth(), navigationBarHeight);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.topMargin = navigationBarY;
            rootLayout.addView(navigationBar, lp);

            navigationBar.showElements(screenJson, this, this, this, appSettings.getAvailableHeight(), appSettings.getScreenScale(), this, this);

            // The space used includes the bar's top offset as well as its height.
            appSettings.setAvailableHeight(appSettings.getAvailableHeight() - navigationBarHeight - navigationBarY);
        }

        // Draw a layer to hold all subsequent layers and add top margin
        FrameLayout redrawLayer = addContentLayer(rootLayout, appSettings.getAvailableHeight(), navigationBarHeight + navigationBarY);

        // canPull needs refresh on, a dataSource and pullToRefresh on; refresh and pullToRefresh
        // default to 1, so a dataSource alone enables the gesture.
        boolean hasRefresh = screenJson.optInt("refresh", 1) == 1;
        boolean hasRefreshDataSource = screenJson.opt("dataSource") != null;
        boolean hasPullToRefresh = screenJson.optInt("pullToRefresh", 1) == 1;
        boolean canPull = hasRefresh & hasRefreshDataSource & hasPullToRefresh;
        if (canPull) {
            pullOffset = 1000;
        }

        // Draw another layer beneath that to move content down
        // for pull-to-refresh
        contentLayer = addContentLayer(redrawLayer, appSettings.getAvailableHeight() + pullOffset, -pullOffset);

        // If the screen supports pull-to-refresh
        if (canPull) {
            // Add a layer for pull-to-refresh indicator
            pullToRefresh = new MagicPullToRefresh(this);
            // The indicator layer fills exactly the hidden top part of the content layer.
            FrameLayout pullToRefreshLayer = addContentLayer(contentLayer, pullOffset, 0);
            pullToRefresh.setMainView(pullToRefreshLayer, pullToRefreshBackgroundID);
            pullOffset = 1000;
        }

        // Add a layer which holds all screen elements
        screenContentLayout = addContentLayer(contentLayer, appSettings.getAvailableHeight(), pullOffset);
    }

    /**
     * Each element creator below builds one wrapper per definition with the screen scale and
     * height factor, shows it in the given layer and records it in screenElements so update,
     * translation and lookup passes reach it.
     */
    private void addDatePickers(JSONArray dPickersJson, FrameLayout mainLayer) {
        if (dPickersJson != null) {
            for (int i = 0; i < dPickersJson.length(); i++) {
                MagicDatePicker datePicker = new MagicDatePicker(this, dPickersJson.optJSONObject(i),
                        appSettings.getScreenScale(), getScreenHeightFactor(), this);
                datePicker.show(mainLayer);
                screenElements.add(datePicker);
            }
        }
    }

    private void addMaps(JSONArray mapsJson, FrameLayout mainLayer) {
        if (mapsJson != null) {
            for (int i = 0; i < mapsJson.length(); i++) {
                MagicMap map = new MagicMap(this, mapsJson.optJSONObject(i), appSettings.getScreenScale(), getScreenHeightFactor());
                map.show(mainLayer);
                screenElements.add(map);
            }
        }
    }

    /**
     * A view's background color wins; otherwise its background entry is loaded as an image from
     * the assets.
     */
    private void addMagicViews(JSONArray magicViewsJson, FrameLayout mainLayer) {
        if (magicViewsJson != null) {
            for (int i = 0; i < magicViewsJson.length(); i++) {
                MagicView magicView = new MagicView(this);
                JSONObject mvJson = magicViewsJson.optJSONObject(i);
                magicView.setSizeAndPosition(mvJson, appSettings.getScreenScale(), getScreenHeightFactor());
                magicView.showElements(mvJson, this, this, this, appSettings.getAvailableHeight(), appSettings.getScreenScale(), this, this);
                String elBgColor = mvJson.optString("backgroundColor");
                if (!elBgColor.equalsIgnoreCase("")) {
                    magicView.setBackgroundColor(elBgColor);
                } else {
                    String elBg = mvJson.optString("background");
                    Drawable image = ImageUtils.loadImageFromAssets(this, elBg);
                    magicView.setBackgroundImage(image);
                }
                mainLayer.addView(magicView);
                screenElements.add(magicView);
            }
        }
    }

    private void addLabels(JSONArray labelsJson, FrameLayout mainLayer) {
        if (labelsJson != null) {
            for (int i = 0; i < labelsJson.length(); i++) {
                MagicLabel label = new MagicLabel(this, labelsJson.optJSONObject(i),
                        appSettings.getScreenScale(), getScreenHeightFactor());
                label.show(mainLayer);
                screenElements.add(label);
            }
        }
    }

    /**
     * Images are built as MagicButton instances, the same way as buttons.
     */
    private void addImages(JSONArray imagesJson, FrameLayout mainLayer) {
        if (imagesJson != null) {
            for (int i = 0; i < imagesJson.length(); i++) {
                MagicButton button = new MagicButton(this, imagesJson.optJSONObject(i), this, appSettings.getScreenScale(), getScreenHeightFactor());
                button.show(mainLayer);
                screenElements.add(button);
            }
        }
    }

    private void addTextFields(JSONArray textFieldsJson, FrameLayout mainLayer) {
        if (textFieldsJson != null) {
            for (int i = 0; i < textFieldsJson.length(); i++) {
                MagicTextField textField = new MagicTextField(this, textFieldsJson.optJSONObject(i),
                        appSettings.getScreenScale(), getScreenHeightFactor(), this, this);
                textField.show(mainLayer);
                screenElements.add(textField);
            }
        }
    }

    private void addButtons(JSONArray buttonsJson, FrameLayout mainLayer) {
        if (buttonsJson != null) {
            for (int i = 0; i < buttonsJson.length(); i++) {
                MagicButton button = new MagicButton(this, buttonsJson.optJSONObject(i),
                        this, appSettings.getScreenScale(), getScreenHeightFactor());
                button.show(mainLayer);
                screenElements.add(button);
            }
        }
    }

    /**
     * The list gets the screen's dataSource definition as its initial data and reports scrolling
     * to this activity, which keeps listAtTop for pull-to-refresh.
     */
    private void addList(JSONObject listJson, FrameLayout mainLayer, Object listData) {
        if (listJson != null) {
            MagicList list = new MagicList(this, listJson, appSettings.getAvailableHeight(),
                    appSettings.getScreenScale(), getScreenHeightFactor(), this, this);
            list.setData(listData);
            list.show(mainLayer);
            list.setOnScrollListener(this);
            // A filter named LIST_POSITION scrolls the list to the row in its value, which must be
            // numeric text for Integer.parseInt.
            if (screenFilterName != null && screenFilterName.matches("LIST_POSITION")) {
                // Scroll the list to that position
                list.setListPosition(Integer.parseInt(screenFilterValue));
            } else if (screenFilter1Name != null && screenFilter1Name.matches("LIST_POSITION")) {
                // Scroll the list to that position
                list.setListPosition(Integer.parseInt(screenFilterValue1));
            }
            screenElements.add(list);
        }
    }

    /**
     * Definitions without carouselContentWidth use the ViewFlow carousel; a null definition also
     * goes there and is ignored.
     */
    private void addCarousel(JSONObject carouselJson, FrameLayout mainLayer) {
        if (carouselJson == null || carouselJson.isNull("carouselContentWidth")) {
            // Without carouselContentWidth the ViewFlow carousel is used
            addCarouselFlow(carouselJson, mainLayer);
        } else {
            MagicCarousel carousel = new MagicCarousel(this, carouselJson,
                    appSettings.getScreenScale(), getScreenHeightFactor());
            carousel.show(mainLayer);
            screenElements.add(carousel);
        }
    }

    /**
     * Scales position and size with the screen scale; a width that equals the available width and
     * a height that would overflow the available height become MATCH_PARENT.
     */
    private void addCarouselFlow(JSONObject carouselJson, FrameLayout mainLayer) {
        if (carouselJson == null) {
            return;
        }

        int x = (int) (carouselJson.optInt("x") * appSettings.getScreenScale());
        int y = (int) (carouselJson.optInt("y") * appSettings.getScreenScale());
        int bottom = (int) (carouselJson.optInt("bottom", 0) * appSettings.getScreenScale());
        int w = carouselJson.optInt("width", FrameLayout.LayoutParams.MATCH_PARENT);
        int h = carouselJson.optInt("height", FrameLayout.LayoutParams.MATCH_PARENT);

        if (w != FrameLayout.LayoutParams.MATCH_PARENT) {
            // For example, width 320 with scale 2 becomes 640; when 640 is the available width the
            // carousel simply matches its parent.
            w *= appSettings.getScreenScale();
        }
        if (w == appSettings.getAvailableWidth()) {
            w = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        if (h != FrameLayout.LayoutParams.MATCH_PARENT) {
            h *= appSettings.getScreenScale();
        }
        // Prevent height overflow
        if (appSettings.getAvailableHeight() < (y + h)) {
            h = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        // A definition with y is anchored to the top; one with only bottom is anchored to the
        // bottom; with neither, default gravity applies.
        if (carouselJson.has("y")) {
            lp.topMargin = y;
            lp.gravity = Gravity.LEFT | Gravity.TOP;
        } else if (carouselJson.has("bottom")) {
            lp.bottomMargin = bottom;
            lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        }

        ViewFlow viewFlow = new ViewFlow(this, 2);
        viewFlow.setAdapter(new MagicCarouselAdapter(this, carouselJson, this,
                this, this, appSettings.getAvailableHeight(), appSettings.getScreenScale(), this, this));
        viewFlow.setDuplicateParentStateEnabled(true);
        // The activity listens for page switches and scroll state, and acts as flow indicator so
        // onScrolled can track the current page.
        viewFlow.setOnViewSwitchListener(this);
        viewFlow.setOnViewFlowStateChangeListener(this);
        viewFlow.setFlowIndicator(this);
        // zOrder defaults to 1 and is read later by MagicView.setElementsZOrder.
        viewFlow.zOrder = carouselJson.optInt("zOrder", 1);

        // Move to default page
        int defaultPage = carouselJson.optInt("defaultCarouselPage", -1);
        if (defaultPage != -1) {
            viewFlow.setSelection(defaultPage);
        }

        mainLayer.addView(viewFlow, lp);
        screenElements.add(viewFlow);
    }

    private void addWebView(JSONObject webViewJson, FrameLayout mainLayer) {
        if (webViewJson != null) {
            // The web view receives the current screen data when it is created.
            MagicWebView magicWebView = new MagicWebView(this, webViewJson, getScreenData());
            magicWebView.show(mainLayer);
            screenElements.add(magicWebView);
        }
    }

    /**
     * Panels are placed in the root layout by addElementsForKey, above all content layers, and
     * report open, close and state changes to this activity.
     */
    private void addPanels(JSONArray panelsJson, FrameLayout mainLayer) {
        if (panelsJson != null) {
            for (int i = 0; i < panelsJson.length(); i++) {
                Panel panel = new Panel(this, panelsJson.optJSONObject(i), this,
                        appSettings.getScreenScale(), this, this, this);
                panel.setOnPanelListener(this);
                mainLayer.addView(panel);
                screenElements.add(panel);
            }
        }
    }

    /**
     * The external element only appears when the callback listener returns a View for it;
     * otherwise nothing is added or recorded.
     */
    private void addExternalElements(JSONArray externalJson, FrameLayout mainLayer) {
        if (externalJson != null) {
            for (int i = 0; i < externalJson.length(); i++) {
                MagicExternal external = new MagicExternal(this, externalJson.optJSONObject(i),
                        appSettings.getScreenScale(), getScreenHeightFactor());
                Object view = triggerCallback(this, MagicCallback.CallbackType.EXTERNAL_CONTROL_SHOW, external);
                if (view instanceof View) {
                    external.mView = (View)view;
                    external.show(mainLayer);
                    screenElements.add(external);
                }
            }
        }
    }

    /**
     * Timers have no view; they are only recorded so onResume starts and onPause stops them.
     */
    private void addTimers(JSONArray timersJson) {
        if (timersJson != null) {
            for (int i = 0; i < timersJson.length(); i++) {
                MagicTimer timer = new MagicTimer(timersJson.optJSONObject(i), this);
                screenElements.add(timer);
            }
        }
    }

    private void startTimers() {
        for (Object e : screenElements) {
            if (e instanceof MagicTimer) {
                ((MagicTimer) e).startRepeatingTask();
            }
        }
    }

    private void stopTimers() {
        for (Object e : screenElements) {
            if (e instanceof MagicTimer) {
                ((MagicTimer) e).stopRepeatingTask();
            }
        }
    }

    private void showProgress() {
        // Only one progress bar is created per activity; later calls show it again, and
        // hideProgress only hides it.
        if (progressBarHandler == null) {
            progressBarHandler = new ProgressBarHandler(this);
        }
        progressBarHandler.show(rootLayout);
    }

    /**
     * Only hides the single progress bar; it stays attached for the next showProgress.
     */
    private void hideProgress() {
        if (progressBarHandler != null) {
            progressBarHandler.hide();
        }
    }

    /**
     * Only the first object of the array is shown.
     */
    public void showInfo(JSONArray successArray, String resourceName) {
        if (successArray != null) {
            showInfo(successArray.optJSONObject(0), resourceName);
        }
    }

    /**
     * When the UI has a screen named resourceName, it is filled with the data and shown as a long
     * toast across the top; otherwise the errorMessage field is shown as a short toast.
     */
    public void showInfo(JSONObject success, String resourceName) {
        if (success == null) {
            return;
        }

        JSONObject infoJson = appSettings.getUI().getScreen(resourceName);
        if (infoJson != null) {
            MagicInfoPanel infoPanel = new MagicInfoPanel(this);
            infoPanel.setInfoView(infoJson, success, appSettings.getAvailableHeight(), appSettings.getScreenScale());
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
            toast.setView(infoPanel);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        } else {
            String errorMessage = success.optString("errorMessage");
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each key maps in MagicNotificationCenter to the result field name and to the value a child
     * screen published under it; values that parse as a JSON object are stored as objects, others
     * as they are. Keys without a published value are skipped, and the list is emptied either way.
     */
    private boolean applyPendingResultFields() {
        if (pendingResultFields.isEmpty()) {
            return false;
        }

        MagicNotificationCenter nc = MagicNotificationCenter.getInstance();
        for (String pendingField : pendingResultFields) {
            if (!nc.containsExternalKey(pendingField)) {
                continue;
            }
            String resultField = (String) nc.getObject(pendingField);
            Object value = nc.getExternalObject(pendingField);
            try {
                JSONObject jsonValue = new JSONObject(value.toString());
                magicData.setUserChangedData(resultField, jsonValue);
            } catch (Exception e) {
                magicData.setUserChangedData(resultField, value);
            }
        }
        pendingResultFields.clear();

        return true;
    }

    /**
     * Clears listed text views among the direct elements and delegates to every MagicView and to
     * each panel's content view.
     */
    public void clearTextFields(MagicAction action) {
        if (action == null) return;

        for (Object element : screenElements) {
            if (element instanceof MagicElement) {
                MagicElement me = (MagicElement)element;
                if (action.arrClearTextFields.contains(me.elementName) && me.mView instanceof TextView) {
                    ((TextView) me.mView).setText("");
                    break;
                }
            } else if (element instanceof MagicView) {
                ((MagicView) element).clearTextFields(action);
            } else if (element instanceof Panel) {
                ((MagicView) ((Panel) element).getContent()).clearTextFields(action);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only list cells are handled; their tag carries the cell's action data.
        if (v instanceof MagicListCell) {
            MagicAction action = new MagicAction(MagicAction.CELL, v.getTag());
            executeAction(action, false, MODE_DEFAULT);
        }
    }

    /**
     * A cell with an action runs it; otherwise, in a multi-select JSON list, the tapped row is
     * checked or unchecked and the adapter data refreshed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MagicAction action = new MagicAction(MagicAction.CELL, view.getTag());
        if (action.mActionJson != null) {
            executeAction(action, false, MODE_DEFAULT);
        } else if (parent.getAdapter() instanceof MagicListAdapter) {
            MagicListAdapter magicListAdapter = (MagicListAdapter) parent.getAdapter();
            if (magicListAdapter.getAdapter(position) instanceof JSONAdapter) {
                JSONAdapter jsonAdapter = (JSONAdapter) magicListAdapter.getAdapter(position);
                if (view instanceof MagicListCell) {
                    String fieldInfo = ((MagicListCell) view).getMultiselectFieldValue();
                    jsonAdapter.checkItem(position, fieldInfo);
                }
                magicListAdapter.updateData();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Clears the next-focus target, -1 being View.NO_ID, before moving on.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            v.setNextFocusDownId(-1);
        }
        // Done and Search first run the field's OnDone actions; when any ran, the tag action is
        // skipped and the text kept, otherwise the tag action runs and the text is cleared if an
        // action existed. The keyboard is hidden and the event consumed in both cases.
        if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
            boolean eventTrigger = false;
            if (v instanceof MagicTextField.BorderEditText) {
                MagicTextField.BorderEditText editText = (MagicTextField.BorderEditText) v;
                List<String> actions = editText.getActionsForEvent(Event.Type.OnDone);
                eventTrigger = getMagicEventActions().executeActions(this, actions, getScreenData());
                if (eventTrigger) {
                    // Close all panels because events can occur now
                    closeAllPanels();
                }
            }
            // Execute action actions
            MagicAction action = new MagicAction(MagicAction.TEXT, v.getTag());
            if (!eventTrigger) {
                executeAction(action, false, MODE_DEFAULT);
            }
            hideKeyboard();
            if (action.mActionJson != null && !eventTrigger) {
                v.setText("");
            }
            return true;
        }
        return false;
    }

    /**
     * Reads an action's JSON and runs one main branch, after keypad edits, save flags and
     * back-screen counts; hint and panel closing are applied after the branch.
     */
    @SuppressLint("NewApi")
    public void executeAction(MagicAction magicAction, boolean fromPending, int callMode) {
        // The local copy lets result fields be merged in for lookups without the merge being
        // stored in the field.
        JSONObject fetchedJson = this.fetchedJson;
        JSONObject cellJson = magicAction.mCellData;
        JSONObject elementJson = magicAction.mButtonData;
        JSONObject actionJson = magicAction.mActionJson;
        // Save flags are reset for every action and set again below only when this action saves.
        pendingSaveFlags = 0;

        if (actionJson == null) {
            return;
        }

        String openScreen = actionJson.optString("screen");
        boolean isModalScreen = "1".equals(actionJson.optString("screenModal"));
        String screenFilterName = actionJson.optString("screenFilter");
        String screenFilterValue = actionJson.optString("screenFilterValue");
        String screenFilter1Name = actionJson.optString("screenFilter1");
        String screenFilterValue1 = actionJson.optString("screenFilterValue1");
        Object linkData = actionJson.opt("link");
        String linkFilterName = actionJson.optString("linkFilter");
        String linkFilterValue = actionJson.optString("linkFilterValue");
        String webkitCallData = actionJson.optString("webkitCall");

        // A pending action is being run: clear pending actions and drop its link data
        if (fromPending) {
            pendingActions.clear();
            linkFilterName = "";
            linkFilterValue = "";
            // Dropping the link makes this second run take the open-screen branch; cell and
            // element data are cleared so filters resolve from the fetched data.
            linkData = null;

            cellJson = null;
            elementJson = null;
        } else {
            // Action with both a screen and a link: run the link now and save the action for later
            if (!openScreen.matches("") && linkData != null) {
                // Save action for later
                pendingActions.add(magicAction);

                // Blanking the screen part leaves only the link branch; executeApiCall then picks
                // TYPE_FETCH_AND_SCREEN because pendingActions is not empty, and update() re-runs
                // the saved action with fromPending true once the response is in.
                openScreen = "";
                screenFilterName = "";
                screenFilterValue = "";
                screenFilter1Name = "";
                screenFilterValue1 = "";
                webkitCallData = "";
            }
        }

        // A result value is looked up in the fetched data merged with result fields, at the cell's
        // row, and then in the element's own JSON when that lookup is empty.
        String returnValueData = actionJson.optString("result");
        String returnValue = "";

        if (!returnValueData.matches("")) {
            if (!getMagicResultFields().isEmpty()) {
                try {
                    fetchedJson = JSONUtils.mergeJsonObjects(fetchedJson, getResultFieldsJson());
                } catch (JSONException e) {
                }
            }
            returnValue = JSONUtils.getValueForField(fetchedJson, returnValueData, magicAction.mCellRow);
            if (returnValue.length() == 0 && elementJson != null) {
                returnValue = JSONUtils.getValueForField(elementJson, returnValueData, magicAction.mCellRow);
            }
        }

        String resultFieldName = actionJson.optString("resultField");

        if (magicAction.isSave) {
            pendingSaveFlags |= 1;
            if (magicAction.shouldClose) {
                pendingSaveFlags |= 2;
            }
        }

        String callNumberName = actionJson.optString("callNumber");
        JSONObject sendSMS = actionJson.optJSONObject("sendSMS");
        String openURL = actionJson.optString("openURL");
        String sendEmailData = actionJson.optString("sendEmail");
        String copyToClipboard = actionJson.optString("copyToClipboard");
        String openMenu = actionJson.optString("openMenu");
        String openPanelName = actionJson.optString("openPullable");
        String closePanelName = actionJson.optString("closePullable");
        String showHint = actionJson.optString("showHintView");

        String logout = actionJson.optString("logout");

        // User wants to return to last screen?
        if (magicAction.backScreensNumber > 0) {
            this.saveBackScreens(magicAction.backScreensNumber);
        }

        // Keypad input: with field value "12", key "3" gives "123", "delete" gives "1", and
        // "delete" on a single character gives the empty string.
        if (!magicAction.appendValue.matches("")) {
            // User tapped an alphanumeric key. Append character to field specified in resultField
            if (!magicAction.resultField.matches("")) {
                String screenField = magicAction.resultField;
                Object currentFieldObj = getMagicResultFields().getValue(screenField);
                String fieldValue = "";
                if (currentFieldObj instanceof String) {
                    fieldValue = (String) getMagicResultFields().getValue(screenField);
                }

                String appendedValue;
                if (magicAction.appendValue.equalsIgnoreCase("delete")) {
                    appendedValue = fieldValue.length() > 1 ? fieldValue.substring(0, fieldValue.length() - 1) : "";
                } else {
                    appendedValue = fieldValue + magicAction.appendValue;
                }

                getMagicData().setUserChangedData(screenField, appendedValue);
                updateScreenElementsFromScreenData();
            }

            // User tapped the Delete/Clear button
            if (magicAction.appendValue.equalsIgnoreCase("clear")) {
                for (String field : magicAction.arrClearResultFields) {
                    getMagicData().setUserChangedData(field, "");
                }
                updateScreenElementsFromScreenData();
            }
        } else if (!magicAction.setValue.matches("") && !magicAction.resultField.matches("")) {
            String screenField = magicAction.resultField;
            getMagicData().setUserChangedData(screenField, magicAction.setValue);
            updateScreenElementsFromScreenData();
        }

        // The chain below is ordered by priority and runs only the first matching branch: cancel,
        // Facebook login, Facebook logout, logout, web call, phone call, SMS, panel, menu, URL,
        // e-mail, clipboard, return value, screen, link and carousel page.
        if (magicAction.isCancel) {
            finish();
            overridePendingTransition(0, 0);
        } else if (magicAction.isFacebookLogin) {
            facebookLogin(linkData);
        } else if (magicAction.isFacebookLogout) {
            if (magicLogin != null) {
                magicLogin.facebookLogout(this, this);
            }
            MagicAnalytics.logEvent("Facebook", "Logout");
        } else if (!logout.matches("")) {
            // Logout removes the token, the credentials and the shared preferences, empties the
            // push channel subscriptions and then shows login.
            MagicLogin.deleteAccessToken(this);
            MagicLogin.deleteUsernameAndPassword(this);
            MagicApplicationSettings.getInstance(this).deleteSharedPreferences(this);

            MagicPushNotifications notifications = MagicPushNotifications.getInstance(this);
            notifications.setChannelSubscriptions(new ArrayList<String>());

            closeMenu();
            showLoginIfNeeded();
        } else if (!webkitCallData.matches("")) {
            // User wants to make a JS call in all webviews on current screen
            String param1Name = actionJson.optString("webkitCallParam1");
            String param1Value = JSONUtils.getValueForField(getScreenData(), param1Name);
            String param2Name = actionJson.optString("webkitCallParam2");
            String param2Value = JSONUtils.getValueForField(getScreenData(), param2Name);

            // Handle params if present (url format)
            int paramsNumber = 0;
            for (int i = 0; i < webkitCallData.length(); i++) {
                char c = webkitCallData.charAt(i);
                if (c == '%') {
                    paramsNumber++;
                }
            }
            if (paramsNumber == 2) {
                webkitCallData = String.format(webkitCallData, param1Value, param2Value);
            } else if (paramsNumber == 1) {
                webkitCallData = String.format(webkitCallData, param1Value);
            }

            // Load URL in all available webviews
            for (Object element : screenElements) {
                if (element instanceof MagicWebView) {
                    ((MagicWebView) element).loadUrl(webkitCallData);
                }
            }
        } else if (!callNumberName.matches("")) {
            // User tapped a button which should call
            callNumberIfAllowed(elementJson, callNumberName);
        } else if (sendSMS != null) {
            sendSmsAfterSmsPermission(sendSMS);
        } else if (!openPanelName.matches("")) {
            openPullable(openPanelName);
        } else if (!openMenu.matches("")) {
            openMenu(appSettings.getSlideMenuName());
        } else if (!openURL.matches("")) {
            // User tapped on an access link/button
            if (!openURL.startsWith("http://") && !openURL.startsWith("https://")) {
                openURL = JSONUtils.getValueForField(elementJson, openURL);
            }
            if (openURL.startsWith("http://") || openURL.startsWith("https://")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(openURL));
                startActivity(i);
            }
        } else if (!sendEmailData.matches("")) {
            // User tapped on an e-mail button
            String toEmail = "";
            String emailBody = "";
            // Three forms: a literal address containing @, a body template before # with
            // comma-separated field names after it, or a field name in the element's JSON.
            if (sendEmailData.contains("@")) {
                toEmail = sendEmailData;
            } else if (sendEmailData.contains("#")) {
                // Constructed e-mail body
                emailBody = sendEmailData.substring(0, sendEmailData.indexOf("#"));
                // Each %s of the template is replaced in order by a field value at the row of the
                // last carousel's selected page: "Hi %s#name" with name Ana at that row gives "Hi
                // Ana".
                String arrFields[] = sendEmailData.substring(sendEmailData.indexOf("#") + 1).split(",");
                for (String field : arrFields) {
                    int selectedItem = -1;
                    for (Object element : screenElements) {
                        if (element instanceof ViewFlow) {
                            selectedItem = ((ViewFlow) element).getSelectedItemPosition();
                        }
                    }
                    String value = JSONUtils.getValueForField(fetchedJson, field, selectedItem);
                    emailBody = emailBody.replaceFirst("%s", value);
                }
                // A literal backslash-n in the template becomes the system line separator.
                emailBody = emailBody.replace("\\n", System.getProperty("line.separator"));
            } else {
                toEmail = JSONUtils.getValueForField(elementJson, sendEmailData);
            }
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toEmail, null));
            if (!emailBody.matches("")) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            }
            startActivity(Intent.createChooser(emailIntent, "Pošlji email..."));
        } else if (!copyToClipboard.matches("")) {
            // Without '#' the text has no fields and is copied as it is.
            String stringToCopy = copyToClipboard;
            // The same template form as e-mail: text before #, field names after it, %s replaced
            // in order, and backslash-n turned into line breaks.
            if (copyToClipboard.contains("#")) {
                // Constructed copy-to-clipboard value
                stringToCopy = copyToClipboard.substring(0, copyToClipboard.indexOf("#"));
                String arrFields[] = copyToClipboard.substring(copyToClipboard.indexOf("#") + 1).split(",");
                for (String field : arrFields) {
                    int selectedItem = -1;
                    for (Object element : screenElements) {
                        if (element instanceof ViewFlow) {
                            selectedItem = ((ViewFlow) element).getSelectedItemPosition();
                        }
                    }
                    String value = JSONUtils.getValueForField(fetchedJson, field, selectedItem);
                    stringToCopy = stringToCopy.replaceFirst("%s", value);
                }
                stringToCopy = stringToCopy.replace("\\n", System.getProperty("line.separator"));
            }
            // Before Honeycomb only the text clipboard service is available; newer versions store
            // a plain-text ClipData.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(stringToCopy);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("", stringToCopy);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), "Skopirano na odložišče", Toast.LENGTH_SHORT).show();
        } else if (!returnValue.matches("")) {
            // User tapped on an returnValue button
            returnValue(returnValue, false);
        } else if (!openScreen.matches("")) {
            // User tapped on an access link/button
            openScreen(openScreen, screenFilterName, cellJson, elementJson, fetchedJson,
                    screenFilterValue, screenFilter1Name, screenFilterValue1, resultFieldName, magicAction.isHome, "", null, isModalScreen);
        } else if (linkData != null) {
            // A url link opens in a viewer; an api link runs executeApiCall with screen update on
            // and no event; other link types do nothing.
            String linkType = Utils.getLinkType(linkData);
            String link = Utils.getLinkData(linkData, linkType);

            if (linkType.matches("url")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(i);
            } else if (linkType.matches("api")) {
                executeApiCall(magicAction, actionJson, linkFilterName, linkFilterValue,
                        elementJson, cellJson, fetchedJson, link, null, null, true, JSONFetcher.FetchMethod.UNKNOWN, false);
            }
        } else if (magicAction.carouselPage != -1) {
            // User tapped on an button with carouselPage
            for (Object element : screenElements) {
                if (element instanceof ViewFlow) {
                    ViewFlow viewFlow = (ViewFlow) element;
                    viewFlow.setSelection(magicAction.carouselPage);
                    break;
                }
            }
        }
        // Hint and panel closing apply after any branch above.
        if (!showHint.contentEquals("")) {
            showHint(showHint, true);
        }
        if (!closePanelName.matches("")) {
            closePullable(closePanelName);
        }
    }

    /**
     * Publishes the value under the key from the RESULT_FIELD extra, where the opening screen's
     * applyPendingResultFields finds it, then closes; callImmediately true keeps the default
     * closing transition.
     */
    public void returnValue(String returnValue, boolean callImmediately) {
        MagicNotificationCenter nc = MagicNotificationCenter.getInstance();

        if (resultField != null) {
            nc.putExternalObjectWithKey(resultField, returnValue);
        }

        finish();
        if (!callImmediately) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * The call starts only after CALL_PHONE is confirmed; opening the settings does nothing.
     */
    public void callNumberIfAllowed(final JSONObject element, final String callNumberName) {
        checkPermission(PermissionHelper.PermissionType.CALL_PHONE, new PermissionHelper.PermissionAffirmativeCallback() {
            @Override
            public void onPermissionConfirmed() {
                callNumber(element, callNumberName);
            }

            @Override
            public void onOpeningSettings() {

            }
        } );
    }

    /**
     * The number is looked up as a field in the element's JSON, and the name itself is used when
     * that lookup is empty; ACTION_CALL dials directly, and a failure shows a toast instead of
     * crashing.
     */
    private void callNumber(JSONObject elementJson, String callNumberName) {
        String callNumber = JSONUtils.getValueForField(elementJson, callNumberName);
        if (TextUtils.isEmpty(callNumber) && !TextUtils.isEmpty(callNumberName)) {
            callNumber = callNumberName;
        }
        callNumber = "tel:" + callNumber;
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(callNumber));
        try {
            startActivity(callIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Klicanje ni bilo uspešno!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sending waits for READ_PHONE_STATE as well, which reading the active subscription list
     * requires.
     */
    private void sendSmsAfterPhoneStatePermission(final JSONObject smsInfo) {
        checkPermission(PermissionHelper.PermissionType.READ_PHONE_STATE, new PermissionHelper.PermissionAffirmativeCallback() {
            @Override
            public void onPermissionConfirmed() {
                sendSms(smsInfo);
            }

            @Override
            public void onOpeningSettings() {

            }
        });
    }

    /**
     * SEND_SMS is checked first and READ_PHONE_STATE second, so both must be confirmed before
     * sendSms runs.
     */
    private void sendSmsAfterSmsPermission(final JSONObject smsInfo) {
        checkPermission(PermissionHelper.PermissionType.SEND_SMS, new PermissionHelper.PermissionAffirmativeCallback() {
            @Override
            public void onPermissionConfirmed() {
                sendSmsAfterPhoneStatePermission(smsInfo);
            }

            @Override
            public void onOpeningSettings() {

            }
        });
    }

    /**
     * Sends the text found in the subjectField result field to the number in the numberField
     * result field, reporting through broadcast receivers and the SMS_SENDING result field.
     */
    private void sendSms(JSONObject smsInfo) {

        //---when the SMS has been sent---
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SMS_SENT_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        // Receivers are registered once per resumed period; onPause unregisters them.
        if (sendReceiver == null) {
            sendReceiver = new SendBroadcastReceiver();
            registerReceiver(sendReceiver, new IntentFilter(SMS_SENT_ACTION));
        }

        //---when the SMS has been delivered---
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(SMS_DELIVERED_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        if (deliveryReceiver == null) {
            deliveryReceiver = new DeliveryBroadcastReceiver();
            registerReceiver(deliveryReceiver, new IntentFilter(SMS_DELIVERED_ACTION));
        }

        // Send an SMS
        String field = smsInfo.optString("numberField");
        String text = smsInfo.optString("subjectField");
        String smsText = getMagicResultFields().getValueString(text);
        String number = getMagicResultFields().getValueString(field);

        // The number field's literal text is used as the number when no result field holds one.
        if (number == null || number.matches("")) {
            number = field;
        }

        try {
            // From Lollipop MR1 the message goes through the first active subscription; older
            // versions use the default SMS manager.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subManager = SubscriptionManager.from(getApplicationContext());
                List<SubscriptionInfo> subList = subManager.getActiveSubscriptionInfoList();
                // Send through the first active subscription
                for (SubscriptionInfo subscriptionInfo : subList) {
                    SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionInfo.getSubscriptionId());
                    smsManager.sendTextMessage(number, null, smsText, sentPI, deliveredPI);
                    break;
                }
            } else {
                SmsManager sm = SmsManager.getDefault();
                sm.sendTextMessage(number, null, smsText, sentPI, deliveredPI);
            }
            // SMS_SENDING becomes 1 when the message was handed to the SMS manager and 3 when that
            // threw.
            setMagicResultField("SMS_SENDING", 1);
        } catch (Exception e) {
            setMagicResultField("SMS_SENDING", 3);
        }

        // After sending, the keyboard is hidden and the keyboard toolbar removed, and the bar and
        // elements re-read the result fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (keyboardToolbar != null) {
            keyboardToolbar.setVisibility(View.GONE);
            navigationBar.updateElements(getResultFieldsJson());
            updateElementsWithData(getResultFieldsJson());
        }
    }

    /**
     * Plays all parts together: the menu's pending animation, the overlay fading to 0.5 when
     * opening or to 0 when closing, and, for a menu that pushes content, the bars and content
     * translated to finalOffset.
     */
    private void animateMenuSlide(int finalOffset, int duration) {
        List<Animator> animators = new ArrayList<Animator>();
        if (slideMenu.getPendingAnimation() != null) {
            animators.add(slideMenu.getPendingAnimation());
            if (menuOverlay != null) {
                animators.add(ObjectAnimator.ofFloat(menuOverlay, "alpha", finalOffset == 0 ? 0.0f : 0.5f));
            }
        }

        // A menu that slides over the content leaves navigation bar, banner and content in place.
        if (!slideMenu.menuSlidesOverContent()) {
            if (navigationBar != null) {
                animators.add(ObjectAnimator.ofFloat(navigationBar, "translationX", finalOffset));
            }
            if (bannerView != null) {
                animators.add(ObjectAnimator.ofFloat(bannerView, "translationX", finalOffset));
            }
            if (contentLayer != null) {
                animators.add(ObjectAnimator.ofFloat(contentLayer, "translationX", finalOffset));
            }
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration).start();
    }

    /**
     * Creates the menu on first use, refreshes it with screen data and toggles it; finalOffset is
     * computed before the toggle, so an open menu moves to 0 and a closed one to its width.
     */
    public void openMenu(String menuName) {
        if (slideMenu == null) {
            createSlideMenu(menuName);
        }
        slideMenu.updateElements(getScreenData());
        int finalOffset = slideMenu.isOpen() ? 0 : slideMenu.getMenuWidth();
        // The overlay is inserted at the menu's index, which puts it just below the menu and above
        // the content; a tap on it closes the menu.
        if (menuOverlay == null) {
            int overlayColor = Color.parseColor(slideMenu.getMenuBackgroundColor());
            menuOverlay = new FrameLayout(this);
            menuOverlay.setBackgroundColor(overlayColor);
            menuOverlay.setAlpha(0);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rootLayout.getLayoutParams());

            menuOverlay.setLayoutParams(lp);
            int menuIndex = rootLayout.indexOfChild(slideMenu);
            rootLayout.addView(menuOverlay, menuIndex);

            menuOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMenu();
                }
            });
        }

        slideMenu.toggle(false);
        if (slideMenu.wasToggled()) {
            animateMenuSlide(finalOffset, 300);
        }
    }

    /**
     * Animates only an open menu back to 0; the overlay is removed 300 ms later, the length of the
     * slide animation, and is recreated by the next openMenu.
     */
    public void closeMenu() {
        if (slideMenu != null) {
            int finalOffset = slideMenu.isOpen() ? 0 : slideMenu.getMenuWidth();
            if (slideMenu.isOpen()) {
                slideMenu.close(false);
                animateMenuSlide(finalOffset, 300);
            }

            rootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootLayout.removeView(menuOverlay);
                    menuOverlay = null;
                }
            }, 300);
        }
    }

    public boolean isMenuOpen() {
        return slideMenu != null && slideMenu.isOpen();
    }

    /**
     * The menu is built from the screen definition with the given name and gets its definition's
     * background color.
     */
    private void createSlideMenu(String name) {
        JSONObject menuJson = appSettings.getUI().getScreen(name);
        slideMenu = new MagicMenu(this, rootLayout, menuJson, appSettings.getScreenScale());
        slideMenu.showElements(menuJson, this, null, this, 0, appSettings.getScreenScale(), null, null);
        slideMenu.setBackgroundColor(Color.parseColor(slideMenu.getMenuBackgroundColor()));
    }

    /**
     * Popups are kept in screenElements inside a WeakReference; update passes and closePopups
     * unwrap them.
     */
    public void showPopup(String name) {
        JSONObject popupJson = appSettings.getUI().getScreen(name);
        MagicPopup popup = new MagicPopup(this, rootLayout, popupJson, appSettings.getScreenScale());
        popup.show();
        screenElements.add(new WeakReference<MagicPopup>(popup));
    }

    /**
     * Removal runs in a second loop, because removing from the list while iterating it would throw
     * ConcurrentModificationException.
     */
    public void closePopups() {
        List<Object> popupsToRemove = new ArrayList<Object>();
        for (Object o : screenElements) {
            if (o instanceof WeakReference) {
                WeakReference ref = (WeakReference) o;
                if (ref.get() instanceof MagicPopup) {
                    ((MagicPopup) ref.get()).hide();
                    popupsToRemove.add(o);
                }
            }
        }
        for (Object o : popupsToRemove) {
            screenElements.remove(o);
        }
    }

    public void setActivityResultTriggeredBy(String actionName) {
        activityResultTriggerAction = actionName;
    }

    /**
     * Runs the names attached to the given event of the action against the current screen data; a
     * null action does nothing.
     */
    public void executeActionEvents(Action action, Event.Type event) {
        if (action != null) {
            Event actionEvent = action.getEvents().getEvent(event);
            List<String> actions = actionEvent.getActionNames();
            meaActions.executeActions(this, actions, getScreenData());
        }
    }

    /**
     * Builds the request params from credentials, button state filter, link filter, result fields
     * and custom params, picks a fetch mode from the flags, and starts the fetch with the given
     * method.
     */
    public void executeApiCall(MagicAction magicAction, JSONObject actionJson,
                               String linkFilterName, String linkFilterValue, JSONObject elementJson,
                               JSONObject cellJson, JSONObject fetchedJson, String apiCall, String parseChannel, Map<String, String> customParams,
                               boolean shouldUpdateScreen, JSONFetcher.FetchMethod method, boolean shouldExecuteEvent) {
        JSONObject params = null;
        try {
            params = MagicLogin.getUserCredentials(this);

            if (magicAction.mButtonStateFilter != null) {
                params = JSONUtils.mergeJsonObjects(params, magicAction.mButtonStateFilter);
            }

            // If action link carries the params to be sent to the server with a method other than GET
            String filterData = null;
            if (!linkFilterValue.matches("")) {
                filterData = linkFilterValue;
            } else if (!linkFilterName.matches("")) {
                filterData = linkFilterName;
            }
            if (filterData != null) {
                // The value comes from the element JSON if present, else from the cell JSON, else
                // from fetched data.
                if (elementJson != null) {
                    params.put(linkFilterName, JSONUtils.getValueForField(elementJson, filterData));
                } else if (cellJson != null) {
                    params.put(linkFilterName, JSONUtils.getValueForField(cellJson, filterData));
                } else {
                    params.put(linkFilterName, JSONUtils.getValueForField(fetchedJson, filterData));
                }
            }

            if (!getMagicResultFields().isEmpty()) {
                JSONObject resultJson;
                // With useFieldTypes 1, result fields are refreshed from the screen filters merged
                // with fetched data and sent with their types; otherwise the plain result fields
                // JSON is merged.
                if (actionJson.optInt("useFieldTypes") == 1) {
                    if (screenFilterName != null && screenFilterValue != null) {
                        JSONObject magicParams = new JSONObject();
                        magicParams.put(screenFilterName, screenFilterValue);
                        if (screenFilter1Name != null && screenFilterValue1 != null) {
                            magicParams.put(screenFilter1Name, screenFilterValue1);
                        }
                        JSONObject allParams = JSONUtils.mergeJsonObjects(magicParams, this.fetchedJson);
                        getMagicResultFields().updateResultFields(allParams);
                    }
                    resultJson = getMagicResultFields().getResultFieldsJsonWithTypes();
                } else {
                    resultJson = getResultFieldsJson();
                }
                params = JSONUtils.mergeJsonObjects(params, resultJson);
            }

        } catch (JSONException e) {
        }


        // Add custom params
        if (customParams != null && customParams.isEmpty() == false) {
            Map<String, Object> customVals = new HashMap<String, Object> ();
            for (String key: customParams.keySet()) {
                String value = customParams.get(key);
                Object resolved = value;
                // A value starting with $ is sent as a constant without the $, so "$5" sends "5";
                // any other value is a field name resolved in the current screen data.
                if (value.startsWith("$")) {
                    // Use the $ character to address a constant value
                    resolved = value.substring(1);
                } else {
                    // Otherwise this is a UI field name so it needs resolving in relation to current data
                    resolved = JSONUtils.getObjectForField(getScreenData(), value, -1);
                }

                customVals.put(key, resolved);
            }

            if (customVals.isEmpty() == false) {
                Map<String, Object> customJsons = JSONUtils.expandAllFields(customVals);
                try {
                    params = JSONUtils.mergeJsonObjects(params, JSONUtils.convertMapToJson(customJsons));
                } catch (JSONException e) {

                }
            }
        }

        // Mode priority: single-item update, event append, no screen update, full reload, fetch
        // followed by a pending action, and plain fetch.
        int fetchMode;
        if (magicAction.isUpdateSingle) {
            fetchMode = MagicObservable.TYPE_FETCH_LIST_ITEM;
        } else if (shouldExecuteEvent) {
            fetchMode = MagicObservable.TYPE_FETCH_APPEND;
        } else if (!shouldUpdateScreen) {
            fetchMode = MagicObservable.TYPE_FETCH_NO_RELOAD;
        } else if (magicAction.shouldReload) {
            fetchMode = MagicObservable.TYPE_RELOAD_SCREEN;
        } else if (!pendingActions.isEmpty()) {
            // There are pending actions to run after the call
            fetchMode = MagicObservable.TYPE_FETCH_AND_SCREEN;
        } else {
            fetchMode = MagicObservable.TYPE_FETCH;
        }

        // The progress bar is only shown for requests that update the screen; update() hides it
        // for most response types.
        if (shouldUpdateScreen) {
            showProgress();
        }
        JSONFetcher async = new JSONFetcher(this, this, fetchMode, params, lastLinkData, null, parseChannel);
        async.setFetchMethod(method);
        async.executeAsyncTask(apiCall);
    }

    /**
     * Opens the first panel whose name matches; matches treats panelName as a regular expression,
     * so plain names match exactly.
     */
    public void openPullable(String panelName) {
        Panel panel = null;
        for (Object element : screenElements) {
            if (element instanceof Panel) {
                panel = (Panel) element;
                if (panel.mName.matches(panelName)) {
                    panel.setOpen(true, false);
                    break;
                }
            }
        }
    }

    /**
     * Starts the screen named openScreen with its filters, resolved parameters, result field key
     * and trigger action passed as intent extras, most of them as MagicNotificationCenter keys.
     */
    public void openScreen(String openScreen, String screenFilterName,
                           JSONObject cellJson, JSONObject elementJson, JSONObject fetchedJson,
                           String screenFilterValue, String filterName1, String filterValue1,
                           String resultFieldName, boolean isHome, String activityResultTrigger, Map<String, String> customParams,
                           boolean modalScreen) {
        Bundle extras = new Bundle();
        extras.putString("SCREEN_NAME", openScreen);
        if (!screenFilterName.matches("")) {
            extras.putString("SCREEN_FILTER", screenFilterName);
        }

        // Filter values are read from cell data, else element data, else fetched data when a
        // filter name is set; the source is then merged with current screen data.
        JSONObject sourceJson = null;
        if (cellJson != null) {
            sourceJson = cellJson;
        } else if (elementJson != null) {
            sourceJson = elementJson;
        } else if (!screenFilterName.matches("")) {
            sourceJson = fetchedJson;
        }

        try {
            sourceJson = JSONUtils.mergeJsonObjects(getScreenData(), sourceJson);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // SCREEN_FILTER_VALUE is added even when no filter name was given.
        if (sourceJson != null) {
            String filterValue0 = resolveFilterValue(sourceJson, screenFilterName, screenFilterValue);
            extras.putString("SCREEN_FILTER_VALUE", filterValue0);
        }

        if (!filterName1.matches("")) {
            extras.putString("SCREEN_FILTER_1", filterName1);
            if (sourceJson != null) {
                String filterValue1Resolved = resolveFilterValue(sourceJson, filterName1, filterValue1);
                extras.putString("SCREEN_FILTER_VALUE_1", filterValue1Resolved);
            }
        }

        // Custom params to pass to next screen
        Map<String, Object> screenParams = new HashMap<String, Object>();
        // Add current screen name so other screens can know where the user came from
        screenParams.put("ARBO_ScreenPrevious", getScreenName());

        if (customParams != null && customParams.isEmpty() == false && sourceJson != null) {
            for (String key: customParams.keySet()) {
                String value = customParams.get(key);
                Object resolved = value;
                if (value.startsWith("$")) {
                    // Use the $ character to address a constant value
                    resolved = value.substring(1);
                } else {
                    // Otherwise this is a UI field name so it needs resolving in relation to current data
                    resolved = JSONUtils.getObjectForField(sourceJson, value, -1);
                    // A param that resolves to an empty string in the source data is looked up
                    // again in this screen's fetched data.
                    if (resolved instanceof String && MagicUtils.isStringNullOrEmpty((String)resolved)) {
                        // If we could not resolve the param in screen data then take it from fetched data
                        resolved = JSONUtils.getObjectForField(this.fetchedJson, value, -1);
                    }
                }

                screenParams.put(key, resolved);
            }
        }

        // Custom params
        MagicNotificationCenter nc = MagicNotificationCenter.getInstance();
        extras.putString("MAGIC_PARAMS", nc.putExternalObject(screenParams));

        // The key goes into pendingResultFields here and into the child's RESULT_FIELD extra;
        // returnValue in the child publishes under the same key.
        if (!resultFieldName.matches("")) {
            String key = nc.putObject(resultFieldName);
            pendingResultFields.add(key);
            extras.putString("RESULT_FIELD", key);
        }

        if (!activityResultTrigger.contentEquals("")) {
            String triggerAction = nc.putObject(activityResultTrigger);
            extras.putString("TRIGGER_ACTION", triggerAction);
        }

        Intent intent;
        // Home is started with CLEAR_TOP, which removes the screens above an existing home
        // activity; modal screens use the transparent activity and all others a new MagicActivity.
        if (isHome) {
            // Create Intent which allows activity recreation
            intent = new Intent(getApplicationContext(), MagicHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        } else {
            if (modalScreen) {
                intent = new Intent(getApplicationContext(), MagicTransparentActivity.class);
            } else {
                // Get SCREEN_NAME and create an activity
                intent = new Intent(getApplicationContext(), MagicActivity.class);
            }

        }
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * A value field name wins over the filter name: filter id with value field item.id reads
     * item.id, and with an empty value field it reads id; an empty result stays the empty string.
     */
    private String resolveFilterValue(JSONObject sourceJson, String filterName, String filterValueField) {
        String filterValue = "";
        if (sourceJson != null) {
            if (!filterValueField.matches("")) {
                filterValue = JSONUtils.getValueForField(sourceJson, filterValueField);
            } else if (!filterName.matches("")) {
                filterValue = JSONUtils.getValueForField(sourceJson, filterName);
            }
        }
        return filterValue;
    }

    public JSONObject getFetchedJson() {
        return fetchedJson;
    }

    public void updateScreenElementsFromScreenData() {
        updateScreenElementsFromScreenData(true);
    }

    /**
     * Passing false skips rebuilding carousel adapters, as update() does for single data field
     * changes.
     */
    public void updateScreenElementsFromScreenData(boolean shouldUpdateViewFlows) {
        updateElementsFromData(getScreenData(), shouldUpdateViewFlows);
        if (navigationBar != null) {
            navigationBar.updateElements(getScreenData());
        }
    }

    private void updateElementsFromData(JSONObject data, boolean shouldUpdateViewFlows) {
        for (Object element : screenElements) {
            if (element instanceof MagicElement) {
                ((MagicElement) element).updateData(data);
            } else if (element instanceof MagicView) {
                ((MagicView) element).updateElements(data);
            } else if (element instanceof MagicWebView) {
                ((MagicWebView) element).updateData(data);
            } else if (element instanceof Panel) {
                ((Panel) element).updateContent(data);
            } else if (element instanceof ViewFlow) {
                // When the carousel lost pages, the selection moves to the last remaining one:
                // page 4 selected with 3 pages left selects page 2.
                if (shouldUpdateViewFlows) {
                    ViewFlow vf = (ViewFlow) element;
                    MagicCarouselAdapter carouselAdapter = (MagicCarouselAdapter) vf.getAdapter();
                    carouselAdapter.updateData(data);
                    int selectedPage = vf.getSelectedItemPosition();

                    // Move back one page if last has gone (carousel collapse)
                    if (selectedPage >= carouselAdapter.getCount()) {
                        selectedPage = carouselAdapter.getCount() - 1;
                        vf.setSelection(selectedPage);
                    }
                }
            } else if (element instanceof WeakReference) {
                WeakReference ref = (WeakReference) element;
                if (ref.get() instanceof MagicPopup) {
                    ((MagicPopup) ref.get()).updateElements(data);
                }
            }
        }
    }

    /**
     * Stored under BACK_SCREENS; resuming screens count it down and close themselves.
     */
    public void saveBackScreens(int backScreensNumber) {
        MagicUtils.storeInt(this, "BACK_SCREENS", backScreensNumber);
    }

    public void removeBackScreens() {
        MagicUtils.removeKey(this, "BACK_SCREENS");
    }

    /**
     * Returns -1 when no count is stored, which onResume treats like 0.
     */
    public int getBackScreensNumber() {
        return MagicUtils.getStoredInt(this, "BACK_SCREENS", -1);
    }

    /**
     * Builds an object from the filter pairs that have both name and value, so filter id with
     * value 7 gives {"id":"7"} after field expansion; without filters the result is empty.
     */
    private JSONObject buildMagicParamsJson() throws JSONException {
        Map<String, Object> params = new HashMap<String, Object>();
        if (screenFilterName != null && screenFilterValue != null) {
            params.put(screenFilterName, screenFilterValue);
        }

        if (screenFilter1Name != null && screenFilterValue1 != null) {
            params.put(screenFilter1Name, screenFilterValue1);
        }

        Map<String, Object> expanded = JSONUtils.expandAllFields(params);
        return JSONUtils.convertMapToJson(expanded);
    }

    /**
     * Adds a full-width layer of the given height at the given top margin, anchored top-left.
     */
    private FrameLayout addContentLayer(FrameLayout parentLayout, int height, int topMargin) {
        // Create a layer
        FrameLayout contentLayer = new FrameLayout(this);
        FrameLayout.LayoutParams flLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        flLp.topMargin = topMargin;
        flLp.gravity = Gravity.LEFT | Gravity.TOP;
        parentLayout.addView(contentLayer, flLp);

        return contentLayer;
    }

    /**
     * Runs on every layout pass: first it keeps a focused text field above the keyboard, then, on
     * the first pass only, it measures the window and builds the screen.
     */
    @Override
    public void onGlobalLayout() {

        //** Keyboard offset stuff **//
        if (keyboardOffset > 0) {
            ((FrameLayout.LayoutParams) screenContentLayout.getLayoutParams()).topMargin += keyboardOffset;
            keyboardOffset = 0;
        }
        // A field whose bottom is at 1500 with the visible frame ending at 1100 gives an offset of
        // 400, and the element layer moves up by 400; the next pass adds it back before measuring
        // again.
        View v = getCurrentFocus();
        if (v instanceof EditText) {
            Rect newWindowVisibleDisplayFrame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(newWindowVisibleDisplayFrame);
            int[] coords = new int[2];
            v.getLocationOnScreen(coords);
            int absoluteBottom = coords[1] + v.getMeasuredHeight();
            keyboardOffset = absoluteBottom - newWindowVisibleDisplayFrame.bottom;
            if (keyboardOffset > 0) {
                ((FrameLayout.LayoutParams) screenContentLayout.getLayoutParams()).topMargin -= keyboardOffset;
                screenContentLayout.requestLayout();
            }
        }
        //** end of Keyboard offset stuff **//

        if (firstLayoutPending) {
            firstLayoutPending = false;

            // On landscape builds the longer side is taken as width and the shorter as height,
            // whatever the current rotation.
            int screenWidth = rootLayout.getMeasuredWidth();
            int screenHeight = rootLayout.getMeasuredHeight();
            int realHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            if (appSettings.getUI().isResolutionLandscape()) {
                screenHeight = Math.min(rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight());
                screenWidth = Math.max(rootLayout.getMeasuredWidth(), rootLayout.getMeasuredHeight());
                realHeight = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels,
                        Resources.getSystem().getDisplayMetrics().heightPixels);
            }

            appSettings.setAvailableWidth(screenWidth);
            appSettings.setAvailableHeight(screenHeight);

            Rect rectangle = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // Save app's height
            appSettings.setAppHeight(realHeight - rectangle.top);

            // Build screen
            buildScreen();

            if (screenJson != null) {
                showHint(screenJson.optString("hint"), true);
            }

            // Execute events
            List<String> actions = events.getEvent(Event.Type.OnLoad).getActionNames();
            // OnLoad actions run with the opening screen's parameters as data, after all elements
            // exist.
            meaActions.executeActions(this, actions, screenParamsJson);

            // If there's an auto login flag for the login screen
            runAutoLogin();
        } else if (isVnosSms) {
            // Later passes on the SMS entry screen create the toolbar once and keep it pinned
            // above the keyboard.
            setupKeyboardToolbar();
            adjustKeyboardToolbar();
        }
    }

    /**
     * Only the first toolbar definition is used, and only once; it starts at the available height,
     * below the content, until adjustKeyboardToolbar moves it.
     */
    private void setupKeyboardToolbar() {
        JSONArray toolbars = screenJson.optJSONArray("keyboardToolbars");
        if (toolbars != null && toolbars.length() > 0 && keyboardToolbar == null) {
            keyboardToolbar = new MagicView(this);
            int h = toolbars.optJSONObject(0).optInt("height", 0);
            keyboardToolbar.showElements(toolbars.optJSONObject(0), this, null, this, h, appSettings.getScreenScale(), null, null);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(appSettings.getAvailableWidth(), (int) (h * appSettings.getScreenScale()));
            lp.topMargin = appSettings.getAvailableHeight();
            keyboardToolbar.setLayoutParams(lp);
            rootLayout.addView(keyboardToolbar);
        }
    }

    /**
     * Pins the toolbar to the bottom of the visible frame: frame top 50, bottom 1100 and height
     * 100 give a top margin of 950.
     */
    private void adjustKeyboardToolbar() {
        if (keyboardToolbar != null) {
            Rect rectangle = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) keyboardToolbar.getLayoutParams();
            int topMargin = rectangle.bottom - rectangle.top - lp.height;
            MagicUtils.log("KEYBOARD_STUFF", "height: " + rootLayout.getMeasuredHeight() + " rect: " + rectangle.toString());
            // New layout params trigger another layout pass, so they are only set when the margin
            // really changed.
            if (lp.topMargin != topMargin) {
                lp.topMargin = topMargin;
                keyboardToolbar.setLayoutParams(lp);
            }
        }
    }

    /**
     * Clicks the btnLogin element of the first MagicView that holds one, then removes the stored
     * flag so it happens only once.
     */
    private void runAutoLogin() {
        if (autoLogin) {
            for (Object element : screenElements) {
                if (element instanceof MagicView) {
                    Object el = MagicView.getElementByName(((MagicView) element).getMagicElements(), "btnLogin");
                    if (el instanceof MagicElement) {
                        ((MagicElement) el).mView.performClick();
                        break;
                    }
                }
            }

            MagicUtils.removeKey(this, "ARB_AUTO_LOGIN");
            autoLogin = false;
        }
    }

    /**
     * A hint panel is shown while its counter in APP_HINTS is above 0; the counter defaults to 1
     * and each counted showing lowers it, so a hint appears once. Passing false shows it
     * regardless and leaves the counter unchanged.
     */
    public void showHint(String hintElementName, boolean toggleDontShowAgain) {
        if (!hintElementName.contentEquals("")) {
            // Check if this hint was disabled
            SharedPreferences settings = getApplicationContext().getSharedPreferences("APP_HINTS", MODE_PRIVATE);
            int dontShowAgainCounter = settings.getInt(hintElementName, 1);

            if (dontShowAgainCounter > 0 || !toggleDontShowAgain) {
                Object el = getElementByName(hintElementName);
                if (el instanceof Panel) {
                    ((Panel) el).setOpen(true, false);
                }
                if (toggleDontShowAgain) {
                    dontShowAgainCounter--;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(hintElementName, dontShowAgainCounter);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Builds the screen once its size is known; it also runs again when a response switches the
     * activity to another screen.
     */
    private void buildScreen() {
        if (screenJson == null) {
            return;
        }

        // The background goes in first so it is drawn below every layer added after it.
        applyScreenBackground(rootLayout);
        buildScreenLayers(rootLayout);

        gpsEnabled = screenJson.optInt("gps") == 1;
        if (gpsEnabled) {
            requestLocationPermission();
        }

        Object dataSource = screenJson.opt("dataSource");
        if (dataSource instanceof JSONObject) {
            JSONObject dataSourceJson = (JSONObject) dataSource;
            // idFieldNew defaults to idField, so updated list items are matched by the same id
            // path.
            listIdField = dataSourceJson.optString("idField");
            listIdFieldNew = dataSourceJson.optString("idFieldNew");
            if (listIdFieldNew.matches("")) {
                listIdFieldNew = listIdField;
            }
        }

        // Result field definitions are set before the elements are created, so elements can read
        // them.
        getMagicResultFields().setResultFields(screenJson.optJSONArray("resultFields"));

        // Add elements for every key of the screen
        Iterator<String> keys = screenJson.keys();
        while (keys.hasNext()) {
            // Elements are added in the order the screen JSON returns its keys; z-order is fixed
            // afterwards by setElementsZOrder.
            addElementsForKey(keys.next(), screenJson, screenContentLayout);
        }

        events.addEvents(screenJson.optJSONObject("events"));

        if (screenJson.optInt("allowLandscape") == 1) {
            getMagicResultFields().setValue("ARB_ORIENTATION", getScreenOrientation());
        } else {
            getMagicResultFields().setValue("ARB_ORIENTATION", "portrait");
        }

        updateNetworkState(NetworkConnectionHelper.isNetworkAvailable(this));
        MagicView.setElementsZOrder(screenElements);
        // The screen counts as loaded only after all elements exist, so a pending reload can
        // update them.
        screenLoaded = true;

        if (needsReload) {
            refreshScreenData();
            needsReload = false;
        }

        onElementsLoaded();
        triggerCallback(this, MagicCallback.CallbackType.SCREEN_ELEMENTS_LOADED, "");
    }

    /**
     * Known element keys go to their creators; any other key holding a JSON object or array goes
     * to ElementsManager, and plain values such as flags are ignored.
     */
    private void addElementsForKey(String key, JSONObject screenJson, FrameLayout mainLayer) {
        switch (MagicUI.ElementType.getEnum(key)) {
            case MAGIC_VIEWS:
                addMagicViews(screenJson.optJSONArray(key), mainLayer);
                break;
            case LABELS:
                addLabels(screenJson.optJSONArray(key), mainLayer);
                break;
            case IMAGES:
                addImages(screenJson.optJSONArray(key), mainLayer);
                break;
            case BUTTONS:
                addButtons(screenJson.optJSONArray(key), mainLayer);
                break;
            case TEXT_FIELDS:
                addTextFields(screenJson.optJSONArray(key), mainLayer);
                break;
            case MAPS:
                addMaps(screenJson.optJSONArray(key), mainLayer);
                break;
            case LIST:
                addList(screenJson.optJSONObject(key), mainLayer, screenJson.optJSONObject("dataSource"));
                break;
            case CAROUSEL:
                addCarousel(screenJson.optJSONObject(key), mainLayer);
                break;
            case WEBKIT:
                addWebView(screenJson.optJSONObject(key), mainLayer);
                break;
            case DATE_PICKERS:
                addDatePickers(screenJson.optJSONArray(key), mainLayer);
                break;
            case EXTERNAL_ELEMENTS:
                addExternalElements(screenJson.optJSONArray(key), mainLayer);
                break;
            case PULLABLES:
                // Panels are added to the root layout rather than the element layer.
                addPanels(screenJson.optJSONArray(key), rootLayout);
                break;
            case TIMERS:
                addTimers(screenJson.optJSONArray(key));
                break;
            default: {
                // Elements handled by the elements manager
                Object value = screenJson.opt(key);
                if (value instanceof JSONObject) {
                    ElementsManager.getInstance().showElement(mainLayer, key, (JSONObject) value);
                    break;
                }
                if (value instanceof JSONArray) {
                    ElementsManager.getInstance().showElements(mainLayer, key, (JSONArray) value);
                }
                break;
            }
        }
    }

    /**
     * Rotates the view one full turn in 1.5 seconds around its center, slowing down at the end,
     * and keeps the final state.
     */
    private void startRotateAnimation(View view) {
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        set.setFillAfter(true);
        set.setFillEnabled(true);
        RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1500);
        rotate.setFillAfter(true);
        set.addAnimation(rotate);
        view.startAnimation(set);
    }

    /**
     * Handles all fetch, data, login, location, translation and UI results; most types hide the
     * progress bar first and fetch results first run the named action's success or error events.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof MagicObservable) {
            MagicObservable magicObservable = (MagicObservable) observable;
            if (shouldHideProgress(magicObservable.mType)) {
                hideProgress();
            }

            Action action = null;
            if (carriesActionResult(magicObservable.mType)) {
                String actionName = null;
                // Fetch results can arrive as a Map with the action name under NAME and the
                // response under DATA.
                if (data instanceof Map) {
                    Map map = (Map) data;
                    actionName = (String) map.get("NAME");
                    data = map.get("DATA");
                }
                JSONObject json = (JSONObject) data;
                handleActionResult(actionName, json);
                if (meaActions.getActions() != null) {
                    action = meaActions.getActions().getAction(actionName);
                }
                // When a root data field is configured and present, the data continues with its
                // content instead of the whole response.
                if (appSettings.getRootDataField() != null && data instanceof JSONObject
                        && !json.isNull(appSettings.getRootDataField())) {
                    data = json.optJSONObject(appSettings.getRootDataField());
                }
            }

            // Any token in any JSON payload is stored before the type-specific handling runs.
            saveAccessTokenFromResponse(data);

            if (magicObservable.mType == MagicObservable.TYPE_DATA) {
                // A data update is written both under its result field and under its data field.
                getMagicData().setUserChangedData(magicObservable.getResultField(), data);
                getMagicData().setUserChangedData(magicObservable.getDataField(), data);
                MagicUtils.log("UPDATE", "" + getMagicResultFields().getResultFields().toString());
                if (magicObservable.shouldRefresh()) {
                    updateScreenElementsFromScreenData(false);
                }
            } else if (magicObservable.mType == MagicObservable.TYPE_FETCH_LIST_ITEM) {
                if (data != null) {
                    mergeUpdatedItems(data);
                    handleFetchedJson(fetchedJson);
                }
            } else if (magicObservable.mType == MagicObservable.TYPE_FETCH) {
                handleResponseData(data, action);
            } else if (magicObservable.mType == MagicObservable.TYPE_FETCH_APPEND) {
                handleResponseData(data, action);
            } else if (magicObservable.mType == MagicObservable.TYPE_FETCH_AND_SCREEN) {
                // The response is processed before the saved action resumes, so the opened screen
                // can read the new data.
                handleResponseData(data, action);
                // Continue with the first pending action
                if (pendingActions.size() > 0) {
                    executeAction(pendingActions.get(0), true, MODE_DEFAULT);
                }
            } else if (magicObservable.mType == MagicObservable.TYPE_RELOAD_SCREEN) {
                refreshScreenData();
            } else if (magicObservable.mType == MagicObservable.TYPE_FACEBOOK_LOGIN) {
                Action facebookAction = (Action) data;
                JSONObject facebookJson = magicObservable.mFetchedJson;
                setMagicResultField("facebookData", facebookJson.optJSONObject("facebookData"));
                setMagicResultField("facebookID", facebookJson.optString("facebookID"));
                setMagicResultField("facebookAccessToken", facebookJson.optString("facebookAccessToken"));
                List<String> actionNames = facebookAction.getEvents().getEvent(Event.Type.OnSuccess).getActionNames();
                meaActions.executeActions(this, actionNames, facebookJson);
            } else if (magicObservable.mType == MagicObservable.TYPE_FACEBOOK_LOGOUT) {
                showLoginIfNeeded();
            } else if (magicObservable.mType == MagicObservable.TYPE_LOGOUT) {
                MagicLogin.deleteAccessToken(getApplicationContext());
                MagicLogin.deleteUsernameAndPassword(getApplicationContext());
                MagicApplicationSettings.getInstance(this).deleteSharedPreferences(this);
                // The push subscriptions are replaced by a single fixed channel after logout.
                MagicPushNotifications.getInstance(this).setChannelSubscriptions(Collections.singletonList("FullBizi"));
                closeMenu();
                showLoginIfNeeded();
            } else if (magicObservable.mType == MagicObservable.TYPE_LOCATION_CHANGED) {
                Location currentLocation = MagicLocation.getInstance(getApplicationContext()).getCurrentLocation();
                // Coordinates go into ARB_LATITUDE and ARB_LONGITUDE before OnLocationChanged
                // actions run, so the actions can read them.
                setMagicResultField("ARB_LATITUDE", currentLocation.getLatitude());
                setMagicResultField("ARB_LONGITUDE", currentLocation.getLongitude());
                List<String> actionNames = events.getEvent(Event.Type.OnLocationChanged).getActionNames();
                meaActions.executeActions(this, actionNames, null);
                triggerCallback(this, MagicCallback.CallbackType.LOCATION_CHANGED, currentLocation.getLatitude(),
                        currentLocation.getLongitude());
            } else if (magicObservable.mType == MagicObservable.TYPE_FETCH_TRANSLATIONS) {
                appSettings.unloadTranslationsJson();
                updateTranslationsInElements();
            } else if (magicObservable.mType == MagicObservable.TYPE_FETCH_UI) {
                Toast.makeText(this, "UI.json osvežen!", Toast.LENGTH_SHORT).show();
                restartWithFreshUI();
            }
        }
    }

    /**
     * Progress stays visible for error-without-reload, data, no-reload fetches and location
     * updates; all other types hide it.
     */
    private boolean shouldHideProgress(int type) {
        return !Arrays.asList(MagicObservable.TYPE_ERROR_NO_RELOAD, MagicObservable.TYPE_DATA,
                MagicObservable.TYPE_FETCH_NO_RELOAD, MagicObservable.TYPE_LOCATION_CHANGED).contains(type);
    }

    /**
     * These fetch types carry a response that may be tied to a named action.
     */
    private boolean carriesActionResult(int type) {
        return Arrays.asList(MagicObservable.TYPE_FETCH, MagicObservable.TYPE_FETCH_AND_SCREEN,
                MagicObservable.TYPE_FETCH_LIST_ITEM, MagicObservable.TYPE_FETCH_NO_RELOAD, MagicObservable.TYPE_FETCH_APPEND).contains(type);
    }

    /**
     * Runs OnSuccess or OnError of the named action, chosen by JSONUtils.getSuccessFromJson, with
     * the screen data merged with the response as data; results without an action name are
     * ignored.
     */
    private void handleActionResult(String actionName, JSONObject json) {
        if (!MagicUtils.isStringNullOrEmpty(actionName)) {
            if (appSettings.getRootDataField() != null && !json.isNull(appSettings.getRootDataField())) {
                json = json.optJSONObject(appSettings.getRootDataField());
            }
            try {
                JSONObject data = JSONUtils.mergeJsonObjects(getScreenData(), json);
                if (JSONUtils.getSuccessFromJson(json)) {
                    List<String> actionNames = meaActions.getActionEvent(actionName, Event.Type.OnSuccess);
                    meaActions.executeActions(this, actionNames, data);
                } else {
                    List<String> actionNames = meaActions.getActionEvent(actionName, Event.Type.OnError);
                    meaActions.executeActions(this, actionNames, data);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Static so code without an activity can call it; returns the listener's return value, or null
     * when no callback listener is set.
     */
    public static Object triggerCallback(Context context, MagicCallback.CallbackType type, Object... args) {
        MagicCallback callbackListener = MagicApplicationSettings.getInstance(context).getCallbackListener();
        if (callbackListener != null) {
            return callbackListener.callback(context, type, args);
        }
        return null;
    }

    /**
     * Entry i of listIdFieldNew names the response key and id key, and entry i of listIdField the
     * list path in fetched data: updated.id with Data.items.id merges the array under updated into
     * Data.items by id. Every idFieldNew entry must contain a dot.
     */
    private void mergeUpdatedItems(Object data) {
        JSONObject json = (JSONObject) data;
        if (!listIdFieldNew.matches("")) {
            String[] newIdFields = listIdFieldNew.split(",");
            String[] idFields = listIdField.split(",");
            for (int i = 0; i < newIdFields.length; i++) {
                String[] parts = newIdFields[i].split("\\.");
                String itemsKey = parts[0];
                String idKey = parts[1];
                Object updatedItems = json.opt(itemsKey);
                String listPath = idFields[i].substring(0, idFields[i].lastIndexOf("."));
                Object existingItems = JSONUtils.getObjectForField(fetchedJson, listPath, -1);
                if (existingItems instanceof JSONArray) {
                    JSONArray merged = (JSONArray) existingItems;
                    try {
                        if (updatedItems instanceof JSONArray) {
                            merged = JSONUtils.mergeJsonArrays((JSONArray) existingItems, (JSONArray) updatedItems, idKey);
                        } else if (updatedItems instanceof JSONObject) {
                            merged = JSONUtils.mergeJsonArrayAndObject((JSONArray) existingItems, (JSONObject) updatedItems, idKey);
                        }
                        JSONObject wrapper = new JSONObject();
                        wrapper.put(listPath, merged);
                        JSONUtils.mergeJsonObjects(fetchedJson, wrapper);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A successful response replaces fetched data with the filter parameters and merges the
     * response on top; one action name keeps the previous data instead. A failed response is
     * processed as it arrives without touching fetched data.
     */
    private void handleResponseData(Object data, Action action) {
        JSONObject json = (JSONObject) data;
        boolean success = JSONUtils.getSuccessFromJson(json);
        boolean keepFetchedData = "LoadPlaceSubscriptions".equals(action != null ? action.getName() : "");
        if (success) {
            if (!keepFetchedData) {
                try {
                    fetchedJson = buildMagicParamsJson();
                } catch (JSONException e) {
                }
            }
            if (data != null) {
                try {
                    fetchedJson = JSONUtils.mergeJsonObjects(fetchedJson, json);
                } catch (JSONException e) {
                }
                applyPendingResultFields();
                processResponse(fetchedJson, action);
            }
        } else {
            processResponse(json, action);
        }
    }

    private void handleFetchedJson(JSONObject json) {
        processResponse(json, null);
    }

    /**
     * Applies a response in order: external link, info and error panels, special error numbers,
     * success field, screen switch, push channels, required field, token, element update, and
     * finally closing after a save.
     */
    private void processResponse(JSONObject json, Action action) {
        String biziLink = JSONUtils.getValueForField(json, "Data.BiziLink");
        // A link value under Data opens in the browser, with the configured error message shown
        // first, and ends processing.
        if (!biziLink.contentEquals("")) {
            if (biziLink.startsWith("http://") || biziLink.startsWith("https://")) {
                if (!appSettings.getErrorMessageField().equalsIgnoreCase("")) {
                    String errorMessage = json.optString(appSettings.getErrorMessageField());
                    if (!errorMessage.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(biziLink));
                startActivity(intent);
            }
            return;
        }

        showInfo(json.optJSONArray("newAchievements"), "InfoAchievement");
        showInfo(json.optJSONObject("notification"), "InfoAchievement");

        JSONObject successJson = json.optJSONObject("success");
        // An error object turns into an error panel unless the action's showErrorAlert param is
        // "0"; error codes 45 and 33 also drop the access token and show login.
        if (successJson != null && !successJson.optBoolean("success")) {
            int errorCode = successJson.optInt("errorCode");
            if (action == null || !"0".equals(action.getParamValue("showErrorAlert"))) {
                showInfo(json.optJSONObject("success"), "InfoError");
            }
            if (errorCode == 45) {
                MagicLogin.deleteAccessToken(this);
                showLoginIfNeeded();
            }
            if (errorCode == 33) {
                MagicLogin.deleteAccessToken(this);
                showLoginIfNeeded();
            }
            return;
        }

        MagicPushNotifications notifications = MagicPushNotifications.getInstance(this);
        int errorNumber = json.optInt(appSettings.getErrorNumberField());
        // Error number 110 sets the products-just-shown flag, handles the token according to the
        // monthly-access flag, sets a single push channel and opens the FullAccess screen.
        if (errorNumber == 110) {
            SharedPreferences userData = MagicUtils.getUserData(this);
            if (userData.getBoolean("ARB_MONETA_MONTHLY_ACCESS", false)) {
                SharedPreferences.Editor editor = userData.edit();
                String accessToken = MagicLogin.getAccessToken(this);
                if (accessToken != null && !accessToken.contentEquals("")) {
                    editor.putString("ARB_MONETA_TOKEN_ID", accessToken);
                }
                editor.putBoolean("ARB_PRODUCTS_JUST_SHOWN", true);
                editor.apply();
                notifications.setChannelSubscriptions(Collections.singletonList("Token1MExp"));
            } else {
                SharedPreferences.Editor editor = userData.edit();
                editor.putBoolean("ARB_PRODUCTS_JUST_SHOWN", true);
                editor.remove("ARB_MONETA_24H_TOKEN_ID");
                editor.apply();
                String accessToken = JSONUtils.getValueForField(json, appSettings.getAccessTokenSourceName());
                if (!accessToken.matches("")) {
                    MagicLogin.saveAccessToken(this, accessToken, "");
                }
                notifications.setChannelSubscriptions(Collections.singletonList("Token24HExp"));
            }
            openScreen("FullAccess", "", null, null, null, "", "", "", "", false, "", null, false);
        } else if (errorNumber >= 100 && errorNumber <= 106) {
            MagicLogin.deleteAccessToken(this);
            MagicLogin.deleteUsernameAndPassword(this);
            MagicUtils.removeKey(this, "ARB_MONETA_MONTHLY_ACCESS");
            if (errorNumber == 105) {
                notifications.setChannelSubscriptions(Collections.singletonList("FullBiziExp"));
            } else {
                List<String> channelSubscriptions = notifications.getChannelSubscriptions();
                if (channelSubscriptions.contains("FullBiziExp")) {
                    notifications.setChannelSubscriptions(Collections.singletonList("FullBiziExp"));
                } else if (channelSubscriptions.contains("FullBizi")) {
                    notifications.setChannelSubscriptions(Collections.singletonList("FullBizi"));
                } else if (channelSubscriptions.contains("Token1MExp")) {
                    notifications.setChannelSubscriptions(Collections.singletonList("Token1MExp"));
                } else if (channelSubscriptions.contains("Token1M")) {
                    notifications.setChannelSubscriptions(Collections.singletonList("Token1M"));
                } else if (channelSubscriptions.contains("Token24HExp")) {
                    notifications.setChannelSubscriptions(Collections.singletonList("Token24HExp"));
                } else if (channelSubscriptions.contains("Token24H")) {
                    notifications.setChannelSubscriptions(Collections.singletonList("Token24H"));
                } else {
                    notifications.setChannelSubscriptions(Collections.singletonList("Free"));
                }
            }
            magicLogin.showLogin();
            return;
        }

        // A success field of "0" shows the error message and stops; "1" with a user name and
        // password in the response stores them and closes the screen.
        if (!appSettings.getSuccessField().equalsIgnoreCase("")) {
            String successValue = JSONUtils.getValueForField(json, appSettings.getSuccessField());
            if (successValue.equalsIgnoreCase("0")) {
                if (!appSettings.getErrorMessageField().equalsIgnoreCase("")) {
                    String errorMessage = json.optString(appSettings.getErrorMessageField());
                    if (!errorMessage.equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            if (successValue.equalsIgnoreCase("1")) {
                String userName = JSONUtils.getValueForField(json, "Data.UserName");
                String password = JSONUtils.getValueForField(json, "Data.Password");
                if (!userName.equalsIgnoreCase("") && !password.equalsIgnoreCase("")) {
                    MagicLogin.saveUsernameAndPassword(getApplicationContext(), userName, password);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        }

        // The response may switch this activity to another screen
        String screenName = json.optString("screenName");
        // A different screenName turns this activity into that screen: its definition is loaded,
        // the views are rebuilt in place and a data reload is forced.
        if (!screenName.contentEquals("") && !screenName.equalsIgnoreCase(mScreenName)) {
            mScreenName = json.optString("screenName");
            screenJson = appSettings.getUI().getScreen(mScreenName);
            screenElements.clear();
            rootLayout.removeAllViews();
            needsReload = true;
            getMagicResultFields().updateResultFields(json);
            buildScreen();
            pendingSaveFlags = 0;
            return;
        }

        // A channel in the response is subscribed together with a base channel that depends on the
        // monthly-access flag.
        if (appSettings.getParseChannelSourceName() != null) {
            String channel = JSONUtils.getValueForField(json, appSettings.getParseChannelSourceName());
            if (!channel.contentEquals("")) {
                if (MagicUtils.getUserData(this).getBoolean("ARB_MONETA_MONTHLY_ACCESS", false)) {
                    MagicPushNotifications.getInstance(this)
                            .setChannelSubscriptions(Arrays.asList("Token1M", channel));
                } else {
                    MagicPushNotifications.getInstance(this)
                            .setChannelSubscriptions(Arrays.asList("FullBizi", channel));
                }
            }
        }

        String requiredValue = JSONUtils.getValueForField(json, appSettings.getRequiredField());
        if (!requiredValue.matches("")) {
            MagicLogin.saveRequiredField(this, appSettings.getRequiredField(), requiredValue);
        }

        // A response with an access token closes this screen; any other response updates the
        // elements.
        String accessToken = JSONUtils.getValueForField(json, appSettings.getAccessTokenSourceName());
        if (!MagicUtils.isStringNullOrEmpty(accessToken)) {
            if (MagicUtils.getUserData(this).getBoolean("ARB_MONETA_MONTHLY_ACCESS", false)) {
                MagicUtils.storeString(this, "ARB_MONETA_TOKEN_ID", accessToken);
            }
            finish();
            overridePendingTransition(0, 0);
        } else {
            updateElementsWithData(json);
        }

        // Close the screen after a save action that asked for it
        if ((pendingSaveFlags & 1) != 0 && (pendingSaveFlags & 2) != 0) {
            finish();
            overridePendingTransition(0, 0);
        }
        pendingSaveFlags = 0;
    }

    /**
     * Stores the token found at the configured access token path together with the response's
     * userID.
     */
    private void saveAccessTokenFromResponse(Object data) {
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            String accessToken = JSONUtils.getValueForField(json, appSettings.getAccessTokenSourceName());
            if (!MagicUtils.isStringNullOrEmpty(accessToken)) {
                MagicLogin.saveAccessToken(this, accessToken, json.optString("userID"));
            }
        }
    }

    /**
     * Refreshes texts of direct elements, MagicViews, the navigation bar and the slide menu.
     */
    private void updateTranslationsInElements() {
        for (Object element : screenElements) {
            if (element instanceof MagicElement) {
                ((MagicElement) element).updateTranslations();
            } else if (element instanceof MagicView) {
                ((MagicView) element).updateTranslations();
            }
        }
        if (navigationBar != null) {
            navigationBar.updateTranslations();
        }
        if (slideMenu != null) {
            slideMenu.updateTranslations();
        }
    }

    /**
     * With a carousel, the selected page's data becomes the result fields and is merged into the
     * data; without one, result fields come from the data and the object is rebuilt by merging
     * screen params, result fields, the data and user-changed data in that order.
     */
    private void updateElementsWithData(JSONObject data) {
        boolean hasCarousel = false;
        for (Object element : screenElements) {
            if (element instanceof ViewFlow) {
                ViewFlow vf = (ViewFlow) element;
                MagicCarouselAdapter carouselAdapter = (MagicCarouselAdapter) vf.getAdapter();
                carouselAdapter.updateData(data);
                int selectedPage = vf.getSelectedItemPosition();
                // The selection falls back to the last page when pages were removed.
                if (selectedPage >= carouselAdapter.getCount()) {
                    selectedPage = carouselAdapter.getCount() - 1;
                    vf.setSelection(selectedPage);
                }
                JSONObject pageData = carouselAdapter.getData(selectedPage);
                getMagicResultFields().updateResultFields(pageData);
                try {
                    data = JSONUtils.mergeJsonObjects(data, getResultFieldsJson());
                } catch (JSONException e) {
                }
                hasCarousel = true;
            }
        }
        if (!hasCarousel) {
            getMagicResultFields().updateResultFields(data);
            try {
                data = JSONUtils.mergeJsonObjects(JSONUtils.mergeJsonObjects(JSONUtils.mergeJsonObjects(
                        JSONUtils.mergeJsonObjects(new JSONObject(), screenParamsJson), getResultFieldsJson()), data),
                        getMagicData().getUserChangedDataJson());
            } catch (JSONException e) {
            }
        }
        if (navigationBar != null) {
            navigationBar.updateElements(data);
        }
        for (Object element : screenElements) {
            if (element instanceof MagicElement) {
                ((MagicElement) element).updateData(data);
            } else if (element instanceof MagicView) {
                ((MagicView) element).updateElements(data);
            } else if (element instanceof Panel) {
                ((Panel) element).updateContent(data);
            } else if (element instanceof MagicWebView) {
                ((MagicWebView) element).updateData(data);
            }
        }
    }

    /**
     * Turns downward scrolls into a pull of the content layer; upward scrolls and horizontal
     * scrolls are ignored.
     */
    class PullGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean pullVertical = Math.abs(distanceY) > Math.abs(distanceX);
            // distanceY is negative while the finger moves down, so the sum stays below 0 only
            // during a downward pull.
            if (pullVertical && pullDistance + distanceY < 0) {
                pullDistance += distanceY;
                if (pullToRefresh != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayer.getLayoutParams();
                    // The first 100 pixels follow the finger; beyond that the layer moves at half
                    // speed. From -1000 a 40 px pull gives -960, from -850 it gives -830.
                    float derivePull = lp.topMargin > -(pullOffset - 100) ? 0.5f : 1.0f;
                    lp.topMargin -= (int) (distanceY * derivePull);
                    // The layer never moves above its resting position of minus pullOffset.
                    if (lp.topMargin <= -(pullOffset)) {
                        lp.topMargin = -(pullOffset);
                    }
                    contentLayer.setLayoutParams(lp);

                    pullToRefresh.switchPullToRefreshText(lp.topMargin, false);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Touches go first to a scrolling carousel, then to an open panel, then to pull detection when
     * the list is at the top, and otherwise to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        MagicUtils.log("LIST_5", "MVC_Dispatch listTop: " + listAtTop + " pullableVis: " + isPanelBusy + " carouselScr: " + isCarouselScrolling);

        if (touchInterceptor != null) {
            boolean consumed = touchInterceptor.onTouchEvent(ev);
            if (consumed) {
                return consumed;
            } else {
                // Event was rejected - relax for the rest of the gesture
                touchInterceptor = null;
            }
        }

        int action = ev.getAction();
        // While a panel is open or busy, a down event outside it closes it and is consumed; all
        // other events go to the panel alone.
        if ((isPanelBusy || !canDispatchNormally) && openPanel != null) {
            // If the user tapped down outside of the panel
            if (action == MotionEvent.ACTION_DOWN && !Panel.isTouchOnView(openPanel, ev)) {
                // Close panel and don't let the event continue propagation
                openPanel.setOpen(false, true);
                return true;
            }

            Rect childRect = Panel.getViewScreenRect(openPanel);
            // Use the difference between parent's and child's top-left positions
            float newX = ev.getX() - childRect.left;
            float newY = ev.getY() - childRect.top;
            ev.setLocation(newX, newY);

            // Let the child handle the event
            return openPanel.dispatchTouchEvent(ev);
        }

        boolean consumed = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                gestureDetector.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull starts only with the list at its top and no carousel scrolling; carousels
                // stop scrolling during the pull.
                if (listAtTop && !isCarouselScrolling) {
                    if (gestureDetector.onTouchEvent(ev)) {
                        consumed = true;
                        isPulling = true;

                        shouldScrollCarousels(false);
                    }
                } else {
                    return super.dispatchTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                // User let go
                if (isPulling) {
                    gestureDetector.onTouchEvent(ev);
                    consumed = true;

                    onPullReleased();
                    shouldScrollCarousels(true);
                }
                break;
        }
        if (consumed) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sets the scroll flag of every carousel; pulls turn it off and the release turns it back on.
     */
    private void shouldScrollCarousels(boolean shouldScroll) {
        for (Object o : screenElements) {
            if (o instanceof ViewFlow) {
                ViewFlow carousel = (ViewFlow) o;
                carousel.shouldScroll = shouldScroll;
            }
        }
    }

    /**
     * Snaps the content layer back with an animation from the pulled distance and refreshes when
     * the indicator says the pull went far enough.
     */
    private void onPullReleased() {
        pullDistance = 0;
        isPulling = false;

        if (pullToRefresh == null) {
            return;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayer.getLayoutParams();
        pullToRefresh.switchPullToRefreshText(layoutParams.topMargin, true);

        // Apply refreshing animation
        float fromY = layoutParams.topMargin + pullOffset;
        Animation moveDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, 0);
        moveDown.setDuration(300);
        moveDown.setFillAfter(true);
        contentLayer.startAnimation(moveDown);
        // Set new absolute refreshing position
        layoutParams.topMargin = -(pullOffset);
        contentLayer.setLayoutParams(layoutParams);

        if (pullToRefresh.shouldRefresh()) {
            refreshScreenData();
        }
    }

    /**
     * Hides the keyboard after 200 ms; stopHideKeyboard cancels a pending hide.
     */
    public void hideKeyboard() {
        rootLayout.postDelayed(hideKeyboardTask, 200);
    }

    private void hideKeyboardNow() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private Runnable hideKeyboardTask = new Runnable() {
        @Override
        public void run() {
            hideKeyboardNow();
        }
    };

    public void stopHideKeyboard() {
        rootLayout.removeCallbacks(hideKeyboardTask);
    }


    /**
     * Analytics are logged even when no login helper exists.
     */
    public void facebookLogin(Object linkData) {
        if (magicLogin != null) {
            magicLogin.showFacebookLogin(this, linkData, this);
        }
        MagicAnalytics.logEvent("Facebook", "ShowLogin");
    }

    public void facebookShareLink(Object linkData, String pictureLink, String linkDescription) {
        if (magicLogin != null) {
            magicLogin.showFacebookShareLink(this, linkData, this, pictureLink, linkDescription);
        }
        MagicAnalytics.logEvent("Facebook", "Share");
    }

    /**
     * Force-closes every open panel and resets the panel touch state, so touches dispatch normally
     * again.
     */
    private void closeAllPanels() {
        for (Object element : screenElements) {
            if (element instanceof Panel) {
                Panel panel = (Panel) element;
                if (panel.isOpen()) {
                    panel.forceClose();
                }
            }
        }
        canDispatchNormally = true;
        isPanelBusy = false;
        openPanel = null;
    }

    /**
     * Closes the first panel whose name matches, with the same regular expression matching as
     * openPullable.
     */
    public void closePullable(String panelName) {
        Panel panel = null;
        for (Object element : screenElements) {
            if (element instanceof Panel) {
                panel = (Panel) element;
                if (panel.mName.matches(panelName)) {
                    panel.setOpen(false, true);
                    break;
                }
            }
        }
    }

    /**
     * The list only counts as at its top when it comes to rest with the first item at top 0.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        View firstChild = view.getChildAt(0);
        int topY = firstChild == null ? 0 : firstChild.getTop();

        String strScrollState = "";
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                strScrollState = "idle";
                listAtTop = (topY == 0) && (view.getFirstVisiblePosition() == 0);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                strScrollState = "touch scroll";
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                strScrollState = "fling";
                break;
        }

        MagicUtils.log("LIST_2", "" + strScrollState);
    }

    /**
     * Reports the scroll to the callback listener and keeps the other carousel pages' lists in
     * step, unless this list is itself being synchronised.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View firstChild = view.getChildAt(0);
        int topY = firstChild == null ? 0 : firstChild.getTop();
        listAtTop = topY == 0 && firstVisibleItem == 0;

        triggerCallback(this, MagicCallback.CallbackType.LIST_DID_SCROLL, view, firstVisibleItem, topY);

        if (view instanceof MagicList.MagicListView && !((MagicList.MagicListView) view).isSyncing) {
            setListOffsetsOnCarousel(firstVisibleItem, topY);
        }
        MagicUtils.log("LIST_1", "firstItem: " + firstVisibleItem + " visibleItems: " + visibleItemCount + " totalItems: " + totalItemCount + " scrollY: " + topY);
    }

    /**
     * Applies the list offset to every child of the first carousel except the one at the current
     * page index.
     */
    private void setListOffsetsOnCarousel(int firstVisibleItem, int topY) {
        for (Object element : screenElements) {
            if (element instanceof ViewFlow) {
                ViewFlow carousel = (ViewFlow) element;
                for (int i = 0; i < carousel.getChildCount(); i++) {
                    // Don't scroll the frontal page
                    if (i != carouselPage) {
                        View view = carousel.getChildAt(i);
                        if (view instanceof MagicView) {
                            MagicView viewTemplate = (MagicView) view;
                            viewTemplate.setListViewOffsetOnView(firstVisibleItem, topY);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the syncing flag on the first carousel's pages after a carousel scroll ends.
     */
    private void clearCarouselSyncFlags() {
        for (Object element : screenElements) {
            if (element instanceof ViewFlow) {
                ViewFlow carousel = (ViewFlow) element;
                for (int i = 0; i < carousel.getChildCount(); i++) {
                    View view = carousel.getChildAt(i);
                    if (view instanceof MagicView) {
                        MagicView viewTemplate = (MagicView) view;
                        viewTemplate.removeSyncingFlag();
                    }
                }
                break;
            }
        }
    }

    /**
     * A new page counts as at its top; the other pages then take the scroll position of the new
     * page's first list.
     */
    @Override
    public void onSwitched(View view, int position) {
        listAtTop = true;

        if (view instanceof MagicView) {
            MagicView viewTemplate = (MagicView) view;
            List<Object> lists = viewTemplate.getMagicElements(MagicList.class);
            if (!lists.isEmpty()) {
                MagicList magicList = (MagicList) lists.get(0);
                ListView list = (ListView) magicList.mView;

                View firstChild = list.getChildAt(0);
                int topY = firstChild != null ? firstChild.getTop() : 0;
                setListOffsetsOnCarousel(list.getFirstVisiblePosition(), topY);
            }
        }
    }

    /**
     * State 1 sets isCarouselScrolling and makes the carousel the touch interceptor; any other
     * state releases it and clears the sync flags.
     */
    @Override
    public void onViewFlowStateChanged(ViewFlow view, int state) {
        isCarouselScrolling = state == 1;
        if (isCarouselScrolling) {
            touchInterceptor = view;
        } else {
            touchInterceptor = null;
            // Clear carousel syncing trigger flag
            clearCarouselSyncFlags();
        }

        MagicUtils.log("CAROUSEL_SCROLLING", "isCarouselScrolling: " + isCarouselScrolling);
    }

    /**
     * Sets the page counter, swaps in the page's own result fields and refreshes direct elements
     * and views with the new data when any changed.
     */
    private void onCarouselPageChanged(ViewFlow vf, int page) {
        if (vf == null) {
            return;
        }

        JSONObject newScreenData = null;
        MagicCarouselAdapter carouselAdapter = (MagicCarouselAdapter) vf.getAdapter();
        JSONObject pageUINode = carouselAdapter.getCarouselPageUI(page);

        String counter = carouselAdapter.getFormattedCounter(page);
        if (counter != null) {
            getMagicResultFields().setValue("ARB_CAROUSEL_COUNTER", counter);
            newScreenData = getScreenData();
        }

        // A page with its own resultFields replaces the field definitions and refills them from
        // fetched data, which then receives them as well.
        if (pageUINode.optJSONArray("resultFields") != null) {
            getMagicResultFields().setResultFields(pageUINode.optJSONArray("resultFields"));
            getMagicResultFields().updateResultFields(fetchedJson);

            try {
                fetchedJson = JSONUtils.mergeJsonObjects(fetchedJson, getResultFieldsJson());
                newScreenData = JSONUtils.mergeJsonObjects(newScreenData, fetchedJson);
            } catch (JSONException e) {
            }
        }

        if (newScreenData != null) {
            for (Object element : screenElements) {
                if (element instanceof MagicElement) {
                    ((MagicElement) element).updateData(newScreenData);
                } else if (element instanceof MagicView) {
                    ((MagicView) element).updateElements(newScreenData, false);
                }
            }
        }

        MagicAnalytics.logEvent("CarouselPageOpened", mScreenName, String.valueOf(page));
        triggerCallback(this, MagicCallback.CallbackType.CAROUSEL_DID_SCROLL, vf, page);
    }

    @Override
    public void setViewFlow(ViewFlow viewFlow) {
        carouselFlow = viewFlow;
        carouselWidth = carouselFlow.getWidth();
    }

    /**
     * The page is the scroll offset divided by the carousel width, rounded: offset 1620 with width
     * 1080 gives 1.5, rounded to page 2. With width 0 the page is left as it was.
     */
    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        int currentPage = carouselPage;
        carouselWidth = carouselFlow.getWidth();
        if (carouselWidth != 0) {
            carouselPage = (int) Math.round((double) h / carouselWidth);
        }

        if (currentPage != carouselPage) {
            onCarouselPageChanged(carouselFlow, carouselPage);
        }
    }

    /**
     * Resets the panel touch state, writes "0" into the panel's result field and, if a text field
     * inside still has focus, removes it so the keyboard does not come back on reopen.
     */
    @Override
    public void onPanelClosed(Panel panel) {
        MagicUtils.log("PANEL_STATE", "onPanelClosed: " + (panel.isOpen() ? "ODPRT" : "ZAPRT"));

        canDispatchNormally = true;
        isPanelBusy = false;

        setMagicResultField(panel.getResultField(), "0");
        panel.updateHandle(getResultFieldsJson());

        openPanel = null;

        // Clear focus from edit text (if one was shown) and hide keyboard not to open it on panel's reopen
        View content = panel.getContent();
        if (content instanceof MagicView) {
            MagicView view = (MagicView) content;
            List<Object> editors = findChildrenByClass(EditText.class, view);
            for (Object e : editors) {
                if (((EditText) e).hasFocus()) {
                    removeFocus();
                    return;
                }
            }
        }
    }

    /**
     * From now on dispatchTouchEvent routes touches to this panel.
     */
    @Override
    public void onPanelOpened(Panel panel) {
        MagicUtils.log("PANEL_STATE", "onPanelOpened: " + (panel.isOpen() ? "ODPRT" : "ZAPRT"));
        canDispatchNormally = false;
        isPanelBusy = true;
        panel.setFocusOnControl();
        openPanel = panel;
    }

    /**
     * The panel is busy in every state except READY; just before it animates, its result field
     * receives the state it is moving to.
     */
    @Override
    public void onPanelStateChanged(Panel panel, Panel.State state) {
        isPanelBusy = state != Panel.State.READY;

        if (state == Panel.State.ABOUT_TO_ANIMATE) {
            updatePanelResultField(panel, true);
        }
    }

    /**
     * An open panel is about to close, so its field becomes "0"; a closed one is about to open, so
     * it becomes "1"; handle and content then re-read the result fields.
     */
    private void updatePanelResultField(Panel panel, boolean update) {
        if ((panel.getResultField() != null) && update) {
            if (panel.isOpen()) {
                MagicUtils.log("PANEL_STATE", "updatePanel: 0");
                setMagicResultField(panel.getResultField(), "0");
            } else {
                MagicUtils.log("PANEL_STATE", "updatePanel: 1");
                setMagicResultField(panel.getResultField(), "1");
            }

            panel.updateHandle(getResultFieldsJson());
            panel.updateContent(getResultFieldsJson());
        }
    }

    private void fetchUiDefinition() {
        new UIFetcher(this, this).executeAsyncTask();
    }

    public void loadTranslations(String lang) {
        new TranslationFetcher(this, this, lang).executeAsyncTask();
    }

    private DeliveryBroadcastReceiver deliveryReceiver = null;
    private SendBroadcastReceiver sendReceiver = null;

    /**
     * Resets the UI definition and starts this activity's own intent again with CLEAR_TOP.
     */
    private void restartWithFreshUI() {
        appSettings.resetUI();
        Intent i = getIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Runs the action names given as the first argument against the current screen data; other
     * arguments are ignored.
     */
    @Override
    public void eventTriggered(Event.Type event, Object... args) {
        // First arg. is always a list of action names
        if (args.length > 0 && args[0] instanceof List) {
            List<String> actionNames = (List<String>) args[0];
            meaActions.executeActions(this, actionNames, getScreenData());
        }
    }

    /**
     * Merges screen params, fetched data, result fields and user-changed data in that order; if a
     * merge throws, plain fetched data is returned.
     */
    public JSONObject getScreenData() {
        JSONObject result = null;
        try {
            result = JSONUtils.mergeJsonObjects(screenParamsJson, getFetchedJson());
            result = JSONUtils.mergeJsonObjects(result, getResultFieldsJson());
            result = JSONUtils.mergeJsonObjects(result, getMagicData().getUserChangedDataJson());
        } catch (JSONException e) {
            result = getFetchedJson();
        }
        return result;
    }

    /**
     * Returns the first source holding the key, in order: user-changed data, result fields,
     * fetched data, screen params; null when none has it.
     */
    public JSONObject getDataSourceForKey(String key) {
        if (getMagicData().getUserChangedDataJson().has(key)) {
            // User has changed this field
            return getMagicData().getUserChangedDataJson();
        } else if (getResultFieldsJson().has(key)) {
            return getResultFieldsJson();
        } else if (getFetchedJson().has(key)) {
            return getFetchedJson();
        } else if (screenParamsJson.has(key)) {
            // Passed from parent screen
            return screenParamsJson;
        }
        return null;
    }

    public String getScreenName() {
        return mScreenName;
    }

    private double getScreenHeightFactor() {
        return appSettings.getHeightFactor(mScreenName);
    }

    public JSONObject getScreenParams() {
        return screenParamsJson;
    }

    public JSONObject getResultFieldsJson() {
        return getMagicResultFields().getResultFieldsJson();
    }

    public String getListIdField() {
        return listIdField;
    }

    public MagicEventActions getMagicEventActions() {
        return this.meaActions;
    }

    /**
     * The checker is created on first use and reused.
     */
    public ConditionChecker getConditionChecker() {
        if (this.conditionChecker == null) {
            this.conditionChecker = new PropertyConditionChecker(this);
        }
        return this.conditionChecker;
    }

    public MagicResultFields getMagicResultFields() {
        return magicData.getMagicResultFields();
    }

    public void setMagicResultField(String id, Object value) {
        getMagicResultFields().setValue(id, value);
    }

    public MagicData getMagicData() {
        return magicData;
    }

    /**
     * Returns the first match in screenElements order: a MagicView by its own name or a nested
     * child, a direct element, a carousel by its UI name, or a panel.
     */
    public Object getElementByName(String elementName) {
        MagicView mv = null;
        for (Object element : screenElements) {
            if (element instanceof MagicView) {
                mv = (MagicView) element;
                if (elementName.equals(mv.getElementName())) {
                    return element;
                }
                Object childElement = MagicView.getElementByName(mv.getMagicElements(), elementName);
                if (childElement != null) {
                    return childElement;
                }
            } else if (element instanceof MagicElement) {
                MagicElement mElement = (MagicElement) element;
                if (mElement.elementName.equals(elementName)) {
                    return element;
                }
            } else if (element instanceof ViewFlow) {
                ViewFlow vf = (ViewFlow) element;
                MagicCarouselAdapter carouselAdapter = (MagicCarouselAdapter) vf.getAdapter();
                if (elementName.equals(carouselAdapter.getCarouselUI().optString("name"))) {
                    return element;
                }
            } else if (element instanceof Panel) {
                Panel panel = (Panel) element;
                if (panel.mName.equals(elementName)) {
                    return panel;
                }
            }
        }
        return null;
    }

    public List<Object> getElementByClass(Class control) {
        return findChildrenByClass(control, rootLayout);
    }

    /**
     * Searches depth first and matches the exact class only, so subclasses are not returned.
     */
    private List<Object> findChildrenByClass(Class control, ViewGroup parent) {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                if (control.equals(child.getClass())) {
                    result.add(child);
                }
                result.addAll(findChildrenByClass(control, (ViewGroup) child));
            } else if (control.equals(child.getClass())) {
                result.add(child);
            }
        }
        return result;
    }


    /**
     * Collects elements whose data field equals the given one, descending into MagicViews.
     */
    private List<Object> findElementsByDataField(String dataField, List<Object> allElements) {
        List<Object> elements = new ArrayList<Object>();

        for (Object element : allElements) {
            if (element instanceof MagicView) {
                // Magic View - process children elements
                MagicView mv = (MagicView) element;
                elements.addAll(findElementsByDataField(dataField, mv.getMagicElements()));
            } else if (element instanceof MagicElement) {
                // Process MagicElements
                MagicElement me = (MagicElement) element;
                String elementDataField = me.getDataField();
                if (elementDataField != null && elementDataField.equals(dataField)) {
                    elements.add(element);
                }
            }
        }

        return elements;
    }

    /**
     * Stores "1" or "0" in ARB_INTERNET_ACCESS so elements can react to connectivity.
     */
    public void updateNetworkState(boolean hasConnection) {
        String value = hasConnection ? "1" : "0";
        getMagicResultFields().setValue("ARB_INTERNET_ACCESS", value);
    }

    public void addLifecycleCallback(LifecyleCallback lifecyleCallback) {
        lifecycleCallbacks.add(lifecyleCallback);

    }

    public void removeLifecycleCallback(LifecyleCallback lifecyleCallback) {
        lifecycleCallbacks.remove(lifecyleCallback);
    }

    /**
     * Calls each registered callback in registration order.
     */
    private void dispatchLifecycle(LifecyleCallback.Type event, Bundle outState) {
        for (LifecyleCallback callback : lifecycleCallbacks) {
            dispatchLifecycleTo(callback, event, outState);
        }
    }

    private void dispatchLifecycleTo(LifecyleCallback callback, LifecyleCallback.Type event, Bundle outState) {
        switch (event) {
            case CREATE:
                callback.onCreate();
                break;
            case RESUME:
                callback.onResume();
                break;
            case PAUSE:
                callback.onPause();
                break;
            case SAVE_STATE:
                callback.onSaveInstanceState(outState);
                break;
            case LOW_MEMORY:
                callback.onLowMemory();
                break;
            case DESTROY:
                callback.onDestroy();
                break;
        }
    }

    private void onElementsLoaded() {

    }

    /**
     * Lets other components follow this activity's lifecycle; onResume, onPause,
     * onSaveInstanceState, onLowMemory and onDestroy forward to every registered callback.
     */
    public interface LifecyleCallback {
        enum Type {
            CREATE,
            RESUME,
            PAUSE,
            SAVE_STATE,
            LOW_MEMORY,
            DESTROY
        }

        void onCreate();

        void onResume();

        void onPause();

        void onSaveInstanceState(Bundle outState);

        void onLowMemory();

        void onDestroy();
    }
}
