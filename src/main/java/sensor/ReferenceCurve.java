package sensor;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import zallano.ZallanoDetector;

/**
 * The accelerometer source. It keeps the newest readings as one-dimensional samples (the length
 * of the acceleration less gravity) at the rate that ZallanoDetector analyses, and tells the
 * service through "HeavyService.SENSOR_DATA_READY" when a window of fftSize samples is there.
 */
public class ReferenceCurve implements SensorEventListener {

    /** newest fftSize samples, oldest first; null until the first window is full */
    public static double[] samples;

    private final Context context;
    private final SensorManager sensorManager;
    private final int repeat;
    private final double[] ring;
    private int writePos = 0;
    private long received = 0;

    /**
     * True when the device has an accelerometer (wake-up or not, as asked) that can deliver a
     * reading every periodMs milliseconds.
     */
    public static boolean isSensorAvailable(Context context, int periodMs, boolean wakeUp) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager == null) return false;
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, wakeUp);
        // getMinDelay is in microseconds, hence periodMs * 1000: a 5 ms period compares with 5000.
        return sensor != null && sensor.getMinDelay() <= periodMs * 1000;
    }

    /**
     * periodMs: the sampling period asked of the sensor (5 ms, 200 readings a second).
     * repeat: the samples that each reading fills (4, so 200 readings a second make the 800
     * samples a second that ZallanoDetector analyses).
     * minLength: the samples kept at least (512); more when ZallanoDetector.fftSize is larger.
     */
    public ReferenceCurve(Context context, int periodMs, int repeat, int minLength) {
        this.context = context;
        this.repeat = repeat;
        // At least fftSize, so update can copy a full window; if fftSize later grows past this
        // length, update hands on nothing.
        ring = new double[Math.max(minLength, ZallanoDetector.fftSize)];
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing registers, received stays 0 and update never
        // broadcasts.
        if (sensor != null) sensorManager.registerListener(this, sensor, periodMs * 1000);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Held still, the length is about gravity and the sample near 0; a z of gravity + 3·sin
        // gives 3·sin.
        double value = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        for (int r = 0; r < repeat; ++r) {
            ring[writePos] = value;
            writePos = (writePos + 1) % ring.length;
        }
        received += repeat;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Called on each service tick: hands on the newest window once enough samples came in. */
    public void update() {
        int count = ZallanoDetector.fftSize;
        if (received < count || count > ring.length) return;
        double[] window = new double[count];
        // writePos is the next slot to write, so the window starts count samples back: ring 1024,
        // writePos 100 and count 512 give 612.
        int pos = writePos - count;
        if (pos < 0) pos += ring.length;
        for (int i = 0; i < count; ++i) {
            window[i] = ring[pos];
            pos = (pos + 1) % ring.length;
        }
        // A new array each time: a reference taken earlier keeps its window, and the static field
        // keeps the last one after release.
        samples = window;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HeavyService.SENSOR_DATA_READY"));
    }

    public void release() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }
}
