/*
 * Shows a detector's current peak as one labelled column and its recent peak levels as a scrolling
 * line against a threshold line, redrawing whenever a local "MainActivity.DATA_READY" broadcast
 * arrives. onCreateView builds the views and listeners, onResume registers the receiver and
 * onPause removes it, so refreshes happen only while the fragment is resumed. Each updateDisplay
 * call reads static results from ZallanoDetector and HeavyService and appends one sample to a ring
 * buffer. When the stored sensitivity preferences for the chosen source are missing, updateDisplay
 * averages eleven readings across successive calls and hands the result to saveSensitivity, which
 * writes dynamic range and sensitivity preferences.
 */
package app.detect;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import chartlibrary.model.Axis;
import chartlibrary.model.Column;
import chartlibrary.model.ColumnChartData;
import chartlibrary.model.Line;
import chartlibrary.model.LineChartData;
import chartlibrary.model.PointValue;
import chartlibrary.model.SubcolumnValue;
import chartlibrary.util.ChartUtils;
import chartlibrary.view.ColumnChartView;
import chartlibrary.view.LineChartView;

import com.microcadsystems.serge.infrasounddetector.R;

import java.util.ArrayList;
import java.util.List;

import zallano.ZallanoDetector;
import service.HeavyService;
import system.AppUtils;
import system.EventLogHelper;

public class DetectFragment extends Fragment {

    private final String tag = "TAB_DETECT_US";

    private Context context = null;

    private ColumnChartView columnChart;

    private LineChartView lineChart;

    private TextView scaleMinText;

    private TextView seekText;

    private TextView scaleMaxText;

    private SeekBar thresholdSeekBar;

    private TextView alarmText;

    private TextView overloadText;

    private TextView cycleText;

    /**
     * Flipped on every updateDisplay call, so the cycle indicator alternates between green and
     * white once per refresh.
     */
    private boolean cycleHighlighted = false;

    private Button logButton;

    private final int minThreshold = -30;

    private final int minSensitivity = -123;

    private final int maxSensitivity = 123;

    /**
     * Capacity of the level ring buffer, and also the number of points drawn on the threshold
     * line.
     */
    private final int historySize = 128;

    /**
     * Ring buffer of peak levels, already clamped to the chart's level limits before they are
     * stored.
     */
    private float[] history = new float[historySize];

    /**
     * Next slot of history to write; kept in 0..historySize-1 by the wrap in updateDisplay.
     */
    private int historyIndex = 0;

    /**
     * Set when historyIndex wraps to 0 and cleared again at the halfway slot, so the drawn window
     * holds between 64 and 128 samples.
     */
    private boolean historyWrapped = false;

    /**
     * Shown while sensitivity optimization runs; its message reports progress and it is hidden
     * when the last step completes.
     */
    ProgressDialog progressDialog = null;

    /**
     * Slot 0 holds the main channel (peakLevel) and slot 1 the alternate channel (altPeakLevel);
     * sums during optimization, then averages.
     */
    private double[] accumulatedLevels;

    /**
     * Slot 0 collects noiseLevel and slot 1 altNoiseLevel; saveSensitivity then overwrites both
     * slots with derived sensitivity values.
     */
    private double[] accumulatedSensitivities;

    /**
     * Static, so the count survives fragment recreation; it is the number of refreshes still to
     * accumulate, and 0 means no optimization is running.
     */
    public static int optimizeStepsLeft = 0;

    /**
     * Set in onCreateView; chooses Hz over kHz in labels and per-source preference keys when
     * checking for stored sensitivity.
     */
    private boolean accMode = false;

    /**
     * Runs once, when optimization ends, on averaged levels; the sourceId switch decides which
     * sensitivity keys are written, and any other value writes neither key.
     */
    private void saveSensitivity(int sourceId) {
        // Each sensitivity becomes the midpoint of the averaged noise and peak, e.g. noise -60 and
        // peak -40 give -50.
        accumulatedSensitivities[0] = (accumulatedSensitivities[0] + accumulatedLevels[0]) / 2;
        accumulatedSensitivities[1] = (accumulatedSensitivities[1] + accumulatedLevels[1]) / 2;

        int[] dynRangeInts = context.getResources().getIntArray(R.array.integer_dynamic_range2);
        int minmaxDistance = (int) (accumulatedLevels[0] - accumulatedSensitivities[0]);
        int minmaxDistance2 = (int) (accumulatedLevels[1] - accumulatedSensitivities[1]);
        // The level-to-midpoint gap is half the peak-noise spread; with the numbers above the gap
        // is 10 and the new range is 80, taken from the larger of the two channels.
        int newDynamicRange = 8 * (minmaxDistance > minmaxDistance2 ? minmaxDistance : minmaxDistance2);
        // index of the first range step above the measured spread
        int defaultDynamicRange;
        // The empty loop stops at the first entry greater than newDynamicRange; when no entry is
        // greater, the stored index equals the array length.
        for (defaultDynamicRange = 0; defaultDynamicRange < dynRangeInts.length
                && newDynamicRange >= dynRangeInts[defaultDynamicRange]; defaultDynamicRange++) {
        }
        AppUtils.storeIntPref(context, "DYNAMIC_RANGE", defaultDynamicRange);

        // The main channel is offset only when LEVEL_UNIT is above 0 (the default 1), while the
        // alternate channel is always offset by 145 plus its own calibration.
        int unitSelect = AppUtils.getIntPref(context, "LEVEL_UNIT", 1);
        if (unitSelect > 0) {
            accumulatedSensitivities[0] -= (98 + AppUtils.getIntPrefOrZero(context, "DBSPL_CALIBRATION"));
        }
        accumulatedSensitivities[1] -= (145 + AppUtils.getIntPrefOrZero(context, "DBSPL_CALIBRATION_ACC"));

        // Any stored adjustment is reset to 0 whenever new defaults are computed.
        AppUtils.storeIntPref(context, "SENSITIVITY_ADJUSTMENT", 0);

        switch (sourceId) {
            case 0:
                AppUtils.storeIntPref(context, "DEFAULT_SENSITIVITY", (int) accumulatedSensitivities[0]);
                break;
            case 1:
                AppUtils.storeIntPref(context, "DEFAULT_SENSITIVITY_ACC", (int) accumulatedSensitivities[1]);
                break;
            case 2:
                AppUtils.storeIntPref(context, "DEFAULT_SENSITIVITY", (int) accumulatedSensitivities[0]);
                AppUtils.storeIntPref(context, "DEFAULT_SENSITIVITY_ACC", (int) accumulatedSensitivities[1]);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(tag, "onCreateView");

        // The activity is kept as context for preferences, resources and broadcasts used later by
        // updateDisplay and the receiver.
        context = getActivity();

        progressDialog = new ProgressDialog(context);

        final View layout = inflater.inflate(R.layout.tab_detect_us, container, false);

        // One-shot listener: it removes itself on the first layout pass, then records the root
        // view's size into AppUtils' static fields.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The removeOnGlobalLayoutListener name exists only from Jelly Bean on;
                        // older devices need the deprecated spelling.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        AppUtils.rootViewWidth = layout.getWidth();
                        AppUtils.rootViewHeight = layout.getHeight();
                    }
                });

        accMode = true;

        scaleMinText = layout.findViewById(R.id.textScaleMin);
        seekText = layout.findViewById(R.id.textSeek);
        scaleMaxText = layout.findViewById(R.id.textScaleMax);

        cycleText = layout.findViewById(R.id.textViewCycleUS);

        columnChart = layout.findViewById(R.id.chartUS);
        lineChart = layout.findViewById(R.id.chartUS_TIME);

        lineChart.setZoomEnabled(false);

        columnChart.setYRange(false, true, 100.0f, 0.0f);

        thresholdSeekBar = layout.findViewById(R.id.seekBarUS);
        // The bar holds a relative threshold from 0 to 100, read from THRESHOLD_US with 50 as the
        // default.
        thresholdSeekBar.setMax(100);
        int relativeThreshold = AppUtils.getIntPref(context, "THRESHOLD_US", 50);
        thresholdSeekBar.setProgress(relativeThreshold);
        thresholdSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // The value is saved only on release, not while dragging; the immediate
                    // updateDisplay call also appends a history sample and can advance a running
                    // optimization.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        AppUtils.storeIntPref(context, "THRESHOLD_US", seekBar.getProgress());
                        updateDisplay();
                    }
                }
        );

        overloadText = layout.findViewById(R.id.textViewOverloadUS);

        View buttonSensitivity = layout.findViewById(R.id.buttonOptimize);
        // Removing both keys is all this does; the next refresh finds them missing and starts a
        // new optimization run.
        buttonSensitivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View param) {
                AppUtils.removePref(context, "DEFAULT_SENSITIVITY");
                AppUtils.removePref(context, "DEFAULT_SENSITIVITY_ACC");
            }
        });

        alarmText = layout.findViewById(R.id.textViewAlarmUS);

        logButton = layout.findViewById(R.id.buttonLog);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View param) {
                EventLogHelper.showLogDialog(context, 1);
            }
        });

        View stopButton = layout.findViewById(R.id.buttonStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping is requested through the service's ACTION_STOP_SERVICE intent, not by
                // stopping it directly.
                context.startService(new Intent(context,
                        HeavyService.class).setAction("ACTION_STOP_SERVICE"));
            }
        });

        AppUtils.bindHelpButtons(context, layout, "help_info_detector_button");

        // Allocated here, before onResume registers the receiver, so updateDisplay always finds
        // both arrays present.
        accumulatedLevels = new double[2];

        accumulatedSensitivities = new double[2];

        return layout;
    }

    /**
     * Called for each DATA_READY broadcast and after a threshold change; it advances optimization,
     * redraws both charts and updates the alarm, overload, scale, cycle and log views.
     */
    public void updateDisplay() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int unitSelect = preferences.getInt("LEVEL_UNIT", 1);

        int sourceId = AppUtils.getChoiceIndex(context, "SOURCE2",
                R.array.source2);

        // During optimization each call adds the current readings; the tenth call after the seed
        // sample brings the count to 0 and finishes the run.
        if (optimizeStepsLeft > 0) {
            accumulatedLevels[0] = accumulatedLevels[0] + ZallanoDetector.peakLevel;
            accumulatedSensitivities[0] = accumulatedSensitivities[0] + ZallanoDetector.noiseLevel;

            accumulatedLevels[1] = accumulatedLevels[1] + ZallanoDetector.altPeakLevel;
            accumulatedSensitivities[1] = accumulatedSensitivities[1] + ZallanoDetector.altNoiseLevel;

            optimizeStepsLeft--;

            if (optimizeStepsLeft == 0) {

                // average over the initial sample plus the ten accumulated steps
                accumulatedLevels[0] = accumulatedLevels[0] / 11;
                accumulatedSensitivities[0] = accumulatedSensitivities[0] / 11;

                accumulatedLevels[1] = accumulatedLevels[1] / 11;
                accumulatedSensitivities[1] = accumulatedSensitivities[1] / 11;

                saveSensitivity(sourceId);

                progressDialog.hide();

                // The history is restarted so the line no longer mixes samples taken before the
                // new sensitivity was stored.
                historyWrapped = false;
                historyIndex = 0;

            } else {
                // Progress after each step, e.g. 9 steps left gives "10% done..." and 1 left gives
                // "90% done...".
                String message = (10 - optimizeStepsLeft) * 10 + "% done...";
                progressDialog.setMessage(message);
            }
        }

        // Also runs right after a run finishes in this same call; for sources 0 to 2 the keys were
        // just written, so no new run starts.
        if (optimizeStepsLeft == 0) {
            boolean sensitivityKnown = false;
            if (accMode) {
                switch (sourceId) {
                    case 0:
                        sensitivityKnown = preferences.contains("DEFAULT_SENSITIVITY");
                        break;
                    case 1:
                        sensitivityKnown = preferences.contains("DEFAULT_SENSITIVITY_ACC");
                        break;
                    case 2:
                        // Source 2 counts as known only when both channels have a stored
                        // sensitivity.
                        sensitivityKnown = preferences.contains("DEFAULT_SENSITIVITY") && preferences.contains("DEFAULT_SENSITIVITY_ACC");
                        break;
                }
            } else {
                sensitivityKnown = preferences.contains("DEFAULT_SENSITIVITY");
            }

            // Missing keys start a run: the current readings seed the sums as the first of the
            // eleven samples.
            if (!sensitivityKnown) {
                optimizeStepsLeft = 10;
                accumulatedLevels[0] = ZallanoDetector.peakLevel;
                accumulatedSensitivities[0] = ZallanoDetector.noiseLevel;

                accumulatedLevels[1] = ZallanoDetector.altPeakLevel;
                accumulatedSensitivities[1] = ZallanoDetector.altNoiseLevel;

                progressDialog.setTitle("Optimization of Sensitivity and Dynamic Range");
                progressDialog.show();

                int relativeThreshold = AppUtils.getIntPref(context, "THRESHOLD_US", 50);
                // The bar is reset from the saved THRESHOLD_US value, discarding any unsaved
                // position.
                thresholdSeekBar.setProgress(relativeThreshold);
            }
        }

        List<Column> columns = new ArrayList<Column>();

        List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();

        String str = "";
        // The label uses the current entry of ZallanoDetector's alarm history; 0 there shows the
        // no-signal text instead of level and frequency.
        if (ZallanoDetector.alarmHistory[ZallanoDetector.historyIndex] == 0) {
            str = context.getString(R.string.text_no_signal);
        } else {
            if (accMode) {
                str = ((int) ZallanoDetector.peakLevel) + context.getString(unitSelect > 0 ? R.string.text_dbspl : R.string.text_dbfs) + " " +
                        AppUtils.roundToString(ZallanoDetector.peakFrequency, 3) + "Hz " ;

            } else {

                // Outside accMode the peak frequency is divided by 1000 and shown in kHz.
                str = ((int) ZallanoDetector.peakLevel) + context.getString(unitSelect > 0 ? R.string.text_dbspl : R.string.text_dbfs) + " " +
                        AppUtils.roundToString(ZallanoDetector.peakFrequency / 1000.0, 3) + "KHz " ;
            }
        }

        // The column turns red while HeavyService reports an active alarm flag and is green
        // otherwise.
        int columnColor = (HeavyService.iAlarmFlag > 0) ? ChartUtils.COLOR_RED : ChartUtils.COLOR_GREEN;
        values.add(new SubcolumnValue(ZallanoDetector.alarmHistory[ZallanoDetector.historyIndex], columnColor).setLabel(str));

        Column column = new Column(values);
        column.setHasLabels(true);
        columns.add(column);

        columnChart.setColumnChartData(new ColumnChartData(columns));

        List<Line> lines = new ArrayList<Line>();

        int foregroundSpeed = AppUtils.getIntArrayChoice(context, "FOREGROUND2_SPEED",
                R.array.integer_foreground2_speed, 1);
        // The refresh period from FOREGROUND2_SPEED, in milliseconds, becomes the x spacing in
        // seconds; e.g. 500 gives 0.5 s, so 128 points span 63.5 s.
        float cycleSeconds = foregroundSpeed / 1000.0f;

        List<PointValue> thresholdPoints = new ArrayList<PointValue>();
        // As used here, levels[0] and levels[1] bound the y axis and levels[2] is the threshold
        // drawn as a flat line.
        int levels[] = ZallanoDetector.loadLevelLimits(context);
        for (int j = 0; j < historySize; ++j) {
            thresholdPoints.add(new PointValue(j * cycleSeconds, levels[2]));
        }
        Line thresholdLine = new Line(thresholdPoints);
        thresholdLine.setColor(ChartUtils.COLOR_ORANGE);
        lines.add(thresholdLine);

        // Clamping keeps the sample inside the y range set below; e.g. with limits -100 and 0 a
        // peak of 5 is stored as 0.
        int value = (int) ZallanoDetector.peakLevel;
        if (value > levels[1]) {
            value = levels[1];
        } else {
            if (value < levels[0]) {
                value = levels[0];
            }
        }
        history[historyIndex] = value;

        historyIndex++;
        // With 128 slots the flag clears at slot 64 and is set again when the index returns to 0,
        // so after the first wrap the window shrinks to 64 samples and then grows back to 128.
        if (historyIndex == historySize / 2) {
            historyWrapped = false;
        } else if (historyIndex == historySize) {
            historyIndex = 0;
            historyWrapped = true;
        }

        List<PointValue> historyPoints = new ArrayList<PointValue>();

        // after a wrap, the upper half of the ring buffer comes first
        int idx = 0;
        if (historyWrapped) {
            for (int j = historySize / 2; j < historySize; ++j) {
                historyPoints.add(new PointValue(idx * cycleSeconds, history[j]));
                idx++;
            }
        }
        // The oldest samples start at x = 0 and the newest sit at the right edge, regardless of
        // where they lie in the buffer.
        for (int j = 0; j < historyIndex; ++j) {
            historyPoints.add(new PointValue(idx * cycleSeconds, history[j]));
            idx++;
        }

        // A line needs at least two points, so the level line is left out until two samples exist.
        if (idx > 1) {
            Line line = new Line(historyPoints);
            line.setColor(ChartUtils.COLOR_GREEN);
            lines.add(line);
        }

        LineChartData data = new LineChartData(lines);

        Axis axisX = new Axis().setHasLines(true).setName(context.getString(R.string.text_detector_sec)).
                setTextColor(ChartUtils.COLOR_DARK_GREY);
        data.setAxisYLeft(new Axis().setHasLines(true).setName(context.getString(unitSelect > 0 ? R.string.text_level_dbspl : R.string.text_level_dbfs)).
                setTextColor(ChartUtils.COLOR_ORANGE));
        data.setAxisXBottom(axisX);

        lineChart.setLineChartData(data);

        // The visible range follows the current level limits, matching the clamping applied to
        // stored samples.
        lineChart.setYRange(false, false, levels[1], levels[0]);

        // During an alarm the banner shows the peak frequency in the same unit as the column
        // label; otherwise it is cleared.
        if (HeavyService.iAlarmFlag > 0) {
            alarmText.setBackgroundColor(Color.RED);
            alarmText.setTextColor(Color.WHITE);
            str = "";
            if (accMode) {
                str = AppUtils.roundToString(ZallanoDetector.peakFrequency, 3) + " Hz";
            } else {
                str = AppUtils.roundToString(ZallanoDetector.peakFrequency / 1000.0, 3) + " KHz";
            }
            alarmText.setText(str);
        } else {
            alarmText.setBackgroundColor(Color.WHITE);
            alarmText.setText("");
        }

        if (ZallanoDetector.alarmLevel == 20) {
            overloadText.setBackgroundColor(Color.RED);
            overloadText.setText(context.getString(R.string.text_jammer_overload));
        } else {
            overloadText.setBackgroundColor(Color.WHITE);
            overloadText.setText("");
        }

        scaleMinText.setText(String.valueOf(levels[0]));

        String thresholdText = context.getString(R.string.text_threshold) + levels[2] + context.getString(unitSelect > 0 ? R.string.text_dbspl : R.string.text_dbfs);

        seekText.setText(thresholdText);

        scaleMaxText.setText(String.valueOf(levels[1]));

        if (cycleHighlighted) {
            cycleText.setBackgroundColor(Color.GREEN);
        } else {
            cycleText.setBackgroundColor(Color.WHITE);
        }
        // Toggled after use, so consecutive refreshes alternate the indicator colour.
        cycleHighlighted = !cycleHighlighted;

        // The log button is hidden when event logging is off, and enabled with the alarm colour
        // only when the log holds entries.
        if (AppUtils.getIntPrefOrZero(context, "EVENT_LOG") > 0) {
            logButton.setVisibility(View.VISIBLE);
            if (AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE") > 0) {
                logButton.setEnabled(true);
                logButton.setBackgroundColor(ChartUtils.getColor(context,
                        R.color.alarmed_log_button));
            } else {
                logButton.setEnabled(false);
                logButton.setBackgroundColor(ChartUtils.getColor(context,
                        R.color.disabled_log_button));
            }
        } else {
            logButton.setVisibility(View.GONE);
        }
    }

    /**
     * DATA_READY triggers a redraw; DATA_ERROR shows the numeric error code when DEBUG_MODE is
     * above 0, else a generic audio error message.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @SuppressLint("RestrictedApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored when isAdded() returns false, so views are not touched in that
            // state.
            if (!DetectFragment.this.isAdded()) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("MainActivity.DATA_READY")) {
                DetectFragment.this.updateDisplay();
            }
            if (action.equals("MainActivity.DATA_ERROR")) {
                if (PreferenceManager.getDefaultSharedPreferences(DetectFragment.this.context).getInt("DEBUG_MODE", 0) > 0) {
                    int errorCode = intent.getExtras().getInt("error");
                    AppUtils.showTitledDialog(DetectFragment.this.context, R.string.text_error, "Debug Audio error: " + errorCode);
                } else {
                    AppUtils.showResourceDialog(DetectFragment.this.context, R.string.text_error, R.string.text_audio_error);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "onResume");
        // The receiver is registered here and removed in onPause(). It must be registered for both
        // actions, because each filter holds one action.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, new IntentFilter("MainActivity.DATA_READY"));
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, new IntentFilter("MainActivity.DATA_ERROR"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(tag, "onPause");
        // LocalBroadcastManager drops every registration of this receiver, so both filters added
        // in onResume are removed and no refresh happens while paused.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
    }
}
