/*
 * Captures audio with AudioRecord, reduces each block to fftSize samples, turns the block into dB
 * spectra, finds a peak inside a low-frequency window and keeps alarm percentages, and can also
 * synthesize and play test or sonified signals. A constructor loads static settings from
 * preferences and calls initRecorder. start then runs a capture thread that fills recordBuffer and
 * hands off to processSamples, which broadcasts that data are ready. A later updateSpectrum call
 * reads the shared static samples array and writes its results into other static fields, so all
 * instances and callers share one set of spectra, limits and history. Playback runs through
 * buildTone, which fills pcmBuffer, and then playTone, which sends it to an AudioTrack.
 */
package zallano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.microcadsystems.serge.infrasounddetector.R;

import app.signal.Complex;

import app.signal.FftProcessor;

import app.signal.SpectrumStats;

import sensor.ReferenceCurve;

import service.HeavyService;

import system.AppUtils;

import system.EventLogHelper;

public class ZallanoDetector {

    /**
     * Indexed by the position chosen in the SOURCE preference, so the order here must match that
     * preference list.
     */
    public static final int[] audioSources = new int[] {MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION};
    /**
     * lowFreq is the upper edge and lowFreqIs the lower edge, in Hz, of the analysed band;
     * freqToBin, freqToBinLow and updateSpectrum turn them into bin indices.
     */
    public static int lowFreq, lowFreqIs = 4;
    /**
     * Number of minBufferSize-sized reads thrown away right after recording starts.
     */
    private static int readCount = 5;
    public static int fullScale = 65536;
    /**
     * Integer limits derived from fullScale: 65536 / 2.4 truncates to 27306, 65536 / 6 to 10922
     * and 65536 / 20 to 3276; classifyAmplitude compares the sample extremes against
     * halfScaleLimit.
     */
    private static int halfScaleLimit = (int)(fullScale / 2.4), sixthScaleLimit = fullScale / 6, twentiethScaleLimit = fullScale / 20;
    /**
     * When true, updateSpectrum analyses the whole spectrum instead of the lowFreqIs to lowFreq
     * window.
     */
    public static boolean fullRange = false;
    /**
     * Shared input to updateSpectrum; after processSamples it holds exactly fftSize samples, and
     * in non-decimated start-stop mode it is the same array as recordBuffer.
     */
    public static short[] samples;
    private static short minSample, maxSample;
    public static int alarmLevel = 0, bandStartHz, bandStopHz;
    public static double[] magnitudeSpectrum = null, spectrumLevels = null, altSpectrumLevels = null, altMagnitudeSpectrum = null, referenceSpectrum = null, scratchBuffer = null;
    public static float normalizeGain = 0.95f;
    public static boolean playbackEnabled = true;
    /**
     * rateDivisor sets the decimation: the default 8000 Hz preference gives 8000 / 800 = 10 raw
     * samples per analysed sample, so sampleRate becomes 800 Hz.
     */
    private static int chirpMs = 350, gapMs = 1, chirpFreqHz = 21000, rateDivisor = 800, msPerSecond = 1000;
    /**
     * sampleRate is the rate after decimation, which initRecorder sets to the recording rate
     * divided by decimation; fftSize is the number of analysed samples per block.
     */
    public static int sampleRate = 44100, fftSize = 8192, decimation = 1;
    /**
     * referenceRate is the output rate for sonified playback and the base of its band mapping;
     * nominalSampleRate drives the tone generators and the secondary constructor.
     */
    private static int nominalSampleRate = 44100, referenceRate = 8000;
    /**
     * Half of 44100, so 22050 Hz.
     */
    public static final int nyquistHz = nominalSampleRate / 2;
    /**
     * Turns on sonification in updateSpectrum and switches applyFilterWithThreshold to its
     * band-mapping branch.
     */
    public static boolean useFft = false;
    /**
     * Peak and noise values in dB for the main and alt sources, overwritten by each
     * updateSpectrum; the alt values come from ReferenceCurve.samples.
     */
    public static double peakLevel = -96.000000, noiseLevel, altPeakLevel, altNoiseLevel, peakFrequency = 0, altPeakFrequency = 0, spareLevel = 0;
    /**
     * These rings are sized by initRecorder; historyIndex points at the newest entry because
     * updateSpectrum advances it before writing.
     */
    public static double[] frequencyHistory;
    public static int historyIndex = 0;
    public static int[] alarmHistory;
    /**
     * Both are configured with (3, 8) in initRecorder and read after analyzePeak for peak
     * frequency, peak magnitude and average.
     */
    public static SpectrumStats mainSmoother = new SpectrumStats(), altSmoother = new SpectrumStats();
    // 0: recording in start-stop mode, 1: ready or recording continuously, 2: error
    public int status;
    private AudioRecord recorder;
    private AudioTrack player = null;
    private int minBufferSize = 0;
    /**
     * Raw samples: fftSize * decimation in start-stop mode and twice that in continuous mode,
     * allocated by the capture thread.
     */
    private short[] recordBuffer;
    private Thread recordThread = null;
    private boolean recording = false;
    /**
     * playbackSamples is written by updateSpectrum and consumed by buildTone type 2; pcmBuffer is
     * the last PCM built and is what playTone plays.
     */
    private static double[] playbackSamples;
    private static byte[] pcmBuffer;
    /**
     * Write position in recordBuffer during capture; assembleSamples also uses it as the start
     * point of its wrap-around read.
     */
    private int readPos;
    Context context;

    /**
     * Sets decimation before initRecorder because initRecorder divides the rate by it. It passes
     * -1 as the source, so no AudioRecord is created and start would report error 3. lowFreq is
     * checked afterwards, once sampleRate is known: at 800 Hz the limit is 400, so a stored 500
     * falls back to 30.
     */
    public ZallanoDetector(Context context) {
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lowFreqIs = prefs.getInt("LOW_FREQ_IS", 4);
        fftSize = AppUtils.getChoiceValue(context, "FFT_SIZE", R.array.fft_size2, 0);
        int rate = prefs.getInt("SAMPLE_RATE_HZ", 8000);
        decimation = rate/rateDivisor;
        initRecorder(context, rate, -1);
        lowFreq = prefs.getInt("LOW_FREQ", 30);
        if (lowFreq > sampleRate / 2) lowFreq = 30;
    }

    /**
     * With forMain it also reads the source preference. Otherwise it opens the microphone at 44100
     * Hz and leaves lowFreqIs, fftSize, decimation and lowFreq as the static fields already hold
     * them, so sampleRate becomes 44100 divided by the current decimation.
     */
    public ZallanoDetector(Context context, boolean forMain) {
        if (forMain) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int audioSource = audioSources[AppUtils.getChoiceIndex(context, "SOURCE", R.array.source)];
            lowFreqIs = prefs.getInt("LOW_FREQ_IS", 4);
            fftSize = AppUtils.getChoiceValue(context, "FFT_SIZE", R.array.fft_size2, 0);
            int rate = prefs.getInt("SAMPLE_RATE_HZ", 8000);
            decimation = rate/rateDivisor;
            initRecorder(context, rate, audioSource);
            lowFreq = prefs.getInt("LOW_FREQ", 30);
            if (lowFreq > sampleRate / 2) lowFreq = 30;
        } else initRecorder(context, nominalSampleRate, MediaRecorder.AudioSource.MIC);
    }

    // type 0: short tone burst, 1: pulse built from the selected bands and tones, 2: filtered spectrum playback
    public static void buildTone(Context context, int type) {
        // A null context leaves pcmBuffer unchanged.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            double soundArray[] = null, minV = 0.000000, maxV = 0.000000;
            switch (type) {
                case 0: {
                    // A 350 ms burst at 44100 Hz is 15435 samples, and the gap is 44 samples. All
                    // but the last 44 samples carry the 21000 Hz sine, and the gap stays silent.
                    int chirpSamples = chirpMs * nominalSampleRate / msPerSecond, gapSamples = gapMs * nominalSampleRate / msPerSecond;
                    soundArray = new double[chirpSamples];
                    for (int i = 0; i < chirpSamples; ++i) {
                        if (i >= chirpSamples - gapSamples) {
                            soundArray[i] = 0.0;
                        } else {
                            soundArray[i] = (float) Math.sin(2.0 * Math.PI * i * chirpFreqHz / nominalSampleRate);
                        }
                    }
                    break;
                }

                case 1: {
                    // The pulse length comes from an integer resource array indexed by the
                    // PULSE_DURATION preference.
                    int pulseMs = context.getResources().getIntArray(R.array.integer_pulse_duration)[prefs.getInt("PULSE_DURATION", 0)];
                    int bins = fftSize / 2;
                    // Example: fftSize 8192 gives 4096 bins; a 1000 ms pulse gives 0.5 + 44100 *
                    // 1000 / 4096000 ≈ 11.27, so 11 repetitions of the 4096-sample period, and
                    // never more than 40.
                    int loops = (int) (0.5 + nominalSampleRate * (float) pulseMs / (bins * msPerSecond));
                    if (loops > 40) loops = 40;
                    Log.i("AUDIO", "#################################################### LOOP: " + bins + ":" + loops);
                    referenceSpectrum = new double[bins / 2];
                    Complex frequency[] = new Complex[bins];
                    for (int i = 0; i < bins; ++i) frequency[i] = new Complex(0, 0);
                    if (prefs.getInt("CHECK_BAND1", 0) > 0) {
                        // Preference frequencies in Hz map to indices as f * bins / 44100, so 1000
                        // Hz with 4096 bins lands on index 92; a stop at or below start still
                        // marks one index.
                        int start = prefs.getInt("BAND1_START", 0) * bins / nominalSampleRate;
                        int stop = prefs.getInt("BAND1_STOP", 0) * bins / nominalSampleRate;
                        if (stop <= start) stop = start + 1;
                        for (int i = start; i < stop; ++i) frequency[i] = new Complex(1, 0);
                    }
                    if (prefs.getInt("CHECK_BAND2", 0) > 0) {
                        int start = prefs.getInt("BAND2_START", 0) * bins / nominalSampleRate;
                        int stop = prefs.getInt("BAND2_STOP", 0) * bins / nominalSampleRate;
                        if (stop <= start) stop = start + 1;
                        for (int i = start; i < stop; ++i) frequency[i] = new Complex(1, 0);
                    }
                    if (prefs.getInt("CHECK_TONE1", 0) > 0) {
                        // Each enabled tone marks one index by the same mapping; overlapping band
                        // and tone marks simply stay 1.
                        int tone = prefs.getInt("TONE1", 0) * bins / nominalSampleRate;
                        frequency[tone] = new Complex(1, 0);
                    }
                    if (prefs.getInt("CHECK_TONE2", 0) > 0) {
                        int tone = prefs.getInt("TONE2", 0) * bins / nominalSampleRate;
                        frequency[tone] = new Complex(1, 0);
                    }
                    if (prefs.getInt("CHECK_TONE3", 0) > 0) {
                        int tone = prefs.getInt("TONE3", 0) * bins / nominalSampleRate;
                        frequency[tone] = new Complex(1, 0);
                    }
                    if (prefs.getInt("CHECK_TONE4", 0) > 0) {
                        int tone = prefs.getInt("TONE4", 0) * bins / nominalSampleRate;
                        frequency[tone] = new Complex(1, 0);
                    }

                    // referenceSpectrum keeps the first half of the flat 0/1 spectrum, taken
                    // before the inverse transform.
                    for (int i = 0; i < bins / 2; ++i) referenceSpectrum[i] = frequency[i].real;
                    Complex[] timeFunction = (new FftProcessor(bins, 0, 0)).ifft(frequency);
                    for (int i = 0; i < bins; ++i) {
                        if (i == 0) minV = maxV = timeFunction[i].real;
                        else {
                            if (timeFunction[i].real > maxV) maxV = timeFunction[i].real;
                            if (timeFunction[i].real < minV) minV = timeFunction[i].real;
                        }
                    }
                    // The time signal is scaled so its largest absolute real value equals
                    // normalizeGain, 0.95, which leaves headroom below full scale once it is
                    // converted to 16 bits.
                    double gain = Math.max(Math.abs(maxV), Math.abs(minV));
                    gain = normalizeGain / gain;
                    // The single period is repeated loops times, so the pulse lasts about bins *
                    // loops / 44100 seconds.
                    soundArray = new double[bins * loops];
                    for (int loop = 0; loop < loops; ++loop)
                        for (int i = 0; i < bins; ++i)
                            soundArray[loop * bins + i] = gain * timeFunction[i].real;
                    break;
                }

                case 2: {
                    // Type 2 only reuses playbackSamples prepared by updateSpectrum; if that is
                    // null, no PCM is built and pcmBuffer keeps its previous content.
                    soundArray = playbackSamples;
                }
            }
            if (soundArray != null) {
                // 16-bit little-endian stereo frames
                pcmBuffer = new byte[soundArray.length * 4];
                int j = 0;
                // CHECK_LEFT and CHECK_RIGHT default to 1, so both channels carry the signal
                // unless a preference turns one off.
                int leftChannel = prefs.getInt("CHECK_LEFT", 1), rightChannel = prefs.getInt("CHECK_RIGHT", 1), s;
                for (double d : soundArray) {
                    // Example: 0.5 * 32767 = 16383.5 casts to 16383 (0x3FFF), written as the byte
                    // 0xFF and then 0x3F.
                    s = (short) (d * Short.MAX_VALUE);
                    if (leftChannel > 0) {
                        pcmBuffer[j++] = (byte) (s & 0x00ff);
                        pcmBuffer[j++] = (byte) ((s & 0xff00) >>> 8);
                    } else {
                        pcmBuffer[j++] = 0;
                        pcmBuffer[j++] = 0;
                    }
                    if (rightChannel > 0) {
                        pcmBuffer[j++] = (byte) (s & 0x00ff);
                        pcmBuffer[j++] = (byte) ((s & 0xff00) >>> 8);
                    } else {
                        pcmBuffer[j++] = 0;
                        pcmBuffer[j++] = 0;
                    }
                }
            }
        }
    }


    /**
     * Returns three dB values: the floor, the floor plus the dynamic range, and the alarm
     * threshold placed THRESHOLD_US percent of the way between them. Each SENSITIVITY_ADJUSTMENT
     * step lowers the floor by 6. Example: microphone source, sensitivity -50, adjustment 0,
     * LEVEL_UNIT 1 and no calibration give a floor of 48; a range of 60 gives 108, and a threshold
     * of 50 gives 48 + 50 * 60 / 100 = 78.
     */
    public static int[] loadLevelLimits(Context context) {
        int dynamicRange = AppUtils.getIntArrayChoice(context, "DYNAMIC_RANGE", R.array.integer_dynamic_range2);
        int levelUnit = AppUtils.getIntPref(context, "LEVEL_UNIT", 1);
        int limits[] = new int[3];

        int soundSource = AppUtils.getChoiceIndex(context, "SOURCE2", R.array.source2);
        // Any source index other than 0, 1 or 2 leaves the floor at 0.
        switch (soundSource) {
            case 0:
                limits[0] = AppUtils.getIntPref(context, "DEFAULT_SENSITIVITY", -50) - AppUtils.getIntPrefOrZero(context, "SENSITIVITY_ADJUSTMENT") * 6;
                // With LEVEL_UNIT 0 the microphone floor gets neither the calibration nor the 98
                // offset.
                if (levelUnit > 0) {
                    limits[0] += AppUtils.getIntPrefOrZero(context, "DBSPL_CALIBRATION");
                    limits[0] += 98;
                }
                break;

            case 1:
                limits[0] = AppUtils.getIntPref(context, "DEFAULT_SENSITIVITY_ACC", -50) - AppUtils.getIntPrefOrZero(context, "SENSITIVITY_ADJUSTMENT") * 6;
                // The accelerometer source always adds its calibration and the fixed 145 offset,
                // whatever LEVEL_UNIT holds.
                limits[0] += AppUtils.getIntPrefOrZero(context, "DBSPL_CALIBRATION_ACC");
                limits[0] += 145;
                break;

            case 2:
                int l = AppUtils.getIntPref(context, "DEFAULT_SENSITIVITY", -50) - AppUtils.getIntPrefOrZero(context, "SENSITIVITY_ADJUSTMENT") * 6;
                if (levelUnit > 0) {
                    l += AppUtils.getIntPrefOrZero(context, "DBSPL_CALIBRATION");
                    l += 98;
                }
                int m = AppUtils.getIntPref(context, "DEFAULT_SENSITIVITY_ACC", -50) - AppUtils.getIntPrefOrZero(context, "SENSITIVITY_ADJUSTMENT") * 6;
                m += AppUtils.getIntPrefOrZero(context, "DBSPL_CALIBRATION_ACC");
                m += 145;
                // With both sources, each floor is computed as in the single-source cases and the
                // lower one is kept.
                limits[0] = l < m ? l : m;
                break;
        }
        limits[1] = limits[0] + dynamicRange;
        int threshold = AppUtils.getIntPref(context, "THRESHOLD_US", 50);
        // Integer arithmetic truncates the threshold toward zero.
        limits[2] = limits[0] + threshold * (limits[1] - limits[0]) / 100;
        return limits;
    }

    // 1 for each sample rate the recorder accepts, 0 otherwise
    public static int[] checkSampleRates(int[] rates) {
        // getMinBufferSize returns a negative error code for unsupported parameters, so only a
        // positive size marks a rate as usable; the result has the same length and order as rates.
        int count = rates.length;
        int[] supported = new int[count];
        for (int i = 0; i < count; ++i) {
            if (AudioRecord.getMinBufferSize(rates[i], AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT) > 0) supported[i] = 1;
        }
        return supported;
    }

    /**
     * Maps lowFreq to an index in a half spectrum of the given length: with length 4096 and
     * sampleRate 800, 2 * 4096 * 30 / 800 = 307.
     */
    public static int freqToBin(int length) {
        return ((2 * length * lowFreq) / sampleRate);
    }

    /**
     * Same mapping for lowFreqIs: 4 Hz gives 2 * 4096 * 4 / 800 = 40.
     */
    public static int freqToBinLow(int length) {
        return ((2 * length * lowFreqIs) / sampleRate);
    }

    /**
     * Levels at or below limits[0] give 0 and levels above limits[1] give 100. Between them the
     * share is truncated, so with limits 48 and 108 a level of 78 gives 50. The division runs only
     * when limits[1] is at least the level, which exceeds limits[0], so the divisor is positive.
     */
    public static int levelPercent(int level, int[] limits) {
        int percent = 0;
        if (level > limits[1]) percent = 100;
        else {
            if (level > limits[0]) {
                percent = 100 * (level - limits[0]) / (limits[1] - limits[0]);
            }
        }
        return percent;
    }

    /**
     * Returns 20 when either extreme goes beyond ±27306, about 83% of the 16-bit maximum, and 5
     * otherwise; the value becomes alarmLevel.
     */
    private int classifyAmplitude(short min, short max) {
        int classification = 0;
        if (max > halfScaleLimit || min < -halfScaleLimit) classification = 20;
        else classification = 5;
        return classification;
    }

    private void initRecorder(Context context, int rate, int audioSource) {
        this.context = context;
        // Alarm delay * 1000 / speed sizes both history rings, with a minimum of 1; values 2 and
        // 100 would give 20 slots. Resetting historyIndex and reallocating the rings discards
        // earlier history.
        int resultInterval = AppUtils.getIntArrayChoice(context, "ALARM_DELAY", R.array.integer_alarm_delay2, 2) * msPerSecond / AppUtils.getIntArrayChoice(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
        if (resultInterval < 1) resultInterval = 1;
        historyIndex = 0;
        alarmHistory = new int[resultInterval];
        frequencyHistory = new double[resultInterval];
        mainSmoother.configure(3, 8);
        altSmoother.configure(3, 8);

        Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++Init() ");
        // decimation must already be set, since the constructors assign it before this call.
        sampleRate = rate / decimation;
        status = 1;
        // Frees any previous recorder and player and ends a running capture; status is set to 1
        // before this call and again inside it, and later failures turn it to 2.
        release();
        // Computed from the raw rate, mono, 16 bits; start also uses it as the length of each
        // discard read.
        minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = null;

        try {
            // A source of -1 creates no recorder, so recorder stays null.
            if (audioSource != -1) {
                recorder = new AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            }
        } catch (IllegalArgumentException ex) {
            status = 2;
            Log.i("AUDIO", "------------------------------------------------------------------ error init: " + ex);
        }

        // If the device builds the recorder but reports another rate, status 2 makes
        // updateSpectrum skip the main spectrum.
        if (recorder != null && rate != recorder.getSampleRate()) {
            status = 2;
            Log.i("AUDIO", "------------------------------------------------------------------2");
        }
    }

    /**
     * Error codes are the numbers callers pass. The broadcast goes out only when DEBUG_MODE is on,
     * except code 41 (startRecording failed), which is always sent.
     */
    private void reportError(int errorNumber) {
        status = 2;
        Log.i("AUDIO", "------------------------------------------------------------------error: " + errorNumber);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean debugMode = prefs.getInt("DEBUG_MODE", 0) > 0 || errorNumber == 41;
        if (debugMode) LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_ERROR").putExtra("error", errorNumber));
    }

    // copies (and averages when decimating) the recorded data into samples
    private boolean assembleSamples() {
        // In start-stop mode the buffer must hold exactly decimation * count raw samples, and in
        // continuous mode twice that; any other size reports one of errors 91 to 94 and leaves
        // samples untouched.
        int count = samples.length;
        if (decimation > 1) {
            if (HeavyService.bStartStopMode) {
                if (recordBuffer.length != decimation * count) {
                    reportError(91);
                    return false;
                }
                int sum;
                for (int i = 0; i < count; ++i) {
                    sum = 0;
                    // Each output sample is the integer mean of decimation consecutive raw
                    // samples: with decimation 10, samples[i] averages raw indices 10i to 10i + 9.
                    for (int j = 0; j < decimation; ++j) sum += recordBuffer[i * decimation + j];
                    samples[i] = (short) (sum / decimation);
                }
            }
            else {
                if (recordBuffer.length != 2*decimation * count) {
                    reportError(92);
                    return false;
                }
                // Continuous mode reads only the first half of recordBuffer, starting at readPos
                // and wrapping at decimation * count, so the raw samples just before readPos come
                // last.
                int sum, posBuf = readPos;
                for (int i = 0; i < count; ++i) {
                    sum = 0;
                    for (int j = 0; j < decimation; ++j) sum += recordBuffer[posBuf + j];
                    samples[i] = (short) (sum / decimation);
                    posBuf += decimation;
                    if(posBuf>=decimation*count) posBuf = 0;
                }
            }
        } else {
            if (HeavyService.bStartStopMode) {
                if (recordBuffer.length != count) {
                    reportError(93);
                    return false;
                }
                // Assigns the array itself, so samples and recordBuffer share storage from then
                // on.
                samples = recordBuffer;
            }
            else {
                if (recordBuffer.length != 2*count) {
                    reportError(94);
                    return false;
                }
                // Same wrap-around read without averaging, wrapping at count.
                int posBuf = readPos;
                for (int i=0;i < count; ++i) {
                    if(posBuf>=count) posBuf = 0;
                    samples[i] = recordBuffer[posBuf++];
                }
            }
        }
        return true;
    }

    /**
     * Runs at the end of a start-stop capture on the recording thread, and on the caller's thread
     * when start is called while a continuous capture is running.
     */
    private void processSamples() {
        int count;

        // A null buffer means no capture thread has allocated one yet.
        if (recordBuffer == null) {
            reportError(8);
            return;
        }
        count = fftSize;
        // Reallocates only when fftSize has changed, so the same array is reused from block to
        // block.
        if (samples == null || samples.length != count) samples = new short[count];
        if(!assembleSamples()) return;
        minSample = samples[0];
        maxSample = minSample;
        for (int i = 0; i < count; ++i) {
            if (samples[i] > maxSample) maxSample = samples[i];
            if (samples[i] < minSample) minSample = samples[i];
        }
        alarmLevel = classifyAmplitude(minSample, maxSample);
        // Tells listeners that the static samples array holds a new block; setting status back to
        // 1 ends the start-stop state 0.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HeavyService.AUDIO_DATA_READY"));
        status = 1;
    }

    /**
     * In start-stop mode each call records one block, and a second call before that thread ends
     * reports error 39. In continuous mode the first call starts a capture thread that keeps
     * running, and later calls only process the latest buffer contents.
     */
    public void start() {
        if (recordThread != null && recordThread.isAlive()) {
            if (HeavyService.bStartStopMode) {
                reportError(39);
                return;
            } else processSamples();
        } else {
            if (recorder == null) {
                reportError(3);
                return;
            }

            // The capture thread is started only when a recorder exists and RECORD_AUDIO is
            // granted.
            if (!AppUtils.checkPermissions(context,new String[]{android.Manifest.permission.RECORD_AUDIO},0)) {
                reportError(31);
                return;
            }

            recordThread = new Thread() {
                @Override
                public void run() {
                    recording = true;
                    // limit caps each read at a quarter second of raw audio: 800 * 10 / 4 = 2000
                    // samples at the defaults. Continuous mode doubles the buffer so new data can
                    // land past the middle before being moved down.
                    int limit = sampleRate * decimation / 4, bufSize = fftSize*decimation;
                    if (HeavyService.bStartStopMode)   status = 0;
                    else {
                        status = 1;
                        bufSize*=2;
                    }
                    // An existing buffer of the right size is kept.
                    if (recordBuffer == null || recordBuffer.length != bufSize) {
                        Log.i("AUDIO", "bufSize: " + bufSize);
                        recordBuffer = new short[bufSize];
                    }
                    readPos = 0;
                    if (recorder != null) {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                        int len;
                        // A recorder that is already recording skips startRecording and the
                        // discard reads.
                        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            try {
                                recorder.startRecording();
                            } catch (Exception ex) {
                                reportError(41);
                                return;
                            }

                            // discard the first buffers after starting
                            short[] tBuf = new short[minBufferSize];
                            for (int i = 0; i < readCount; ++i) {
                                if (recorder == null) {
                                    reportError(5);
                                    return;
                                }
                                recorder.read(tBuf, 0, minBufferSize);
                            }
                        }
                        // In start-stop mode the loop ends when the buffer is full. In continuous
                        // mode readPos is pulled back below bufSize after every read, so the loop
                        // leaves only through a return, for example when stopRecording clears
                        // recording.
                        while (readPos < bufSize) {
                            if (!recording) return;
                            if (recorder == null) {
                                reportError(6);
                                return;
                            }
                            // Each read stops at the buffer end and takes at most limit samples.
                            int readLimit = bufSize - readPos < limit ? bufSize - readPos : limit;
                            try {
                                len = recorder.read(recordBuffer, readPos, readLimit);
                            } catch (Exception ex) {
                                Log.i("AUDIO", "------------------------------------------------------------------61" + ex);
                                reportError(61);
                                return;
                            }
                            // A zero or negative result from read, which is an AudioRecord error
                            // code, does not advance readPos, so the loop simply reads again.
                            if (len > 0) readPos += len;
                            if (!HeavyService.bStartStopMode)
                                if (readPos >= bufSize / 2) {
                                    readPos -= bufSize / 2;
                                    if (readPos < 0) readPos = 0;
                                    System.arraycopy(recordBuffer, bufSize / 2, recordBuffer, 0, readPos);
                                }
                        }
                        if (recorder == null) {
                            reportError(7);
                            return;
                        }
                        // Start-stop mode stops the recorder after each block, so the next start
                        // goes through startRecording and the discard reads again.
                        if (HeavyService.bStartStopMode) {
                            try {
                                recorder.stop();
                                Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mAudioRecorder.stop() 2");
                            } catch (Exception ex) {
                                reportError(71);
                                return;
                            }
                        }
                        // Reached only in start-stop mode, because the continuous loop exits
                        // through returns.
                        processSamples();
                    } else {
                        reportError(4);
                        return;
                    }
                }
            };
            recordThread.start();
        }
    }

    /**
     * Builds dB spectra from the recorded block (main) and from ReferenceCurve.samples (alt),
     * finds peak and noise levels in the band, stores an alarm percentage and frequency in the
     * rings, and can export a compressed spectrum and play a sonified version. It expects
     * processSamples to have filled samples first.
     */
    public void updateSpectrum() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int accelerometerCalib = 0;
        // Both are cleared first, so a source whose data are missing stays null for the rest of
        // the call.
        altSpectrumLevels = null;
        spectrumLevels = null;
        int conjunctionId = AppUtils.getChoiceIndex(context, "SOURCE_CONJUNCTION", R.array.source_conjunction), soundSource = AppUtils.getChoiceIndex(context, "SOURCE2", R.array.source2);
        // The alt spectrum is built only when the source is not microphone-only and the reference
        // data length equals fftSize.
        if (soundSource > 0 && ReferenceCurve.samples != null && ReferenceCurve.samples.length == fftSize) {
            accelerometerCalib = prefs.getInt("DBSPL_CALIBRATION_ACC", 0) + 145;
            // The last argument is a dB offset of 76 - calibration + 6 * log2(fftSize): with
            // fftSize 8192 and the accelerometer default 145 it is 76 - 145 + 78 = 9.
            altSpectrumLevels = (new FftProcessor(fftSize, 3, 0)).spectrumDb(ReferenceCurve.samples, true, (float) (76 - accelerometerCalib + 6f * Math.log(fftSize) / Math.log(2)));
            altMagnitudeSpectrum = FftProcessor.normalized;
        }
        if (!(status == 2 || samples == null || samples.length != fftSize)) {
            int calib = accelerometerCalib;
            // With LEVEL_UNIT on, the main spectrum uses DBSPL_CALIBRATION + 98; otherwise it
            // takes the accelerometer offset, which is 0 when no alt spectrum was built.
            if (prefs.getInt("LEVEL_UNIT", 1) > 0) calib = prefs.getInt("DBSPL_CALIBRATION", 0) + 98;
            spectrumLevels = (new FftProcessor(fftSize, 3, 0)).spectrumShort(samples, true, (float) (76 - calib + 6f * Math.log(fftSize) / Math.log(2)));
            magnitudeSpectrum = FftProcessor.normalized;
        }

        int halfSamples = 0;
        if (spectrumLevels != null) halfSamples = spectrumLevels.length;

        if (prefs.getInt("FREQ_CORRECTION", 0) > 0) {
            // boost falling linearly from 12 dB at 2 Hz to 3 dB at 30 Hz
            int f1 = 2 * halfSamples * 2 / sampleRate;
            int f2 = 2 * halfSamples * 30 / sampleRate;
            float amplitude = 12;
            float step = (amplitude - 3) / (f2 - f1);
            for (int i = f1; i < f2; ++i) {
                spectrumLevels[i] += amplitude;
                amplitude -= step;
            }
        }

        // The band limits use the alt spectrum length whenever it exists.
        if (altSpectrumLevels != null) halfSamples = altSpectrumLevels.length;

        int leftLimit = 0, rightLimit = halfSamples;
        if (!fullRange) {
            // Same bin mapping as freqToBinLow and freqToBin, applied to the chosen spectrum
            // length.
            leftLimit = 2 * halfSamples * lowFreqIs / sampleRate;
            rightLimit = 2 * halfSamples * lowFreq / sampleRate;
        }
        SpectrumStats.binWidth = sampleRate;
        // A missing source is passed to analyzePeak as null.
        mainSmoother.analyzePeak(spectrumLevels, leftLimit, rightLimit);
        altSmoother.analyzePeak(altSpectrumLevels, leftLimit, rightLimit);
        peakFrequency = mainSmoother.peakFrequency;
        altPeakFrequency = altSmoother.peakFrequency;
        peakLevel = mainSmoother.peakMagnitude;
        noiseLevel = mainSmoother.average;
        altPeakLevel = altSmoother.peakMagnitude;
        altNoiseLevel = altSmoother.average;
        int levelLimits[] = loadLevelLimits(context);
        switch (soundSource) {
            case 1:
                peakLevel = altPeakLevel;
                noiseLevel = altNoiseLevel;
                peakFrequency = altPeakFrequency;
                break;
            case 2:
                // A nonzero conjunction takes the louder source, so either can raise the alarm.
                // Otherwise the quieter one counts, and if the two peak frequencies differ by more
                // than the tolerance, the level drops below the floor: peaks at 12 and 20 Hz with
                // a tolerance of 2 give 0%.
                if (conjunctionId > 0) {
                    peakLevel = Math.max(peakLevel, altPeakLevel);
                    noiseLevel = Math.max(noiseLevel, altNoiseLevel);
                } else {
                    peakLevel = Math.min(peakLevel, altPeakLevel);
                    noiseLevel = Math.min(noiseLevel, altNoiseLevel);
                    float freqTolerance = AppUtils.getIntArrayChoice(context, "FREQ_MATCHING", R.array.integer_freq_hz_matching, 2);
                    if (freqTolerance > 0 && Math.abs(altPeakFrequency - peakFrequency) > freqTolerance) {
                        peakLevel = Math.min(levelLimits[0] - 1, peakLevel);
                        noiseLevel = Math.min(levelLimits[0] - 1, noiseLevel);
                    }
                }
                break;
        }


        // The index advances before the write, so it always points at the newest entry.
        ++historyIndex;
        if (historyIndex >= alarmHistory.length) historyIndex = 0;
        alarmHistory[historyIndex] = levelPercent((int) peakLevel, levelLimits);
        frequencyHistory[historyIndex] = peakFrequency;

        if (prefs.getInt("GET_SPECTRUM", 0) > 0) {
            boolean ok = true;
            switch (soundSource) {
                case 0:
                    if (spectrumLevels == null) ok = false;
                    break;
                case 1:
                    if (altSpectrumLevels == null) ok = false;
                    break;
                case 2:

                    if (spectrumLevels == null || altSpectrumLevels == null) ok = false;
                    break;
            }
            if (ok) {
                // keep at most about 512 points, each the peak of its group of bins
                int maxCount = 512, groupSize = 1;
                int range = rightLimit - leftLimit;
                if (range > maxCount) groupSize = range / maxCount + 1;
                EventLogHelper.spectrum = new int[range / groupSize];

                int j = 0, k = 0;
                double value, peak = -1000.0, level = -1000.0;
                for (int i = leftLimit; i < rightLimit; ++i) {
                    switch (soundSource) {
                        case 0:
                            value = spectrumLevels[i];
                            break;
                        case 1:
                            value = altSpectrumLevels[i];
                            break;
                        case 2:
                            if (conjunctionId > 0) value = Math.max(spectrumLevels[i], altSpectrumLevels[i]);
                            else value = Math.min(spectrumLevels[i], altSpectrumLevels[i]);
                            break;
                        default:
                            value = 0.0;
                            break;
                    }
                    if (value > peak) peak = value;
                    if (++k == groupSize) {
                        level = peak;
                        // Each exported point is the group peak in tenths of the level unit,
                        // truncated.
                        EventLogHelper.spectrum[j++] = (int) (10.0 * level);
                        k = 0;
                        peak = -1000.0;
                    }
                }
                // Band edges in Hz are computed as bin * sampleRate / fftSize.
                EventLogHelper.spectrumFreqMin = (int) (leftLimit * (float) sampleRate / fftSize);
                EventLogHelper.spectrumFreqMax = (int) (rightLimit * (float) sampleRate / fftSize);
                EventLogHelper.spectrumLevelMin = levelLimits[0];
                EventLogHelper.spectrumLevelMax = levelLimits[1];
            }
        }

        // The combined spectrum is built only when both exist with equal lengths; otherwise
        // alarmSpectrum stays null.
        if (useFft) {
            double alarmSpectrum[] = null;
            switch (soundSource) {
                case 0:
                    alarmSpectrum = spectrumLevels;
                    break;
                case 1:
                    alarmSpectrum = altSpectrumLevels;
                    break;
                case 2:
                    if (altSpectrumLevels == null) break;
                    int n = altSpectrumLevels.length;
                    if (spectrumLevels != null && n == spectrumLevels.length) {
                        alarmSpectrum = new double[n];
                        for (int i = 0; i < n; ++i)
                            if (conjunctionId > 0)
                                alarmSpectrum[i] = Math.max(altSpectrumLevels[i], spectrumLevels[i]);
                            else
                                alarmSpectrum[i] = Math.min(altSpectrumLevels[i], spectrumLevels[i]);
                    }
                    break;
            }
            // Only bins above the alarm threshold limits[2] are sonified. A null spectrum gives
            // null playbackSamples, so buildTone leaves pcmBuffer as it was before playTone runs
            // at 8000 Hz.
            playbackSamples = applyFilterWithThreshold(alarmSpectrum, levelLimits[2]);
            ZallanoDetector.buildTone(context, 2);
            playTone(referenceRate);
        }
    }
    /**
     * With threshold 0, the band-mapping branch keeps only bins above 0; the other branch ignores
     * the threshold.
     */
    public static double[] applyFilter(double[] input) {
        return applyFilterWithThreshold(input,0);
    }

    public static double[] applyFilterWithThreshold(double[] input, double threshold) {
        double[] result = null;
        if (input == null) {
            result = null;
        }
        else {
            // The band edges come from freqToBinLow and freqToBin, using the input length.
            int length = input.length, leftLimit = freqToBinLow(length), rightLimit = freqToBin(length), halfLength;
            if (useFft) {
                // map the bins above the threshold into the audible band and synthesize a signal from them
                int n = (int) (0.5 + Math.log(referenceRate * HeavyService.iTickSpeed / msPerSecond) / Math.log(2.0));
                n = 1 << n;
                Complex[] mix = new Complex[n];
                result = new double[n];
                for (int i = 0; i < n; ++i) mix[i] = new Complex(0, 0);
                int shift = bandStartHz*n/referenceRate;
                // The analysed bins are stretched onto the band from bandStartHz to bandStopHz:
                // with 200 and 800 Hz and n 8192, shift is 204, the top index is 819, and with
                // bins 40 to 307 the scale is 615 / 267 ≈ 2.30, so bin 306 lands on 816.
                float scale = (float) (bandStopHz*n/referenceRate - shift) / (float) (rightLimit - leftLimit);
                int j;
                for (int i = leftLimit; i < rightLimit; ++i) {
                    j = (int) (scale * (i - leftLimit)) + shift;
                    // Only indices below n / 2 are filled; bins at or below the threshold stay
                    // zero.
                    if (j < n / 2) {
                        if (input[i] > threshold) mix[j].real = input[i];
                    }
                }
                Complex[] convolution = (new FftProcessor(n, 0, 0)).ifft(mix);
                double minV = convolution[0].real, maxV = minV;
                for (int i = 0; i < n / 2; ++i) {
                    if (convolution[i].real > maxV) maxV = convolution[i].real;
                    if (convolution[i].real < minV) minV = convolution[i].real;
                }
                // The gain comes from the peak of the first half of the signal, but it is applied
                // to all n samples.
                double gain = Math.max(Math.abs(maxV), Math.abs(minV));
                gain = normalizeGain / gain;
                for (int i = 0; i < n; ++i) result[i] = gain * convolution[i].real;
            } else {
                // This branch zeroes everything outside the band, inverse-transforms the result,
                // scales it by 1000, writes it back into input and returns that same array.
                Complex[] mix = new Complex[length];
                for (int i = 0; i < length; ++i)
                    if (i >= leftLimit && i < rightLimit) mix[i] = new Complex(input[i], 0);
                    else mix[i] = new Complex(0, 0);
                Complex[] convolution = (new FftProcessor(length, 0, 0)).ifft(mix);
                for (int i = 0; i < length; ++i) {
                    input[i] = 1000.0 * convolution[i].real;
                }
                result = input;
            }
        }
        return result;
    }


    /**
     * Replaces any previous track with a static-mode stereo 16-bit track sized to pcmBuffer and
     * plays it at the given rate; exceptions are only logged, and with playbackEnabled false
     * nothing happens.
     */
    void playTone(int sampleRate) {
        if (playbackEnabled) {
            if (player != null)  player.release();
            try {
                    player = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, pcmBuffer.length, AudioTrack.MODE_STATIC);
                    player.write(pcmBuffer, 0, pcmBuffer.length);
                    player.play();
            } catch (Exception e) {
                Log.e("AUDIO", "Playback failed");
            }
        }
    }


    public void release() {
        // Capture is stopped before the recorder is released, so the recording thread has a chance
        // to end first.
        stopRecording();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Clearing recording makes the capture loop return at its next check, and exceptions from stop
     * are ignored. The method then interrupts the thread and sleeps 100 ms up to 15 times, about
     * 1.5 s, and drops the thread reference even if the thread is still alive.
     */
    public void stopRecording() {
        recording = false;

        try {
            recorder.stop();
            Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mAudioRecorder.stop() 1");
        } catch (Exception e) {
        }
        int count = 0;
        if (recordThread != null && recordThread.isAlive()) {
            while (recordThread.isAlive()) {
                if (count >= 15) break;
                recordThread.interrupt();
                ++count;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            recordThread = null;
            Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mThread.interrupt() " + count);
        }
        status = 1;
    }

}
