/*
 * Holds constant lookup tables as interface fields, so any implementing class can read them by
 * simple name. The array references are final, but their elements can still be written.
 */
package usercode.states;

/**
  * Shared level tables: tile codes, stage layouts
  * and resource ids.
  */
public interface LevelConfig
{	
	/**
	 * Twelve entries, the same count as the rows of layoutData.
	 */
	public static final int[] tileCodes = {
		13, 18, 21, 10, 32, 8, 21,
		25, 49, 27, 35, 28
	};
	
	/**
	 * Twelve rows, each of even length. Every row starts with 2, 0 and ends with a value followed
	 * by 4.
	 */
	public static final byte[][] layoutData = {
		{
			2, 0, 0, 2, 6, 2, 12, 2, 24, 0, 28, 1, 30, 0, 26, 4,
		},
		{
			2, 0, 3, 3, 4, 0, 11, 3, 12, 2, 21, 0, 33, 2, 26, 4,
		},
		{
			2, 0, 0, 2, 3, 1, 6, 2, 15, 2, 19, 0, 27, 0, 26, 4,
		},
		{
			2, 0, 1, 1, 2, 0, 8, 2, 14, 0, 18, 2, 26, 4,
		},
		{
			2, 0, 3, 2, 6, 2, 9, 1, 12, 1, 13, 1, 20, 0, 23, 3, 24, 1, 25, 1, 27, 0, 33, 0, 26, 4,
		},
		{
			2, 0, 0, 0, 2, 2, 5, 1, 6, 1, 7, 0, 9, 0, 13, 1, 17, 3, 24, 2, 27, 0, 33, 2, 14, 4,
		},
		{
			2, 0, 0, 0, 4, 1, 6, 0, 12, 1, 13, 0, 16, 1, 19, 0, 24, 0, 27, 0, 33, 2, 26, 4,
		},
		{
			2, 0, 1, 2, 5, 1, 7, 0, 10, 3, 17, 1, 18, 2, 21, 3, 25, 1, 28, 0, 26, 4,
		},
		{
			2, 0, 3, 3, 4, 0, 6, 0, 12, 1, 13, 0, 21, 2, 24, 1, 28, 1, 29, 1, 31, 0, 20, 4,
		},
		{
			2, 0, 0, 2, 6, 2, 11, 3, 18, 3, 19, 0, 21, 0, 27, 1, 28, 0, 26, 4,
		},
		{
			2, 0, 0, 0, 2, 0, 4, 3, 5, 3, 6, 0, 12, 2, 18, 3, 19, 1, 21, 1, 22, 0, 20, 4,
		},
		{
			2, 0, 0, 1, 1, 1, 3, 1, 4, 0, 10, 0, 12, 2, 16, 1, 18, 2, 24, 0, 28, 0, 30, 0, 34, 0, 26, 4,
		}
	};
	
	
	public static final int[] iconIds = {
		622, 623, 
		624, 625
	};
	/**
	 * Rows hold ten, ten, four and four ids, then one id each for the last four rows. altIds has
	 * the same eight-row count.
	 */
	public static final int[][] bundleIds = {
		{ // One.
			587, 589, 591, 593, 594,
			596, 598, 600, 611, 613,
		},
		{ // Two.
			586, 588, 590, 592, 595,
			597, 599, 601, 610, 612,
		},
		{ // Three.
			602, 604,
			607, 609,
		},
		{ // Four.
			603, 605,
			606, 608,
		},
		{ // Five.
			639,
		},
		{ // Six.
			640,
		},
		{ // Seven.
			641,
		},
		{ // Eight.
			642,
		}
	};
	
	
	/**
	 * Eight rows of two ids each, and several rows repeat the same pair.
	 */
	public static final int[][] altIds = {
		{618, 614},
		{619, 615},
		{620, 616},
		{621, 617},
		{619, 615},
		{618, 614},
		{619, 615},
		{618, 614},
	};
}
