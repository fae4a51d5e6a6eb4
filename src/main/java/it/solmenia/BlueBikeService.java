/*
 * This service opens an RFCOMM socket to the device passed in the start intent and connects on a
 * worker thread. It then runs two handshake exchanges and polls the device, broadcasting each
 * 21-byte frame that starts with zero. The volatile go flag stops the poll loop. terminate blanks
 * the BLUEBIKE preference and stops the service. The receiver calls terminate when Bluetooth is
 * switched off or that device disconnects. onCreate must run first, because terminate uses the
 * editor created there.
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
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BlueBikeService extends Service {
	private BluetoothSocket mmSocket;   
	private InputStream input;
	private OutputStream output;
	private BluetoothDevice mmDevice;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * The action of the data broadcasts. Their extras are bluebikedata (the raw frame buffer),
	 * bluebiketmin and bluebiketmax (doubles) and bluebikeswi (a byte).
	 */
	public static final String BLUEBIKE_DATA="BlueBikeData";
	/**
	 * It is volatile because the main thread clears it in terminate and onDestroy while the worker
	 * thread reads it in its loop.
	 */
	volatile boolean go=true;
	/**
	 * Set when receiver registration fails in onCreate. onStartCommand then shows an error and
	 * stops.
	 */
	boolean eccezione=false;
	/**
	 * This runs on the main thread and also directly on the worker thread from its catch block.
	 */
	public void terminate(){
		go=false;
		editor.putString("BLUEBIKE","");
		editor.commit();
		stopSelf();
	}
	final BroadcastReceiver bReceiver = new BroadcastReceiver() {
		BluetoothDevice mDevice;
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The device extra is read for every action. It is null for the adapter-level actions.
			mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			} 
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			} 
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// STATE_CHANGED fires on every adapter transition. The service stops only once the
				// adapter reports not enabled.
				if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
					terminate();
				}
			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// A disconnect of any other device is ignored.
				if (mmDevice != null && mmDevice.equals(mDevice)) {
					terminate();
				}
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		try{
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			IntentFilter filter4 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			// One receiver is registered under five filters. The single unregisterReceiver in
			// onDestroy removes every registration.
			registerReceiver(bReceiver, filter);
			registerReceiver(bReceiver, filter2);
			registerReceiver(bReceiver, filter3);
			registerReceiver(bReceiver, filter4);
			registerReceiver(bReceiver, filter5);
		}
		catch(Exception e){
			eccezione=true;
		}
		// This runs outside the try, so the editor exists even when registration failed, and
		// terminate needs it.
		prefs=getSharedPreferences("connected",MODE_PRIVATE);
		editor= prefs.edit();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (eccezione){
			Toast.makeText(this,"CONNECTION ERROR", Toast.LENGTH_SHORT).show();
			terminate();
			return Service.START_STICKY;
		}
		try{
			// On a sticky restart the intent can be null. The resulting exception is caught below
			// and ends the service with a toast.
			mmDevice = intent.getParcelableExtra("it.racetime.bluebike");
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(""));
		}catch(Exception e){
			Toast.makeText(this, "Connection to: "+(mmDevice == null ? "" : mmDevice.getName())+" failed.", Toast.LENGTH_SHORT).show();
			terminate();
			return Service.START_STICKY;
		}
		// connect blocks until the link is up or refused, so it runs on the reader thread and the
		// toasts are posted back to the main thread.
		final Handler handler = new Handler();
		// Reset because an earlier terminate may have cleared it.
		go=true;
		try{
			input = mmSocket.getInputStream();
			output = mmSocket.getOutputStream();
			Thread myThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mmSocket.connect();
					} catch (IOException connectException) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BlueBikeService.this, "Connection to: "+mmDevice.getName()+" failed.", Toast.LENGTH_SHORT).show();
								terminate();
							}});
						return;}
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BlueBikeService.this, "Connected to: "+mmDevice.getName()+"", Toast.LENGTH_SHORT).show();
						}});
					// rcv counts the bytes collected in buffer so far. lungE is the fixed frame
					// length used in polling.
					int rcv=0;
					int lungE=21;
					byte [] buffer=new byte[lungE];
					boolean send=false;
					Intent intent=new Intent();
					int lungT=lungE;
					try {
						byte[] tosend={};
						output.write(tosend);
						byte lung=12;
						byte SLecu=0;
						// First handshake: collect 6 bytes. Byte 1 selects the reply length for
						// the next step: below 128 gives 12, 128 to 190 gives 13, and 191 or more
						// gives 14. For example, 0xA0 (160) gives 13. SLecu is bit 5 of that byte,
						// which is 1 for 0xA0. Sign extension from >> does not change bit 5.
						while(rcv<6){
							rcv+=input.read(buffer,rcv,buffer.length-rcv);
							if(rcv==6){
								if((buffer[1]&0xFF)<128)lung=12;
								else if((buffer[1]&0xFF)<191)lung=13;
								else lung=14;
								SLecu=(byte) ((buffer[1]>>5)&1);
							}}
						byte[] setC={};
						output.write(setC);
						rcv=0;
						double tMinP=0;
						double tMax=0;
						// Second handshake: the bytes three and two from the end of the reply are
						// scaled by 5/256. So 0 to 255 maps to 0 to about 4.98, and 128 gives 2.5.
						while(rcv<lung){
							rcv+=input.read(buffer,rcv,buffer.length-rcv);
							if(rcv==lung){
								tMinP=(buffer[lung-3]&0xFF)*(5.00/256.00);
								tMax=(buffer[lung-2]&0xFF)*(5.00/256.00);
							}}
						rcv=0;
						byte[] request={};
						// Only one request is outstanding at a time. send stays true until a full
						// frame has been collected, and then the next request goes out. The 100 ms
						// pause happens only after a read.
						while(go){
							// Losing the bond ends the loop and stops the service.
							if(mmDevice.getBondState()!=BluetoothDevice.BOND_BONDED&&mmDevice.getBondState()!=BluetoothDevice.BOND_BONDING){
								go=false;
								stopSelf();
								return;
							}
							if(send==false){
								output.write(request);
								send=true;
							}
							if(input.available()>0){
								rcv+=input.read(buffer,rcv,buffer.length-rcv);
								if(rcv==lungT){
									// A full frame whose first byte is non-zero is not broadcast,
									// but it still counts as an answer, so polling continues.
									if(buffer[0]==0){
										intent.setAction(BLUEBIKE_DATA);
										intent.putExtra("bluebikedata", buffer);
										intent.putExtra("bluebiketmin", tMinP);
										intent.putExtra("bluebiketmax", tMax);
										intent.putExtra("bluebikeswi", SLecu);
										BlueBikeService.this.sendBroadcast(intent);
									}
									rcv=0;
									send=false;
								}
								Thread.sleep(100);
							}
						}
					} catch (Exception e) {
						terminate();
						return;
					}
				}
			});
			myThread.start();
		}
		catch (IOException e) {terminate();}
		return Service.START_STICKY;
	}
	@Override
	public void onDestroy() {
		// Clearing go ends the poll loop. Closing the socket makes a blocked connect or read
		// throw, so the worker exits through its catch block.
		go=false;
		// The receiver was registered in onCreate. Closing the socket also closes its streams.
		try{
			unregisterReceiver(bReceiver);
			mmSocket.close();
		}catch(Exception e){}
		super.onDestroy();
	}
}
