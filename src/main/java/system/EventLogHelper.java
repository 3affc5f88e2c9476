/*
 * Keeps an event log in stored preferences through AppUtils, with one key per field per entry,
 * each key ending in the entry's slot number. logEvent runs from the service side: it reads
 * HeavyService.iAlarmType and opens a new entry, extends the open one, or closes the open ones. It
 * can also attach a location fix and a copy of the static spectrum fields, which other code must
 * fill before the call. showLogDialog reads the same keys back into a list, a detail dialog with
 * previous and next paging, a spectrum chart and a map launch. shareLog runs buildExport on a
 * worker thread; buildExport fills the static csvText and htmlText, which shareLog hands to
 * ShareUtil right after.
 */
package system;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import chartlibrary.model.Axis;
import chartlibrary.model.Line;
import chartlibrary.model.LineChartData;
import chartlibrary.model.PointValue;
import chartlibrary.util.ChartUtils;
import chartlibrary.view.LineChartView;

import com.microcadsystems.serge.infrasounddetector.R;

import zallano.ZallanoDetector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.location.LocationTracker;
import service.HeavyService;
import share.ShareUtil;

public class EventLogHelper {

    // Preference keys of log entries are suffixed with EVENT_IND + entry position
    private static final int EVENT_IND = 100000;

    /**
     * Used when no "LEVEL_UNIT" preference is stored. Every reader shows a unit above zero as dB
     * SPL and zero as dBFS, so this default labels new type 6 entries in dB SPL.
     */
    private static final int LEVEL_UNIT_DEFAULT = 1;

    /**
     * Prefix of a per-entry flag: 1 means no coordinates, 2 means coordinates were stored. A
     * missing flag (0) makes the readers fall back to the current "GET_LOCATION" setting.
     */
    private static final String STORE_LOCATION = "EVENT_LOG_IS_LOCATION";

    /**
     * A dialog type equal to this value picks the frequency and level layouts. Any other type
     * picks the layouts that name the event.
     */
    private static final int EVENT_TAP_TYPE_PARAM = 1;

    /**
     * Bins in tenths of a level unit; readers divide by 10. logEvent copies this array into a new
     * entry only when "GET_SPECTRUM" is positive.
     */
    public static int[] spectrum;

    /**
     * This and the max field give the frequency span over which the stored bins are spread evenly
     * when read back.
     */
    public static int spectrumFreqMin;

    public static int spectrumFreqMax;

    /**
     * This and the max field are stored with the entry and later set the chart's vertical range.
     */
    public static int spectrumLevelMin;

    public static int spectrumLevelMax;

    // Opens, updates or closes the current log entry depending on the service's alarm state
    public static void logEvent(Context context, int num) {

        // i is the slot of the newest entry, or the first slot when the log is empty. For example,
        // size 3 gives i = 100002 and size 0 gives 100000.
        int size = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE");
        int i = EVENT_IND + size;
        if (size > 0) {
            i--;
        }

        // 0 - nothing to do, 1 - start a new entry, 2 - finish all open entries
        int eventType = 0;
        // Alarm types 1, 2, 3 and 6 are handled as active and 0 as cleared. Any other value leaves
        // eventType at 0, so nothing is written.
        switch (HeavyService.iAlarmType) {
            case 1:
            case 2:
            case 3:
            case 6:
                if (size == 0) {
                    eventType = 1;
                } else if (AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED" + i) > 0) {
                    eventType = 1;
                    i++;
                } else {
                    // Otherwise the newest entry is still open, and the alarm only moves its stop
                    // time to now.
                    AppUtils.storeLongPref(context, "EVENT_LOG_TIME_STOP" + i, Calendar.getInstance().getTimeInMillis());
                    if (HeavyService.iAlarmType == 6) {
                        // Peak values are stored times ten and truncated, so 12.34 becomes 123.
                        // The frequency is overwritten only when the level call returns 2, so it
                        // follows the level that call handled.
                        if (AppUtils.storeIntIfLower(context, "EVENT_LOG_LEVEL" + i, (int) (ZallanoDetector.peakLevel * 10.0)) == 2) {
                            AppUtils.storeIntPref(context, "EVENT_LOG_FREQ" + i, (int) (ZallanoDetector.peakFrequency * 10.0));
                        }
                    }
                }
                break;
            case 0:
                if (size > 0) {
                    // Only an open newest entry can trigger closing. An entry stored as type 2
                    // stays open when the alarm clears.
                    boolean isLast = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED" + i) == 0;
                    if (isLast) {
                        if (AppUtils.getIntPrefOrZero(context, "EVENT_LOG_TYPE" + i) == 2) {
                            eventType = 0;
                        } else {
                            eventType = 2;
                        }
                    }
                }
                break;
        }


        // Closing walks every slot below size, not just the newest, so any entry left open earlier
        // is closed too.
        if (eventType == 2) {
            for (int j = 0; j < size; j++) {
                int ind = EVENT_IND + j;
                if (AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED" + ind) == 0) {
                    AppUtils.storeIntPref(context, "EVENT_LOG_FINISHED" + ind, 1);
                }
            }
        } else if (eventType == 1) {
            // The stop time starts one second after the start. While the entry stays open, readers
            // show the "now" text instead of a duration.
            long startTime = Calendar.getInstance().getTimeInMillis();
            AppUtils.storeLongPref(context, "EVENT_LOG_TIME_START" + i, startTime);
            // Clearing the log only resets the count, so old keys can remain in a reused slot;
            // this is why the finished flag, times and type are written explicitly here.
            AppUtils.storeIntPref(context, "EVENT_LOG_FINISHED" + i, 0);
            AppUtils.storeLongPref(context, "EVENT_LOG_TIME_STOP" + i, startTime + 1000);
            AppUtils.storeIntPref(context, "EVENT_LOG_TYPE" + i, HeavyService.iAlarmType);

            if (HeavyService.iAlarmType == 6) {

                AppUtils.storeIntPref(context, "EVENT_LOG_FREQ" + i, (int) (ZallanoDetector.peakFrequency * 10.0));
                AppUtils.storeIntPref(context, "EVENT_LOG_LEVEL" + i, (int) (ZallanoDetector.peakLevel * 10.0));
                // The current unit setting is copied into the entry, so changing the setting later
                // does not relabel old levels.
                int alarmLevelUnit = AppUtils.getIntPref(context, "LEVEL_UNIT", LEVEL_UNIT_DEFAULT);
                AppUtils.storeIntPref(context, "EVENT_LOG_LEVEL_UNIT" + i, alarmLevelUnit);
            }
            // The count grows only on this path. Extending an open entry leaves it as it is, so i
            // stays valid for the next call.
            AppUtils.incrementCounter(context, "EVENT_LOG_SIZE");

            if (AppUtils.getIntPrefOrZero(context, "GET_LOCATION") > 0) {
                // No place until a reply stores one, so a reused slot shows none of the old one.
                AppUtils.storeIntPref(context, STORE_LOCATION + i, 1);
                // The location request is asynchronous; the timer below polls the tracker and
                // writes the result into this entry's slot later.
                final LocationTracker locationTracker = new LocationTracker(context);
                if (locationTracker.startLocationUpdates()) {
                    // i is reassigned earlier in the method, so a final copy is needed for the
                    // anonymous timer class.
                    final int eventInd = i;
                    new CountDownTimer(1000, 1000, 10000) {
                        @Override
                        public void onTick() {
                            // A positive tracker state means a reply arrived. Polling and updates
                            // stop on the first such tick; with no fix, the slot keeps the "no
                            // coordinates" flag.
                            if (locationTracker.state > 0) {
                                cancel();
                                locationTracker.stopLocationUpdates();
                                if (locationTracker.currentLocation != null) {
                                    AppUtils.storeIntPref(context, STORE_LOCATION + eventInd, 2);
                                    // Coordinates are narrowed to float, which is what the readers
                                    // load back.
                                    AppUtils.storeFloatPref(context, "EVENT_LOG_LATITUDE" + eventInd, (float) locationTracker.currentLocation.getLatitude());
                                    AppUtils.storeFloatPref(context, "EVENT_LOG_LONGITUDE" + eventInd, (float) locationTracker.currentLocation.getLongitude());
                                    AppUtils.storeFloatPref(context, "EVENT_LOG_ACCURACY" + eventInd, locationTracker.currentLocation.getAccuracy());
                                } else {
                                    AppUtils.storeIntPref(context, STORE_LOCATION + eventInd, 1);
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Updates are also stopped when the timer runs out, so the tracker is
                            // released even if no reply came.
                            locationTracker.stopLocationUpdates();
                        }
                    }.start();
                }
            } else {
                AppUtils.storeIntPref(context, STORE_LOCATION + i, 1);
            }

            // The frequency and level ranges are stored beside the bins, so the chart and the
            // export rebuild the axis without the static fields.
            if (AppUtils.getIntPrefOrZero(context, "GET_SPECTRUM") > 0) {
                AppUtils.storeIntPref(context, "EVENT_LOG_IS_SPECTRUM" + i, 2);
                AppUtils.saveIntArray(context, "EVENT_LOG_SPECTRUM" + i, spectrum);

                AppUtils.storeIntPref(context, "EVENT_LOG_SPECTRUM_FREQ_MIN" + i, spectrumFreqMin);
                AppUtils.storeIntPref(context, "EVENT_LOG_SPECTRUM_FREQ_MAX" + i, spectrumFreqMax);
                AppUtils.storeIntPref(context, "EVENT_LOG_SPECTRUM_LEVEL_MIN" + i, spectrumLevelMin);
                AppUtils.storeIntPref(context, "EVENT_LOG_SPECTRUM_LEVEL_MAX" + i, spectrumLevelMax);
            } else {
                AppUtils.storeIntPref(context, "EVENT_LOG_IS_SPECTRUM" + i, 1);
            }
        }

    }

    /**
     * Shows the stored frequency and level rows from tenths, so a stored 123 shows as 12.3. It is
     * used both for parameter-type dialogs and for type 6 entries in event-type dialogs.
     */
    private static void fillParams(Context context, FrameLayout frameLayout, int i) {

        LinearLayout linearLayoutParam2 = frameLayout.findViewById(R.id.layoutParam2);
        linearLayoutParam2.setVisibility(View.VISIBLE);
        TextView textViewParam2 = frameLayout.findViewById(R.id.textViewTitleParam2);
        textViewParam2.setText(R.string.text_freq_hz);
        textViewParam2 = frameLayout.findViewById(R.id.textViewParam2);
        textViewParam2.setText(String.valueOf((float) AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FREQ" + i) / 10));

        LinearLayout linearLayoutParam3 = frameLayout.findViewById(R.id.layoutParam3);
        linearLayoutParam3.setVisibility(View.VISIBLE);
        TextView textViewParam3 = frameLayout.findViewById(R.id.textViewTitleParam3);
        textViewParam3.setVisibility(View.VISIBLE);
        textViewParam3.setText(R.string.text_level);
        textViewParam3 = frameLayout.findViewById(R.id.textViewParam3);
        textViewParam3.setVisibility(View.VISIBLE);
        float levelValue = (float) AppUtils.getIntPrefOrZero(context, "EVENT_LOG_LEVEL" + i) / 10;
        int levelUnit = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_LEVEL_UNIT" + i);
        textViewParam3.setText(String.valueOf(levelValue) + " " + context.getString(((levelUnit > 0) ? R.string.text_dbspl : R.string.text_dbfs)));
    }

    /**
     * Filled by buildExport and read by shareLog right after, on the same worker thread.
     */
    private static String csvText;
    private static String htmlText;

    // Fills csvText and htmlText with the log and returns the covered date range
    private static String buildExport(Context context, boolean isHtml, boolean isCsv) {

        // CSV lines end with CR LF.
        String lineSeparator = "\r\n";
        // The separator comes from resources. String.split later treats it as a regular expression
        // when it cuts headers and rows into HTML cells.
        String columnSeparator = context.getString(R.string.text_splitter_csv);
        String fieldNames = context.getString(R.string.text_number) + columnSeparator
                + context.getString(R.string.text_start_time) + columnSeparator
                + context.getString(R.string.text_start_date) + columnSeparator
                + context.getString(R.string.text_stop_time) + columnSeparator
                + context.getString(R.string.text_stop_date) + columnSeparator
                + context.getString(R.string.text_duration) + columnSeparator
                + context.getString(R.string.text_freq_hz) + columnSeparator
                + context.getString(R.string.text_level) + columnSeparator;
        String linkNames = "";

        boolean isMap = (AppUtils.getIntPrefOrZero(context, "GET_LOCATION") > 0);
        if (isMap) {
            fieldNames += context.getString(R.string.text_location2) + columnSeparator;
            linkNames = "MAP link" + columnSeparator + "MAP image";
        }
        // Each CSV line begins with a separator, giving an empty first column. fieldNames already
        // ends with one.
        csvText = columnSeparator + fieldNames + lineSeparator;
        // String.split drops trailing empty strings, so the separator that ends fieldNames adds no
        // empty header cell when there are no link names.
        String[] names = (fieldNames + linkNames).split(columnSeparator);
        htmlText = "<html><table><tr align=middle style=\"background-color:lightgreen\"><td><b>";
        for (int i = 0; i < names.length; i++) {
            htmlText += names[i];
            if (i < names.length - 1) {
                htmlText += "</b></td><td><b>";
            }
        }
        htmlText += "</b></td></tr>";
        String logDates = "";
        // These caps bound the export: at most 500 entries are walked, and at most 20 spectra are
        // written, in CSV only.
        int maxEntries = 500;
        int maxSpectra = 20;
        int size = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE");
        if (size > maxEntries) {
            size = maxEntries;
        }
        for (int i = 0; i < size; i++) {
            int ind = EVENT_IND + i;
            String data = String.valueOf(i + 1);
            data += columnSeparator;
            long startTime = AppUtils.getLongPref(context, "EVENT_LOG_TIME_START" + ind);
            data += AppUtils.formatTime(context, 0, startTime, true);
            data += columnSeparator;
            data += AppUtils.formatTime(context, 5, startTime, true);
            data += columnSeparator;
            // logDates becomes the first entry's date, " - ", and the last entry's date. One entry
            // gives only its date, and an empty log gives "".
            if ((i == 0) || (i == size - 1)) {
                logDates += AppUtils.formatTime(context, 6, startTime, true);
                if ((i == 0) && (size > 1)) {
                    logDates = logDates + " - ";
                }
            }
            long stopTime = AppUtils.getLongPref(context, "EVENT_LOG_TIME_STOP" + ind);
            data += AppUtils.formatTime(context, 0, stopTime, true);
            data += columnSeparator;
            data += AppUtils.formatTime(context, 5, stopTime, true);
            data += columnSeparator;
            if (AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED" + ind) > 0) {
                // The raw zone offset is subtracted before formatting, as in the list and detail
                // views. The returned offset never includes daylight saving time.
                data += AppUtils.formatTime(context, 0, stopTime - startTime - TimeZone.getDefault().getRawOffset());
            } else {
                data += context.getString(R.string.text_jammer_now);
            }
            data += columnSeparator;
            data += String.valueOf((float) AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FREQ" + ind) / 10);
            data += columnSeparator;

            float levelValue = (float) AppUtils.getIntPrefOrZero(context, "EVENT_LOG_LEVEL" + ind) / 10;
            int levelUnit = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_LEVEL_UNIT" + ind);
            String units = context.getString(((levelUnit > 0) ? R.string.text_dbspl : R.string.text_dbfs));

            data += String.valueOf(levelValue) + " " + units;
            data += columnSeparator;

            String mapUrl = "";
            String imageUrl = "";
            int isLocation = AppUtils.getIntPrefOrZero(context, STORE_LOCATION + ind);
            // This uses the same rule as the detail view. A stored coordinate of exactly 0 counts
            // as no data, and the accuracy is truncated to whole meters.
            if ((isLocation == 2) || ((isLocation == 0) && (AppUtils.getIntPrefOrZero(context, "GET_LOCATION") > 0))) {
                float latitude = AppUtils.getFloatPref(context, "EVENT_LOG_LATITUDE" + ind);
                float longitude = AppUtils.getFloatPref(context, "EVENT_LOG_LONGITUDE" + ind);
                float accuracy = AppUtils.getFloatPref(context, "EVENT_LOG_ACCURACY" + ind);
                if ((latitude != 0) && (longitude != 0)) {
                    data += latitude + columnSeparator + longitude + columnSeparator + (int) accuracy;
                    int zoom = 18;
                    // The map link and the image link are built only when coordinates exist. They
                    // feed the two extra HTML cells below.
                    mapUrl = "https://www.google.com/maps/@" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "," + String.valueOf(zoom) + "z";
                    imageUrl = "http://maps.googleapis.com/maps/api/staticmap?size=640x640&scale=2&zoom=" + String.valueOf(zoom) + "&markers=color:green%7C" + String.valueOf(latitude) + "," + String.valueOf(longitude);
                } else {
                    data += "NO DATA";
                }
                data += columnSeparator;
            }
            csvText += columnSeparator + data + lineSeparator;
            // The HTML row reuses the CSV fields by splitting the same text. Since data ends with
            // a separator, no empty trailing cell appears.
            String[] columns = data.split(columnSeparator);
            htmlText += "<tr align=middle style=\"background-color:#99ffe6\"><td>";
            for (int j = 0; j < columns.length; j++) {
                htmlText += columns[j];
                if (j < columns.length - 1) {
                    htmlText += "</td><td>";
                }
            }
            if (mapUrl.length() > 0) {
                htmlText += "</td><td><a href=\"" + mapUrl + "\">" + context.getString(R.string.text_table_link2) + "</a>";
            }
            if (imageUrl.length() > 0) {
                htmlText += "</td><td><a href=\"" + imageUrl + "\">" + context.getString(R.string.text_table_image) + "</a>";
            }
            htmlText += "</td></tr>";

            int isSpectrum = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_IS_SPECTRUM" + ind);
            // Spectrum rows go only into CSV, as a frequency row and a level row under the entry.
            // Bins are spaced evenly: fl 0, fh 20 and 10 bins give 0, 2, and so on up to 18, so fh
            // itself is never printed.
            if ((isSpectrum == 2) || ((isSpectrum == 0) && (AppUtils.getIntPrefOrZero(context, "GET_SPECTRUM") > 0))) {
                if (isCsv && (maxSpectra > 0)) {
                    int[] spectrum = AppUtils.loadIntArrayPref(context, "EVENT_LOG_SPECTRUM" + ind);
                    if (spectrum != null) {
                        // Only entries whose array actually loads count against the 20-spectrum
                        // cap.
                        maxSpectra--;
                        float fl = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SPECTRUM_FREQ_MIN" + ind);
                        float fh = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SPECTRUM_FREQ_MAX" + ind);
                        int spectLength = spectrum.length;
                        float step = (fh - fl) / spectLength;
                        csvText += "Spectrum: Frequency (Hz)";
                        csvText += columnSeparator;
                        for (int j = 0; j < spectLength; j++) {
                            csvText += String.valueOf(fl) + columnSeparator;
                            fl += step;
                        }
                        csvText += lineSeparator;
                        csvText += "Spectrum: Level (" + units + ")" + columnSeparator;
                        for (int j = 0; j < spectLength; j++) {
                            csvText += String.valueOf((float) spectrum[j] / 10) + columnSeparator;
                        }
                        csvText += lineSeparator;
                    }
                }
            }
        }
        htmlText += "</html>";
        return logDates;
    }

    /**
     * Builds chart points with the same spacing as the CSV export: x from fl in steps of (fh - fl)
     * / length, y as tenths divided by 10. A null array gives null.
     */
    private static List<PointValue> toChartEntries(int[] values, float fl, float fh) {
        if (values == null) {
            return null;
        }
        List<PointValue> chartEntries = new ArrayList<>();
        int spectLength = values.length;
        float step = (fh - fl) / spectLength;
        for (int j = 0; j < spectLength; j++) {
            chartEntries.add(new PointValue(fl, (float) values[j] / 10));
            fl += step;
        }
        return chartEntries;
    }

    /**
     * Builds the log dialog: a list of entries, a Share button that offers export formats, and a
     * Clear button that asks for confirmation. Tapping a row opens a detail dialog that pages
     * through entries.
     */
    public static void showLogDialog(final Context context, int type) {

        final FrameLayout frameLayout = new FrameLayout(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setView(frameLayout)
                .setTitle(context.getString(R.string.text_log))
                .setNeutralButton(R.string.text_button_share, null)
                .setPositiveButton(R.string.text_button_ok, null);

        builder.setNegativeButton(R.string.text_button_clear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                        .setTitle(context.getString(R.string.text_default_dialog_title))
                        .setMessage(context.getString(R.string.text_default_dialog_body))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the count is reset; per-entry keys stay until logEvent
                                // reuses their slots. A list that is already open keeps the count
                                // its adapter read when it was built.
                                AppUtils.storeIntPref(context, "EVENT_LOG_SIZE", 0);
                            }
                        })
                        .setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });

        int dialogLayout = (type == EVENT_TAP_TYPE_PARAM) ? R.layout.log_title2 : R.layout.log_title1;

        final AlertDialog mAlertDialog = builder.create();

        // The layout is inflated into the dialog's own view after create(). The find calls below
        // need this to happen first.
        mAlertDialog.getLayoutInflater().inflate(dialogLayout, frameLayout);

        TextView textViewFreq = frameLayout.findViewById(R.id.textViewFreq);
        textViewFreq.setText(R.string.text_freq_hz);

        // The dialog must be shown before getButton returns its buttons. Replacing the Share
        // button's listener afterwards also keeps the log dialog open when Share is pressed.
        mAlertDialog.show();

        mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));

                builder.setPositiveButton(R.string.text_button_cancel, null);

                String title = "SELECT ACTION with the LOG:";
                builder.setTitle(title);

                // Item positions 0, 1 and 2 are passed straight to shareLog as its mode.
                builder.setItems(new CharSequence[]{
                                "SHARE as HTML-file",
                                "SHARE as CSV-file",
                                "SHARE as HTML-file and CSV-file"},
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                shareLog(context, which);
                            }
                        }
                );
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        ListView listView = frameLayout.findViewById(R.id.listView);

        int listLayout = (type == EVENT_TAP_TYPE_PARAM) ? R.layout.log_list2 : R.layout.log_list1;

        EventLogAdapter adapter = new EventLogAdapter(context, listLayout, type);
        listView.setAdapter(adapter);

        // A positive rootViewHeight sets a minimum list height of half its value, for example
        // 1200 gives 600.
        if (AppUtils.rootViewHeight > 0) {
            // Only raises the height, never lowers a layout height that is already larger.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int minHeight = AppUtils.rootViewHeight / 2;
            if (params.height < minHeight) {
                params.height = minHeight;
                listView.setLayoutParams(params);
            }
        }

        // Scrolling to position size, one past the last row, brings the newest entries into view.
        int size = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE");
        int pos = size;
        listView.smoothScrollToPosition(pos);
        listView.setSelection(pos);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final FrameLayout frameLayoutItem = new FrameLayout(context);

                AlertDialog itemAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom2))
                        .setView(frameLayoutItem)
                        .setTitle(context.getString(R.string.text_item))
                        .setPositiveButton(R.string.text_button_ok, null)
                        .setNegativeButton(R.string.text_button_next, null)
                        .setNeutralButton(R.string.text_button_prev, null)
                        .create();

                itemAlertDialog.getLayoutInflater().inflate(R.layout.log_item1, frameLayoutItem);
                // A one-element array holds the shown position so the button listeners can change
                // it.
                final int[] current = {position};
                fillItemDetails(context, frameLayoutItem, type, position);
                itemAlertDialog.show();

                // Next wraps around: with five entries, Next from position 4 shows 0. The listener
                // is set after show, so the dialog stays open while paging.
                itemAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        current[0]++;
                        if (current[0] >= size) {
                            current[0] = 0;
                        }
                        fillItemDetails(context, frameLayoutItem, type, current[0]);
                    }
                });
                itemAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Previous wraps the other way: from 0 it shows size - 1.
                        if (current[0] > 0) {
                            current[0]--;
                        } else {
                            current[0] = size - 1;
                        }
                        fillItemDetails(context, frameLayoutItem, type, current[0]);
                    }
                });

            }
        });
    }

    /**
     * Feeds the list with rows read straight from preferences by position. The count is fixed when
     * the adapter is built, and getItem and getItemId carry no data.
     */
    private static class EventLogAdapter extends BaseAdapter implements ListAdapter {

        private Context context;
        private int layoutId;
        private int type;
        private int size;

        EventLogAdapter(Context activityContext, int layoutId, int type) {
            super();
            this.context = activityContext;
            this.layoutId = layoutId;
            this.type = type;
            this.size = AppUtils.getIntPrefOrZero(activityContext, "EVENT_LOG_SIZE");
        }

        public int getCount() {
            return size;
        }

        public Object getItem(int pos) {
            return null;
        }

        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            // A recycled row is reused, and every field it shows is rewritten below, so no value
            // carries over from its last position.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                view = inflater.inflate(layoutId, null);
            }

            TextView textView;

            textView = view.findViewById(R.id.textViewNumber);
            textView.setText(String.valueOf(position + 1) + ". ");

            int i = EVENT_IND + position;

            textView = view.findViewById(R.id.textViewStart);
            String name = "EVENT_LOG_TIME_START" + i;
            long start = AppUtils.getLongPref(context, name);
            textView.setText(AppUtils.formatTime(context, 1, start, true));

            textView = view.findViewById(R.id.textViewDuration);
            name = "EVENT_LOG_TIME_STOP" + i;
            long stop = AppUtils.getLongPref(context, name);

            if (AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED" + i) > 0) {
                textView.setText(AppUtils.formatTime(context, 0, stop - start - TimeZone.getDefault().getRawOffset()));
            } else {
                textView.setText(R.string.text_jammer_now);
            }
            if (type == EVENT_TAP_TYPE_PARAM) {
                textView = view.findViewById(R.id.textViewFreq);
                textView.setText(R.string.text_freq_hz);
                name = "EVENT_LOG_FREQ" + i;
                textView.setText(String.valueOf((float) AppUtils.getIntPrefOrZero(context, name) / 10));

                textView = view.findViewById(R.id.textViewLevel);
                name = "EVENT_LOG_LEVEL" + i;
                float levelValue = (float) AppUtils.getIntPrefOrZero(context, name) / 10;
                int levelUnit = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_LEVEL_UNIT" + i);
                textView.setText(String.valueOf(levelValue) + " " + context.getString(((levelUnit > 0) ? R.string.text_dbspl : R.string.text_dbfs)));
            } else {
                textView = view.findViewById(R.id.textViewEvent);
                name = "EVENT_LOG_TYPE" + i;
                int alarmType = AppUtils.getIntPrefOrZero(context, name);
                int textId = R.string.text_jammer;
                // Type 1 and any type not listed keep the default text.
                switch (alarmType) {
                    case 2:
                        textId = R.string.text_jammer_lost_connection;
                        break;
                    case 3:
                        textId = R.string.text_jammer_out_of_service;
                        break;
                    case 6:
                        textId = R.string.text_us;
                }
                textView.setText(textId);
            }


            return view;
        }
    }

    /**
     * Fills the detail dialog for one position. The Previous and Next buttons call it again on the
     * same views, so the spectrum and map parts set their visibility in both branches.
     */
    private static void fillItemDetails(final Context context, FrameLayout frameLayoutItem, int type, int pos) {

        int i = EVENT_IND + pos;

        TextView textView;

        textView = frameLayoutItem.findViewById(R.id.textViewNumber);
        textView.setText(String.valueOf(pos + 1));

        textView = frameLayoutItem.findViewById(R.id.textViewStart);

        long start = AppUtils.getLongPref(context, "EVENT_LOG_TIME_START" + i);
        long stop = AppUtils.getLongPref(context, "EVENT_LOG_TIME_STOP" + i);
        textView.setText(AppUtils.formatTime(context, 1, start, true));

        // An open entry shows the "now" text for both stop time and duration.
        if (AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED" + i) > 0) {
            textView = frameLayoutItem.findViewById(R.id.textViewStop);
            textView.setText(AppUtils.formatTime(context, 1, stop, true));
            textView = frameLayoutItem.findViewById(R.id.textViewDuration);
            textView.setText(AppUtils.formatTime(context, 0, stop - start - TimeZone.getDefault().getRawOffset()));
        } else {
            textView = frameLayoutItem.findViewById(R.id.textViewStop);
            textView.setText(R.string.text_jammer_now);
            textView = frameLayoutItem.findViewById(R.id.textViewDuration);
            textView.setText(R.string.text_jammer_now);
        }

        if (type == EVENT_TAP_TYPE_PARAM) {
            fillParams(context, frameLayoutItem, i);
        } else {
            LinearLayout linearLayout = frameLayoutItem.findViewById(R.id.layoutParam1);
            linearLayout.setVisibility(View.VISIBLE);
            textView = frameLayoutItem.findViewById(R.id.textViewTitleParam1);
            textView.setText(R.string.text_event);

            textView = frameLayoutItem.findViewById(R.id.textViewParam1);
            int alarmType = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_TYPE" + i);

            int eventId = R.string.text_jammer;
            boolean isParams = false;
            // Only type 6 entries carry frequency and level, so only they get the parameter rows
            // here.
            switch (alarmType) {
                case 2:
                    eventId = R.string.text_jammer_lost_connection;
                    break;
                case 3:
                    eventId = R.string.text_jammer_out_of_service;
                    break;
                case 6:
                    eventId = R.string.text_us;
                    isParams = true;
            }
            textView.setText(eventId);
            if (isParams) {
                fillParams(context, frameLayoutItem, i);
            }
        }


        // An entry counts as having a spectrum when it is flagged 2, or when it has no flag and
        // the current setting asks for spectra. This is the same rule as the export.
        LinearLayout linearLayout = frameLayoutItem.findViewById(R.id.layoutSpectrum);
        linearLayout.setVisibility(View.VISIBLE);
        int isSpectrum = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_IS_SPECTRUM" + i);
        if ((isSpectrum == 2) || ((isSpectrum == 0) && (AppUtils.getIntPrefOrZero(context, "GET_SPECTRUM") > 0))) {

            frameLayoutItem.findViewById(R.id.textViewSpectrum).setVisibility(View.GONE);
            Button button = frameLayoutItem.findViewById(R.id.buttonSpectrum);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    FrameLayout frameLayoutItem = new FrameLayout(context);
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom3))
                            .setView(frameLayoutItem)
                            .setTitle(context.getString(R.string.text_saved_spectrum))
                            .setPositiveButton(R.string.text_button_ok, null);
                    AlertDialog itemAlertDialog = builder.create();
                    itemAlertDialog.getLayoutInflater().inflate(R.layout.log_item2, frameLayoutItem);

                    // The values are read when the button is pressed, using the slot captured when
                    // the details were filled.
                    int[] spectrum = AppUtils.loadIntArrayPref(context, "EVENT_LOG_SPECTRUM" + i);
                    float fl = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SPECTRUM_FREQ_MIN" + i);
                    float fh = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SPECTRUM_FREQ_MAX" + i);
                    int amplitudeMin = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SPECTRUM_LEVEL_MIN" + i);
                    int amplitudeMax = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SPECTRUM_LEVEL_MAX" + i);
                    int levelUnit = AppUtils.getIntPrefOrZero(context, "EVENT_LOG_LEVEL_UNIT" + i);

                    List<Line> lines = new ArrayList<>();
                    List<PointValue> spectrumValues = toChartEntries(spectrum, fl, fh);
                    Line spectrumChartLine = new Line(spectrumValues).setColor(ChartUtils.COLOR_DARK_BLUE).setFilled(true);
                    lines.add(spectrumChartLine);
                    LineChartData spectrumData = new LineChartData(lines);

                    Axis axisXSA = new Axis().setHasLines(true).setName(context.getString(R.string.text_hz)).setTextColor(ChartUtils.COLOR_DARK_GREY);
                    spectrumData.setAxisXBottom(axisXSA);
                    Axis axisYSA = new Axis().setHasLines(true).setName(context.getString(((levelUnit > 0) ? R.string.text_level_dbspl : R.string.text_level_dbfs))).setMaxLabelChars(2).setTextColor(ChartUtils.COLOR_BLUE);
                    spectrumData.setAxisYLeft(axisYSA);
                    // The stored level bounds set the vertical range from amplitudeMax down to
                    // amplitudeMin, and also the base the filled area is drawn from.
                    spectrumData.setBaseValue(amplitudeMin);
                    LineChartView chartViewSA = frameLayoutItem.findViewById(R.id.chartSA);
                    chartViewSA.setZoomEnabled(false);
                    chartViewSA.setYRange(false, false, amplitudeMax, amplitudeMin);
                    chartViewSA.setLineChartData(spectrumData);
                    builder.show();
                }
            });
        } else {
            frameLayoutItem.findViewById(R.id.textViewSpectrum).setVisibility(View.VISIBLE);
            frameLayoutItem.findViewById(R.id.buttonSpectrum).setVisibility(View.GONE);
        }


        boolean isLayoutAddress = false;
        boolean isButtonMap = false;
        // The text starts as the resource prompt and is replaced by coordinates, or by "NO DATA"
        // when coordinates are zero.
        String textToMap = context.getString(R.string.text_select_this_item1);
        int isLocation = AppUtils.getIntPrefOrZero(context, STORE_LOCATION + i);
        if ((isLocation == 2) || ((isLocation == 0) && (AppUtils.getIntPrefOrZero(context, "GET_LOCATION") > 0))) {
            final float latitude = AppUtils.getFloatPref(context, "EVENT_LOG_LATITUDE" + i);
            final float longitude = AppUtils.getFloatPref(context, "EVENT_LOG_LONGITUDE" + i);
            final float accuracy = AppUtils.getFloatPref(context, "EVENT_LOG_ACCURACY" + i);
            if ((latitude != 0) && (longitude != 0)) {
                isButtonMap = true;
                textToMap = "Lat= " + latitude + "\nLong= " + longitude + "\nAcc= " + (int) accuracy + " m";
                frameLayoutItem.findViewById(R.id.buttonMap).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Locale.ENGLISH keeps a decimal point in the geo URI whatever the device
                        // locale. If no app accepts the intent, an error dialog is shown instead.
                        String strGeoUri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
                        Uri geo = Uri.parse(strGeoUri);
                        Intent mapCall = new Intent(Intent.ACTION_VIEW, geo);
                        try {
                            context.startActivity(mapCall);
                        } catch (Exception e) {
                            AppUtils.showResourceDialog(context, R.string.text_error, R.string.text_no_map_application);
                        }
                    }
                });
                // An empty address keeps the address row hidden.
                String textLocation = AppUtils.getAddressFromLocation(context, latitude, longitude);
                if (textLocation.length() > 0) {
                    isLayoutAddress = true;
                    textView = frameLayoutItem.findViewById(R.id.textViewAddress);
                    textView.setText(textLocation);
                }
            } else {
                textToMap = "NO DATA";
            }
        }

        if (isButtonMap) {
            frameLayoutItem.findViewById(R.id.buttonMap).setVisibility(View.VISIBLE);
        } else {
            frameLayoutItem.findViewById(R.id.buttonMap).setVisibility(View.GONE);
        }
        if (isLayoutAddress) {
            frameLayoutItem.findViewById(R.id.layoutAddress).setVisibility(View.VISIBLE);
        } else {
            frameLayoutItem.findViewById(R.id.layoutAddress).setVisibility(View.GONE);
        }

        textView = frameLayoutItem.findViewById(R.id.textViewMap);
        textView.setText(textToMap);
    }

    /**
     * Shows a progress dialog, then builds and shares the export on a new thread. Mode 0 shares
     * HTML, 1 shares CSV and 2 shares both; any other mode only dismisses the dialog.
     */
    private static void shareLog(final Context context, final int mode) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.show();
        progressDialog.setMessage("No more than 500 events and 20 spectrums can be shared. Please, wait...");
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The subject ends with the date range that buildExport returns, for example the
                // app name, the log text and then the first and last dates.
                String subj = context.getString(R.string.app_name) + " " + context.getString(R.string.text_log2) + " ";
                switch (mode) {
                    case 0:
                        subj += buildExport(context, true, false);
                        ShareUtil.shareAsFiles(context, subj, "Share HTML-file", htmlText, null);
                        break;
                    case 1:
                        subj += buildExport(context, false, true);
                        ShareUtil.shareAsFiles(context, subj, "Share CSV-file", null, csvText);
                        break;
                    case 2:
                        subj += buildExport(context, true, true);
                        ShareUtil.shareAsFiles(context, subj, "Share CSV-file and HTML-file", htmlText, csvText);
                        break;
                }
                progressDialog.dismiss();
            }
        };
        thread.start();
    }

}
