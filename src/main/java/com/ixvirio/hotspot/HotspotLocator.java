/*
 * Tracks the device's location through Android's LocationManager and picks, from a hotspot
 * location list supplied by the caller, those near the newest known fix. Callers set thresholds
 * and the hotspot list, register update receivers, and then request updates for GPS, network or
 * both. onLocationChanged caches the fix for its provider and, in one-shot mode, stops this
 * locator's updates. It then gives each receiver the fix plus the hotspots inside a bounding box,
 * and drops every receiver that returns false. The settings, the hotspot list, the receiver list
 * and the cached fixes are written under the single mLock object.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as the listener whenever requestLocationProviderUpdates gets a null listener;
 * cancelUpdates and finalize unregister only this instance.
 */
public class HotspotLocator implements LocationListener {
    /**
     * Sentinel that is not a real provider name; requestLocationProviderUpdates reads it as a
     * request for both GPS and network.
     */
    private static final String ANY_LOCATION_PROVIDER = "ANY_LOCATION_PROVIDER";
    private static final String TAG="HotspotLocator";
    /**
     * 120000 ms; the window isBetterLocation uses to decide that one fix is clearly newer or older
     * than another.
     */
    private static long TWO_MINUTES = 1000 * 60 * 2;

    // The following are configurable parameters
    private long mMaxLocationLifetime = (5 * 60 * 1000); // 5 min
    /**
     * Upper bound in meters, checked against Location.getAccuracy() by locationIsAccurate.
     */
    private double mMaxAcceptableLocationAccuracy = 1608.0; // about 1 mile
    /**
     * 1320 / 3.28084 ≈ 402.3 m; the base half-size of the box around the current fix, before the
     * fix's accuracy is added.
     */
    private double mBoundingBoxRadius = feetToMeters(1320.0); // 1/4 mile
    /**
     * Default minimum distance, used when -1 is passed to requestLocationProviderUpdates.
     */
    private float mMinDistanceForUpdates = 0; // meters
    /**
     * Default minimum interval, used when -1 is passed to requestLocationProviderUpdates.
     */
    private long mMinTimeBtwUpdates = (10 * 1000); // milliseconds
    
    // The bounding box returned by this class will be of the form:
    //    |--------------------------|
    //    |                          |
    //    |         mNorth           |
    //    |        _______           |
    //    |mWest __|_____|__ mEast    |
    //    |       |     |            |
    //    |       |  +  |            |
    //    |       |_____|            |
    //    |         mSouth           |
    //    |                          |
    //    |                          |
    //    |--------------------------|
    // 
    //    mNorth >= mSouth
    public static class BoundingBox {
        /**
         * All four edges are in degrees; mWest > mEast marks a box that crosses the 180th
         * meridian.
         */
        public double mNorth, mSouth, mEast, mWest;
        
        public BoundingBox() {
            mNorth=mSouth=mEast=mWest=0.0;
        }
        
        /**
         * Only the two latitude edges are checked, so the all-zero state left by the no-argument
         * constructor reads as empty.
         */
        public boolean isEmpty() {
            return (mSouth == 0.0) && (mNorth == 0.0);
        }
        
        public BoundingBox(double north, double south, double east, double west) {
            mNorth=north;
            mSouth=south;
            mEast=east;
            mWest=west;
        }
        
        public boolean contains(Location l) {
            double latitude = l.getLatitude();
            double longitude = l.getLongitude();
            return contains(latitude,longitude);
        }

        public boolean contains(HotspotConnectionHistory.HotspotLocation l) {
            double latitude = l.mLatitude;
            double longitude = l.mLongitude;
            return contains(latitude,longitude);
        }
        
        /**
         * Latitude edges are inclusive. Example for the wrapped case: west=179 and east=-179
         * accept longitude 179.5 through the first test and -179.5 through the second.
         */
        public boolean contains(double latitude, double longitude) {
            boolean contains = false;
            if ((mNorth >= latitude)
                && (latitude >= mSouth)) {

                if (mWest <= mEast) {
                    // normal case.  Bounding box does not cross the 180th meridian
                    contains = (mWest <= longitude)
                        && (longitude <= mEast);
                    
                } else {
                    // bounding box does cross the 180th meridian
                    contains = (mWest <= longitude)
                        || (longitude <= mEast);
                }
            }
            return contains;
        }
        
        /**
         * Works on raw degree values. Boxes overlap when twice the distance between their centers
         * is no greater than the sum of their sizes on each axis. Example on x: a spans 0..2 and b
         * spans 1..3, so |0+2-1-3| = 2 <= (2-0)+(3-1) = 4 and they overlap.
         */
        public static boolean overlaps(BoundingBox a, BoundingBox b) {
            // bounding boxes overlap if the respective axis overlap on both 
            // the x and y axis
            double ATLx = a.mWest;
            double ATLy = a.mNorth;
            double ABRx = a.mEast;
            double ABRy = a.mSouth;
            double BTLx = b.mWest;
            double BTLy = b.mNorth;
            double BBRx = b.mEast;
            double BBRy = b.mSouth;
            // X axis 
            double rabx = Math.abs(ATLx + ABRx - BTLx - BBRx);
            // Sum of the two box widths in degrees of longitude.
            double raxPrbx = ABRx - ATLx + BBRx - BTLx;
           
            double raby = Math.abs(ATLy + ABRy - BTLy - BBRy);
            // Sum of the two box heights; north minus south is never negative for boxes built by
            // calculateBoundingBox.
            double rayPrby = ATLy - ABRy + BTLy - BBRy;
          
            return (rabx <= raxPrbx) && (raby <= rayPrby);
        }
           
        public boolean overlaps(BoundingBox b) {
            return BoundingBox.overlaps(this,b);
        }
        
        public String toString() {
            return "south="+mSouth+" west="+mWest+" north="+mNorth+" east="+mEast;
        }
    }
        
    /**
     * Return true to keep getting updates; a receiver that returns false is removed after the
     * current dispatch ends.
     */
    public interface HotspotLocationUpdateReceiver {
        boolean receivedHotspotLocationUpdate(HotspotLocator locator, Location newLocation, List<HotspotConnectionHistory.HotspotLocation> locations);
    }

    // Variables for caching location update data
    private Context mAppCtx;
    private LocationManager mLocMgr;
    private boolean mCancelUpdatesAfterSuccess;
    private List<HotspotConnectionHistory.HotspotLocation> mHotspotLocations;
    private ArrayList<HotspotLocationUpdateReceiver> mLocationUpdateReceiver;
    /**
     * Guards the settings, the hotspot list, the receiver list and the cached fixes below.
     */
    private Object mLock = new Object();
    
    /**
     * Filled only by onLocationChanged; stays null until that provider reports.
     */
    private Location mLastNetworkLocation;
    private Location mLastGpsLocation;
    private String mLastProvider;
    private long mLastTimestamp;
    
    /**
     * A null context leaves mLocMgr null. In that case requestLocationProviderUpdates returns
     * false and cancelUpdates does nothing.
     */
    public HotspotLocator(Context ctx) {
        mAppCtx = ctx;
        if (mAppCtx != null) {
            mLocMgr = (LocationManager)mAppCtx.getSystemService(Context.LOCATION_SERVICE);
        }
        mHotspotLocations = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
        mLocationUpdateReceiver = new ArrayList<HotspotLocationUpdateReceiver>();
    }
    
    /**
     * Unregisters this locator from the LocationManager when the object is collected.
     */
    protected void finalize() {
        cancelUpdates();
    }
    
    public void cancelUpdates() {
        if (mLocMgr != null) {
            mLocMgr.removeUpdates(this);
        }
    }

    public void setMinTimeBtwLocationUpdates(long millis) {
        synchronized(mLock) {
            mMinTimeBtwUpdates = millis;
        }
    }
    
    public void setMinDistanceBtwLocationUpdates(float meters) {
        synchronized(mLock) {
            mMinDistanceForUpdates = meters;
        }
    }
    
    public void setMaxLocationLifetime(long millis) {
        synchronized(mLock) {
            mMaxLocationLifetime = millis;
        }
    }
    
    // Control how big the probe box is around the current Location
    public void setBoundingBoxRadius(double meters) {
        synchronized(mLock) {
            mBoundingBoxRadius = meters;
        }
    }

    // Control the criteria for a "good enough" location
    public void setMaxAcceptableLocationAccuracy(double meters) {
        synchronized(mLock) {
            mMaxAcceptableLocationAccuracy = meters;
        }
    }

    // Supply a list of HotspotLocations
    public void setHotspotLocations(List<HotspotConnectionHistory.HotspotLocation> locations) {
        synchronized(mLock) {
            if (locations == null) {
                locations = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
            }
            mHotspotLocations = locations;
        }
    }

    // Receivers of HotspotLocationUpdate events
    public void addUpdateReceiver(HotspotLocationUpdateReceiver receiver) {
        synchronized(mLock) {
            if (receiver != null) {
                if (!mLocationUpdateReceiver.contains(receiver)) {
                    mLocationUpdateReceiver.add(receiver);
                }
            }
        }
    }
    
    public void removeUpdateReceiver(HotspotLocationUpdateReceiver receiver) {
        synchronized(mLock) {
            if (receiver != null) {
                if (mLocationUpdateReceiver.contains(receiver)) {
                    mLocationUpdateReceiver.remove(receiver);
                }
            }
        }
    }

    public void removeAllUpdateReceiver() {
        synchronized(mLock) {
            mLocationUpdateReceiver.clear();
        }
    }

    /**
     * The fix's own accuracy widens the box, so a less precise fix covers a larger area.
     */
    public static BoundingBox calculateBoundingBox(Location loc, double radius) {
        return calculateBoundingBox(loc.getLatitude(),loc.getLongitude(),loc.getAccuracy(),radius);
    }
    
    public static BoundingBox calculateBoundingBox(HotspotConnectionHistory.HotspotLocation loc, double radius) {
        return calculateBoundingBox(loc.mLatitude,loc.mLongitude,loc.mAccuracy,radius);
    }
    
    /**
     * Uses a flat-earth approximation. The latitude half-span is d/R radians, and the longitude
     * half-span is that value divided by cos(latitude). Example: radius 402.3 m plus accuracy 100
     * m gives 0.5023 km, and 0.5023/6371 ≈ 7.884e-5 rad ≈ 0.004517°. At latitude 45 the longitude
     * half-span is 0.004517/0.7071 ≈ 0.006388°.
     */
    public static BoundingBox calculateBoundingBox(double latitude, double longitude, double accuracy, double radius) {
 
    	BoundingBox box = new BoundingBox();
        
        // Earth radius
        double R = 6371;
        
        // Adjust the radius out by the accuracy
        double effectiveRadiusKm = (radius+accuracy)/1000.0;
        
        box.mWest = longitude - Math.toDegrees((effectiveRadiusKm/R)/Math.cos(Math.toRadians(latitude)));
        
        box.mSouth = latitude - Math.toDegrees(effectiveRadiusKm/R);
        box.mNorth = latitude + Math.toDegrees(effectiveRadiusKm/R);
        box.mEast = longitude + Math.toDegrees((effectiveRadiusKm/R)/Math.cos(Math.toRadians(latitude)));
  
        return box;
    }
    
    /**
     * Example: with the 5-minute lifetime, a fix taken 6 minutes ago gives fixTime+300000 < now,
     * so it is expired.
     */
    public boolean locationIsExpired(Location loc) {
        Date currentDate = new Date();
        return ((loc.getTime() + mMaxLocationLifetime) < currentDate.getTime());
    }
    
    public boolean locationIsAccurate(Location loc) {
        return (loc.getAccuracy() <= mMaxAcceptableLocationAccuracy);
    }
    
    /**
     * A fix is acceptable only when it is both fresh enough and accurate enough.
     */
    public boolean locationAcceptable(Location loc) {
        return (!locationIsExpired(loc) && locationIsAccurate(loc));
    }
    
    /**
     * Uses the newest last-known fix from the LocationManager across all providers, not the fix
     * cached by onLocationChanged. If that fix is stale or too inaccurate, the list comes back
     * empty.
     */
    public List<HotspotConnectionHistory.HotspotLocation> boundedLocations() {
        ArrayList<HotspotConnectionHistory.HotspotLocation> hotspotLoc = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
        if (validLocationCached()) {
            Location loc = getLastKnownBestLocation();
            if (loc != null) {
                BoundingBox box = calculateBoundingBox(loc,mBoundingBoxRadius);
                for (HotspotConnectionHistory.HotspotLocation hsl : mHotspotLocations) {
                    if (box.contains(hsl)) {
                        hotspotLoc.add(hsl);
                    }
                }
            }
        }
        
        return hotspotLoc;
    }
    
    /**
     * Gives each hotspot its own box of hotspotLocationRadius plus its stored accuracy. A hotspot
     * is kept when that box overlaps the box around the current fix, which catches hotspots whose
     * center lies just outside it.
     */
    public List<HotspotConnectionHistory.HotspotLocation> boundedLocationsUsingOverlappingBoxes(double hotspotLocationRadius) {
        ArrayList<HotspotConnectionHistory.HotspotLocation> hotspotLoc = new ArrayList<HotspotConnectionHistory.HotspotLocation>();
        if (validLocationCached()) {
            Location loc = getLastKnownBestLocation();
            if (loc != null) {
                BoundingBox currentLocationBox = calculateBoundingBox(loc,mBoundingBoxRadius);
                for (HotspotConnectionHistory.HotspotLocation hsl : mHotspotLocations) {
                    BoundingBox hslBox = calculateBoundingBox(hsl,hotspotLocationRadius);
                    if (currentLocationBox.overlaps(hslBox)) {
                        hotspotLoc.add(hsl);
                    }
                }
            }
        }
        
        return hotspotLoc;
    }
    
    /**
     * Reads the LocationManager's last known fixes rather than the fields cached by
     * onLocationChanged.
     */
    public boolean validLocationCached() {
        boolean ret = false;
        Location loc = getLastKnownBestLocation();
        if (loc != null) {
            ret = locationAcceptable(loc);
        }
        return ret;
    }
    
    public Location getLastKnownPassiveLocation() {
        return mLocMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    public Location getLastKnownGPSLocation() {
        return mLocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Queries every provider the LocationManager lists and keeps the fix with the latest time.
     * Accuracy is ignored, and on equal times the first one seen wins.
     */
    public Location getLastKnownBestLocation() {
        Location bestLocation = null;
        List<String> matchingProviders = mLocMgr.getAllProviders();
        for (String provider: matchingProviders) {
            Location location = mLocMgr.getLastKnownLocation(provider);
            if (location != null) {
                if (bestLocation == null) {
                    bestLocation = location;
                } else {
                    long time = location.getTime();
                    if (time > bestLocation.getTime()) {
                        bestLocation = location;
                    }
                }
            }
        }
        return bestLocation;
    }
    
    /**
     * Example: a new fix 30 s newer with accuracy 50 m against a current fix of 30 m gives
     * accuracyDelta 20. That counts as less accurate but not significantly, so the result is true
     * only when both fixes come from the same provider.
     */
    public static boolean isBetterLocation(Location location,
            Location currentBestLocation) {
        boolean bln;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            bln = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the old location, 
            // use the new location because the user has likely moved
            if (isSignificantlyNewer) {
                bln = true;
            // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                bln = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());
                // Determine location quality using a combination of timeliness and accuracy
                bln = isMoreAccurate
                    || (isNewer && !isLessAccurate)
                    || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
            }
        }
        return bln;
    }

    // The following request updates using the configured minimum time and distance.
    public boolean requestNetworkUpdates(boolean continueUpdates,
            android.location.LocationListener listener,
            Looper looper) {
        // Passes -1 for both minimums so the configured defaults apply.
        return requestLocationProviderUpdates(
                continueUpdates,
                LocationManager.NETWORK_PROVIDER,
                listener,-1,-1,looper);
    }
    
    public boolean requestGPSUpdates(boolean continueUpdates,
            android.location.LocationListener listener,
            Looper looper) {
        return requestLocationProviderUpdates(
                continueUpdates,
                LocationManager.GPS_PROVIDER,
                listener,-1,-1,looper);
    }

    public boolean requestAnyProviderUpdates(boolean continueUpdates,
            android.location.LocationListener listener,
            Looper looper) {
        return requestLocationProviderUpdates(
                continueUpdates,
                ANY_LOCATION_PROVIDER,
                listener,-1,-1,looper);
    }
    
    // Passing -1 for the minimum distance or time uses the configured values;
    // a null listener registers this locator itself.
    public boolean requestLocationProviderUpdates(boolean continueUpdates,
                String provider,
                android.location.LocationListener listener,
                float minDistanceForUpdates,
                long minTimeBtwUpdates,Looper looper) {
        boolean retval = false;
        synchronized(mLock) {
            if (mLocMgr == null) {
                retval = false;
            } else {
                boolean gpsProviderEnabled = false;
                boolean networkProviderEnabled = false;
                
                // An unrecognised provider name enables neither flag, so nothing is registered and
                // false is returned. mCancelUpdatesAfterSuccess is still updated in that case.
                if (provider.equals(ANY_LOCATION_PROVIDER)) {
                    gpsProviderEnabled = mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    networkProviderEnabled = mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    gpsProviderEnabled = mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    networkProviderEnabled = mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
                
                // Removing this locator first clears its earlier registrations, so only the
                // providers requested by this call stay active. A listener supplied by the caller
                // is not removed first.
                if (listener == null) {
                    listener = this;
                    mLocMgr.removeUpdates(listener);
                }
                // Exact float comparison with -1; any other value, including other negatives, is
                // passed straight to the LocationManager.
                if (minDistanceForUpdates == -1.0f) {
                    minDistanceForUpdates = mMinDistanceForUpdates;
                }
                if (minTimeBtwUpdates == -1) {
                    minTimeBtwUpdates = mMinTimeBtwUpdates;
                }
                
                if (gpsProviderEnabled) {
                    mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeBtwUpdates, minDistanceForUpdates, listener, looper);
                }
                if (networkProviderEnabled) {
                    mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeBtwUpdates, minDistanceForUpdates, listener, looper);
                }
                
                // One flag for the whole instance: the latest request decides whether the next fix
                // unregisters this locator. onLocationChanged removes only this locator, never a
                // listener supplied by the caller.
                mCancelUpdatesAfterSuccess = !continueUpdates;
                // True when at least one requested provider was enabled and registered.
                retval = gpsProviderEnabled || networkProviderEnabled;
            }
        }
        
        return retval;
    }
    
    /**
     * Uses 3.28084 feet per meter.
     */
    public static double feetToMeters(double feet) {
        return (feet/3.28084);
    }
    
    public static double metersToFeet(double meters) {
        return (meters*3.28084);
    }

    /**
     * Returns the cached fix of whichever provider reported last. It is null before any fix, and
     * also when the last provider was neither network nor GPS, such as the passive provider.
     */
    public Location getLastLocation() {
        Location retLoc = null;
        if (mLastProvider != null) {
            if (mLastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                retLoc = mLastNetworkLocation;
            } else if (mLastProvider.equals(LocationManager.GPS_PROVIDER)) {
                retLoc = mLastGpsLocation;
            }
        }
        return retLoc;
    }
    

    /**
     * Time of the most recent fix seen by onLocationChanged, or 0 before the first one.
     */
    public long getLastTimestamp() {
        return mLastTimestamp;
    }
    
	@Override
	public void onLocationChanged(Location location) {
        Hotspot.hotspotLog(TAG,"HotspotLocator:onLocationChanged: @ " + new Date(location.getTime()) + " , provider: "+location.getProvider()+" , accuracy: "+location.getAccuracy());
        synchronized(mLock) {
            // The provider and time are recorded for every provider, but a fix object is cached
            // only for network and GPS.
            mLastProvider = location.getProvider();
            mLastTimestamp = location.getTime();
            if (mLastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                mLastNetworkLocation = location;
            } else if (mLastProvider.equals(LocationManager.GPS_PROVIDER)) {
                mLastGpsLocation = location;
            }
            
            // One-shot mode: the first fix after a request made with continueUpdates=false stops
            // this locator's updates.
            if (mCancelUpdatesAfterSuccess) {
                mLocMgr.removeUpdates(this);
            }
            
            // Notify receivers if they are there...
            ArrayList<HotspotLocationUpdateReceiver> removalSet = new ArrayList<HotspotLocationUpdateReceiver>();
            // Receivers are called while mLock is held. Removal waits for the second loop because
            // removing from the list mid-iteration would throw ConcurrentModificationException.
            // boundedLocations is recomputed for each receiver.
            for (HotspotLocationUpdateReceiver r : mLocationUpdateReceiver) {

                List<HotspotConnectionHistory.HotspotLocation> hsl = boundedLocations();
                boolean keepReceiving = r.receivedHotspotLocationUpdate(this,location,hsl);
                if (!keepReceiving) {
                    removalSet.add(r);
                }
            }

            // Remove those receivers that no longer need to receive location updates (meaning
            // that they got what they came for...)
            for (HotspotLocationUpdateReceiver r : removalSet) {
                mLocationUpdateReceiver.remove(r);
            }
        }
	}
	
	/**
	 * Status, enable and disable events are only logged; they change no state.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        Hotspot.hotspotLog(TAG,"onStatusChanged: provider = "+provider + " status = "+status);
	}

	@Override
	public void onProviderEnabled(String provider) {
        Hotspot.hotspotLog(TAG,"onProviderEnabled: provider = "+provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
        Hotspot.hotspotLog(TAG,"onProviderDisabled: provider = "+provider);
	}

}
