/*
 * Bound service that reads the accelerometer and magnetometer and broadcasts batches of tilt or
 * acceleration samples. Clients talk to it through the Messenger returned by onBind. START_SENSOR
 * registers the listeners and sets the mode from arg1, INIT_SENSOR saves the current reading as a
 * zero baseline, and STOP_SENSOR unregisters them. onStartCommand must run before these messages,
 * since it is where mSensorManager and the sensors are looked up; on Android O and later it also
 * makes the service a foreground service. Each sensor event goes through analizeSensors, which
 * fills a 30-slot buffer per axis and sends it as a SENSOR_DATA broadcast every 30 samples.
 */
package it.solmenia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

public class SensorsService extends Service implements SensorEventListener {

    /**
     * Message codes that IncomingHandler reads from msg.what.
     */
    static final public int START_SENSOR=1000;
    static final public int STOP_SENSOR=1100;
    static final public int INIT_SENSOR=1200;
    /**
     * Broadcast action; receivers read float arrays from the extras normVet0, normVet1 and
     * normVet2.
     */
    static final public String SENSOR_DATA="SensorData";
    private Intent broadcastIntent;


    private Sensor mAccelerometer;
    private Sensor mMagnetic;
    private Sensor mGyroscope;
    private SensorManager mSensorManager;
    private int type;
    private float [] values;
    private boolean go=false;
    /**
     * 0 means stopped, 1 gives tilt angles from the orientation, 2 gives raw acceleration minus a
     * baseline; any other value registers the listeners but produces no samples.
     */
    private int mode=0;
    /**
     * Becomes true once both sensors have delivered a reading and stays true afterwards, even
     * across STOP_SENSOR.
     */
    private boolean ready=false;
    private float [] prefValues=new float[3];
    private float [] accelValues=new float[3];
    private float [] compassValues=new float[3];
    private float [] inR=new float[16];
    private float [] inclineMatrix=new float[16];
    private float [] init=new float[3];
    private float [] initAcc=new float[3];
    /**
     * Three rows of 30 samples filled cyclically at index counter%30; mode 1 writes only rows 0
     * and 1, so row 2 keeps whatever it held before.
     */
    private float [][] normVet=new float [3][30];
    /**
     * Counts samples in the current batch; STOP_SENSOR does not reset it, so a new run can
     * complete a batch begun in an earlier one.
     */
    private int counter=0;

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public void terminate()
    {
        stopSelf();
    }

    @Override
    public void onCreate() {
        broadcastIntent=new Intent();
    }

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case INIT_SENSOR:
                    // The baseline is taken from the latest stored values, so it only reflects the
                    // device if events have already arrived; mode 1 stores the sines of roll and
                    // pitch that analizeSensors later subtracts.
                    if (mode==1)
                    {
                        init[0]= (float) Math.sin(prefValues[2]);
                        init[1]= (float) Math.sin(prefValues[1]);
                    }
                    else  if (mode==2)
                    {
                        initAcc[0]=accelValues[0];
                        initAcc[1]=accelValues[1];
                        initAcc[2]=accelValues[2];
                    }


                    break;
                case STOP_SENSOR:
                    mode=0;
                    go=false;
                    mSensorManager.unregisterListener(SensorsService.this);
                    break;

                case START_SENSOR:
                    mode=msg.arg1;
                    go=true;
                    // Both sensors are registered because getRotationMatrix needs both, and an
                    // event from either one produces a new sample.
                    mSensorManager.registerListener(SensorsService.this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(SensorsService.this, mMagnetic, SensorManager.SENSOR_DELAY_GAME);

                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Before API 26 no channel or foreground notification is created, and the service runs as
        // an ordinary started service.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String CHANNEL_ID = "RaceTime_notifications";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "RaceTime",
                    NotificationManager.IMPORTANCE_HIGH);

            getSystemService(NotificationManager.class).createNotificationChannel(channel);

            Intent notificationIntent = new Intent(this, RaceTimeActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification opens RaceTimeActivity; SINGLE_TOP reuses an instance
            // already on top of the stack instead of adding a new one.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);


            Notification notification =
                    new Notification.Builder(this, CHANNEL_ID)
                            .setContentTitle(getText(R.string.not_title))
                            .setContentText(getText(R.string.not_message))
                            .setSmallIcon(R.drawable.notify)
                            .setContentIntent(pendingIntent)
                            .setTicker("RaceTime Sensors Active")
                            .build();

            startForeground(22, notification);

        }


        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer=mSensorManager.
                getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGyroscope=mSensorManager.
                getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        mMagnetic=mSensorManager.
                getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Resetting go does not unregister listeners from an earlier START_SENSOR; only
        // STOP_SENSOR or onDestroy does that.
        go=false;


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        go=false;
        // Unregisters every sensor this listener holds, which covers a destroy without
        // STOP_SENSOR.
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        analizeSensors(event.sensor.getType(), event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void analizeSensors(int sensorType, float[] in) {

        // Each event updates only its own sensor's copy, and a sample is built from the latest
        // pair, so the sample rate is the combined rate of both sensors.
        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                for (int i = 0; i < 3; i++)
                    accelValues[i] = in[i];
                // Readiness is judged by a single component of the other sensor, so a reading of
                // exactly zero on that axis delays it.
                if (compassValues[0]!=0)
                    ready=true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                for (int i = 0; i < 3; i++)
                    compassValues[i] = in[i];
                if (accelValues[2]!=0)
                    ready=true;
                break;
            default:
                return;
        }

        if (!ready)
            return;

        // getRotationMatrix returns false when the readings cannot give a rotation, for example in
        // free fall, and such events add no sample.
        boolean b = SensorManager.getRotationMatrix(inR, inclineMatrix, accelValues, compassValues);

        if (b&&mode==1) {

            SensorManager.getOrientation(inR, prefValues);
            // Example: a roll of 0.5 rad with a baseline roll of 0.2 gives 0.479 - 0.199 = 0.280,
            // which is stored as asin(0.280) = 0.284 rad.
            float av=(float) Math.sin(prefValues[2])-init[0];
            float br=(float) Math.sin(prefValues[1])-init[1];

            // A difference of two sines can pass +-1, where asin has no value, so it is held there.
            normVet[0][counter%30]=(float) Math.asin(Math.max(-1, Math.min(1, av)));
            normVet[1][counter%30]=(float) Math.asin(Math.max(-1, Math.min(1, br)));

            counter++;
            // The batch is sent when counter reaches 30, and counter then restarts at 0, so the
            // next batch overwrites slots 0 to 29 in order.
            if (counter%30==0) {
                broadcastIntent.setAction(SENSOR_DATA);
                broadcastIntent.putExtra("normVet0", normVet[0]);
                broadcastIntent.putExtra("normVet1", normVet[1]);
                broadcastIntent.putExtra("normVet2", normVet[2]);

                this.sendBroadcast(broadcastIntent);
                counter=0;
            }
        }
        else if (b&&mode==2) {

            // Mode 2 uses the raw accelerometer values minus the INIT_SENSOR baseline; the
            // rotation matrix is only needed here for b to be true.
            normVet[0][counter % 30] = accelValues[0]-initAcc[0];
            normVet[1][counter % 30] = accelValues[1]-initAcc[1];
            normVet[2][counter % 30] = accelValues[2]-initAcc[2];

            counter++;
            if (counter % 30 == 0) {
                broadcastIntent.setAction(SENSOR_DATA);
                broadcastIntent.putExtra("normVet0", normVet[0]);
                broadcastIntent.putExtra("normVet1", normVet[1]);
                broadcastIntent.putExtra("normVet2", normVet[2]);

                this.sendBroadcast(broadcastIntent);
                counter = 0;
            }
        }
    }
}
