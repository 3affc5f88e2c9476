/*
 * Robolectric tests of AppUtils' preference helpers and of CountDownTimer, whose callbacks run as
 * idleFor moves the main looper's clock forward.
 */
package system;

import android.content.Context;
import android.os.Looper;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storeReturnsNewUnchangedAndChangedCodes() {
        // The expected codes are: 1 for a new key stored as 0, 3 for a new key with another value,
        // 0 when unchanged and 2 when changed.
        assertEquals(1, AppUtils.storeIntPref(context, "A", 0));
        assertEquals(3, AppUtils.storeIntPref(context, "B", 5));
        assertEquals(0, AppUtils.storeIntPref(context, "B", 5));
        assertEquals(2, AppUtils.storeIntPref(context, "B", 6));
        // With 6 stored and 4 offered, nothing is written and 0 is returned.
        assertEquals(0, AppUtils.storeIntIfLower(context, "B", 4));
        assertEquals(6, AppUtils.getIntPref(context, "B", 0));
    }

    @Test
    public void choiceIndexPastTheEndIsClampedAndWrittenBack() {
        // Index 9 is past the end of source2, so the result is 2 and 2 is also stored back.
        AppUtils.storeIntPref(context, "SOURCE2", 9);
        assertEquals(2, AppUtils.getChoiceIndex(context, "SOURCE2", R.array.source2));
        assertEquals(2, AppUtils.getIntPref(context, "SOURCE2", 0));
        AppUtils.storeIntPref(context, "FOREGROUND2_SPEED", 9);
        assertEquals(5000, AppUtils.getIntArrayChoice(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed));
        // FFT_SIZE is unset here, so the given index 1 picks 512 from fft_size2.
        assertEquals(512, AppUtils.getChoiceValue(context, "FFT_SIZE", R.array.fft_size2, 1));
    }

    @Test
    public void intArrayRoundTripsAndEmptyEntriesGiveNull() {
        AppUtils.saveIntArray(context, "S", new int[]{4, -7});
        assertArrayEquals(new int[]{4, -7}, AppUtils.loadIntArrayPref(context, "S"));
        assertNull(AppUtils.loadIntArrayPref(context, "MISSING"));
    }

    @Test
    public void countDownTimerTicksFinishesAndCancels() {
        final int[] ticks = {0, 0, 0, 0};
        // This timer must tick twice and finish once in the first second, and do the same again
        // when restarted after finishing.
        CountDownTimer finishing = new CountDownTimer(100, 100, 350) {
            @Override
            public void onTick() {
                ticks[0]++;
            }

            @Override
            public void onFinish() {
                ticks[1]++;
            }
        }.start();
        CountDownTimer ticker = new CountDownTimer(100) {
            @Override
            public void onTick() {
                ticks[3]++;
            }

            @Override
            public void onFinish() {
            }
        }.start();
        ticker.cancel();
        // Cancelling and then starting must leave one tick chain: ten ticks in a second, not
        // twenty.
        ticker.start();
        new CountDownTimer(100) {
            @Override
            public void onTick() {
                ticks[2]++;
                // Cancelling from inside onTick stops any further ticks, so this timer ticks once.
                cancel();
            }

            @Override
            public void onFinish() {
            }
        }.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, ticks[0]);
        assertEquals(1, ticks[1]);
        assertEquals(1, ticks[2]);
        assertEquals("one chain after cancel and start", 10, ticks[3]);
        // The ticker is stopped so it does not keep running during the second second.
        ticker.cancel();
        finishing.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("started again after it finished", 4, ticks[0]);
        assertEquals(2, ticks[1]);
    }
}
