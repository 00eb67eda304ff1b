package usercode;

/**
 * Per-profile tables indexed 0 to 3, plus the rounded rate helpers. The slot argument must lie in
 * 0 to 3 to match both these tables and the 4-row tables in DeviceConfig.
 */
public final class LookupTables {

    public static final int[] pulseDivisors = new int[] { 15, 15, 15, 15 };
    public static final int[] thresholdsA   = new int[] { 50, 60, 120, 140 };
    public static final int[] divisorsB     = new int[] { 30, 30, 30, 30 };
    public static final int[] thresholdsB   = new int[] { 90, 90, 90, 120 };
    public static final int[] limitsC       = new int[] { 120, 120, 120, 120 };
    public static final int[] limitsF       = new int[] { 120, 120, 120, 120 };
    public static final int[] divisorsC     = new int[] { 90, 90, 90, 90 };
    public static final int[] limitsH       = new int[] { 120, 120, 120, 120 };
    public static final int[] limitsE       = new int[] { 90, 90, 90, 90 };
    public static final int[] limitsB       = new int[] { 60, 60, 90, 120 };

    static {
        int[] weights = new int[] { 1, 2, 3, 1 };
    }

    /**
     * Sums the even columns 0, 2 and 4, scales by 1000 and rounds to the nearest whole unit. For
     * example, with a divisor of 15 the denominator is (15+8+15)*3 = 114, and a sum of 57 gives
     * 57000/114 = 500, then (500+5)/10 = 50. A sum above about 2,147,483 overflows the int.
     */
    public static final int computeRateEven(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.pulseCounts[slot][i * 2];
        }
        int denom = (pulseDivisors[slot] + 8 + 15) * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    /**
     * Same as computeRateEven but uses the odd columns 1, 3 and 5.
     */
    public static final int computeRateOdd(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.pulseCounts[slot][i * 2 + 1];
        }
        int denom = (pulseDivisors[slot] + 8 + 15) * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeEnergyEven(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.energyBuckets[slot][i * 2];
        }
        // With a divisor of 30 the denominator is (30+8+3)*3 = 123, so a sum of 123 gives 100.
        int denom = (divisorsB[slot] + 8 + 3) * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeEnergyOdd(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.energyBuckets[slot][i * 2 + 1];
        }
        int denom = (divisorsB[slot] + 8 + 3) * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeHeartEven(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.peakValues[slot][i * 2];
        }
        // The fixed denominator is 114, so a sum of 114 gives 100.
        int denom = 38 * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeHeartOdd(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.peakValues[slot][i * 2 + 1];
        }
        int denom = 38 * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computePeakEven(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.levelValues[slot][i * 2];
        }
        int denom = 38 * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computePeakOdd(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.levelValues[slot][i * 2 + 1];
        }
        int denom = 38 * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeSpeedA(int slot) {
        int sum = DeviceConfig.speedTable[slot][0];
        // With a divisor of 90 the denominator is 90+16+8 = 114, the same as in the other rate
        // helpers. Only a single value is used here, not a sum of three.
        int denom = divisorsC[slot] + 16 + 8;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeSpeedB(int slot) {
        int sum = DeviceConfig.speedTable[slot][1];
        int denom = divisorsC[slot] + 16 + 8;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeCalorieEven(int slot) {
        int sum = DeviceConfig.calorieTable[slot][0];
        // With a value of 90 from limitsE the denominator is 90+15+9 = 114.
        int denom = limitsE[slot] + 15 + 9;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeCalorieOdd(int slot) {
        int sum = DeviceConfig.calorieTable[slot][1];
        int denom = limitsE[slot] + 15 + 9;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }
}
