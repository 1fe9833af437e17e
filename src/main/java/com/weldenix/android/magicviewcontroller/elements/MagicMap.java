/*
 * Shows a Google map inside a layout element and fills it from JSON, either with a set of location
 * markers read from a data source or with one destination marker and an optional route from an
 * origin. The GoogleMap arrives later through onMapReady, and getMap returns null until then, so
 * updateData only records coordinates and locations, and onMapReady draws them. A route runs
 * updateMap, then requestRoute, then FetchRouteTask, which downloads directions JSON in the
 * background. DrawRouteTask then decodes it in the background and, on the UI thread, draws the
 * polyline, fits the camera and replaces the markers. Selecting a marker, by tap or by
 * selectMarker, swaps icons, raises it and reports its index through OnMarkerSelectedCallback.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.data.MagicDataCollection;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicMap extends MagicElement implements OnMapReadyCallback {
    private MapView mapView;
    /**
     * Stays null until onMapReady assigns it, and every drawing path checks it through getMap.
     */
    private GoogleMap map = null;

    private LatLng origin = null;
    /**
     * Starts at (0,0), which isInvalidLatLng treats as unset, so updateMap falls back to the user
     * location.
     */
    private LatLng destination = new LatLng(0.0D, 0.0D);
    /**
     * The destination of the last route request, which is the user location when destination is
     * unset.
     */
    private LatLng routeDestination = null;

    private Marker destinationMarker = null;
    private Marker userMarker = null;

    /**
     * Descriptors naming the data fields that hold latitude and longitude, resolved by
     * parseCoordinate on each update.
     */
    private JSONObject coordinateFromJson = null;
    private JSONObject coordinateJson = null;

    private boolean showRoute = false;

    private LatLng userLocation = new LatLng(0.0D, 0.0D);
    private boolean showUserLocation = false;
    /**
     * Set once the user location has stood in for a missing destination, so that fallback happens
     * at most once.
     */
    private boolean userLocationApplied = false;
    private String userLocationImage = null;

    private Marker userLocationMarker = null;
    private List<LatLng> locations = null;
    /**
     * Kept in the same order as locations, so a list index is also the index reported to the
     * callback.
     */
    private List<Marker> markers = new ArrayList();
    private String normalImage = null;
    private String selectedImage = null;
    private Marker selectedMarker = null;
    private MagicMap.OnMarkerSelectedCallback markerSelectedCallback = null;
    /**
     * Route camera padding in pixels, scaled in the constructor.
     */
    private int routePadding = 140;

    public MagicMap(Context context, JSONObject elementJson, double screenScale, double layoutScale) {
        super(context, elementJson, screenScale, layoutScale);
        this.showRoute = elementJson.optInt("showRoute") == 1;
        this.coordinateFromJson = elementJson.optJSONObject("coordinateFrom");
        this.coordinateJson = elementJson.optJSONObject("coordinate");
        this.showUserLocation = elementJson.optInt("showUserLocation") == 1;
        // optString yields an empty string when the key is absent, which is why updateUserLocation
        // tests with TextUtils.isEmpty.
        this.userLocationImage = elementJson.optString("userLocationImage");
        // Scales the base padding to the screen, for example 140 at scale 1.5 becomes 210.
        this.routePadding = (int)(this.routePadding * screenScale);
        if(elementJson.has("annotationImage")) {
            this.normalImage = elementJson.optJSONObject("annotationImage").optString("normal");
            this.selectedImage = elementJson.optJSONObject("annotationImage").optString("selected");
        }

    }

    public void setOnMarkerSelectedCallback(MagicMap.OnMarkerSelectedCallback callback) {
        this.markerSelectedCallback = callback;
    }

    /**
     * The MapView needs onCreate before getMapAsync, and onResume so it renders; onResume,
     * onDestroy and onLowMemory use mapView, so they need show to have run first.
     */
    public void show(FrameLayout container) {
        this.mapView = new MapView(this.mContext);
        this.mView = this.mapView;
        super.show(container, this.mapView);
        this.mapView.onCreate(null);
        this.mapView.getMapAsync(this);
        this.onResume();
    }

    public void updateData(JSONObject data) {
        this.updateUserLocation(data);
        // With a data source set, the map shows location markers and the single destination and
        // route logic is skipped.
        boolean arrayUpdated = this.updateFromDataSource(data);
        if(!arrayUpdated) {
            if(this.coordinateJson != null) {
                // The origin is read only when a destination descriptor exists; a failed or
                // missing origin leaves it null and no route is requested.
                this.destination = this.parseCoordinate(this.coordinateJson, data);
                this.origin = this.parseCoordinate(this.coordinateFromJson, data);
            }

            GoogleMap map = this.getMap();
            if(map != null) {
                // Clearing removes every marker and polyline, so the references to them are dropped
                // and the destination and user location markers are added again.
                map.clear();
                this.destinationMarker = null;
                this.userMarker = null;
                this.userLocationMarker = null;
                this.updateUserLocation(data);
                this.updateMap(map, this.destination, this.origin);
            }

        }
    }

    /**
     * With a custom image, a marker is added once and reused while the reference is kept; without
     * one, the built-in my-location layer is enabled. Nothing is shown without location permission
     * or with a zero or NaN position.
     */
    private void updateUserLocation(JSONObject data) {
        if(this.showUserLocation) {
            this.userLocation = this.parseLocation(data);
            GoogleMap map = this.getMap();
            if(map != null && this.hasLocationPermission() && !this.isInvalidLatLng(this.userLocation)) {
                if(!TextUtils.isEmpty(this.userLocationImage)) {
                    if(this.userLocationMarker == null) {
                        this.userLocationMarker = map.addMarker((new MarkerOptions()).position(this.userLocation).icon(BitmapDescriptorFactory.fromAsset(this.userLocationImage)));
                    }
                } else {
                    map.setMyLocationEnabled(this.showUserLocation);
                }
            }

        }
    }

    /**
     * Returns true whenever a dataSource name is configured, even when no array is found, so
     * updateData still skips the destination path.
     */
    private boolean updateFromDataSource(JSONObject data) {
        String dataSource = this.mElementJson.optString("dataSource");
        if(!TextUtils.isEmpty(dataSource)) {
            if(this.locations == null) {
                this.locations = new ArrayList();
            }

            MagicDataCollection magicData = new MagicDataCollection();
            // The named data class is tried first; when it yields nothing, the field of the same
            // name in the data is used if it holds an array.
            JSONArray dataArray = magicData.getDataForClassName(dataSource, data);
            if(dataArray == null) {
                Object object = JSONUtils.getObjectForField(data, dataSource, -1);
                if(object instanceof JSONArray) {
                    dataArray = (JSONArray)object;
                }
            }

            this.loadLocations(dataArray);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null array keeps the previous locations list, and its markers are drawn again.
     */
    private void loadLocations(JSONArray dataArray) {
        if(dataArray != null) {
            this.locations.clear();

            // Entries without coordinates default to 0 and are then dropped by isInvalidLatLng, so
            // locations may be shorter than the array.
            for(int i = 0; i < dataArray.length(); ++i) {
                JSONObject locationJson = dataArray.optJSONObject(i);
                double lat = locationJson.optDouble("latitude", 0.0D);
                double lng = locationJson.optDouble("longitude", 0.0D);
                LatLng latLng = new LatLng(lat, lng);
                if(!this.isInvalidLatLng(latLng)) {
                    this.locations.add(latLng);
                }
            }
        }

        // The previous markers are removed first, so repeated loads do not duplicate them.
        for(Marker marker : this.markers) {
            marker.remove();
        }
        this.markers.clear();
        this.selectedMarker = null;
        // Before the map is ready addMarkers does nothing, leaving markers shorter than locations,
        // which onMapReady detects to draw them.
        this.addMarkers(this.locations);
    }

    /**
     * Out-of-range indexes are ignored, which covers the -1 from indexOf for markers not in the
     * list. Reselecting the current marker does nothing, so the camera and callback fire only on a
     * change.
     */
    public void selectMarker(int index) {
        if(index >= 0 && index < this.markers.size()) {
            Marker marker = this.markers.get(index);
            if(this.selectedMarker != marker) {
                if(this.selectedMarker != null) {
                    if(this.normalImage != null) {
                        this.selectedMarker.setIcon(BitmapDescriptorFactory.fromAsset(this.normalImage));
                    }
                    this.selectedMarker.setZIndex(0.0F);
                }

                if(this.selectedImage != null) {
                    marker.setIcon(BitmapDescriptorFactory.fromAsset(this.selectedImage));
                }
                // Raises the selected marker above the others, which sit at 0; with 5 markers it
                // gets z-index 5.
                marker.setZIndex(this.markers.size());
                this.selectedMarker = marker;
                // Centres on the marker at zoom 10 with animation.
                this.moveCameraTo(marker.getPosition(), 10, true);
                if(this.markerSelectedCallback != null) {
                    this.markerSelectedCallback.onMarkerSelected(index);
                }

            }
        }
    }

    /**
     * Replaces everything on the map with the given markers and selects the first; an empty list
     * selects nothing because of the index check.
     */
    private void showMarkers(List<LatLng> latLngs) {
        if(this.getMap() != null) {
            this.clearMarkers();
            this.addMarkers(latLngs);
            this.selectMarker(0);
        }
    }

    private void addMarkers(List<LatLng> latLngs) {
        GoogleMap map = this.getMap();
        if(map != null) {
            Iterator iterator = latLngs.iterator();

            while(iterator.hasNext()) {
                LatLng latLng = (LatLng)iterator.next();
                Marker marker = map.addMarker(this.createMarkerOptions(latLng, false));
                this.markers.add(marker);
            }
        }

    }

    private void clearMarkers() {
        GoogleMap map = this.getMap();
        if(map != null) {
            // Clearing also removes the destination and user location markers from the map.
            map.clear();
            this.markers.clear();
            this.selectedMarker = null;
        }

    }

    private MarkerOptions createMarkerOptions(LatLng latLng, boolean selected) {
        MarkerOptions markerOptions = (new MarkerOptions()).position(latLng);
        if(selected && this.selectedImage != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromAsset(this.selectedImage));
        } else if(this.normalImage != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromAsset(this.normalImage));
        }

        return markerOptions;
    }

    /**
     * Needs at least one marker, because LatLngBounds.Builder.build throws when no point was
     * included.
     */
    private void zoomToMarkers(GoogleMap googleMap) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Iterator iterator = this.markers.iterator();

        while(iterator.hasNext()) {
            Marker marker = (Marker)iterator.next();
            builder.include(marker.getPosition());
        }

        LatLngBounds bounds = builder.build();
        int padding = 20;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.animateCamera(cameraUpdate);
    }

    private GoogleMap getMap() {
        return this.map;
    }

    /**
     * Any failure to parse either field value as a double is caught and yields null, which callers
     * treat as no coordinate.
     */
    private LatLng parseCoordinate(JSONObject coordinateDescriptor, JSONObject data) {
        if(coordinateDescriptor == null) {
            return null;
        } else {
            String latitudeField = coordinateDescriptor.optString("latitudeField");
            String longitudeField = coordinateDescriptor.optString("longitudeField");
            String latitudeValue = JSONUtils.getValueForField(data, latitudeField);
            String longitudeValue = JSONUtils.getValueForField(data, longitudeField);

            try {
                double lat = Double.parseDouble(latitudeValue);
                double lng = Double.parseDouble(longitudeValue);
                LatLng point = new LatLng(lat, lng);
                return point;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Missing fields default to 0, which isInvalidLatLng rejects, so the user location is then
     * ignored.
     */
    private LatLng parseLocation(JSONObject data) {
        double lat = data.optDouble("ARB_LATITUDE", 0.0D);
        double lng = data.optDouble("ARB_LONGITUDE", 0.0D);
        return new LatLng(lat, lng);
    }

    public void onResume() {
        this.mapView.onResume();
    }

    public void onDestroy() {
        this.mapView.onDestroy();
    }

    public void onLowMemory() {
        this.mapView.onLowMemory();
    }

    /**
     * Until this runs, updates have only stored state; here the stored destination or locations
     * are drawn for the first time.
     */
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(this.mContext);
        this.map = googleMap;
        googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes the click, so the map's default marker click handling
                // does not run.
                MagicMap.this.selectMarker(MagicMap.this.markers.indexOf(marker));
                return true;
            }
        });
        // Locations whose markers all exist (or no locations at all) mean the destination view is
        // wanted; otherwise the pending location markers are drawn.
        if(this.locations == null || this.markers.size() == this.locations.size()) {
            this.updateMap(googleMap, this.destination, this.origin);
        } else {
            this.showMarkers(this.locations);
        }

    }

    /**
     * The validity test reads the field, not the parameter. When the field is unset, the user
     * location is used once if valid, and later calls return early.
     */
    private void updateMap(GoogleMap googleMap, LatLng destination, LatLng origin) {
        if(this.isInvalidLatLng(this.destination)) {
            if(this.isInvalidLatLng(this.userLocation) || this.userLocationApplied) {
                return;
            }

            destination = this.userLocation;
            this.userLocationApplied = true;
        }

        if(this.destinationMarker == null) {
            this.destinationMarker = googleMap.addMarker((new MarkerOptions()).position(destination));
        } else {
            this.destinationMarker.setPosition(destination);
        }

        // Jumps to zoom 15 without animation; a route, when requested, later refits the camera to
        // both ends.
        this.moveCamera(googleMap, destination, 15, false);
        if(this.showRoute && origin != null) {
            this.requestRoute(origin, destination);
        }

    }

    private void moveCameraTo(LatLng latLng, int zoom, boolean animate) {
        GoogleMap googleMap = this.getMap();
        if(googleMap != null) {
            this.moveCamera(googleMap, latLng, zoom, animate);
        }

    }

    private void moveCamera(GoogleMap googleMap, LatLng latLng, int zoom, boolean animate) {
        CameraPosition position = (new CameraPosition.Builder()).target(latLng).zoom(zoom).build();
        if(animate) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        }

    }

    private boolean hasLocationPermission() {
        // Either coarse or fine location permission is enough.
        return ActivityCompat.checkSelfPermission(this.mContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this.mContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A point with latitude or longitude exactly 0, such as (0, 12.5), counts as unset, as do null
     * and NaN latitude.
     */
    private boolean isInvalidLatLng(LatLng latLng) {
        return latLng == null || latLng.latitude == 0.0D || latLng.longitude == 0.0D || Double.isNaN(latLng.latitude);
    }

    private void requestRoute(LatLng src, LatLng dest) {
        String url = this.buildDirectionsUrl(src, dest);
        this.routeDestination = dest;
        FetchRouteTask fetchRouteTask = new FetchRouteTask();
        fetchRouteTask.execute(new String[]{url});
    }

    /**
     * Coordinates are joined as lat,lng by Double string conversion, for example origin=52.5,13.4,
     * and the key comes from MagicApplicationSettings.
     */
    private String buildDirectionsUrl(LatLng src, LatLng dest) {
        MagicApplicationSettings magicApplicationSettings = MagicApplicationSettings.getInstance(this.mContext);
        String str_org = "origin=" + src.latitude + "," + src.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        String key = "key=" + magicApplicationSettings.getDirectionsApiKey();
        String sensor = "sensor=false";
        String parameters = str_org + "&" + str_dest + "&" + sensor + "&" + key;
        String output = "json";
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        return url;
    }

    /**
     * Builds the box spanned by origin and the route destination by sorting each axis, so the
     * corner order does not matter. This requires both points to be non-null.
     */
    private LatLngBounds computeBounds() {
        double minLat = this.origin.latitude;
        double maxLat = this.routeDestination.latitude;
        double minLon = this.origin.longitude;
        double maxLon = this.routeDestination.longitude;
        // Sorting each axis independently, for example latitudes 10 and 5 become min 5 and max 10.
        if(!(minLon < maxLon)) {
            double swap = minLon;
            minLon = maxLon;
            maxLon = swap;
        }

        if(!(minLat < maxLat)) {
            double swap = minLat;
            minLat = maxLat;
            maxLat = swap;
        }

        LatLng minLatLng = new LatLng(minLat, minLon);
        LatLng maxLatLng = new LatLng(maxLat, maxLon);
        return new LatLngBounds(minLatLng, maxLatLng);
    }

    /**
     * Walks routes, legs and steps of a Directions response and flattens every step polyline of a
     * route into one list of lat/lng string maps.
     */
    public class PathJSONParser {
        public PathJSONParser() {
        }

        public List<?> parse(JSONObject jObject) {
            ArrayList routes = new ArrayList();

            try {
                JSONArray routesJson = jObject.getJSONArray("routes");

                for(int i = 0; i < routesJson.length(); ++i) {
                    JSONArray legs = ((JSONObject)routesJson.get(i)).getJSONArray("legs");
                    ArrayList path = new ArrayList();

                    for(int j = 0; j < legs.length(); ++j) {
                        JSONArray steps = ((JSONObject)legs.get(j)).getJSONArray("steps");

                        for(int k = 0; k < steps.length(); ++k) {
                            // Each step carries its geometry as an encoded polyline string under
                            // polyline.points.
                            String polyline = (String)((JSONObject)((JSONObject)steps.get(k)).get("polyline")).get("points");
                            List list = this.decodePolyline(polyline);

                            for(int l = 0; l < list.size(); ++l) {
                                HashMap hm = new HashMap();
                                hm.put("lat", Double.toString(((LatLng)list.get(l)).latitude));
                                hm.put("lng", Double.toString(((LatLng)list.get(l)).longitude));
                                path.add(hm);
                            }
                        }

                        routes.add(path);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ignored) {
                ;
            }

            return routes;
        }

        // Decodes an encoded polyline string (5-digit precision) into LatLng points.
        private List<?> decodePolyline(String encoded) {
            ArrayList poly = new ArrayList();
            int index = 0;
            int len = encoded.length();
            int lat = 0;
            int lng = 0;

            while(index < len) {
                int shift = 0;
                int result = 0;

                int b;
                do {
                    // Each character minus 63 is a 6-bit chunk: the low 5 bits are data, least
                    // significant first, and bit 32 means another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 31) << shift;
                    shift += 5;
                } while(b >= 32);

                // The low bit holds the sign: result 4 decodes to 2, result 3 to ~1, which is -2.
                int dlat = (result & 1) != 0?~(result >> 1):result >> 1;
                // Values are deltas from the previous point, so lat and lng accumulate across the
                // string.
                lat += dlat;
                shift = 0;
                result = 0;

                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 31) << shift;
                    shift += 5;
                } while(b >= 32);

                int dlng = (result & 1) != 0?~(result >> 1):result >> 1;
                lng += dlng;
                // Coordinates are stored times 100000, so an accumulated 3850000 becomes 38.5.
                LatLng p = new LatLng(lat / 100000.0D, lng / 100000.0D);
                poly.add(p);
            }

            return poly;
        }
    }

    private class DrawRouteTask extends AsyncTask {
        private DrawRouteTask() {
        }

        /**
         * JSON parsing and decoding run off the UI thread; drawing happens in onPostExecute on the
         * UI thread.
         */
        protected Object doInBackground(Object[] params) {
            String jsonData = ((String[])params)[0];
            List routes = this.parseRoute(new String[]{jsonData});
            return routes;
        }

        protected void onPostExecute(Object result) {
            List routes = (List)result;
            this.drawRoute(routes);
        }

        protected List<?> parseRoute(String... jsonData) {
            JSONObject jObject = null;
            List routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                MagicMap.PathJSONParser parser = new MagicMap.PathJSONParser();
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return routes;
        }

        /**
         * Only the last path's options survive the loop, so only one polyline is drawn. If the
         * result is empty, lineOptions stays null and no polyline is drawn.
         */
        protected void drawRoute(List<?> result) {
            // A null result, from unparsable JSON such as the empty string of a failed download,
            // draws nothing and moves no marker.
            if(result != null) {
                ArrayList points = null;
                PolylineOptions lineOptions = null;

                for(int i = 0; i < result.size(); ++i) {
                    points = new ArrayList();
                    lineOptions = new PolylineOptions();
                    List path = (List)result.get(i);

                    for(int j = 0; j < path.size(); ++j) {
                        HashMap point = (HashMap)path.get(j);
                        double lat = Double.parseDouble((String)point.get("lat"));
                        double lng = Double.parseDouble((String)point.get("lng"));
                        LatLng position = new LatLng(lat, lng);
                        points.add(position);
                    }

                    lineOptions.addAll(points);
                    lineOptions.width(8.0F);
                    lineOptions.color(Color.parseColor("#ec478e"));
                }

                GoogleMap googleMap = MagicMap.this.getMap();
                if(googleMap != null) {
                    if(lineOptions != null) {
                        googleMap.addPolyline(lineOptions);
                    }
                    // Fits origin and destination inside the screen with routePadding pixels of
                    // padding.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MagicMap.this.computeBounds(), MagicMap.this.routePadding));
                    // The marker from updateMap is replaced by a titled one at the route
                    // destination, so only one destination marker remains.
                    if(MagicMap.this.destinationMarker != null) {
                        MagicMap.this.destinationMarker.remove();
                    }

                    MagicMap.this.destinationMarker = googleMap.addMarker((new MarkerOptions()).position(MagicMap.this.routeDestination).title("Destination"));
                    if(MagicMap.this.userMarker != null) {
                        MagicMap.this.userMarker.remove();
                    }

                    MagicMap.this.userMarker = googleMap.addMarker((new MarkerOptions()).position(MagicMap.this.origin).title("Me"));
                }

            }
        }
    }

    private class FetchRouteTask extends AsyncTask {
        private FetchRouteTask() {
        }

        /**
         * Runs the HTTP request off the UI thread and hands the body to a DrawRouteTask from
         * onPostExecute.
         */
        protected Object doInBackground(Object[] params) {
            String url = ((String[])params)[0];
            String data = this.downloadRoute(new String[]{url});
            return data;
        }

        protected void onPostExecute(Object result) {
            String data = (String)result;
            this.onRouteDownloaded(data);
        }

        /**
         * Returns an empty string on failure, which DrawRouteTask then fails to parse, so no route
         * is drawn.
         */
        protected String downloadRoute(String... url) {
            String data = "";

            try {
                MagicMap.HttpConnection connection = new MagicMap.HttpConnection();
                data = connection.readUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }

            return data;
        }

        protected void onRouteDownloaded(String result) {
            super.onPostExecute(result);
            MagicMap.DrawRouteTask parserTask = new MagicMap.DrawRouteTask();
            parserTask.execute(new String[]{result});
        }
    }

    public static interface OnMarkerSelectedCallback {
        void onMarkerSelected(int index);
    }

    public class HttpConnection {
        public HttpConnection() {
        }

        /**
         * Reads the whole response as one string; I/O and HTTP failures are logged and give an
         * empty string, while only close in finally can throw.
         */
        public String readUrl(String mapsApiDirectionsUrl) throws IOException {
            String data = "";
            InputStream istream = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(mapsApiDirectionsUrl);
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.connect();
                istream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(istream));
                StringBuffer sb = new StringBuffer();

                String line;
                while((line = br.readLine()) != null) {
                    // Line breaks are dropped, which does not change the meaning of the JSON body.
                    sb.append(line);
                }

                data = sb.toString();
                br.close();
            } catch (Exception e) {
                Log.d("Exception reading url", e.toString());
            } finally {
                if(istream != null) {
                    istream.close();
                }
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return data;
        }
    }
}
