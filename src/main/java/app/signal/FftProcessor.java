/*
 * Computes magnitude spectra of sample blocks with an in-place radix-2 FFT. The constructor fixes
 * the block size, window type and copy mode, then initTables precomputes the twiddle factors, the
 * first half of the window and the gain divisor. spectrum and spectrumShort wrap the first size
 * samples as Complex values and pass them to computeSpectrum, which can remove the mean, runs fft
 * (window, bit reversal, butterflies) and returns magnitudes in dB or divided by gain. The
 * gain-divided magnitudes are also left in the static normalized array, which every instance
 * overwrites. ifft reuses fft through conjugation, with the window switched off for that call.
 */
package app.signal;

public class FftProcessor {

    /**
     * Overwritten by each computeSpectrum call on any instance; it always holds magnitude divided
     * by gain, even when the returned array is in dB.
     */
    public static double[] normalized;

    // dzielnik normalizacji widma
    private int gain = 400;
    //Window - typy okien do analizy
    private int windowType = 0;
    // kopiowanie danych wejściowych (<= 0 - praca na kopii)
    private int copyInput = 1;

    // rozmiar fourier transform points
    // wartość poczatkowa 128
    private int size = 128;
    // tablice
    private double[] cosTable;
    private double[] sinTable;
    private double[] windowCoefficients;


    /**
     * A size of zero or less keeps the default of 128. The size is only checked for being a power
     * of two later, inside fft, which throws there.
     */
    public FftProcessor(int fftSize, int windowTypeFft, int copyInputFft) {

        // zatwierdzenie rozmiaru
        if (fftSize > 0) {
            this.size = fftSize;
        }
        // zatwierdzenie typu okna
        this.windowType = windowTypeFft;
        // zatwierdzenie trybu kopiowania danych wejściowych
        this.copyInput = copyInputFft;

        initTables();
    }

    /**
     * Inicjalizacja tablic
     */
    private void initTables() {
        // tablice współczynników obrotu
        double twoPi = 2.0 * Math.PI;
        int N = size;
        // Only N/2 twiddle factors are needed; entry i is e^(-2πi·i/N), so for N = 8 and i = 2 the
        // entry is cos = 0, sin = -1.
        cosTable = new double[N / 2];
        sinTable = new double[N / 2];
        for (int i = 0; i < N / 2; i++) {
            cosTable[i] = Math.cos(-twoPi * i / (double) N);
            sinTable[i] = Math.sin(-twoPi * i / (double) N);
        }

        if (windowType > 0) {
            // tablica współczynników okna
            windowCoefficients = new double[size / 2];
            switch (windowType) {
                case 1:
                    for (int i = 0; i < N / 2; i++)
                        windowCoefficients[i] = 0.5 - 0.5 * Math.cos(twoPi * i / (N - 1));
                    // Every windowed case lowers the divisor to 100; without a window it stays at
                    // 400.
                    gain = 100;
                    break;
                case 2:
                    for (int i = 0; i < N / 2; i++)
                        windowCoefficients[i] = 0.54 - 0.46 * Math.cos(twoPi * i / (N - 1));
                    gain = 100;
                    break;
                case 3:
                    for (int i = 0; i < N / 2; i++)
                        windowCoefficients[i] = 0.42 - 0.5 * Math.cos(twoPi * i / (N - 1)) +
                                0.08 * Math.cos(2.0 * twoPi * i / (N - 1));
                    gain = 100;
                    break;
                case 4:
                    for (int i = 0; i < N / 2; i++)
                        windowCoefficients[i] = 0.355768 - 0.487396 * Math.cos(twoPi * i / (N - 1)) +
                                0.144232 * Math.cos(2.0 * twoPi * i / (N - 1)) -
                                0.012604 * Math.cos(3.0 * twoPi * i / (N - 1));
                    gain = 100;
                    break;
                case 5:
                    for (int i = 0; i < N / 2; i++)
                        windowCoefficients[i] = 0.3635819 - 0.4891775 * Math.cos(twoPi * i / (N - 1)) +
                                0.1365995 * Math.cos(2.0 * twoPi * i / (N - 1)) -
                                0.0106411 * Math.cos(3.0 * twoPi * i / (N - 1));
                    gain = 100;
                    break;
                case 6:
                    for (int i = 0; i < N / 2; i++)
                        windowCoefficients[i] = 0.35875 - 0.48829 * Math.cos(twoPi * i / (N - 1)) +
                                0.14128 * Math.cos(2.0 * twoPi * i / (N - 1)) -
                                0.01168 * Math.cos(3.0 * twoPi * i / (N - 1));
                    gain = 100;
                    break;
                case 7:
                    for (int i = 0; i < N / 2; i++)
                        windowCoefficients[i] = 1.0 - 1.93 * Math.cos(twoPi * i / (N - 1)) +
                                1.29 * Math.cos(2.0 * twoPi * i / (N - 1)) -
                                0.388 * Math.cos(3.0 * twoPi * i / (N - 1)) +
                                0.028 * Math.cos(4.0 * twoPi * i / (N - 1));
                    gain = 100;
                    break;
            }
        }
    }

    /**
     * With removeDc the caller's Complex objects are changed in place. Returns null when fewer
     * than size values are given.
     */
    private double[] computeSpectrum(Complex[] x, boolean real, boolean dbOut, double dbOffset, boolean removeDc) {
        Complex[] values;

        if (removeDc) {
            values = removeMean(x);
        } else {
            values = x;
        }

        if (size > values.length) return null;

        values = fft(values);

        // dla sygnału rzeczywistego wynik ma połowę rozmiaru; size zostaje bez zmian
        int numPoints = real ? size / 2 : size;

        // real halves the output because the upper half of a real signal's spectrum mirrors the
        // lower half; for size 128 this gives 64 points.
        double[] s = new double[numPoints];
        normalized = new double[numPoints];

        for (int i = 0; i < numPoints; i++) {
            s[i] = values[i].magnitude();
            normalized[i] = s[i] / gain;
        }
        // In dB, magnitude 1000 with offset 0 gives 60; a zero magnitude gives negative infinity.
        // Otherwise the returned array is the same object as the static normalized field.
        if (dbOut == true) {
            for (int i = 0; i < numPoints; i++) {
                s[i] = 20 * Math.log10(s[i]) - dbOffset;
            }
        } else s = normalized;

        return s;
    }

    /**
     * Uses z.length as N, scaling elements i and N-1-i by the same coefficient and replacing them
     * with new Complex objects; for an odd length the middle element is left as it is.
     */
    private void applyWindow(Complex[] z) {
        if (windowType > 0) {
            int N = z.length;
            for (int i = 0; i < N / 2; i++) {
                z[i] = z[i].scale(windowCoefficients[i]);
                z[N - 1 - i] = z[N - 1 - i].scale(windowCoefficients[i]);
            }
        }
    }

    /**
     * The real argument is passed on as the dB flag, so the result is in dB only when it is true.
     */
    public double[] spectrumDb(double[] x, boolean real, double dbOffset) {
        return spectrum(x, real, dbOffset, false);
    }

    /**
     * Samples beyond size are ignored. Because a fresh Complex array is built here, the caller's
     * array is never changed, whatever the copy mode.
     */
    public double[] spectrum(double[] x, boolean real, double dbOffset, boolean removeDc) {
        if (size > x.length) return null;

        Complex[] values = new Complex[size];
        int i;
        for (i = 0; i < size; i++) values[i] = new Complex(x[i], 0);

        // sygnał zawsze rzeczywisty, parametr real decyduje o wyniku w dB
        double[] s = computeSpectrum(values, true, real, dbOffset, removeDc);

        return s;
    }

    public double[] spectrumShort(short[] x, boolean real, double dbOffset) {
        if (size > x.length) return null;

        Complex[] values = new Complex[size];
        int i;
        for (i = 0; i < size; i++) values[i] = new Complex(x[i], 0);

        // sygnał zawsze rzeczywisty, parametr real decyduje o wyniku w dB
        double[] s = computeSpectrum(values, true, real, dbOffset, false);

        return s;

    }

    /**
     * With copyInput of zero or less, the first size elements are copied; otherwise the caller's
     * array is transformed in place and returned.
     */
    public Complex[] fft(Complex[] z1) {
        if (size > z1.length) return null;

        // copy-in
        int i;
        Complex[] z;
        if (copyInput <= 0) {
            // praca na kopii danych wejściowych
            z = new Complex[size];
            for (i = 0; i < size; i++) {
                z[i] = new Complex(z1[i].real, z1[i].imag);
            }
        } else {
            z = z1;
        }

        // apply windowing function to time domain to control spectral peak spill-out
        applyWindow(z);

        // liczba etapów FFT (log2 z rozmiaru)
        int n = (int) (Math.log(size) / Math.log(2.0));
        // For size 128, n is 7 and 1 << 7 matches; for size 100, n is 6, 64 differs, and the call
        // throws.
        if (size != (1 << n)) {
            throw new RuntimeException("CFft2 length must be power of 2");
        }

        // bit-reverse
        int j = 0;
        int n2 = size / 2;
        double tmpR, tmpI;
        for (i = 1; i < size - 1; i++) {
            int n1 = n2;
            while (j >= n1) {
                j = j - n1;
                n1 = n1 / 2;
            }
            j = j + n1;

            if (i < j) {
                tmpR = z[i].real;
                z[i].real = z[j].real;
                z[j].real = tmpR;
                tmpI = z[i].imag;
                z[i].imag = z[j].imag;
                z[j].imag = tmpI;
            }
        }
        // FFT
        int n1 = 0;
        int n3 = 1;
        // Stage i joins blocks of n1 points into blocks of n3 = 2·n1. The twiddle index advances
        // by 2^(n-i-1) so it stays below N/2: for N = 8, stage 0 uses only index 0 and stage 2
        // uses indices 0 to 3.
        for (i = 0; i < n; i++) {
            n1 = n3;
            n3 = n3 + n3;

            int kCount = 0;
            for (j = 0; j < n1; j++) {
                double c = cosTable[kCount];
                double s = sinTable[kCount];
                kCount = kCount + (1 << (n - i - 1));

                for (int i1 = j; i1 < size; i1 = i1 + n3) {
                    int i2 = i1 + n1;
                    // The rotated odd element is subtracted into i2 and added into i1, both in
                    // place, so no extra array is needed.
                    tmpR = c * z[i2].real - s * z[i2].imag;
                    tmpI = s * z[i2].real + c * z[i2].imag;
                    z[i2].real = z[i1].real - tmpR;
                    z[i2].imag = z[i1].imag - tmpI;
                    z[i1].real = z[i1].real + tmpR;
                    z[i1].imag = z[i1].imag + tmpI;
                }
            }
        }

        return z;
    }

    /**
     * Computes the inverse as conj(fft(conj(z))) / N. The conjugated copies keep the caller's
     * array unchanged.
     */
    public Complex[] ifft(Complex[] z) {
        int N = z.length;
        Complex[] mag = new Complex[N];

        // Complex conjugation
        int i;
        for (i = 0; i < N; i++) {
            mag[i] = z[i].conjugate();
        }

        // Perform forward FFT with conjugated input, without the window
        int type = windowType;
        // The window is switched off for this call and then restored, so the inverse is not
        // windowed.
        windowType = 0;
        mag = fft(mag);
        windowType = type;

        // Complex conjugation again
        for (i = 0; i < N; i++) {
            mag[i] = mag[i].conjugate();
        }

        // Scale output
        for (i = 0; i < N; i++) {
            mag[i] = mag[i].scale(1.0f / N);
        }

        return mag;
    }

    /**
     * Subtracts the mean of the real parts and of the imaginary parts from each element in place,
     * then returns the same array; reals 1, 2, 3 have mean 2 and become -1, 0, 1.
     */
    public Complex[] removeMean(Complex[] z) {
        int N = z.length;
        double sumR = 0;
        double sumI = 0;
        for (Complex c : z) {
            sumR += c.real;
            sumI += c.imag;
        }
        double meanR = sumR / N;
        double meanI = sumI / N;
        for (Complex c : z) {
            c.real = c.real - meanR;
            c.imag = c.imag - meanI;
        }
        return z;
    }
}
