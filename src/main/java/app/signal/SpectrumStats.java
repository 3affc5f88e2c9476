package app.signal;

/**
 * Klasa przechowująca statystyki widma sygnałów jak Moc czy Częstotliwość
 */
public class SpectrumStats {
    // tag klasy
    private final String TAG = "AVER";
    // wskaźnik na lokalizcję bufora
    public double[] buffer;
    // wskaźnik na bufor roboczy
    private double[] workBuffer;
    // tryb uśredniania
    private int mode;
    // definiowanie rozmiaru uśredniania
    private int limit;

    // flaga zezwolenia
    private boolean ready;

    // współczynnik przeliczenia indeksu punktu na częstotliwość
    public static double binWidth = 0;

    /**
     * Static, so it is shared by every instance.
     */
    public static int counter = 0;

    // zmienne
    public double average;
    public double peakFrequency;
    public double peakMagnitude;
    public double peakDb;

    /**
     * Konstruktor bezparametrowy
     */
    public SpectrumStats() {
        buffer = null;
        workBuffer = null;
        mode = 0;
        ready = false;
    }

    /**
     * Metoda konfigurująca tryb i rozmiar uśredniania
     * @param averaging - tryb uśredniania (0 - usuwa bufor, 4 - zeruje bufor bez zmiany trybu)
     * @param limit - rozmiar uśredniania (-1 - bez zmiany)
     */
    public void configure(int averaging, int limit) {

        // Mode 4 resets the buffer only and keeps the previous mode; any other value becomes the
        // mode.
        if (averaging != 4) mode = averaging;
        // -1 keeps the current limit.
        if (limit != -1) this.limit = limit;

        if (averaging == 0) {
            buffer = null;
        } else if (averaging == 4) {
            if (buffer != null) {
                // Zeroes in place, so holders of the public buffer reference see the cleared
                // values.
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = 0;
                }
            }
        }
    }

    /**
     * Szukanie punktu o największej wartości (PEAK)
     * @param values - tablica z danymi
     * @param offset - przesunięcie
     * @param length - indeks końcowy (0 - do końca tablicy)
     */
    public void analyzePeak(double[] values, int offset, int length) {

        // jeśli dane są poprawne
        if ((values != null) && (values.length > offset) && (length <= values.length)) {

            // n is the full array length and is used for the frequency scale even when length is
            // smaller.
            int n = values.length;
            // Zero means up to the end of the array; length is an end index, not a count.
            if (length == 0) length = n;

            // szukanie maksymalnej wartości
            double local = values[offset];
            // The sum starts with the first value, so the mean covers offset to length-1
            // inclusive.
            double moc = local;
            int peak = offset;
            for (int i = offset + 1; i < length; i++) {
                moc += values[i];
                if (values[i] > local) {
                    local = values[i];
                    peak = i;
                }
            }

            peakMagnitude = local;
            if (binWidth != 0) {
                // Scaled by twice the array length; e.g. peak 10, binWidth 44100, n 512 gives
                // 10*44100/1024 ≈ 430.7.
                peakFrequency = (peak * binWidth) / (n * 2);
            }

            // wyznaczanie średniej
            average = moc / (length - offset);
            // peakDb
            peakDb = 20 * Math.log10(peakMagnitude / average);
        }
    }


}
