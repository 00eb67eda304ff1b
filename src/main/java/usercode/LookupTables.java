package usercode;

/**
 * Per-profile tables indexed 0 to 3, plus the rounded percentage helpers. The slot argument must
 * lie in 0 to 3 to match both these tables and the 4-row tables in DeviceConfig.
 */
public final class LookupTables {

    public static final int[] mazeRoundPoints = new int[] { 15, 15, 15, 15 };
    public static final int[] mazeTimeLimits   = new int[] { 50, 60, 120, 140 };
    public static final int[] slidingRoundPoints     = new int[] { 30, 30, 30, 30 };
    public static final int[] slidingTimeLimits   = new int[] { 90, 90, 90, 120 };
    public static final int[] arithmeticTimeLimits       = new int[] { 120, 120, 120, 120 };
    public static final int[] iconPickTimeLimits       = new int[] { 120, 120, 120, 120 };
    public static final int[] orderingPoints     = new int[] { 90, 90, 90, 90 };
    public static final int[] orderingTimeLimits       = new int[] { 120, 120, 120, 120 };
    public static final int[] boardPoints       = new int[] { 90, 90, 90, 90 };
    public static final int[] boardTimeLimits       = new int[] { 60, 60, 90, 120 };

    static {
        int[] weights = new int[] { 1, 2, 3, 1 };
    }

    /**
     * Sums the even columns 0, 2 and 4, scales by 1000 and rounds to the nearest whole unit. For
     * example, with 15 round points the denominator is (15+8+15)*3 = 114, and a sum of 57 gives
     * 57000/114 = 500, then (500+5)/10 = 50. A sum above about 2,147,483 overflows the int.
     */
    public static final int computeMazeLevel(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.mazeScores[slot][i * 2];
        }
        int denom = (mazeRoundPoints[slot] + 8 + 15) * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    /**
     * Same as computeMazeLevel but uses the odd columns 1, 3 and 5.
     */
    public static final int computeMazeBonus(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.mazeScores[slot][i * 2 + 1];
        }
        int denom = (mazeRoundPoints[slot] + 8 + 15) * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeSlidingLevel(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.slidingScores[slot][i * 2];
        }
        // With 30 round points the denominator is (30+8+3)*3 = 123, so a sum of 123 gives 100.
        int denom = (slidingRoundPoints[slot] + 8 + 3) * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeSlidingBonus(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.slidingScores[slot][i * 2 + 1];
        }
        int denom = (slidingRoundPoints[slot] + 8 + 3) * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeArithmeticLevel(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.arithmeticScores[slot][i * 2];
        }
        // The fixed denominator is 114, so a sum of 114 gives 100.
        int denom = 38 * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeArithmeticBonus(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.arithmeticScores[slot][i * 2 + 1];
        }
        int denom = 38 * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeIconPickLevel(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.iconPickScores[slot][i * 2];
        }
        int denom = 38 * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeIconPickBonus(int slot) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += DeviceConfig.iconPickScores[slot][i * 2 + 1];
        }
        int denom = 38 * 3;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeOrderingLevel(int slot) {
        int sum = DeviceConfig.orderingScores[slot][0];
        // With 90 points the denominator is 90+16+8 = 114, the same as in the other percentage
        // helpers. Only a single value is used here, not a sum of three.
        int denom = orderingPoints[slot] + 16 + 8;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeOrderingBonus(int slot) {
        int sum = DeviceConfig.orderingScores[slot][1];
        int denom = orderingPoints[slot] + 16 + 8;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeBoardLevel(int slot) {
        int sum = DeviceConfig.boardScores[slot][0];
        // With a value of 90 from boardPoints the denominator is 90+15+9 = 114.
        int denom = boardPoints[slot] + 15 + 9;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }

    public static final int computeBoardBonus(int slot) {
        int sum = DeviceConfig.boardScores[slot][1];
        int denom = boardPoints[slot] + 15 + 9;
        int raw = sum * 100 * 10;
        return ((raw / denom) + 5) / 10;
    }
}
