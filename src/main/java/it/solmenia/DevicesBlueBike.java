/*
 * Shows live engine telemetry from a Bluetooth bike unit and lets the user pick the device to
 * connect to. onCreate binds the views, sets the graph scales and registers two receivers:
 * bReceiver follows discovery and link events, while activityReceiver decodes the BLUEBIKE_DATA
 * byte frames sent by BlueBikeService into gauges, LEDs, bars and five scrolling graphs. Tapping a
 * listed device starts BlueBikeService with that device, and when its link comes up the name is
 * saved in shared preferences so onResume can reopen the data panel. The paired flag, set by
 * list() and cleared by find(), decides whether list rows refer to bonded devices or to
 * newDevices. Four panels share the screen and only one is shown at a time, while portrait() and
 * landscape() rearrange the views for the code held in orientation.
 */
package it.solmenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class DevicesBlueBike extends Activity {
    
	private BluetoothAdapter myBluetoothAdapter;
	/**
	 * Filled by list() and read again by the item click handler, which turns it into an array and
	 * indexes it by row position.
	 */
	private Set<BluetoothDevice> pairedDevices;
	private ListView myListView;
	private TextView text, messages, connected;
	private Button onBtn, offBtn ,listBtn, findBtn;
	/**
	 * Backs myListView, holding either the bonded devices or the discovered ones, depending on
	 * paired.
	 */
	private ArrayAdapter<String> BTArrayAdapter;
	/**
	 * In discovery mode each entry matches the adapter row at the same position, so a click at row
	 * n starts the service with newDevices.get(n).
	 */
	private ArrayList<BluetoothDevice> newDevices;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Name of the chosen device. The ACL receiver compares incoming link events against it, and it
	 * is loaded from and saved to the "BLUEBIKE" preference, where an empty string means nothing
	 * is connected.
	 */
	private String connectedDevice;
	private static final int REQUEST_ENABLE_BT = 1;
	public static final int MESSAGE = 22;
	/**
	 * Extra key under which the chosen BluetoothDevice is passed to BlueBikeService as a
	 * Parcelable.
	 */
	public static final String SER_KEY_BBIKE = "it.racetime.bluebike";
	/**
	 * True while the list shows bonded devices and false while it shows discovery results. It
	 * selects the source list in the item click handler and blocks ACTION_FOUND additions.
	 */
	private boolean paired = false;
	/**
	 * Screen orientation code from 0 to 3: 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse
	 * landscape. Codes 0 and 2 use the portrait() layout and the others use landscape().
	 */
	private int orientation = 0;
	private TextView tvGear, tvRpm, tvCharge, tvSwitch, tvAnt, tvRow, tvAcc;
	private GraficoContinuo grafico1,grafico2,grafico3,grafico4,grafico5;
	private Led ledShift, ledQuick;
	private Barra barraLambda,barraLambda2, barraAcc;
	private Rpm rpmView;
	private ScrollView gruppoConn, gruppoInfo;
	private LinearLayout gruppoGrafici, gruppoDati, barraDati, header, footer;
	private RelativeLayout gruppoMain;
	private TextView tvLambda1, tvLambda2, tvInj, tvStatus;
    /**
     * Decodes each telemetry frame into the widgets. Its fields keep the last decoded values and
     * the one-time calibration across broadcasts.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		
		byte buffer[];
		short rpm = 0;
		// A value of -1 marks tmin and tmax as not yet read. The first broadcast fills them
		// (defaults 0 and 5 when the extra is missing), and later broadcasts keep them because
		// they are no longer negative.
		double value, tmin=-1, tmax=-1;
		// A value of -1 means the switch setting has not been read. Unlike tmin and tmax, it is
		// read again on every broadcast while it stays below 1, so a 0 can later change to a
		// positive value.
		byte swi = -1;
		int inj = 0;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			

			buffer = intent.getByteArrayExtra("bluebikedata");
			// The highest index read below is 17, so shorter frames are dropped before any field
			// is touched.
			if (buffer == null || buffer.length < 18) return;
			if (tmin < 0) tmin = intent.getDoubleExtra("bluebiketmin", 0);
			if (tmax < 0) tmax = intent.getDoubleExtra("bluebiketmax", 5);
			if (swi < 1) swi = intent.getByteExtra("bluebikeswi", (byte)0);
			
			
			// Only frames whose first byte is 0 are decoded. Frames of any other type leave the
			// display unchanged.
			if (buffer[0] == 0) {
				// CODICE RICHIESTA DATI BASE

				tvCharge.setText(""+(buffer[3]&0xFF));
				// Each byte is masked with 0xFF so values from 128 to 255 display as positive
				// numbers instead of negative Java bytes.
				tvRow.setText(""+(buffer[4]&0xFF));
				// Byte 5 is an offset around 100. For example, 112 gives +12%, 100 gives 0% and 95
				// gives -5%, and only positive values get an explicit plus sign.
				inj = (buffer[5]&0xFF) - 100;
				if (inj > 0) tvInj.setText("+"+inj+"%");
				else tvInj.setText(inj+"%");
				// Byte 6 minus 40, halved, is rounded to one decimal. For example, 85 gives
				// (85-40)/2.0 = 22.5, then round(225)/10.0 = 22.5°. A byte below 40 gives a
				// negative angle.
				tvAnt.setText(""+Math.round( ( ((buffer[6]&0xFF) - 40)/2.0 )*10)/10.0 +"°");
				
				// CALCOLO RPM
                rpm = (short)((buffer[1] << 8) | (buffer[2]&0xFF));
                // rpm was assembled from bytes 1 and 2, high byte first. The low byte must be
                // masked, or a value such as 0xC8 would sign-extend and set every upper bit. For
                // example, 0x1F and 0x40 give 8000. The cast keeps 16 bits, so a high byte of 0x80
                // or more gives a negative rpm.
                rpmView.setRpm(rpm);
                tvRpm.setText(""+rpm);
                
                // Points are added even while the graph panel is hidden, so the history stays
                // continuous. Only the redraw depends on visibility.
                grafico1.addPoint(System.currentTimeMillis(), rpm);
                
                // Byte 16 is the gear. Zero or a negative value shows N and plots 0, 1 to 6 are
                // shown and plotted as they are, and anything above 6 leaves both the label and
                // graph3 unchanged for this frame.
                if (buffer[16] <= 0) {
                	tvGear.setText("N");
                	grafico3.addPoint(System.currentTimeMillis(), 0);
                }
                else if (buffer[16] <= 6) {
                	tvGear.setText(""+buffer[16]);
                	grafico3.addPoint(System.currentTimeMillis(), (buffer[16]));
                }
				
				// Byte 7 scaled to 0 to about 4.98. It is then mapped linearly so that tmin gives
				// 0 and tmax gives 100. With the defaults 0 and 5, a byte of 128 gives 2.5, which
				// is 50%. Values outside tmin to tmax give results below 0 or above 100.
				value = ((buffer[7]&0xFF)*5.0)/256.0;
                barraLambda.setValue((int)(((value-tmin)/(tmax-tmin))*100));
                grafico2.addPoint(System.currentTimeMillis(), (int)(((value-tmin)/(tmax-tmin))*100));
                // Bytes 14 and 15 go to their bar and graph without scaling, so they range from 0
                // to 255.
                barraLambda2.setValue(buffer[14]&0xFF);
                grafico4.addPoint(System.currentTimeMillis(), buffer[14]&0xFF);
                barraAcc.setValue(buffer[15]&0xFF);
                grafico5.addPoint(System.currentTimeMillis(), buffer[15]&0xFF);
                // A switch setting of 0 means no switch, shown as "-". Otherwise byte 9 picks the
                // map: 240 or more is map 1, 10 or less is map 2, and anything between is reported
                // as unknown.
                if (swi == 0) tvSwitch.setText("-");
                else if ((buffer[9]&0xFF) >= 240) tvSwitch.setText("map 1");
                else if ((buffer[9]&0xFF) <= 10) tvSwitch.setText("map 2");
                else tvSwitch.setText("map ?");

				// The shift LED turns to status 2 when byte 8 is below 10 and goes back to status
				// 1 otherwise.
				if ((buffer[8]&0xFF) < 10 ) ledShift.setStatus(2);
				else ledShift.setStatus(1);
				// Bit 5 of byte 17 drives the quick LED. For example, 0x20 or 0x3F sets status 2,
				// and 0x1F sets status 1.
				if (((buffer[17] >> 5) & 1) == 1) ledQuick.setStatus(2);
				else ledQuick.setStatus(1);
				// Redrawing hidden graphs would be wasted work. Once the panel is shown again, the
				// graphs draw the points gathered meanwhile.
				if (gruppoGrafici.getVisibility() == View.VISIBLE) {
					grafico1.invalidate();
					grafico2.invalidate();
					grafico3.invalidate();
					grafico4.invalidate();
					grafico5.invalidate();
				}
	
			}
        }
    };
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rapid);

		this.text = (TextView)this.findViewById(R.id.textR);
		this.messages = (TextView)this.findViewById(R.id.messagesR);
		this.connected = (TextView)this.findViewById(R.id.connectedR);
		this.onBtn = (Button)this.findViewById(R.id.turnOnR);
		this.offBtn = (Button)this.findViewById(R.id.turnOffR);
		this.listBtn = (Button)this.findViewById(R.id.pairedR);
		this.findBtn = (Button)this.findViewById(R.id.searchR);
		this.myListView = (ListView)this.findViewById(R.id.listView1R);
		// The field names and view ids differ here: tvSwitch shows the map text, tvAnt shows the
		// degree value, tvInj shows the signed percentage, and tvStatus is the adapter or
		// connection status label.
		this.tvSwitch = (TextView)this.findViewById(R.id.tvInj);
		this.tvAnt = (TextView)this.findViewById(R.id.dcinjinfval);
		this.tvInj = (TextView)this.findViewById(R.id.dcinjsupval);
		this.tvCharge = (TextView)this.findViewById(R.id.tvCharge);
		this.tvRow = (TextView)this.findViewById(R.id.tvRow);
		tvLambda1 = (TextView)this.findViewById(R.id.lambdaTitle);
		tvLambda2 = (TextView)this.findViewById(R.id.lambdaTitle2);
		tvAcc = (TextView)this.findViewById(R.id.accTitle);
		rpmView = (Rpm)this.findViewById(R.id.rpmRapid);
		barraLambda = (Barra)this.findViewById(R.id.barraLambda);
		// Bars start at zero, so nothing stale shows before the first frame arrives.
		barraLambda.setValue(0);
		barraLambda2 = (Barra)this.findViewById(R.id.barraLambda2);
		barraLambda2.setValue(0);
		barraAcc = (Barra)this.findViewById(R.id.barraAcc);
		barraAcc.setValue(0);
		tvRpm = (TextView)this.findViewById(R.id.rpmValue);
		tvRpm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/digital.ttf"));
		tvGear = (TextView)this.findViewById(R.id.gearValue);
		tvGear.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/digital.ttf"));
		tvStatus = (TextView)this.findViewById(R.id.tvAnt);
		footer = (LinearLayout)this.findViewById(R.id.footerRapid);
		header = (LinearLayout)this.findViewById(R.id.headerRapid);
		barraDati = (LinearLayout)this.findViewById(R.id.barraDati);
		gruppoConn = (ScrollView)findViewById(R.id.connectionLayout);
		gruppoInfo = (ScrollView)findViewById(R.id.infoLayout);
				
		gruppoGrafici = (LinearLayout)findViewById(R.id.gruppoGrafici);
		gruppoDati = (LinearLayout)findViewById(R.id.gruppoDati);
		gruppoMain = (RelativeLayout)findViewById(R.id.rapid);
		grafico1 = (GraficoContinuo)findViewById(R.id.grafico1);
		grafico2 = (GraficoContinuo)findViewById(R.id.grafico2);
		grafico3 = (GraficoContinuo)findViewById(R.id.grafico3);
		grafico4 = (GraficoContinuo)findViewById(R.id.grafico4);
		grafico5 = (GraficoContinuo)findViewById(R.id.grafico5);
		
		ledShift = (Led)findViewById(R.id.sens1val);
		ledQuick = (Led)findViewById(R.id.sens2val);
		
		// Each graph's maximum matches the range fed to it: rpm up to 18000, percentages up to
		// 100, and gear points from 0 to 6 under a maximum of 7.
		grafico1.setMaxY(18000);
		grafico1.setSezione(3000);
		grafico1.displayVal(true);
		grafico1.setUnit("");
		grafico1.setTitolo("RPM");
		grafico2.setMaxY(100);
		grafico2.setSezione(25);
		grafico2.displayVal(true);
		grafico2.setUnit("%");
		grafico2.setTitolo("TPS");
		grafico3.setMaxY(7);
		grafico3.setSezione(1);
		grafico3.displayVal(true);
		grafico3.setUnit("");
		grafico3.setTitolo("GEAR");
		grafico4.setMaxY(100);
		grafico4.setSezione(25);
		grafico4.displayVal(true);
		grafico4.setUnit("% SUP");
		grafico4.setTitolo("DC INJ");
		grafico5.setMaxY(100);
		grafico5.setDoppio(true);
		grafico5.setSezione(25);
		grafico5.displayVal(true);
		grafico5.setUnit("% INF");
		grafico5.setTitolo("");
		TextView testo = (TextView)findViewById(R.id.testo);
		testo.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/racer.ttf"));
		// The "connected" preferences file keeps the connected device name under "BLUEBIKE". Here
		// it is written by bReceiver and off(), and read in onResume.
		prefs = getSharedPreferences("connected", Activity.MODE_PRIVATE);
		editor = prefs.edit();
		newDevices = new ArrayList<BluetoothDevice>();
		
		// Turn on BT
		this.onBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				on(v);
			}
		});

		// Turn off BT
		this.offBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				off(v);
			}
		});

		// Display Paired Devices
		this.listBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				list(v);
			}
		});

		// Discover Bluetooth Devices
		this.findBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				find(v);
			}
		});

		// Select Device to connect
		this.myListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The row position indexes the list that filled the adapter. In paired mode that
				// is an array built from the same pairedDevices set that list() iterated, and in
				// discovery mode it is newDevices.
				if (paired) {
					// Discovery is stopped before connecting, because an ongoing scan slows down
					// Bluetooth connections.
					myBluetoothAdapter.cancelDiscovery();
					// Bundle di bluetooth
					BluetoothDevice[] pairDevices = pairedDevices.toArray(new BluetoothDevice[]{});
					Intent serv = new Intent(DevicesBlueBike.this, BlueBikeService.class);
					Bundle mBundle = new Bundle();
					mBundle.putParcelable(SER_KEY_BBIKE, pairDevices[position]);
					// Recording the name here lets the ACL_CONNECTED branch of bReceiver recognise
					// the link event for this device and ignore others.
					connectedDevice = pairDevices[position].getName();
					serv.putExtras(mBundle);
					startService(serv);
				}
				else{
					myBluetoothAdapter.cancelDiscovery();
					// Bundle di bluetooth
					Intent serv = new Intent(DevicesBlueBike.this, BlueBikeService.class);
					Bundle mBundle = new Bundle();
					mBundle.putParcelable(SER_KEY_BBIKE, newDevices.get(position));
					connectedDevice = newDevices.get(position).getName();
					serv.putExtras(mBundle);
					startService(serv);
				}
			}
		});	

		// Gets the BT adapter - if the device doesn't support BT, the adapter will be null
		myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, every Bluetooth control is disabled and no receiver is registered, so
		// onDestroy has to tolerate unregistering receivers that were never registered.
		if(myBluetoothAdapter == null) {
			onBtn.setEnabled(false);
			offBtn.setEnabled(false);
			listBtn.setEnabled(false);
			findBtn.setEnabled(false);
			messages.setText(getString(R.string.BtNtSupported));
			Toast.makeText(getApplicationContext(), getString(R.string.YourNotSupp), Toast.LENGTH_LONG).show();
			offBtn.setVisibility(View.GONE);
			onBtn.setVisibility(View.GONE);
		}
		else {
			// Check if BT is Enabled
			if(myBluetoothAdapter.isEnabled()) {
				messages.setText(getString(R.string.BtEnabled));
				offBtn.setVisibility(View.VISIBLE);
				onBtn.setVisibility(View.GONE);
				listBtn.setEnabled(true);
				findBtn.setEnabled(true);
			}
			else {
				messages.setText(getString(R.string.BtDisabled));
				offBtn.setVisibility(View.GONE);
				onBtn.setVisibility(View.VISIBLE);
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
			}
				
			// Devices Array
			BTArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
			myListView.setAdapter(BTArrayAdapter);
			// Register Broadcast
			IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// One receiver handles five actions. Each filter is registered separately, and
			// onReceive tells them apart by the intent action.
			registerReceiver(bReceiver, filter1);
			IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			registerReceiver(bReceiver, filter2);
			IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			registerReceiver(bReceiver, filter3);
			IntentFilter filter4 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(bReceiver, filter4);
			IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(bReceiver, filter5);
			
			if (activityReceiver != null) {
				// Telemetry arrives as BLUEBIKE_DATA broadcasts, handled by activityReceiver.
				IntentFilter filter = new IntentFilter(BlueBikeService.BLUEBIKE_DATA);
				registerReceiver(activityReceiver, filter);
			}
		}
	} // Fine onCreate

	protected void onResume () {
		super.onResume();
		// Restores the connection state saved by bReceiver or off(). A missing preference counts
		// as not connected.
		connectedDevice = prefs.getString("BLUEBIKE", "");
		if(myBluetoothAdapter == null) {
			onBtn.setEnabled(false);
			offBtn.setEnabled(false);
			listBtn.setEnabled(false);
			findBtn.setEnabled(false);
			messages.setText(getString(R.string.BtNtSupported));
			Toast.makeText(getApplicationContext(), getString(R.string.YourNotSupp), Toast.LENGTH_LONG).show();
			offBtn.setVisibility(View.GONE);
			onBtn.setVisibility(View.GONE);
			tvStatus.setText("off");
		}
		else {
			if(myBluetoothAdapter.isEnabled()) {
				messages.setText(getString(R.string.BtEnabled));
				offBtn.setVisibility(View.VISIBLE);
				onBtn.setVisibility(View.GONE);
				// A stored name means a link was reported, so the device controls are locked and
				// the data panel is shown in place of the connection panel.
				if (!connectedDevice.equals("")) {
					listBtn.setEnabled(false);
					findBtn.setEnabled(false);
					connected.setText("Connected to: "+connectedDevice);
					gruppoConn.setVisibility(View.GONE);
					gruppoDati.setVisibility(View.VISIBLE);
					gruppoInfo.setVisibility(View.GONE);
					tvStatus.setText("connected");
				}
				else {
					listBtn.setEnabled(true);
					findBtn.setEnabled(true);
					connected.setText("No device connected");
					tvStatus.setText("on");
				}
			}
			else {
				messages.setText(getString(R.string.BtDisabled));
				offBtn.setVisibility(View.GONE);
				onBtn.setVisibility(View.VISIBLE);
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
				connected.setText("No device connected");
				tvStatus.setText("off");
			}
		}
		
		// The orientation comes from the launching intent every time the activity resumes, so a
		// value changed by ruota() is replaced by the intent's value on the next resume. Codes
		// outside 0 to 3 leave the requested orientation unchanged but still select landscape().
		orientation = getIntent().getIntExtra("ORIENTATION",0);
		if (orientation == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (orientation == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (orientation == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		else if (orientation == 3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		if (orientation == 0 || orientation == 2) portrait();
		else landscape();
	}

	/**
	 * Reapplies the layout for the current orientation code, for example after ruota() has
	 * requested a new orientation.
	 */
	public void onConfigurationChanged(Configuration myConfig) {
		super.onConfigurationChanged(myConfig);
	    if (orientation == 0 || orientation == 2) portrait();
	    else landscape();
	}
	/**
	 * Moves the header to the top and the footer to the bottom, and lays the three bars out
	 * horizontally with their titles to the left. Rule value 0 removes a rule and TRUE sets a parent
	 * alignment. Each rule that landscape() sets must be cleared here, or both sets of rules would
	 * apply to the same view.
	 */
	private void portrait() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)footer.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		footer.setLayoutParams(lp);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		lp = (RelativeLayout.LayoutParams)header.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		header.setLayoutParams(lp);
		header.setOrientation(LinearLayout.HORIZONTAL);
		lp = (RelativeLayout.LayoutParams)gruppoMain.getLayoutParams();
		lp.addRule(RelativeLayout.ABOVE,R.id.footerRapid);
		lp.addRule(RelativeLayout.LEFT_OF);
		gruppoMain.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams)gruppoDati.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		lp.addRule(RelativeLayout.RIGHT_OF);
		gruppoDati.setLayoutParams(lp);
		gruppoDati.setOrientation(LinearLayout.VERTICAL);
		lp = (RelativeLayout.LayoutParams)gruppoGrafici.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		lp.addRule(RelativeLayout.RIGHT_OF);
		gruppoGrafici.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams)gruppoConn.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		lp.addRule(RelativeLayout.RIGHT_OF);
		gruppoConn.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams)gruppoInfo.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, R.id.headerRapid);
		lp.addRule(RelativeLayout.RIGHT_OF);
		gruppoInfo.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams)barraLambda.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaTitle);
		lp.addRule(RelativeLayout.ABOVE, 0);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lambdaTitle);
		lp.addRule(RelativeLayout.ALIGN_TOP, R.id.lambdaTitle);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		lp.addRule(RelativeLayout.ALIGN_LEFT, 0);
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambda.setLayoutParams(lp);
		barraLambda.setVertical(false);
		lp = (RelativeLayout.LayoutParams)barraLambda2.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		lp.addRule(RelativeLayout.BELOW, R.id.barraLambda);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaTitle2);
		lp.addRule(RelativeLayout.ABOVE, 0);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lambdaTitle2);
		lp.addRule(RelativeLayout.ALIGN_TOP, R.id.lambdaTitle2);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		lp.addRule(RelativeLayout.ALIGN_LEFT, 0);
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambda2.setLayoutParams(lp);
		barraLambda2.setVertical(false);
		lp = (RelativeLayout.LayoutParams)barraAcc.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		lp.addRule(RelativeLayout.BELOW, R.id.barraLambda2);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.accTitle);
		lp.addRule(RelativeLayout.ABOVE, 0);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.accTitle);
		lp.addRule(RelativeLayout.ALIGN_TOP, R.id.accTitle);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		lp.addRule(RelativeLayout.ALIGN_LEFT, 0);
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraAcc.setLayoutParams(lp);
		barraAcc.setVertical(false);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)barraDati.getLayoutParams();
		lp1.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		barraDati.setLayoutParams(lp1);
		barraDati.setOrientation(LinearLayout.HORIZONTAL);
		lp = (RelativeLayout.LayoutParams)tvLambda1.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		tvLambda1.setLayoutParams(lp);
		tvLambda1.setText("THROTTLE ");
		lp = (RelativeLayout.LayoutParams)tvLambda2.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		lp.addRule(RelativeLayout.BELOW, R.id.lambdaTitle);
		lp.addRule(RelativeLayout.RIGHT_OF, 0);
		tvLambda2.setLayoutParams(lp);
		tvLambda2.setText("DC INJ INF ");
		lp = (RelativeLayout.LayoutParams)tvAcc.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		lp.addRule(RelativeLayout.BELOW, R.id.lambdaTitle2);
		lp.addRule(RelativeLayout.RIGHT_OF, 0);
		tvAcc.setLayoutParams(lp);
		tvAcc.setText("DC INJ SUP");
	}
	
	/**
	 * Mirror image of portrait(): the header moves to the left, the footer to the right, and the
	 * three bars stand vertically above their titles. The titles are cut to two short lines so
	 * they fit the narrow columns. Each rule that portrait() sets must be cleared here with the
	 * value 0.
	 */
	private void landscape() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)footer.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		footer.setLayoutParams(lp);
		footer.setOrientation(LinearLayout.VERTICAL);
		lp = (RelativeLayout.LayoutParams)header.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		header.setLayoutParams(lp);
		header.setOrientation(LinearLayout.VERTICAL);
		lp = (RelativeLayout.LayoutParams)gruppoMain.getLayoutParams();
		lp.addRule(RelativeLayout.LEFT_OF,R.id.footerRapid);
		lp.addRule(RelativeLayout.ABOVE);
		gruppoMain.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams)gruppoDati.getLayoutParams();
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		lp.addRule(RelativeLayout.BELOW);
		gruppoDati.setLayoutParams(lp);
		gruppoDati.setOrientation(LinearLayout.HORIZONTAL);
		lp = (RelativeLayout.LayoutParams)gruppoGrafici.getLayoutParams();
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		lp.addRule(RelativeLayout.BELOW);
		gruppoGrafici.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams)gruppoConn.getLayoutParams();
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		lp.addRule(RelativeLayout.BELOW);
		gruppoConn.setLayoutParams(lp);
		lp = (RelativeLayout.LayoutParams)gruppoInfo.getLayoutParams();
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.headerRapid);
		lp.addRule(RelativeLayout.BELOW);
		gruppoInfo.setLayoutParams(lp);
		// Each bar is tied by ALIGN_LEFT and ALIGN_RIGHT to its title, so the bar is exactly as
		// wide as the text under it.
		lp = (RelativeLayout.LayoutParams)barraLambda.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		lp.addRule(RelativeLayout.ABOVE, R.id.lambdaTitle);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		lp.addRule(RelativeLayout.ALIGN_TOP, 0);
		lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.lambdaTitle);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.lambdaTitle);
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambda.setLayoutParams(lp);
		barraLambda.setVertical(true);
		lp = (RelativeLayout.LayoutParams)barraLambda2.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		// Bars are chained left to right: the second sits right of the first, and the third sits
		// right of the second.
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.barraLambda);
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.ABOVE, R.id.lambdaTitle2);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		lp.addRule(RelativeLayout.ALIGN_TOP, 0);
		lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.lambdaTitle2);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.lambdaTitle2);
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraLambda2.setLayoutParams(lp);
		barraLambda2.setVertical(true);
		lp = (RelativeLayout.LayoutParams)barraAcc.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.barraLambda2);
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.ABOVE, R.id.accTitle);
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		lp.addRule(RelativeLayout.ALIGN_TOP, 0);
		lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.accTitle);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.accTitle);
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		barraAcc.setLayoutParams(lp);
		barraAcc.setVertical(true);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)barraDati.getLayoutParams();
		lp1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp1.height = LinearLayout.LayoutParams.MATCH_PARENT;
		barraDati.setLayoutParams(lp1);
		barraDati.setOrientation(LinearLayout.VERTICAL);
		lp = (RelativeLayout.LayoutParams)tvLambda1.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		tvLambda1.setLayoutParams(lp);
		// Titles are shortened and split over two lines so each fits in the width of its vertical
		// bar.
		tvLambda1.setText("TH\nRO");
		lp = (RelativeLayout.LayoutParams)tvLambda2.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaTitle);
		tvLambda2.setLayoutParams(lp);
		tvLambda2.setText("DC\nIN");
		lp = (RelativeLayout.LayoutParams)tvAcc.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.lambdaTitle2);
		tvAcc.setLayoutParams(lp);
		tvAcc.setText("DC\nSU");
	}
	
	/**
	 * Steps through the four orientations on each press: 0 to 1, 1 to 2, 2 to 3 and 3 to 0. On SDK
	 * 8 and lower the code after 1 is set to 0, so the next press requests landscape again and
	 * skips the reverse orientations.
	 */
	public void ruota(View v) {
		if (orientation == 0) {
			orientation = 1;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			if (Build.VERSION.SDK_INT > 8) { orientation = 2; }
			else { orientation = 0; }
		}
		else if (orientation == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			orientation = 3;
		}
		else if (orientation == 3) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			orientation = 0;
		}
	}
	
	

	/**
	 * ACTION_REQUEST_ENABLE asks the user through a system dialog. The controls are switched to
	 * the enabled state right away, and onActivityResult later sets them again from the adapter's
	 * real state.
	 */
	public void on(View view){
		if (!myBluetoothAdapter.isEnabled()) {
			Intent turnOnIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(turnOnIntent, REQUEST_ENABLE_BT);
				
			messages.setText(getString(R.string.BtEnabled));
			offBtn.setVisibility(View.VISIBLE);
			onBtn.setVisibility(View.GONE);
			listBtn.setEnabled(true);
			findBtn.setEnabled(true);
			tvStatus.setText("on");

			Toast.makeText(getApplicationContext(),R.string.turnOn,Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(getApplicationContext(),R.string.turnAlrOn, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Only the enable request is handled. The UI follows isEnabled() rather than resultCode, so it
	 * matches the adapter whatever the dialog returned.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == REQUEST_ENABLE_BT){
			if(myBluetoothAdapter.isEnabled()) {
				messages.setText(getString(R.string.BtEnabled));
				offBtn.setVisibility(View.VISIBLE);
				onBtn.setVisibility(View.GONE);
				listBtn.setEnabled(true);
				findBtn.setEnabled(true);
				tvStatus.setText("on");
			}
			else {
				messages.setText(getString(R.string.BtDisabled));
				offBtn.setVisibility(View.GONE);
				onBtn.setVisibility(View.VISIBLE);
				listBtn.setEnabled(false);
				findBtn.setEnabled(false);
				tvStatus.setText("off");
			}
		}
	}
	
	/**
	 * Switches the list to bonded devices. Setting paired first makes row clicks index
	 * pairedDevices and stops discovery results from being added to this list.
	 */
	public void list(View v){
		paired = true;
		pairedDevices = myBluetoothAdapter.getBondedDevices();
		BTArrayAdapter.clear();
		// Each row shows the name and the address on two lines. These rows are for display only,
		// and clicks map back to devices by position.
		for(BluetoothDevice bt : pairedDevices) BTArrayAdapter.add(bt.getName() + "\n" + bt.getAddress());
		Toast.makeText(getApplicationContext(), R.string.paired, Toast.LENGTH_SHORT).show();
	}


	// Create a BroadcastReceiver for ACTION_FOUND
	final BroadcastReceiver bReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// Only the device actions carry EXTRA_DEVICE. For discovery-finished and state-changed
			// broadcasts this is null, and it is not dereferenced in those branches.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(BluetoothDevice.ACTION_FOUND.equals(action))
			{
					// Discovery can report the same device more than once. A device appears once
					// in both lists. While the paired list is shown, rows are looked up in
					// pairedDevices, so found devices are not added.
					if(!paired && !newDevices.contains(device)){ // no duplicates from discovery
			    		newDevices.add(device);
			    		BTArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			    		BTArrayAdapter.notifyDataSetChanged();
					}
			}
			else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
	        {
	        	//The connection has been established
				// Only the link of the device picked from the list counts, as for a disconnect
				// below. Other devices connecting to the phone leave the state as it is.
				if (connectedDevice != null && connectedDevice.equals(device.getName())) {
					// Once connected, the list is cleared and device selection is disabled until
					// the link drops or Bluetooth is turned off.
					BTArrayAdapter.clear();
					listBtn.setEnabled(false);
					findBtn.setEnabled(false);
					// Saving the name lets onResume restore the connected view later. The label
					// shows the same name, set by the last list click.
					editor.putString("BLUEBIKE", device.getName());
					editor.commit();
					connected.setText("Connected to: "+connectedDevice);
					tvStatus.setText("connect");
				}
	        }
			else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	        {
	        	//The Discovery process is finished
				Toast.makeText(getApplicationContext(), "Discovery Finished", Toast.LENGTH_LONG).show();
				tvStatus.setText("on");
	        }
			else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
	        {
				// adapter state changes are ignored
	        }
			else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
				// Only the chosen device's disconnect resets the state. Clearing both the field
				// and the preference keeps onResume from showing a connection that is gone.
				if (connectedDevice != null && connectedDevice.equals(device.getName())) {
					connectedDevice = "";
					editor.putString("BLUEBIKE", "");
					editor.commit();
					listBtn.setEnabled(true);
					findBtn.setEnabled(true);
					connected.setText("No device connected");
					tvStatus.setText("on");
				}
			}
		}
	};
	
	/**
	 * Acts as a toggle: pressing during a scan stops it, and pressing otherwise clears the
	 * previous results and starts a new scan in discovery mode.
	 */
	public void find(View view) {
		if (myBluetoothAdapter.isDiscovering()) {
			// the button is pressed when it discovers, so cancel the discovery
			myBluetoothAdapter.cancelDiscovery();
		}
		else
		{
			paired = false;
	    	// newDevices and the adapter are cleared together so that row positions keep matching
	    	// list indexes.
	    	newDevices.clear();
			BTArrayAdapter.clear();
			myBluetoothAdapter.startDiscovery();
			Toast.makeText(getApplicationContext(), R.string.discover, Toast.LENGTH_SHORT).show();
			tvStatus.setText("find");
		}
	}


	/**
	 * Returns false when there is no active network, and otherwise whether that network is
	 * connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni == null) {
			// There are no active networks.
			return false;
		}
		else return ni.isConnectedOrConnecting();
	}

	public void clickItem(View view) {
		
	}

	public void clickChrono(View v) {
		Intent i = new Intent(this, RaceTimeActivity.class);
		startActivity(i);
	}
	
	/**
	 * One listener serves both buttons. Only the positive button closes the activity, and the
	 * negative one just dismisses the dialog.
	 */
	public void esci(View v) {
		DialogInterface.OnClickListener diagListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					finish();
				}

			}
		};

		AlertDialog.Builder diag = new AlertDialog.Builder(this).setMessage(getString(R.string.sicuro)).setPositiveButton(getString(R.string.si), diagListener).setNegativeButton(getString(R.string.no), diagListener);
		diag.show();
	}

	/**
	 * Besides turning off the adapter, this drops the stored device name, so the next onResume
	 * shows the disconnected state.
	 */
	public void off(View view){
		myBluetoothAdapter.disable();
		BTArrayAdapter.clear();
		messages.setText(getString(R.string.BtDisabled));
		offBtn.setVisibility(View.GONE);
		onBtn.setVisibility(View.VISIBLE);
		listBtn.setEnabled(false);
		findBtn.setEnabled(false);
		connected.setText("No device connected");
		connectedDevice = "";
		editor.putString("BLUEBIKE", "");
		editor.commit();
		Toast.makeText(getApplicationContext(),R.string.turnOff, Toast.LENGTH_LONG).show();
		tvStatus.setText("off");
	}
	
	public void back(View v) {
		// Discovery runs on the adapter as a whole and is not tied to this activity, so it is
		// cancelled before leaving. Transition animations are turned off with zeros.
		if (myBluetoothAdapter != null && myBluetoothAdapter.isDiscovering()) myBluetoothAdapter.cancelDiscovery();
		this.finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * The four panels (connection, data, graphs and info) are mutually exclusive. Each of these
	 * handlers hides three of them and shows one.
	 */
	public void openInfo(View v) {
		gruppoConn.setVisibility(View.GONE);
		gruppoDati.setVisibility(View.GONE);
		gruppoGrafici.setVisibility(View.GONE);
		gruppoInfo.setVisibility(View.VISIBLE);
	}
	
	public void openGraph(View v) {
		gruppoConn.setVisibility(View.GONE);
		gruppoDati.setVisibility(View.GONE);
		gruppoInfo.setVisibility(View.GONE);
		gruppoGrafici.setVisibility(View.VISIBLE);
	}
	public void connect(View v) {
		gruppoConn.setVisibility(View.VISIBLE);
		gruppoDati.setVisibility(View.GONE);
		gruppoGrafici.setVisibility(View.GONE);
		gruppoInfo.setVisibility(View.GONE);
	}
	
	public void rapid(View v) {
		openRapid();
	}
	
	public void openRapid() {
		
		gruppoConn.setVisibility(View.GONE);
		gruppoGrafici.setVisibility(View.GONE);
		gruppoDati.setVisibility(View.VISIBLE);
		gruppoInfo.setVisibility(View.GONE);
	}
	
	/**
	 * A null message is ignored, and no toast is shown for it.
	 */
	public void displayMessage(String message) {
		if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each unregister is wrapped on its own, so a receiver that was never registered (when
		// there is no adapter) does not prevent the other from being unregistered.
		try {
			unregisterReceiver(bReceiver);
		}
		catch (Exception ex) {}
		try {
			unregisterReceiver(activityReceiver);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * The same dialog is built whatever id is passed. It cannot be cancelled, so the user must
	 * choose one of its two buttons, and both end the activity.
	 */
	protected Dialog onCreateDialog(int id) {
	    
		return new AlertDialog.Builder(this)
			.setTitle(getString(R.string.titoloBuy))
			.setCancelable(false)
			.setMessage(getString(R.string.testoBuy))
			.setPositiveButton(getString(R.string.compra), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens the app store page for this app's own package name before closing.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="+getPackageName())); 
					startActivity(browserIntent);
					finish();
				}
			})
			.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.create();
	    
	}
}
