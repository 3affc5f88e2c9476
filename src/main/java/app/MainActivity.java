package app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;

import com.microcadsystems.serge.infrasounddetector.R;

import app.detect.DetectFragment;
import app.detect.SignalOptionsFragment;
import app.detect.SignalTabFragment;
import app.detect.TransferTabFragment;
import service.HeavyService;
import system.AppUtils;
import system.CViewPager;

/**
 * The launcher: shows the four tabs, starts the monitoring service and asks for the microphone,
 * which it hands on to the service once granted. The service monitors in foreground cycles while
 * the activity is shown, and in background cycles once the user leaves it with the background box
 * on.
 * It finishes when the service says "MainActivity.FINISH_ACTIVITY".
 */
public class MainActivity extends FragmentActivity {

    /**
     * Registered for the activity's whole life, from onCreate to onDestroy, so the service can
     * close it even while it is stopped in the background.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String[] titles = getResources().getStringArray(R.array.tab_titles);
        CViewPager pager = findViewById(R.id.pager);
        // two tabs on each side stay created: Options writes its defaults on the first start, and
        // Transfer is created on the first swipe, once the service has loaded the detector
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount follows tab_titles, so that array must name the tabs in this order;
                // every position past 2 gets a Transfer tab.
                switch (position) {
                    case 0:
                        return new DetectFragment();
                    case 1:
                        return new SignalTabFragment();
                    case 2:
                        return new SignalOptionsFragment();
                    default:
                        return new TransferTabFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Only broadcasts sent through LocalBroadcastManager in this process reach it, and the
        // action must match the service's string exactly.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("MainActivity.FINISH_ACTIVITY"));
        // Request code 1 comes back through onRequestPermissionsResult below.
        AppUtils.checkPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        AppUtils.scheduleHelpHint(this);
    }

    /** Shown: the service monitors in foreground cycles, with no wake-up alarm. */
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, so a service in background cycles gets a plain start
        // again.
        startService(new Intent(this, HeavyService.class));
    }

    /** Left by the user (not finished) with the background box on: background cycles. */
    @Override
    protected void onStop() {
        // A finishing activity, as after FINISH_ACTIVITY, sends no switch to background cycles.
        if (!isFinishing() && AppUtils.getIntPrefOrZero(this, "BACKGROUND") > 0)
            startService(new Intent(this, HeavyService.class).setAction("ACTION_RESTART_TIMER_BACKGROUND"));
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request can bring empty arrays; the loop then restarts nothing.
        AppUtils.onPermissionsResult(this, requestCode, permissions, grantResults);
        // the service's detector failed without the microphone: a grant restarts it
        for (int i = 0; i < permissions.length; ++i)
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                startService(new Intent(this, HeavyService.class).setAction("ACTION_RESTART_AUDIO"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
