/*
 * Activity that turns Bluetooth on or off, lists bonded devices or scans for new ones, and passes
 * the device the user taps to the GPSEsterno service inside a Bundle under SER_KEY. The single
 * list shows either the bonded set or the discovered devices, and the paired flag records which,
 * so a tap's position is looked up in the matching collection. bReceiver follows link events for
 * the device whose name was picked and stores that name in the "connected" preferences under
 * "GPS". onResume reads the stored name back to decide whether listing and searching stay enabled.
 */
package it.solmenia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class Devices extends Activity{


	private BluetoothAdapter myBluetoothAdapter;

	/**
	 * Discovered devices, kept in the same order as the rows added to BTArrayAdapter, so a row
	 * position indexes this list directly.
	 */
	private ArrayList<BluetoothDevice> newDevices;

	/**
	 * Row texts for whichever list is shown. It is created only when an adapter exists, so list,
	 * find and off rely on that.
	 */
	private ArrayAdapter<String> BTArrayAdapter;
	private Set<BluetoothDevice> pairedDevices;
	/**
	 * True after list() and false after find(). It tells the item click which collection holds the
	 * tapped device.
	 */
	private boolean paired=false;
	
	private ListView myListView;
	
	private Button onBtn;
	private Button offBtn;
	private Button listBtn;
	private Button findBtn;
	private TextView text;
	private TextView connected;
	
	public static final int MESSAGE=22;
	
	/**
	 * Name of the picked or stored device, compared with device names on link events. An empty
	 * string means no device.
	 */
	private String connectedDevice;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	
	public static final String SER_KEY = "it.racetime.blue";
    
	
	/**
	 * Appends the text in msg.obj on a new line of the messages view. Messages whose what differs
	 * from MESSAGE are ignored.
	 */
	public Handler activityHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	if(msg.what == MESSAGE){
                String message=(String)msg.obj;
                messages.setText(messages.getText()+"\n " + message);}
	        }
	    };
	    
	private static final int REQUEST_ENABLE_BT = 1;
	private TextView messages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.devices);

		text=(TextView)findViewById(R.id.text);
		messages=(TextView)findViewById(R.id.messages);
		connected=(TextView)findViewById(R.id.connected);
		
		onBtn= (Button) findViewById(R.id.turnOn);
		offBtn=(Button) findViewById(R.id.turnOff);
		listBtn=(Button)findViewById(R.id.paired);
		findBtn=(Button)findViewById(R.id.search);
		myListView = (ListView)findViewById(R.id.listView1);

		prefs = getSharedPreferences("connected", MODE_PRIVATE);
		editor = prefs.edit();
		
		newDevices=new ArrayList<BluetoothDevice>();
		
		onBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				on(v);
			}});
		
		offBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				off(v);
			}});

		listBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				list(v);
			}});

		findBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				find(v);
			}});
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, final View view, int position, long id) {
                
				if(paired){
				
				// Discovery is stopped before the service gets the device, since an ongoing scan
				// keeps running on the adapter.
				myBluetoothAdapter.cancelDiscovery();
					
				// Both this array and the rows built in list() come from iterating the same Set
				// instance, so position picks the device that the row shows.
				BluetoothDevice[] pairedDevicesArray = pairedDevices.toArray(new BluetoothDevice[0]);
                Intent in = new Intent(getApplicationContext(), GPSEsterno.class);
                Bundle bu = new Bundle();
                bu.putParcelable(SER_KEY,pairedDevicesArray[position]);
                
                // The name is set here, before any link exists, so that the later ACL_CONNECTED
                // broadcast for this name is recognised.
                connectedDevice=pairedDevicesArray[position].getName();
                
                in.putExtras(bu);
                startService(in);
				
			}else{
				
				myBluetoothAdapter.cancelDiscovery();
				
                Intent in = new Intent(getApplicationContext(), GPSEsterno.class);
                Bundle bu = new Bundle();
                bu.putParcelable(SER_KEY,newDevices.get(position));
                
                connectedDevice=newDevices.get(position).getName();
                
                in.putExtras(bu);
                startService(in);
                
			}
		}});
		
		// The adapter is looked up after the listeners are set. This is safe because listeners
		// only run on later user input. A null adapter means the device has no Bluetooth.
		myBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();

		if (myBluetoothAdapter == null) {
			onBtn.setEnabled(false);
			offBtn.setEnabled(false);
			listBtn.setEnabled(false);
			findBtn.setEnabled(false);
			messages.setText(getString(R.string.BtNtSupported));

			Toast.makeText(getApplicationContext(),getString(R.string.YourNotSupp) ,Toast.LENGTH_LONG).show();
			offBtn.setVisibility(View.GONE);
			onBtn.setVisibility(View.GONE);
		}
		else {
			if (myBluetoothAdapter.isEnabled()) {
				messages.setText(getString(R.string.BtEnabled));
				offBtn.setVisibility(View.VISIBLE);
				onBtn.setVisibility(View.GONE);
				listBtn.setEnabled(true);
				findBtn.setEnabled(true);
			}
			else{
				messages.setText(getString(R.string.BtDisabled));
				offBtn.setVisibility(View.GONE);
				onBtn.setVisibility(View.VISIBLE);
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
			}

			// With no adapter, BTArrayAdapter stays null and the receiver is never registered.
			BTArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);			
			myListView.setAdapter(BTArrayAdapter); 

			

			// One receiver handles all five actions; onReceive tells them apart by the intent
			// action.
			registerReceiver(bReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			registerReceiver(bReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
			registerReceiver(bReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
			registerReceiver(bReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			registerReceiver(bReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			
		}
	}
	

	public void buyEbay(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linkQstarzEbay)));
		startActivity(browserIntent);
	}
	
	public void buyAmazon(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linkQstarzAmazon)));
		startActivity(browserIntent);
	}
	
	
    @Override 
    protected void onResume(){ 
		super.onResume();
		
		// The empty default stands for "nothing stored", matching what off() and a disconnect
		// write.
		connectedDevice=prefs.getString("GPS", "");
		
		if (myBluetoothAdapter == null) {
			onBtn.setEnabled(false);
			offBtn.setEnabled(false);
			listBtn.setEnabled(false);
			findBtn.setEnabled(false);
			messages.setText(getString(R.string.BtNtSupported));
			Toast.makeText(getApplicationContext(),getString(R.string.YourNotSupp) ,Toast.LENGTH_LONG).show();
			offBtn.setVisibility(View.GONE);
			onBtn.setVisibility(View.GONE);
		}
		else{
		
		if (myBluetoothAdapter.isEnabled()) {
			messages.setText(getString(R.string.BtEnabled));
			offBtn.setVisibility(View.VISIBLE);
			onBtn.setVisibility(View.GONE);

			// While a device is stored as connected, list and search stay disabled so no second
			// device can be picked.
			if(connectedDevice.equals("")){
				listBtn.setEnabled(true);
				findBtn.setEnabled(true);
				connected.setText("No device connected");
			}
			else{
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
				connected.setText("Connected to: "+connectedDevice);
			}
		}
		else{
			messages.setText(getString(R.string.BtDisabled));
			offBtn.setVisibility(View.GONE);
			onBtn.setVisibility(View.VISIBLE);
			listBtn.setEnabled(false);
			findBtn.setEnabled(false);
			connected.setText("No device connected");
		}
		}
	}
    
	public void on(View view){
		if (!myBluetoothAdapter.isEnabled()) {
			// The system asks the user; the result comes back to onActivityResult under
			// REQUEST_ENABLE_BT.
			Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(turnOnIntent, REQUEST_ENABLE_BT);
			
			// The UI is switched to the enabled state at once. onActivityResult then sets it again
			// from the adapter's actual state once the user has answered.
			messages.setText(getString(R.string.BtEnabled));
			offBtn.setVisibility(View.VISIBLE);
			onBtn.setVisibility(View.GONE);
			listBtn.setEnabled(true);
			findBtn.setEnabled(true);
			
			Toast.makeText(getApplicationContext(),R.string.turnOn ,Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(getApplicationContext(),R.string.turnAlrOn ,Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Other request codes are ignored. The UI follows isEnabled() rather than resultCode.
		if (requestCode == REQUEST_ENABLE_BT) {
			if(myBluetoothAdapter.isEnabled()) {
				messages.setText(getString(R.string.BtEnabled));
				offBtn.setVisibility(View.VISIBLE);
				onBtn.setVisibility(View.GONE);
				listBtn.setEnabled(true);
				findBtn.setEnabled(true);
			}
			else{
				messages.setText(getString(R.string.BtDisabled));
				offBtn.setVisibility(View.GONE);
				onBtn.setVisibility(View.VISIBLE);
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
			}
		}
	}

	public void list(View view){
		paired=true;
		// The set is kept so the item click can map a row position back to its device.
		pairedDevices = myBluetoothAdapter.getBondedDevices();
        BTArrayAdapter.clear();
        
		for (BluetoothDevice bt : pairedDevices) {
			BTArrayAdapter.add(bt.getName() + "\n" + bt.getAddress());
		}

		Toast.makeText(getApplicationContext(),R.string.paired ,Toast.LENGTH_SHORT).show();
	}

	public void find(View view){
		// The same button toggles the scan. Pressing it during discovery only cancels, and the
		// list is left as it is.
		if (myBluetoothAdapter.isDiscovering()) {
			// the button is pressed when it discovers, so cancel the discovery
			myBluetoothAdapter.cancelDiscovery();
		}
		else{
			paired=false;
			// Both the device list and the rows are emptied together so positions stay aligned as
			// ACTION_FOUND adds entries.
			newDevices.clear();
			BTArrayAdapter.clear();
			myBluetoothAdapter.startDiscovery();
			
			Toast.makeText(getApplicationContext(),R.string.discover ,Toast.LENGTH_SHORT).show();
		}
	}
	
	public void off(View view){
		myBluetoothAdapter.disable();

        BTArrayAdapter.clear();
        
		messages.setText(getString(R.string.BtDisabled));
		offBtn.setVisibility(View.GONE);
		onBtn.setVisibility(View.VISIBLE);
		listBtn.setEnabled(false);
		findBtn.setEnabled(false);
		
		connected.setText("No device connected");
		
		// Clearing and committing the stored name makes the next onResume show no connected
		// device.
		connectedDevice="";
		this.editor.putString("GPS", connectedDevice);
		this.editor.commit();

		Toast.makeText(getApplicationContext(),R.string.turnOff ,Toast.LENGTH_LONG).show();
		
	}
	
	public void clickItem(View v){
		
	}
	
	@Override
	public void onBackPressed(){
		// The null check is needed because this runs even on devices without Bluetooth.
		if(myBluetoothAdapter!=null){
			if (myBluetoothAdapter.isDiscovering()) {
			myBluetoothAdapter.cancelDiscovery();}}
		
		super.onBackPressed();
	}
	
	
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        try {
	            // unregisterReceiver throws IllegalArgumentException when the receiver was never
	            // registered, which happens when there is no adapter.
	            unregisterReceiver(bReceiver);
	        } catch (Exception e) {}
	    }

	 
	final BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The extra is absent for the adapter actions, so device is only used in the
			// ACTION_FOUND and ACL branches.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// The same device can be reported more than once during a scan. BluetoothDevice
				// compares by address, so each address is added only once. While the paired list
				// is shown, rows are looked up in pairedDevices, so found devices are not added.
				if (!paired && !newDevices.contains(device)) {
					newDevices.add(device);
					BTArrayAdapter.add(device.getName() + "\n" + device.getAddress());
					BTArrayAdapter.notifyDataSetChanged();
					
				}
			}
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// Only the link of the device picked from the list counts, as for a disconnect
				// below. Other devices connecting to the phone leave the state as it is.
				if (connectedDevice != null && connectedDevice.equals(device.getName())) {
					BTArrayAdapter.clear();
					listBtn.setEnabled(false);
					findBtn.setEnabled(false);

					// The name is committed to preferences so that onResume, including after a
					// restart, shows the link and keeps the buttons disabled.
					editor.putString("GPS", device.getName());
					editor.commit();

					connected.setText("Connected to: "+connectedDevice);
				}
        	}
		 else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			
				Toast.makeText(getApplicationContext(),"Discovery Finished",Toast.LENGTH_LONG).show();
			}	
		 else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				// adapter state changes need no handling here
			}
		 else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
		       
			 // After a disconnect, clearing the name both here and in preferences re-enables
			 // picking a new device.
			 if(connectedDevice != null && connectedDevice.equals(device.getName())){
				 connectedDevice="";
			
			 editor.putString("GPS", "");
		        	editor.commit();
		        	
		        	listBtn.setEnabled(true);
		        	findBtn.setEnabled(true);
		        	
		        	connected.setText("No device connected");
			 }

			}
		 }};
}
