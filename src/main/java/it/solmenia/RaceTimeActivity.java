/*
 * Runs a GPS lap-timer screen with three exclusive modes, chosen in locationListener. While acc is
 * set it measures acceleration and top speed. While strade is set it records a tour. Otherwise it
 * does circuit timing: it lists nearby circuits from db.detect until pista is chosen, then times
 * laps and splits. passatoTraguardo interpolates each finish and split crossing between two
 * consecutive fixes. onResume reloads units, login and PRO options from db and, unless the intent
 * names a circuit, starts a licence check whose answers activityHandler turns into overlay panels.
 */
package it.solmenia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * All mode state lives in fields shared between callbacks. The location listener, activityHandler
 * and activityReceiver all run on the main thread here, because they are registered or built on
 * it, so they read and write these fields without locking. AsyncCallWS.doInBackground is the
 * exception: it runs on a worker thread and touches uploadingLap, httpclient and httppost from
 * there.
 */
public class RaceTimeActivity extends Activity implements SensorEventListener {
    /**
     * Kilometres-to-miles factor. Speeds are kept in km/h and distances in metres, and are only
     * multiplied by multSpeed (1 or this value) for display. For example, 100 km/h shows as
     * Math.round(62.1371) = 62 Mph.
     */
    public static final double MILE = 0.621371;
    /**
     * Message codes switched on in activityHandler. MESSAGE_BUY is accepted there and ignored.
     */
    public static final int MESSAGE_CHECK = 1022;
    public static final int MESSAGE_ACTIVE = 1023;
    public static final int MESSAGE_BUY = 1024;
    public static final int MESSAGE_ERROR = 1025;
    public static final int MESSAGE_PURCHASED = 1026;
    public static final int MESSAGE_NOTPURCHASED = 1027;
    public static final int MESSAGE_CHECKPURCHASED = 1028;
    /**
     * Keys in the "data" preferences: the best acceleration time in ms, the top speed in whole
     * km/h and the lifetime distance in metres. onCreate restores them, locationListener updates
     * them and reset clears them.
     */
    private static final String ACC = "acceleration";
    private static final String SPEED = "speed";
    private static final String DISTANCE = "distance";
    /**
     * recordPro and rapidBike are copied from checkPro and checkRapid when recording starts in
     * record(). They decide whether laps and fixes are logged and whether startRecordingLog
     * launches a recorder thread.
     */
    private boolean recordPro = false, rapidBike = false;
    public static final String SENSORS_DATA = "SensorsData", STOP_RECORDING = "StopRecording";
    /**
     * Sensor mode handed to ProRecorderThread in startRecordingLog. Every assignment in this class
     * sets 0, which matches the option spinner being forced back to "No Sensors".
     */
    private int mode = 0;
    /**
     * giro counts finish crossings since the circuit was picked or recording restarted. rif is the
     * number of sectors, that is splits plus one. cont, taken modulo rif, picks which split line
     * is checked next. kmPercorsi is the tour distance in whole metres.
     */
    private int cont, giro = 0, ind = 0, rif, kmPercorsi = 0;
    /**
     * tempo and tempoprima are the arrival times of the current and previous fix. tempo1 and
     * tempo2 are the latest and previous interpolated finish crossings, so their difference is a
     * lap. tempo3 and tempo4 are the latest and previous crossings of any timing line, so their
     * difference is one sector. inizioStrada marks when the running tour segment began, and durata
     * sums the segments already finished.
     */
    private long logId = 0, tempoAcc0, tempoAccPrec, inizioStrada = 0, fineStrada = 0, durata = 0,
            tempogiro, tempoprima, tempogirobest = 0, tempogiroold, tempo, tempo1, tempo2, tempo3,
            tempo4, tempoAcc = 0, tempoAccMax = 0;
    /**
     * Lifetime distance in metres covered in acceleration mode, persisted under DISTANCE after
     * every fix.
     */
    private float numKm = 0;
    /**
     * Sector times of the lap in progress, one slot per sector, using the same indexes as
     * intertempiDisplay.vettore.
     */
    private long[] vettInt;
    /**
     * pista is the chosen circuit and stays null while detecting. pistaVett is the list currently
     * shown as buttons. pistaVettNew is the newest detection result, compared name by name with
     * pistaVett before the table is rebuilt.
     */
    private Pista pista, pistaVett[], pistaVettNew[];
    private TempoDisplay tempoDisplay, tempoDisplayStr;
    private IntertempiDisplay intertempiDisplay;
    private TextView tvTesto, tvTestoAcc, tvTestoAccExp, tvVelocita, opzText, tvSpeedUnit, tvSpeedUnit2, tvDistUnit, tvDistUnit2, tvVelocita2, tvDistVal,
            tvVelocitaMax, tvTestoCron, tvTestoStrExp, tvDayLeft, tvGear, tvGiro, tvGiroTime, tvGiroBest, tvGiroPrec, tvProva, tvKmPercorsi, tvSpeedUnit3,
            descECU1, descECU2, tvError, tvAccLab, tvTitoloFrecce;
    private Button recordButt, chiudiButt, buttStartStr, buttResetStr, buttChiudiStr, buttPauseStr, tempiButt,
            buttchiudiAcc, healButton1, rapidButton1;
    private TextView tvProLogged, healButton2, rapidButton2;
    /**
     * prima and dopo are the previous and current fix in circuit mode. primaDist is the last fix
     * used for distance sums in acceleration and tour modes. intersezione is replaced on every
     * passatoTraguardo call and holds the last crossing point it found.
     */
    private Location prima, dopo, primaDist, primai, dopoi, intersezione;
    private LinearLayout rapidBanner, angoli, angoli2, gruppoMask_wait, gruppoMask_active, gruppoMask_offline, gruppoMask_end, gruppoMask_error,
            header1, header2, header3, header4, footer,
            infoSpeed, gruppo_tachi_lin, valori_grande, info, infoRacVel, infoStrVel;
    private RelativeLayout gruppo1, gruppo2, gruppo3, gruppo4, gruppoAut, gruppo2ok, gruppoGps, gruppoOpt,
            gruppo_okTours, gruppo_okChrono, gruppo_okSpeed, gruppo_okRapid, ex_gruppo1,
            ex_gruppo3, ex_gruppo4;
    private ScrollView gruppoMask, scrollCont, scrollCircuit;
    private HorizontalScrollView scrollCircuit2;
    private ImageButton buttGps, buttAcc, buttChrono, buttchiudi, buttruota;
    private Mappa mappa;
    private Led ledQuick;
    private Barra barraRpm, barraAcc;
    private Tachimetro tachimetroStr, tachimetroAcc;
    private TextView tvFlagRec;
    private TableLayout tabella;
    private Spinner speedSpin, spinnerOpt;
    private DatabaseHandler db;
    private TextToSpeech ttobj;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer, mGyroscope, mMagnetic;
    private Tempo2 tempoAtt;
    private Run r;
    private String accLabStr, speedUnitstr, distUnitStr;
    /**
     * velocita is in km/h. In acceleration mode it holds the highest speed of the current run; in
     * tour mode it holds the latest reading. target is the km/h an acceleration run is timed to,
     * compared against km/h whatever unit is shown.
     */
    private double velocita = 0, target = 100, multSpeed = 1;
    private List<Long> datix = new ArrayList<Long>();
    private List<Double> datiy = new ArrayList<Double>();
    private GraficoContinuo g;
    /**
     * acc and strade pick the branch in locationListener, with acc taking priority; with neither
     * set, circuit timing runs. misuraAcc arms an acceleration run. registraStrade is true while a
     * tour segment is recording, and pause is true while one is suspended.
     */
    private boolean ready, record, acc = false, misuraAcc = false, strade = false, registraStrade = false,
            pause = false;
    private LocationManager locationManager;
    private double lati = 0, longi = 0;
    private LinearLayout g1_strade, g1_tempi, infoStr, infoRac, rapidStr, rapidRac;
    private InAppService inapp;
    /**
     * Shared by two modes. In acceleration mode it is the persisted top speed in rounded km/h. In
     * circuit mode it is the per-lap maximum in truncated km/h, zeroed when recording starts and
     * after each completed lap.
     */
    private int velocitamax = 0;
    int counter;
    /**
     * Orientation step cycled by ruota: 0 after a portrait request, 1 landscape, 2 reverse
     * portrait, 3 reverse landscape. Values 1 and 3 get the landscape layout in onResume and
     * onConfigurationChanged.
     */
    private int orientation = 0;
    private String stringVehicle = "";
    private EditText veicolo;
    private SharedPreferences prefs2, prefs;
    private SharedPreferences.Editor editor2;
    private ActiveThread activeThread;
    private CheckBox checkPro, checkReal, checkRapid, checkAudio;
    private String[] user;
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    private ProRecorderThread threadRec;
    /**
     * Licence state filled from MESSAGE_CHECK: left is the count of days remaining shown in
     * tvDayLeft, and activated hides the mask.
     */
    private int left = 0;
    private boolean activated = false;
    private KeyguardManager.KeyguardLock lock;
    private CheckThread checkThread;

    public boolean finish_resume = false;
    private CheckPurchasedThread checkPurchasedThread;
    private KeyguardManager keyguardManager;
    private HttpClient httpclient;
    private HttpPost httppost;

    /**
     * gps_ok turns true on the first fix and false when the provider is lost. glob_acc is the last
     * reported accuracy truncated to whole metres, reset to 100 by the provider callbacks. It
     * drives the accuracy icon and the message in accuButton.
     */
    public boolean gps_ok = false;
    public int glob_acc = 100;
    /**
     * When recording starts, prefValues and accelValues are sampled into init and initAcc as
     * baselines, depending on the option spinner position.
     */
    private float[] prefValues = new float[3], accelValues = new float[3], compassValues = new float[3], inR = new float[16], inclineMatrix = new float[16],
            init = new float[2], initAcc = new float[2], norm = new float[2];
    private float[][] normVet = new float[2][30];
    private int idKart, idBike, idStd;
    float bearing = 0;
    /**
     * Raised by AsyncCallWS for the length of its request, so a lap that completes meanwhile does
     * not start a second upload.
     */
    private boolean uploadingLap = false;
    /**
     * Gates the per-lap upload in locationListener. onCreate, onResume and pro() all reset it to
     * false.
     */
    private boolean realTime = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        // Binds the in-app billing service by an explicit package intent with auto-create.
        // onDestroy unbinds only when inapp.mService is non-null.
        inapp = new InAppService();
        Intent intent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        getApplicationContext().bindService(intent, inapp,
                Context.BIND_AUTO_CREATE);

        // Makes sure the private "piste" directory exists. mkdir's boolean result is not checked.
        File f = new File(this.getFilesDir(), "piste");
        if (!f.isDirectory())
            f.mkdir();

        // Restores the three stored records. Missing keys default to 0, which the views further
        // down show as "0", "0.0" or "-".
        prefs2 = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor2 = prefs2.edit();
        velocitamax = prefs2.getInt(SPEED, 0);
        numKm = prefs2.getFloat(DISTANCE, 0);
        tempoAccMax = prefs2.getLong(ACC, 0);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The keyguard is disabled only here, during onCreate. onStop re-enables it, and nothing
        // else in this class disables it again.
        lock = keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);

        //////// disabilita il blocco schermo
        lock.disableKeyguard();

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so location callbacks and
        // recording continue. It is acquired once here and released in onDestroy.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rt:tag");

        ////// Mantiene attivo il processore
        wl.acquire();

        Intent service = new Intent(this, SensorsService.class);

        // From Android O on, a service started from here must be started as a foreground service.
        // Both branches start the same SensorsService, which onDestroy stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }

        // With cont at 0, cont % rif is 0, so no split line is checked until the first finish
        // crossing sets cont to 1.
        cont = 0;

        record = false;
        gruppo1 = (RelativeLayout) findViewById(R.id.gruppo1);
        gruppo2 = (RelativeLayout) findViewById(R.id.gruppo2);
        gruppo3 = (RelativeLayout) findViewById(R.id.gruppo3);
        gruppo4 = (RelativeLayout) findViewById(R.id.gruppo4);
        gruppoAut = (RelativeLayout) findViewById(R.id.gruppoAut);

        gruppo_okSpeed = (RelativeLayout) findViewById(R.id.gruppo2ok_3);
        gruppo_okChrono = (RelativeLayout) findViewById(R.id.gruppo2ok_1);
        gruppo_okRapid = (RelativeLayout) findViewById(R.id.gruppo2ok_4);
        gruppo_okTours = (RelativeLayout) findViewById(R.id.gruppo2ok_2);

        gruppo2ok = (RelativeLayout) findViewById(R.id.gruppo2ok);

        gruppoOpt = (RelativeLayout) findViewById(R.id.gruppoOpt);

        gruppoMask = (ScrollView) findViewById(R.id.gruppoMask);
        gruppoMask_wait = (LinearLayout) findViewById(R.id.gruppoWait);
        gruppoMask_active = (LinearLayout) findViewById(R.id.gruppoActive);
        gruppoMask_offline = (LinearLayout) findViewById(R.id.gruppoNotOnline);
        gruppoMask_end = (LinearLayout) findViewById(R.id.gruppoFineGiorni);
        gruppoMask_error = (LinearLayout) findViewById(R.id.gruppoError);

        tvDayLeft = (TextView) findViewById(R.id.testoGiorniRimasti);
        tvProva = (TextView) findViewById(R.id.tvprova);

        ex_gruppo1 = (RelativeLayout) findViewById(R.id.ex_gruppo1);
        ex_gruppo3 = (RelativeLayout) findViewById(R.id.ex_gruppo3);
        ex_gruppo4 = (RelativeLayout) findViewById(R.id.ex_gruppo4);

        spinnerOpt = (Spinner) findViewById(R.id.radioMode);

        tvVelocita = (TextView) findViewById(R.id.tvVelocita);
        tvVelocita2 = (TextView) findViewById(R.id.tvVelocitaAcc);
        tvSpeedUnit = (TextView) findViewById(R.id.textView12);
        tvSpeedUnit2 = (TextView) findViewById(R.id.textView122);
        tvSpeedUnit3 = (TextView) findViewById(R.id.tvVelMaxUnit);
        tvDistUnit = (TextView) findViewById(R.id.tvDistUnit);
        tvDistUnit2 = (TextView) findViewById(R.id.kmPercorsiStr);
        tvAccLab = (TextView) findViewById(R.id.tvAccLab);
        tvVelocitaMax = (TextView) findViewById(R.id.tvVelMaxVal);
        tvVelocitaMax.setText("" + velocitamax);

        descECU1 = (TextView) findViewById(R.id.testo3R);
        descECU2 = (TextView) findViewById(R.id.testocentralina);

        healButton1 = (Button) findViewById(R.id.butHeal1_2);
        healButton2 = (TextView) findViewById(R.id.healClick);
        rapidButton1 = (Button) findViewById(R.id.butRapid1_2);
        rapidButton2 = (TextView) findViewById(R.id.rapidClick);

        speedSpin = (Spinner) findViewById(R.id.speedSpin);
        List<String> list = new ArrayList<String>();
        list.add("Km/h");
        list.add("Mph");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedSpin.setAdapter(dataAdapter);
        // Persists the chosen unit and rescales every speed and distance label. Stored values stay
        // in km/h and metres, so switching units back and forth loses nothing. The spinner
        // delivers its selection during layout, after onCreate has assigned db, tvDistVal and
        // tvKmPercorsi further down.
        AdapterView.OnItemSelectedListener listenerSp = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                if (speedSpin.getSelectedItemPosition() == 0) {
                    db.setOptionValue("SPEED", "Km/h");
                    speedUnitstr = "Km/h";
                    distUnitStr = "Km";
                    accLabStr = "0 - 100";
                    multSpeed = 1;
                    tachimetroAcc.setMaxSpeed(200);
                    tachimetroAcc.invalidate();
                    tachimetroStr.setMaxSpeed(200);
                    tachimetroStr.invalidate();
                } else {
                    db.setOptionValue("SPEED", "Mph");
                    speedUnitstr = "Mph";
                    distUnitStr = "Mil";
                    accLabStr = "0 - 61";
                    multSpeed = MILE;
                    tachimetroAcc.setMaxSpeed(160);
                    tachimetroAcc.invalidate();
                    tachimetroStr.setMaxSpeed(160);
                    tachimetroStr.invalidate();
                }
                tvSpeedUnit.setText(speedUnitstr);
                tvSpeedUnit2.setText(speedUnitstr);
                tvSpeedUnit3.setText(speedUnitstr);
                tvDistUnit.setText(distUnitStr);
                tvDistUnit2.setText(distUnitStr);
                tvAccLab.setText(accLabStr);
                // velocitamax is stored in km/h. For example, 180 km/h shows as Math.round(111.8)
                // = 112 in Mph mode.
                tvVelocitaMax.setText("" + Math.round(velocitamax * multSpeed));
                // numKm is in metres, and dividing by 100, rounding, then dividing by 10d leaves
                // one decimal. For example, 15432 m shows as 15.4 Km, or as Math.round(95.89) /
                // 10d = 9.6 Mil.
                tvDistVal.setText("" + Math.round(numKm * multSpeed / 100) / 10d);
                // Integer arithmetic truncates the hundredths rather than rounding. For example,
                // 12345 m gives 12345 / 1000 = 12 and 345 / 10 = 34, so it shows "12.34". "%02d"
                // keeps 5 as "05".
                tvKmPercorsi.setText((int) (kmPercorsi * multSpeed) / 1000
                        + "."
                        + String.format("%02d", (int) (kmPercorsi * multSpeed) % 1000 / 10));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };

        speedSpin.setOnItemSelectedListener(listenerSp);

        List<String> list1 = new ArrayList<String>();
        list1.add("No Sensors");
        list1.add("Lean Angle");
        list1.add("G-Force");
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list1);
        dataAdapter1
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOpt.setAdapter(dataAdapter1);
        AdapterView.OnItemSelectedListener listenerSp1 = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long arg3) {
                // Any choice other than "No Sensors" is put back to position 0 and dialog 0, the
                // full-version dialog, is shown. The spinner can therefore never stay on a sensor
                // mode.
                if (spinnerOpt.getSelectedItemPosition() != 0) {
                    // i sensori sono disponibili solo nella versione completa
                    spinnerOpt.setSelection(0);
                    showDialog(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };

        spinnerOpt.setOnItemSelectedListener(listenerSp1);

        tvError = (TextView) findViewById(R.id.testoError);
        tvTesto = (TextView) findViewById(R.id.testo2);

        tvTestoAcc = (TextView) findViewById(R.id.tvAccTime);
        // A stored time of 0 means no acceleration run has completed yet.
        if (tempoAccMax != 0)
            tvTestoAcc.setText(formatTempoNoMinuti(tempoAccMax) + " sec");
        else
            tvTestoAcc.setText("-");

        tvDistVal = (TextView) findViewById(R.id.tvDistVal);
        tvDistVal.setText(""
                + Math.round(numKm * multSpeed / 100) / 10d);

        TextView t = (TextView) findViewById(R.id.testo);

        Typeface tf = Typeface.createFromAsset(this.getAssets(),
                "fonts/racer.ttf");
        t.setTypeface(tf);

        TextView t1 = (TextView) findViewById(R.id.testoMask);
        t1.setTypeface(Typeface.createFromAsset(this.getAssets(),
                "fonts/racer.ttf"));

        tvTestoCron = (TextView) findViewById(R.id.testoCron);
        tvTestoStrExp = (TextView) findViewById(R.id.testoStrExp);
        tvKmPercorsi = (TextView) findViewById(R.id.kmPercorsi);
        tvTitoloFrecce = (TextView) findViewById(R.id.tvTitoloFrecce);

        g1_tempi = (LinearLayout) findViewById(R.id.gruppo1_tempi);
        g1_strade = (LinearLayout) findViewById(R.id.gruppo1_strade);
        infoRac = (LinearLayout) findViewById(R.id.infoContainer);
        infoStr = (LinearLayout) findViewById(R.id.infoContainerStr);
        infoRacVel = (LinearLayout) findViewById(R.id.infoRaceVel);
        infoStrVel = (LinearLayout) findViewById(R.id.infoStrVel);
        footer = (LinearLayout) findViewById(R.id.footer);
        header1 = (LinearLayout) findViewById(R.id.header1);
        header2 = (LinearLayout) findViewById(R.id.header2);
        header3 = (LinearLayout) findViewById(R.id.header3);
        header4 = (LinearLayout) findViewById(R.id.header4);
        gruppo_tachi_lin = (LinearLayout) findViewById(R.id.gruppo_tachi_lin);
        infoSpeed = (LinearLayout) findViewById(R.id.infoSpeed);
        valori_grande = (LinearLayout) findViewById(R.id.valori_grande);
        info = (LinearLayout) findViewById(R.id.infoPanel);
        scrollCont = (ScrollView) findViewById(R.id.scrollableContents);
        scrollCircuit = (ScrollView) findViewById(R.id.scrollCircuit);
        scrollCircuit2 = (HorizontalScrollView) findViewById(R.id.scrollCircuit2);

        angoli = (LinearLayout) findViewById(R.id.valori);
        angoli2 = (LinearLayout) findViewById(R.id.valori2);

        rapidBanner = (LinearLayout) findViewById(R.id.rapidBanner);
        rapidRac = (LinearLayout) findViewById(R.id.rapidChrono);
        rapidStr = (LinearLayout) findViewById(R.id.rapidStrade);

        opzText = (TextView) findViewById(R.id.tvOptions);
        tachimetroStr = (Tachimetro) findViewById(R.id.tachimetroStr);
        tachimetroAcc = (Tachimetro) findViewById(R.id.tachimetroAcc);
        barraRpm = (Barra) findViewById(R.id.barraLambda);
        barraRpm.setValue(0);
        barraRpm.noPerc(18000);
        barraAcc = (Barra) findViewById(R.id.barraLambda2);
        barraAcc.setValue(0);
        tvGear = (TextView) findViewById(R.id.sens1val);
        Typeface tfGear = Typeface.createFromAsset(this.getAssets(), "fonts/digital.ttf");
        tvGear.setTypeface(tfGear);
        ledQuick = (Led) findViewById(R.id.sens2val);
        buttGps = (ImageButton) findViewById(R.id.butgps);
        buttChrono = (ImageButton) findViewById(R.id.butchrono);
        tvGiro = (TextView) findViewById(R.id.tvGiro);
        Typeface tf2 = Typeface.createFromAsset(this.getAssets(),
                "fonts/bebas-n.ttf");
        tvGiro.setTypeface(tf2);
        tvFlagRec = (TextView) findViewById(R.id.flagRec);

        tabella = (TableLayout) findViewById(R.id.tabellaPiste);

        tvGiroTime = (TextView) findViewById(R.id.tvGiroTime2);
        Typeface tf1 = Typeface.createFromAsset(this.getAssets(),
                "fonts/digital.ttf");
        tvGiroTime.setTypeface(tf1);
        tvGiroBest = (TextView) findViewById(R.id.tvGiroBest);
        Typeface tf3 = Typeface.createFromAsset(this.getAssets(),
                "fonts/digital.ttf");
        tvGiroBest.setTypeface(tf3);
        tvGiroPrec = (TextView) findViewById(R.id.tvGiroPrec);
        Typeface tf4 = Typeface.createFromAsset(this.getAssets(),
                "fonts/digital.ttf");
        tvGiroPrec.setTypeface(tf4);

        tvProLogged = (TextView) findViewById(R.id.tvlog);

        recordButt = (Button) findViewById(R.id.record);
        chiudiButt = (Button) findViewById(R.id.button1);
        tempiButt = (Button) findViewById(R.id.buttonTempi);
        buttchiudi = (ImageButton) findViewById(R.id.butchiudi);
        buttruota = (ImageButton) findViewById(R.id.butruota);
        buttAcc = (ImageButton) findViewById(R.id.butacc);
        buttchiudiAcc = (Button) findViewById(R.id.buttonChAcc);
        buttStartStr = (Button) findViewById(R.id.startStr);
        buttResetStr = (Button) findViewById(R.id.resetStr);
        buttChiudiStr = (Button) findViewById(R.id.buttonChStr);
        buttPauseStr = (Button) findViewById(R.id.pauseStr);
        gruppoGps = (RelativeLayout) findViewById(R.id.gruppoGps);

        // The spinner listener registered above uses db, but it only fires after onCreate, once
        // this assignment has run.
        db = new DatabaseHandler(this);
        db.getPisteCount();
        db.inizializzaOptions();

        mappa = (Mappa) findViewById(R.id.mappa);

        checkPro = (CheckBox) findViewById(R.id.checkPro);
        checkAudio = (CheckBox) findViewById(R.id.checkAudio);
        checkReal = (CheckBox) findViewById(R.id.checkRealTime);
        checkRapid = (CheckBox) findViewById(R.id.checkRapidBike);

        tempoDisplay = (TempoDisplay) findViewById(R.id.tvGiroNow);
        tempoDisplayStr = (TempoDisplay) findViewById(R.id.tvGiroNowStr);
        intertempiDisplay = (IntertempiDisplay) findViewById(R.id.intertempi);

        veicolo = (EditText) findViewById(R.id.veicolo);
        // The vehicle name is saved only on the IME Done action and only when non-empty. Clearing
        // the field therefore keeps the previously stored name. Returning false lets the default
        // Done handling, such as closing the keyboard, still happen.
        veicolo.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String tempvec = veicolo.getText().toString();
                    if (tempvec.length() > 0) {
                        db.setOptionValue("Vehicle", tempvec);
                        stringVehicle = tempvec;
                    }
                }
                return false;
            }

        });

        // Any stored unit other than exactly "Mph" is treated as km/h. setSelection also triggers
        // the spinner listener after layout, which writes the same value back to db.
        speedUnitstr = db
                .getOptionValue("SPEED");
        if (speedUnitstr.equals("Mph")) {
            speedSpin.setSelection(1);
            distUnitStr = "Mil";
            accLabStr = "0 - 61";
            multSpeed = MILE;
            tachimetroAcc.setMaxSpeed(160);
            tachimetroAcc.invalidate();
            tachimetroStr.setMaxSpeed(160);
            tachimetroStr.invalidate();
        } else {
            speedSpin.setSelection(0);
            distUnitStr = "Km";
            accLabStr = "0 - 100";
            multSpeed = 1;
            tachimetroAcc.setMaxSpeed(200);
            tachimetroAcc.invalidate();
            tachimetroStr.setMaxSpeed(200);
            tachimetroStr.invalidate();
        }

        tvSpeedUnit.setText(speedUnitstr);
        tvSpeedUnit2.setText(speedUnitstr);
        tvSpeedUnit3.setText(speedUnitstr);
        tvDistUnit.setText(distUnitStr);
        tvDistUnit2.setText(distUnitStr);
        tvAccLab.setText(accLabStr);
        // kmPercorsi is still 0 here, so this shows "0.00".
        tvKmPercorsi.setText((int) (kmPercorsi * multSpeed) / 1000
                + "."
                + String.format("%02d", (int) (kmPercorsi * multSpeed) % 1000 / 10));

        stringVehicle = db.getOptionValue("Vehicle");
        if (stringVehicle != "") {
            veicolo.setText(stringVehicle);

        }

        g = (GraficoContinuo) findViewById(R.id.grafico);

        // Starts in portrait because orientation is 0. Later layout switches come from onResume
        // and onConfigurationChanged.
        portrait();

        // Tempo2 receives this activity. The mode methods start, pause, restart and stop it, and
        // locationListener calls azzera on each finish crossing.
        tempoAtt = new Tempo2(RaceTimeActivity.this);
        // prima and dopo must exist before the first circuit fix, because each fix shifts dopo
        // into prima with Location.set. reset() clears them to empty values.
        prima = new Location("location");
        prima.reset();
        dopo = new Location("location");
        dopo.reset();
        primai = new Location("location");
        primai.reset();
        dopoi = new Location("location");
        dopoi.reset();

        // Once the engine reports anything but ERROR, it is switched to the device locale. A
        // failure there is swallowed and the engine keeps its default language.
        ttobj = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            try {
                                ttobj.setLanguage(getResources()
                                        .getConfiguration().locale);
                            } catch (Exception e) {
                            }
                        }
                    }
                });

        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        // With GPS switched off, the enable prompt (gruppoGps) replaces the mode picker and any
        // circuit table is cleared.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            tvTesto.setText(getString(R.string.frase2));
            tvTesto.setClickable(true);
            gruppoAut.setVisibility(View.GONE);
            gruppo2ok.setVisibility(View.GONE);
            gruppoGps.setVisibility(View.VISIBLE);
            pistaVettNew = null;
            tabella.removeAllViews();
        }

        // A null user[0] means nobody is logged in. When logged in, user[0] is shown as the rider
        // name and user[3] is sent as idutente with uploaded laps.
        user = db.getUser();
        if (user[0] != null) {
            tvProLogged.setText(" " + user[0]);

            checkPro.setEnabled(true);

            // Even with PRO enabled, every start resets real-time upload, RAPID-BIKE and the
            // sensor mode to off or standard, both in db and in the fields.
            if (db.getOptionValue("PRO")
                    .equals("Enabled")) {
                checkPro.setChecked(true);
                recordPro = true;

                checkReal.setEnabled(true);
                checkRapid.setEnabled(true);

                spinnerOpt.setEnabled(true);
                spinnerOpt.setSelection(0);
                db.setOptionValue("PRO-MODE", "Standard");
                mode = 0;
                tvTitoloFrecce.setText(getString(R.string.nosens));
                angoli.setVisibility(View.INVISIBLE);
                angoli2.setVisibility(View.INVISIBLE);

                db.setOptionValue("REAL-TIME", "Disabled");
                checkReal.setChecked(false);
                realTime = false;

                db.setOptionValue("RAPID-BIKE", "Disabled");
                checkRapid.setChecked(false);
                rapidBike = false;
            } else {
                checkPro.setChecked(false);
                recordPro = false;
                checkReal.setEnabled(false);
                checkRapid.setEnabled(false);
                realTime = false;
                rapidBike = false;
                spinnerOpt.setEnabled(false);
                spinnerOpt.setSelection(0);
                db.setOptionValue("REAL-TIME", "Disabled");
                db.setOptionValue("RAPID-BIKE", "Disabled");
                db.setOptionValue("PRO-MODE", "Standard");
                mode = 0;
                tvTitoloFrecce.setText(getString(R.string.nosens));
                angoli.setVisibility(View.INVISIBLE);
                angoli2.setVisibility(View.INVISIBLE);
            }

            if (db.getOptionValue("AUDIO").equals("Enabled")) {
                checkAudio.setChecked(true);

            } else {
                checkAudio.setChecked(false);
            }
        } else {
            tvProLogged.setText(" " + getString(R.string.notLogged));
            checkPro.setChecked(false);
            recordPro = false;
            checkReal.setEnabled(false);
            checkRapid.setEnabled(false);
            spinnerOpt.setEnabled(false);
            spinnerOpt.setSelection(0);
            realTime = false;
            rapidBike = false;
            mode = 0;
            tvTitoloFrecce.setText(getString(R.string.nosens));
            angoli.setVisibility(View.INVISIBLE);
            angoli2.setVisibility(View.INVISIBLE);
            db.setOptionValue("PRO", "Disabled");
            db.setOptionValue("REAL-TIME", "Disabled");
            db.setOptionValue("RAPID-BIKE", "Disabled");
            db.setOptionValue("PRO-MODE", "Standard");
            if (db.getOptionValue("AUDIO").equals("Enabled")) {
                checkAudio.setChecked(true);
            } else {
                checkAudio.setChecked(false);
            }
        }

        // Receives BlueBikeService.BLUEBIKE_DATA broadcasts for the whole life of the activity.
        // onDestroy unregisters the receiver.
        if (activityReceiver != null) {
            IntentFilter intentFilter = new
                    IntentFilter(BlueBikeService.BLUEBIKE_DATA);
            registerReceiver(activityReceiver, intentFilter);
        }

        // ProRecorderThread gets db and the "connected" preferences, whose GPS entry is emptied
        // here. This first instance exists so that stopRecordingLog always has a thread to call
        // terminate on.
        prefs = getSharedPreferences("connected", Context.MODE_PRIVATE);
        threadRec = new ProRecorderThread(db, prefs);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GPS", "");
        editor.commit();

        // GPS updates start here only if fine or coarse location is already granted. Otherwise
        // onResume shows gruppoAut, whose button calls chiediAuth, and onRequestPermissionsResult
        // subscribes once permission is granted.
        if (ActivityCompat.checkSelfPermission(RaceTimeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(RaceTimeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            gruppoAut.setVisibility(View.GONE);

            // Asks for fixes at most every 250 ms with no minimum distance. Because the call is
            // made on the main thread, callbacks arrive on the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    250, 0, locationListener);
        }

        AppRater.app_launched(RaceTimeActivity.this);

        // Creates the notification channel and posts a notification whose tap intent carries
        // FLAG_ACTIVITY_SINGLE_TOP. When this activity is on top, the tap reaches onNewIntent
        // instead of creating a new instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "RaceTime_notifications";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "RaceTime", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

            Intent i = new Intent(this, RaceTimeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getText(R.string.not_title))
                    .setContentText(getText(R.string.not_message))
                    .setSmallIcon(R.drawable.notify)
                    .setContentIntent(pendingIntent)
                    .setTicker("RaceTime Sensors Active")
                    .build();

            notificationManager.notify(22, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreate: it stops both services, releases the single wake lock, stops GPS
        // updates, unregisters the receiver, shuts down text-to-speech and unbinds billing when a
        // service was obtained.
        stopService(new Intent(getApplicationContext(), SensorsService.class));
        stopService(new Intent(getApplicationContext(), GPSEsterno.class));
        wl.release();
        locationManager.removeUpdates(locationListener);
        unregisterReceiver(activityReceiver);
        ttobj.shutdown();
        if (inapp.mService != null)
            getApplicationContext().unbindService(inapp);
    }

    @Override
    public void onStop() {
        // Restores the keyguard that onCreate disabled, whenever the activity leaves the screen.
        super.onStop();

        ////// riabilita il lock dello schermo
        lock.reenableKeyguard();
    }

    /**
     * Starts a purchase check on a new thread, handing it this activity and the billing
     * connection. The results are handled by activityHandler's MESSAGE_ codes.
     */
    private void checkPurchased() {
        checkPurchasedThread = new CheckPurchasedThread(RaceTimeActivity.this,
                inapp);
        checkPurchasedThread.start();
    }

    /**
     * Starts the trial-time check on a new thread. activityHandler calls this when
     * MESSAGE_NOTPURCHASED arrives, or when the synchronous check in MESSAGE_CHECKPURCHASED fails.
     */
    private void checkTime() {
        checkThread = new CheckThread(RaceTimeActivity.this);
        checkThread.start();
    }

    /**
     * Starts the activation request that attivaLite triggers. A MESSAGE_ACTIVE reply carrying "OK"
     * unlocks the screen in activityHandler.
     */
    private void checkActive() {
        activeThread = new ActiveThread(RaceTimeActivity.this);
        activeThread.start();
    }

    /**
     * Handles each GPS fix on the main thread. It first does work common to all modes (bearing,
     * accuracy icon, first-fix flag), then exactly one branch: acc, else strade, else circuit
     * detection or lap timing.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {

            // The bearing in degrees is stored as radians.
            bearing = (float) Math.toRadians(loc.getBearing());

            // Accuracy is truncated to whole metres, and the icon is touched only when that value
            // changes. At 4 m or less the good icon shows, from 5 to 10 m the other one. Above 10
            // m the previous icon stays, but glob_acc is still updated.
            int ac = (int) loc.getAccuracy();
            if (ac != glob_acc) {
                if (ac <= 4) {
                    buttAcc.setImageResource(R.drawable.acc_en);
                } else if (ac <= 10) {
                    buttAcc.setImageResource(R.drawable.acc_er);
                }

                glob_acc = ac;
            }

            if (!gps_ok) {
                buttGps.setImageResource(R.drawable.gps_en);

                gps_ok = true;
            }

            if (acc) {
                // tempoAccPrec and tempoAcc become the arrival times of the previous and current
                // fix. The interpolation below uses both.
                tempoAccPrec = tempoAcc;
                tempoAcc = System.currentTimeMillis();

                // Only a fix reading exactly 0 km/h arms a run and zeroes velocita, so a timed run
                // always starts from a standstill.
                if (loc.getSpeed() * 3.6 == 0) {
                    misuraAcc = true;
                    velocita = 0;
                }

                // Once moving above 1 km/h with a run armed, the first such fix, found while
                // velocita is still 0, sets tempoAcc0. The start is that fix's arrival time and is
                // not interpolated.
                if (loc.getSpeed() * 3.6 > 1 && misuraAcc) {
                    if (velocita == 0)
                        tempoAcc0 = tempoAcc;
                    // Interpolates the moment target was passed between the last two fixes. Take
                    // velocita 95 at start+5000 ms and 105 now at start+6000 ms: the fraction is
                    // 0.5, 0.5*1000*1000 = 500000 is cast to long, divided by 1000 gives 500, and
                    // the result is 5000 + 500 = 5500, shown as "5.500 sec". Any finished run
                    // overwrites tempoAccMax, whether or not it is faster.
                    if (loc.getSpeed() * 3.6 > target) {
                        tempoAccMax = tempoAccPrec
                                + (long) (((target - velocita) / (loc
                                .getSpeed() * 3.6 - velocita))
                                * 1000 * (tempoAcc - tempoAccPrec)) / 1000
                                - tempoAcc0;
                        tvTestoAcc.setText(formatTempoNoMinuti(tempoAccMax)
                                + " sec");
                        // Each commit writes the preferences file synchronously on the main
                        // thread.
                        editor2.putLong(ACC, tempoAccMax);
                        editor2.commit();
                        misuraAcc = false;
                    }
                    // A reading more than 5 km/h below the run's best aborts the run. Otherwise
                    // velocita follows the reading, even when it is slightly lower. For example,
                    // 80 then 76 continues, while 80 then 74 stops measuring.
                    if (loc.getSpeed() * 3.6 > velocita - 5) {
                        velocita = loc.getSpeed() * 3.6;
                    } else {
                        misuraAcc = false;
                    }
                }

                tvVelocita2.setText(""
                        + Math.round(loc.getSpeed() * 3.6 * multSpeed));

                // The gauge gets the speed in the display unit, in the same float math as the
                // label above.
                tachimetroAcc.speed = loc.getSpeed() * 3.6f
                        * (float) multSpeed;

                // Compares km/h with the stored km/h record. The label turns red only on the fix
                // that sets a new record and white again on the next one.
                if (loc.getSpeed() * 3.6f > velocitamax) {
                    velocitamax = Math.round((loc.getSpeed() * 3.6f));
                    tvVelocitaMax.setText(""
                            + Math.round(loc.getSpeed() * 3.6f * multSpeed));
                    tvVelocitaMax.setTextColor(Color.RED);
                    editor2.putInt(SPEED,
                            Math.round((loc.getSpeed() * 3.6f)));
                    editor2.commit();
                } else {
                    tvVelocitaMax.setTextColor(Color.WHITE);
                }

                tachimetroAcc.invalidate();

                // Each fix adds its straight-line distance in metres from the previous fix to the
                // lifetime total and persists it. The first fix with primaDist null adds nothing.
                if (primaDist != null) {
                    numKm += loc.distanceTo(primaDist);
                    editor2.putFloat(DISTANCE, numKm);
                    editor2.commit();
                }
                primaDist = loc;
                tvDistVal
                        .setText(""
                                + Math.round(numKm * multSpeed / 100) / 10d);

                g.addPoint(tempoAcc, Math.round((loc.getSpeed() * 3.6f)));
                g.invalidate();

            } else if (strade) {
                // In tour mode velocita always takes the latest reading. The label truncates the
                // scaled speed, while the gauge receives it unrounded.
                velocita = loc.getSpeed() * 3.6;

                tvVelocita.setText("" + (int) (velocita * multSpeed));

                tachimetroStr.speed = (float) (velocita * multSpeed);
                tachimetroStr.invalidate();

                // Distance and position logging happen only while a segment records. startStr sets
                // primaDist to null, so the first fix adds nothing. pauseStr does not clear it, so
                // the first fix after restarting adds the straight-line gap from the last fix
                // before the pause.
                if (registraStrade) {
                    if (primaDist != null) {
                        // kmPercorsi is an int, so the compound assignment truncates the sum and
                        // drops the fractional metres of each step. For example, 100 + 12.9
                        // becomes 112.
                        kmPercorsi += loc.distanceTo(primaDist);
                    }
                    primaDist = loc;

                    db.logStrade(loc.getLatitude(), loc.getLongitude(),
                            System.currentTimeMillis(), velocita);
                    tvKmPercorsi.setText((int) (kmPercorsi * multSpeed) / 1000
                            + "."
                            + String.format("%02d", (int) (kmPercorsi * multSpeed) % 1000 / 10));
                }
            } else {
                if (pista == null) {
                    // The last known position is kept for scarica, which sends it as the centre
                    // for downloads. The provider callbacks reset it to 0, 0 when GPS is lost.
                    lati = loc.getLatitude();
                    longi = loc.getLongitude();

                    gruppo2ok.setVisibility(View.VISIBLE);
                    gruppoGps.setVisibility(View.GONE);
                    gruppoAut.setVisibility(View.GONE);
                    tvTesto.setText("");
                    tvTesto.setClickable(false);

                    // Detection runs only while the circuit panel is showing. The other mode
                    // panels see the mode picker but trigger no db.detect calls.
                    if (gruppo_okChrono.getVisibility() != View.VISIBLE)
                        return;

                    pistaVettNew = db.detect(loc.getLatitude(),
                            loc.getLongitude());

                    // When the new result has the same length and the same names in the same
                    // order, the table is left alone. This avoids rebuilding the buttons on every
                    // fix.
                    if (pistaVett != null && pistaVettNew != null
                            && pistaVett.length == pistaVettNew.length) {
                        int i;
                        for (i = 0; i < pistaVett.length; i++) {
                            if (!pistaVett[i].nome
                                    .equals(pistaVettNew[i].nome))
                                break;
                        }

                        if (pistaVett.length == i)
                            return;
                    }
                    pistaVett = pistaVettNew;

                    tabella.removeAllViews();
                    // A null or empty result makes the prompt clickable instead of listing
                    // buttons.
                    if (pistaVett == null || pistaVett.length == 0) {
                        tvTestoCron.setText(getString(R.string.frase4));
                        tvTestoCron.setClickable(true);
                    } else {
                        tvTestoCron.setClickable(false);
                        if (pistaVett.length > 1) {
                            tvTestoCron.setText(getString(R.string.frase31)
                                    + " "
                                    + pistaVett.length
                                    + " "
                                    + getString(R.string.frase32));
                        } else {
                            tvTestoCron
                                    .setText(getString(R.string.frase3singolo));
                        }
                        // One ClickCircuito handles every button. Each button's id is its index in
                        // pistaVett, the same index setCircuito takes.
                        ClickCircuito c = new ClickCircuito(
                                RaceTimeActivity.this);

                        for (int j = 0; j < pistaVett.length; j++) {
                            TableRow tr = new TableRow(RaceTimeActivity.this);
                            Button b1 = new Button(RaceTimeActivity.this);
                            // Alternates the shade of consecutive entries: even indexes get grey
                            // 85, odd indexes grey 75.
                            int r = 85 - (j % 2) * 10;
                            tr.setBackgroundColor(Color.rgb(r, r, r));
                            b1.setBackgroundColor(Color.rgb(r, r, r));
                            b1.setTextColor(Color.WHITE);
                            b1.setText(pistaVett[j].nome);
                            b1.setGravity(Gravity.LEFT);
                            b1.setId(j);
                            b1.setPadding(10, 10, 10, 10);
                            b1.setOnClickListener(c);
                            tabella.addView(b1);
                        }

                    }
                } else {
                    // Tracks the lap's top speed in truncated km/h, only while recording.
                    if (record)
                        if (velocitamax < (int) (loc.getSpeed() * 3.6)) {
                            velocitamax = (int) (loc.getSpeed() * 3.6);
                        }

                    // Shifts the fix pair. Location.set copies the fields, so prima and dopo
                    // remain separate objects from loc.
                    prima.set(dopo);
                    dopo.set(loc);
                    tempoprima = tempo;
                    tempo = System.currentTimeMillis();

                    // a is the fraction, from 0 to 1, of the step from prima to dopo at which the
                    // finish line was crossed, or -1 when it was not crossed.
                    double a = passatoTraguardo(prima, dopo, pista.traguardo1,
                            pista.traguardo2);

                    if (a >= 0) {
                        tempo2 = tempo1;
                        tempo4 = tempo3;

                        // Both crossing times are interpolated inside the step. For example, fixes
                        // at 10000 and 10250 ms with a = 0.4 give 10100. tempo1 times laps and
                        // tempo3 times sectors.
                        tempo1 = (long) (tempoprima + a
                                * (tempo - tempoprima));
                        tempo3 = (long) (tempoprima + a
                                * (tempo - tempoprima));

                        // In PRO recording, the crossing point is logged once here, before
                        // db.nuovoGiro, and once again after it. threadRec is held locked between
                        // the two.
                        if (record && recordPro) {
                            logId = db.log(intersezione.getLatitude(),
                                    intersezione.getLongitude(), tempo1,
                                    loc.getSpeed() * 3.6);

                            threadRec.record(tempo1);
                            threadRec.locked = true;
                        }

                        // The first crossing (giro 0) only starts timing. Lap and sector results
                        // begin at the second crossing.
                        if (giro != 0) {
                            tempogiroold = tempogiro;
                            tempogiro = tempo1 - tempo2;

                            if (record) {
                                // The final sector, from the last split or previous finish up to
                                // this crossing, goes in slot rif - 1. For example, with two
                                // splits, rif is 3 and the slot is index 2. With no splits, rif is
                                // 1 and slot 0 holds the whole lap.
                                db.addInt(tempo3 - tempo4, rif);
                                vettInt[rif - 1] = tempo3 - tempo4;
                                db.chiudiGiro(tempogiro, velocitamax);

                                // The sector is marked 1 when faster than the value
                                // r.getRecordIntTime returns for that index, and 2 otherwise.
                                if ((tempo3 - tempo4) < r
                                        .getRecordIntTime(rif - 1)) {
                                    intertempiDisplay.vettore[rif - 1] = 1;
                                } else {
                                    intertempiDisplay.vettore[rif - 1] = 2;
                                }
                                intertempiDisplay.invalidate();

                                r.setGiro(tempogiro, vettInt, velocitamax);
                                // A fresh array is made so that the next lap's sectors start at
                                // zero and never write into the array just passed to r.setGiro.
                                vettInt = new long[rif];

                                if (recordPro) {
                                    // Uploads only with PRO recording and real-time enabled, and
                                    // only when no upload is already running. The string arguments
                                    // are built before velocitamax is zeroed below.
                                    if (realTime && !uploadingLap)
                                        new AsyncCallWS()
                                                .execute(
                                                        String.valueOf(pista.num),
                                                        user[3],
                                                        String.valueOf(tempogiro),
                                                        String.valueOf(velocitamax),
                                                        stringVehicle
                                                );
                                }

                                velocitamax = 0;
                            }

                            // A best lap of 0 means none recorded yet, so the first lap always
                            // becomes the best.
                            if (tempogiro < tempogirobest
                                    || tempogirobest == 0)
                                tempogirobest = tempogiro;
                        }

                        // Restarts the lap clock, tells db a new lap begins, and sets cont to 1 so
                        // that the first split line is the next one checked.
                        tempoAtt.azzera();
                        db.nuovoGiro();
                        giro++;
                        cont = 1;

                        tvGiroTime.setText(Run.formatTempo(tempogiro));
                        tvGiroBest.setText(Run.formatTempo(tempogirobest));
                        tvGiroPrec.setText(Run.formatTempo(tempogiroold));
                        tvGiro.setText("" + giro);

                        // QUEUE_FLUSH cuts off any announcement still playing, such as a split
                        // time.
                        if (checkAudio.isChecked()) {
                            ttobj.speak(Run.formatTempoSpeech(tempogiro),
                                    TextToSpeech.QUEUE_FLUSH, null);
                        }

                        if (record && recordPro) {
                            logId = db.log(intersezione.getLatitude(),
                                    intersezione.getLongitude(), tempo1,
                                    loc.getSpeed() * 3.6);

                            threadRec.locked = false;
                            threadRec.record(tempo1);
                        }
                    }

                    // Checks only the split that comes next. With two splits (rif 3): cont 1
                    // checks intermedi[0], a crossing makes cont 2, which checks intermedi[1], and
                    // another crossing makes cont 3. Then 3 % 3 = 0 stops split checks until the
                    // finish sets cont back to 1.
                    if (cont % rif > 0) {
                        a = passatoTraguardo(prima, dopo, pista.intermedi
                                .get(cont % rif - 1)[0], pista.intermedi.get(cont
                                % rif - 1)[1]);

                        if (a >= 0) {

                            tempo4 = tempo3;
                            tempo3 = (long) (tempoprima + a
                                    * (tempo - tempoprima));

                            if (record) {
                                db.addInt(tempo3 - tempo4, cont % rif);

                                // At the first split of a lap, the previous lap's sector colours
                                // are cleared.
                                if (((cont % rif) - 1) == 0) {
                                    intertempiDisplay.vettore = new int[rif];
                                }

                                vettInt[cont % rif - 1] = tempo3 - tempo4;
                                if ((tempo3 - tempo4) < r
                                        .getRecordIntTime(cont % rif - 1)) {
                                    intertempiDisplay.vettore[cont % rif - 1] = 1;
                                } else {
                                    intertempiDisplay.vettore[cont % rif - 1] = 2;
                                }
                                intertempiDisplay.invalidate();

                            }

                            // Speaks the sector time, interrupting anything still being spoken.
                            if (checkAudio.isChecked()) {
                                ttobj.speak(
                                        Run.formatTempoSpeech(tempo3 - tempo4),
                                        TextToSpeech.QUEUE_FLUSH, null);
                            }

                            cont++;

                        }
                    }

                    // In PRO recording, every fix is also logged with its own arrival time.
                    if (record && recordPro) {
                        logId = db.log(loc.getLatitude(),
                                loc.getLongitude(), tempo,
                                loc.getSpeed() * 3.6);
                    }

                    // Moves the map marker on every timing fix, whether or not recording is on.
                    mappa.spostaPunto(loc.getLatitude(), loc.getLongitude());
                    mappa.invalidate();
                    tvVelocita.setText(""
                            + (int) (loc.getSpeed() * 3.6 * multSpeed));
                }
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {
            // Losing the provider resets icons, accuracy and the fix flag, brings back the
            // enable-GPS prompt, and forgets the position that scarica would send.
            buttGps.setImageResource(R.drawable.gps_dis);
            buttAcc.setImageResource(R.drawable.acc_dis);

            glob_acc = 100;
            gps_ok = false;

            tvTesto.setText(getString(R.string.frase2));
            tvTesto.setClickable(true);
            gruppoGps.setVisibility(View.VISIBLE);
            gruppo2ok.setVisibility(View.GONE);
            gruppoAut.setVisibility(View.GONE);
            pistaVettNew = null;
            tabella.removeAllViews();
            lati = 0;
            longi = 0;
        }

        @Override
        public void onProviderEnabled(String arg0) {
            // When the provider comes back, the status shows searching until the first fix sets
            // gps_ok, and any circuit table is cleared.
            buttGps.setImageResource(R.drawable.gps_er);
            buttAcc.setImageResource(R.drawable.acc_dis);

            glob_acc = 100;
            gps_ok = false;

            tvTesto.setText(getString(R.string.frase1));
            tvTesto.setClickable(false);
            gruppoGps.setVisibility(View.GONE);
            gruppo2ok.setVisibility(View.GONE);
            gruppoAut.setVisibility(View.GONE);
            pistaVettNew = null;
            tabella.removeAllViews();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Any status other than AVAILABLE is treated as having no fix and clears the stored
            // position. AVAILABLE marks GPS as working, with accuracy still unknown.
            if (status != LocationProvider.AVAILABLE) {
                buttGps.setImageResource(R.drawable.gps_er);
                buttAcc.setImageResource(R.drawable.acc_dis);
                glob_acc = 100;
                gps_ok = false;
                lati = 0;
                longi = 0;
            } else {
                buttGps.setImageResource(R.drawable.gps_en);
                buttAcc.setImageResource(R.drawable.acc_er);
                glob_acc = 100;
                gps_ok = true;
            }
        }

    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gets the same non-cancelable full-version dialog. The callers shown all
        // use id 0. The positive button opens the store page; the negative button only closes the
        // dialog.
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.full_vers))
                .setCancelable(false)
                .setMessage(getString(R.string.full_vers_txt))
                .setPositiveButton(getString(R.string.full_vers_1),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://market.android.com/details?id=it.racetime"));
                                startActivity(i);
                            }
                        })
                .setNegativeButton(getString(R.string.full_vers_2),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        }).create();

    }

    public boolean isOnline() {
        // Counts a network that is still connecting as online. No active network returns false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Replaces the stored intent, so that onResume reads the circuit id from the newest
        // intent, for example one delivered through the notification.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish_resume is false while this method runs and turns true only at its end.
        finish_resume = false;

            db.getPisteCount();
            // A positive circuit id in the intent selects that circuit directly and skips the
            // licence mask. The default 0 means none.
            int idPista = this.getIntent().getIntExtra("it.racetime.IDPISTA",
                    0);
            if (idPista > 0) {
                setCircuitoFromClick(idPista);
            } else {
                // The mask shows the waiting panel until activityHandler swaps it for a result
                // panel, or hides it altogether.
                gruppoMask.setVisibility(View.VISIBLE);
                gruppoMask_wait.setVisibility(View.VISIBLE);
                gruppoMask_active.setVisibility(View.GONE);
                gruppoMask_end.setVisibility(View.GONE);
                gruppoMask_error.setVisibility(View.GONE);
                gruppoMask_offline.setVisibility(View.GONE);

                // Offline, no check starts and the offline panel stays up.
                if (isOnline()) {
                    checkPurchased();
                } else {
                    gruppoMask_wait.setVisibility(View.GONE);
                    gruppoMask_offline.setVisibility(View.VISIBLE);
                }
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buttGps.setImageResource(R.drawable.gps_dis);
                    buttAcc.setImageResource(R.drawable.acc_dis);
                    gps_ok = false;
                    tvTesto.setText(getString(R.string.frase2));
                    tvTesto.setClickable(true);
                    gruppoGps.setVisibility(View.VISIBLE);
                    gruppo2ok.setVisibility(View.GONE);
                    pistaVettNew = null;
                    tabella.removeAllViews();
                    lati = 0;
                    longi = 0;
                } else {
                    buttGps.setImageResource(R.drawable.gps_er);
                    buttAcc.setImageResource(R.drawable.acc_dis);

                    gps_ok = false;
                    glob_acc = 100;

                    // With neither location permission granted, the authorisation panel and its
                    // prompt are shown instead of the searching text.
                    if (ActivityCompat.checkSelfPermission(RaceTimeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(RaceTimeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        gruppoAut.setVisibility(View.VISIBLE);
                        tvTesto.setText(getString(R.string.fraseAut));
                        tvTesto.setClickable(false);
                    } else {
                        gruppoAut.setVisibility(View.GONE);
                        tvTesto.setText(getString(R.string.frase1));
                        tvTesto.setClickable(false);
                    }
                    gruppoGps.setVisibility(View.GONE);
                    gruppo2ok.setVisibility(View.GONE);
                    pistaVettNew = null;
                    tabella.removeAllViews();
                }
            }

        // Removes the id so that a later resume with the same intent does not select the circuit
        // again.
        getIntent().removeExtra("it.racetime.IDPISTA");

        stringVehicle = db.getOptionValue("Vehicle");
        if (stringVehicle != "") {
            veicolo.setText(stringVehicle);
        }

        // The unit is read again on every resume, with the same rule as onCreate: only "Mph" means
        // miles.
        speedUnitstr = db
                .getOptionValue("SPEED");
        if (speedUnitstr.equals("Mph")) {
            speedSpin.setSelection(1);
            distUnitStr = "Mil";
            accLabStr = "0 - 61";
            multSpeed = MILE;
            tachimetroAcc.setMaxSpeed(160);
            tachimetroAcc.invalidate();
            tachimetroStr.setMaxSpeed(160);
            tachimetroStr.invalidate();
        } else {
            speedSpin.setSelection(0);
            distUnitStr = "Km";
            accLabStr = "0 - 100";
            multSpeed = 1;
            tachimetroAcc.setMaxSpeed(200);
            tachimetroAcc.invalidate();
            tachimetroStr.setMaxSpeed(200);
            tachimetroStr.invalidate();
        }

        tvSpeedUnit.setText(speedUnitstr);
        tvSpeedUnit2.setText(speedUnitstr);
        tvSpeedUnit3.setText(speedUnitstr);
        tvDistUnit.setText(distUnitStr);
        tvDistUnit2.setText(distUnitStr);
        tvAccLab.setText(accLabStr);

        // Login and PRO options are re-read on every resume. As in onCreate, real-time upload and
        // the sensor mode are reset even for PRO users.
        user = db.getUser();
        if (user[0] != null) {
            tvProLogged.setText(" " + user[0]);
            checkPro.setEnabled(true);

            if (db.getOptionValue("PRO")
                    .equals("Enabled")) {
                checkPro.setChecked(true);
                recordPro = true;
                checkReal.setEnabled(true);
                checkRapid.setEnabled(true);
                spinnerOpt.setEnabled(true);
                spinnerOpt.setSelection(0);
                db.setOptionValue("PRO-MODE", "Standard");
                mode = 0;
                tvTitoloFrecce.setText(getString(R.string.nosens));
                angoli.setVisibility(View.INVISIBLE);
                angoli2.setVisibility(View.INVISIBLE);
                db.setOptionValue("REAL-TIME", "Disabled");
                checkReal.setChecked(false);
                realTime = false;
                db.setOptionValue("RAPID-BIKE", "Disabled");
                checkRapid.setChecked(false);
                rapidBike = false;
            } else {
                checkPro.setChecked(false);
                recordPro = false;
                checkReal.setEnabled(false);
                checkRapid.setEnabled(false);
                spinnerOpt.setEnabled(false);
                spinnerOpt.setSelection(0);
                mode = 0;

                realTime = false;
                rapidBike = false;

                tvTitoloFrecce.setText(getString(R.string.nosens));
                angoli.setVisibility(View.INVISIBLE);
                angoli2.setVisibility(View.INVISIBLE);
                db.setOptionValue("REAL-TIME", "Disabled");
                db.setOptionValue("PRO-MODE", "Standard");
            }

            if (db.getOptionValue("AUDIO").equals("Enabled")) {
                checkAudio.setChecked(true);
            } else {
                checkAudio.setChecked(false);
            }

        } else {
            tvProLogged.setText(" " + getString(R.string.notLogged));
            checkReal.setEnabled(false);
            checkRapid.setEnabled(false);
            checkPro.setChecked(false);
            recordPro = false;
            spinnerOpt.setEnabled(false);
            spinnerOpt.setSelection(0);
            mode = 0;
            realTime = false;
            rapidBike = false;
            tvTitoloFrecce.setText(getString(R.string.nosens));
            angoli.setVisibility(View.INVISIBLE);
            angoli2.setVisibility(View.INVISIBLE);
            db.setOptionValue("PRO", "Disabled");
            db.setOptionValue("REAL-TIME", "Disabled");
            db.setOptionValue("PRO-MODE", "Standard");
            if (db.getOptionValue("AUDIO").equals("Enabled")) {
                checkAudio.setChecked(true);
            } else {
                checkAudio.setChecked(false);
            }
        }


        // Picks the layout from the orientation step, not from the current configuration.
        if (orientation != 0 && orientation != 2) {
            landscape();
        } else {
            portrait();
        }

        // Clearing both lists makes the next detection fix rebuild the circuit table from scratch.
        pistaVett = null;
        pistaVettNew = null;
        finish_resume = true;

    }

    /**
     * Rounds to prec decimals. For example, getRound(3.14159, 2) computes 314.159, rounds it to
     * 314 and returns 3.14.
     */
    public static double getRound(double d, int prec) {
        Double val = Math.pow(10, prec);
        return Math.round(d * val) / val;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout follows the orientation field set by ruota, not newConfig.
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (orientation != 0 && orientation != 2) {
            landscape();
        } else {
            portrait();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 100 is the request made in chiediAuth. Permission is checked again before
            // subscribing, because requestLocationUpdates needs it.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.checkSelfPermission(RaceTimeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(RaceTimeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    gruppoAut.setVisibility(View.GONE);

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            250, 0, locationListener);
                }
            }
        }
    }

    /**
     * Formats milliseconds as seconds with three decimals. For example, 6234 gives "6.234" and
     * 6005 gives "6.005", thanks to mill's padding.
     */
    private String formatTempoNoMinuti(long l) {
        return l / 1000 + "." + mill(l % 1000);

    }

    /**
     * Processa i millisecondi per fare 00x se < 10 e 0x se < 100
     **/
    private String mill(long l) {
        // Pads to three digits: 5 gives "005", 42 gives "042", and 123 stays "123".
        String s;
        if (l < 10)
            s = "00" + l;
        else
            if (l < 100)
                s = "0" + l;
            else
                s = "" + l;
        return s;
    }

    /**************************
     * portrait Modifica il layout per il portrait
     *******************************************************************************/
    private void portrait() {
        // Portrait arrangement: the headers are pinned to the top, the footer runs along the
        // bottom, the content groups sit above the footer and the scrolling areas sit below their
        // headers. Each view's existing LayoutParams is changed in place and set back, so the view
        // lays out again.
        RelativeLayout.LayoutParams p;

        p = (RelativeLayout.LayoutParams) footer.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        footer.setLayoutParams(p);
        footer.setOrientation(LinearLayout.HORIZONTAL);

        p = (RelativeLayout.LayoutParams) header1.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        header1.setLayoutParams(p);
        header1.setOrientation(LinearLayout.HORIZONTAL);

        p = (RelativeLayout.LayoutParams) header2.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        header2.setLayoutParams(p);
        header2.setOrientation(LinearLayout.HORIZONTAL);

        p = (RelativeLayout.LayoutParams) header3.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        header3.setLayoutParams(p);
        header3.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams pInfo = (LinearLayout.LayoutParams) infoSpeed.getLayoutParams();
        // This height is in pixels, because LayoutParams sizes are raw pixels.
        pInfo.height = 200;
        pInfo.width = ViewGroup.LayoutParams.MATCH_PARENT;
        infoSpeed.setLayoutParams(pInfo);
        infoSpeed.setOrientation(LinearLayout.HORIZONTAL);
        gruppo_tachi_lin.setOrientation(LinearLayout.VERTICAL);

        p = (RelativeLayout.LayoutParams) header4.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        header4.setLayoutParams(p);
        header4.setOrientation(LinearLayout.HORIZONTAL);

        valori_grande.setOrientation(LinearLayout.HORIZONTAL);

        p = (RelativeLayout.LayoutParams) gruppo1.getLayoutParams();
        p.addRule(RelativeLayout.ABOVE, R.id.footer);
        p.addRule(RelativeLayout.LEFT_OF);
        gruppo1.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) gruppo2.getLayoutParams();
        p.addRule(RelativeLayout.ABOVE, R.id.footer);
        p.addRule(RelativeLayout.LEFT_OF);
        gruppo2.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) gruppo3.getLayoutParams();
        p.addRule(RelativeLayout.ABOVE, R.id.footer);
        p.addRule(RelativeLayout.LEFT_OF);
        gruppo3.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) gruppo4.getLayoutParams();
        p.addRule(RelativeLayout.ABOVE, R.id.footer);
        p.addRule(RelativeLayout.LEFT_OF);
        gruppo4.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) scrollCont.getLayoutParams();
        p.addRule(RelativeLayout.BELOW, R.id.header2);
        p.addRule(RelativeLayout.RIGHT_OF);
        scrollCont.setLayoutParams(p);

        // In portrait the vertical circuit list fills its viewport, and the horizontal one does
        // not. landscape swaps this.
        scrollCircuit.setFillViewport(true);
        scrollCircuit2.setFillViewport(false);

        p = (RelativeLayout.LayoutParams) ex_gruppo1.getLayoutParams();
        p.addRule(RelativeLayout.BELOW, R.id.header1);
        p.addRule(RelativeLayout.RIGHT_OF);
        ex_gruppo1.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) g1_tempi.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        g1_tempi.setLayoutParams(p);
        g1_tempi.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) infoRacVel
                .getLayoutParams();
        paramsFrame.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        paramsFrame.height = FrameLayout.LayoutParams.MATCH_PARENT;
        infoRacVel.setLayoutParams(paramsFrame);
        infoRacVel.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mappa
                .getLayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mappa.setLayoutParams(params);
        mappa.scalata = false;
        mappa.invalidate();

        params = (LinearLayout.LayoutParams) info.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        info.setLayoutParams(params);
        info.setOrientation(LinearLayout.HORIZONTAL);

        p = (RelativeLayout.LayoutParams) ex_gruppo3.getLayoutParams();
        p.addRule(RelativeLayout.BELOW, R.id.header3);
        p.addRule(RelativeLayout.RIGHT_OF);
        ex_gruppo3.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) ex_gruppo4.getLayoutParams();
        p.addRule(RelativeLayout.BELOW, R.id.header4);
        p.addRule(RelativeLayout.RIGHT_OF);
        ex_gruppo4.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) g1_strade.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        g1_strade.setLayoutParams(p);
        g1_strade.setOrientation(LinearLayout.VERTICAL);

        paramsFrame = (FrameLayout.LayoutParams) infoStrVel.getLayoutParams();
        paramsFrame.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        paramsFrame.height = FrameLayout.LayoutParams.MATCH_PARENT;
        infoStrVel.setLayoutParams(paramsFrame);
        infoStrVel.setOrientation(LinearLayout.HORIZONTAL);

    }

    /**************************
     * landscape Modifica il layout per il landscape
     *******************************************************************************/
    private void landscape() {
        // Landscape mirror of portrait: the headers move to the left edge and stack vertically,
        // the footer moves to the right edge, and the content sits left of the footer and right of
        // the headers.
        RelativeLayout.LayoutParams p;

        p = (RelativeLayout.LayoutParams) footer.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        footer.setLayoutParams(p);
        footer.setOrientation(LinearLayout.VERTICAL);

        p = (RelativeLayout.LayoutParams) header1.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        header1.setLayoutParams(p);
        header1.setOrientation(LinearLayout.VERTICAL);

        p = (RelativeLayout.LayoutParams) header2.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        header2.setLayoutParams(p);
        header2.setOrientation(LinearLayout.VERTICAL);

        p = (RelativeLayout.LayoutParams) header3.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        header3.setLayoutParams(p);
        header3.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams pInfo = (LinearLayout.LayoutParams) infoSpeed.getLayoutParams();
        // This width is in pixels, because LayoutParams sizes are raw pixels.
        pInfo.width = 230;
        pInfo.height = ViewGroup.LayoutParams.MATCH_PARENT;
        infoSpeed.setLayoutParams(pInfo);
        infoSpeed.setOrientation(LinearLayout.VERTICAL);
        gruppo_tachi_lin.setOrientation(LinearLayout.HORIZONTAL);

        p = (RelativeLayout.LayoutParams) header4.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        header4.setLayoutParams(p);
        header4.setOrientation(LinearLayout.VERTICAL);

        p = (RelativeLayout.LayoutParams) gruppo1.getLayoutParams();
        p.addRule(RelativeLayout.LEFT_OF, R.id.footer);
        p.addRule(RelativeLayout.ABOVE);
        gruppo1.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) gruppo2.getLayoutParams();
        p.addRule(RelativeLayout.LEFT_OF, R.id.footer);
        p.addRule(RelativeLayout.ABOVE);
        gruppo2.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) gruppo3.getLayoutParams();
        p.addRule(RelativeLayout.LEFT_OF, R.id.footer);
        p.addRule(RelativeLayout.ABOVE);
        gruppo3.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) gruppo4.getLayoutParams();
        p.addRule(RelativeLayout.LEFT_OF, R.id.footer);
        p.addRule(RelativeLayout.ABOVE);
        gruppo4.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) scrollCont.getLayoutParams();
        p.addRule(RelativeLayout.RIGHT_OF, R.id.header2);
        p.addRule(RelativeLayout.BELOW);
        scrollCont.setLayoutParams(p);

        scrollCircuit.setFillViewport(false);
        scrollCircuit2.setFillViewport(true);

        p = (RelativeLayout.LayoutParams) ex_gruppo1.getLayoutParams();
        p.addRule(RelativeLayout.RIGHT_OF, R.id.header1);
        p.addRule(RelativeLayout.BELOW);
        ex_gruppo1.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) g1_tempi.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        g1_tempi.setLayoutParams(p);
        g1_tempi.setOrientation(LinearLayout.HORIZONTAL);

        valori_grande.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams paramsFrame = (FrameLayout.LayoutParams) infoRacVel
                .getLayoutParams();
        paramsFrame.width = FrameLayout.LayoutParams.MATCH_PARENT;
        paramsFrame.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        infoRacVel.setLayoutParams(paramsFrame);
        infoRacVel.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mappa
                .getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        mappa.setLayoutParams(params);
        mappa.scalata = false;
        mappa.invalidate();

        params = (LinearLayout.LayoutParams) info.getLayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        info.setLayoutParams(params);
        info.setOrientation(LinearLayout.VERTICAL);

        p = (RelativeLayout.LayoutParams) ex_gruppo3.getLayoutParams();
        p.addRule(RelativeLayout.RIGHT_OF, R.id.header3);
        p.addRule(RelativeLayout.BELOW);
        ex_gruppo3.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) ex_gruppo4.getLayoutParams();
        p.addRule(RelativeLayout.RIGHT_OF, R.id.header4);
        p.addRule(RelativeLayout.BELOW);
        ex_gruppo4.setLayoutParams(p);

        p = (RelativeLayout.LayoutParams) g1_strade.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        g1_strade.setLayoutParams(p);
        g1_strade.setOrientation(LinearLayout.HORIZONTAL);

        paramsFrame = (FrameLayout.LayoutParams) infoStrVel.getLayoutParams();
        paramsFrame.width = FrameLayout.LayoutParams.MATCH_PARENT;
        paramsFrame.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        infoStrVel.setLayoutParams(paramsFrame);
        infoStrVel.setOrientation(LinearLayout.VERTICAL);
    }

    public void chiediAuth(View v) {
        // Request code 100 is matched in onRequestPermissionsResult. Only grantResults[0], the
        // fine location entry, is checked there.
        ActivityCompat.requestPermissions(RaceTimeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
    }

    public void webprivacy(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.linkp)));
        startActivity(intent);
    }

    public void clickTour(View v) {

        // The four mode panels are exclusive, so exactly one is visible after any of these clicks.
        gruppo_okTours.setVisibility(View.VISIBLE);
        gruppo_okChrono.setVisibility(View.INVISIBLE);
        gruppo_okRapid.setVisibility(View.INVISIBLE);
        gruppo_okSpeed.setVisibility(View.INVISIBLE);

    }

    public void clickCircuit(View v) {
        gruppo_okChrono.setVisibility(View.VISIBLE);
        gruppo_okRapid.setVisibility(View.INVISIBLE);
        gruppo_okSpeed.setVisibility(View.INVISIBLE);
        gruppo_okTours.setVisibility(View.INVISIBLE);
        // Clearing both lists makes the next fix rebuild the circuit table. Detection runs only
        // while this panel is visible.
        pistaVettNew = null;
        pistaVett = null;
    }

    public void clickSpeed(View v) {
        gruppo_okSpeed.setVisibility(View.VISIBLE);
        gruppo_okChrono.setVisibility(View.INVISIBLE);
        gruppo_okRapid.setVisibility(View.INVISIBLE);
        gruppo_okTours.setVisibility(View.INVISIBLE);
    }

    public void clickRapid(View v) {
        gruppo_okRapid.setVisibility(View.VISIBLE);
        gruppo_okChrono.setVisibility(View.INVISIBLE);
        gruppo_okSpeed.setVisibility(View.INVISIBLE);
        gruppo_okTours.setVisibility(View.INVISIBLE);
    }

    public void accelerazione(View v) {
        // Enters acceleration mode. misuraAcc starts false, so timing begins only after a fix
        // reading 0 km/h.
        acc = true;
        misuraAcc = false;
        g.setVisibility(View.VISIBLE);
        gruppo3.setVisibility(View.VISIBLE);
        gruppo2.setVisibility(View.GONE);
        gruppo4.setVisibility(View.GONE);
    }

    public void audio(View v) {

        // Stores the checkbox state. locationListener reads the checkbox itself, not db, before
        // speaking times.
        if (checkAudio.isChecked()) {
            db.setOptionValue("AUDIO", "Enabled");
        } else {
            db.setOptionValue("AUDIO", "Disabled");
        }
    }

    public void realtime(View v) {
        // The box is unchecked at once and the full-version dialog shown, so real-time upload
        // cannot be turned on here.
        checkReal.setChecked(false);
        showDialog(0);
    }

    public void rapidbike(View v) {
        // Like realtime: the box is unchecked and dialog 0 shown.
        checkRapid.setChecked(false);
        showDialog(0);
    }

    public void strade(View v) {
        // Enters tour mode. The options panel, the banner and the info panel each move into the
        // tour containers. Every container that might hold one of them is emptied first, because a
        // view can have only one parent and addView fails otherwise.
        strade = true;
        registraStrade = false;

        infoRac.removeAllViews();
        infoStr.removeAllViews();
        infoStr.addView(gruppoOpt);
        rapidRac.removeAllViews();
        rapidStr.removeAllViews();
        rapidStr.addView(rapidBanner);

        if (infoRacVel.getChildCount() > 1)
            infoRacVel.removeViewAt(1);
        infoStrVel.removeAllViews();
        infoStrVel.addView(info);
        gruppo4.setVisibility(View.VISIBLE);
        gruppo2.setVisibility(View.GONE);
        gruppo3.setVisibility(View.GONE);

        // A paused tour stored in db is resumed: idx[0] is the elapsed time in ms and idx[1] the
        // distance in metres. For example, 754000 ms shows "12:34".
        int[] idx = db.checkPaused();
        if (idx != null) {
            pause = true;
            kmPercorsi = idx[1];
            durata = idx[0];

            buttPauseStr.setText("RESTART");
            buttChiudiStr.setEnabled(false);
            buttPauseStr.setEnabled(true);
            tvTestoStrExp.setText("TRACKING PAUSED");
            buttStartStr.setText("STOP");
            tempoDisplayStr.setVisibility(View.VISIBLE);
            long min = durata / 60000;
            long sec = durata % 60000 / 1000;

            tempoDisplayStr.tempo = min + ":" + String.format("%02d", sec);
            tvKmPercorsi.setText((int) (kmPercorsi * multSpeed) / 1000
                    + "."
                    + String.format("%02d", (int) (kmPercorsi * multSpeed) % 1000 / 10));
        } else {
            pause = false;

            kmPercorsi = 0;
            durata = 0;

            buttPauseStr.setText("PAUSE");
            buttChiudiStr.setEnabled(true);
            buttPauseStr.setEnabled(false);

            tvTestoStrExp.setText(getString(R.string.testoStrade));
            buttStartStr.setText("START");
            tempoDisplayStr.setVisibility(View.GONE);
        }
    }

    public void chiudiAcc(View v) {
        // Leaves acceleration mode without touching the stored records. velocita and target go
        // back to 0 and 100 so that the next run starts clean.
        acc = false;
        misuraAcc = false;
        velocita = 0;
        target = 100;
        tvTestoAcc.setText("");
        gruppo3.setVisibility(View.GONE);
        gruppo4.setVisibility(View.GONE);
        gruppo2.setVisibility(View.VISIBLE);
        tachimetroAcc.setVisibility(View.VISIBLE);
        tempoAtt.stopMe();
        datix.clear();
        datiy.clear();
        tachimetroAcc.setVisibility(View.VISIBLE);
    }

    public void chiudiStr(View v) {
        // Leaves tour mode without saving. The distance and display are reset, and any unsaved
        // segment is simply dropped from the screen.
        strade = false;
        registraStrade = false;

        velocita = 0;
        buttResetStr.setEnabled(false);
        buttPauseStr.setEnabled(false);

        gruppo3.setVisibility(View.GONE);
        gruppo4.setVisibility(View.GONE);
        gruppo2.setVisibility(View.VISIBLE);
        tempoAtt.stopMe();
        datix.clear();
        datiy.clear();
        g.setVisibility(View.GONE);
        tempoDisplayStr.setVisibility(View.GONE);
        tachimetroAcc.setVisibility(View.VISIBLE);
        kmPercorsi = 0;
        buttResetStr.setEnabled(false);
        buttStartStr.setEnabled(true);
        tempoAtt.stopMe();
        tvKmPercorsi.setText("0.00");
        tvTestoStrExp.setText(getString(R.string.testoStrade));
        tempoDisplayStr.setVisibility(View.GONE);
    }

    public void reset(View v) {
        // Clears all three stored records. misuraAcc is set true, which arms a run without waiting
        // for a 0 km/h fix.
        velocitamax = 0;
        misuraAcc = true;
        numKm = 0;
        tvDistVal.setText("0");
        tvVelocitaMax.setText("0");
        tvTestoAcc.setText("-");
        tempoAccMax = 0;
        editor2.putInt(SPEED, 0);
        editor2.putFloat(DISTANCE, 0);
        editor2.putLong(ACC, tempoAccMax);
        editor2.commit();
    }

    public void resetStr(View v) {
        // Clears the finished tour's distance and display so that START can be pressed again.
        kmPercorsi = 0;
        buttResetStr.setEnabled(false);
        buttStartStr.setEnabled(true);
        buttPauseStr.setEnabled(false);
        tempoAtt.stopMe();
        tvKmPercorsi.setText("0.00");
        tvTestoStrExp.setText(getString(R.string.testoStrade));
        tempoDisplayStr.setVisibility(View.GONE);
    }

    public void startStr(View v) {
        // Acts as STOP when a segment is recording or paused, and otherwise as START.
        if (registraStrade || pause) {
            fineStrada = System.currentTimeMillis();
            // Only a running segment adds its length, because pauseStr already added the paused
            // one. For example, 10 minutes before a pause plus nothing after gives durata 600000.
            if (registraStrade)
                durata += fineStrada - inizioStrada;
            registraStrade = false;
            pause = false;
            tempoAtt.stopMe();
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    RaceTimeActivity.this);
            alert.setTitle("Save tour");
            alert.setMessage("Insert the name of your tour");

            final EditText input = new EditText(RaceTimeActivity.this);
            alert.setView(input);

            // Both buttons save the tour with the same time and distance. Cancel only replaces the
            // name with "No name". The lambdas read durata and kmPercorsi when clicked, not when
            // the dialog is built.
            alert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            db.chiudiStrada(input.getText().toString(), durata,
                                    kmPercorsi);
                        }
                    });

            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            db.chiudiStrada("No name", durata,
                                    kmPercorsi);
                        }
                    });

            // The recorder stops before the dialog shows. show() returns at once, and the buttons
            // below are updated while the dialog is up.
            stopRecordingLog();

            alert.show();

            buttStartStr.setEnabled(false);
            buttResetStr.setEnabled(true);
            buttChiudiStr.setEnabled(true);
            buttPauseStr.setEnabled(false);

            buttStartStr.setText("START");
            buttPauseStr.setText("PAUSE");
            tvTestoStrExp.setText(getString(R.string.ts));
            tempoDisplayStr.setVisibility(View.GONE);
        } else {
            // Starts a fresh tour: zero distance and time, primaDist cleared so the first fix adds
            // no distance, db.nuovaStrada, then the recorder thread, then the segment start time.
            registraStrade = true;
            kmPercorsi = 0;
            primaDist = null;
            durata = 0;
            db.nuovaStrada();
            startRecordingLog();
            inizioStrada = System.currentTimeMillis();

            // Takes sensor baselines for the chosen option: sines of two prefValues angles for
            // position 1, or the first two accelValues for position 2.
            if (spinnerOpt.getSelectedItemPosition() == 1) {
                init[0] = (float) Math.sin(prefValues[2]);
                init[1] = (float) Math.sin(prefValues[1]);
            } else if (spinnerOpt.getSelectedItemPosition() == 2) {
                initAcc[0] = accelValues[0];
                initAcc[1] = accelValues[1];
            }
            buttResetStr.setEnabled(false);
            buttChiudiStr.setEnabled(false);
            buttPauseStr.setEnabled(true);
            tvTestoStrExp.setText(getString(R.string.ta));
            buttStartStr.setText("STOP");
            tempoDisplayStr.setVisibility(View.VISIBLE);
            tempoDisplayStr.tempo = "0:00";

            tempoAtt.start();
        }
    }

    public void pauseStr(View v) {
        // Pauses a recording segment, or restarts a paused one.
        if (registraStrade) {
            registraStrade = false;
            pause = true;
            tempoAtt.pauseMe();
            fineStrada = System.currentTimeMillis();

            // db.pausaStrada receives only the length of the segment just ended, not the running
            // durata. For example, a second segment of 5 minutes after a first of 10 passes 300000
            // while durata becomes 900000.
            db.pausaStrada("PAUSED",
                    fineStrada - inizioStrada, kmPercorsi);

            tvTestoStrExp.setText("TRACKING PAUSED");
            durata = fineStrada - inizioStrada + durata;
            buttPauseStr.setText("RESTART");
        } else {
            registraStrade = true;
            pause = false;
            if (spinnerOpt.getSelectedItemPosition() == 1) {
                init[0] = (float) Math.sin(prefValues[2]);
                init[1] = (float) Math.sin(prefValues[1]);
            } else if (spinnerOpt.getSelectedItemPosition() == 2) {
                initAcc[0] = accelValues[0];
                initAcc[1] = accelValues[1];
            }
            buttPauseStr.setText("PAUSE");
            tempoDisplayStr.setVisibility(View.VISIBLE);
            tvTestoStrExp.setText(getString(R.string.ta));
            inizioStrada = System.currentTimeMillis();
            // The timer restarts from the accumulated durata so the display carries on from where
            // it paused.
            tempoAtt.reStart(durata);
        }
    }

    public void chiudiCircuito(View v) {
        // Clearing pista sends locationListener back to circuit detection. The lap counters and
        // labels return to zero and the lap clock stops.
        pista = null;
        gruppo1.setVisibility(View.GONE);
        gruppo2.setVisibility(View.VISIBLE);
        gruppo2ok.setVisibility(View.GONE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            tvTesto.setText(getString(R.string.frase2));
            tvTesto.setClickable(true);
            gruppoGps.setVisibility(View.VISIBLE);
            gruppo2ok.setVisibility(View.GONE);
            pistaVettNew = null;
            tabella.removeAllViews();
        }
        tvTesto.setText("");
        tvTesto.setClickable(false);
        gruppoGps.setVisibility(View.GONE);
        giro = 0;
        tempogiro = 0;
        tempogirobest = 0;
        tempogiroold = 0;
        tvGiroTime.setText(Run.formatTempo(tempogiro));
        tvGiroBest.setText(Run.formatTempo(tempogirobest));
        tvGiroPrec.setText(Run.formatTempo(tempogiroold));
        tvGiro.setText("" + giro);
        tempoAtt.stopMe();
    }

    public void record(View v) {
        // Toggles circuit recording. Stopping closes the run in db, stops the recorder and unlocks
        // navigation. Starting opens a run, latches the PRO and Rapid choices, and locks the
        // controls so the circuit cannot be closed mid-run; onBackPressed shows a message then.
        if (record) {
            buttChrono.setImageResource(R.drawable.chrono_dis);
            record = false;
            db.chiudiRun();
            stopRecordingLog();
            tempiButt.setEnabled(true);
            chiudiButt.setEnabled(true);
            buttchiudi.setEnabled(true);
            buttruota.setEnabled(true);
            tvFlagRec.setText("");
            recordButt.setText(getString(R.string.start));
            // Clears the sector colours left from the run just stopped.
            intertempiDisplay.vettore = new int[rif];
            intertempiDisplay.invalidate();
            // Logged-in users get the PRO and sensor controls back. Others keep them disabled, and
            // the mode is stored as Standard.
            if (user[0] != null) {
                checkPro.setEnabled(true);
                spinnerOpt.setEnabled(true);
            } else {
                checkPro.setEnabled(false);
                db.setOptionValue("PRO-MODE", "Standard");
                spinnerOpt.setEnabled(false);
            }
            spinnerOpt.setSelection(0);
        } else {
            buttChrono.setImageResource(R.drawable.chrono_en);
            record = true;
            db.nuovoRun();
            startRecordingLog();
            tempiButt.setEnabled(false);
            chiudiButt.setEnabled(false);
            buttchiudi.setEnabled(false);
            buttruota.setEnabled(false);
            tvFlagRec.setText("REC");
            recordButt.setText(getString(R.string.stop));
            // With giro at 0, the first finish crossing after starting only starts timing.
            giro = 0;
            velocitamax = 0;

            tempogiro = 0;
            tempogirobest = 0;
            tempogiroold = 0;

            if (spinnerOpt.getSelectedItemPosition() == 1) {
                init[0] = (float) Math.sin(prefValues[2]);
                init[1] = (float) Math.sin(prefValues[1]);
            } else if (spinnerOpt.getSelectedItemPosition() == 2) {
                initAcc[0] = accelValues[0];
                initAcc[1] = accelValues[1];
            }
            tvGiroTime.setText(Run.formatTempo(tempogiro));
            tvGiroBest.setText(Run.formatTempo(tempogirobest));
            tvGiroPrec.setText(Run.formatTempo(tempogiroold));
            tvGiro.setText("" + giro);
            intertempiDisplay.vettore = new int[rif];
            intertempiDisplay.invalidate();

            // The checkboxes are read once here and then disabled, so the choices cannot change
            // during the run.
            if (checkPro.isChecked()) {
                recordPro = true;
            } else {
                recordPro = false;
            }
            checkPro.setEnabled(false);

            if (checkRapid.isChecked()) {
                rapidBike = true;
            } else {
                rapidBike = false;
            }
            checkRapid.setEnabled(false);

            spinnerOpt.setEnabled(false);
        }

        // The lap clock is stopped on both start and stop. On the next finish crossing it is
        // restarted through azzera.
        tempoAtt.stopMe();

    }

    /**
     * Treats longitude as x and latitude as y on a flat plane. It tests whether segment a-b
     * crosses line c-d and, if so, returns the fraction of a-b before the crossing, or -1
     * otherwise. It divides by the coordinate differences of both pairs, so it expects neither
     * pair to share a latitude or longitude.
     */
    public double passatoTraguardo(Location a, Location b, Location c, Location d) {
        double xa = a.getLongitude(), ya = a.getLatitude();

        double xb = b.getLongitude(), yb = b.getLatitude();

        double xc = c.getLongitude(), yc = c.getLatitude();
        double yd = d.getLatitude(), xd = d.getLongitude();

        // L is the metre length of the step. The return value is a metre distance divided by L, so
        // it runs from 0 at a to 1 at b.
        double L = a.distanceTo(b);
        intersezione = new Location("location");
        intersezione.reset();

        double dyCD = yd - yc;
        // Side test: ta and sa normalise a's offset from c along y and x. If a's comparison of the
        // two and b's comparison point opposite ways, the points lie on opposite sides of line
        // c-d. Example: c (0,2), d (2,0), a (0,0), b (2,2) gives 1 > 0 for a and 0 < 1 for b, so
        // they are on opposite sides.
        double ta = (ya - yc) / dyCD;
        double dxCD = xd - xc;
        double sa = (xa - xc) / dxCD;

        /***********************************************************************************************
         * La funzione verifica se i punti a e b stanno da parti opposte
         * della retta cd
         ***********************************************************************************************/
        if ((ta < sa && (yb - yc) / dyCD > (xb - xc) / dxCD)
                || (ta > sa && (yb - yc) / dyCD < (xb - xc) / dxCD)) {

            /***
             * ricavo t in funzione di x e y della retta ab
             */
            double mab_x = -1 / (xb - xa);
            double mab_y = 1 / (yb - ya);
            double mab = xa / (xb - xa) - ya / (yb - ya);

            /**
             * ricavo s in funzione di x e y della retta cd
             */
            double mcd_x = -1 / dxCD;
            double mcd_y = 1 / dyCD;
            double mcd = xc / dxCD - yc / dyCD;

            /**
             * identifico il punto di intersezione tra le due rette isolando
             * prima s e poi t
             */
            double s = ((mcd_x * mab / mab_x) - mcd) / (mcd_y - mcd_x * mab_y
                    / mab_x);
            double t = (-mab - mab_y * s) / mab_x;

            /**
             * verifico che la latitudine del punto di intersezione sia
             * compresa tra c e d
             */
            if (s < Math.max(yc, yd) && s > Math.min(yc, yd)) {
                /**
                 * verifico che la longitudine del punto di intersezione sia
                 * compresa tra c e d
                 */
                if (t < Math.max(xc, xd) && t > Math.min(xc, xd)) {
                    /**
                     * se tutte le condizioni sono verificate calcolo la
                     * frazione del tratto ab percorsa fino all'intersezione
                     */
                    intersezione.setLatitude(s);
                    intersezione.setLongitude(t);

                    // In the example, the crossing at (1,1) is about halfway from a to b, so the
                    // result is about 0.5. The caller multiplies this by the time between the two
                    // fixes.
                    return intersezione.distanceTo(a) / L;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }

        } else {
            return -1;
        }
    }

    // Ricevitore dei messaggi dei controlli di licenza e acquisto
    public Handler activityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Built on the main thread during construction, so these messages are handled there
            // and may touch views. Each result hides the mask or swaps the waiting panel for a
            // result panel.
            switch (msg.what) {
                case MESSAGE_BUY:
                    break;
                case MESSAGE_CHECK:
                    // obj holds an activated flag, where 0 means not activated, and the days
                    // remaining. A non-array obj is ignored.
                    if (msg.obj != null && msg.obj instanceof int[]) {
                        int[] temp = (int[]) msg.obj;

                        activated = temp[0] != 0;
                        left = temp[1];

                        if (activated) {
                            gruppoMask.setVisibility(View.GONE);
                            tvProva.setVisibility(View.VISIBLE);
                        } else {
                            // With no days left, the expired panel is shown. Otherwise the count
                            // is shown, for example "5 " followed by the days-left text, together
                            // with the activation panel.
                            if (left <= 0) {
                                gruppoMask_wait.setVisibility(View.GONE);
                                gruppoMask_end.setVisibility(View.VISIBLE);
                            } else {
                                tvDayLeft.setText(left
                                        + " "
                                        + getString(R.string.giornate_rimaste));
                                gruppoMask_wait.setVisibility(View.GONE);
                                gruppoMask_active.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case MESSAGE_ACTIVE:
                    // "OK" activates and uses up one day. Any other string leaves the activation
                    // panel up.
                    if (msg.obj != null && msg.obj instanceof String) {
                        if (((String) msg.obj).equals("OK")) {
                            activated = true;
                            left--;
                            gruppoMask.setVisibility(View.GONE);
                            tvProva.setVisibility(View.VISIBLE);
                        } else {
                            gruppoMask_wait.setVisibility(View.GONE);
                            gruppoMask_active.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case MESSAGE_ERROR:
                    // obj is expected to be the error text to display.
                    tvError.setText((String) msg.obj);
                    gruppoMask_wait.setVisibility(View.GONE);
                    gruppoMask_error.setVisibility(View.VISIBLE);
                    break;
                case MESSAGE_PURCHASED:
                    gruppoMask.setVisibility(View.GONE);
                    break;
                case MESSAGE_NOTPURCHASED:
                    checkTime();
                    break;
                case MESSAGE_CHECKPURCHASED:
                    // Runs the purchase check synchronously on the main thread. Failing it falls
                    // back to the trial check.
                    if (inapp.checkPurchased(getPackageName(),
                            getApplicationContext()))
                        gruppoMask.setVisibility(View.GONE);
                    else
                        checkTime();
                    break;
                default:
                    break;
            }
        }
    };

    public void options(View v) {
        // Toggles the options panel and its label. onBackPressed closes the panel the same way.
        if (gruppoOpt.getVisibility() == View.VISIBLE) {
            gruppoOpt.setVisibility(View.GONE);
            opzText.setText(getString(R.string.opzioni));
        } else {
            gruppoOpt.setVisibility(View.VISIBLE);
            opzText.setText(getString(R.string.chiopzioni));
        }
    }

    public void leggi(View v) {
        // Chooses a list screen from the stored counts: both runs and tours open Tempi, only tours
        // open LetturaStrade, and every other case opens Lettura.
        int i = db.getNumRun();
        int num = db.getNumTours();
        if (i > 0 && num > 0) {
            Intent intent = new Intent(this, Tempi.class);
            startActivity(intent);
        } else if (i == 0 && num > 0) {
            Intent intent = new Intent(this, LetturaStrade.class);
            startActivity(intent);
        } else if (i > 0 && num == 0) {
            Intent intent = new Intent(this, Lettura.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, Lettura.class);
            startActivity(intent);
        }
    }

    public void leggiCircuit(View v) {
        // With a circuit selected, opens its runs by circuit number, passed under the same extra
        // key that onResume reads. Otherwise it falls back to leggi.
        if (pista != null) {
            Intent intent = new Intent(this, LetturaRun.class);
            intent.putExtra("it.racetime.IDPISTA", pista.num);
            startActivity(intent);
        } else
            leggi(v);

    }

    public void devices(View v) {
        Intent intent = new Intent(this, Devices.class);
        startActivity(intent);

    }

    public void scarica(View v) {
        // Sends the last fix position, which is 0, 0 when no fix is known or GPS was lost.
        Intent i = new Intent(RaceTimeActivity.this, AndroidFileDownloader.class);
        i.putExtra("it.racetime.LATI", lati);
        i.putExtra("it.racetime.LONGI", longi);

        startActivity(i);
    }

    public void ruota(View v) {
        // Cycles 0 → 1 → 2 → 3 → 0, requesting landscape, reverse portrait, reverse landscape and
        // portrait. SDK 8 and below skip the reverse orientations and go from 1 straight back to
        // 0.
        if (orientation == 0) {
            orientation = 1;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            if (Build.VERSION.SDK_INT > 8) {
                orientation = 2;
            } else {
                orientation = 0;
            }
        } else if (orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            orientation = 3;
        } else if (orientation == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientation = 0;
        }
        // Hands the circuit to the map again after each rotation request.
        if (pista != null)
            mappa.setPista(pista);
    }

    public void esci(View v) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops GPS updates before finishing. The other cleanup runs in onDestroy.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (locationManager != null) {
                            locationManager.removeUpdates(locationListener);
                        }

                        RaceTimeActivity.this.finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(RaceTimeActivity.this);
        builder.setMessage(getString(R.string.sicuro))
                .setTitle("QUIT RACETIME")
                .setPositiveButton(getString(R.string.si), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                .show();
    }

    public void rapidclick(View v) {
        // The new screen receives the current orientation step and opens without a transition
        // animation.
        Intent i = new Intent(this, RapidBuy.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("ORIENTATION", orientation);
        startActivity(i);
    }

    public void healclick(View v) {
        // Same pattern as rapidclick, for ObdBuy.
        Intent i = new Intent(this, ObdBuy.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("ORIENTATION", orientation);
        startActivity(i);
    }

    public void setCircuito(int num) {
        // An index outside pistaVett is ignored. pistaVett must be non-null when this is called.
        if (pistaVett.length > num) {

            pista = pistaVett[num];
            Toast.makeText(this, getString(R.string.trovato) + " " + pista.nome,
                    Toast.LENGTH_SHORT).show();
            gruppo1.setVisibility(View.VISIBLE);

            // Moves the options panel, the banner and the info panel into the circuit containers.
            // The other containers are emptied first, because a view can have only one parent.
            infoStr.removeAllViews();
            infoRac.removeAllViews();
            infoRac.addView(gruppoOpt);
            rapidStr.removeAllViews();
            rapidRac.removeAllViews();
            rapidRac.addView(rapidBanner);

            if (infoRacVel.getChildCount() > 1)
                infoRacVel.removeViewAt(1);
            infoStrVel.removeAllViews();
            infoRacVel.addView(info);

            gruppo2.setVisibility(View.GONE);

            // One more sector than there are splits. For example, 2 splits give rif 3, which sizes
            // vettInt and the sector colours.
            rif = pista.intermedi.size() + 1;

            vettInt = new long[pista.intermedi.size() + 1];

            mappa.setPista(pista);
            // Clearing the lists and the table ends detection, since pista is now set.
            pistaVett = null;
            tvTesto.setText("");
            tvTesto.setClickable(false);
            gruppoGps.setVisibility(View.GONE);
            pistaVettNew = null;
            tabella.removeAllViews();

            // The db counters are put back to their start values before the first crossing on this
            // circuit.
            giro = 0;
            db.giro = 0;
            db.numgiro = 1;
            db.numgirolog = 0;
            db.numintertempo = 1;
            db.pista = pista;
            db.run = 0;

            tvGiro.setText("" + giro);
            r = new Run();

            intertempiDisplay.vettore = new int[rif];
            intertempiDisplay.invalidate();
        }
    }

    public void setCircuitoFromClick(int num) {
        // Picks a circuit by its db number rather than a list index. Unlike setCircuito, it leaves
        // the options panel, banner and info panel in whatever containers hold them.
        pista = db.getPista(num);
        Toast.makeText(this, getString(R.string.trovato) + " " + pista.nome,
                Toast.LENGTH_SHORT).show();
        gruppo1.setVisibility(View.VISIBLE);

        gruppo2.setVisibility(View.GONE);

        rif = pista.intermedi.size() + 1;

        vettInt = new long[pista.intermedi.size() + 1];

        mappa.setPista(pista);
        pistaVett = null;
        tvTesto.setText("");
        tvTesto.setClickable(false);
        gruppoGps.setVisibility(View.GONE);
        tabella.removeAllViews();

        giro = 0;
        db.giro = 0;
        db.numgiro = 1;
        db.numgirolog = 0;
        db.numintertempo = 1;
        db.pista = pista;
        db.run = 0;

        tvGiro.setText("" + giro);
        r = new Run();

        intertempiDisplay.vettore = new int[rif];
        intertempiDisplay.invalidate();

    }

    public void setTempo(long tempoTot) {
        // Formats the total without milliseconds into the tour display while in tour mode, and
        // into the circuit display otherwise.
        if (strade) {
            tempoDisplayStr.tempo = Run.formatTempoNoMillis(tempoTot);
            tempoDisplayStr.invalidate();
        } else {
            tempoDisplay.tempo = Run.formatTempoNoMillis(tempoTot);
            tempoDisplay.invalidate();
        }
    }

    public void pro(View v) {
        // PRO needs a login. Without one the box is unchecked and the login screen offered. With
        // one, both choices reset real-time upload, RAPID-BIKE and the sensor mode, and store the
        // new PRO state.
        CheckBox radio = (CheckBox) v;
        if (user[0] == null) {
            radio.setChecked(false);
            new AlertDialog.Builder(RaceTimeActivity.this)
                    .setTitle("RaceTime PRO").setCancelable(false)
                    .setMessage(getString(R.string.asklogin))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    Intent intent = new Intent(
                                            RaceTimeActivity.this,
                                            RacetimePro.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            }).show();

        } else {

            if (radio.isChecked()) {
                recordPro = true;

                checkReal.setEnabled(true);
                checkReal.setChecked(false);

                checkRapid.setEnabled(true);
                checkRapid.setChecked(false);

                db.setOptionValue("PRO", "Enabled");
                spinnerOpt.setEnabled(true);
                spinnerOpt.setSelection(0);
                db.setOptionValue("PRO-MODE", "Standard");
                mode = 0;
                tvTitoloFrecce.setText(getString(R.string.nosens));
                angoli.setVisibility(View.INVISIBLE);
                angoli2.setVisibility(View.INVISIBLE);
                db.setOptionValue("REAL-TIME", "Disabled");
                db.setOptionValue("RAPID-BIKE", "Disabled");

                realTime = false;
                rapidBike = false;
            } else {
                recordPro = false;

                checkReal.setEnabled(false);
                checkRapid.setEnabled(false);

                db.setOptionValue("PRO", "Disabled");
                spinnerOpt.setEnabled(false);
                spinnerOpt.setSelection(0);
                db.setOptionValue("REAL-TIME", "Disabled");
                db.setOptionValue("RAPID-BIKE", "Disabled");

                realTime = false;
                rapidBike = false;
                mode = 0;
                tvTitoloFrecce.setText(getString(R.string.nosens));
                angoli.setVisibility(View.INVISIBLE);
                angoli2.setVisibility(View.INVISIBLE);
                db.setOptionValue("PRO-MODE", "Standard");
            }
        }
    }

    private void startRecordingLog() {
        // A recorder thread starts only with PRO plus a sensor mode, or with RAPID-BIKE. Its
        // fields are set before start(), so the new thread sees them.
        if ((recordPro && mode > 0) || rapidBike) {
            threadRec = new ProRecorderThread(db, prefs);
            threadRec.sensors = recordPro;
            threadRec.rapid = rapidBike;
            threadRec.mode = (short) mode;
            threadRec.strade = strade;

            threadRec.start();
        }
    }

    private void stopRecordingLog() {

        // Terminates whichever threadRec is current. When startRecordingLog did not start one,
        // this is the instance created in onCreate or by an earlier run.
        threadRec.terminate();
    }

    public void racetimePro(View v) {
        Intent intent = new Intent(this, RacetimePro.class);
        startActivity(intent);

    }

    public void openOptions(View v) {
        Intent intent = new Intent(this, RaceTimeOpt.class);
        startActivity(intent);

    }

    public void link(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.laptimer.example"));
        startActivity(intent);
    }

    public void linkPista(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.laptimer.example"));
        startActivity(intent);
    }

    public void attivaLite(View v) {
        // Starts the activation request, whose reply arrives as MESSAGE_ACTIVE.
        checkActive();
    }

    public void vediVersioni(View v) {
        Intent intent = new Intent(this, BuyActivity.class);
        startActivity(intent);

    }

    public void abilitaGPS(View v) {
        // Opens the location settings only while GPS is off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            startActivity(new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the options panel. Then, in mode order, it presses that mode's close
        // button if enabled, or warns that recording blocks leaving. Only with no mode active does
        // it leave the activity.
        if (gruppoOpt.getVisibility() == View.VISIBLE) {
            gruppoOpt.setVisibility(View.GONE);
            opzText.setText(getString(R.string.opzioni));
        } else {
            if (strade) {
                if (buttChiudiStr.isEnabled())
                    buttChiudiStr.performClick();
                else
                    Toast.makeText(RaceTimeActivity.this,
                            getString(R.string.messback), Toast.LENGTH_LONG)
                            .show();
            } else if (acc) {
                if (buttchiudiAcc.isEnabled())
                    buttchiudiAcc.performClick();
                else
                    Toast.makeText(RaceTimeActivity.this,
                            getString(R.string.messback), Toast.LENGTH_LONG)
                            .show();
            } else if (pista != null) {
                if (chiudiButt.isEnabled())
                    chiudiButt.performClick();
                else
                    Toast.makeText(RaceTimeActivity.this,
                            getString(R.string.messback), Toast.LENGTH_LONG)
                            .show();
            } else {
                super.onBackPressed();
            }
        }

    }

    public void gpsButton(View v) {
        String message;

        // Three states: GPS off, searching before the first fix, or connected.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            message = getString(R.string.messageEnable);
        } else {
            if (!gps_ok) {
                message = getString(R.string.messageSearch);
            } else {
                message = getString(R.string.messageConnected);
            }
        }

        new AlertDialog.Builder(RaceTimeActivity.this)
                .setMessage(message)
                .setTitle(getString(R.string.titleGPS)).setPositiveButton("OK", null)
                .show();
    }

    public void accuButton(View v) {
        String message;

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            message = getString(R.string.messageEnable);
        } else {
            // Accuracy above 3 m counts as low. This includes the reset value 100 used before any
            // fix.
            if (glob_acc > 3)
                message = getString(R.string.messageLow);
            else
                message = getString(R.string.messageGood);
        }

        new AlertDialog.Builder(RaceTimeActivity.this)
                .setMessage(message)
                .setTitle(getString(R.string.titleACCU)).setPositiveButton("OK", null)
                .show();
    }

    public void chronoButton(View v) {
        String message;
        // Recording means either a circuit run or a tour segment that is actively recording. A
        // paused tour counts as not recording.
        if (!record && !registraStrade) {
            message = getString(R.string.messageRecOff);
        } else {
            message = getString(R.string.messageRecOn);
        }
        new AlertDialog.Builder(RaceTimeActivity.this)
                .setMessage(message)
                .setTitle(getString(R.string.titleRec)).setPositiveButton("OK", null)
                .show();
    }

    public void rapidButton(View v) {
        String message = getString(R.string.messageRapid);
        new AlertDialog.Builder(RaceTimeActivity.this)
                .setMessage(message)
                .setTitle(getString(R.string.titleRapid)).setPositiveButton("OK", null)
                .show();
    }

    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        // The fields persist across broadcasts. tmin, tmax and swi start at sentinel values so
        // that they are read only from the first broadcasts.
        byte[] buffer;
        short rpm = 0;
        double value, tmin = -1, tmax = -1;
        byte swi = -1;
        int inj = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            buffer = intent.getByteArrayExtra("bluebikedata");
            // tmin and tmax are taken once, from the first broadcast, defaulting to 0 and 5. After
            // that they stay fixed.
            if (tmin < 0)
                tmin = intent.getDoubleExtra("bluebiketmin", 0);
            if (tmax < 0)
                tmax = intent.getDoubleExtra("bluebiketmax", 5);
            // swi is read again on each broadcast until it becomes at least 1.
            if (swi < 1)
                swi = intent.getByteExtra("bluebikeswi", (byte) 0);
            // Only frames of at least 18 bytes whose first byte is 0 are used. Anything else is
            // ignored.
            if (buffer != null && buffer.length > 17 && buffer[0] == 0) {
                // Builds a 16-bit value from byte 1 (high) and byte 2 (low, masked to unsigned).
                // For example, 0x1F and 0x40 give 8000.
                rpm = (short) ((buffer[1] << 8) | (buffer[2] & 0x00ff));

                // A byte of 0 or below shows "N" and records gear 0. Values 1 to 6 are shown and
                // recorded. Larger values leave the previous gear in place.
                if (buffer[16] <= 0) {
                    tvGear.setText("N");
                    threadRec.gear = 0;
                } else {
                    if (buffer[16] <= 6) {
                        tvGear.setText("" + buffer[16]);
                        threadRec.gear = buffer[16];
                    }
                }

                // Scales the unsigned byte 7 onto 0 to 5, then maps it linearly between tmin and
                // tmax as a percentage. For example, 128 gives 2.5, which is 50 with the default 0
                // and 5.
                value = (buffer[7] & 0x00ff) * 5.0 / 256.0;
                barraAcc.setValue((int) ((value - tmin) / (tmax - tmin) * 100));
                threadRec.tps = (short) ((value - tmin) / (tmax - tmin) * 100);
                barraRpm.setValue(rpm);
                threadRec.rpm = rpm;

                // Bit 5 of byte 17 switches the LED between status 2 and status 1.
                if (((buffer[17] >> 5) & 1) == 1) {
                    ledQuick.setStatus(2);
                } else {
                    ledQuick.setStatus(1);
                }
            }
        }

    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    /**
     * Uploads one completed lap off the main thread. The response is ignored, and nothing runs
     * before or after the request on the main thread.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            String URL = "https";

            // Set on the worker thread. locationListener reads it on the main thread to skip
            // overlapping uploads.
            uploadingLap = true;
            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(URL + "://www.laptimer.example/riders/insert_giro.php");
            try {
                // A five-field form: one constant field, plus params[0] to params[3], which are
                // the circuit number, the user id, the lap time and the lap's top speed.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        5);
                nameValuePairs.add(new BasicNameValuePair("psw", "YOUR_PASSWORD"));
                nameValuePairs.add(new BasicNameValuePair("idpista", params[0]));
                nameValuePairs.add(new BasicNameValuePair("idutente", params[1]));
                nameValuePairs.add(new BasicNameValuePair("tempo", params[2]));
                nameValuePairs.add(new BasicNameValuePair("velocita", params[3]));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpclient.execute(httppost);

            } catch (Exception e) {
            }
            // Any failure is swallowed without retry, and the flag is cleared either way, so the
            // next lap can upload.
            uploadingLap = false;
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
}
