/*
 * Runs as an Android service that reads NMEA text from a Bluetooth serial device and feeds the
 * positions, speeds and accuracy it finds into a mock GPS location provider. onCreate creates the
 * provider and registers one receiver for adapter and link broadcasts. onStartCommand opens an
 * RFCOMM socket to the device passed in the start intent and starts a reader thread that connects,
 * buffers bytes and parses complete sentences. The go flag is shared between that thread and
 * terminate and onDestroy, which stop the loop, mark the provider out of service and remove it.
 */
package it.solmenia;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class GPSEsterno extends Service {

	private MockLocationProvider locationProvider;
	private BluetoothSocket mmSocket;
	private BluetoothDevice mmDevice;
	private InputStream input;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	/**
	 * Volatile because the reader thread polls it while terminate and onDestroy clear it from the
	 * main thread; onStartCommand sets it true again before starting a new reader.
	 */
	volatile boolean go = true;
	/**
	 * Set when creating the provider or registering the receiver fails in onCreate, so the next
	 * onStartCommand shows a toast and stops instead of connecting.
	 */
	boolean eccezione = false;

	/**
	 * Called from the main thread, from the receiver and from the reader thread. An exception
	 * skips the remaining steps of the try block, such as clearing the "GPS" preference, but
	 * stopSelf still runs.
	 */
	public void terminate()
	{
		go = false;

		try {
			if (locationProvider != null) {

				locationProvider.pushStatus(LocationProvider.OUT_OF_SERVICE);

				locationProvider.shutdown();

				// The receiver is unregistered only when the provider exists, because onCreate
				// registers it only after the provider was created.
				unregisterReceiver(bReceiver);
			}

			editor.putString("GPS","");
			editor.commit();

		} catch (Exception e) {
			// this would be ignored
		}

		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Only two actions lead anywhere: the adapter being switched off and the service's own device
	 * disconnecting. Every other action is ignored.
	 */
	final BroadcastReceiver bReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        BluetoothDevice device =
	            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

	        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

	        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

	        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	        	if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
	        		terminate();
	        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				
				// Only a disconnect of the device this service connected to ends it. Devices are
				// matched by address, and none matches before mmDevice is set.
				if (mmDevice != null && mmDevice.equals(device)) {

					terminate();
				}
			}
	    }
	};	
	
	@Override
	public void onCreate() 
	{
		try
		{
			locationProvider =
				new MockLocationProvider(LocationManager.GPS_PROVIDER, this.getApplicationContext());
			
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			// ACTION_ACL_DISCONNECT_REQUESTED matches no branch in the receiver, so it is
			// delivered but has no effect.
			IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			IntentFilter filter4 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

			registerReceiver(bReceiver, filter);

			registerReceiver(bReceiver, filter2);

			registerReceiver(bReceiver, filter3);

			registerReceiver(bReceiver, filter4);
			
			registerReceiver(bReceiver, filter5);
		}
		catch (Exception e)
		{
			eccezione = true;
		}
		
		// Opened outside the try block, so editor exists even when the provider could not be
		// created; terminate depends on it.
		prefs = getSharedPreferences("connected",MODE_PRIVATE);
		editor = prefs.edit();
	};
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (eccezione) {

			Toast.makeText(this, getString(R.string.mocklocation), Toast.LENGTH_SHORT).show();

			terminate();

			// START_STICKY is returned even on this path, after terminate has already called
			// stopSelf.
			return START_STICKY;
		}

		try {

			UUID mUUID;
			// A missing extra leaves mmDevice null, and the next call throws into the catch below,
			// whose toast checks for that null.
			mmDevice = intent.getParcelableExtra("it.racetime.blue"); 
			mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(mUUID);
			
		} catch (Exception e1) {

			Toast.makeText(this, "Connection to: " + (mmDevice == null ? "" : mmDevice.getName()) + " failed.", Toast.LENGTH_SHORT).show();

			terminate();

			return START_STICKY;
		}

		// connect blocks until the link is up or refused, so it runs on the reader thread and the
		// toasts are posted back to the main thread.
		final Handler handler = new Handler();

		go = true;
		
        try 
        {

			// The stream is taken before connect; reads happen only after connect succeeds on the
			// reader thread.
			input = mmSocket.getInputStream();
			
			Runnable runnable = new Runnable() {
			
				public void run() {
					try 
					{

						mmSocket.connect();
					} 
					catch (IOException e) 
					{

						// The handler was created on the main thread, so the toast and terminate
						// run there, not on this reader thread.
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(GPSEsterno.this, "Connection to: " + mmDevice.getName() + " failed.", Toast.LENGTH_SHORT).show();

								terminate();
							}
						});

						return;
					}

					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(GPSEsterno.this, "Connected to: " + mmDevice.getName() + " OK", Toast.LENGTH_SHORT).show();
						}
					});

					locationProvider.pushStatus(LocationProvider.AVAILABLE);

					String nmea = new String();
					// Bytes are decoded with the platform default charset, and any partial
					// sentence left over stays in nmea until the next read completes it.
					byte[] buffer = new byte[20*1024];
					try
					{
						while (go)
						{
							
							// Once the device is neither bonded nor bonding, the loop ends. Unlike
							// terminate, this path neither unregisters the receiver nor clears the
							// preference; onDestroy unregisters it.
							if (mmDevice.getBondState() == BluetoothDevice.BOND_BONDED ||
									mmDevice.getBondState() == BluetoothDevice.BOND_BONDING)
							{
								int len;
								
								if (input.available()>0)
								{
									len = input.read(buffer);
									
									nmea+=new String(buffer,0,len);
								
									// parse each complete NMEA sentence
									while (nmea.indexOf("\n")>0)
									{			
										// A sentence runs up to the first "\r", and the next one
										// starts two characters later, past "\r\n". For example,
										// "$GPGLL,...*1C\r\n$GPG" yields "$GPGLL,...*1C" and keeps
										// "$GPG" for later.
										String nmeastring = nmea.substring(0,nmea.indexOf("\r"));
									
										nmea = nmea.substring(nmea.indexOf("\r")+2);
																				
										// Any parse error, such as an empty field before a fix or
										// a short field list, drops only this sentence, and
										// parsing continues with the next one.
										try
										{
		
											// The type is tested with indexOf > 0 because each
											// sentence begins with '$' before its type tag.
											if (nmeastring.indexOf("GPGSA")>0)
											{
												String param[] = nmeastring.split(",");
												
												// In GSA, field 2 is the fix mode: 1 means no fix,
												// and 2 or 3 is a 2D or 3D fix. Only a fix pushes
												// field 15, the PDOP in the NMEA layout.
												if (param[2].equals("1"))
												{}
												else if (param[2].equals("2") || param[2].equals("3"))
													locationProvider.pushAccuracy(Double.parseDouble(param[15]));
											}
											else if (nmeastring.indexOf("GPGGA")>0)
											{
												String param[] = nmeastring.split(",");
												
												// In GGA, fields 2 to 5 hold latitude, N/S,
												// longitude and E/W, and field 9 holds the altitude.
												locationProvider.pushLocationAlt(latitudine(param[2],
														param[3]),longitudine(param[4],param[5]),altitudine(param[9]));
											}
											else if (nmeastring.indexOf("GPRMC")>0)
											{
												String param[] = nmeastring.split(",");

												// In RMC, fields 3 to 6 hold the position, field 7
												// the speed in knots and field 8 the course.
												locationProvider.pushLocationSpeedAngle(latitudine(param[3],param[4]),
														longitudine(param[5],param[6]),knots(param[7]),angle(param[8]));
											}
											else if (nmeastring.indexOf("GPVTG")>0)
											{
												String param[] = nmeastring.split(",");
												// In VTG, field 5 is the speed in knots.
												locationProvider.pushSpeed(knots(param[5]));												
											}
											else if (nmeastring.indexOf("GPGLL")>0)
											{
												String param[] = nmeastring.split(",");
												
												locationProvider.pushLocation(latitudine(param[1],param[2]),
														longitudine(param[3],param[4]));
											}
										}
										catch (Exception e)
										{}
									}
									Thread.sleep(100);
								}
							}
							else
							{
								go = false;
								locationProvider.pushStatus(LocationProvider.OUT_OF_SERVICE);
							    locationProvider.shutdown();
								stopSelf();
								return;
							}
						}
					}
					catch (Exception e) {
						// Reached when a read fails, for example after onDestroy closes the
						// socket, or when the sleep is interrupted.
						terminate();
					}
				}
			};

			// Connecting and socket reads block, so they run on their own thread rather than the
			// main thread that calls onStartCommand.
			new Thread(runnable).start();

        } catch (IOException e) {

			// getInputStream failed, so no reader thread was started.
			terminate();
        }       
   
		return START_STICKY;
	};
		
	private double longitudine(String long2,String ew) {
		// Longitude is dddmm.mmmm: the first three characters are degrees and the rest is minutes.
		// For example, "01130.5000" with "E" gives 11 + 30.5/60 = 11.508333, and "W" negates it.
		double long3=Double.parseDouble(long2.substring(0,3))+Double.parseDouble(long2.substring(3))/60;
		
		if (ew.equals("W"))
			long3=-long3;
		
		return long3;
	}
	
	private double latitudine(String lat2,String ns) {
		// Latitude uses two degree digits. For example, "4530.0000" with "S" gives -(45 + 30/60) =
		// -45.5.
		double lat3=Double.parseDouble(lat2.substring(0,2))+Double.parseDouble(lat2.substring(2))/60;
		
		if (ns.equals("S"))
			lat3=-lat3;
		
		return lat3;
	}
	
	private double knots(String knots) {
		// Converts knots to km/h: 10 knots becomes 18.52.
		return Double.parseDouble(knots)*1.852;
	}
	
	private double altitudine(String altitudine) {
		return Double.parseDouble(altitudine);
	}
	
	private double angle(String angle) {
		return Double.parseDouble(angle);
	}

	/**
	 * If terminate() already unregistered the receiver, this second call throws and is ignored so
	 * super.onDestroy still runs. Closing the socket also closes its input stream.
	 */
	@Override
	public void onDestroy() 
	{
		// Cleared first so the reader loop stops at its next check, and closing the socket makes a
		// pending connect or read throw.
		go=false;
		
		try
		{
			if (mmSocket != null)
				mmSocket.close();
		}
		catch (IOException e)
		{}

		if (locationProvider != null)
		{
			try
			{
				// disable the provider
				locationProvider.pushStatus(LocationProvider.OUT_OF_SERVICE);
			
				// remove it
				locationProvider.shutdown();
			
				unregisterReceiver(bReceiver);
			}
			catch (Exception e)
			{}
		}
		
		super.onDestroy();
	};


}
