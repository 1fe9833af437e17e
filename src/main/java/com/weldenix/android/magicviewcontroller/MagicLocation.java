/*
 * Tracks the device position as one shared observable object. After getInstance, initLocation must
 * run first: it gets the LocationManager, creates one listener per provider and seeds
 * currentLocation and latitude/longitude from last-known fixes. startLocationUpdates and
 * stopLocationUpdates then attach and detach those listeners. Each fix a listener receives goes
 * through isBetterLocation to decide whether it replaces currentLocation, while latitude and
 * longitude take every new fix, and the fix is then handed to changeWasMade. The distance helpers
 * measure with Location.distanceBetween and format meters as kilometres or miles rounded to one
 * decimal.
 */
package com.weldenix.android.magicviewcontroller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.weldenix.android.magicviewcontroller.elements.MagicObservable;

import java.util.List;
import java.util.Locale;

public class MagicLocation extends MagicObservable
{
    public static final int PERMISSIONS_REQUEST_LOCATION = 1;

    /**
     * Holds the application context, so the singleton does not keep an Activity alive.
     */
    private Context context = null;
    private LocationManager locationManager = null;
    private LocationListener passiveListener = null;
    private LocationListener networkListener = null;
    private LocationListener gpsListener = null;
    /**
     * Best fix so far as judged by isBetterLocation; null until initLocation finds a last-known
     * fix or a listener reports one.
     */
    private Location currentLocation = null;

    /**
     * Coordinates of the latest fix from any listener, which can differ from currentLocation when
     * that fix was judged worse; they stay 0.0 until a fix arrives, so distanceTo measures from
     * 0,0 before then.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    private MagicLocation()
    {
        super(TYPE_LOCATION_CHANGED);
    }

    private static MagicLocation instance;

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static synchronized MagicLocation getInstance(Context context)
    {
        if(instance == null)
        {
           instance = new MagicLocation();
           instance.context = context.getApplicationContext();
        }

        return instance;
    }

    /**
     * Throwing here keeps getInstance the only way to obtain an instance.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); 
    }

    /**
     * Must run before startLocationUpdates, because it sets locationManager and the listeners;
     * calling it again creates new listeners, and stopLocationUpdates then removes only the new
     * ones.
     */
    public void initLocation()
    {
        locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Separate listeners let each provider be registered and removed on its own.
        passiveListener = createLocationListener();
        networkListener = createLocationListener();
        gpsListener = createLocationListener();

        // findInitialLocation also fills latitude and longitude when it finds a fix.
        currentLocation = findInitialLocation();
    }

    private LocationListener createLocationListener()
    {
        return new LocationListener()
        {
            public void onLocationChanged(Location location)
            {
                // updateLocation keeps the fix only if isBetterLocation approves, while the
                // coordinates below are taken from every fix.
                updateLocation(location);
                if (currentLocation == null)
                    currentLocation = location;

                latitude = location.getLatitude();
                longitude = location.getLongitude();

                // Observers get the raw fix even when it did not replace currentLocation.
                changeWasMade(location);
            }

            public void onProviderDisabled(String provider) { }
            public void onProviderEnabled(String provider) { }

            public void onStatusChanged(String provider, int status, Bundle extras)
            { }
        };
    }

    /**
     * Start listening location updates.
     */
    public void startLocationUpdates()
    {
        if (locationManager != null)
        {
            // A provider is requested only if the device lists it; a missing provider is skipped
            // without notice.
            List<String> providers = locationManager.getAllProviders();

            if(providers.contains(LocationManager.PASSIVE_PROVIDER)
                    && passiveListener != null)
            {
                //1 sec 0 m
                locationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER, 1000, 0, passiveListener);
            }

            if(providers.contains(LocationManager.NETWORK_PROVIDER)
                    && networkListener != null)
            {
                //50 sec 100 m
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 50000, 100, networkListener);
            }

            if(providers.contains(LocationManager.GPS_PROVIDER)
                    && gpsListener != null)
            {
                //50 sec 100 m
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 50000, 100, gpsListener);
            }
        }
    }

    /**
     * Remove the locationlisteners
     */
    public void stopLocationUpdates()
    {
        // Does nothing before initLocation, since locationManager is still null.
        if (locationManager != null)
        {
            if (passiveListener != null)
                locationManager.removeUpdates(passiveListener);
            if (networkListener != null)
                locationManager.removeUpdates(networkListener);
            if (gpsListener != null)
                locationManager.removeUpdates(gpsListener);
        }
    }

    /**
     * Returns the most accurate and timely current location fix.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }
    /** Set a new location if it's better than the old location. */
    void updateLocation(Location loc)
    {
        if (isBetterLocation(loc, currentLocation))
        {
            currentLocation = loc;
        }
    }

    private boolean hasPermission(String permission)
    {
        return context.checkCallingOrSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /** Initializes the current location to a good value. */
    private Location findInitialLocation()
    {
        // Reads last-known fixes only; it does not wait for new ones.
        List<String> providers = locationManager.getAllProviders();

        Location gpsLoc = null;
        Location networkLoc = null;
        Location passiveLoc = null;

        // GPS and passive fixes are read only with fine permission, while the network fix below
        // also accepts coarse permission.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            if(providers.contains(LocationManager.GPS_PROVIDER))
                gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if(providers.contains(LocationManager.PASSIVE_PROVIDER))
                passiveLoc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }


        if ((hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                && providers.contains(LocationManager.NETWORK_PROVIDER))
        {
            networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        long gpsTime = gpsLoc != null ? gpsLoc.getTime() : 0;
        long networkTime = networkLoc != null ? networkLoc.getTime() : 0;
        // Picks the newer of GPS and network, a missing fix counting as time 0. Example: GPS at
        // 5000 ms and network at 4000 ms gives 1000 > 0, so GPS; equal times or a newer network
        // fix choose network, which may be null.
        Location loc = gpsTime - networkTime > 0 ? gpsLoc : networkLoc;

        // The passive fix is used only when the chosen one is null, whatever its age.
        if (loc == null)
        {
            loc = passiveLoc;
        }

        // With no last-known fix at all the coordinates keep their previous values.
        if(loc != null)
        {
            this.latitude = loc.getLatitude();
            this.longitude = loc.getLongitude();
        }


        return loc;
    }

    /**
     * Time window in milliseconds: 2 * 60 * 1000 = 120000.
     */
    private static final int TWO_MINUTES_MS = 2 * 60 * 1000;

    /**
     * Determines whether one Location reading is better than the current
     * Location fix.
     *
     * @param newLocation The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want
     *     to compare the new one
     */
    protected boolean isBetterLocation(Location newLocation,
                                       Location currentBestLocation)
    {
        if (currentBestLocation == null)
            // A new location is always better than no location
            return true;


        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();

        // Example: a new fix 3 minutes after the current one gives 180000 > 120000 and is accepted
        // regardless of accuracy; one 3 minutes before is rejected outright.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES_MS;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES_MS;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            return false;


        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() -
                currentBestLocation.getAccuracy());
        // getAccuracy is a radius in meters, so larger is worse; the int cast truncates, so a
        // difference of 0.7 m counts as 0, neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;


        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = areProvidersEqual(newLocation.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate)
        {
            // Example: within the window, 20 m against 50 m gives -30, so the fix is kept even if
            // it is older.
            return true;
        }
        else
        if (isNewer && !isLessAccurate)
        {
            // Newer and no less accurate.
            return true;
        }
        else
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
            // Example: 60 s newer from the same provider with 250 m against 100 m gives 150,
            // within 200, so it is accepted; from another provider it falls through to false.
            return true;
        }

        return false;
    }

    /* Checks whether two providers are the same */
    private boolean areProvidersEqual(String provider1, String provider2)
    {
        // Two null providers count as equal; null against a name does not.
        if (provider1 == null)
            return provider2 == null;

        return provider1.equals(provider2);
    }

    /**
     * Distance in meters between two arbitrary points, written by Location.distanceBetween into a
     * one-element float array and widened to double.
     */
    public double distanceBeetwen(double latitude1,
                                  double longitude1, double latitude2, double longitude2)
    {
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);

        return results[0];
    }

    /**
     * Measures from the stored latitude/longitude, not from currentLocation.
     */
    public double distanceTo(double latitude1, double longitude1)
    {
        float[] results = new float[1];
        Location.distanceBetween(getLatitude(), getLongitude(), latitude1, longitude1, results);

        return results[0];
    }


    /**
     * Any value other than KM, including null, yields miles.
     */
    public String prettyDistance(double meters, DistanceType distanceType)
    {
        if(distanceType == DistanceType.KM)
        {
            return formatKilometers(meters);
        }
        else
        {
            return formatMiles(meters);
        }
    }

    private String formatKilometers(double meters)
    {
        double km = meters / 1000.0;
        // Example: 1234 m is 1.234 km, times 10 is 12.34, rounds to 12, giving "1.2 km".
        km = Math.round(km * 10); /* round to 0.1 */
        km = km / 10.0;

        return String.format(Locale.ENGLISH,
                "%.1f km", km);
    }

    private String formatMiles(double meters)
    {
        double miles = meters/1000.0;
        // Example: 5000 m is 5 km, divided by 1.609344 is about 3.107, times 10 rounds to 31,
        // giving "3.1 mi".
        miles = miles/1.609344; /* km to miles */
        miles = Math.round(miles * 10); /* round to 0.1 */
        miles = miles/10.0;

        return String.format(Locale.ENGLISH,
                "%.1f mi", miles);
    }

    public enum DistanceType
    { KM, MILES };
}
