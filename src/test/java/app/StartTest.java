package app;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import service.HeavyService;
import system.CViewPager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsFourTabsStartsServiceAsksMicrophoneAndFinishesOnBroadcast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CViewPager pager = (CViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        for (int id : new int[]{R.id.chartUS, R.id.chartUS_SA, R.id.spinnerSource2, R.id.switchOnOff})
            assertNotNull(activity.findViewById(id));

        Intent first = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getAction() == null) first = i;
        assertNotNull("foreground start without action", first);
        assertEquals(HeavyService.class.getName(), first.getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull("first-start hint", ShadowDialog.getLatestDialog());

        android.support.v4.content.LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("MainActivity.FINISH_ACTIVITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
