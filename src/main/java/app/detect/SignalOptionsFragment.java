/*
 * Binds the widgets of a signal-options tab to integer keys in the default SharedPreferences and
 * tells HeavyService through Intent actions when stored values call for a restart. onCreateView
 * finds every view and wires listeners, then applyDefaults seeds the keys on first run and ends in
 * loadSettings, which copies the stored values into the widgets and enables or disables dependent
 * controls. saveSettings reads the widgets back, clamps the two frequency fields and sends restart
 * Intents; it runs when the tab is hidden and on onPause, while loadSettings runs when the tab is
 * shown. The restartPending flag is shared state: spinner listeners and saveSettings OR into it,
 * and only saveSettings clears it, after sending ACTION_RESTART_AUDIO.
 */
package app.detect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.microcadsystems.serge.infrasounddetector.R;
import zallano.ZallanoDetector;
import sensor.ReferenceCurve;
import service.HeavyService;
import system.AppUtils;

@SuppressWarnings({"WeakerAccess"})
public class SignalOptionsFragment extends Fragment {
	
	// Tag used for every Log call in this fragment.
	private final String logTag = "TAB_OPTIONS_SIGNAL_US";
	// Activity captured in onCreateView; every preference and service call uses it, so none of the
	// private methods can run before that point.
	private Context context;
	private View rootView;
	private TextView sensitivityText;
	private EditText freqEdit, lowFreqEdit, calibrationMicEdit, calibrationAccEdit;
	private Spinner soundSpinner, backgroundSpeedSpinner, fftSizeSpinner, dynamicRangeSpinner, sourceConjunctionSpinner, freqMatchingSpinner, levelUnitSpinner, source2Spinner, alarmDelaySpinner, foregroundSpeedSpinner;
	private CheckBox vibrationCheck, soundCheck, logCheck, spectrumCheck, backgroundCheck, locationCheck, keepAwakeCheck, freqCorrectionCheck;
	// Set only at the end of onCreateView, so visibility changes before the views exist neither
	// load nor save.
	private boolean created = false;
	// Accumulates positive storeIntPref results from listeners and saveSettings until a save sends
	// one ACTION_RESTART_AUDIO.
	private boolean restartPending = false;

	// creates the view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All views must be assigned before applyDefaults(false) at the end, because it calls
		// loadSettings, which touches every field.
		Log.i(logTag, "onCreateView");
		context = getActivity();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		rootView = inflater.inflate(R.layout.tab_options_signal_is, container, false);

		logCheck = rootView.findViewById(R.id.checkLog);
		// Location and spectrum options can be changed only while event logging is ticked; the
		// listener reads fields assigned further down, which is fine because it runs only on a
		// click.
		logCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationCheck.setEnabled(logCheck.isChecked());
				spectrumCheck.setEnabled(logCheck.isChecked());
			}
		});

		spectrumCheck = rootView.findViewById(R.id.checkSpectrum);
		freqCorrectionCheck = rootView.findViewById(R.id.checkFreqCorrection);
		alarmDelaySpinner = rootView.findViewById(R.id.spinnerAlarmDelay);
		alarmDelaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A positive return from storeIntPref marks an audio restart, and loadSettings
				// then re-evaluates the frequency-matching controls, which depend on the alarm
				// delay index.
				restartPending |= AppUtils.storeIntPref(context, "ALARM_DELAY", position) > 0;
				loadSettings();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		vibrationCheck = rootView.findViewById(R.id.checkVibration);
		// Initial tick from VIBRATION; loadSettings sets it again from the same key.
		vibrationCheck.setChecked(sharedPreferences.getInt("VIBRATION", 0) > 0);
		vibrationCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				assert vibrator != null;
				// On a device without a vibrator the box is unticked and a warning shown; the
				// preference itself is written later by saveSettings, so the unticked state is
				// what gets stored.
				if (!vibrator.hasVibrator()) {
					vibrationCheck.setChecked(false);
					AppUtils.showResourceDialog(context, R.string.text_warning, R.string.text_vibration_error);
				}
			}
		});
		soundCheck = rootView.findViewById(R.id.checkSound);
		soundSpinner = rootView.findViewById(R.id.spinnerSound);
		soundSpinner.setSelection(AppUtils.getChoiceIndex(context, "SOUND_TYPE", R.array.sound));
		soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			@SuppressLint("RestrictedApi")
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The preview sound plays only when storeIntPref returns 2; the spinner position
				// indexes R.array.integer_sound to get the resource id passed to playSound.
				if (AppUtils.storeIntPref(context, "SOUND_TYPE", position) == 2) {
					int soundResId = getResources().getIntArray(R.array.integer_sound)[position];
					AppUtils.playSound(context, soundResId);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		backgroundCheck = rootView.findViewById(R.id.checkBackground);
		backgroundCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored at once rather than at the next save, so the service Intent sent by
				// updateBackgroundState matches the preference.
				AppUtils.storeIntPref(context, "BACKGROUND", backgroundCheck.isChecked() ? 1 : 0);
				updateBackgroundState();
			}
		});
		keepAwakeCheck = rootView.findViewById(R.id.checkKeepAwake);
		keepAwakeCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen flag takes effect immediately; KEEP_AWAKE itself is written by
				// saveSettings.
				AppUtils.setKeepScreenOn(getActivity(), keepAwakeCheck.isChecked());
			}
		});
		foregroundSpeedSpinner = rootView.findViewById(R.id.spinnerForegroundSpeed);
		foregroundSpeedSpinner.setSelection(AppUtils.getChoiceIndex(context, "FOREGROUND2_SPEED", R.array.foreground2_speed, 1));
		backgroundSpeedSpinner = rootView.findViewById(R.id.spinnerBackgroundSpeed);

		locationCheck = rootView.findViewById(R.id.checkLocation);
		locationCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Permission is requested only when the box becomes ticked; unticking requests
				// nothing.
				if (locationCheck.isChecked())
					AppUtils.checkPermissions(context, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
			}
		});
		sensitivityText = rootView.findViewById(R.id.textSensitivity);
		freqEdit = rootView.findViewById(R.id.editTextFreq);
		lowFreqEdit = rootView.findViewById(R.id.editTextFreqLow);
		fftSizeSpinner = rootView.findViewById(R.id.spinnerFftSize);
		dynamicRangeSpinner = rootView.findViewById(R.id.spinnerDynamicRange);
		calibrationMicEdit = rootView.findViewById(R.id.editCalibrationMic);
		freqMatchingSpinner = rootView.findViewById(R.id.spinnerFreqMatching);
		sourceConjunctionSpinner = rootView.findViewById(R.id.spinnerSourceConjunction);
		source2Spinner = rootView.findViewById(R.id.spinnerSource2);
		calibrationAccEdit = rootView.findViewById(R.id.editCalibrationAcc);
		levelUnitSpinner = rootView.findViewById(R.id.spinnerLevelUnit);
		// These views are given listeners only when this key is absent.
		if (!sharedPreferences.contains("JAMMER_US_DETECTOR_BLUETOOTH")) {
			source2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// A non-zero source is refused when ReferenceCurve.isSensorAvailable reports
					// false: an error dialog is shown and 0 is stored instead, and loadSettings
					// then moves the spinner back to position 0.
					if (position > 0 && !ReferenceCurve.isSensorAvailable(context, 5, false)) {
						AppUtils.showResourceDialog(context, R.string.text_error, R.string.text_accelerometer_error);
						position = 0;
					}
					restartPending |= AppUtils.storeIntPref(context, "SOURCE2", position) > 0;
					loadSettings();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			levelUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// A level unit change is stored without touching restartPending; loadSettings
					// then enables the microphone calibration only for unit 1 while SOURCE2 is 0.
					AppUtils.storeIntPref(context, "LEVEL_UNIT", position);
					loadSettings();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		rootView.findViewById(R.id.buttonDec0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both step buttons change SENSITIVITY_ADJUSTMENT in whole steps; loadSettings
				// shows each step as 6 dB, so a stored 2 reads "+12dB" and -1 reads "-6dB".
				AppUtils.decrementCapped(context, "SENSITIVITY_ADJUSTMENT", -10);
				loadSettings();
			}
		});
		rootView.findViewById(R.id.buttonInc0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.incrementCapped(context, "SENSITIVITY_ADJUSTMENT", 10);
				loadSettings();
			}
		});
		rootView.findViewById(R.id.buttonDefault).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On confirmation the preferences are cleared, applyDefaults(true) rewrites the
				// defaults, restarts the service and reloads the widgets, and
				// updateBackgroundState then forwards the reloaded background state to the
				// service.
				new android.app.AlertDialog.Builder(new android.view.ContextThemeWrapper(context, R.style.AlertDialogCustom))
						.setTitle(context.getString(R.string.text_warning))
						.setMessage(context.getString(R.string.text_default_dialog_title))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppUtils.clearAllPrefs(context);
								applyDefaults(true);
								updateBackgroundState();
							}
						})
						.setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The negative button toggles debug mode as well as closing the
								// dialog.
								AppUtils.toggleDebugMode(context);
							}
						})
						.show();
			}
		});

		// After this point the defaults exist and the widgets show them; created is set last so
		// visibility hints from earlier do nothing.
		AppUtils.bindHelpButtons(context, rootView, "help_info_options_button");
		applyDefaults(false);
		created = true;
		return rootView;
	}

	// reload on show, save on hide
	@Override
	public void setUserVisibleHint(boolean isVisible) {
		// Showing the tab reloads values that other code may have changed; hiding it writes the
		// widgets back; super is called in both cases.
		if (created) {
			if (isVisible)
				loadSettings();
			else
				saveSettings();
		}
		super.setUserVisibleHint(isVisible);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(logTag, "onPause");
		// Saves on pause as well, so edits are kept even when the tab is never hidden first.
		saveSettings();
	}

	// load settings from shared preferences
	private void loadSettings() {
		// Only the widgets are updated here; each key falls back to the default passed to getInt
		// when it is missing.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		logCheck.setChecked(sharedPreferences.getInt("EVENT_LOG", 0) > 0);
		spectrumCheck.setChecked(sharedPreferences.getInt("GET_SPECTRUM", 0) > 0);
		freqCorrectionCheck.setChecked(sharedPreferences.getInt("FREQ_CORRECTION", 0) > 0);

		vibrationCheck.setChecked(sharedPreferences.getInt("VIBRATION", 0) > 0);
		soundCheck.setChecked(sharedPreferences.getInt("SOUND", 0) > 0);
		// The one local, state, is reused for the background, keep-awake and frequency-matching
		// conditions in turn.
		boolean state = (sharedPreferences.getInt("BACKGROUND", 0) > 0);
		backgroundCheck.setChecked(state);
		soundSpinner.setSelection(AppUtils.getChoiceIndex(context, "SOUND_TYPE", R.array.sound));
		foregroundSpeedSpinner.setSelection(AppUtils.getChoiceIndex(context, "FOREGROUND2_SPEED", R.array.foreground2_speed, 1));
		backgroundSpeedSpinner.setSelection(AppUtils.getChoiceIndex(context, "BACKGROUND_SPEED", R.array.background_speed));
		backgroundSpeedSpinner.setEnabled(state);
		rootView.findViewById(R.id.textBackground).setEnabled(state);
		locationCheck.setChecked(AppUtils.getIntPrefOrZero(context, "GET_LOCATION") > 0);

		state = (sharedPreferences.getInt("KEEP_AWAKE", 0) > 0);
		keepAwakeCheck.setChecked(state);
		// The keep-screen-on flag is reapplied to the activity on every load, not only when the
		// box is clicked.
		AppUtils.setKeepScreenOn(getActivity(), state);

		int alarmDelay = AppUtils.getChoiceIndex(context, "ALARM_DELAY", R.array.alarm_delay2, 2);
		alarmDelaySpinner.setSelection(alarmDelay);

		// Stored steps times 6 give decibels; positive values get a "+" sign, zero shows as "0dB".
		int sensitivity = sharedPreferences.getInt("SENSITIVITY_ADJUSTMENT", 0) * 6;
		String sensitivityText = ((sensitivity > 0) ? "+" : "") + sensitivity + "dB";
		this.sensitivityText.setText(sensitivityText);

		// Missing keys display as 4 here and 30 for LOW_FREQ below.
		lowFreqEdit.setText(String.valueOf(sharedPreferences.getInt("LOW_FREQ_IS", 4)));

		fftSizeSpinner.setSelection(AppUtils.getChoiceIndex(context, "FFT_SIZE", R.array.fft_size2));

		freqEdit.setText(String.valueOf(sharedPreferences.getInt("LOW_FREQ", 30)));
		calibrationMicEdit.setText(String.valueOf(sharedPreferences.getInt("DBSPL_CALIBRATION", 0)));

		dynamicRangeSpinner.setSelection(AppUtils.getChoiceIndex(context, "DYNAMIC_RANGE", R.array.dynamic_range2));

		calibrationAccEdit.setText(String.valueOf(sharedPreferences.getInt("DBSPL_CALIBRATION_ACC", 0)));

		sourceConjunctionSpinner.setSelection(AppUtils.getChoiceIndex(context, "SOURCE_CONJUNCTION", R.array.source_conjunction));

		freqMatchingSpinner.setSelection(AppUtils.getChoiceIndex(context, "FREQ_MATCHING", R.array.freq_hz_matching, 2));

		int source2 = AppUtils.getChoiceIndex(context, "SOURCE2", R.array.source2);
		source2Spinner.setSelection(source2);

		// SOURCE2 decides which controls are usable: 0 keeps the level unit selectable with
		// microphone calibration tied to unit 1; 1 enables only the accelerometer calibration; 2
		// enables both calibrations and source conjunction; cases 1 and 2 force the level unit
		// spinner to 1, and any other index leaves every enabled state unchanged.
		switch (source2) {
			case 0:
				int levelUnit = AppUtils.getChoiceIndex(context, "LEVEL_UNIT", R.array.level_unit, 1);
				levelUnitSpinner.setSelection(levelUnit);
				rootView.findViewById(R.id.textSourceConjunction).setEnabled(false);
				rootView.findViewById(R.id.spinnerSourceConjunction).setEnabled(false);
				rootView.findViewById(R.id.textLevelUnit).setEnabled(true);
				rootView.findViewById(R.id.spinnerLevelUnit).setEnabled(true);
				rootView.findViewById(R.id.textCalibrationMic).setEnabled(levelUnit == 1);
				rootView.findViewById(R.id.editCalibrationMic).setEnabled(levelUnit == 1);
				rootView.findViewById(R.id.textCalibrationAcc).setEnabled(false);
				rootView.findViewById(R.id.editCalibrationAcc).setEnabled(false);
				rootView.findViewById(R.id.checkFreqCorrection).setEnabled(true);
				break;
			case 1:
				// Accelerometer
				levelUnitSpinner.setSelection(1);
				rootView.findViewById(R.id.textSourceConjunction).setEnabled(false);
				rootView.findViewById(R.id.spinnerSourceConjunction).setEnabled(false);
				rootView.findViewById(R.id.textLevelUnit).setEnabled(false);
				rootView.findViewById(R.id.spinnerLevelUnit).setEnabled(false);
				rootView.findViewById(R.id.textCalibrationMic).setEnabled(false);
				rootView.findViewById(R.id.editCalibrationMic).setEnabled(false);
				rootView.findViewById(R.id.textCalibrationAcc).setEnabled(true);
				rootView.findViewById(R.id.editCalibrationAcc).setEnabled(true);
				rootView.findViewById(R.id.checkFreqCorrection).setEnabled(false);
				break;
			case 2:
				levelUnitSpinner.setSelection(1);
				rootView.findViewById(R.id.textSourceConjunction).setEnabled(true);
				rootView.findViewById(R.id.spinnerSourceConjunction).setEnabled(true);
				rootView.findViewById(R.id.textLevelUnit).setEnabled(false);
				rootView.findViewById(R.id.spinnerLevelUnit).setEnabled(false);
				rootView.findViewById(R.id.textCalibrationMic).setEnabled(true);
				rootView.findViewById(R.id.editCalibrationMic).setEnabled(true);
				rootView.findViewById(R.id.textCalibrationAcc).setEnabled(true);
				rootView.findViewById(R.id.editCalibrationAcc).setEnabled(true);
				rootView.findViewById(R.id.checkFreqCorrection).setEnabled(true);
				break;
			default:
				break;
		}
		// Frequency matching is usable when an alarm delay is chosen or SOURCE2 is 2; delay index
		// 0 with SOURCE2 1 disables it.
		state = alarmDelay > 0 || source2 == 2;
		rootView.findViewById(R.id.textFreqMatching).setEnabled(state);
		rootView.findViewById(R.id.spinnerFreqMatching).setEnabled(state);
	}

	// save settings into shared preferences
	private void saveSettings() {
		// Every widget is written back, including the fields that listeners have already stored.
		AppUtils.storeIntPref(context, "EVENT_LOG", logCheck.isChecked() ? 1 : 0);
		AppUtils.storeIntPref(context, "GET_SPECTRUM", spectrumCheck.isChecked() ? 1 : 0);
		AppUtils.storeIntPref(context, "FREQ_CORRECTION", freqCorrectionCheck.isChecked() ? 1 : 0);
		AppUtils.storeIntPref(context, "VIBRATION", vibrationCheck.isChecked() ? 1 : 0);
		AppUtils.storeIntPref(context, "SOUND", soundCheck.isChecked() ? 1 : 0);
		AppUtils.storeIntPref(context, "SOUND_TYPE", soundSpinner.getSelectedItemPosition());

		boolean state = backgroundCheck.isChecked();
		AppUtils.storeIntPref(context, "BACKGROUND", state ? 1 : 0);

		state = keepAwakeCheck.isChecked();
		AppUtils.storeIntPref(context, "KEEP_AWAKE", state ? 1 : 0);

		int foregroundSpeed = foregroundSpeedSpinner.getSelectedItemPosition();
		// A non-zero return from storeIntPref restarts the foreground timer in the service.
		if (AppUtils.storeIntPref(context, "FOREGROUND2_SPEED", foregroundSpeed) != 0)
			context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_TIMER_FOREGROUND"));

		int speed = backgroundSpeedSpinner.getSelectedItemPosition();
		AppUtils.storeIntPref(context, "BACKGROUND_SPEED", speed);
		AppUtils.storeIntPref(context, "GET_LOCATION", locationCheck.isChecked() ? 1 : 0);

		// A positive return here, from LOW_FREQ_IS or LOW_FREQ, or from an earlier listener makes
		// the audio restart below happen.
		restartPending |= AppUtils.storeIntPref(context, "FFT_SIZE", fftSizeSpinner.getSelectedItemPosition()) > 0;

		int calibration = AppUtils.parseIntSafe(calibrationMicEdit.getText().toString());
		AppUtils.storeIntPref(context, "DBSPL_CALIBRATION", calibration);

		calibration = AppUtils.parseIntSafe(calibrationAccEdit.getText().toString());
		AppUtils.storeIntPref(context, "DBSPL_CALIBRATION_ACC", calibration);

		boolean wrong = false;

		// LOW_FREQ is kept between 10 and sampleRate / 2, and LOW_FREQ_IS between 2 and LOW_FREQ -
		// 4; for example 12 and 20 become 12 and 8, and the warning is raised.
		int lowFreq = AppUtils.parseIntSafe(freqEdit.getText().toString());
		if (lowFreq < 10) {
			lowFreq = 10;
			wrong = true;
		}
		// The upper limit is half of ZallanoDetector.sampleRate. At 8000 a typed 5000 is stored
		// as 4000 and the warning is shown.
		if (lowFreq > ZallanoDetector.sampleRate / 2) {
			lowFreq = ZallanoDetector.sampleRate / 2;
			wrong = true;
		}
		int lowFreqIs = AppUtils.parseIntSafe(lowFreqEdit.getText().toString());
		if (lowFreqIs < 2) {
			lowFreqIs = 2;
			wrong = true;
		}
		// Applied after the lower bound, so this clamp wins; while sampleRate / 2 is at least 10,
		// LOW_FREQ - 4 is at least 6 and the lower bound of 2 still holds.
		if (lowFreqIs > lowFreq - 4) {
			lowFreqIs = lowFreq - 4;
			wrong = true;
		}
		restartPending |= AppUtils.storeIntPref(context, "LOW_FREQ_IS", lowFreqIs) > 0;

		int source = sourceConjunctionSpinner.getSelectedItemPosition();
		AppUtils.storeIntPref(context, "SOURCE_CONJUNCTION", source);

		restartPending |= AppUtils.storeIntPref(context, "LOW_FREQ", lowFreq) > 0;

		int match = freqMatchingSpinner.getSelectedItemPosition();
		AppUtils.storeIntPref(context, "FREQ_MATCHING", match);

		AppUtils.storeIntPref(context, "DYNAMIC_RANGE", dynamicRangeSpinner.getSelectedItemPosition());

		// One Intent covers every change flagged since the last save, and the flag is cleared so
		// the next save does not repeat it.
		if (restartPending) {
			restartPending = false;
			context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_AUDIO"));
		}
		if (wrong) {
			// Clamped values were stored, so reloading shows the user the values actually kept.
			loadSettings();              // reload current values after mistake
			AppUtils.showResourceDialog(context, R.string.text_warning, R.string.text_audio_wrong);
		}
	}

	// Sends the on or off action matching the checkbox, then enables the background speed spinner
	// and its label only while background mode is ticked.
	private void updateBackgroundState() {
		context.startService(new Intent(context, HeavyService.class)
				.setAction(backgroundCheck.isChecked() ? "ACTION_BACKGROUND_ON" : "ACTION_BACKGROUND_OFF"));
		boolean state = backgroundCheck.isChecked();
		backgroundSpeedSpinner.setEnabled(state);
		rootView.findViewById(R.id.textBackground).setEnabled(state);
	}

	// set defaults
	private void applyDefaults(boolean forced) {
		// A missing VIBRATION key is taken as the first run; forced rewrites the listed defaults
		// even when it exists, and any key not listed keeps the fallbacks used in loadSettings.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (!sharedPreferences.contains("VIBRATION") || forced) { // first run or forced
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Defaults
			editor.putInt("VIBRATION", 0);
			editor.putInt("EVENT_LOG", 1);
			editor.putInt("LOW_FREQ", 30);
			editor.putInt("FFT_SIZE", 1);
			editor.putInt("DYNAMIC_RANGE", 2);
			editor.putInt("LEVEL_UNIT", 1);
			editor.putInt("BACKGROUND_SPEED", 3);
			editor.putInt("FOREGROUND2_SPEED", 1);
			editor.putInt("SOURCE", 1);
			editor.putInt("FREQ_CORRECTION", 1);
			editor.apply();
			// Both restarts are sent once the defaults are applied, so the service can pick up the
			// new values; loadSettings then runs in every case.
			context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_TIMER_FOREGROUND"));
			context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_AUDIO"));
		}
		loadSettings();
	}

}
