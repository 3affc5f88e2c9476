/*
 * Robolectric tests of ZallanoDetector's static level rules: the three limits built from stored
 * preferences, the mapping of a level to a percentage clamped to 0..100, and the frequency-to-bin
 * conversions.
 */
package zallano;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import system.AppUtils;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void limitsFollowSensitivityAdjustmentUnitRangeAndThreshold() {
        AppUtils.storeIntPref(context, "DYNAMIC_RANGE", 2);
        // With DYNAMIC_RANGE 2 alone, the third limit 78 is the midpoint of 48 and 108.
        assertArrayEquals(new int[]{48, 108, 78}, ZallanoDetector.loadLevelLimits(context));
        AppUtils.storeIntPref(context, "SENSITIVITY_ADJUSTMENT", 2);
        AppUtils.storeIntPref(context, "LEVEL_UNIT", 0);
        AppUtils.storeIntPref(context, "THRESHOLD_US", 25);
        assertArrayEquals(new int[]{-62, -2, -47}, ZallanoDetector.loadLevelLimits(context));
    }

    @Test
    public void accelerometerAndBothSourcesUseTheirCalibrationAndTheLowerFloor() {
        AppUtils.storeIntPref(context, "SOURCE2", 1);
        AppUtils.storeIntPref(context, "DBSPL_CALIBRATION_ACC", -10);
        // The accelerometer source uses its own calibration and raises the floor to 85. Choosing
        // both sources brings the floor back to 48.
        assertEquals(85, ZallanoDetector.loadLevelLimits(context)[0]);
        AppUtils.storeIntPref(context, "SOURCE2", 2);
        assertEquals(48, ZallanoDetector.loadLevelLimits(context)[0]);
    }

    @Test
    public void levelPercentIsClampedAndBinsScaleWithTheRate() {
        int[] limits = {48, 108, 78};
        // 78 is halfway between 48 and 108, so it gives 50. 40 is below the floor and is clamped
        // to 0; 200 is above the top and is clamped to 100.
        assertEquals(50, ZallanoDetector.levelPercent(78, limits));
        assertEquals(0, ZallanoDetector.levelPercent(40, limits));
        assertEquals(100, ZallanoDetector.levelPercent(200, limits));
        // These are static fields, so the values stay set for later code in the same process.
        ZallanoDetector.sampleRate = 800;
        ZallanoDetector.lowFreq = 30;
        ZallanoDetector.lowFreqIs = 4;
        // Both expected values match f × 2 × 4096 / 800 rounded down: 30 gives 307.2 → 307 and 4
        // gives 40.96 → 40.
        assertEquals(307, ZallanoDetector.freqToBin(4096));
        assertEquals(40, ZallanoDetector.freqToBinLow(4096));
    }
}
