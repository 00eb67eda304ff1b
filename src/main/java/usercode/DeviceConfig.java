package usercode;

import com.garsazo.io.RecordStorage;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

/**
 * Holds the device settings and counters as static fields, saved to and loaded from a single
 * record in the "IQBLE" store. Call init() before save() or load(), because both use the lengths
 * of the arrays that init() allocates.
 */
public final class DeviceConfig {

    public static final TextBuffer queryMark = new TextBuffer("?");
    public static final TextBuffer tildeMark = new TextBuffer("~");
    public static final TextBuffer readMark  = new TextBuffer("r");
    public static final TextBuffer writeMark = new TextBuffer("w");

    public static byte  profileIndex = 0;
    public static byte[] macAddress;
    public static byte[] deviceId;

    public static byte  statusCode;
    public static byte  dataMode;
    public static byte  controlFlags = 0x00;
    public static int   powerLimit;

    public static int[][] pulseCounts;
    public static int[][] auxCounts;
    public static int[]   eventTimes;

    public static byte  statusFlag = 0;
    public static byte  modeFlag = 0;
    public static int   startOffset = 0;
    public static int   timeLimit;

    public static int[][] energyBuckets;
    public static int[][] energyBucketsExtra;

    public static int[]  entryIds;
    public static byte[] entryFlags;
    public static int[]  thresholds;
    public static byte[] nameBytes;

    public static byte endFlag     = 0;
    public static byte revision    = 0;
    public static int  timeWindow;

    public static int[][] peakValues;
    public static int[][] peakValuesExtra;

    public static int[] startTimes;
    public static int[] endTimes;

    public static byte alarmFlag   = 0;
    public static byte alertMode   = 0;
    public static byte wakeFlag    = 0;
    public static int  intervalValue;

    public static int[][] levelValues;
    public static int[][] levelValuesExtra;

    public static byte[] weekdayFlags;
    public static int    offsetTime = 0;
    public static int    durationLimit;

    public static int[][] speedTable;
    public static int[]   speedLimits;
    public static byte[]  extraBytes;
    public static int     distanceLimit;

    public static int counterValue = 0;
    public static int[][] calorieTable;
    public static int[]   calorieLimits;

    public static int[] historyValues;
    public static int   lastRecordIndex;
    public static int   lastSampleIndex;
    public static boolean inSession;

    /**
     * Writes every field in a fixed order that load() reads back in the same order. Any field
     * added, removed or reordered here must be changed the same way in load(), or every later
     * field is read from the wrong offset.
     */
    public static final void save() {
        RecordStorage storage = new RecordStorage("IQBLE");

        // Fixed record size, larger than the fields written below
        byte[] data = new byte[1464];
        int pos = 0;

        data[pos++] = profileIndex;
        // The copy length comes from the array itself, so load() needs an array of the same length
        // already in place.
        System.arraycopy(macAddress, 0, data, pos, macAddress.length); pos += macAddress.length;
        System.arraycopy(deviceId, 0, data, pos, deviceId.length); pos += deviceId.length;
        data[pos++] = statusCode;
        data[pos++] = dataMode;
        data[pos++] = controlFlags;
        System.arraycopy(Util.intToBytes(powerLimit), 0, data, pos, 4); pos += 4;
        // Each of the 4 slots stores its 6 main counts and then its 3 aux counts, interleaved by
        // slot rather than one whole table after the other.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(Util.intToBytes(pulseCounts[i][j]), 0, data, pos, 4); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(Util.intToBytes(auxCounts[i][j]), 0, data, pos, 4); pos += 4;
            }
        }
        for (int i = 0; i < eventTimes.length; i++) {
            System.arraycopy(Util.intToBytes(eventTimes[i]), 0, data, pos, 4); pos += 4;
        }
        data[pos++] = statusFlag;
        data[pos++] = modeFlag;
        System.arraycopy(Util.intToBytes(startOffset), 0, data, pos, 4); pos += 4;
        System.arraycopy(Util.intToBytes(timeLimit), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(Util.intToBytes(energyBuckets[i][j]), 0, data, pos, 4); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(Util.intToBytes(energyBucketsExtra[i][j]), 0, data, pos, 4); pos += 4;
            }
        }
        // Each entry takes 5 bytes: a 4-byte id followed by its 1-byte flag.
        for (int i = 0; i < 40; i++) {
            System.arraycopy(Util.intToBytes(entryIds[i]), 0, data, pos, 4); pos += 4;
            data[pos++] = entryFlags[i];
        }
        for (int i = 0; i < 5; i++) {
            System.arraycopy(Util.intToBytes(thresholds[i]), 0, data, pos, 4); pos += 4;
        }
        System.arraycopy(nameBytes, 0, data, pos, nameBytes.length); pos += nameBytes.length;
        data[pos++] = endFlag;
        data[pos++] = revision;
        System.arraycopy(Util.intToBytes(timeWindow), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(Util.intToBytes(peakValues[i][j]), 0, data, pos, 4); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(Util.intToBytes(peakValuesExtra[i][j]), 0, data, pos, 4); pos += 4;
            }
        }
        for (int i = 0; i < 7; i++) {
            System.arraycopy(Util.intToBytes(startTimes[i]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(endTimes[i]), 0, data, pos, 4); pos += 4;
        }
        data[pos++] = alarmFlag;
        data[pos++] = alertMode;
        data[pos++] = wakeFlag;
        System.arraycopy(Util.intToBytes(intervalValue), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(Util.intToBytes(levelValues[i][j]), 0, data, pos, 4); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(Util.intToBytes(levelValuesExtra[i][j]), 0, data, pos, 4); pos += 4;
            }
        }
        for (int i = 0; i < 7; i++) {
            data[pos++] = weekdayFlags[i];
        }
        System.arraycopy(Util.intToBytes(offsetTime), 0, data, pos, 4); pos += 4;
        System.arraycopy(Util.intToBytes(durationLimit), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(Util.intToBytes(speedTable[i][0]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(speedTable[i][1]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(speedLimits[i]), 0, data, pos, 4); pos += 4;
        }
        // Copies exactly 4 bytes, so extraBytes must hold at least 4.
        System.arraycopy(extraBytes, 0, data, pos, 4); pos += 4;
        System.arraycopy(Util.intToBytes(distanceLimit), 0, data, pos, 4); pos += 4;
        System.arraycopy(Util.intToBytes(counterValue), 0, data, pos, 4); pos += 4;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(Util.intToBytes(calorieTable[i][0]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(calorieTable[i][1]), 0, data, pos, 4); pos += 4;
            System.arraycopy(Util.intToBytes(calorieLimits[i]), 0, data, pos, 4); pos += 4;
        }
        for (int i = 0; i < historyValues.length; i++) {
            System.arraycopy(Util.intToBytes(historyValues[i]), 0, data, pos, 4); pos += 4;
        }
        System.arraycopy(Util.intToBytes(lastRecordIndex), 0, data, pos, 4); pos += 4;
        // This is the last field, so pos is not advanced.
        System.arraycopy(Util.intToBytes(lastSampleIndex), 0, data, pos, 4);
        storage.save(data);
    }

    /**
     * Returns false only when the store has no record, and then leaves the current field values
     * unchanged. A record shorter than the layout makes arraycopy throw partway through, leaving
     * some fields updated and others not.
     */
    public static final boolean load() {
        RecordStorage storage = new RecordStorage("IQBLE");
        byte[] data = storage.load();
        if (data == null) {
            return false;
        }
        // Each 4-byte field is copied into this scratch buffer and then decoded with the same
        // byte-order flag throughout.
        byte[] buf = new byte[4];
        int pos = 0;

        profileIndex = data[pos++];
        System.arraycopy(data, pos, macAddress, 0, macAddress.length); pos += macAddress.length;
        System.arraycopy(data, pos, deviceId, 0, deviceId.length); pos += deviceId.length;
        statusCode = data[pos++];
        dataMode = data[pos++];
        controlFlags = data[pos++];
        System.arraycopy(data, pos, buf, 0, 4); powerLimit = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(data, pos, buf, 0, 4); pulseCounts[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(data, pos, buf, 0, 4); auxCounts[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
        }
        for (int i = 0; i < eventTimes.length; i++) {
            System.arraycopy(data, pos, buf, 0, 4); eventTimes[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        statusFlag = data[pos++];
        modeFlag = data[pos++];
        System.arraycopy(data, pos, buf, 0, 4); startOffset = Util.bytesToInt(buf, 0, true); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); timeLimit = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(data, pos, buf, 0, 4); energyBuckets[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(data, pos, buf, 0, 4); energyBucketsExtra[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
        }
        for (int i = 0; i < 40; i++) {
            System.arraycopy(data, pos, buf, 0, 4); entryIds[i] = Util.bytesToInt(buf, 0, true); pos += 4;
            entryFlags[i] = data[pos++];
        }
        for (int i = 0; i < 5; i++) {
            System.arraycopy(data, pos, buf, 0, 4); thresholds[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        System.arraycopy(data, pos, nameBytes, 0, nameBytes.length); pos += nameBytes.length;
        endFlag = data[pos++];
        revision = data[pos++];
        System.arraycopy(data, pos, buf, 0, 4); timeWindow = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(data, pos, buf, 0, 4); peakValues[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(data, pos, buf, 0, 4); peakValuesExtra[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
        }
        for (int i = 0; i < 7; i++) {
            System.arraycopy(data, pos, buf, 0, 4); startTimes[i] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); endTimes[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        alarmFlag = data[pos++];
        alertMode = data[pos++];
        wakeFlag = data[pos++];
        System.arraycopy(data, pos, buf, 0, 4); intervalValue = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                System.arraycopy(data, pos, buf, 0, 4); levelValues[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
            for (int j = 0; j < 3; j++) {
                System.arraycopy(data, pos, buf, 0, 4); levelValuesExtra[i][j] = Util.bytesToInt(buf, 0, true); pos += 4;
            }
        }
        for (int i = 0; i < 7; i++) {
            weekdayFlags[i] = data[pos++];
        }
        System.arraycopy(data, pos, buf, 0, 4); offsetTime = Util.bytesToInt(buf, 0, true); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); durationLimit = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(data, pos, buf, 0, 4); speedTable[i][0] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); speedTable[i][1] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); speedLimits[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        System.arraycopy(data, pos, extraBytes, 0, 4); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); distanceLimit = Util.bytesToInt(buf, 0, true); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); counterValue = Util.bytesToInt(buf, 0, true); pos += 4;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(data, pos, buf, 0, 4); calorieTable[i][0] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); calorieTable[i][1] = Util.bytesToInt(buf, 0, true); pos += 4;
            System.arraycopy(data, pos, buf, 0, 4); calorieLimits[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        for (int i = 0; i < historyValues.length; i++) {
            System.arraycopy(data, pos, buf, 0, 4); historyValues[i] = Util.bytesToInt(buf, 0, true); pos += 4;
        }
        System.arraycopy(data, pos, buf, 0, 4); lastRecordIndex = Util.bytesToInt(buf, 0, true); pos += 4;
        System.arraycopy(data, pos, buf, 0, 4); lastSampleIndex = Util.bytesToInt(buf, 0, true);
        return true;
    }

    /**
     * Allocates every array at the size save() and load() depend on and sets the defaults. A value
     * of -1 marks an empty entry, time slot or record index.
     */
    public static final void init() {
        profileIndex = 0;
        macAddress = new byte[6];
        deviceId = new byte[4];
        statusCode = -1;
        dataMode = 0x03;
        controlFlags = 0x00;
        // The default limits come from the tables at profileIndex, which is 0 at this point, so
        // these are always the profile-0 values.
        powerLimit = LookupTables.thresholdsA[profileIndex];
        pulseCounts = new int[4][6];
        auxCounts = new int[4][3];
        eventTimes = new int[10];
        statusFlag = 0;
        modeFlag = 0;
        startOffset = 0;
        timeLimit = LookupTables.thresholdsB[profileIndex];
        energyBuckets = new int[4][6];
        energyBucketsExtra = new int[4][3];
        entryIds = new int[40];
        entryFlags = new byte[40];
        for (int i = 0; i < 40; i++) {
            entryIds[i] = -1;
            entryFlags[i] = -1;
        }
        thresholds = new int[5];
        nameBytes = new byte[10];
        endFlag = 0;
        revision = 0;
        timeWindow = LookupTables.limitsC[profileIndex];
        peakValues = new int[4][6];
        peakValuesExtra = new int[4][3];
        startTimes = new int[7];
        endTimes = new int[7];
        for (int i = 0; i < 7; i++) {
            startTimes[i] = -1;
            endTimes[i] = -1;
        }
        alarmFlag = 0;
        alertMode = 0;
        wakeFlag = 0;
        intervalValue = LookupTables.limitsF[profileIndex];
        levelValues = new int[4][6];
        levelValuesExtra = new int[4][3];
        weekdayFlags = new byte[7];
        offsetTime = 0;
        durationLimit = LookupTables.limitsH[profileIndex];
        speedTable = new int[4][2];
        speedLimits = new int[4];
        extraBytes = new byte[4];
        distanceLimit = LookupTables.limitsB[profileIndex];
        counterValue = 0;
        calorieTable = new int[4][2];
        calorieLimits = new int[4];
        historyValues = new int[90];
        lastRecordIndex = -1;
        lastSampleIndex = -1;
    }

    /**
     * Pass true to overwrite the stored record with the defaults at once. Pass false to change
     * only the fields in memory.
     */
    public static final void reset(boolean save) {
        init();
        if (save) {
            DeviceConfig.save();
        }
    }

    /**
     * Flags 0 to 5 are bits in the deviceId byte for the current profile, so profileIndex must
     * stay below deviceId.length (4). Flags above 5 always read as unset.
     */
    public static final boolean isFlagSet(byte flag) {
        if (flag > 5) {
            return false;
        }
        return (deviceId[profileIndex] & (1 << flag)) != 0;
    }

    /**
     * Flags above 5 are ignored. Once set, a bit stays set in memory until init() allocates a new
     * deviceId.
     */
    public static final void setFlag(byte flag) {
        if (flag > 5) {
            return;
        }
        deviceId[profileIndex] |= (1 << flag);
    }
}
