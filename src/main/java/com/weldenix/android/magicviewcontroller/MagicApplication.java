/*
 * Serves as an abstract Application base that wires the framework's singletons together at startup
 * and turns framework callbacks into overridable hooks. onCreate registers a connectivity receiver
 * and configures the image pipeline (OkHttp as the network stack, a heap-sized bitmap cache). It
 * then obtains the notification center, caches, settings, location, event actions and push
 * notification singletons. It registers itself as the notification center's observer and as the
 * settings' callback listener. callback() then routes each CallbackType to a protected hook that
 * subclasses override; most defaults do nothing or return neutral values. Subclasses must
 * implement update, which receives the notification center's messages.
 */
package com.weldenix.android.magicviewcontroller;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.weldenix.android.magicviewcontroller.actions.Event;
import com.weldenix.android.magicviewcontroller.cache.ImageCache;
import com.weldenix.android.magicviewcontroller.cache.ImageDiskCache;
import com.weldenix.android.magicviewcontroller.elements.MagicCallback;
import com.weldenix.android.magicviewcontroller.elements.MagicEventActions;
import com.weldenix.android.magicviewcontroller.notifications.MagicPushNotifications;
import com.weldenix.android.magicviewcontroller.notifications.Notification;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.weldenix.android.magicviewcontroller.util.NetworkConnectionHelper;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.cache.MemoryCache;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.cache.ImageCacheStatsTracker;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;

public abstract class MagicApplication extends Application implements MagicCallback, Observer, Authenticator {

    /**
     * Kept so that onTerminate can unregister the same receiver instance that onCreate registered.
     */
    private NetworkConnectionHelper.NetworkReceiver networkReceiver;

    private static final String logTag = "MagicApplication";

    protected MagicApplicationSettings appSettings;
    protected MagicEventActions _meaActions;
    protected MagicPushNotifications _pushNotifications;
    protected ImageCache imageCache;
    protected ImageDiskCache imageDiskCache;
    protected MagicLocation location;
    protected MagicNotificationCenter notificationCenter;


    @Override
    public void onCreate() {
        super.onCreate();

        // Listens for the system connectivity broadcast, so that network changes reach
        // NetworkReceiver for as long as the process lives.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.networkReceiver = new NetworkConnectionHelper.NetworkReceiver();
        registerReceiver(this.networkReceiver, filter);

        // The image pipeline is configured before any of the framework singletons below are
        // obtained.
        initFresco();

        this.notificationCenter = MagicNotificationCenter.getInstance();
        // From here on, notification center messages arrive in this class's abstract update
        // method.
        this.notificationCenter.addObserver(this);

        this.imageCache = ImageCache.getInstance(this);
        this.imageDiskCache = ImageDiskCache.getInstance(this, "mvc");
        this.appSettings = MagicApplicationSettings.getInstance(this);
        // Makes this object the target of the CallbackType dispatch handled in callback().
        this.appSettings.setCallbackListener(this);
        this.location = MagicLocation.getInstance(this);
        this.location.initLocation();
        this._meaActions = MagicEventActions.getInstance(this);
        this._pushNotifications = MagicPushNotifications.getInstance(this);

        // Runs last, after the push notification singleton has been obtained with the application
        // context.
        MagicPushNotifications.getInstance().setNotifications();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so the receiver is
        // normally released by process death instead.
        if (this.networkReceiver != null) {
            unregisterReceiver(this.networkReceiver);
        }
        super.onTerminate();
    }

    @Override
    public abstract void update(Observable observable, Object data);

    @Override
    public Object callback(Context context, CallbackType type, Object... args) {

        // Hooks that produce a value return it directly and skip the debug log below. Void hooks
        // break out of the switch, are logged, and return null. Unknown types also fall through to
        // the log and return null.
        switch (type) {
            case WILL_FETCH_DATA:
                return handleWillFetchData(context, args);
            case SHOULD_FETCH_DATA:
                return handleShouldFetchData(context, args);
            case DID_FETCH_DATA:
                handleDidFetchData(context, args);
                break;
            case ERROR_FETCHING_DATA:
                return handleErrorFetchingData(context, args);
            case SHOULD_SHOW_NETWORK_ERROR:
                return handleShouldShowNetworkError(context, args);
            case UPDATING_HEADERS:
                return headersToAdd(args);
            case UPDATING_PARAMS:
                return paramsToAdd(args);
            case SCREEN_DID_LOAD:
                handleScreenDidLoad(context);
                break;
            case SCREEN_DID_APPEAR:
                handleScreenDidAppear(context);
                break;
            case SCREEN_ELEMENTS_LOADED:
                handleScreenElementsLoaded(context);
                break;
            case SCREEN_WILL_DISAPPEAR:
                handleScreenWillDisappear(context);
                break;
            case PUSH_OPENED_INSIDE:
                this.handlePushOpenedInside(args);
                break;
            case PUSH_OPENED_OUTSIDE:
                this.handlePushOpenedOutside(args);
                break;
            case PUSH_CHANNELS_UPDATED:
                this.handlePushChannelsUpdated(args);
                break;
            case APPLICATION_ACTIVE:
                applicationBecameActive();
                break;

            case EXTERNAL_CONTROL_SHOW:
                return showExternalControl(context, args);
            case EXTERNAL_CONTROL_UPDATE:
                updateExternalControl(context, args);
                break;
            case LIST_DID_SCROLL:
                listDidScroll(context, args);
                break;
            case CAROUSEL_DID_SCROLL:
                carouselDidScroll(context, args);
                break;
            case ACTIVITY_RESULT:
                return activityResult(context, args);
            case NETWORK_CONNECTION_CHANGE:
                networkConnectionChange(context, args);
                break;
            case ACTION_TRIGGERED:
                actionTriggered(context, args);
                break;
            case LOCATION_CHANGED:
                locationChanged(args);
                break;
            case TEXT_FIELD_CHANGED:
                textFieldChanged(context, args);
                break;
            default:
                break;
        }

        MagicUtils.logd(logTag, "Callback of type " + type.toString() + " triggered");

        return null;
    }

    protected Object handleWillFetchData(Context context, Object... args) {
        return null;
    }

    /**
     * Defaults to allowing every fetch. A subclass can return false to veto one.
     */
    protected Object handleShouldFetchData(Context context, Object... args) {
        return true;
    }

    protected void handleDidFetchData(Context context, Object... args) {

    }

    protected Object handleErrorFetchingData(Context context, Object... args) {
        return null;
    }

    /**
     * Defaults to showing network errors.
     */
    protected Object handleShouldShowNetworkError(Context context, Object... args) {
        return true;
    }

    /**
     * Returns an empty map rather than null, so callers can merge it without extra checks. The
     * same holds for paramsToAdd.
     */
    protected Map<String, String> headersToAdd(Object... args){
        return new HashMap<>();
    }

    protected JSONObject paramsToAdd(Object... args){
        return new JSONObject();
    }

    protected void handleScreenDidLoad(Context context) {
    }

    protected void handleScreenDidAppear(Context context) {
    }

    protected void handleScreenElementsLoaded(Context context) {
    }

    protected void handleScreenWillDisappear(Context context) {
    }

    /**
     * Expects args[0] to hold the push payload as a JSONObject. The push is ignored when no
     * activity is current or the payload is null.
     */
    protected void handlePushOpenedInside(Object... args) {

        MagicActivity activity = this.appSettings.getCurrentActivity();
        if (activity == null ||
            args[0] == null) {
            return;
        }

        JSONObject pushInfoJSON = (JSONObject)args[0];
        // Looks up the in-app actions configured for this notification and runs them on the
        // current activity, with the payload as context.
        List<String> eventActions = getNotificationActionNames(pushInfoJSON, Event.Type.OnNotification_InApp);

        _meaActions.executeActions(activity, eventActions, pushInfoJSON);
    }

    protected List<String> getNotificationActionNames(JSONObject pushInfoJSON, Event.Type type) {

        // A payload without the alert type key reads as -1. When the lookup yields no
        // notification, an empty list is returned, so executeActions gets nothing to run.
        int alertType = pushInfoJSON.optInt(MagicPushNotifications.getAlertTypeKey(), -1);
        Notification notification = _pushNotifications.getNotifications().get(alertType);
        if (notification != null) {
            return notification.getEvents().getEvent(type).getActionNames();
        }
        return new ArrayList<>();
    }

    protected void handlePushOpenedOutside(Object... args) {
    }

    protected void handlePushChannelsUpdated(Object... args) {
    }

    protected void applicationBecameActive() {
    }

    protected View showExternalControl(Context context, Object[] args) {
        return null;
    }

    protected void updateExternalControl(Context context, Object[] args) {
    }

    protected void listDidScroll(Context context, Object[] args) {
    }

    protected void carouselDidScroll(Context context, Object[] args) {
    }

    /**
     * Does nothing when the activity has no MapView element. Otherwise only the first map view
     * receives the activity's lifecycle events, which a MapView needs in order to work.
     */
    protected void setMapViewLifecycleCalls(MagicActivity magicActivity) {

        final List<Object> mapViewList = magicActivity.getElementByClass(MapView.class);

        if (mapViewList.size() == 0) {
            return;
        }

        //  forward the activity lifecycle events to the first map view
        final MapView mapView = (MapView)mapViewList.get(0);

        magicActivity.addLifecycleCallback(new MagicActivity.LifecyleCallback() {
            @Override
            public void onCreate() {
                // Null is passed as the saved state, so the map starts fresh instead of restoring
                // a previous instance state.
                mapView.onCreate(null);
            }

            @Override
            public void onResume() {
                mapView.onResume();
            }

            @Override
            public void onPause() {
                mapView.onPause();
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                mapView.onSaveInstanceState(outState);
            }

            @Override
            public void onLowMemory() {
                mapView.onLowMemory();
            }

            @Override
            public void onDestroy() {
                mapView.onDestroy();
            }
        });
    }


    protected Boolean activityResult(Context context, Object[] args) {
        return false;
    }


    /**
     * args[0] carries the new connectivity state as a Boolean. The state is pushed to the current
     * activity before its screen elements are refreshed, and nothing happens when no activity is
     * current.
     */
    protected void networkConnectionChange(Context context, Object[] args) {

        MagicActivity currentActivity = appSettings.getCurrentActivity();
        if (currentActivity != null) {

            Boolean isConnected = (Boolean) args[0];
            currentActivity.updateNetworkState(isConnected);
            currentActivity.updateScreenElementsFromScreenData();
        }
    }

    /**
     * Starts from the application context. That is why FLAG_ACTIVITY_NEW_TASK is required, and
     * together with CLEAR_TASK it makes the main screen the only activity in a fresh task.
     */
    public static void startMainScreen(Context context) {

        context = context.getApplicationContext();

        String mainScreenName = MagicApplicationSettings.getInstance(context).getMainScreenName();
        Bundle bundleWithScreenInfo = new Bundle();
        // The home activity receives the configured main screen name under the "SCREEN_NAME" key.
        bundleWithScreenInfo.putString("SCREEN_NAME", mainScreenName);

        Intent i = new Intent(context, MagicHomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtras(bundleWithScreenInfo);
        context.startActivity(i);
    }

    protected boolean isAppTokenAvailable() {
        String appToken = MagicLogin.getAccessToken(getApplicationContext());
        // A token counts only if it is non-empty and longer than 3 characters: "abc" fails and
        // "abcd" passes.
        return !MagicUtils.isStringNullOrEmpty(appToken) && (appToken.length() > 3);
    }

    //  hook for subclasses, called when a text field changes
    protected void textFieldChanged(Context context, Object[] args) {}

    protected void locationChanged(Object[] args) {}

    protected void actionTriggered(Context context, Object[] args) {}


    private void initFresco() {
        // Use OkHttp as the network stack:
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .authenticator(this)
            .followRedirects(true)
            .followSslRedirects(true);
        // Image requests go through this OkHttp client, so a 401 response reaches authenticate
        // below and redirects, including redirects between http and https, are followed.
        ImagePipelineConfig.Builder configBuilder = OkHttpImagePipelineConfigFactory.newBuilder(this, builder.build());
        // Java memory chunks and no native code, so images decode on any host.
        configBuilder.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        configBuilder.experiment().setNativeCodeDisabled(true);
        // Any other pipeline setting has to be applied to configBuilder before this call, because
        // buildImagePipelineConfig builds the final config here.
        Fresco.initialize(this, buildImagePipelineConfig(configBuilder), null, false);
    }

    /**
     * Sets the bitmap memory cache limits and builds the pipeline config.
     */
    private ImagePipelineConfig buildImagePipelineConfig(ImagePipelineConfig.Builder configBuilder) {

        //  bitmap memory cache limited to half of the maximum heap size

        int memoryCacheParamsMaxCacheSize = (int)Runtime.getRuntime().maxMemory()/2;
        // A byte size for the eviction queue, a quarter of the heap: 64 MB for a 256 MB heap.
        int memoryCacheParamsMaxEvictionQueueSize = memoryCacheParamsMaxCacheSize / 2;

        // Entry counts and the per-entry limit are Integer.MAX_VALUE, so only the two byte sizes
        // actually constrain the cache.
        final MemoryCacheParams memoryCacheParams =
            new MemoryCacheParams(
                memoryCacheParamsMaxCacheSize,         // Max total size of elements in the cache
                Integer.MAX_VALUE,                     // Max entries in the cache
                memoryCacheParamsMaxEvictionQueueSize, // Max total size of elements in eviction queue
                Integer.MAX_VALUE,                     // Max length of eviction queue
                Integer.MAX_VALUE);                    // Max cache entry size

        // The supplier hands back the same object every time, so the limits stay fixed at the
        // values computed at startup.
        configBuilder.setBitmapMemoryCacheParamsSupplier(
            new Supplier<MemoryCacheParams>() {
                @Override
                public MemoryCacheParams get() {
                    return memoryCacheParams;
                }
            }
        );
        return configBuilder.build();
    }


    // A callback that returns a new request based on the 401 response, or null if you give up.
    @Override
    public Request authenticate(Route route, Response response) {
        // Returning null leaves OkHttp with the 401 response, so image requests are never retried
        // with credentials.
        return null;
    }

    /**
     * Writes a log line for each image cache event reported by the pipeline.
     */
    private class ImageCacheStatsLogger implements ImageCacheStatsTracker {
        private static final String logTag = "ImageCacheStats";
        private MemoryCache<?, ?> bitmapMemoryCache;


        @Override
        public void onBitmapCacheMiss(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onBitmapCacheMiss");
        }

        @Override
        public void onBitmapCachePut(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onBitmapCachePut");
        }

        @Override
        public void onBitmapCacheHit(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onBitmapCacheHit");
        }

        @Override
        public void onDiskCacheGetFail(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onDiskCacheGetFail");
        }

        @Override
        public void onDiskCacheHit(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onDiskCacheHit");
        }

        @Override
        public void onDiskCacheMiss(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onDiskCacheMiss");
        }

        @Override
        public void onMemoryCacheMiss(CacheKey cacheKey) {
            // Reads the count and size from the cache stored by registerBitmapMemoryCache, so that
            // registration must have happened before a miss is reported.
            MagicUtils.log(logTag, "onMemoryCacheMiss - count: " + bitmapMemoryCache.getCount() + " size: " + bitmapMemoryCache.getSizeInBytes());
        }

        @Override
        public void onDiskCachePut(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onDiskCachePut");
        }

        @Override
        public void onStagingAreaHit(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onStagingAreaHit");
        }

        @Override
        public void onMemoryCachePut(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onMemoryCachePut");
        }

        @Override
        public void onMemoryCacheHit(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onMemoryCacheHit: " + cacheKey.getUriString());
        }

        @Override
        public void onStagingAreaMiss(CacheKey cacheKey) {
            MagicUtils.log(logTag, "onStagingAreaMiss");
        }

        @Override
        public void registerBitmapMemoryCache(MemoryCache<?, ?> bitmapMemoryCache) {
            MagicUtils.log(logTag, "registerBitmapMemoryCache");
            this.bitmapMemoryCache = bitmapMemoryCache;
        }

        @Override
        public void registerEncodedMemoryCache(MemoryCache<?, ?> bitmapMemoryCache) {
            // Only logs. Unlike the bitmap cache, the encoded cache passed in here is not kept.
            MagicUtils.log(logTag, "registerEncodedMemoryCache");
        }
    }

}
