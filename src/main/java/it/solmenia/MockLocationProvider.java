/*
 * Registers a named test location provider with the system LocationManager and feeds it made-up
 * fixes. The constructor adds the provider, enables it and marks it AVAILABLE. Every push method
 * changes one shared Location object, and most of them then send it, so fields a push does not set
 * keep their previous values. pushSpeed, for example, reuses the last latitude and longitude.
 * shutdown clears and removes the provider.
 */
package it.solmenia;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;

/**
 * A wrapper class for injecting mock locations into the Android location system.
 */
public class MockLocationProvider {
	String providerName;
	Context ctx;
	Location mockLocation;
	LocationManager lm;
	float accuracy;
	public MockLocationProvider(String name, Context ctx) {
	    this.providerName = name;
	    this.ctx = ctx;
	    // Default accuracy of 10 m, applied to every push until pushAccuracy changes it.
	    this.accuracy = 10.0f;
	    lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	    // Does not require network, satellite or cell and has no monetary cost; supports altitude,
	    // speed and bearing.
	    lm.addTestProvider(providerName, false, false, false, false, true,
				       true, true, Criteria.POWER_HIGH, Criteria.ACCURACY_FINE);
		lm.setTestProviderEnabled(providerName, true);
		lm.setTestProviderStatus(providerName, LocationProvider.AVAILABLE, null,
				System.currentTimeMillis());
	    // This single Location instance is reused by every push.
	    mockLocation = new Location(providerName);
	}
	public void pushLocation(double lat, double lon) {
	        mockLocation.setLatitude(lat);
	        mockLocation.setLongitude(lon);
	        // Altitude is reset to 0 here, unlike in pushLocationAlt.
	        mockLocation.setAltitude(0);
	        mockLocation.setTime(System.currentTimeMillis());
	        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	        mockLocation.setAccuracy(accuracy);
	        lm.setTestProviderLocation(providerName, mockLocation);
	}	
	
	public void pushLocationSpeedAngle(double lat, double lon, double vel, double orientation){
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        // vel is in km/h and is stored in m/s: 36 km/h gives 10 m/s.
        mockLocation.setSpeed((float)(vel/3.6));
        mockLocation.setBearing((float)orientation);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mockLocation.setAccuracy(accuracy);
        lm.setTestProviderLocation(providerName, mockLocation);
}	
	
	public void pushSpeed(double vel){
        // Only the speed changes; position, bearing and altitude come from earlier pushes.
        mockLocation.setSpeed((float)(vel/3.6));
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mockLocation.setAccuracy(accuracy);
        lm.setTestProviderLocation(providerName, mockLocation);
}	
	
	public void pushLocationAlt(double lat, double lon, double alt) {
        mockLocation.setLatitude(lat);
        mockLocation.setLongitude(lon);
        mockLocation.setAltitude(alt);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mockLocation.setAccuracy(accuracy);
        lm.setTestProviderLocation(providerName, mockLocation);
	}	
	/**
	 * Stores the accuracy and updates the timestamps but sends nothing; the value reaches the
	 * system with the next push.
	 */
	public void pushAccuracy(double acc) {
		accuracy=(float)acc;
        mockLocation.setAccuracy(accuracy);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	}
	public void pushStatus(int status) {
		// The status changes only while the provider is enabled.
		if (lm.isProviderEnabled(providerName))
	        lm.setTestProviderStatus(providerName, status, null, System.currentTimeMillis());
	}
	public void shutdown() {
	    lm.clearTestProviderEnabled(providerName);
	    lm.clearTestProviderLocation(providerName);
	    lm.clearTestProviderStatus(providerName);
	    lm.removeTestProvider(providerName);
	}
}
