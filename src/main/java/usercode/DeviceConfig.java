/*
 * Keeps the persisted game state in static fields and converts it to and from one fixed-size byte
 * record. init() allocates every array and sets defaults. reset() reruns init() and can write
 * those defaults out. save() packs the fields into the record in a fixed order, and load() reads
 * them back in that same order into the arrays that init() created. The score and time tables have
 * four rows, indexed by slot 0 to 3, and LookupTables reads the score tables to compute
 * percentages. finishedGames also serves as per-profile bit flags through isFlagSet() and
 * setFlag().
 */
package usercode;

import com.garsazo.io.RecordStorage;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

/**
 * Holds the profile and each game's progress and scores as static fields, saved to and loaded from
 * a single record in the "IQBLE" store. Call init() before save() or load(), because both use the
 * lengths of the arrays that init() allocates.
 */
public final class DeviceConfig {

    /**
     * Four single-character TextBuffer constants; no method in this class reads them.
     */
    public static final TextBuffer queryMark = new TextBuffer("?");
    public static final TextBuffer tildeMark = new TextBuffer("~");
    public static final TextBuffer rightMark = new TextBuffer("r");
    public static final TextBuffer wrongMark = new TextBuffer("w");

    /**
     * Picks the finishedGames byte that the flag methods use and is saved as the record's first
     * byte. init() resets it to 0 before reading the time-limit tables.
     */
    public static byte  profileIndex = 0;
    /**
     * init() allocates six entries. save() and load() copy as many bytes as the array holds, so
     * its length is part of the record layout.
     */
    public static byte[] introShown;
    /**
     * One byte per profile (four after init()) holding the bits that setFlag() sets.
     */
    public static byte[] finishedGames;

    /**
     * init() sets this to -1, not 0.
     */
    public static byte  mapSelection;
    public static byte  mazeLives;
    public static byte  mazeRound = 0x00;
    public static int   mazeSecondsLeft;

    /**
     * Four rows by slot and six columns. LookupTables sums the even columns 0, 2 and 4 for a level
     * and the odd columns 1, 3 and 5 for a bonus. The sliding, arithmetic and iconPick score
     * tables have the same shape.
     */
    public static int[][] mazeScores;
    public static int[][] mazeTimes;
    /**
     * Ten entries after init(). save() and load() loop over its length, so resizing it shifts
     * every later field in the record.
     */
    public static int[]   mazeProgress;

    public static byte  slidingSelection = 0;
    public static byte  slidingRound = 0;
    public static int   slidingMoves = 0;
    public static int   slidingSecondsLeft;

    public static int[][] slidingScores;
    public static int[][] slidingTimes;

    /**
     * Forty entries each, and init() fills both with -1. save() interleaves them: four bytes of
     * image, then one layout byte, per index.
     */
    public static int[]  slidingImages;
    public static byte[] slidingLayout;
    public static int[]  arithmeticPuzzles;
    public static byte[] arithmeticAnswers;

    public static byte arithmeticPuzzle = 0;
    public static byte arithmeticRound = 0;
    public static int  arithmeticSecondsLeft;

    public static int[][] arithmeticScores;
    public static int[][] arithmeticTimes;

    /**
     * Seven entries each, -1 after init(), and saved as start/end pairs per index.
     */
    public static int[] startTimes;
    public static int[] endTimes;

    public static byte iconPickCorrect = 0;
    public static byte iconPickRound = 0;
    public static byte iconPickAnswers = 0;
    public static int  iconPickSecondsLeft;

    public static int[][] iconPickScores;
    public static int[][] iconPickTimes;

    public static byte[] iconPickOrder;
    public static int    iconPickCursor = 0;
    public static int    orderingSecondsLeft;

    /**
     * Only two columns per row, unlike the six-column tables. LookupTables uses column 0 for the
     * level and column 1 for the bonus, and boardScores is read the same way.
     */
    public static int[][] orderingScores;
    public static int[]   orderingTimes;
    public static byte[]  orderingChoices;
    public static int     boardSecondsLeft;

    public static int boardMoves = 0;
    public static int[][] boardScores;
    public static int[]   boardTimes;

    /**
     * Ninety entries after init(). Its length sets how many four-byte values save() and load()
     * process.
     */
    public static int[] boardCells;
    public static int   boardPlayerX;
    public static int   boardPlayerY;
    /**
     * Not part of the saved record, and no method in this class changes it.
     */
    public static boolean isLoaded;

    /**
     * Each int takes the four bytes returned by Util.intToBytes, and each byte field takes one
     * byte. The write order here defines the record format, so load() must read in exactly the
     * same order and sizes. A new field has to go into both methods at the same position.
     */
    public static final void save() {
        RecordStorage storage = new RecordStorage("IQBLE");

        // Fixed record size, larger than the fields written below
        byte[] data = new byte[1464];
        // pos is the next free byte, and every step advances it by the number of bytes written.
        // With the sizes init() sets, the writes end at byte 1434, leaving 30 bytes at the end of
        // the 1464-byte record.
        int pos = 0;

        data[pos++] = profileIndex;
        System.arraycopy(introShown, 0, data, pos, introShown.length); pos += introShown.length;
        System.arraycopy(finishedGames, 0, data, pos, finishedGames.length); pos += finishedGames.length;
        data[pos++] = mapSelection;
        data[pos++] = mazeLives;
        data[pos++] = mazeRound;
        System.arraycopy(Util.intToBytes(mazeSecondsLeft), 0, data, pos, 4); pos += 4;
        // These loops use the fixed bounds 4, 6 and 3 rather than array lengths, so they rely on
        // the table shapes that init() allocates.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(Util.intToBytes(mazeScores[i][j]), 0, data, pos, 4); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(Util.intToBytes(mazeTimes[i][j]), 0, data, pos, 4); pos += 4;
            }
        }
        for (int i = 0; i < mazeProgress.length; i++) {
            System.arraycopy(Util.intToBytes(mazeProgress[i]), 0, data, pos, 4); pos += 4;
        }
        data[pos++] = slidingSelection;
        data[pos++] = slidingRound;
        System.arraycopy(Util.intToBytes(slidingMoves), 0, data, pos, 4); pos += 4;
        System.arraycopy(Util.intToBytes(slidingSecondsLeft), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(Util.intToBytes(slidingScores[i][j]), 0, data, pos, 4); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(Util.intToBytes(slidingTimes[i][j]), 0, data, pos, 4); pos += 4;
            }
        }
        // One loop writes both arrays, so each image value sits right before its layout byte;
        // load() reads them back in the same pairs.
        for (int i = 0; i < 40; i++) {
            System.arraycopy(Util.intToBytes(slidingImages[i]), 0, data, pos, 4); pos += 4;
            data[pos++] = slidingLayout[i];
        }
        for (int i = 0; i < 5; i++) {
            System.arraycopy(Util.intToBytes(arithmeticPuzzles[i]), 0, data, pos, 4); pos += 4;
        }
        System.arraycopy(arithmeticAnswers, 0, data, pos, arithmeticAnswers.length); pos += arithmeticAnswers.length;
        data[pos++] = arithmeticPuzzle;
        data[pos++] = arithmeticRound;
        System.arraycopy(Util.intToBytes(arithmeticSecondsLeft), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(Util.intToBytes(arithmeticScores[i][j]), 0, data, pos, 4); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(Util.intToBytes(arithmeticTimes[i][j]), 0, data, pos, 4); pos += 4;
            }
        }
        // The start and end values for index i are written side by side, eight bytes per index and
        // 56 for all seven.
        for (int i = 0; i < 7; i++) {
            System.arraycopy(Util.intToBytes(startTimes[i]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(endTimes[i]), 0, data, pos, 4); pos += 4;
        }
        data[pos++] = iconPickCorrect;
        data[pos++] = iconPickRound;
        data[pos++] = iconPickAnswers;
        System.arraycopy(Util.intToBytes(iconPickSecondsLeft), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(Util.intToBytes(iconPickScores[i][j]), 0, data, pos, 4); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(Util.intToBytes(iconPickTimes[i][j]), 0, data, pos, 4); pos += 4;
            }
        }
        for (int i = 0; i < 7; i++) {
            data[pos++] = iconPickOrder[i];
        }
        System.arraycopy(Util.intToBytes(iconPickCursor), 0, data, pos, 4); pos += 4;
        System.arraycopy(Util.intToBytes(orderingSecondsLeft), 0, data, pos, 4); pos += 4;
        // Each slot writes its level score, bonus score and time, which is twelve bytes per row
        // and 48 for the four rows. The board block below uses the same layout.
        for (int i = 0; i < 4; i++) {
            System.arraycopy(Util.intToBytes(orderingScores[i][0]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(orderingScores[i][1]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(orderingTimes[i]), 0, data, pos, 4); pos += 4;
        }
        // Copies exactly 4 bytes, so orderingChoices must hold at least 4.
        System.arraycopy(orderingChoices, 0, data, pos, 4); pos += 4;
        System.arraycopy(Util.intToBytes(boardSecondsLeft), 0, data, pos, 4); pos += 4;
        System.arraycopy(Util.intToBytes(boardMoves), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(Util.intToBytes(boardScores[i][0]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(boardScores[i][1]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(boardTimes[i]), 0, data, pos, 4); pos += 4;
        }
        for (int i = 0; i < boardCells.length; i++) {
            System.arraycopy(Util.intToBytes(boardCells[i]), 0, data, pos, 4); pos += 4;
        }
        System.arraycopy(Util.intToBytes(boardPlayerX), 0, data, pos, 4); pos += 4;
        // This last write does not advance pos because nothing follows it.
        System.arraycopy(Util.intToBytes(boardPlayerY), 0, data, pos, 4);
        // The whole 1464-byte array is stored, including the zero bytes past the last field.
        storage.save(data);
    }

    /**
     * Returns false only when storage.load() gives null; in that case no field is touched and the
     * current values remain. Otherwise it overwrites the fields in the order save() wrote them and
     * returns true. Arrays are filled in place, so they must already exist with init()'s lengths,
     * because load() never allocates them.
     */
    public static final boolean load() {
        RecordStorage storage = new RecordStorage("IQBLE");
        byte[] data = storage.load();
        if (data == null) {
            return false;
        }
        // buf is a four-byte scratch array reused for every int. Each step copies four bytes from
        // data into it, and Util.bytesToInt decodes them.
        byte[] buf = new byte[4];
        int pos = 0;

        // The read order below mirrors save() step for step. Any difference in order or size would
        // shift every later field.
        profileIndex = data[pos++];
        System.arraycopy(data, pos, introShown, 0, introShown.length); pos += introShown.length;
        System.arraycopy(data, pos, finishedGames, 0, finishedGames.length); pos += finishedGames.length;
        mapSelection = data[pos++];
        mazeLives = data[pos++];
        mazeRound = data[pos++];
        // The timers are restored from the record, so after a load they no longer hold the
        // LookupTables limits that init() applied.
        System.arraycopy(data, pos, buf, 0, 4); mazeSecondsLeft = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(data, pos, buf, 0, 4); mazeScores[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(data, pos, buf, 0, 4); mazeTimes[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
        }
        for (int i = 0; i < mazeProgress.length; i++) {
            System.arraycopy(data, pos, buf, 0, 4); mazeProgress[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        slidingSelection = data[pos++];
        slidingRound = data[pos++];
        System.arraycopy(data, pos, buf, 0, 4); slidingMoves = Util.bytesToInt(buf, 0, true); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); slidingSecondsLeft = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(data, pos, buf, 0, 4); slidingScores[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(data, pos, buf, 0, 4); slidingTimes[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
        }
        // Reads each image value and its layout byte as an interleaved pair, matching save().
        for (int i = 0; i < 40; i++) {
            System.arraycopy(data, pos, buf, 0, 4); slidingImages[i] = Util.bytesToInt(buf, 0, true); pos += 4;
            slidingLayout[i] = data[pos++];
        }
        for (int i = 0; i < 5; i++) {
            System.arraycopy(data, pos, buf, 0, 4); arithmeticPuzzles[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        System.arraycopy(data, pos, arithmeticAnswers, 0, arithmeticAnswers.length); pos += arithmeticAnswers.length;
        arithmeticPuzzle = data[pos++];
        arithmeticRound = data[pos++];
        System.arraycopy(data, pos, buf, 0, 4); arithmeticSecondsLeft = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(data, pos, buf, 0, 4); arithmeticScores[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(data, pos, buf, 0, 4); arithmeticTimes[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
        }
        for (int i = 0; i < 7; i++) {
            System.arraycopy(data, pos, buf, 0, 4); startTimes[i] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); endTimes[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        iconPickCorrect = data[pos++];
        iconPickRound = data[pos++];
        iconPickAnswers = data[pos++];
        System.arraycopy(data, pos, buf, 0, 4); iconPickSecondsLeft = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(data, pos, buf, 0, 4); iconPickScores[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(data, pos, buf, 0, 4); iconPickTimes[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
        }
        for (int i = 0; i < 7; i++) {
            iconPickOrder[i] = data[pos++];
        }
        System.arraycopy(data, pos, buf, 0, 4); iconPickCursor = Util.bytesToInt(buf, 0, true); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); orderingSecondsLeft = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(data, pos, buf, 0, 4); orderingScores[i][0] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); orderingScores[i][1] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); orderingTimes[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        System.arraycopy(data, pos, orderingChoices, 0, 4); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); boardSecondsLeft = Util.bytesToInt(buf, 0, true); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); boardMoves = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(data, pos, buf, 0, 4); boardScores[i][0] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); boardScores[i][1] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); boardTimes[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        for (int i = 0; i < boardCells.length; i++) {
            System.arraycopy(data, pos, buf, 0, 4); boardCells[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        System.arraycopy(data, pos, buf, 0, 4); boardPlayerX = Util.bytesToInt(buf, 0, true); pos += 4;
        // There is no pos advance after the final field, mirroring save().
        System.arraycopy(data, pos, buf, 0, 4); boardPlayerY = Util.bytesToInt(buf, 0, true);
        return true;
    }

    /**
     * Every array field is replaced with a new one. Any reference still held to an old array stops
     * seeing later changes made through these fields.
     */
    public static final void init() {
        // Set before the time-limit lookups below, so each seconds-left value comes from index 0
        // of its table. For example, mazeSecondsLeft becomes 50 from mazeTimeLimits.
        profileIndex = 0;
        introShown = new byte[6];
        finishedGames = new byte[4];
        mapSelection = -1;
        mazeLives = 0x03;
        mazeRound = 0x00;
        mazeSecondsLeft = LookupTables.mazeTimeLimits[profileIndex];
        mazeScores = new int[4][6];
        mazeTimes = new int[4][3];
        mazeProgress = new int[10];
        slidingSelection = 0;
        slidingRound = 0;
        slidingMoves = 0;
        slidingSecondsLeft = LookupTables.slidingTimeLimits[profileIndex];
        slidingScores = new int[4][6];
        slidingTimes = new int[4][3];
        slidingImages = new int[40];
        slidingLayout = new byte[40];
        // Both sliding arrays are filled with -1 instead of keeping Java's zero default.
        for (int i = 0; i < 40; i++) {
            slidingImages[i] = -1;
            slidingLayout[i] = -1;
        }
        arithmeticPuzzles = new int[5];
        arithmeticAnswers = new byte[10];
        arithmeticPuzzle = 0;
        arithmeticRound = 0;
        arithmeticSecondsLeft = LookupTables.arithmeticTimeLimits[profileIndex];
        arithmeticScores = new int[4][6];
        arithmeticTimes = new int[4][3];
        startTimes = new int[7];
        endTimes = new int[7];
        for (int i = 0; i < 7; i++) {
            startTimes[i] = -1;
            endTimes[i] = -1;
        }
        iconPickCorrect = 0;
        iconPickRound = 0;
        iconPickAnswers = 0;
        iconPickSecondsLeft = LookupTables.iconPickTimeLimits[profileIndex];
        iconPickScores = new int[4][6];
        iconPickTimes = new int[4][3];
        iconPickOrder = new byte[7];
        iconPickCursor = 0;
        orderingSecondsLeft = LookupTables.orderingTimeLimits[profileIndex];
        orderingScores = new int[4][2];
        orderingTimes = new int[4];
        orderingChoices = new byte[4];
        boardSecondsLeft = LookupTables.boardTimeLimits[profileIndex];
        boardMoves = 0;
        boardScores = new int[4][2];
        boardTimes = new int[4];
        // Ninety cells, which is the count that save() and load() copy as four-byte values.
        boardCells = new int[90];
        boardPlayerX = -1;
        boardPlayerY = -1;
    }

    /**
     * reset(false) restores defaults in memory only. reset(true) also overwrites the stored record
     * with those defaults, replacing whatever progress was saved there.
     */
    public static final void reset(boolean save) {
        init();
        if (save) {
            DeviceConfig.save();
        }
    }

    /**
     * Flags 0 to 5 are bits in the finishedGames byte for the current profile, so profileIndex must
     * stay below finishedGames.length (4). Flags above 5 always read as unset.
     */
    public static final boolean isFlagSet(byte flag) {
        // Rejects flags above 5 before any shift or array access.
        if (flag > 5) {
            return false;
        }
        // For example, flag 3 tests the mask 1 << 3 = 8 against the current profile's byte.
        return (finishedGames[profileIndex] & (1 << flag)) != 0;
    }

    /**
     * Flags above 5 are ignored. Once set, a bit stays set in memory until init() allocates a new
     * finishedGames.
     */
    public static final void setFlag(byte flag) {
        if (flag > 5) {
            return;
        }
        // The compound |= narrows the result back to byte implicitly. For example, starting from
        // 0, setFlag(2) gives 4, and then setFlag(0) gives 5.
        finishedGames[profileIndex] |= (1 << flag);
    }
}
