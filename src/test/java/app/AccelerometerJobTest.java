/*
 * Drives the program's accelerometer path through Robolectric's sensor shadow. Each test registers
 * an accelerometer, lets the program start and picks the second source on the Options tab. It then
 * feeds readings of a sine shake, sent in the 5 ms rhythm that ReferenceCurve asks for, running
 * the host between batches so the service can take windows. The checks read ZallanoDetector's
 * static results and the Signal tab's views. The first test also switches the accelerometer off
 * again, and the second combines it with the microphone.
 */
package app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import chartlibrary.view.LineChartView;
import host.HostTest;
import sensor.ReferenceCurve;
import system.AppUtils;
import system.CViewPager;
import system.EventLogHelper;
import zallano.ZallanoDetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerJobTest extends HostTest {
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Counts readings across all shake calls, so the sine's phase and the 5,000,000 ns timestamp
     * steps carry on without a jump between calls.
     */
    private int reading = 0;

    /** runs the program while the device shakes at hz (200 readings a second) */
    private void shake(double hz, float amplitude, long ms) {
        // 20 readings per 100 ms step make 200 a second, the rate that the divisor 200 in the sine
        // assumes.
        for (long t = 0; t < ms; t += 100) {
            for (int k = 0; k < 20; ++k, ++reading) {
                // ReferenceCurve keeps the vector length less gravity. With x and y zero and z
                // always positive (at amplitude 3 it stays above 6.8), that sample is just
                // amplitude times the sine. For hz 5 at reading 10, sin(2π·5·10/200) = sin(π/2) =
                // 1, so z = g + 3 and the sample is 3.
                float z = SensorManager.GRAVITY_EARTH + amplitude * (float) Math.sin(2 * Math.PI * hz * reading / 200);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{0, 0, z}).setTimestamp(reading * 5000000L).build());
            }
            host.run(100);
        }
    }

    /**
     * Sets the second source with its spinner on page 2, the Options tab, then returns to page 1,
     * the Signal tab; the final pump hands any service intent the change started to the service.
     */
    private void chooseSource(int source) {
        CViewPager pager = (CViewPager) host.activity.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) host.activity.findViewById(R.id.spinnerSource2)).setSelection(source);
        // Lets the spinner's selection callback run before the pager moves on.
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        host.pump();
    }

    @Test
    public void accelerometerSourceFeedsTheSecondSpectrumLevelsAndOscillogram() throws Exception {
        shadowOf(sensors).addSensor(accelerometer);
        start(true).run(1500);
        chooseSource(1);
        assertEquals(1, AppUtils.getIntPref(context, "SOURCE2", 0));
        shake(5, 3, 3000);
        assertEquals(ZallanoDetector.fftSize, ReferenceCurve.samples.length);
        assertNull(ZallanoDetector.spectrumLevels);
        // The tolerance of 1.6 is just over one bin width, 1.5625 Hz, the gap between the 17.19
        // and 18.75 Hz bins used in MonitoringJobsTest.
        assertEquals(5, ZallanoDetector.peakFrequency, 1.6);
        // With the accelerometer as the only source, the reported peak is exactly its own peak.
        assertEquals(ZallanoDetector.altPeakLevel, ZallanoDetector.peakLevel, 0);
        assertEquals(95, ZallanoDetector.loadLevelLimits(context)[0]);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.layoutSensor).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.layoutMic).getVisibility());
        assertEquals(ZallanoDetector.fftSize, ((LineChartView) host.activity.findViewById(R.id.chartSensor_OSC))
                .getLineChartData().lines.get(0).points.size());

        chooseSource(0);
        host.run(1500);
        // Source 0 releases the accelerometer, so the window captured here must still be the
        // newest one a second later.
        double[] window = ReferenceCurve.samples;
        host.run(1000);
        assertSame("a released accelerometer hands on nothing", window, ReferenceCurve.samples);
        assertFalse(sharedSpectra().contains("Accelerometer"));
        host.service.destroy();
        host.service = null;
        assertFalse(shadowOf(sensors).hasListener(null));
    }

    @Test
    public void bothSourcesCombineAsTheConjunctionSaysAndDisagreeingPeaksAreSuppressed() {
        shadowOf(sensors).addSensor(accelerometer);
        microphone.play(sine(12, 16000));
        start(true).run(1500);
        chooseSource(2);
        shake(5, 3, 3000);
        assertNotNull(ZallanoDetector.spectrumLevels);
        assertNotNull(ZallanoDetector.altSpectrumLevels);
        assertTrue("quieter wins, 12.5 Hz and 5 Hz disagree: below the floor",
                ZallanoDetector.peakLevel < ZallanoDetector.loadLevelLimits(context)[0]);

        // With conjunction 1 the louder source wins, which the next check compares against both
        // smoothers.
        AppUtils.storeIntPref(context, "SOURCE_CONJUNCTION", 1);
        AppUtils.storeIntPref(context, "GET_SPECTRUM", 1);
        shake(5, 3, 1500);
        assertEquals(Math.max(ZallanoDetector.mainSmoother.peakMagnitude, ZallanoDetector.altSmoother.peakMagnitude),
                ZallanoDetector.peakLevel, 0);
        // Starts at the lowest int so any spectrum value replaces it; an empty spectrum would
        // leave it there and fail the check.
        int exported = Integer.MIN_VALUE;
        for (int v : EventLogHelper.spectrum) exported = Math.max(exported, v);
        // The log keeps levels as ints in tenths, truncated: a peak of 81.37 is logged as 813.
        assertEquals("the logged spectrum takes the louder source too", (int) (10.0 * ZallanoDetector.peakLevel), exported);
    }
}
