/*
 * Plain JUnit tests, with no Android runtime, of the FFT, its inverse, the size check, and
 * SpectrumStats' peak search over part of a spectrum.
 */
package app.signal;

import org.junit.Test;

import static org.junit.Assert.*;

public class SignalMathTest {

    @Test
    public void sineSpectrumPeaksAtItsBinAndIfftUndoesFftWhateverTheWindow() {
        int n = 256;
        double[] x = new double[n];
        // Ten whole cycles over 256 samples put the energy in bin 10.
        for (int i = 0; i < n; ++i) x[i] = Math.sin(2 * Math.PI * 10 * i / n);
        FftProcessor processor = new FftProcessor(n, 0, 0);
        double[] s = processor.spectrum(x, false, 0, false);
        // A delta of 0 demands an identical result, so a second run on the same processor must not
        // be changed by anything left from the first.
        assertArrayEquals("again on the same processor", s, processor.spectrum(x, false, 0, false), 0);
        assertEquals(n / 2, s.length);
        int peak = 0;
        for (int i = 1; i < s.length; ++i) if (s[i] > s[peak]) peak = i;
        assertEquals(10, peak);

        Complex[] z = new Complex[n];
        for (int i = 0; i < n; ++i) z[i] = new Complex(x[i], 0);
        // The inverse uses a processor built with a different second argument, yet must return the
        // input to within 1e-6.
        Complex[] back = new FftProcessor(n, 3, 0).ifft(processor.fft(z));
        for (int i = 0; i < n; ++i) assertEquals(x[i], back[i].real, 1e-6);
    }

    @Test(expected = RuntimeException.class)
    public void sizeThatIsNoPowerOfTwoThrows() {
        Complex[] z = new Complex[12];
        for (int i = 0; i < 12; ++i) z[i] = new Complex(i, 0);
        new FftProcessor(12, 0, 0).fft(z);
    }

    @Test
    public void analyzePeakFindsPeakAverageAndFrequencyOverTheSubRange() {
        SpectrumStats stats = new SpectrumStats();
        // binWidth is static, so the value is shared by every SpectrumStats.
        SpectrumStats.binWidth = 800;
        double[] v = {50, 1, 2, 9, 4, 50};
        // Range 1 to 5 leaves out the two 50s at the ends. The average of 1, 2, 9 and 4 is 4, and
        // peak index 3 gives 3 × 800 / 12 = 200 Hz.
        stats.analyzePeak(v, 1, 5);
        assertEquals(9, stats.peakMagnitude, 0);
        assertEquals(4, stats.average, 1e-9);
        assertEquals(3 * 800 / 12.0, stats.peakFrequency, 1e-9);
    }
}
