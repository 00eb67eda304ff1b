/*
 * Supplies four-row tables for level states. LevelSelectState implements this interface and
 * indexes textIds by DeviceConfig.profileIndex. Every textIds value adds LevelMapState.textOffset,
 * so the ids are fixed when this interface is initialized and follow that constant.
 */
package usercode.states;

/**
  * Content definitions shared by level-related states.
  */
public interface LevelData
{		
	/**
	 * Four entries, matching the row count of levelData and textIds.
	 */
	public static final int[] stageSizes = {
		34, 42, 22, 55,
	};
	/**
	 * Four rows of differing length. Several values, such as 8388610, exceed the 16-bit range, so
	 * the element type must stay int.
	 */
	public static final int[][] levelData = {
		{7, 7, 11, 2, 10, 8388610, 10, 6,
		 263, 1, 8, 4106, 0, 6, 5, 3, 0, 12,
		 9, 10, 2097154, 12, 9, 8, 12, 513, 14,
		 8195, 10, 12, 19, 10, 10, 16394, 8, 6,
		 1, 78, 3, 4, 11, 2, 1048586, 2, 12, 5,
		 1031, 9, 2097152, 14, 1, 10, 8, 8198, 129,
		 8, 10, 4, 7, 5, 7, 3, 4, 1, 10, 32774,
		 524293, 5, 33, 8, 12, 1048581, 5, 7, 9,
		 8, 8, 8, 10, 2, 4, 2057, 8, 10, 10,
		 6291466, 10, 16394, 12, 13},
		 {8388611, 2, 14, 3, 2, 2, 10, 6,
		 263, 9, 8, 2, 8, 76, 5, 3, 8, 12,
		 3, 10, 520, 10, 10, 2097152, 8, 10, 14,
		 5, 3, 2, 10, 10, 8, 10, 2, 14, 8197,
		 5, 5, 3, 10, 16394, 10, 8192, 14, 5,
		 13, 5, 1048577, 10, 10, 6, 9, 6, 1,
		 130, 24, 8, 2, 32774, 1, 2, 4, 1, 0,
		 10, 14, 524293, 9, 12, 37, 5, 13, 9,
		 10, 14, 13, 3, 2, 4, 5, 11, 10, 10,
		 10, 10, 12, 13, 4194317, 13},
		 {11, 6, 75, 2, 2, 10, 2, 10, 8388622,
		 11, 4, 11, 4, 5, 11, 4, 16387, 6, 3,
		 16392, 10, 8, 8, 2097154, 12, 5, 5, 9,
		 10, 10, 10, 2, 12, 7, 5, 1048581, 3,
		 14, 3, 10, 136, 10, 8, 4, 5, 1, 4106,
		 12, 7, 11, 10, 6, 5, 5, 5, 11, 6, 5,
		 3, 6, 9, 32, 4, 1, 2, 8, 12, 5, 131077,
		 15, 5, 5, 13, 9, 10, 30, 5, 9, 2, 12, 5,
		 4194307, 10, 10, 10, 12, 15, 9, 10, 12},
		 {71, 7, 11, 8388618, 6, 11, 10, 6,
		 263, 9, 0, 10, 4106, 8, 6, 3, 4, 5,
		 11, 2097152, 10, 10, 10, 136, 12, 1,
		 12, 3, 8, 16390, 3, 10, 10, 4106, 8,
		 6, 13, 7, 1, 4, 11, 2, 6, 3, 10, 3,
		 1048584, 12, 16393, 6, 5, 2097153, 8,
		 6, 1, 10, 10, 6, 5, 5, 5, 3, 4, 9, 4106,
		 6, 8197, 29, 33, 8, 12, 524293, 7, 3, 520,
		 8, 10, 8, 1048586, 2, 4, 4194313, 2056,
		 10, 14, 1035, 10, 10, 12, 13}
	};			
	/**
	 * Each row is a flat run of ten pairs of base text id and button count, so length >> 1 gives
	 * 10 levels. LevelSelectState reads the base id for the info text, base+2 for the expected
	 * button number, and base+4, base+6 and onward for button labels. Base 1270 with count 4 uses
	 * 1270 through 1280 before the offset, which is why the next base is 1282.
	 */
	public static final int[][] textIds = {
		{1270 + LevelMapState.textOffset, 4,    1282 + LevelMapState.textOffset, 2, 1290 + LevelMapState.textOffset, 2,
		 1298 + LevelMapState.textOffset, 2, 1306 + LevelMapState.textOffset, 2, 1314 + LevelMapState.textOffset, 2,
		 1322 + LevelMapState.textOffset, 2, 1330 + LevelMapState.textOffset, 2, 1338 + LevelMapState.textOffset, 4,
		 1350 + LevelMapState.textOffset, 4},	{1362 + LevelMapState.textOffset, 2, 1370 + LevelMapState.textOffset, 2, 1378 + LevelMapState.textOffset, 2,
		 1386 + LevelMapState.textOffset, 2, 1394 + LevelMapState.textOffset, 2, 1402 + LevelMapState.textOffset, 2, 1410 + LevelMapState.textOffset, 2,
		 1418 + LevelMapState.textOffset, 2, 1426 + LevelMapState.textOffset, 4, 1438 + LevelMapState.textOffset, 4},
		{1450 + LevelMapState.textOffset, 2, 1458 + LevelMapState.textOffset, 2, 1466 + LevelMapState.textOffset, 2,	1474 + LevelMapState.textOffset, 2,
		 1482 + LevelMapState.textOffset, 2, 1490 + LevelMapState.textOffset, 2, 1498 + LevelMapState.textOffset, 2,
		 1506 + LevelMapState.textOffset, 2, 1514 + LevelMapState.textOffset, 2, 1522 + LevelMapState.textOffset, 2},
		{1530 + LevelMapState.textOffset, 2, 1538 + LevelMapState.textOffset, 2, 1546 + LevelMapState.textOffset, 2,
		 1554 + LevelMapState.textOffset, 2, 1562 + LevelMapState.textOffset, 2, 1570 + LevelMapState.textOffset, 2,
		 1578 + LevelMapState.textOffset, 2, 1586 + LevelMapState.textOffset, 2, 1594 + LevelMapState.textOffset, 2,
		 1602 + LevelMapState.textOffset, 2}
	};
}
