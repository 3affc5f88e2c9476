/*
 * One Robolectric test of a launch with the microphone permission granted. It checks that the
 * pager has four pages, that the main views and the service exist, and that RECORD_AUDIO is
 * requested. After six seconds of running, the first column reads "no signal" and the first-start
 * dialog is shown. A FINISH_ACTIVITY local broadcast then finishes the activity.
 */
package app;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import chartlibrary.view.ColumnChartView;
import host.HostTest;
import system.CViewPager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostTest {

    @Test
    public void launcherShowsFourTabsAsksMicrophoneMonitorsOnceGrantedAndFinishesOnBroadcast() {
        start(true);
        CViewPager pager = (CViewPager) host.activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        for (int id : new int[]{R.id.chartUS, R.id.chartUS_SA, R.id.spinnerSource2})
            assertNotNull(host.activity.findViewById(id));
        assertNotNull("service started", host.service);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        // the user grants the microphone after the service's first cycle
        host.run(6000);
        // Nothing is played into the microphone here, so the first column is labelled "no signal".
        assertEquals("no signal", ((ColumnChartView) host.activity.findViewById(R.id.chartUS))
                .getColumnChartData().columns.get(0).values.get(0).label);
        assertNotNull("first-start hint", ShadowDialog.getLatestDialog());

        android.support.v4.content.LocalBroadcastManager.getInstance(host.activity)
                .sendBroadcast(new Intent("MainActivity.FINISH_ACTIVITY"));
        // The local broadcast reaches its receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.activity.isFinishing());
    }
}
