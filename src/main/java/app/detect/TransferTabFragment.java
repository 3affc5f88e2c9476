/*
 * Sets the audible band that the infrasonic band is shifted into, the output gain and whether the
 * transfer runs, by writing ZallanoDetector statics from the current widget values. Each seek bar
 * maps progress p to 300 + 30 * p Hz; the stored defaults 10 and 90 give 600 Hz and 3000 Hz.
 * Dragging updates the band live, and releasing the thumb keeps low below high and saves the
 * progress; the attenuator choice is saved as soon as it is selected. Any visibility change of the
 * tab turns the transfer off.
 */
package app.detect;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.microcadsystems.serge.infrasounddetector.R;

import zallano.ZallanoDetector;
import system.AppUtils;

/**
 * Sets the band that the infrasonic range is shifted into, the output gain and the on/off state of
 * the transfer. All values are written to static fields of ZallanoDetector.
 */
public class TransferTabFragment extends Fragment {

    private SeekBar lowFreqBar;
    private TextView lowFreqLabel;
    private SeekBar highFreqBar;
    private TextView highFreqLabel;
    private TextView summaryText;
    private Spinner attenuatorSpinner;
    /**
     * Stays null until onCreateView binds it; setUserVisibleHint checks for that.
     */
    Switch onOffSwitch = null;

    private Context context = null;

    private final String TAG = "TAB_TRANSFER";

    // ==========================================================================================
    // Others
    // ==========================================================================================

    private void updateTransfer() {
        // Progress 10 gives 300 + 300 = 600 Hz and progress 90 gives 3000 Hz.
        ZallanoDetector.bandStartHz = 300 + 30 * lowFreqBar.getProgress();
        ZallanoDetector.bandStopHz = 300 + 30 * highFreqBar.getProgress();

        lowFreqLabel.setText("Low Freq\n" + ZallanoDetector.bandStartHz + "Hz");
        highFreqLabel.setText("High Freq\n" + ZallanoDetector.bandStopHz + "Hz");

        // set normalize
        int[] amplitudeArray = getResources().getIntArray(R.array.integer_attenuator3);
        int attenuatorIdx = attenuatorSpinner.getSelectedItemPosition();

        // Attenuator values are divided by 1000, so a value of 500 gives a gain of 0.5; the
        // spinner position is used directly as the array index.
        ZallanoDetector.normalizeGain = amplitudeArray[attenuatorIdx] / 1000f;

        // The lower infrasonic bound in the text comes from ZallanoDetector.lowFreq, which this
        // tab does not set.
        String descrStr = "The infrasonic band below " + ZallanoDetector.lowFreq + "Hz will be transferred"
                + " to the audible band between " + ZallanoDetector.bandStartHz
                + "Hz and " + ZallanoDetector.bandStopHz + "Hz";

        summaryText.setText(descrStr);
    }

    // ==========================================================================================
    // Lifecycle
    // ==========================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        context = getActivity();

        View root = inflater.inflate(R.layout.tab_transfer, container, false);

        // On/Off switch toggles the transfer
        onOffSwitch = root.findViewById(R.id.switchOnOff);
        // The listener also runs when setUserVisibleHint unchecks the switch, which writes false
        // again.
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Follows the switch whether it was tapped or its thumb dragged.
                ZallanoDetector.useFft = isChecked;
            }
        });

        TextView textView = root.findViewById(R.id.textTransfer);
        textView.setText(R.string.text_transfer_is);

        // description of the current selected mode
        summaryText = root.findViewById(R.id.textTransferDescription);

        lowFreqLabel = root.findViewById(R.id.textViewLowFreq);
        lowFreqBar = root.findViewById(R.id.seekBarLowFreq);
        // Progress is restored before the listener is attached, so restoring does not call
        // updateTransfer.
        lowFreqBar.setProgress(AppUtils.getIntPref(context, "TRANSFER_FREQ_LOW_PROGRESS", 10));
        lowFreqBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateTransfer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int val = seekBar.getProgress();

                // keep the low frequency below the high one
                int limit = highFreqBar.getProgress();

                // Releasing the low thumb at or above the high one puts it one step below: low 50
                // with high 40 becomes 39. setProgress also fires onProgressChanged, so the band
                // updates before and after saving.
                if (val >= limit) {
                    val = limit - 1;
                    seekBar.setProgress(val);
                }

                AppUtils.storeIntPref(context, "TRANSFER_FREQ_LOW_PROGRESS", val);

                updateTransfer();
            }
        });

        highFreqLabel = root.findViewById(R.id.textViewHighFreq);
        highFreqBar = root.findViewById(R.id.seekBarHighFreq);
        highFreqBar.setProgress(AppUtils.getIntPref(context, "TRANSFER_FREQ_HIGH_PROGRESS", 90));
        highFreqBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateTransfer();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int val = seekBar.getProgress();

                // keep the high frequency above the low one
                int limit = lowFreqBar.getProgress();

                // Releasing the high thumb at or below the low one puts it one step above: high 20
                // with low 30 becomes 31.
                if (val <= limit) {
                    val = limit + 1;
                    seekBar.setProgress(val);
                }

                AppUtils.storeIntPref(context, "TRANSFER_FREQ_HIGH_PROGRESS", val);

                updateTransfer();
            }
        });

        // Attenuator selection
        attenuatorSpinner = root.findViewById(R.id.spinnerAttenuator);

        // The saved attenuator index (default 0) is applied before the listener is attached.
        int selectedPos = AppUtils.getIntPref(context, "ATTENUATOR", 0);

        attenuatorSpinner.setSelection(selectedPos);

        attenuatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int selectedItemPosition, long id) {
                // The index is saved on every selection, and the gain is recomputed from it.
                AppUtils.storeIntPref(context, "ATTENUATOR", attenuatorSpinner.getSelectedItemPosition());

                updateTransfer();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        AppUtils.bindHelpButtons(context, root, "help_info_transfer_button");

        // This runs once here because the restored progress values were set before their listeners
        // existed, so the detector fields get the saved band and gain when the view is created.
        updateTransfer();

        return root;
    }

    /**
     * Whether the tab becomes visible or hidden, the transfer is switched off and the switch is
     * shown unchecked.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // switch the transfer off
        ZallanoDetector.useFft = false;

        if (onOffSwitch != null) {
            onOffSwitch.setChecked(false);
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }
}
