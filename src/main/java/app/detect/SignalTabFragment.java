/*
 * Draws the signal tab: a level spectrum, a waterfall, a waveform, an optional sensor oscillogram
 * and four text readouts, all built from static arrays and values of ZallanoDetector and
 * ReferenceCurve. onCreateView binds the views and waits for the first layout pass to learn the
 * chart size, and spectrumPoints needs that width before it returns any points. Each
 * "MainActivity.DATA_READY" local broadcast runs refresh, which turns the arrays into point lists,
 * keeps the two spectra in fields and pushes new chart data. The receiver is registered in
 * onResume and removed in onPause, so refresh only runs while the fragment is resumed. shareCsv
 * later exports the last spectra kept by refresh.
 */
package app.detect;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import chartlibrary.model.Axis;
import chartlibrary.model.AxisValue;
import chartlibrary.model.Line;
import chartlibrary.model.LineChartData;
import chartlibrary.model.PointValue;
import chartlibrary.util.ChartUtils;
import chartlibrary.view.LineChartView;

import com.microcadsystems.serge.infrasounddetector.R;

import zallano.ZallanoDetector;
import sensor.ReferenceCurve;
import service.HeavyService;
import share.ShareUtil;
import system.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Chart slots are fixed: 0 spectrum, 1 waterfall, 2 waveform, 3 sensor oscillogram; dataTexts 0 to
 * 3 hold Fmax, Smax, N and S/N.
 */
public class SignalTabFragment extends Fragment {

    /** spectrum or waveform */
    private LineChartView[] charts;

    /** informational texts */
    private TextView[] dataTexts;
    /**
     * Both layouts are switched in refresh: sensorLayout is visible only when a second source is
     * chosen, and micLayout is hidden only when that source is used on its own (sourceId 1).
     */
    private LinearLayout sensorLayout;
    private LinearLayout micLayout;

    /** cycle indicator */
    private TextView cycleText;
    /**
     * Flipped at the end of every refresh, so cycleText alternates green and white once per data
     * update.
     */
    private boolean blinkOn;

    /**
     * Both stay 0 until the first global layout pass; with chartWidth 0, spectrumPoints returns
     * null and the charts get no points.
     */
    private int chartHeight;
    private int chartWidth;

    /**
     * Set to true in onCreateView; it picks Hz or kHz for spectrum x values and milliseconds or
     * sample numbers for the waveform x axis.
     */
    private boolean useHz = false;
    /**
     * Written by spectrumPoints in waveform mode (2) and read right after by refresh for the
     * waveform Y range, so it always reflects the last waveform built.
     */
    private boolean hasPeak = false;

    /**
     * Rebuilt on every refresh as the waterfall's time labels.
     */
    private List<AxisValue> ticks;

    /**
     * Last spectra plotted by refresh, kept for shareCsv; accelSpectrum is null when no second
     * source is selected.
     */
    private List<PointValue> micSpectrum = null;
    private List<PointValue> accelSpectrum = null;

    private Context context;
    private final String TAG = "TAB_SIGNAL_US";

    /**
     * Peak-to-peak swing of the plotted waveform window above which hasPeak is set.
     */
    private final int flatnessLimit = 450;
    /**
     * Only the first chartCount - 1 charts are resized and have zoom turned off; the sensor
     * oscillogram in slot 3 is left as the layout defines it.
     */
    private final int chartCount = 4;

    // ==========================================================================================
    // Share spectrum as CSV
    // ==========================================================================================

    private void shareCsv() {
        // The dialog is shown on the calling thread and only dismissed at the end of the worker
        // thread, after the share has been started.
        final ProgressDialog ringProgressDialog = new ProgressDialog(context);
        ringProgressDialog.show();
        ringProgressDialog.setMessage("Data processing. Please, wait...");

        // Each spectrum becomes two CSV rows, a frequency row and a level row, each led by its
        // label and followed by one splitter-separated value per point; if both spectra are null
        // the shared text is empty.
        Thread shareThread = new Thread() {
            @Override
            public void run() {
                String dataStr = "";
                String splitter = context.getString(R.string.text_splitter_csv); // CSV splitter

                int n1, n2, i;

                if (micSpectrum != null) {
                    n1 = micSpectrum.size();

                    dataStr += "\r\nMicrophone Spectrum: Frequency (Hz)";
                    for (i = 0; i < n1; i++) {
                        dataStr += splitter + String.valueOf(micSpectrum.get(i).getX());
                    }

                    // LEVEL_UNIT above 0 (the default is 1) labels levels dB SPL, otherwise dBFS,
                    // the same choice refresh makes for the axis.
                    int levelUnit = AppUtils.getIntPref(context, "LEVEL_UNIT", 1);
                    String measurementLevelUnit = context.getString(levelUnit > 0 ? R.string.text_dbspl : R.string.text_dbfs);

                    dataStr += "\r\nMicrophone Spectrum: Level (" + measurementLevelUnit + ")";
                    for (i = 0; i < n1; i++) {
                        dataStr += splitter + String.valueOf(micSpectrum.get(i).getY());
                    }
                }

                // The accelerometer rows follow the microphone rows in the same two-row layout.
                if (accelSpectrum != null) {
                    n2 = accelSpectrum.size();

                    dataStr += "\r\nAccelerometer Spectrum: Frequency (Hz)";
                    for (i = 0; i < n2; i++) {
                        dataStr += splitter + String.valueOf(accelSpectrum.get(i).getX());
                    }

                    int levelUnit = AppUtils.getIntPref(context, "LEVEL_UNIT", 1);
                    String measurementLevelUnit = context.getString(levelUnit > 0 ? R.string.text_dbspl : R.string.text_dbfs);

                    dataStr += "\r\nAccelerometer Spectrum: Level (" + measurementLevelUnit + ")";
                    for (i = 0; i < n2; i++) {
                        dataStr += splitter + String.valueOf(accelSpectrum.get(i).getY());
                    }
                }

                Calendar now = Calendar.getInstance();

                // The attachment name is the app name, the word for spectrum and the current time,
                // formatted by AppUtils.formatTime.
                String attachmentName = context.getString(R.string.app_name) + " "
                        + context.getString(R.string.text_spectrum)
                        + " " + AppUtils.formatTime(context, 6, now.getTimeInMillis(), true);

                // The CSV text itself is passed as the share payload, under the title "Share
                // CSV-file".
                ShareUtil.share(context, attachmentName, "Share CSV-file", null, dataStr);

                ringProgressDialog.dismiss();
            }
        };

        shareThread.start();
    }

    // ==========================================================================================
    // Convert data buffer from double to points
    // Used by a oscillogram chart
    // ==========================================================================================

    private List<PointValue> toPoints(double[] data) {
        // Keeps at most the last 1024 samples, one point per sample; with 3000 samples the start
        // is 1976 and x runs from 0 to 1023, and with 500 samples all of them are plotted.
        List<PointValue> pts = new ArrayList<>();
        int start = data.length - 1024;
        if (start < 0) {
            start = 0;
        }

        for (int i = start; i < data.length; i++) {
            // x counts the plotted samples from 0.
            pts.add(new PointValue(i - start, (float)data[i]));
        }

        return pts;
    }

    // ==========================================================================================
    // Convert spectrum data buffer from double to points
    // mode can be: 0 - MIC spectrum
    //              1 - Waterfall
    //              2 - waveform
    // ==========================================================================================
    private List<PointValue> spectrumPoints(double[] data, int mode) {
        // Points are made by walking data from start to stop in groups of step values and emitting
        // the largest value of each group at the x of the group's last index; values after the
        // last full group are not plotted.
        int i;
        float x;
        List<PointValue> pts = null;
        int start = 0;
        int stop;

        // Null is returned before any work when the chart width, the data or the sample rate is
        // not yet known.
        if (chartWidth == 0 || data == null || ZallanoDetector.sampleRate == 0)
            return pts;

        int n = data.length;
        if (n == 0)
            return pts;

        // The x of spectrum bin i is i * sampleRate / (microkhzWeight * m), so a weight of 2 gives
        // Hz with m bins covering 0 to half the sample rate, and 2000 gives the same in kHz. With
        // sampleRate 44100 and m 1024, bin 100 lands at 2153.3 Hz or 2.153 kHz.
        int microkhzWeight = 2000;
        int scaleFactor = 1;

        // number of data values merged into one point
        int step = 1;

        if (useHz) {
            microkhzWeight = 2;
            scaleFactor = 1;
        } else {
            microkhzWeight = 2000;
            scaleFactor = 1;
        }

        switch (mode) {
            case 0:     // MIC spectrum
            case 1:     // MIC waterfall
                stop = n;

                // In Hz mode with a limited range only the bins from freqToBinLow to freqToBin are
                // plotted; with full range every bin is plotted one per point.
                if (useHz) {
                    if (!ZallanoDetector.fullRange) {
                        start = ZallanoDetector.freqToBinLow(n);
                        stop = ZallanoDetector.freqToBin(n);
                        // step merges enough bins to give about half as many points as the chart
                        // is wide: bins 100 to 900 on a 400-pixel chart give step 800 * 2 / 400 =
                        // 4, so 200 points.
                        step = (stop - start) * 2 / chartWidth;
                    }
                } else {
                    if (!ZallanoDetector.fullRange) {
                        // In kHz mode with a limited range the plot starts at freqToBin and runs
                        // to the last bin.
                        start = ZallanoDetector.freqToBin(n);
                        step = (n - start) * 2 / chartWidth;
                    }
                }

                break;
            case 2: // waveform
                // The waveform window starts a sixteenth of the way into the buffer and spans a
                // quarter (Hz mode) or an eighth of the chart width in samples, cut off at the
                // buffer end; step stays 1, so every sample is a point.
                start = n / 16;
                if (useHz) {
                    stop = start + chartWidth / 4;
                } else {
                    stop = start + chartWidth / 8;
                }
                if (stop > n) {
                    stop = n;
                }

                // time scale of the waveform
                if (ZallanoDetector.fullRange) {
                    scaleFactor = 1;
                } else {
                    // Outside full range each plotted index counts as two sample periods on the
                    // time axis.
                    scaleFactor = 2;
                }

                break;
            default:
                start = 0;
                stop = n;
                break;
        }

        if (n > 0) {
            pts = new ArrayList<>();
            double mx = 0;

            // step is 0 when the bin range is narrower than half the chart width, and a step of 0
            // would never match k and never emit a point.
            if (step == 0) {
                step = 1;
            }

            int k = 0;
            int m = data.length;

            // The swing is measured only over the plotted window, starting from its first value.
            double maxPeak = data[start];
            double minPeak = data[start];

            for (i = start; i < stop; i++) {
                if (mode == 2) {
                    if (data[i] > maxPeak) {
                        maxPeak = data[i];
                    }
                    if (data[i] < minPeak) {
                        minPeak = data[i];
                    }
                }

                // k == 0 marks the first value of a group, so mx restarts there instead of keeping
                // the previous group's maximum.
                if (k == 0 || data[i] > mx) {
                    mx = data[i];
                }
                k++;
                if (k == step) {
                    if (mode == 2) {
                        if (useHz) {
                            // Waveform x in milliseconds is (i - start) * scaleFactor * 1000 /
                            // sampleRate: at 8000 Hz with scaleFactor 2, offset 80 gives 20 ms.
                            x = (float) i - start;
                            x = x * scaleFactor * 1000 / ZallanoDetector.sampleRate;
                        } else {
                            x = i - start;
                        }
                    } else {
                        // frequency of the data index
                        x = i * (float) ZallanoDetector.sampleRate / (microkhzWeight * m);
                    }

                    pts.add(new PointValue(x, (float) mx));
                    k = 0;
                }
            }

            // With the swing above flatnessLimit, hasPeak is true, otherwise false, so each
            // waveform build overwrites it.
            if (mode == 2) {
                // check if the waveform swing exceeds the flatness limit
                if ((maxPeak - minPeak) > flatnessLimit) {
                    hasPeak = true;
                } else {
                    hasPeak = false;
                }
            }
        }

        return pts;
    }

    // ==========================================================================================
    // Lifecycle
    // ==========================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // The activity is kept as the context for preferences, resources and the broadcast manager
        // in later calls.
        context = getActivity();

        View root = inflater.inflate(R.layout.tab_signal_us, container, false);

        // initialize common charts
        // wait for the layout to have proper size of chart view
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the sizing below runs once per
                // created view.
                if (Build.VERSION.SDK_INT >= 16) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The root width becomes chartWidth, which spectrumPoints needs before it returns
                // points.
                chartHeight = root.getHeight();

                chartWidth = root.getWidth();

                // take off a fifth of the height and share the rest between the three charts
                chartHeight = chartHeight - chartHeight / 5;
                // A 1500-pixel root keeps 1200 pixels and gives each of the three upper charts
                // 400.
                chartHeight = chartHeight / (chartCount - 1);

                for (int i = 0; i < chartCount - 1; i++) {
                    // scale the chart height to fit screen
                    ViewGroup.LayoutParams params = charts[i].getLayoutParams();

                    // set height
                    if (params.height < chartHeight) {
                        // scale up
                        params.height = chartHeight;
                        // Charts are only enlarged to the computed height, never shrunk.
                        charts[i].setLayoutParams(params);
                    }
                }
            }
        });

        // useHz is forced to true each time the view is created.
        useHz = true;

        charts = new LineChartView[chartCount];

        // oscillogram
        charts[3] = root.findViewById(R.id.chartSensor_OSC);

        // Sensor informations
        sensorLayout = root.findViewById(R.id.layoutSensor);
        micLayout = root.findViewById(R.id.layoutMic);

        // chart spectrum
        charts[0] = root.findViewById(R.id.chartUS_SA);

        // chart waterfall
        charts[1] = root.findViewById(R.id.chartUS_WATERFALL);

        // chart waveform
        charts[2] = root.findViewById(R.id.chartUS_OSC);

        // levelLimits[0] acts as the lower level bound (refresh uses it as the spectrum base value
        // and the first waterfall tick) and levelLimits[1] as the upper one.
        int[] levelLimits = ZallanoDetector.loadLevelLimits(context);
        charts[1].setYRange(false, false, levelLimits[1], levelLimits[0], true, 4, false);

        // Zoom is turned off on the spectrum, waterfall and waveform charts only.
        for (int i = 0; i < chartCount - 1; i++) {
            charts[i].setZoomEnabled(false);
        }

        // cycle text indicator
        cycleText = root.findViewById(R.id.textCycleUS);

        // informational texts
        dataTexts = new TextView[4];
        // The text views are found by the resource names textData0 to textData3, so the layout
        // must use those ids.
        for (int ii = 0; ii < dataTexts.length; ii++) {
            int id = context.getResources().getIdentifier("textData" + String.valueOf(ii), "id",
                    context.getPackageName());
            dataTexts[ii] = root.findViewById(id);
        }

        // share CSV button
        root.findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export uses whatever spectra the last refresh stored.
                shareCsv();
            }
        });

        // Help buttons are bound with the key "help_info_signal_button".
        AppUtils.bindHelpButtons(context, root, "help_info_signal_button");

        return root;
    }

    /**
     * Runs on each data-ready broadcast and redraws every chart and text from the current static
     * detector state; it needs the views bound in onCreateView.
     */
    public void refresh() {
        int levelUnit = AppUtils.getIntPref(context, "LEVEL_UNIT", 1);
        List<Line> spectrumLines;

        // Limits are reloaded on every refresh, so changes to the stored level limits show on the
        // next update.
        int[] levelLimits = ZallanoDetector.loadLevelLimits(context);
        charts[0].setYRange(false, false, levelLimits[1], levelLimits[0]);

        int colorBg = Color.WHITE;
        // When alarmLevel is exactly 20 the spectrum background takes the overload color,
        // otherwise white.
        if (ZallanoDetector.alarmLevel == 20) {
            // overload background
            colorBg = ChartUtils.getColor(context, R.color.overload);
        }

        charts[0].setBackgroundColor(colorBg);

        // ------------------------------------------------------------------------------------------
        // Set Spectrum
        // ------------------------------------------------------------------------------------------
        spectrumLines = new ArrayList<>();

        double[] spectrumData = ZallanoDetector.spectrumLevels;

        // The microphone spectrum is always plotted in dark blue, even when a second source is
        // shown.
        micSpectrum = spectrumPoints(spectrumData, 0);

        spectrumLines.add(new Line(micSpectrum).setColor(ChartUtils.COLOR_DARK_BLUE).setFilled(true));

        // sourceId stays 0 when there is no alternate spectrum, so the SOURCE2 choice is only read
        // when altSpectrumLevels exists; 1 adds the second spectrum and 2 also combines the two
        // for the waterfall.
        int sourceId = 0;
        if (ZallanoDetector.altSpectrumLevels != null) {
            sourceId = AppUtils.getChoiceIndex(context, "SOURCE2", R.array.source2);
        }

        // Cleared first so shareCsv does not export a stale second spectrum after the source is
        // switched off.
        accelSpectrum = null;
        if (sourceId > 0) {
            spectrumData = ZallanoDetector.altSpectrumLevels;
            accelSpectrum = spectrumPoints(spectrumData, 0);
            spectrumLines.add(new Line(accelSpectrum).setColor(ChartUtils.COLOR_BLUE).setFilled(true));
        }

        LineChartData data = new LineChartData(spectrumLines);

        // set x-axis
        data.setAxisXBottom(new Axis().setHasLines(true)
                .setName(context.getString(useHz ? R.string.text_hz : R.string.text_khz))
                .setTextColor(ChartUtils.COLOR_DARK_GREY)
        );

        // set y-axis
        data.setAxisYLeft(new Axis().setHasLines(true)
                .setName(context.getString(levelUnit > 0 ? R.string.text_level_dbspl : R.string.text_level_dbfs))
                .setMaxLabelChars(2)
                .setTextColor(ChartUtils.COLOR_BLUE)
        );

        // The filled spectrum lines are filled down to the lower level limit.
        data.setBaseValue(levelLimits[0]);       // default Spectrum limits

        // show chart
        charts[0].setLineChartData(data);

        // ------------------------------------------------------------------------------------------
        // Set waterfall
        // ------------------------------------------------------------------------------------------
        charts[1].setYRange(false, false, levelLimits[1], levelLimits[0], true, 4, false);

        spectrumLines = new ArrayList<>();

        // The waterfall plots the last spectrumData assigned above: the microphone levels when
        // sourceId is 0, the alternate levels otherwise, and the merged array when sourceId is 2
        // and both arrays have the same length.
        if (sourceId == 2) {
            // combine both spectra
            int n = ZallanoDetector.altSpectrumLevels.length;
            if (ZallanoDetector.spectrumLevels != null
                    && n == ZallanoDetector.spectrumLevels.length) {
                // combine two arrays
                int conjunctionId = AppUtils.getChoiceIndex(context, "SOURCE_CONJUNCTION", R.array.source_conjunction);

                // A SOURCE_CONJUNCTION choice above 0 keeps the higher level per bin, otherwise
                // the lower: alternate [-40, -60] and mic [-50, -30] give [-40, -30] or [-50,
                // -60].
                spectrumData = new double[n];

                for (int i = 0; i < n; i++) {
                    // join
                    if (conjunctionId > 0) {
                        spectrumData[i] = Math.max(ZallanoDetector.altSpectrumLevels[i],
                                ZallanoDetector.spectrumLevels[i]);
                    } else {
                        spectrumData[i] = Math.min(ZallanoDetector.altSpectrumLevels[i],
                                ZallanoDetector.spectrumLevels[i]);
                    }
                }
            }
        }

        // set waterfall data
        List<PointValue> spectrumPoints = spectrumPoints(spectrumData, 1);

        spectrumLines.add(new Line(spectrumPoints));

        data = new LineChartData(spectrumLines);

        ticks = new ArrayList<>();

        // refresh sliding time
        int ms = HeavyService.iTickSpeed * (charts[1].getBottom() - charts[1].getTop()) / 4000;

        // refresh labels
        int m = ms / 5;

        // Five ticks are placed at equal level steps from the lower limit toward the upper,
        // labeled with times that fall by a fifth each: limits -100 and 0 with ms 20 give ticks at
        // -100, -80, -60, -40, -20 labeled 20, 16, 12, 8, 4.
        for (int i = levelLimits[0]; i < levelLimits[1]; i += (levelLimits[1] - levelLimits[0]) / 5) {
            ticks.add(new AxisValue(i).setLabel(String.valueOf(ms)));
            ms -= m;
        }

        // set y-axis
        data.setAxisYLeft(new Axis(ticks).setHasLines(true)
                .setName(context.getString(R.string.text_detector_sec))
                .setMaxLabelChars(2)
                .setTextColor(ChartUtils.COLOR_BLUE)
        );

        // show chart
        charts[1].setLineChartData(data);

        // ------------------------------------------------------------------------------------------
        // Display waveform
        // ------------------------------------------------------------------------------------------
        double[] fftSource = ZallanoDetector.magnitudeSpectrum;
        double[] waveData = null;

        // Without a magnitude spectrum neither the waveform buffer nor its Y range is set.
        if (fftSource != null) {
            // Full range plots a copy of the raw samples. Otherwise magnitudeSpectrum is filtered in
            // place and plotted directly, so the shared array itself is changed.
            if (ZallanoDetector.fullRange) {
                // use the raw samples in full range mode
                waveData = new double[ZallanoDetector.samples.length];
                for (int i = 0; i < waveData.length; i++) {
                    waveData[i] = ZallanoDetector.samples[i];
                }
            } else {
                // filter the data in place
                ZallanoDetector.applyFilter(fftSource);

                waveData = fftSource;
            }
        }

        List<Line> fftPoints = new ArrayList<>();
        // When magnitudeSpectrum is null, waveData stays null and spectrumPoints returns a null list.
        fftPoints.add(new Line(spectrumPoints(waveData, 2))
                .setColor(ChartUtils.COLOR_GREEN));

        // The waveform Y range is fixed at ±225, with hasPeak passed as the chart's first range
        // flag.
        if (fftSource != null) {
            // hasPeak is set by spectrumPoints above, from this waveform
            boolean showTicks = false;
            float maxTicks = 225.0F;
            float minTicks = -maxTicks;

            charts[2].setYRange(hasPeak, showTicks, maxTicks, minTicks);
        }

        data = new LineChartData(fftPoints);

        // set x-axis
        Axis bottom;

        // The bottom axis label matches the x units spectrumPoints gives the waveform:
        // milliseconds in Hz mode, sample numbers otherwise.
        if (useHz) {
            bottom = new Axis().setHasLines(true)
                .setName(context.getString(R.string.text_detector_ms))
                .setTextColor(ChartUtils.COLOR_DARK_GREY);
        } else {
            bottom = new Axis().setHasLines(true)
                    .setName(context.getString(R.string.text_number_samples))
                    .setTextColor(ChartUtils.COLOR_DARK_GREY);
        }

        // set y-axis
        Axis left = new Axis().setHasLines(true)
                .setMaxLabelChars(5)
                .setTextColor(ChartUtils.COLOR_BLUE);

        data.setAxisXBottom(bottom);
        data.setAxisYLeft(left);

        // show chart
        charts[2].setLineChartData(data);

        // ------------------------------------------------------------------------------------------
        // Display 1D Sensor data
        // in case of we have a sensor data from accelerometer
        // ------------------------------------------------------------------------------------------
        if (sourceId > 0) {
            // The sensor oscillogram shows the last 1024 reference samples and only when a second
            // source is selected.
            double[] oscilloData = ReferenceCurve.samples;

            List<PointValue> points = toPoints(oscilloData);

            List<Line> lines = new ArrayList<>();

            lines.add(new Line(points).setColor(ChartUtils.COLOR_GREEN));

            data = new LineChartData(lines);

            // set x-axis
            data.setAxisXBottom(new Axis().setHasLines(true)
                    .setName(context.getString(R.string.text_number_samples))
                    .setTextColor(ChartUtils.COLOR_DARK_GREY)
            );

            // set y-axis
            data.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(5).setTextColor(ChartUtils.COLOR_BLUE));

            // show chart
            charts[3].setLineChartData(data);

            sensorLayout.setVisibility(View.VISIBLE);

            // The microphone panel stays visible with the sensor panel only when both sources are
            // combined (sourceId 2).
            if (sourceId == 2) {
                micLayout.setVisibility(View.VISIBLE);
            } else {
                micLayout.setVisibility(View.GONE);
            }
        } else {
            sensorLayout.setVisibility(View.GONE);
            micLayout.setVisibility(View.VISIBLE);
        }

        String levelUnitStr = context.getString(levelUnit > 0 ? R.string.text_dbspl : R.string.text_dbfs);

        // show a maximum level frequency
        String freqStr = useHz ? "Fmax=" + AppUtils.roundToString(ZallanoDetector.peakFrequency, 4) + "Hz"
                : "Fmax=" + AppUtils.roundToString(ZallanoDetector.peakFrequency / 1000.0, 3) + "KHz";

        // Fmax is shown in Hz, or in kHz after dividing by 1000, following useHz.
        dataTexts[0].setText(freqStr);

        // max level
        String maxStr = "Smax=" + AppUtils.roundToString(ZallanoDetector.peakLevel, 3)
                + levelUnitStr;

        dataTexts[1].setText(maxStr);

        // noise level
        String noiseStr = "N="
                + AppUtils.roundToString(ZallanoDetector.noiseLevel, 3)
                + levelUnitStr;
        // The noise level uses the same dB SPL or dBFS unit as the peak level.
        dataTexts[2].setText(noiseStr);

        // SNR
        String snrStr = "S/N=" + AppUtils.roundToString(ZallanoDetector.peakLevel
                - ZallanoDetector.noiseLevel, 3) + "dB";
        // S/N is the peak level minus the noise level, so a peak of -20 with noise at -50 shows
        // S/N=30dB.
        dataTexts[3].setText(snrStr);

        // The indicator color is chosen from blinkOn before it flips, so consecutive refreshes
        // alternate green and white.
        if (blinkOn) {
            cycleText.setBackgroundColor(Color.GREEN);
        } else {
            cycleText.setBackgroundColor(Color.WHITE);
        }

        blinkOn = !blinkOn;
    }

    /**
     * Refreshes only while the fragment is attached, since refresh reads resources and preferences
     * through the context and updates its views.
     */
    private final BroadcastReceiver dataReadyReceiver = new BroadcastReceiver() {
        @SuppressLint("RestrictedApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("MainActivity.DATA_READY")) {
                        refresh();
                    }
                }
            }
        }
    };

    /**
     * Registering here and unregistering in onPause limits refresh to the resumed state.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Data ready receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(dataReadyReceiver, new IntentFilter("MainActivity.DATA_READY"));
    }

    /**
     * Unregisters the same receiver instance registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        // Data ready receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReadyReceiver);
    }
}
