package usercode.states;

/**
 * Boards of the icon pick, one per profile, round and attempt: index profile * 9 + round * 3 +
 * attempt. In textIdTable row 0 holds the sprite ids of the revealed cells and row 1 the icons the
 * cursor turns through, the right one last; valueTable holds their captions in the same order.
 */
public interface ChoiceTable
{
	/**
	 * Each board has three revealed cells and four cursor icons, and its captions have the same
	 * shape.
	 */
	static final int[][] boardA = { { 586, 587, 588 }, { 590, 591, 592, 593 } };
	static final int[][] boardB = { { 594, 595, 596 }, { 597, 598, 599, 600 } };
	static final int[][] boardC = { { 601, 602, 603 }, { 604, 605, 606, 607 } };

	static final String[][] captionsA = { { "A1", "A2", "A3" }, { "a1", "a2", "a3", "a4" } };
	static final String[][] captionsB = { { "B1", "B2", "B3" }, { "b1", "b2", "b3", "b4" } };
	static final String[][] captionsC = { { "C1", "C2", "C3" }, { "c1", "c2", "c3", "c4" } };

	/**
	 * 4 profiles × 9 = 36 entries. Each profile repeats A B C, B C A, C A B, so every round uses
	 * all three boards, starting one later than the round before.
	 */
	public static final int[][][] textIdTable = {
		boardA, boardB, boardC, boardB, boardC, boardA, boardC, boardA, boardB,
		boardA, boardB, boardC, boardB, boardC, boardA, boardC, boardA, boardB,
		boardA, boardB, boardC, boardB, boardC, boardA, boardC, boardA, boardB,
		boardA, boardB, boardC, boardB, boardC, boardA, boardC, boardA, boardB,
	};

	/**
	 * Same pattern as textIdTable, so boards and captions match index for index.
	 */
	public static final String[][][] valueTable = {
		captionsA, captionsB, captionsC, captionsB, captionsC, captionsA, captionsC, captionsA, captionsB,
		captionsA, captionsB, captionsC, captionsB, captionsC, captionsA, captionsC, captionsA, captionsB,
		captionsA, captionsB, captionsC, captionsB, captionsC, captionsA, captionsC, captionsA, captionsB,
		captionsA, captionsB, captionsC, captionsB, captionsC, captionsA, captionsC, captionsA, captionsB,
	};
}
