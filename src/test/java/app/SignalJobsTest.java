/*
 * Robolectric tests that play 8000 Hz samples into the shared test microphone and check what the
 * signal tab, the share button and the transfer tab produce. The first test checks the peak texts
 * and the chart peak for a 12 Hz sine, then the overload background for a clipped square wave. The
 * transfer test clamps the two seek bars against each other, applies an attenuator, and measures
 * the pitch of the PCM written to AudioTrack by counting zero crossings.
 */
package app;

import android.graphics.drawable.ColorDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

import chartlibrary.model.PointValue;
import chartlibrary.view.LineChartView;
import host.HostTest;
import system.AppUtils;
import system.CViewPager;
import zallano.ZallanoDetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignalJobsTest extends HostTest {

    @Test
    public void signalTabShowsSpectrumPeakTextsAndOverloadBackground() {
        // One second of a 12 Hz sine at amplitude 16000, well inside the 16-bit range.
        microphone.play(sine(12, 16000));
        start(true).run(3500);
        assertEquals("Fmax=12.5Hz", text(R.id.textData0));
        assertTrue(text(R.id.textData1).startsWith("Smax="));
        assertTrue(text(R.id.textData3).startsWith("S/N="));
        PointValue peak = null;
        for (PointValue p : ((LineChartView) host.activity.findViewById(R.id.chartUS_SA)).getLineChartData().lines.get(0).points)
            if (peak == null || p.getY() > peak.getY()) peak = p;
        // The 1.6 Hz tolerance lets the peak fall on a neighbouring spectrum bin.
        assertEquals(12.5, peak.getX(), 1.6);
        assertEquals(View.GONE, host.activity.findViewById(R.id.layoutSensor).getVisibility());

        // 400 samples at +32000 then 400 at -32000, close to the 16-bit limit, which should turn
        // the chart background to the overload colour.
        short[] clipped = new short[800];
        for (int k = 0; k < clipped.length; ++k) clipped[k] = (short) (k < 400 ? 32000 : -32000);
        microphone.play(clipped);
        host.run(2500);
        assertEquals(context.getResources().getColor(R.color.overload),
                ((ColorDrawable) host.activity.findViewById(R.id.chartUS_SA).getBackground()).getColor());
    }

    @Test
    public void shareButtonHandsTheSpectrumCsvToAChooser() throws Exception {
        microphone.play(sine(12, 16000));
        start(true).run(3500);
        // The shared text holds CRLF-separated rows: frequencies first, then levels.
        String[] rows = sharedSpectra().trim().split("\r\n");
        assertEquals(2, rows.length);
        assertTrue(rows[0].startsWith("Microphone Spectrum: Frequency (Hz);"));
        assertTrue(rows[1].startsWith("Microphone Spectrum: Level (dB SPL);"));
        // The same field count in both rows pairs each level with a frequency.
        assertEquals(rows[0].split(";").length, rows[1].split(";").length);
    }

    @Test
    public void transferKeepsBandsApartAndPlaysTheInfrasoundInTheAudibleBand() {
        microphone.play(sine(12, 16000));
        start(true).run(1500);
        ((CViewPager) host.activity.findViewById(R.id.pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(R.id.textTransferDescription).startsWith("The infrasonic band below 30Hz"));
        SeekBar low = (SeekBar) host.activity.findViewById(R.id.seekBarLowFreq);
        SeekBar high = (SeekBar) host.activity.findViewById(R.id.seekBarHighFreq);
        // High is set below the new low. On release, low is pulled to 39, one step under high's
        // 40, and the band start becomes 300 + 30 × 39 = 1470 Hz.
        high.setProgress(40);
        low.setProgress(50);
        shadowOf(low).getOnSeekBarChangeListener().onStopTrackingTouch(low);
        assertEquals(39, AppUtils.getIntPref(context, "TRANSFER_FREQ_LOW_PROGRESS", 0));
        assertEquals(300 + 30 * 39, ZallanoDetector.bandStartHz);
        // The opposite case: releasing high at 5 while low is 10 raises high to 11, one step above
        // low.
        low.setProgress(10);
        high.setProgress(5);
        shadowOf(high).getOnSeekBarChangeListener().onStopTrackingTouch(high);
        assertEquals(11, high.getProgress());
        high.setProgress(90);
        ((Spinner) host.activity.findViewById(R.id.spinnerAttenuator)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppUtils.getIntPref(context, "ATTENUATOR", 0));
        assertEquals(0.475f, ZallanoDetector.normalizeGain, 1e-6);
        assertTrue(text(R.id.textTransferDescription).contains("between 600Hz and 3000Hz"));

        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack while the switch is on. It is removed in
        // finally so it cannot leak into later tests.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, android.media.AudioFormat f) -> pcm.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            click(R.id.switchOnOff);
            assertTrue(ZallanoDetector.useFft);
            host.run(2500);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        byte[] b = pcm.toByteArray();
        assertTrue(b.length >= 4 * 4096);
        // Reads the first 16-bit little-endian sample of each 4-byte frame. Each cycle crosses
        // zero twice, so at 8000 frames a second, 1000 crossings in 4096 frames give 500 × 8000 /
        // 4096 ≈ 977 Hz.
        int crossings = 0, frames = 4096;
        for (int k = 1; k < frames; ++k) {
            // The low byte is masked to stay unsigned, and the shifted high byte keeps its sign,
            // which rebuilds the signed short.
            short a = (short) ((b[4 * k - 4] & 0xff) | (b[4 * k - 3] << 8)), c = (short) ((b[4 * k] & 0xff) | (b[4 * k + 1] << 8));
            if ((a < 0) != (c < 0)) crossings++;
        }
        double hz = crossings / 2.0 * 8000 / frames;
        assertTrue("tone at " + hz + " Hz", hz > 600 && hz < 3000);
        ((Switch) host.activity.findViewById(R.id.switchOnOff)).setChecked(false);
        assertFalse("dragged off", ZallanoDetector.useFft);
    }
}
